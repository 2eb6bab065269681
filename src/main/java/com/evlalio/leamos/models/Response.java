/*
 * A Gson-mapped search response with the took value, a hits wrapper and aggregations; only hits
 * has a setter.
 */
package com.evlalio.leamos.models;

public class Response {
    private Integer took;

public Integer getTook() {
    return took;
}
    private Hits hits;


public Hits getHits() {
    return hits;
}

    private Aggregations aggregations;

public Aggregations getAggregations() {
    return aggregations;
}

public void setHits(Hits hits) {
    this.hits = hits;
}

}
