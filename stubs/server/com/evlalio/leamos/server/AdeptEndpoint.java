/*
 * Stand-in: the DRM operator (fulfilment, download and loan return) the native reader library talks
 * to, answering the DRM stand-in (stubs/shadows ShadowDRMWorkflows) as the library's own server
 * would: an .acsm for a book of stubs/server/data/adept, fulfilment of that token for the activated
 * user (a loan of 14 days; refused when the library loan it was downloaded for is returned or expired),
 * the book's download, loan return, and the page that joins accounts.
 * Errors come back as <error data="CODE ..."/>. The loans live as long as the server.
 */
package com.evlalio.leamos.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AdeptEndpoint {
    static final long LOAN_DAYS = 14;
    static final Path BOOKS = ReplacementServer.DATA.resolve("adept");

    /** A loan: the book, the token's expiry, the user who fulfilled it, whether it was returned. */
    static final class Loan {
        String resource;
        Instant expires;
        String user;
        boolean returned;
        /** The library loan (LibraryEndpoints) the .acsm was downloaded for; null for /adept/acsm/. */
        JsonObject library;
    }

    final Map<String, Loan> loans = new ConcurrentHashMap<>();
    final Map<String, String> joined = new ConcurrentHashMap<>();

    AdeptEndpoint(ReplacementServer server) {
        server.route("/adept/", this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/adept";
        if (path.startsWith("/adept/acsm/")) {
            String resource = path.substring("/adept/acsm/".length());
            byte[] acsm = acsm(resource, base, null);
            if (acsm == null) {
                ReplacementServer.send(ex, 404, "application/xml", error("E_ADEPT_UNKNOWN_RESOURCE " + resource));
                return;
            }
            ReplacementServer.send(ex, 200, "application/vnd.adobe.adept+xml", acsm);
        } else if (path.equals("/adept/Fulfill")) {
            String body = ReplacementServer.body(ex);
            Loan loan = loans.get(String.valueOf(tag(body, "transaction")));
            String user = tag(body, "user");
            String fault = loan == null ? "E_ADEPT_NO_TOKEN"
                    : loan.returned || loan.library != null && loan.library.has("returned") ? "E_LIC_ALREADY_RETURNED"
                    : loan.library != null && LibraryEndpoints.expired(loan.library) ? "W_ADEPT_CORE_EXPIRED"
                    : loan.user == null && loan.expires.isBefore(Instant.now()) ? "E_ADEPT_REQUEST_EXPIRED"
                    : loan.user != null && !loan.user.equals(user) ? "E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER" : null;
            if (fault != null) {
                ReplacementServer.send(ex, 200, "application/xml", error(fault + " " + base + "/Fulfill"));
                return;
            }
            loan.user = user;
            long until = Instant.now().plusSeconds(LOAN_DAYS * 86400).toEpochMilli();
            ReplacementServer.send(ex, 200, "application/xml", ("<envelope><fulfillmentResult><loan>" + tag(body, "transaction")
                    + "</loan><until>" + until + "</until><src>" + base + "/books/" + loan.resource + ".epub</src>"
                    + "</fulfillmentResult></envelope>").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/adept/books/")) {
            Path book = BOOKS.resolve(path.substring("/adept/books/".length())).normalize();
            if (!book.startsWith(BOOKS) || !Files.isRegularFile(book)) {
                ReplacementServer.send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            ReplacementServer.send(ex, 200, "application/epub+zip", Files.readAllBytes(book));
        } else if (path.equals("/adept/LoanReturn")) {
            String body = ReplacementServer.body(ex);
            Loan loan = loans.get(String.valueOf(tag(body, "loan")));
            String fault = loan == null || loan.user == null || !loan.user.equals(tag(body, "user")) ? "E_BAD_LOAN_ID"
                    : loan.returned ? "E_LIC_ALREADY_RETURNED" : null;
            if (fault != null) {
                ReplacementServer.send(ex, 200, "application/xml", error(fault + " " + base + "/LoanReturn"));
                return;
            }
            loan.returned = true;
            ReplacementServer.send(ex, 200, "application/xml", "<envelope><loanReturnResult/></envelope>".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/adept/join")) {
            String query = String.valueOf(ex.getRequestURI().getQuery());
            Matcher user = Pattern.compile("(?:^|&)user=([^&]*)").matcher(query);
            Matcher account = Pattern.compile("(?:^|&)account=([^&]*)").matcher(query);
            if (!user.find()) {
                ReplacementServer.send(ex, 400, "text/html", "<p>E_ACT_NOT_READY</p>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            joined.put(user.group(1), account.find() ? account.group(1) : "");
            ReplacementServer.send(ex, 200, "text/html", "<p>Cuentas unidas.</p>".getBytes(StandardCharsets.UTF_8));
        } else {
            ReplacementServer.send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** A fulfilment token (.acsm) of the book, valid for 10 minutes; null for a book not in BOOKS. */
    byte[] acsm(String resource, String base, JsonObject library) {
        if (!Files.isRegularFile(BOOKS.resolve(resource + ".epub"))) return null;
        Loan loan = new Loan();
        loan.resource = resource;
        loan.library = library;
        loan.expires = Instant.now().plusSeconds(600);
        String transaction = UUID.randomUUID().toString();
        loans.put(transaction, loan);
        return ("<fulfillmentToken xmlns=\"http://ns.adobe.com/adept\">"
                + "<operatorURL>" + base + "</operatorURL><transaction>" + transaction + "</transaction>"
                + "<expiration>" + loan.expires + "</expiration><resourceItemInfo><resource>" + resource
                + "</resource></resourceItemInfo></fulfillmentToken>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(String data) {
        return ("<error xmlns=\"http://ns.adobe.com/adept\" data=\"" + data + "\"/>").getBytes(StandardCharsets.UTF_8);
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }
}
