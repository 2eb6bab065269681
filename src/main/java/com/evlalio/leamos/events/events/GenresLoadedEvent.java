/*
 * Carries a parent genre string with a list of Genre objects, both fixed at construction; the list
 * is the caller's own ArrayList, so later edits to it show through getGenres.
 */
package com.evlalio.leamos.events.events;

import com.evlalio.leamos.models.Genre;

import java.util.ArrayList;

public class GenresLoadedEvent {

    private final String mParentGenre;
    private final ArrayList<Genre> mGenres;

    public GenresLoadedEvent(String parentGenre, ArrayList<Genre> genres) {
        this.mParentGenre = parentGenre;
        this.mGenres = genres;
    }

    public String getParentGenre() {
        return mParentGenre;
    }

    public ArrayList<Genre> getGenres() {
        return mGenres;
    }

}
