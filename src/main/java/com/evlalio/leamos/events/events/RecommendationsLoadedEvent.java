/*
 * Wraps one Recommendation object, fixed at construction; the getter hands back that same
 * reference, shared with whoever built the event.
 */
package com.evlalio.leamos.events.events;

import com.evlalio.leamos.models.Recommendation;

public class RecommendationsLoadedEvent {

    private final Recommendation mRecommendation;

    public RecommendationsLoadedEvent(Recommendation recommendation) {
        this.mRecommendation = recommendation;
    }

    public Recommendation getRecommendation() {
        return mRecommendation;
    }

}
