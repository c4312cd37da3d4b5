// Stand-in for the loader of the native audio engine (absent here): loads nothing.
package crypto;

import com.belritia.common.util.Logger;

public class NativeLibLoader {

	/** Only logs: there is no engine to load, and MyPlayer stays unavailable. */
	public static void load() {
		Logger.info("NativeLibLoader", "native audio engine absent; MediaPlayer path in use");
	}
}
