/*
 * Process-wide static state shared across the app: user identity strings, preference key names,
 * the loaded AudioItem voices, the one FirebaseWrapper reference and the selected index. All of it
 * is read and written directly, with no synchronization.
 */
package com.belritia.common;

import audio.AudioItem;

import com.belritia.common.firebase.FirebaseWrapper;

import java.util.ArrayList;
import java.util.List;

public abstract class AppState {


    public static String userName = "";
    public static String userId;
    public static String userKey;
    public static String rememberPrefKey = "prefRemember";
    public static String scalePrefKey = "prefScale";
    public static String tonePrefKey = "prefTone";
    /** Set on a crash; read once by the next player start to restore position and scale. */
    public static final String KEY_RESTORE_STATE = "prefRestoreState";
    public static final String KEY_POSITION = "prefPosition";
    /**
     * Holds the same string as scalePrefKey, so both constants address one stored preference.
     */
    public static final String KEY_SCALE = "prefScale";

    public static List<AudioItem> voices = new ArrayList<>();

    public static FirebaseWrapper firebaseWrapper;

    public enum Edition {
        ANALOGION,
        ISOKRATIS
    }

    public static int selectedIndex;
}
