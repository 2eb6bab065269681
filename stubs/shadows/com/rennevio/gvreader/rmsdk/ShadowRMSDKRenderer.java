/*
 * Stand-in for the reader half of the native library libgvreader (not to be had here), answering the
 * native methods of RMSDKRenderer under Robolectric (robolectric.properties: shadows=...). It has no
 * layout engine: it opens the EPUB, takes the text of its spine documents, wraps it in lines of a
 * monospaced font sized from the font size, margins and page size, and draws a page as that text.
 * Locations are "<document>#point(<character offset>)", the TOC comes from the navigation document
 * (or the NCX), search runs over the text, highlights are text ranges shown as rectangles on the page,
 * and a licence written by fulfilment (META-INF/rights.xml) is checked against the DRM record.
 */
package com.rennevio.gvreader.rmsdk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import com.rennevio.gvreader.entities.Bookmark;
import com.rennevio.gvreader.entities.SearchMatch;
import com.rennevio.gvreader.entities.TOCItem;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(RMSDKRenderer.class)
public class ShadowRMSDKRenderer {
    private static final Pattern TOKEN = Pattern.compile("<!--.*?-->|<[^>]*>|[^<]+", Pattern.DOTALL);
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern BOOKMARK = Pattern.compile("(.*)#point\\((\\d+)\\)");
    private static final String BLOCKS = " p div h1 h2 h3 h4 h5 h6 li br tr blockquote section pre ";
    private static final Map<Long, Host> HOSTS = new HashMap<>();
    private static long nextHost = 1;

    @RealObject
    private RMSDKRenderer real;

    static final class Doc {
        String path;
        StringBuilder text = new StringBuilder();
        Map<String, Integer> anchors = new HashMap<>();
        List<int[]> links = new ArrayList<>();
        List<String> targets = new ArrayList<>();
    }

    static final class Highlight {
        long from, to;
        int color = 0x55FFFF00;
    }

    static final class Host {
        List<Doc> docs = new ArrayList<>();
        TOCItem toc = new TOCItem();
        String user, loanId;
        long until;
        int width, height;
        float fontSize = 15, top, right, bottom, left;
        List<int[]> lines = new ArrayList<>();
        List<Integer> pageFirstLine = new ArrayList<>();
        int page;
        long position;
        /** The highlights of each kind; a highlight's id is its place in the list of its kind. */
        Map<Integer, List<Highlight>> highlights = new HashMap<>();
    }

    @Implementation
    protected long createHost(String path, String product, String version) {
        Host h;
        try {
            h = open(path);
        } catch (IOException e) {
            real.onError("E_ADEPT_DOCUMENT_TYPE_UNKNOWN " + path, true);
            return 0;
        }
        if (h.loanId != null) {
            AdeptState state = AdeptState.load(real.getXMLFileStorage());
            JSONObject loan = state.loan(h.loanId);
            if (state.user(h.user) == null) {
                real.onError("E_ADEPT_CORE_USER_NOT_ACTIVATED " + path, true);
                return 0;
            }
            if (h.until < System.currentTimeMillis() || (loan != null && loan.optBoolean("returned"))) {
                real.onError("E_ADEPT_NO_VALID_LICENSE " + path, true);
                return 0;
            }
        }
        android.util.DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        h.width = metrics.widthPixels;
        h.height = metrics.heightPixels;
        layout(h);
        synchronized (HOSTS) {
            HOSTS.put(nextHost, h);
            return nextHost++;
        }
    }

    @Implementation
    protected TOCItem getTOC(long host) {
        return host(host).toc;
    }

    @Implementation
    protected int getPagesCount(long host) {
        return host(host).pageFirstLine.size();
    }

    @Implementation
    protected String getLocationFromPage(long host, int pageNumber) {
        Host h = host(host);
        return bookmark(h, pageStart(h, Math.max(0, Math.min(pageNumber, h.pageFirstLine.size() - 1))));
    }

