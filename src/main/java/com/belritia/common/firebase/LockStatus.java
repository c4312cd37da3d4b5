/*
 * Values in declaration order: NONE, then each server command followed by its app answer, then
 * USER_KEY.
 */
package com.belritia.common.firebase;

/**
 * The lock state of a user record. The server writes the *_DO commands; the app answers with the
 * matching *_OK, and USER_KEY when the user entered a valid key.
 */
public enum LockStatus {
    NONE,
    LOCK_DO,
    LOCK_OK,
    UNLOCK_DO,
    UNLOCK_OK,
    USER_KEY
}
