/*
 * Application subclass that, after base setup, sets the licence name and ISOKRATIS edition.
 */
package com.belritia.isokratis;

import com.belritia.common.AppState;
import com.belritia.common.MyApplication;

public class IsokratisApplication extends MyApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		licenceName = "licence";
		edition = AppState.Edition.ISOKRATIS;
	}
}