    @Implementation
    protected double getPageFromLocation(long host, String bookmark) {
        Host h = host(host);
        long key = parse(h, bookmark);
        return key < 0 ? -1 : pageOf(h, key);
    }

    @Implementation
    protected double getPageFromScreenBeginning(long host) {
        return host(host).page;
    }

    @Implementation
    protected String getCurrentBookmark(long host) {
        Host h = host(host);
        return bookmark(h, h.position);
    }

    @Implementation
    protected String getScreenBeginBookmark(long host) {
        Host h = host(host);
        return bookmark(h, pageStart(h, h.page));
    }

    @Implementation
    protected boolean isBookmarkValid(long host, String bookmark) {
        return parse(host(host), bookmark) >= 0;
    }

    @Implementation
    protected boolean gotoBookmark(long host, String bookmark) {
        Host h = host(host);
        long key = parse(h, bookmark);
        if (key < 0) return false;
        h.position = key;
        h.page = pageOf(h, key);
        return true;
    }

    @Implementation
    protected String cfiBookmark(long host, String bookmark) {
        Host h = host(host);
        long key = parse(h, bookmark);
        return key < 0 ? null : "epubcfi(/6/" + (2 * (doc(key) + 1)) + "!/4:" + offset(key) + ")";
    }

    @Implementation
    protected void render(long host, Bitmap bmt, int width, int height, int nextPage) {
        draw(host(host), bmt, width, height, 1f, 0, 0);
    }

    @Implementation
    protected void render(long host, Bitmap bmt, int width, int height, int nextPage, float zoom, int xTranslate, int yTranslate) {
        draw(host(host), bmt, width, height, zoom, xTranslate, yTranslate);
    }

    @Implementation
    protected void renderPreserveMatrix(long host, Bitmap bmt, int width, int height, int nextPage, float zoom,
                                        int xTranslate, int yTranslate) {
        draw(host(host), bmt, width, height, zoom, xTranslate, yTranslate);
    }

    @Implementation
    protected void removeAllHighlights(long host, int flag) {
        kind(host(host), flag).clear();
    }

    @Implementation
    protected void removeHighlight(long host, int flag, int highlightID) {
        List<Highlight> kind = kind(host(host), flag);
        if (highlightID >= 0 && highlightID < kind.size()) kind.remove(highlightID);
    }

    @Implementation
    protected void setFontSize(long host, float fontSize) {
        Host h = host(host);
        h.fontSize = fontSize;
        layout(h);
    }

    @Implementation
    protected void setMargins(long host, float top, float right, float bottom, float left) {
        Host h = host(host);
        h.top = top;
        h.right = right;
        h.bottom = bottom;
        h.left = left;
        layout(h);
    }

    @Implementation
    protected void moveBackward(long host) {
        Host h = host(host);
        if (h.page > 0) h.position = pageStart(h, --h.page);
    }

    @Implementation
    protected void moveForward(long host) {
        Host h = host(host);
        if (h.page < h.pageFirstLine.size() - 1) h.position = pageStart(h, ++h.page);
    }

    @Implementation
    protected void getNaturalSize(long host, RectF bounds) {
        bounds.set(0, 0, host(host).width, host(host).height);
    }

    @Implementation
    protected int[] getPageNumbersForScreen(long host) {
        return new int[] {host(host).page, host(host).page};
    }

    @Implementation
    protected boolean isInFirstPage(long host) {
        return host(host).page == 0;
    }

    @Implementation
    protected boolean isInLastPage(long host) {
        return host(host).page == host(host).pageFirstLine.size() - 1;
    }

    /** A book that came with no licence is the reader's own to copy from. */
    @Implementation
    protected boolean canCopy(long host) {
        return host(host).loanId == null;
    }

    @Implementation
    protected long getLicenseExpiration(long host) {
        return host(host).until;
    }

    @Implementation
    protected String getLoanId(long host) {
        return host(host).loanId;
    }

