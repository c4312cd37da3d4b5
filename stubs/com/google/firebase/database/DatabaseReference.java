// Stand-in for the Firebase DatabaseReference (not served here): a path into the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class DatabaseReference {
    private final FirebaseDatabase db;
    private final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    /**
     * No check on the key; Firebase throws on '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String child) {
        StringBuilder sb = new StringBuilder(path);
        for (String key : child.split("/")) {
            if (!key.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(key);
            }
        }
        return new DatabaseReference(db, sb.toString());
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        String key = path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(new DataSnapshot(key, db.read(path))));
    }

    public void addChildEventListener(ChildEventListener listener) {
        db.watch(path, listener);
    }

    /**
     * Returns nothing, where Firebase returns a Task.
     */
    public void setValue(Object value) {
        db.write(path, value);
    }
}
