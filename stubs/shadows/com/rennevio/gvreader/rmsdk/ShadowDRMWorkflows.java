/*
 * Stand-in for the DRM half of the native library libgvreader (not to be had here), answering the
 * native methods of DRMWorkflows under Robolectric (robolectric.properties: shadows=...). Activation
 * records the user in the private storage (AdeptState); fulfilment reads the .acsm file, asks the
 * operator it names (the replacement server, stubs/server AdeptEndpoint) for the book, downloads it
 * with progress and writes it, with its licence, where getFulfilledBookPath() says; loan return and
 * deactivation update the record. Results and errors come back through the workflow callbacks.
 */
package com.rennevio.gvreader.rmsdk;

import com.rennevio.gvreader.entities.ActivationItem;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DRMWorkflows.class)
public class ShadowDRMWorkflows {
    private static long nextClient = 1;

    @RealObject
    private DRMWorkflows real;

    @Implementation
    protected long createDRMClient(String productName, String productId) {
        synchronized (ShadowDRMWorkflows.class) {
            return nextClient++;
        }
    }

    @Implementation
    protected void getActivatedUsers(long drmClient, List<ActivationItem> users) {
        AdeptState state = state();
        for (int i = 0; i < state.users().length(); i++) {
            JSONObject u = state.users().optJSONObject(i);
            users.add(new ActivationItem(u.optString("userId"), u.optString("deviceId"), u.optLong("expiration"),
                    u.optString("provider"), u.optString("user"), true));
        }
    }

    @Implementation
    protected void activate(long drmClient, String user, String password, String provider) throws JSONException {
        AdeptState state = state();
        String userId = "urn:uuid:" + UUID.nameUUIDFromBytes((provider + ":" + user.toLowerCase()).getBytes(StandardCharsets.UTF_8));
        if (state.user(userId) == null) {
            state.users().put(new JSONObject().put("userId", userId).put("deviceId", java.util.Objects.toString(real.getDeviceSerialAndroid(), ""))
                    .put("expiration", 0L).put("provider", provider).put("user", user));
        }
        state.data.put("current", userId);
        state.save();
        real.onWorkflowEnd(WorkflowEnum.DW_ACTIVATE.getId());
    }

    @Implementation
    protected int deactivate(long drmClient, String user, String password, String provider) throws JSONException {
        AdeptState state = state();
        String userId = "urn:uuid:" + UUID.nameUUIDFromBytes((provider + ":" + user.toLowerCase()).getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < state.users().length(); i++) {
            if (state.users().optJSONObject(i).optString("userId").equals(userId)) {
                state.users().remove(i);
                if (userId.equals(state.current())) state.data.put("current", JSONObject.NULL);
                state.save();
                real.onWorkflowEnd(WorkflowEnum.DW_DEACTIVATE.getId());
                return 0;
            }
        }
        real.onWorkflowError(WorkflowEnum.DW_DEACTIVATE.getId(), "E_ACT_NOT_READY " + user);
        return -1;
    }

    @Implementation
    protected void deactivateAllUsers() throws JSONException {
        AdeptState state = state();
        while (state.users().length() > 0) state.users().remove(0);
        state.data.put("current", JSONObject.NULL);
        state.save();
        real.onWorkflowEnd(WorkflowEnum.DW_DEACTIVATE.getId());
    }

    @Implementation
    protected void setUser(long drmClient, String externalId) throws JSONException {
        AdeptState state = state();
        if (state.user(externalId) != null) {
            state.data.put("current", externalId);
            state.save();
        }
    }

    @Implementation
    protected void joinAccounts(long drmClient, String accountId) throws IOException {
        join("&account=" + URLEncoder.encode(accountId, "UTF-8"));
    }

    @Implementation
    protected void joinAccounts2(long drmClient) throws IOException {
        join("");
    }

    /** Joining is finished by the user in a browser, at the URL handed to onWorkflowUrl. */
    private void join(String account) throws IOException {
        int workflow = WorkflowEnum.DW_JOIN_ACCOUNTS.getId();
        String userId = state().current();
        if (userId == null) {
            real.onWorkflowError(workflow, "E_ACT_NOT_READY");
            return;
        }
        real.onWorkflowUrl(workflow, serverUrl() + "adept/join?user=" + URLEncoder.encode(userId, "UTF-8") + account);
        real.onWorkflowEnd(workflow);
    }

