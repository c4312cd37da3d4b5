/*
 * Keeps one device record in the Firebase Realtime Database, at a path chosen by the app edition
 * plus idApp, and tells registered FirebaseListeners about lock status changes. initFirebase must
 * run first. It stores the ids, starts an email sign-in and attaches a child listener for
 * lockStatus changes. When online, it also reads the record once, creating the record if it is
 * absent. userData is the in-memory copy that every counter and status update changes and then
 * writes back whole through updateDbRef; those updates do nothing until userData has been loaded
 * or created.
 */
package com.belritia.common.firebase;

import android.os.Build;

import com.belritia.common.MyApplication;
import com.belritia.common.AppState;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;

import com.belritia.common.util.Logger;

import java.util.HashSet;
import java.util.Set;

//Firebase authentication and real time database (CRUD)

public class FirebaseWrapper {
    public static final String TAG = "FirebaseWrapper";

    private FirebaseAuth mAuth;
    private DatabaseReference dbRef;
    private String dbTable = "";
    private UserData userData;
    private boolean hasSetUp = false;
    private String idDevice;
    private String idApp;

    /**
     * A HashSet, so adding the same listener twice registers it once, and notification order is
     * unspecified.
     */
    private Set<FirebaseListener> firebaseListenerSet = new HashSet<>();

    /**
     * Picks the database path from the edition and takes the root reference; nothing is read or
     * written until initFirebase.
     */
    public FirebaseWrapper() {

        if( MyApplication.getInstance().edition== AppState.Edition.ISOKRATIS)
            dbTable = "android/isokratisgold";
        else
            dbTable = "android/analogiongold";

        Logger.debug(TAG, "FirebaseWrapper: initialize!!!");
        dbRef = FirebaseDatabase.getInstance().getReference();
    }

    @IgnoreExtraProperties
    public class User {

        public String username = "user@app.example";
        public String email = "YOUR_FIREBASE_PASSWORD";

    }