    @Implementation
    protected ArrayList<SearchMatch> search(long host, String query) {
        Host h = host(host);
        ArrayList<SearchMatch> found = new ArrayList<>();
        String needle = query.toLowerCase(Locale.ROOT);
        for (int d = 0; d < h.docs.size() && !needle.isEmpty(); d++) {
            String text = h.docs.get(d).text.toString();
            String hay = text.toLowerCase(Locale.ROOT);
            for (int i = hay.indexOf(needle); i >= 0; i = hay.indexOf(needle, i + needle.length())) {
                if (real.cancelSearch()) return found;
                int end = i + needle.length();
                int page = pageOf(h, key(d, i));
                found.add(new SearchMatch(text.substring(Math.max(0, i - 40), i).replace('\n', ' '), text.substring(i, end),
                        text.substring(end, Math.min(text.length(), end + 40)).replace('\n', ' '),
                        bookmark(h, key(d, i)), bookmark(h, key(d, end)), page));
                real.onSearchProgress(page);
            }
        }
        return found;
    }

    /** Fills rects with the start bookmark, the end bookmark and the text of the new highlight. */
    @Implementation
    protected int addHighlight(long host, int flag, double startX, double startY, double endX, double endY, List<String> rects) {
        Host h = host(host);
        long from = charAt(h, (float) startX, (float) startY, false);
        long to = charAt(h, (float) endX, (float) endY, true);
        if (from < 0 || to < 0) return -1;
        if (from > to) {
            long swap = from;
            from = to;
            to = swap;
        }
        rects.add(bookmark(h, from));
        rects.add(bookmark(h, to + 1));
        rects.add(text(h, from, to + 1));
        return add(h, flag, from, to + 1);
    }

    @Implementation
    protected void release(long host) {
        synchronized (HOSTS) {
            HOSTS.remove(host);
        }
    }

    @Implementation
    protected int addHighlight(long host, int flag, String bookmarkFrom, String bookmarkTo) {
        Host h = host(host);
        long from = parse(h, bookmarkFrom);
        long to = parse(h, bookmarkTo);
        return from < 0 || to < from ? -1 : add(h, flag, from, to);
    }

    @Implementation
    protected int getHighlightColor(long host, int highlightType, int highlightID) {
        List<Highlight> kind = kind(host(host), highlightType);
        return highlightID >= 0 && highlightID < kind.size() ? kind.get(highlightID).color : 0;
    }

    @Implementation
    protected void setHighlightColor(long host, int highlightType, int index, int displayColor) {
        List<Highlight> kind = kind(host(host), highlightType);
        if (index >= 0 && index < kind.size()) kind.get(index).color = displayColor;
    }

    @Implementation
    protected int getHighlightRects(long host, float xLeft, float yTop, float xRight, float yBottom, List<RectF> rects) {
        Host h = host(host);
        long from = charAt(h, xLeft, yTop, false);
        long to = charAt(h, xRight, yBottom, true);
        if (from < 0 || to < 0) return 0;
        List<RectF> found = rects(h, Math.min(from, to), Math.max(from, to) + 1);
        for (int i = 0; i < found.size(); i++) {
            if (i < rects.size()) rects.get(i).set(found.get(i));
            else rects.add(found.get(i));
        }
        return found.size();
    }

    @Implementation
    protected boolean isRangeInCurrentPage(long host, String bookmarkFrom, String bookmarkTo) {
        Host h = host(host);
        long from = parse(h, bookmarkFrom);
        long to = parse(h, bookmarkTo);
        long end = h.page + 1 < h.pageFirstLine.size() ? pageStart(h, h.page + 1) : Long.MAX_VALUE;
        return from >= 0 && to >= 0 && from < end && to > pageStart(h, h.page);
    }

