/* Stand-in (not part of the addon): a loopback HTTP server that answers like GitHub, Modrinth, the GeyserMC
 * download API, the Discord bot API and webhooks or a restart panel, so the addon can be tried and tested offline. */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Every answer is built per request from the data folder (files) or from memory (Discord), never canned. */
public final class Services {
    private static final Gson GSON = new Gson();
    private static final Pattern DIGITS = Pattern.compile("\\d+");
    private static final Answer EMPTY = new Answer(204, null, null);

    /** METHOD path[?query] Authorization-or-"-" body, one entry per request. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final File data;
    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong(100000000000000000L);
    private final Map<String, String> messages = new ConcurrentHashMap<>(); // message id -> channel id
    private final Map<String, CopyOnWriteArrayList<String>> reactions = new ConcurrentHashMap<>();
    private final Map<String, String> dms = new ConcurrentHashMap<>();

    private record Answer(int status, String type, byte[] body) { }

    public Services(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void pointCheckerHere(boolean overwrite) {
        Map.of("updates.github-api", base() + "/github", "updates.modrinth-api", base() + "/modrinth/v2",
                "updates.geysermc-api", base() + "/geysermc/v2", "updates.discord-api", base() + "/discord/api/v10")
            .forEach((key, url) -> { if (overwrite || System.getProperty(key) == null) System.setProperty(key, url); });
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery(), auth = ex.getRequestHeaders().getFirst("Authorization");
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            String line = method + " " + path + (query == null ? "" : "?" + query) + " " + (auth == null ? "-" : auth)
                    + " " + body;
            requests.add(line);
            System.out.println("[Dienste] " + line);
            Answer a;
            try {
                a = route(method, path, query == null ? "" : query, auth, body);
            } catch (Exception e) { // answer anyway, so the caller does not hang
                a = json(500, obj("message", String.valueOf(e)));
            }
            if (a.body == null) { ex.sendResponseHeaders(a.status, -1); return; }
            ex.getResponseHeaders().set("Content-Type", a.type);
            ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
            ex.getResponseBody().write(a.body);
        } catch (IOException e) {
            System.out.println("[Dienste] Antwort fehlgeschlagen: " + e);
        }
    }

    private Answer route(String method, String path, String query, String auth, String body) throws Exception {
        String[] p = path.substring(1).split("/");
        if (Arrays.asList(p).contains("..")) return notFound(); // stay inside the data folder
        boolean get = method.equals("GET"), post = method.equals("POST");
        // All tags are answered in one list with no paging, unlike GitHub, which returns 30
        // releases per page by default and needs per_page and page for more.
        if (get && path.matches("/github/repos/[^/]+/[^/]+/releases")) return releases(p[2], p[3]);
        if (get && path.matches("/github/download(/[^/]+){4}")) return bytes("github", p[2], p[3], p[4], p[5]);
        if (post && path.equals("/modrinth/v2/version_files")) return versionFiles(JsonParser.parseString(body));
        if (get && path.matches("/modrinth/v2/project/[^/]+/version")) return projectVersions(p[3], query);
        if (get && path.matches("/modrinth/download(/[^/]+){3}")) return bytes("modrinth", p[2], p[3], p[4]);
        if (get && path.equals("/geysermc/v2/projects")) {
            return json(200, obj("projects", list(file("geysermc"), true, "").stream().map(File::getName).toList()));
        }
        String b = "/geysermc/v2/projects/[^/]+/versions/[^/]+/builds/[^/]+";
        if (get && path.matches(b)) return build(p[3], p[5], p[7]);
        if (get && path.matches(b + "/downloads/[^/]+")) return bytes("geysermc", p[3], p[5], p[7], p[9] + ".jar");
        // Webhooks may sit under the API prefix too; like panel hooks they are only recorded.
        if (path.startsWith("/discord/api/v10/") && !path.contains("/webhooks/")) {
            return discord(method, path.substring("/discord/api/v10".length()), auth, body);
        }
        return post ? EMPTY : notFound();
    }

    private Answer releases(String owner, String repo) throws Exception {
        File dir = file("github", owner, repo);
        if (!dir.isDirectory()) return notFound();
        JsonArray out = new JsonArray();
        for (File tag : newestFirst(dir)) {
            String t = tag.getName(), at = base() + "/github/download/" + owner + "/" + repo + "/" + t + "/";
            JsonArray assets = new JsonArray();
            for (File f : list(tag, false, "")) {
                assets.add(obj("name", f.getName(), "size", f.length(), "browser_download_url", at + f.getName(),
                        "digest", "sha256:" + hash("SHA-256", f)));
            }
            // Draft is always false, and a tag counts as a pre-release only when it contains a
            // hyphen, so 1.2-beta is one and 1.2 is not; on GitHub both flags are set by whoever
            // publishes the release.
            out.add(obj("tag_name", t, "draft", false, "prerelease", t.contains("-"), "html_url",
                    base() + "/github/" + owner + "/" + repo + "/releases/tag/" + t, "published_at", time(tag),
                    "assets", assets));
        }
        return json(200, out);
    }

    private Answer versionFiles(JsonElement body) throws Exception {
        JsonObject in = body.getAsJsonObject(), out = new JsonObject();
        JsonArray wanted = in.getAsJsonArray("hashes");
        String alg = in.has("algorithm") && in.get("algorithm").getAsString().equals("sha512") ? "SHA-512" : "SHA-1";
        for (File project : list(file("modrinth"), true, "")) {
            for (File version : list(project, true, "")) {
                for (File jar : list(version, false, ".jar")) {
                    String h = hash(alg, jar);
                    if (wanted.contains(GSON.toJsonTree(h))) out.add(h, modrinthVersion(version));
                }
            }
        }
        return json(200, out);
    }

    private Answer projectVersions(String project, String query) throws Exception {
        File dir = file("modrinth", project);
        if (!dir.isDirectory()) return notFound();
        JsonArray out = new JsonArray();
        for (File version : newestFirst(dir)) {
            JsonObject v = modrinthVersion(version);
            boolean listed = new File(version, "game_versions.txt").isFile(); // unlisted fits every game version
            if (fits(v.getAsJsonArray("loaders"), param(query, "loaders"))
                    && (!listed || fits(v.getAsJsonArray("game_versions"), param(query, "game_versions")))) out.add(v);
        }
        return json(200, out);
    }

    private static String param(String query, String name) {
        for (String kv : query.split("&")) {
            if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), UTF_8);
        }
        return null;
    }

    private static boolean fits(JsonArray have, String wanted) {
        JsonArray any = wanted == null ? new JsonArray() : JsonParser.parseString(wanted).getAsJsonArray();
        for (JsonElement e : any) if (have.contains(e)) return true;
        return any.isEmpty();
    }

    private JsonObject modrinthVersion(File dir) throws Exception {
        String project = dir.getParentFile().getName(), version = dir.getName();
        File list = new File(dir, "game_versions.txt");
        List<String> games = list.isFile() ? Files.readAllLines(list.toPath()) : List.of();
        JsonArray files = new JsonArray();
        for (File jar : list(dir, false, ".jar")) {
            files.add(obj("url", base() + "/modrinth/download/" + project + "/" + version + "/" + jar.getName(),
                    "filename", jar.getName(), "primary", true,
                    "hashes", obj("sha1", hash("SHA-1", jar), "sha512", hash("SHA-512", jar))));
        }
        // Every version reports the same three loaders and is a beta exactly when its folder name
        // has a hyphen; on Modrinth both come from what was uploaded, and the type can also be
        // alpha.
        return obj("id", project + "-" + version, "project_id", project, "version_number", version,
                "version_type", version.contains("-") ? "beta" : "release",
                "game_versions", games.stream().map(String::trim).filter(g -> !g.isEmpty()).toList(),
                "loaders", List.of("paper", "spigot", "bukkit"), "date_published", time(dir), "files", files);
    }

    private Answer build(String project, String version, String build) throws Exception {
        File p = file("geysermc", project), v = version.equals("latest") ? newest(p) : new File(p, version);
        File b = v == null ? null : build.equals("latest") ? newest(v) : new File(v, build);
        if (b == null || !b.isDirectory()) return notFound();
        JsonObject downloads = new JsonObject();
        for (File jar : list(b, false, ".jar")) {
            String name = jar.getName();
            downloads.add(name.substring(0, name.length() - 4), obj("name", name, "sha256", hash("SHA-256", jar)));
        }
        return json(200, obj("project_id", project, "version", v.getName(), "build", Integer.parseInt(b.getName()),
                "time", time(b), "downloads", downloads));
    }

    /** The calling user is the bot token, so a person can react as any user id with curl. */
    private Answer discord(String method, String path, String auth, String body) {
        // Any token with the Bot prefix is accepted without checking, unlike Discord, which
        // answers 401 for tokens it does not know.
        if (auth == null || !auth.startsWith("Bot ")) return json(401, obj("message", "401: Unauthorized"));
        String[] p = path.split("/");
        JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (method.equals("POST") && path.equals("/users/@me/channels")) {
            return json(200, obj("id", dms.computeIfAbsent(in.get("recipient_id").getAsString(), r -> nextId())));
        }
        if (method.equals("POST") && path.matches("/channels/[^/]+/messages")) {
            // Only the content field of the request is kept and echoed, so embeds, components and
            // other fields are dropped, and the answer carries far fewer fields than Discord's
            // message object.
            String id = nextId(), content = in.has("content") ? in.get("content").getAsString() : "";
            messages.put(id, p[2]);
            System.out.println("[Dienste] Discord-Nachricht " + id + " in Kanal " + p[2] + ": " + content);
            return json(200, obj("id", id, "channel_id", p[2], "content", content));
        }
        boolean put = method.equals("PUT") && path.matches("/channels/[^/]+/messages/[^/]+/reactions/[^/]+/@me");
        boolean get = method.equals("GET") && path.matches("/channels/[^/]+/messages/[^/]+/reactions/[^/]+");
        if (!put && !get || !p[2].equals(messages.get(p[4]))) return notFound();
        var users = reactions.computeIfAbsent(p[4] + " " + p[6], k -> new CopyOnWriteArrayList<>());
        if (put) { users.addIfAbsent(auth.substring(4).trim()); return EMPTY; }
        JsonArray out = new JsonArray();
        // Users are listed all at once with their id only, unlike Discord, which returns full user
        // objects and at most 25 per call by default.
        for (String u : users) out.add(obj("id", u));
        return json(200, out);
    }

