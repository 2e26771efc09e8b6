/*
 * Stand-in for Twitter's API (part of StubServers), the endpoints twitter4j 3.0.6 calls for
 * OAuth 1.0a sign-in and posting: oauth/request_token, oauth/authenticate (and authorize), which
 * approves at once and redirects to the app's callback with a verifier, oauth/access_token,
 * and 1.1/statuses/update.json. The signed-in user is the one in stubs/server/data/twitter.json.
 * Signatures are not checked; tokens, verifiers and duplicate statuses are.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TwitterApi {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final JSONObject user;
    private final SecureRandom random = new SecureRandom();
    /**
     * Status ids here count up by one from a fixed start, while Twitter's ids are built from the
     * time of posting.
     */
    private final AtomicLong statusIds = new AtomicLong(367000000000000000L);
    /** Request token -> {secret, callback, verifier once authenticated}. */
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<String, String[]>();
    /** Access token -> secret. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();

    TwitterApi(Path data) throws IOException, JSONException {
        user = new JSONObject(new String(Files.readAllBytes(data.resolve("twitter.json")), StandardCharsets.UTF_8)).getJSONObject("user");
    }

    void handle(HttpExchange ex, String path) throws IOException, JSONException {
        String method = ex.getRequestMethod();
        Map<String, String> params = Reply.query(ex);
        if (method.equals("POST")) {
            params.putAll(Reply.body(ex));
        }
        // The OAuth header is only read for its values; no signature, nonce or timestamp is
        // checked, while Twitter rejects a request whose signature does not match the consumer and
        // token secrets.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(auth);
            while (m.find()) {
                params.put(m.group(1), Reply.decode(m.group(2)));
            }
        }

        // A request token is never expired here, and a callback of "oob" is stored and later
        // redirected to like any URL, while Twitter answers an "oob" callback by showing the user
        // a PIN instead of redirecting.
        if (method.equals("POST") && path.equals("/oauth/request_token")) {
            String callback = params.get("oauth_callback");
            if (isBlank(params.get("oauth_consumer_key")) || isBlank(callback)) {
                error(ex, 401, 32, "Could not authenticate you.");
                return;
            }
            String token = token();
            String secret = token();
            requestTokens.put(token, new String[] {secret, callback, null});
            form(ex, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        } else if (method.equals("GET") && (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize"))) {
            String token = params.get("oauth_token");
            String[] request = token == null ? null : requestTokens.get(token);
            if (request == null) {
                Reply.send(ex, 403, "text/html; charset=utf-8",
                        "<html><body><p>This page is no longer valid.</p></body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The user approves at once; the browser goes on to the app's callback.
            request[2] = token();
            String callback = request[1];
            Reply.redirect(ex, callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(request[2]));
        } else if (method.equals("POST") && path.equals("/oauth/access_token")) {
            String[] request = params.get("oauth_token") == null ? null : requestTokens.get(params.get("oauth_token"));
            if (request == null || request[2] == null || !request[2].equals(params.get("oauth_verifier"))) {
                error(ex, 401, 89, "Invalid or expired token.");
                return;
            }
            requestTokens.remove(params.get("oauth_token"));
            String token = user.getLong("id") + "-" + token();
            String secret = token();
            accessTokens.put(token, secret);
            form(ex, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + user.getLong("id")
                    + "&screen_name=" + enc(user.getString("screen_name")));
        } else if (method.equals("POST") && path.equals("/1.1/statuses/update.json")) {
            String token = params.get("oauth_token");
            String status = params.get("status");
            List<String> tweets = StubServers.list("tweets");
            if (token == null || !accessTokens.containsKey(token)) {
                error(ex, 401, 89, "Invalid or expired token.");
            } else if (isBlank(status)) {
                error(ex, 400, 170, "Missing required parameter: status.");
            } else if (tweets.contains(status)) {
                error(ex, 403, 187, "Status is a duplicate.");
            } else {
                tweets.add(status);
                Reply.json(ex, 200, status(status));
            }
        } else {
            error(ex, 404, 34, "Sorry, that page does not exist.");
        }
    }

    /** A new status in the JSON form the API answers (and twitter4j's StatusJSONImpl reads). */
    private JSONObject status(String text) throws JSONException {
        long id = statusIds.incrementAndGet();
        SimpleDateFormat created = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        created.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = created.format(new Date());
        JSONObject u = new JSONObject(user.toString()).put("id_str", Long.toString(user.getLong("id")))
                .put("created_at", date).put("protected", false);
        return new JSONObject().put("id", id).put("id_str", Long.toString(id)).put("text", text)
                .put("created_at", date).put("source", "web").put("truncated", false)
                .put("favorited", false).put("retweeted", false).put("retweet_count", 0)
                .put("entities", new JSONObject().put("hashtags", new JSONArray()).put("urls", new JSONArray())
                        .put("user_mentions", new JSONArray()))
                .put("user", u);
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException, JSONException {
        Reply.json(ex, status, new JSONObject().put("errors",
                new JSONArray().put(new JSONObject().put("code", code).put("message", message))));
    }

    private static void form(HttpExchange ex, String body) throws IOException {
        Reply.send(ex, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private String token() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
