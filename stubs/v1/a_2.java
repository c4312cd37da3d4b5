// Stand-in for the Firebase ChildEventListener (not served here): told about the children of a path.
package v1;

public interface a_2 {
    void onChildAdded(com.google.firebase.database.a_2 snapshot, String previousChildName);

    void onChildChanged(com.google.firebase.database.a_2 snapshot, String previousChildName);

    void onChildRemoved(com.google.firebase.database.a_2 snapshot);

    void onChildMoved(com.google.firebase.database.a_2 snapshot, String previousChildName);

    void onCancelled(b_2 error);
}
