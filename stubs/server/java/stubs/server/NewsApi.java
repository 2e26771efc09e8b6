/*
 * Stand-in for the news site's servers (part of StubServers): the JSON API on api.syrira.com
 * and api.example (tiered feeds, posts by id, search, push subscription), the ad configuration,
 * pictures and static files on news.example, the site's article pages on newssite.example and
 * the splash tracker pixel on ad.doubleclick.net. Every answer is computed from the files in
 * stubs/server/data: posts.json (the posts), adconfig.json and static/.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NewsApi {

    static final String SITE = "http://newssite.example/";
    static final String PICS = "http://news.example/pics/";
    /** Summaries per page of a tier; the feed asks for the next page near its end. */
    static final int PAGE_SIZE = 10;
    /** The picture sizes the app picks from (ImageDimensions). */
    static final String[] IMAGE_SIZES = {"540x304", "1080x608", "540x193", "1080x386", "540x540", "270x270"};
    static final String[] TIERS = {"hot", "rising", "new"};

    private static final Pattern PICTURE = Pattern.compile("/pics/(\\d{1,4})x(\\d{1,4})/([0-9a-fA-F]{6})\\.png");
    private static final Pattern SUBSCRIBE = Pattern.compile("/v1/users/([^/]+)/subscribe");
    private static final Pattern PIXEL = Pattern.compile("/ad/[^/;]+/;posts=([^;]*);.*");
    private static final Pattern SORT_KEY = Pattern.compile("(-?\\d+)\\.(\\d+)");
    private static final Pattern ARTICLE_PAGE = Pattern.compile("/(\\d{4}/\\d\\d/\\d\\d/[^/]+)/?");

    private final Path data;
    private final List<JSONObject> posts = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> byId = new HashMap<String, JSONObject>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();
    /** Post dates are counted back from the time the server started. */
    private final long started = System.currentTimeMillis() / 1000 * 1000;

    NewsApi(Path data) throws IOException, JSONException {
        this.data = data;
        JSONArray array = new JSONObject(read("posts.json")).getJSONArray("posts");
        for (int i = 0; i < array.length(); i++) {
            JSONObject p = array.getJSONObject(i);
            p.put("index", i);
            posts.add(p);
            byId.put(p.getString("id"), p);
        }
    }

    void handle(HttpExchange ex, String host, String path) throws IOException, JSONException {
        String method = ex.getRequestMethod();
        Matcher m;
        if ((m = SUBSCRIBE.matcher(path)).matches()) {
            if (!method.equals("PUT")) {
                Reply.text(ex, 405, "Use PUT");
                return;
            }
            String regId = Reply.decode(m.group(1));
            StubServers.list("subscriptions").add(regId);
            Reply.json(ex, 200, new JSONObject().put("registration_id", regId).put("subscribed", true));
        } else if (!method.equals("GET")) {
            Reply.text(ex, 405, "Use GET");
        } else if (path.equals(StubServers.TIERS) || path.equals("/v1/posts/tiers")) {
            tiers(ex);
        } else if (path.equals(StubServers.SEARCH)) {
            search(ex);
        } else if (path.startsWith(StubServers.POSTS) && path.endsWith(".json")) {
            String id = ex.getRequestURI().getPath();
            id = id.substring(StubServers.POSTS.length(), id.length() - ".json".length());
            JSONObject p = byId.get(id);
            if (p == null) {
                Reply.json(ex, 404, new JSONObject().put("error", "No post with id " + id));
            } else {
                Reply.json(ex, 200, post(p));
            }
        } else if (path.equals(StubServers.AD_CONFIG)) {
            Reply.send(ex, 200, "application/json", Files.readAllBytes(data.resolve("adconfig.json")));
        } else if ((m = PICTURE.matcher(path)).matches()) {
            int w = Integer.parseInt(m.group(1));
            int h = Integer.parseInt(m.group(2));
            int rgb = Integer.parseInt(m.group(3), 16);
            if (w < 1 || h < 1 || w > 2048 || h > 2048) {
                Reply.text(ex, 400, "Sizes are 1 to 2048");
            } else {
                Reply.send(ex, 200, "image/png", pictures.computeIfAbsent(path, k -> png(w, h, rgb)));
            }
        } else if (path.startsWith("/static/") && path.indexOf("..") < 0 && Files.isRegularFile(data.resolve(path.substring(1)))) {
            Path file = data.resolve(path.substring(1));
            String type = path.endsWith(".gif") ? "image/gif" : path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
            Reply.send(ex, 200, type, Files.readAllBytes(file));
        } else if (host.equals("ad.doubleclick.net") && (m = PIXEL.matcher(path)).matches()) {
            StubServers.list("trackerHits").add(Reply.decode(m.group(1)));
            Reply.send(ex, 200, "image/png", png(1, 1, 0xffffff));
        } else if (host.equals("newssite.example") && (m = ARTICLE_PAGE.matcher(path)).matches() && byId.containsKey(m.group(1))) {
            JSONObject p = byId.get(m.group(1));
            String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(p.getString("title"))
                    + "</title></head><body><h1>" + html(p.getString("title")) + "</h1><p>By " + html(p.getString("author"))
                    + "</p>\n" + fullHtml(p) + "\n</body></html>\n";
            Reply.send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else {
            Reply.text(ex, 404, "Not found: " + host + path);
        }
    }

    /** Each tier's page after its *_after sort key (or its first page), for the channel if one is given. */
    private void tiers(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = Reply.query(ex);
        String channel = q.get("channel");
        JSONObject out = new JSONObject();
        for (String tier : TIERS) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject p : posts) {
                boolean inTier = !tier.equals("rising") || p.getJSONArray("velocity").length() > 0;
                if (inTier && (channel == null || channel.equalsIgnoreCase(p.getString("channel")))) {
                    list.add(p);
                }
            }
            list.sort(order(tier));
            String after = q.get(tier + "_after");
            int from = 0;
            if (after != null) {
                Matcher key = SORT_KEY.matcher(after);
                if (!key.matches()) {
                    Reply.json(ex, 400, new JSONObject().put("error", "Bad " + tier + "_after: " + after));
                    return;
                }
                long score = Long.parseLong(key.group(1));
                int index = Integer.parseInt(key.group(2));
                // the list is in the tier's order: skip to the first post placed after the key
                while (from < list.size() && !placedAfter(tier, list.get(from), score, index)) {
                    from++;
                }
            }
            JSONArray page = new JSONArray();
            for (int i = from; i < Math.min(from + PAGE_SIZE, list.size()); i++) {
                page.put(summary(list.get(i), tier));
            }
            out.put(tier, page);
        }
        Reply.json(ex, 200, out);
    }

    /** The posts whose title or text hold every word of q, newest first, one page of them. */
    private void search(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = Reply.query(ex);
        String query = q.getOrDefault("q", "").trim().toLowerCase(Locale.US);
        int page;
        int perPage;
        try {
            page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
            perPage = Math.min(100, Math.max(1, Integer.parseInt(q.getOrDefault("per_page", "30"))));
        } catch (NumberFormatException e) {
            Reply.json(ex, 400, new JSONObject().put("error", "page and per_page are numbers"));
            return;
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject p : posts) {
            String text = (p.getString("title") + " " + plain(fullHtml(p))).toLowerCase(Locale.US);
            boolean all = !query.isEmpty();
            for (String word : query.split("\\s+")) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(p);
            }
        }
        found.sort(order("new"));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(page * perPage, found.size()); i++) {
            results.put(summary(found.get(i), "new"));
        }
        JSONObject search = new JSONObject().put("query", q.getOrDefault("q", "")).put("page", page)
                .put("per_page", perPage).put("total", found.size())
                .put("results", new JSONObject().put("posts", results));
        Reply.json(ex, 200, new JSONObject().put("search", search));
    }

    /** A tier's order: highest score first, then the data's order. */
    private Comparator<JSONObject> order(String tier) {
        return Comparator.comparingLong((JSONObject p) -> -score(tier, p)).thenComparingInt(p -> p.optInt("index"));
    }

    /** Whether the post comes after the place (score, index) in the tier's order. */
    private boolean placedAfter(String tier, JSONObject p, long score, int index) {
        long s = score(tier, p);
        return s < score || s == score && p.optInt("index") > index;
    }

    /** hot: shares in all; rising: the latest velocity; new: the post time. */
    private long score(String tier, JSONObject p) {
        if (tier.equals("hot")) {
            return sharesTotal(p);
        } else if (tier.equals("rising")) {
            JSONArray v = p.optJSONArray("velocity");
            return v.length() == 0 ? 0 : v.optLong(v.length() - 1);
        }
        return postTime(p) / 1000;
    }

    /** The sort key names a place in a tier's order: "score.index" (the post's place in the data). */
    private String sortKey(String tier, JSONObject p) {
        return score(tier, p) + "." + p.optInt("index");
    }

    private long postTime(JSONObject p) {
        return started - p.optLong("age_minutes") * 60000L;
    }

    private static int sharesTotal(JSONObject p) {
        JSONObject shares = p.optJSONObject("shares");
        int total = 0;
        for (java.util.Iterator<String> it = shares.keys(); it.hasNext();) {
            total += shares.optInt(it.next());
        }
        return total;
    }

    /** The fields a summary and a full post share (PostParser.parsePostCommon). */
    private JSONObject common(JSONObject p, String tier) throws JSONException {
        String id = p.getString("id");
        String link = SITE + id + "/";
        String channel = p.getString("channel");
        String authorId = p.getString("author").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONObject shares = new JSONObject(p.getJSONObject("shares").toString()).put("total", sharesTotal(p));
        JSONObject images = new JSONObject();
        for (String size : IMAGE_SIZES) {
            images.put("i" + size, PICS + size + "/" + p.getString("color") + ".png");
        }
        return new JSONObject()
                .put("id", id)
                .put("sort_key", sortKey(tier, p))
                .put("title", p.getString("title"))
                .put("channel_name", channel)
                .put("targeting", new JSONObject().put("sec0", channel.toLowerCase(Locale.US)).put("sec1", authorId).put("mpp", ""))
                .put("author", p.getString("author"))
                .put("author_id", authorId)
                .put("link", link)
                .put("url", link)
                .put("short_url", SITE + "s/" + Integer.toString(1000 + p.optInt("index"), 36))
                .put("comments_url", link + "#comments")
                .put("post_date_rfc", rfc.format(new Date(postTime(p))))
                .put("shares", shares)
                .put("comments_count", p.getInt("comments_count"))
                .put("lead_type", p.getString("lead_type"))
                .put("images", images)
                .put("velocity", new JSONArray(p.getJSONArray("velocity").toString()));
    }

    private JSONObject summary(JSONObject p, String tier) throws JSONException {
        return common(p, tier).put("content", new JSONObject().put("excerpt", p.getString("excerpt")));
    }

    /** The full post (PostParser.parsePost): the body, its plain text and the galleries. */
    private JSONObject post(JSONObject p) throws JSONException {
        String full = fullHtml(p);
        JSONArray galleries = new JSONArray();
        JSONArray given = p.getJSONArray("galleries");
        for (int i = 0; i < given.length(); i++) {
            JSONObject g = new JSONObject(given.getJSONObject(i).toString());
            JSONArray items = g.getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                for (String key : new String[] {"title", "description"}) {
                    String text = item.getString(key);
                    item.put(key, new JSONObject().put("text", text).put("html", html(text)));
                }
            }
            galleries.put(g);
        }
        return common(p, "new")
                .put("content", new JSONObject().put("full", full).put("plain", plain(full)).put("excerpt", p.getString("excerpt")))
                .put("shortcode_data", new JSONObject().put("gallery", galleries));
    }

    /** The body, followed by the next-up list built from the posts it names. */
    private String fullHtml(JSONObject p) throws JSONException {
        StringBuilder b = new StringBuilder(p.getString("body"));
        JSONArray next = p.getJSONArray("next_up");
        if (next.length() > 0) {
            b.append("\n<p class=\"viral-next-up-lead\">Next up</p>\n<div class=\"viral-next-up\">");
            for (int i = 0; i < next.length(); i++) {
                JSONObject n = byId.get(next.getString(i));
                String link = SITE + n.getString("id") + "/";
                b.append("<div class=\"viral-video-preview\"><a href=\"").append(link).append("\"><img src=\"")
                        .append(PICS).append("540x304/").append(n.getString("color")).append(".png\"/></a>")
                        .append("<a href=\"").append(link).append("\" data-syrira-story-id=\"").append(n.getString("id"))
                        .append("\">").append(html(n.getString("title"))).append("</a></div>");
            }
            b.append("</div>");
        }
        return b.toString();
    }

    private static String plain(String html) {
        // block elements end a line, inline ones leave their text in place
        return html.replaceAll("</?(p|h\\d|div|blockquote|figure|figcaption|iframe|br)\\b[^>]*>", "\n").replaceAll("<[^>]*>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
                .replaceAll("[ \\t]+", " ").replaceAll("\\s*\n\\s*", "\n").trim();
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    /** A plain picture: one colour, w by h, as PNG. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                byte[] row = new byte[1 + 3 * w];
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) {
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(t);
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(t);
        out.write(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
