/*
 * Callback pair: one carries a new lock state, the other asks the listener to refresh its UI.
 */
package com.belritia.common.firebase;

/**
 * Receives the lock commands and UI refreshes that FirebaseWrapper emits.
 */
public interface FirebaseListener {

    void onLockStatusUpdate(LockStatus status);

    void updateUi();
}
