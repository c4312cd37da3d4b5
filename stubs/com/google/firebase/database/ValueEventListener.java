// Stand-in for the Firebase ValueEventListener (not served here): told once about the value at a path.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
