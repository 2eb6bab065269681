/*
 * Holds the list of search hits that Gson fills from a response's hits field.
 */
package com.evlalio.leamos.models;

import java.util.List;

public class Hits {

    public List<com.evlalio.leamos.models.hits.Hits> hits;

    public List<com.evlalio.leamos.models.hits.Hits> getHits() {
        return hits;
    }

    public void setHits(List<com.evlalio.leamos.models.hits.Hits> hits) {
        this.hits = hits;
    }

}
