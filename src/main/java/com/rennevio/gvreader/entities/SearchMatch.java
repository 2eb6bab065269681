/*
 * Holds one search hit: the matched text, shortened context before and after it, start and end
 * bookmark strings, and a page number. Both constructors pass the context through setPrePos, which
 * keeps roughly 15 characters on each side, widens the cut to a word boundary and marks the cut
 * with "...".
 */
package com.rennevio.gvreader.entities;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class SearchMatch implements Serializable {
    private static final long serialVersionUID = -2198586207453158189L;

    private String pre;
    private String text;
    private String pos;
    private String bookmarkStart;
    private String bookmarkEnd;
    private int page;

    public SearchMatch(String pre, String text, String pos, String bookmarkStart, String bookmarkEnd, int page) {
        setPrePos(pre, pos);
        this.text = text;
        this.bookmarkStart = bookmarkStart;
        this.bookmarkEnd = bookmarkEnd;
        this.page = page;
    }

    /**
     * Decodes each array as UTF-8, a charset every Java platform supports. A null array throws
     * NullPointerException.
     */
    public SearchMatch(byte[] pre, byte[] word, byte[] pos, byte[] start, byte[] end, int page) {
        String aux1 = "", aux2 = "", aux3 = "", aux4 = "", aux5 = "";

        try {
            aux1 = new String(pre, "UTF-8");
            aux2 = new String(word, "UTF-8");
            aux3 = new String(pos, "UTF-8");
            aux4 = new String(start, "UTF-8");
            aux5 = new String(end, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        setPrePos(aux1, aux3);
        this.text = aux2;
        this.bookmarkStart = aux4;
        this.bookmarkEnd = aux5;
        this.page = page;
    }

    private void setPrePos(String pre, String pos) {
        // For "the quick brown fox jumps over" (30 chars), aux is "the quick brown", its last
        // space is at 9, and the result is "... brown fox jumps over". With exactly 15 characters
        // aux is empty, so the whole text is kept but still gains "...".
        if (pre.length() < 15) {
            this.pre = pre;
        } else {
            String aux = pre.substring(0, pre.length() - 15);
            if (aux.lastIndexOf(' ') == -1) {
                this.pre = "..." + pre.substring(pre.length() - 15);
            } else {
                this.pre = "..." + pre.substring(aux.lastIndexOf(' '));
            }
        }
        // For "over the lazy dogs back" (23 chars), aux is "ogs back", its first space is at 3, so
        // the first 15+3 characters become "over the lazy dogs...". A null pre or pos throws.
        if (pos.length() <= 15) {
            this.pos = pos;
        } else {
            String aux = pos.substring(15);
            if (aux.indexOf(' ') == -1) {
                this.pos = pos.substring(0, 15) + "...";
            } else {
                this.pos = pos.substring(0 ,aux.indexOf(' ') + 15) + "...";
            }
        }
    }

    public String getPre() {
        return pre;
    }

    public String getText() {
        return text;
    }

    public String getPos() {
        return pos;
    }

    public String getBookmarkStart() {
        return bookmarkStart;
    }

    public String getBookmarkEnd() {
        return bookmarkEnd;
    }

    public int getPage() {
        return page;
    }
}
