package com.evlalio.leamos.utils.Network;

import com.evlalio.leamos.Leamos;
import com.evlalio.leamos.R;

/**
 * The URLs of the app's own API, all under the one setting server_url. The placeholders {LIMIT}
 * and {OFFSET} are filled in by ApiLoader from the parameters of the same name.
 */
public class UrlsFactory {

    /**
     * server_url, ending in "/".
     */
    public static String getServerUrl() {
        return Leamos.getContext().getString(R.string.server_url);
    }

    public static String getUserInfoUrl() {
        return getServerUrl() + "v1/user";
    }

    public static String getRecoverPasswordUrl() {
        return getServerUrl() + "v1/recover";
    }

    public static String getUserFavouritesUrl() {
        return getServerUrl() + "v1/favorites";
    }

    public static String getUserFavouritesIdUrl(String favouriteId) {
        return getServerUrl() + "v1/favorites/" + favouriteId;
    }

    /**
     * isbns: one ISBN, or several joined by commas.
     */
    public static String getBookInfoUrl(String isbns) {
        return getServerUrl() + "v1/books?isbn=" + isbns;
    }

    public static String getLibraryUrl() {
        return getServerUrl() + "v1/library";
    }

    public static String getGenresUrl() {
        return getServerUrl() + "v1/genres";
    }

    public static String getBooksByGenreIdUrl(String genreId) {
        return getServerUrl() + "v1/genres/" + genreId + "/books?limit={LIMIT}&offset={OFFSET}";
    }

    public static String getBooksByAuthorIdUrl(String authorId) {
        return getServerUrl() + "v1/authors/" + authorId + "/books?limit={LIMIT}&offset={OFFSET}";
    }

    public static String getAuthorsUrl() {
        return getServerUrl() + "v1/authors?limit={LIMIT}&offset={OFFSET}";
    }

    /**
     * id: the delivery id of the book, or its order item id.
     */
    public static String getFeedbackUrl(String id) {
        return getServerUrl() + "v1/feedback/" + id;
    }

    public static String getTrackActivityUrl() {
        return getServerUrl() + "v1/activity";
    }

    public static String getErrorReportUrl() {
        return getServerUrl() + "v1/errors";
    }

    public static String getRegisterDeviceUrl() {
        return getServerUrl() + "v1/devices";
    }

    /**
     * Requests a loan of a book; its download link then comes with the library.
     */
    public static String getBookRequestUrl() {
        return getServerUrl() + "v1/loans";
    }

    public static String getSubscriptionCheckUrl() {
        return getServerUrl() + "v1/subscription/check";
    }

    public static String getSubscriptionInfoUrl() {
        return getServerUrl() + "v1/subscription";
    }

    public static String getRegisterSubscriptionUrl() {
        return getServerUrl() + "v1/subscription/register";
    }

    public static String getNewsletterUrl() {
        return getServerUrl() + "v1/newsletter";
    }

    public static String getTermsUrl() {
        return getServerUrl() + "tyc";
    }
}
