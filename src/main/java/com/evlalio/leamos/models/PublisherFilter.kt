/*
 * Holds the list of buckets that make up a publisher filter.
 */
package com.evlalio.leamos.models

class PublisherFilter(
    var buckets: List<Bucket>
)
