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

    public static List<AudioItem> pendingItems = new ArrayList<>();

    public static FirebaseWrapper firebaseWrapper;

    public enum Edition {
        ANALOGION,
        ISOKRATIS
    }

    public static int selectedIndex;
}
