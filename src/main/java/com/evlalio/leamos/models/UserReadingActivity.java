package com.evlalio.leamos.models;

/**
 * A plain mutable holder of reading progress for one book, identified by an ISBN and an id, that
 * combines page counts and a percentage with two flags and type, start and end strings. No method
 * computes anything: each getter returns what its setter stored. Until they are set, the numbers
 * read 0, the flags false and the strings null.
 */
public class UserReadingActivity {
    /**
     * Nothing checks this against the page counts, so callers must keep it in range.
     */
    private int mLastPage;
    private int mPages;
    /**
     * Held as an int, so only whole percentages are kept, and nothing here derives it from the
     * page counts.
     */
    private int mPercentage;
    private int mTotalPages;
    private boolean mSlider;
    private boolean mSample;
    private String mType;
    private String mStart;
    private String mEnd;
    private String mIsbn;
    private String mId;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getStart() {
        return mStart;
    }

    public void setStart(String start) {
        this.mStart = start;
    }

    public String getEnd() {
        return mEnd;
    }

    public void setEnd(String end) {
        this.mEnd = end;
    }

    public int getPages() {
        return mPages;
    }

    public void setPages(int pages) {
        this.mPages = pages;
    }

    public String getIsbn() {
        return mIsbn;
    }

    public void setIsbn(String isbn) {
        this.mIsbn = isbn;
    }

    public int getLastPage() {
        return mLastPage;
    }

    public void setLastPage(int lastPage) {
        this.mLastPage = lastPage;
    }

    public int getTotalPages() {
        return mTotalPages;
    }

    public void setTotalPages(int totalPages) {
        this.mTotalPages = totalPages;
    }

    public int getPercentage() {
        return mPercentage;
    }

    public void setPercentage(int percentage) {
        this.mPercentage = percentage;
    }

    public boolean isSlider() {
        return mSlider;
    }

    public void setSlider(boolean isSlider) {
        this.mSlider = isSlider;
    }

    public boolean isSample() {
        return mSample;
    }

    public void setSample(boolean isSample) {
        this.mSample = isSample;
    }
}
