package com.evlalio.leamos.models;

/**
 * The genres service's answer, read with Gson: a search response whose hits are the genres.
 */
public class NewGenreResponse {
    private Response response;

    public Response getResponse() {
        return response;
    }
}
