// Stand-in for the native audio engine's player (absent here): plays nothing, reports inactive.
package com.nikos.player;

public class MyPlayer {

	/** Whether the native engine is loaded; never here, so the app takes its MediaPlayer path. */
	public static boolean available = false;

	public static boolean isPlayer1Active() {
		return false;
	}

	public static boolean isPlayer2Active() {
		return false;
	}

	public static void fade(int slot, int ms) {
	}

	public static void Sp1(String apkPath, long[] params, String file) {
	}

	public static void Sp2(String apkPath, long[] params, String file) {
	}
}