    /**
     * Reads the record once. hasSetUp is set on any successful read, including when a new record
     * has to be written.
     */
    private void queryUserData() {
        Logger.debug(TAG, "queryUserData() ");
        DatabaseReference ref = dbRef.child(dbTable + "/" + idApp);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                userData = snapshot.getValue(UserData.class);
                hasSetUp = true;

                // A missing record, or one without idApp, is replaced by a fresh record with zero
                // counters and NONE status.
                if (userData == null || (userData != null && userData.getIdApp() == null)) {
                    writeNewUserData();
                } else {
                    Logger.debug(TAG, "onDataChange: "+userData.toString());
                    updateAppVersion();

                    // LOCK_DO or UNLOCK_DO states found at startup are passed straight to
                    // listeners.
                    if(userData.getLockStatusVal()==LockStatus.LOCK_DO || userData.getLockStatusVal()==LockStatus.UNLOCK_DO) {
                        emitOnLockStatusUpdate(userData.getLockStatusVal());
                    }

                    // UNLOCK_OK with no "key" preference on this device is changed to UNLOCK_DO in
                    // memory only, without a database write, and announced to listeners. The
                    // checks below then match neither LOCK_OK nor NONE, so no UI refresh follows.
                    if(userData.getLockStatusVal()==LockStatus.UNLOCK_OK) {
                        //no key stored on this device
                        String keystr = MyApplication.getInstance().getPreferences().getString("key", "");
                        if (keystr.length() < 1) {
                            userData.setLockStatusEnum(LockStatus.UNLOCK_DO);
                            emitOnLockStatusUpdate(userData.getLockStatusVal());
                        }
                    }
                    // The lock_forever preference follows LOCK_OK (true) and NONE (false), and
                    // both refresh the UI; other statuses leave the preference alone.
                    if(userData.getLockStatusVal()==LockStatus.LOCK_OK) {
                        MyApplication.getInstance().putBoolean("lock_forever", true);
                        emitOnUpdateUi();
                    } else if(userData.getLockStatusVal()==LockStatus.NONE) {
                        MyApplication.getInstance().putBoolean("lock_forever", false);
                        emitOnUpdateUi();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Logger.warn(TAG, "getUser:onCancelled", error.toException());
            }
        });
    }

    private void writeNewUserData() {

        // The device string is Build.MANUFACTURER in upper case, a space, then Build.MODEL.
        // Premium and both counters start at 0, the status at NONE and lastUpd at the current
        // time.
        userData = new UserData(idDevice, idApp, Build.MANUFACTURER.toUpperCase()+" "+Build.MODEL, MyApplication.getInstance().appVersion, 0, 0, 0, LockStatus.NONE, System.currentTimeMillis());
        DatabaseReference ref = dbRef.child(dbTable + "/" + idApp);
        ref.setValue(userData);
    }

    private void updateDbRef() {
        // Stamps the time, which also refreshes lastUpdS through setLastUpd, then overwrites the
        // whole node with setValue.
        userData.setLastUpd(System.currentTimeMillis());
        DatabaseReference ref = dbRef.child(dbTable + "/" + idApp);
        ref.setValue(userData);
    }

    public void emitOnLockStatusUpdate(LockStatus lockStatus) {
        for (FirebaseListener listener : firebaseListenerSet) {
            listener.onLockStatusUpdate(lockStatus);
        }
    }

    public void emitOnUpdateUi() {
        for (FirebaseListener listener : firebaseListenerSet) {
            listener.updateUi();
        }
    }

    public void addListener(FirebaseListener listener) {
        firebaseListenerSet.add(listener);
    }

    public void removeListener(FirebaseListener listener) {
        firebaseListenerSet.remove(listener);
    }

    /**
     * True once the first single read has returned, even when no record existed.
     */
    public boolean getHasSetUp() {
        return hasSetUp;
    }

    public void increaseDemoCounter() {
        // Does nothing until userData exists; otherwise the whole record is rewritten with the
        // incremented count.
        if(userData==null) return;
        userData.setCountDemo(userData.getCountDemo() + 1);
        updateDbRef();
    }

    public void increasePlayCounter() {
        if(userData==null) return;
        userData.setCountPlay(userData.getCountPlay() + 1);
        updateDbRef();
    }

    public void initFirebase(String idDevice, String idApp) {

        this.idDevice = idDevice;
        this.idApp = idApp;

        mAuth = FirebaseAuth.getInstance();

        // Sign-in runs asynchronously. The child listener and the read below are attached without
        // waiting for it, and its result is only logged.
        mAuth.signInWithEmailAndPassword("user@app.example", "YOUR_FIREBASE_PASSWORD")
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Sign in success
                        Logger.info(TAG, "linkWithCredential:success");
                        Logger.debug(TAG, "initFirebase: "+task.getResult().getUser().getEmail());
                    } else {
                        // Sign in failed
                        Logger.error(TAG, "linkWithCredential:failure", task.getException());
                    }


                });

        DatabaseReference ref = dbRef.child(dbTable + "/" + idApp);

        // Attached whether or not the device is online, and never removed; only onChildChanged
        // acts.
        ref.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                Logger.debug(TAG, "onChildAdded: ");
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                // Only lockStatus changes matter. The checks below drop repeats, UNLOCK_OK,
                // LOCK_OK, UNLOCK_DO after UNLOCK_OK and LOCK_DO after LOCK_OK, so only LOCK_DO,
                // UNLOCK_DO or NONE reach the listeners. Example: previous NONE and received
                // LOCK_DO emits LOCK_DO.
                if(!dataSnapshot.getKey().equals("lockStatus")) return;

                LockStatus recStatus = LockStatus.valueOf(dataSnapshot.getValue().toString());
                // Compared with the cached userData, which this callback does not update, so
                // prevStatus stays the value last held in memory.
                LockStatus prevStatus = userData.getLockStatusVal();
                Logger.verbose(TAG, "onChildChanged: "+recStatus.toString()+" - "+prevStatus.toString());

                if (recStatus == prevStatus) return;

                if(recStatus==LockStatus.UNLOCK_DO && prevStatus==LockStatus.UNLOCK_OK)
                    return;

                if(recStatus==LockStatus.UNLOCK_OK)
                    return;

                if(recStatus==LockStatus.LOCK_DO && prevStatus==LockStatus.LOCK_OK)
                    return;

                if(recStatus==LockStatus.LOCK_OK) {
                    return;
                }

                if(recStatus==LockStatus.LOCK_OK) {
                    MyApplication.getInstance().putBoolean("lock_forever", true);
                }
                // NONE clears lock_forever before listeners hear of it.
                if(recStatus== LockStatus.NONE) {
                    MyApplication.getInstance().putBoolean("lock_forever", false);
                }

                emitOnLockStatusUpdate(recStatus);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }


        });


        // When offline, userData stays null and hasSetUp stays false, so counter and status
        // updates remain no-ops.
        if (MyApplication.isOnline()) {
            queryUserData();
            Logger.debug(TAG, "init Firebase UserData");
        } else {
            Logger.debug(TAG, "cannot init Firebase UserData, no INTERNET!!!");
        }
    }

    public void updateAppVersion() {
        // Writes only when the stored version differs. It needs userData to be loaded, which
        // queryUserData ensures before calling it.
        if(!userData.getAppVer().equals(MyApplication.getInstance().appVersion)) {
            userData.setAppVer(MyApplication.getInstance().appVersion);
            updateDbRef();
        }
    }

    public void updateLockStatus(LockStatus lockStatus) {

        if(userData==null) return;
        // LOCK_DO and UNLOCK_DO requests are never stored from here, and an unchanged status
        // causes no write.
        if(lockStatus==LockStatus.LOCK_DO)
            return;
        if(lockStatus==LockStatus.UNLOCK_DO)
            return;

        if(userData.getLockStatusVal()==lockStatus)
            return;

        userData.setLockStatusEnum(lockStatus);
        updateDbRef();
    }
    //Reset an UNLOCK_OK status to NONE
    public void lockedLockStatusUpdate() {
        if(userData==null) return;

        if(userData.getLockStatusVal()==LockStatus.UNLOCK_OK) {
            updateLockStatus(LockStatus.NONE);
        }
    }

    /**
     * Sets premium to 1 and rewrites the record; does nothing before userData exists.
     */
    public void updatePremium() {
        if(userData==null) return;
        userData.setPremium(1);
        updateDbRef();
    }


}