    @Implementation
    protected void fulfill(long drmClient, String path) throws JSONException {
        int workflow = WorkflowEnum.DW_FULFILL.getId();
        AdeptState state = state();
        String userId = state.current();
        if (userId == null) {
            real.onWorkflowError(workflow, "E_ACT_NOT_READY");
            return;
        }
        String acsm;
        try {
            acsm = new String(Files.readAllBytes(new File(path.replaceFirst("^file://", "")).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            real.onWorkflowError(workflow, "E_ADEPT_IO " + path);
            return;
        }
        String operator = tag(acsm, "operatorURL");
        if (operator == null || !acsm.contains("<fulfillmentToken")) {
            real.onWorkflowError(workflow, "E_ADEPT_DOCUMENT_TYPE_UNKNOWN " + path);
            return;
        }
        String result = post(workflow, operator + "/Fulfill", "<fulfill><user>" + userId + "</user><device>"
                + real.getDeviceSerialAndroid() + "</device>" + acsm + "</fulfill>");
        if (result == null) return;
        real.onWorkflowEnd(workflow);

        String src = tag(result, "src");
        byte[] epub = download(src);
        if (epub == null) return;
        File book = new File(real.getFulfilledBookPath(), src.substring(src.lastIndexOf('/') + 1));
        String loanId = tag(result, "loan");
        long until = Long.parseLong(tag(result, "until"));
        try {
            writeWithRights(epub, book, "<rights><user>" + userId + "</user><loan>" + loanId + "</loan><until>"
                    + until + "</until></rights>");
        } catch (IOException e) {
            real.onWorkflowError(WorkflowEnum.DW_DOWNLOAD.getId(), "E_ADEPT_IO " + book);
            return;
        }
        state.loans().put(new JSONObject().put("loanId", loanId).put("userId", userId).put("operator", operator)
                .put("path", book.getAbsolutePath()).put("until", until).put("returned", false));
        state.save();
        real.setBookPath(book.getAbsolutePath());
        real.onWorkflowEnd(WorkflowEnum.DW_DOWNLOAD.getId());
        real.onWorkflowEnd(WorkflowEnum.DW_NOTIFY.getId());
    }

    @Implementation
    protected void returnLoan(long drmClient, String loanId) throws JSONException {
        int workflow = WorkflowEnum.DW_LOAN_RETURN.getId();
        AdeptState state = state();
        JSONObject loan = state.loan(loanId);
        if (loan == null) {
            real.onWorkflowError(workflow, "E_BAD_LOAN_ID " + loanId);
            return;
        }
        if (post(workflow, loan.optString("operator") + "/LoanReturn", "<loanReturn><user>" + loan.optString("userId")
                + "</user><loan>" + loanId + "</loan></loanReturn>") == null) return;
        loan.put("returned", true);
        state.save();
        real.onWorkflowEnd(workflow);
    }

    private AdeptState state() {
        return AdeptState.load(real.getXMLFileStorage());
    }

    private String serverUrl() {
        return real.ctx.getString(real.ctx.getResources().getIdentifier("server_url", "string", real.ctx.getPackageName()));
    }

    /** The operator's answer, or null once its error (or the failed connection) is reported. */
    private String post(int workflow, String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/vnd.adobe.adept+xml");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            boolean ok = c.getResponseCode() < 400;
            InputStream in = ok ? c.getInputStream() : c.getErrorStream();
            String answer = in == null ? "" : new String(readAll(in, -1, false), StandardCharsets.UTF_8);
            Matcher error = Pattern.compile("<error[^>]*data=\"([^\"]*)\"").matcher(answer);
            if (error.find()) {
                real.onWorkflowError(workflow, error.group(1));
                return null;
            }
            if (!ok) {
                real.onWorkflowError(workflow, "E_STREAM_ERROR " + url);
                return null;
            }
            return answer;
        } catch (IOException e) {
            real.onWorkflowError(workflow, "E_STREAM_ERROR " + url);
            return null;
        }
    }

    private byte[] download(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() != 200) throw new IOException("status " + c.getResponseCode());
            return readAll(c.getInputStream(), c.getContentLength(), true);
        } catch (IOException e) {
            real.onWorkflowError(WorkflowEnum.DW_DOWNLOAD.getId(), "E_STREAM_ERROR " + url);
            return null;
        }
    }

    private byte[] readAll(InputStream in, long total, boolean progress) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream input = in) {
            for (int n; (n = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
                if (progress && total > 0) {
                    real.onWorkflowProgress(WorkflowEnum.DW_DOWNLOAD.getId(), "DWS_DOWNLOAD", bytes.size() / (double) total);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** Copies the EPUB with its licence added as META-INF/rights.xml (the mimetype entry stays stored). */
    private static void writeWithRights(byte[] epub, File book, String rights) throws IOException {
        book.getParentFile().mkdirs();
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(epub));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(book))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals("META-INF/rights.xml")) continue;
                put(out, e.getName(), in.readAllBytes());
            }
            put(out, "META-INF/rights.xml", rights.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void put(ZipOutputStream out, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        if (name.equals("mimetype")) {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
        }
        out.putNextEntry(entry);
        out.write(data);
        out.closeEntry();
    }

    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "[^>]*>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }
}
