// Stand-in for the Firebase DatabaseReference (not served here): a path into the in-memory tree of c_2.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import v1.i_2;

public class b_2 {
    private final c_2 db;
    private final String path;

    b_2(c_2 db, String path) {
        this.db = db;
        this.path = path;
    }

    public b_2 h(String child) {
        StringBuilder sb = new StringBuilder(path);
        for (String key : child.split("/")) {
            if (!key.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(key);
            }
        }
        return new b_2(db, sb.toString());
    }

    public void c(i_2 listener) {
        String key = path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(new a_2(key, db.read(path))));
    }

    public void a(v1.a_2 listener) {
        db.watch(path, listener);
    }

    public void k(Object value) {
        db.write(path, value);
    }
}
