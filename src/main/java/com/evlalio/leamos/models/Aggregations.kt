package com.evlalio.leamos.models

/**
 * The aggregations of a search response, read with Gson: the publishers found, as buckets.
 */
class Aggregations(
    var publisher: PublisherFilter?
)
