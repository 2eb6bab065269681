/*
 * Carries a single boolean flag, fixed at construction and returned by getKidsMod.
 */
package com.evlalio.leamos.events.events;

public class KidsModeEvent {

    private final boolean kidsMod;

    public KidsModeEvent(boolean kidsMod) {
        this.kidsMod = kidsMod;
    }

    public boolean getKidsMod() {
        return kidsMod;
    }

}