    /** rect1 and rect2 become the boxes of the first and the last character of the word at (x, y). */
    @Implementation
    protected void getRectByPoint(long host, float x, float y, RectF rect1, RectF rect2) {
        Host h = host(host);
        long at = charAt(h, x, y, false);
        if (at < 0) return;
        int[] line = lineOf(h, at);
        CharSequence text = h.docs.get(line[0]).text;
        int start = offset(at), end = offset(at);
        while (start > line[1] && Character.isLetterOrDigit(text.charAt(start - 1)) && Character.isLetterOrDigit(text.charAt(start))) start--;
        while (end + 1 < line[2] && Character.isLetterOrDigit(text.charAt(end + 1)) && Character.isLetterOrDigit(text.charAt(end))) end++;
        rect1.set(rects(h, key(line[0], start), key(line[0], start + 1)).get(0));
        rect2.set(rects(h, key(line[0], end), key(line[0], end + 1)).get(0));
    }

    /** Follows the link at (x, y), if there is one, and gives the location it leads to. */
    @Implementation
    protected String getLink(long host, float x, float y) {
        Host h = host(host);
        long at = charAt(h, x, y, false);
        if (at < 0) return null;
        Doc doc = h.docs.get(doc(at));
        for (int i = 0; i < doc.links.size(); i++) {
            int[] link = doc.links.get(i);
            if (link[0] <= offset(at) && offset(at) < link[1]) {
                String[] target = doc.targets.get(i).split("#", 2);
                for (int d = 0; d < h.docs.size(); d++) {
                    if (h.docs.get(d).path.equals(target[0])) {
                        Integer anchor = target.length > 1 ? h.docs.get(d).anchors.get(target[1]) : null;
                        String location = bookmark(h, key(d, anchor == null ? 0 : anchor));
                        gotoBookmark(host, location);
                        return location;
                    }
                }
            }
        }
        return null;
    }

    @Implementation
    protected static String nativeGetRMSDKVersion() {
        return "gvreader-stand-in";
    }

    // ---- the book ----

    private static Host host(long host) {
        synchronized (HOSTS) {
            return HOSTS.get(host);
        }
    }

    private static Host open(String path) throws IOException {
        Host h = new Host();
        try (ZipFile zip = new ZipFile(path)) {
            String container = read(zip, "META-INF/container.xml");
            String opfPath = attrs(first(container, "rootfile")).get("full-path");
            String opf = read(zip, opfPath);
            Map<String, Map<String, String>> items = new HashMap<>();
            String nav = null;
            for (String tag : all(opf, "item")) {
                Map<String, String> a = attrs(tag);
                a.put("href", resolve(opfPath, a.get("href")));
                items.put(a.get("id"), a);
                if (String.valueOf(a.get("properties")).contains("nav")) nav = a.get("href");
            }
            for (String tag : all(opf, "itemref")) {
                Doc doc = new Doc();
                doc.path = items.get(attrs(tag).get("idref")).get("href");
                extract(doc, read(zip, doc.path));
                h.docs.add(doc);
            }
            String ncx = attrs(first(opf, "spine")).get("toc");
            if (nav != null) {
                String xml = read(zip, nav);
                Matcher toc = Pattern.compile("<nav[^>]*epub:type=\"toc\"[^>]*>.*?</nav>", Pattern.DOTALL).matcher(xml);
                readToc(h, toc.find() ? toc.group() : xml, nav, "li", "a", "href", "a");
            } else if (ncx != null) {
                String ncxPath = items.get(ncx).get("href");
                readToc(h, read(zip, ncxPath), ncxPath, "navPoint", "content", "src", "text");
            }
            if (zip.getEntry("META-INF/rights.xml") != null) {
                String rights = read(zip, "META-INF/rights.xml");
                h.user = ShadowDRMWorkflows.tag(rights, "user");
                h.loanId = ShadowDRMWorkflows.tag(rights, "loan");
                h.until = Long.parseLong(ShadowDRMWorkflows.tag(rights, "until"));
            }
        } catch (RuntimeException e) {
            throw new IOException("not an EPUB: " + path, e);
        }
        return h;
    }

