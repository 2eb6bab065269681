/*
 * Declares an empty recommendation response class with no members.
 */
package com.evlalio.leamos.recommendation

class RecommendationResponse
