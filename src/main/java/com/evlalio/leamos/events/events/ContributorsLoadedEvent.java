/*
 * Carries a list of Contributor objects; the constructor keeps the caller's own ArrayList, so
 * later changes to that list show through getContributors.
 */
package com.evlalio.leamos.events.events;

import com.evlalio.leamos.models.Contributor;

import java.util.ArrayList;

public class ContributorsLoadedEvent {

    private final ArrayList<Contributor> mContributors;

    public ContributorsLoadedEvent(ArrayList<Contributor> contributors) {
        this.mContributors = contributors;
    }

    public ArrayList<Contributor> getContributors() {
        return mContributors;
    }

}