    private String nextId() { return String.valueOf(ids.getAndIncrement()); }

    private File file(String... parts) { return new File(data, String.join("/", parts)); }

    /** Sub-folders (end "") or files with that name ending, sorted by name; hidden ones are left out. */
    private static List<File> list(File dir, boolean folders, String end) {
        File[] all = dir.listFiles(f -> f.isDirectory() == folders && f.getName().endsWith(end) && !f.isHidden());
        if (all == null) return new ArrayList<>();
        Arrays.sort(all);
        return new ArrayList<>(Arrays.asList(all));
    }

    private static List<File> newestFirst(File dir) {
        List<File> folders = list(dir, true, "");
        folders.sort((a, b) -> compareVersions(b.getName(), a.getName()));
        return folders;
    }

    private static File newest(File dir) { return newestFirst(dir).stream().findFirst().orElse(null); }

    /** Digit runs count as numbers (1.10 > 1.9); on an equal core before "-" the release beats the pre-release. */
    static int compareVersions(String a, String b) {
        int c = compareNumbers(a.split("-", 2)[0], b.split("-", 2)[0]);
        if (c != 0) return c;
        if (a.contains("-") != b.contains("-")) return a.contains("-") ? -1 : 1;
        c = compareNumbers(a, b);
        return c != 0 ? c : a.compareTo(b);
    }

    private static int compareNumbers(String a, String b) {
        List<BigInteger> x = DIGITS.matcher(a).results().map(m -> new BigInteger(m.group())).toList();
        List<BigInteger> y = DIGITS.matcher(b).results().map(m -> new BigInteger(m.group())).toList();
        for (int i = 0; i < x.size() && i < y.size(); i++) {
            if (!x.get(i).equals(y.get(i))) return x.get(i).compareTo(y.get(i));
        }
        return x.size() - y.size();
    }

    private static String time(File f) {
        return Instant.ofEpochMilli(f.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String hash(String algorithm, File f) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(f.toPath())));
    }

    private Answer bytes(String... parts) throws IOException {
        File f = file(parts);
        return f.isFile() ? new Answer(200, "application/octet-stream", Files.readAllBytes(f.toPath())) : notFound();
    }

    /** Builds an object from name/value pairs; Gson turns strings, numbers, booleans and elements into JSON. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    private static Answer notFound() { return json(404, obj("message", "Not Found")); }

    private static Answer json(int status, JsonElement e) {
        return new Answer(status, "application/json", e.toString().getBytes(UTF_8));
    }
}
