/*
 * Groups a product name, a version string, a Book and a list of search matches into one immutable
 * holder. Only the references are fixed, so the Book and the list can still change through anyone
 * else holding them.
 */
package com.rennevio.gvreader.entities;

import java.util.List;

public class Settings {
    private final String product;
    private final String version;
    private final Book book;
    private final List<SearchMatch> matches;

    public Settings(String product, String version, Book book, List<SearchMatch> matches) {
        this.product = product;
        this.version = version;
        this.book = book;
        this.matches = matches;
    }

    public String getProduct() {
        return product;
    }

    public String getVersion() {
        return version;
    }

    public Book getBook() {
        return book;
    }

    public List<SearchMatch> getMatches() {
        return matches;
    }
}