    /** The text of an XHTML document: one line per block, with the places of its ids and links. */
    private static void extract(Doc doc, String xhtml) {
        StringBuilder text = doc.text;
        boolean body = false;
        String skip = null;
        int linkStart = -1;
        String linkHref = null;
        Matcher m = TOKEN.matcher(xhtml);
        while (m.find()) {
            String t = m.group();
            if (t.startsWith("<!--")) continue;
            if (t.startsWith("<")) {
                boolean close = t.startsWith("</");
                String name = t.replaceAll("^</?([\\w:-]+).*", "$1").toLowerCase(Locale.ROOT);
                if (skip != null) {
                    if (close && name.equals(skip)) skip = null;
                    continue;
                }
                if (name.equals("body")) body = !close;
                if (!close && (name.equals("script") || name.equals("style")) && !t.endsWith("/>")) skip = name;
                if (BLOCKS.contains(" " + name + " ") && text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                    if (text.charAt(text.length() - 1) == ' ') text.setLength(text.length() - 1);
                    text.append('\n');
                }
                Map<String, String> a = attrs(t);
                if (!close && a.containsKey("id")) doc.anchors.put(a.get("id"), text.length());
                if (name.equals("a") && !close && a.containsKey("href") && !a.get("href").matches("^\\w+:.*")) {
                    linkStart = text.length();
                    linkHref = a.get("href").startsWith("#") ? doc.path + a.get("href") : resolve(doc.path, a.get("href"));
                } else if (name.equals("a") && close && linkHref != null) {
                    doc.links.add(new int[] {linkStart, text.length()});
                    doc.targets.add(linkHref);
                    linkHref = null;
                }
            } else if (body && skip == null) {
                String s = decode(t).replaceAll("\\s+", " ");
                if (text.length() == 0 || text.charAt(text.length() - 1) == '\n' || text.charAt(text.length() - 1) == ' ') {
                    s = s.replaceFirst("^ ", "");
                }
                text.append(s);
            }
        }
        while (text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1))) text.setLength(text.length() - 1);
    }

    private static void readToc(Host h, String xml, String path, String item, String link, String linkAttr, String label) {
        Deque<TOCItem> stack = new ArrayDeque<>();
        stack.push(h.toc);
        StringBuilder text = null;
        Matcher m = TOKEN.matcher(xml);
        while (m.find()) {
            String t = m.group();
            if (!t.startsWith("<")) {
                if (text != null) text.append(decode(t));
                continue;
            }
            boolean close = t.startsWith("</");
            String name = t.replaceAll("^</?([\\w:-]+).*", "$1");
            if (name.equals(item) && !close) {
                stack.push(new TOCItem());
            } else if (name.equals(item) && stack.size() > 1) {
                TOCItem done = stack.pop();
                stack.peek().addSubitem(done);
            }
            if (name.equals(link) && !close && stack.size() > 1) {
                String target = resolve(path, attrs(t).get(linkAttr));
                String[] parts = target.split("#", 2);
                for (int d = 0; d < h.docs.size(); d++) {
                    if (h.docs.get(d).path.equals(parts[0])) {
                        Integer anchor = parts.length > 1 ? h.docs.get(d).anchors.get(parts[1]) : null;
                        long key = key(d, anchor == null ? 0 : anchor);
                        stack.peek().setBookmark(new Bookmark(bookmark(h, key),
                                "epubcfi(/6/" + (2 * (d + 1)) + "!/4:" + offset(key) + ")"));
                    }
                }
            }
            if (name.equals(label) && !close) text = new StringBuilder();
            else if (name.equals(label) && text != null) {
                stack.peek().setText(text.toString().replaceAll("\\s+", " ").trim());
                text = null;
            }
        }
    }

    // ---- pages ----

    private static float fontPx(Host h) {
        return h.fontSize * Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    private static float charWidth(Host h) {
        return fontPx(h) * 0.6f;
    }

    private static float lineHeight(Host h) {
        return fontPx(h) * 1.4f;
    }

    private static float x0(Host h) {
        return h.left + fontPx(h);
    }

    private static float y0(Host h) {
        return h.top + fontPx(h);
    }

    /** Wraps every document in lines and pages; each document starts a page. The position is kept. */
    private static void layout(Host h) {
        int cols = Math.max(1, (int) ((h.width - h.left - h.right - 2 * fontPx(h)) / charWidth(h)));
        int rows = Math.max(1, (int) ((h.height - h.top - h.bottom - 2 * fontPx(h)) / lineHeight(h)));
        h.lines.clear();
        h.pageFirstLine.clear();
        for (int d = 0; d < h.docs.size(); d++) {
            String t = h.docs.get(d).text.toString();
            int row = rows;
            for (int i = 0; i < t.length(); ) {
                if (t.charAt(i) == '\n' || t.charAt(i) == ' ') {
                    i++;
                    continue;
                }
                int paragraphEnd = t.indexOf('\n', i) < 0 ? t.length() : t.indexOf('\n', i);
                int end = Math.min(paragraphEnd, i + cols);
                if (end < paragraphEnd && t.lastIndexOf(' ', end) > i) end = t.lastIndexOf(' ', end);
                if (row == rows) {
                    h.pageFirstLine.add(h.lines.size());
                    row = 0;
                }
                h.lines.add(new int[] {d, i, end, row++});
                i = end;
            }
        }
        if (h.pageFirstLine.isEmpty()) h.pageFirstLine.add(0);
        h.page = pageOf(h, h.position);
    }

    private static int lastLine(Host h, int page) {
        return page + 1 < h.pageFirstLine.size() ? h.pageFirstLine.get(page + 1) : h.lines.size();
    }

    private static long pageStart(Host h, int page) {
        int line = h.pageFirstLine.get(page);
        return line < h.lines.size() ? key(h.lines.get(line)[0], h.lines.get(line)[1]) : 0;
    }

    private static int pageOf(Host h, long key) {
        int page = 0;
        while (page + 1 < h.pageFirstLine.size() && pageStart(h, page + 1) <= key) page++;
        return page;
    }

    private static int[] lineOf(Host h, long key) {
        int[] found = h.lines.get(0);
        for (int[] line : h.lines) {
            if (key(line[0], line[1]) <= key) found = line;
        }
        return found;
    }

    /** The character under (x, y) on the page shown; an end point takes the character left of it. */
    private static long charAt(Host h, float x, float y, boolean end) {
        int first = h.pageFirstLine.get(h.page);
        int row = (int) Math.ceil((y - y0(h)) / lineHeight(h) - 1e-3f) - 1;
        if (row < 0 || first + row >= lastLine(h, h.page)) return -1;
        int[] line = h.lines.get(first + row);
        float col = (x - x0(h)) / charWidth(h);
        int c = end ? (int) Math.ceil(col - 1e-3f) - 1 : (int) Math.floor(col + 1e-3f);
        return key(line[0], line[1] + Math.max(0, Math.min(c, line[2] - line[1] - 1)));
    }

    /** The boxes the range [from, to) takes on the page shown, one per line. */
    private static List<RectF> rects(Host h, long from, long to) {
        List<RectF> rects = new ArrayList<>();
        for (int l = h.pageFirstLine.get(h.page); l < lastLine(h, h.page); l++) {
            int[] line = h.lines.get(l);
            long start = Math.max(from, key(line[0], line[1]));
            long end = Math.min(to, key(line[0], line[2]));
            if (start < end) {
                float top = y0(h) + line[3] * lineHeight(h);
                rects.add(new RectF(x0(h) + (offset(start) - line[1]) * charWidth(h), top,
                        x0(h) + (offset(end) - line[1]) * charWidth(h), top + lineHeight(h)));
            }
        }
        return rects;
    }

    private static void draw(Host h, Bitmap bitmap, int width, int height, float zoom, int dx, int dy) {
        if (width != h.width || height != h.height) {
            h.width = width;
            h.height = height;
            layout(h);
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(dx, dy);
        canvas.scale(zoom, zoom);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (List<Highlight> kind : h.highlights.values()) {
            for (Highlight hl : kind) {
                paint.setColor((hl.color & 0xFFFFFF) | 0x55000000);
                for (RectF r : rects(h, hl.from, hl.to)) canvas.drawRect(r, paint);
            }
        }
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(fontPx(h));
        for (int l = h.pageFirstLine.get(h.page); l < lastLine(h, h.page); l++) {
            int[] line = h.lines.get(l);
            canvas.drawText(h.docs.get(line[0]).text, line[1], line[2], x0(h), y0(h) + line[3] * lineHeight(h) + fontPx(h), paint);
        }
    }

    // ---- locations, highlights, text ----

    private static long key(int doc, int offset) {
        return ((long) doc << 32) | offset;
    }

    private static int doc(long key) {
        return (int) (key >>> 32);
    }

    private static int offset(long key) {
        return (int) key;
    }

    private static String bookmark(Host h, long key) {
        return h.docs.isEmpty() ? "" : h.docs.get(doc(key)).path + "#point(" + offset(key) + ")";
    }

    private static long parse(Host h, String bookmark) {
        Matcher m = BOOKMARK.matcher(bookmark == null ? "" : bookmark);
        if (!m.matches()) return -1;
        for (int d = 0; d < h.docs.size(); d++) {
            if (h.docs.get(d).path.equals(m.group(1)) && Long.parseLong(m.group(2)) <= h.docs.get(d).text.length()) {
                return key(d, Integer.parseInt(m.group(2)));
            }
        }
        return -1;
    }

    private static String text(Host h, long from, long to) {
        StringBuilder out = new StringBuilder();
        for (int d = doc(from); d <= doc(to); d++) {
            CharSequence t = h.docs.get(d).text;
            out.append(t, d == doc(from) ? offset(from) : 0, d == doc(to) ? offset(to) : t.length());
        }
        return out.toString().replace('\n', ' ');
    }

    private static List<Highlight> kind(Host h, int kind) {
        return h.highlights.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private static int add(Host h, int kind, long from, long to) {
        Highlight hl = new Highlight();
        hl.from = from;
        hl.to = to;
        kind(h, kind).add(hl);
        return kind(h, kind).size() - 1;
    }

    // ---- XML ----

    private static String read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) throw new IOException("missing " + name);
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> all(String xml, String tag) {
        List<String> tags = new ArrayList<>();
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + "\\b[^>]*>").matcher(xml);
        while (m.find()) tags.add(m.group());
        return tags;
    }

    private static String first(String xml, String tag) {
        List<String> tags = all(xml, tag);
        return tags.isEmpty() ? "" : tags.get(0);
    }

    private static Map<String, String> attrs(String tag) {
        Map<String, String> a = new HashMap<>();
        Matcher m = ATTR.matcher(tag);
        while (m.find()) a.put(m.group(1), decode(m.group(2) != null ? m.group(2) : m.group(3)));
        return a;
    }

    /** The path in the archive of href, read relative to the document at base. */
    private static String resolve(String base, String href) {
        Deque<String> parts = new ArrayDeque<>();
        String dir = base.contains("/") ? base.substring(0, base.lastIndexOf('/')) : "";
        for (String p : (dir.isEmpty() ? "" : dir + "/").concat(URLDecoder.decode(href, StandardCharsets.UTF_8)).split("/")) {
            if (p.equals("..")) parts.pollLast();
            else if (!p.equals(".") && !p.isEmpty()) parts.addLast(p);
        }
        return String.join("/", parts);
    }

    private static String decode(String s) {
        Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);").matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String c = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\""
                    : e.equals("apos") ? "'" : e.equals("nbsp") ? " " : new String(Character.toChars(e.startsWith("#x")
                    ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            m.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        m.appendTail(out);
        return out.toString();
    }
}
