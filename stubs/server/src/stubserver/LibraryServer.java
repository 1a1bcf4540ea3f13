/*
 * Stand-in for the publications (library) server that the Publi app talks to, and for the sign-in
 * services next to it: the COGY account service (/cogy/...), the Shibboleth sign-in page
 * (/shibboleth/login) and the licence server (/api/user/access-allowed-on-device/<id>, which always
 * refuses). For tests and local runs on this machine only; its endpoints are listed in README.md.
 *
 * Every answer is computed from the data folder (client.json, categories.json, users.json,
 * books.json, books/<id>/...) and the request. Issued tokens and recorded calls live in memory;
 * POST /__reset drops them and GET /__log lists the recorded calls (test hooks).
 *
 * Usage: java stubserver.LibraryServer <data dir> <work dir>   (port: env PORT, default 8443).
 * On first start it makes a self-signed certificate with keytool (work/server.p12) and writes the
 * PEM to work/server.crt.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * handle merges query and form-body parameters, with body values replacing query values under the
 * same key. It takes the base URL from the Host header and passes everything to route, which tests
 * paths in a fixed order; each branch ends in one response. Any exception becomes a 500 JSON
 * error. route builds a new Books per request, so edits to the data folder show on the next
 * request. It looks up the caller by the Authorization header in the tokens map, which newToken
 * fills on /api/user/login and on a successful Shibboleth sign-in. JSON answers carry status ok or
 * error, and several errors, such as invalid credentials, still use HTTP 200.
 */
public final class LibraryServer {
    private static final String STORE_PASS = "changeit";
    private final Path data;
    private final int port;
    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();
    private final List<Object> calls = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();

    private LibraryServer(Path data, int port) {
        this.data = data;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "data");
        Path work = Paths.get(args.length > 1 ? args[1] : "work");
        int port = Integer.parseInt(System.getenv().getOrDefault("PORT", "8443"));
        Files.createDirectories(work);
        SSLContext ssl = sslContext(work);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        LibraryServer s = new LibraryServer(data, port);
        server.createContext("/", s::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Stand-in library server on https://localhost:" + port + " (data " + data.toAbsolutePath() + ")");
    }

