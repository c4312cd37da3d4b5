// Stand-in for the Firebase DatabaseError (not served here): a message that can become an exception.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public Exception toException() {
        // Firebase returns a DatabaseException.
        return new Exception(message);
    }
}
