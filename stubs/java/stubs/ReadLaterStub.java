// Stands in for the three read-later services the app sends articles to, each under its own prefix
// (the app's pocket.api.base, readability.api.base and instapaper.api.base point at them):
//   /pocket/       request token (POST v3/oauth/request), browser page (GET auth/authorize, marks the
//                  token authorized and redirects to redirect_uri), access token (POST v3/oauth/authorize),
//                  add (POST v3/add); JSON when X-Accept asks for it, form-encoded otherwise.
//   /readability/  xAuth login (POST api/rest/v1/oauth/access_token/) and bookmarks
//                  (POST api/rest/v1/bookmarks), both needing an OAuth 1.0a Authorization header.
//   /instapaper/   simple API add (api/add, form or query, username + password each time).
// One account for all three: USER / PASSWORD (Pocket's browser page signs in as USER). A wrong
// password gets 401 (Readability) or 403 (Instapaper). Each keeps what it is sent: GET
// /<prefix>/saved gives it back as a JSON array of {url, title, tags}; reset(server) forgets it all.
// The mobilizers the viewer uses: Readability's parser (GET api/content/v1/parser?url=&token=) and
// Instapaper's text view (GET text?u=) give the page at that url, for loopback pages only.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ReadLaterStub {

    public static final String USER = "reader";
    public static final String PASSWORD = "secret";

    private final Map<String, Boolean> pocketCodes = new HashMap<>();   // request token -> authorized
    private final Set<String> tokens = new HashSet<>();                  // access tokens of all three
    private final Map<String, JsonArray> saved = new HashMap<>();        // prefix -> items sent
    private static final Map<HttpServer, ReadLaterStub> stubs = new HashMap<>();

    public static void register(HttpServer server) {
        ReadLaterStub stub = new ReadLaterStub();
        stub.clear();
        stubs.put(server, stub);
        for (String prefix : new String[]{"pocket", "readability", "instapaper"}) {
            server.createContext("/" + prefix + "/", ex -> stub.handle(prefix, ex));
        }
    }

    /** Forgets the tokens and the articles sent to the stand-ins on this server. */
    public static void reset(HttpServer server) {
        ReadLaterStub stub = stubs.get(server);
        if (stub != null) stub.clear();
    }

    private synchronized void clear() {
        pocketCodes.clear();
        tokens.clear();
        for (String prefix : new String[]{"pocket", "readability", "instapaper"}) saved.put(prefix, new JsonArray());
    }

    private static class Reply {
        int status; String type; String body; String location;
        Reply(int status, String type, String body) { this.status = status; this.type = type; this.body = body; }
    }

    private void handle(String prefix, HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath().substring(prefix.length() + 1);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                if (path.equals("/saved")) reply = new Reply(200, "application/json", saved.get(prefix).toString());
                else if (prefix.equals("pocket")) reply = pocket(path, ex, body);
                else if (prefix.equals("readability")) reply = readability(path, ex, body);
                else reply = instapaper(path, ex, body);
            }
        } catch (RuntimeException e) {
            reply = new Reply(400, "text/plain", "bad request: " + e);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private Reply pocket(String path, HttpExchange ex, String body) {
        boolean json = "application/json".equals(ex.getRequestHeaders().getFirst("X-Accept"));
        if (path.equals("/auth/authorize")) {
            Map<String, String> q = ReaderStub.form(ex.getRequestURI().getRawQuery());
            if (!pocketCodes.containsKey(q.get("request_token"))) return new Reply(400, "text/plain", "unknown request token");
            pocketCodes.put(q.get("request_token"), true);
            Reply r = new Reply(302, "text/plain", "");
            r.location = q.get("redirect_uri");
            return r;
        }
        JsonObject in = JsonParser.parseString(body).getAsJsonObject();
        if (!in.has("consumer_key") || in.get("consumer_key").getAsString().isEmpty()) return new Reply(403, "text/plain", "no consumer key");
        Map<String, String> out = new HashMap<>();
        if (path.equals("/v3/oauth/request")) {
            if (!in.has("redirect_uri")) return new Reply(400, "text/plain", "no redirect_uri");
            String code = UUID.randomUUID().toString();
            pocketCodes.put(code, false);
            out.put("code", code);
        } else if (path.equals("/v3/oauth/authorize")) {
            String code = in.has("code") && !in.get("code").isJsonNull() ? in.get("code").getAsString() : null;
            if (!Boolean.TRUE.equals(pocketCodes.remove(code))) return new Reply(403, "text/plain", "request token not authorized");
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            out.put("access_token", token);
            out.put("username", USER);
        } else if (path.equals("/v3/add")) {
            if (!in.has("access_token") || !tokens.contains(in.get("access_token").getAsString())) return new Reply(401, "text/plain", "bad access token");
            keep("pocket", in.get("url").getAsString(), in.has("title") ? in.get("title").getAsString() : null,
                    in.has("tags") ? in.get("tags").getAsString() : null);
            if (json) return new Reply(200, "application/json", "{\"item\":{},\"status\":1}");
            return new Reply(200, "application/x-www-form-urlencoded", "status=1");
        } else {
            return new Reply(404, "text/plain", "no such path");
        }
        return json ? new Reply(200, "application/json", new Gson().toJson(out)) : new Reply(200, "application/x-www-form-urlencoded", encode(out));
    }

    private Reply readability(String path, HttpExchange ex, String body) {
        if (path.equals("/api/content/v1/parser")) {
            Map<String, String> q = ReaderStub.form(ex.getRequestURI().getRawQuery());
            if (q.get("token") == null || q.get("token").isEmpty()) return new Reply(401, "text/plain", "no token");
            String page = page(q.get("url"));
            if (page == null) return new Reply(404, "text/plain", "no such page");
            JsonObject out = new JsonObject();
            out.addProperty("url", q.get("url"));
            out.addProperty("content", page.replaceAll("(?s).*<body[^>]*>|</body>.*", ""));
            out.add("next_page_id", null);
            return new Reply(200, "application/json", out.toString());
        }
        Map<String, String> oauth = new HashMap<>();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            for (String part : auth.substring(6).split(",")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2) oauth.put(kv[0], ReaderStub.decode(kv[1].replace("\"", "")));
            }
        }
        if (!oauth.containsKey("oauth_consumer_key") || !oauth.containsKey("oauth_signature")) return new Reply(401, "text/plain", "not signed");
        Map<String, String> in = ReaderStub.form(body);
        if (path.equals("/api/rest/v1/oauth/access_token/")) {
            if (!"client_auth".equals(in.get("x_auth_mode"))) return new Reply(400, "text/plain", "xAuth only");
            if (!USER.equals(in.get("x_auth_username")) || !PASSWORD.equals(in.get("x_auth_password"))) return new Reply(401, "text/plain", "wrong user name or password");
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            Map<String, String> out = new HashMap<>();
            out.put("oauth_token", token);
            out.put("oauth_token_secret", UUID.randomUUID().toString());
            return new Reply(200, "application/x-www-form-urlencoded", encode(out));
        }
        if (path.equals("/api/rest/v1/bookmarks")) {
            if (!tokens.contains(oauth.get("oauth_token"))) return new Reply(401, "text/plain", "bad token");
            if (in.get("url") == null) return new Reply(400, "text/plain", "no url");
            for (int i = 0; i < saved.get("readability").size(); i++) {
                if (in.get("url").equals(saved.get("readability").get(i).getAsJsonObject().get("url").getAsString())) return new Reply(409, "text/plain", "already bookmarked");
            }
            keep("readability", in.get("url"), null, null);
            return new Reply(202, "text/plain", "");
        }
        return new Reply(404, "text/plain", "no such path");
    }

    private Reply instapaper(String path, HttpExchange ex, String body) {
        if (path.equals("/text")) {
            String page = page(ReaderStub.form(ex.getRequestURI().getRawQuery()).get("u"));
            return page == null ? new Reply(404, "text/plain", "no such page") : new Reply(200, "text/html", page);
        }
        if (!path.equals("/api/add")) return new Reply(404, "text/plain", "no such path");
        Map<String, String> in = ReaderStub.form(ex.getRequestURI().getRawQuery());
        in.putAll(ReaderStub.form(body));
        if (!USER.equals(in.get("username")) || !PASSWORD.equals(in.get("password"))) return new Reply(403, "text/plain", "403");
        if (in.get("url") == null) return new Reply(400, "text/plain", "400");
        keep("instapaper", in.get("url"), in.get("title"), null);
        return new Reply(201, "text/plain", "201");
    }

    private void keep(String prefix, String url, String title, String tags) {
        JsonObject item = new JsonObject();
        item.addProperty("url", url);
        item.addProperty("title", title);
        item.addProperty("tags", tags);
        saved.get(prefix).add(item);
    }

    /** The page at a loopback url, or null. */
    private static String page(String url) {
        if (url == null || !url.startsWith("http://127.0.0.1:")) return null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() != 200) return null;
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static String encode(Map<String, String> map) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (b.length() > 0) b.append('&');
            b.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return b.toString();
    }
}
