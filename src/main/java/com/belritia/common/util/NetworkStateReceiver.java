/*
 * On every broadcast it receives, reads connectivity once through MyApplication.isOnline. It then
 * calls each registered listener with the matching callback, even when the state has not changed.
 */
package com.belritia.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belritia.common.MyApplication;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tells its listeners, on each connectivity broadcast, whether the internet is there.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	public interface NetworkListener {

		void onInternetAvailable();

		void onInternetLost();
	}

	/**
	 * A listener added twice is held once; calls follow first-add order.
	 */
	private final Set<NetworkListener> listeners = new LinkedHashSet<>();

	public void addListener(NetworkListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's content is not read, and all listeners get the same answer.
		boolean online = MyApplication.isOnline();
		for (NetworkListener listener : listeners) {
			if (online) {
				listener.onInternetAvailable();
			} else {
				listener.onInternetLost();
			}
		}
	}
}