    /** Makes (once) a self-signed certificate for localhost/127.0.0.1 with keytool and exports its PEM. */
    private static SSLContext sslContext(Path work) throws Exception {
        Path p12 = work.resolve("server.p12"), crt = work.resolve("server.crt");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        if (!Files.exists(p12)) {
            Files.deleteIfExists(crt);
            run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", p12.toString(), "-storepass", STORE_PASS, "-keypass", STORE_PASS);
        }
        if (!Files.exists(crt)) {
            run(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", p12.toString(),
                    "-storepass", STORE_PASS, "-file", crt.toString());
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12.toFile())) {
            ks.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd));
    }

    // ---------------------------------------------------------------- request handling

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> params = form(ex.getRequestURI().getRawQuery());
        params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "https://" + (host != null ? host : "localhost:" + port);
        String[] seg = path.split("/");
        int status;
        try {
            status = route(ex, path, seg, method, params, body, base);
        } catch (Exception e) {
            e.printStackTrace();
            status = json(ex, 500, error(e.toString()));
        }
        System.out.println(method + " " + ex.getRequestURI() + " -> " + status);
    }

    private int route(HttpExchange ex, String path, String[] seg, String method, Map<String, String> params,
            byte[] body, String base) throws Exception {
        Books books = new Books(data);
        Map<String, Object> user = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).trim());
        if (path.equals("/api/client")) {
            Map<String, Object> c = new LinkedHashMap<>(obj(Json.parse(read("client.json"))));
            c.put("libraryUrl", base + c.remove("libraryPath"));
            return json(ex, 200, ok("data", c));
        }
        if (path.equals("/api/categories")) {
            List<Object> out = new ArrayList<>();
            for (Object c : (List<?>) Json.parse(read("categories.json"))) out.add(category(obj(c), books));
            return json(ex, 200, ok("data", out));
        }
        if (path.equals("/api/publications")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> b : books.list) out.add(books.feedEntry(b, base));
            return json(ex, 200, ok("data", out));
        }
        if (path.equals("/api/user/login")) {
            Map<String, Object> u = userBy(params.get("username"), params.get("password"));
            if (u == null) return json(ex, 200, error("invalid credentials"));
            Map<String, Object> r = ok("token", newToken(u));
            r.put("user", publicUser(u));
            return json(ex, 200, r);
        }
        if (path.equals("/api/user/info")) {
            return json(ex, 200, user == null ? error("unknown user token") : ok("user", publicUser(user)));
        }
        if (path.equals("/api/user/validate-credentials")) {
            return json(ex, 200, userBy(params.get("email"), params.get("password")) == null
                    ? error("invalid credentials") : ok(null, null));
        }
        if (path.equals("/api/user/opened-publication") || path.startsWith("/api/user/remove-publication/")) {
            Map<String, Object> call = new LinkedHashMap<>();
            call.put("path", ex.getRequestURI().getPath());
            call.put("user", user == null ? null : user.get("email"));
            call.put("post", method.equals("POST") ? new String(body, StandardCharsets.UTF_8) : null);
            calls.add(call);
            return json(ex, 200, ok(null, null));
        }
        if (path.startsWith("/api/user/access-allowed-on-device/")) {
            // the licence server stand-in: no device licence is ever granted
            return json(ex, 200, error("licence not allowed on this device"));
        }
        if (seg.length == 4 && path.startsWith("/api/search/")) {
            Map<String, Object> b = books.find(seg[3]);
            return b == null ? json(ex, 404, error("unknown publication")) : json(ex, 200, books.search(b));
        }
        if (seg.length == 3 && seg[1].equals("content")) {
            Map<String, Object> b = books.find(seg[2]);
            if (b == null) return json(ex, 404, error("unknown publication"));
            if (!Books.flag(b, "isPublic") && user == null) return json(ex, 200, error("unknown user token"));
            if (!Books.accessAllowed(b)) return json(ex, 403, error("publication not bought"));
            int format = Books.format(b);
            String type = Books.flag(b, "encrypted") && format < 10 ? "application/octet-stream"
                    : format >= 4 && format <= 6 ? "application/pdf" : "application/zip";
            return send(ex, 200, type, books.payload(b, base));
        }
        if (seg.length == 3 && seg[1].equals("cover") && seg[2].endsWith(".png")) {
            return file(ex, books.dir.resolve(seg[2].replace(".png", "")).resolve("cover.png"), books.dir);
        }
        if (seg.length >= 4 && seg[1].equals("media")) {
            Map<String, Object> b = books.find(seg[2]);
            if (b == null || !books.mediaListed(b, path)) return json(ex, 404, error("not found"));
            Path media = books.dir.resolve(seg[2]).resolve("media");
            return file(ex, media.resolve(path.substring(("/media/" + seg[2] + "/").length())), media);
        }
        if (path.equals("/shibboleth/login")) {
            String target = params.getOrDefault("target", base + "/library");
            if (method.equals("POST")) {
                Map<String, Object> u = userBy(params.get("username"), params.get("password"));
                if (u != null) {
                    ex.getResponseHeaders().set("Location", target + (target.contains("?") ? "&" : "?") + "token=" + newToken(u));
                    return send(ex, 302, "text/plain", new byte[0]);
                }
            }
            return html(ex, "Shibboleth sign-in", (method.equals("POST") ? "<p style=\"color:#c00\">Wrong username or password.</p>" : "")
                    + "<form method=\"post\" action=\"/shibboleth/login\"><input type=\"hidden\" name=\"target\" value=\"" + esc(target) + "\">"
                    + "<p>Username <input name=\"username\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
                    + "<p><button type=\"submit\">Sign in</button></p></form>");
        }
        if (path.equals("/cogy/api/user-info")) {
            Map<String, Object> u = userBy(params.get("email"), null);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("status", "Ok");
            r.put("userStatus", u == null ? "NotInSystem" : u.get("cogyStatus"));
            return json(ex, 200, r);
        }
        if (path.equals("/cogy/api/forgotten-password")) {
            String email = params.getOrDefault("email", "");
            Map<String, Object> u = userBy(email, null);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("status", u == null ? "NoSuchUser" : "Enabled".equals(u.get("cogyStatus")) ? "Ok" : "NotEnabled");
            r.put("resetPasswordURL", base + "/cogy/uzivatel/zapomenute-heslo?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
            return json(ex, 200, r);
        }
        if (path.equals("/cogy/uzivatel/registrace")) {
            return html(ex, "Create an account", "<p>Accounts are made by the library staff. Write to the library to get one.</p>");
        }
        if (path.equals("/cogy/uzivatel/zapomenute-heslo")) {
            return html(ex, "Forgotten password", "<p>A new password for " + esc(params.getOrDefault("email", ""))
                    + " would be sent by e-mail.</p><p><a href=\"/cogy/uzivatel/prihlaseni\">Back to sign-in</a></p>");
        }
        if (path.equals("/cogy/uzivatel/prihlaseni")) {
            return html(ex, "Sign in", "<p>Sign in from the app.</p>");
        }
        if (path.equals("/library") || path.startsWith("/library/")) {
            StringBuilder list = new StringBuilder("<ul>");
            for (Map<String, Object> b : books.list) {
                list.append("<li>").append(esc(String.valueOf(b.get("name")))).append(" - ")
                        .append(Books.flag(b, "isFree") ? "free" : esc(String.valueOf(b.get("price"))) + " CZK").append("</li>");
            }
            return html(ex, "Library", list.append("</ul>").toString());
        }
        if (path.equals("/__reset") && method.equals("POST")) {
            tokens.clear();
            calls.clear();
            return json(ex, 200, ok(null, null));
        }
        if (path.equals("/__log")) {
            synchronized (calls) {
                return json(ex, 200, Map.of("calls", new ArrayList<>(calls)));
            }
        }
        return json(ex, 404, error("not found"));
    }

    // ---------------------------------------------------------------- data helpers

    private String read(String name) throws IOException {
        return Files.readString(data.resolve(name));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    /** A category with its subcategories and the number of books shown in it or below it. */
    private static Map<String, Object> category(Map<String, Object> c, Books books) {
        List<Object> subs = new ArrayList<>();
        for (Object s : (List<?>) c.getOrDefault("subcategories", List.of())) subs.add(category(obj(s), books));
        Set<Object> ids = new HashSet<>();
        collectIds(c, ids);
        long count = books.list.stream()
                .filter(b -> ((List<?>) b.getOrDefault("showInCategories", List.of())).stream().anyMatch(ids::contains)).count();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", c.get("id"));
        out.put("name", c.get("name"));
        out.put("subcategories", subs);
        out.put("booksCount", count);
        return out;
    }

    private static void collectIds(Map<String, Object> c, Set<Object> ids) {
        ids.add(c.get("id"));
        for (Object s : (List<?>) c.getOrDefault("subcategories", List.of())) collectIds(obj(s), ids);
    }

    /** The user whose username or e-mail is given, with that password (any password when null). */
    private Map<String, Object> userBy(String name, String password) throws IOException {
        if (name == null || name.isEmpty()) return null;
        for (Object o : (List<?>) Json.parse(read("users.json"))) {
            Map<String, Object> u = obj(o);
            if ((name.equalsIgnoreCase((String) u.get("username")) || name.equalsIgnoreCase((String) u.get("email")))
                    && (password == null || password.equals(u.get("password")))) {
                return u;
            }
        }
        return null;
    }

    private String newToken(Map<String, Object> user) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        tokens.put(t.toString(), user);
        return t.toString();
    }

    private static Map<String, Object> publicUser(Map<String, Object> u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.get("id"));
        m.put("email", u.get("email"));
        return m;
    }

    private static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "ok");
        if (key != null) m.put(key, value);
        return m;
    }

    private static Map<String, Object> error(String reason) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "error");
        m.put("reason", reason);
        return m;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // not a form body
            }
        }
        return m;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- responses

    private static int send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    private static int json(HttpExchange ex, int status, Object value) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static int html(HttpExchange ex, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a file that lies inside root. */
    private static int file(HttpExchange ex, Path file, Path root) throws IOException {
        Path f = file.normalize();
        if (!f.startsWith(root.normalize()) || !Files.isRegularFile(f)) return json(ex, 404, error("not found"));
        String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
        return send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f));
    }
}
