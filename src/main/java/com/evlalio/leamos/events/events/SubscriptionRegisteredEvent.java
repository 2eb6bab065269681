/*
 * Carries one success flag set in the constructor and read through isSuccessful; the field is not
 * final and is visible within the package.
 */
package com.evlalio.leamos.events.events;

public class SubscriptionRegisteredEvent {

    boolean mRegisteredWithSuccess;

    public SubscriptionRegisteredEvent(boolean registeredWithSuccess) {
        this.mRegisteredWithSuccess = registeredWithSuccess;
    }

    public boolean isSuccessful() {
        return mRegisteredWithSuccess;
    }

}
