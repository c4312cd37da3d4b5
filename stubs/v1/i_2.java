// Stand-in for the Firebase ValueEventListener (not served here): told once about the value at a path.
package v1;

import com.google.firebase.database.a_2;

public interface i_2 {
    void onDataChange(a_2 snapshot);

    void onCancelled(b_2 error);
}
