// Stand-in for the Firebase DatabaseError (not served here): a message that can become an exception.
package v1;

public class b_2 {
    private final String message;

    public b_2(String message) {
        this.message = message;
    }

    public Exception g() {
        return new Exception(message);
    }
}
