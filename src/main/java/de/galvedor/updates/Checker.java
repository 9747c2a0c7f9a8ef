/*
 * The network side of the update addon: looks up versions at GitHub, Modrinth and the GeyserMC download API,
 * downloads verified jars, and talks to Discord (bot and webhooks) and a server panel. Every call blocks, so the
 * addon uses it from async tasks only. The base URLs come from system properties (updates.github-api,
 * updates.modrinth-api, updates.geysermc-api, updates.discord-api) and default to the real services.
 */
package de.galvedor.updates;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/** Abfragen bei GitHub, Modrinth und GeyserMC, gepruefte Downloads, Discord-Bot und Webhooks. */
public final class Checker {

    /** jar is null when no jar declares the name; buildNumber is Geyser's own build, else null. */
    public record Target(String name, String version, File jar, String buildNumber) {}

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    private static final String AGENT = "GalveDor-Updates/1.0 (Minecraft-Server-Addon)";
    /** The build in a Geyser version such as "2.2.3-SNAPSHOT (b110-abc)". */
    private static final Pattern BUILD = Pattern.compile("\\(b(\\d+)");

    private final String mc;
    private final boolean prereleases;
    private final String githubToken;
    private final String github = System.getProperty("updates.github-api", "https://api.github.com");
    private final String modrinth = System.getProperty("updates.modrinth-api", "https://api.modrinth.com/v2");
    private final String geyser = System.getProperty("updates.geysermc-api", "https://download.geysermc.org/v2");
    private final String discord = System.getProperty("updates.discord-api", "https://discord.com/api/v10");
    /** Modrinth versions by the SHA-1 of their files, from loadModrinthHashes. */
    private JsonObject modrinthVersions = new JsonObject();
    /** Why loadModrinthHashes failed, shown on the Modrinth rows; null when it did not. */
    private String modrinthError;

    public Checker(String mc, boolean includePrereleases, String githubToken) {
        this.mc = mc;
        this.prereleases = includePrereleases;
        this.githubToken = githubToken;
    }

    /** The file's digest in lowercase hex; null when there is no file or it can't be read. */
    public static String hash(File file, String algorithm) {
        if (file == null) return null;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            in.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), md));
            return HexFormat.of().formatHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    // ---- HTTP ----

    private static HttpRequest.Builder request(String url, String... headers) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                .header("User-Agent", AGENT);
        for (int i = 0; i + 1 < headers.length; i += 2)
            if (!headers[i + 1].isBlank()) b.header(headers[i], headers[i + 1]);
        return b;
    }

    /** Sends a request with an optional JSON body and reads the JSON answer; a non-2xx answer throws. */
    private static JsonElement call(String method, String url, JsonObject body, String... headers) throws Exception {
        HttpRequest.Builder b = request(url, headers);
        if (body != null) b.header("Content-Type", "application/json");
        HttpResponse<String> r = HTTP.send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() / 100 != 2) throw new IOException("HTTP " + r.statusCode() + " von " + url);
        return r.body().isBlank() ? null : JsonParser.parseString(r.body());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static Instant instant(String s) {
        try {
            return s == null ? null : Instant.parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    private static String reason(Exception e) {
        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    // ---- Versionen ----

    /** Looks a target up at its source; a failure becomes an ERROR row that says what went wrong. */
    public UpdateLogic.Result check(Target t, UpdateLogic.Source s) {
        try {
            return switch (s.kind()) {
                case GITHUB -> github(t, s);
                case MODRINTH -> modrinth(t, s);
                case GEYSERMC -> geyser(t, s);
            };
        } catch (Exception e) {
            return result(t, s, UpdateLogic.Status.ERROR, "", s.url(), "Abfrage fehlgeschlagen: " + reason(e), null);
        }
    }

    private static UpdateLogic.Result result(Target t, UpdateLogic.Source s, UpdateLogic.Status status, String latest,
                                             String url, String note, Instant released) {
        return new UpdateLogic.Result(t.name(), status, t.version(), latest, UpdateLogic.kindName(s.kind()), url,
                note, released);
    }

    private static UpdateLogic.Status status(boolean update) {
        return update ? UpdateLogic.Status.UPDATE : UpdateLogic.Status.CURRENT;
    }

    /** The newest release that is no draft, and no pre-release unless they are wanted; null when there is none. */
    private JsonObject newestRelease(String repo) throws Exception {
        String auth = githubToken == null || githubToken.isBlank() ? "" : "Bearer " + githubToken.trim();
        for (JsonElement e : call("GET", github + "/repos/" + repo + "/releases?per_page=30", null,
                "Accept", "application/vnd.github+json", "Authorization", auth).getAsJsonArray()) {
            JsonObject r = e.getAsJsonObject();
            if (!r.get("draft").getAsBoolean() && (prereleases || !r.get("prerelease").getAsBoolean())) return r;
        }
        return null;
    }

    private UpdateLogic.Result github(Target t, UpdateLogic.Source s) throws Exception {
        JsonObject r = newestRelease(s.id());
        if (r == null) return result(t, s, UpdateLogic.Status.ERROR, "", s.url(), "kein Release gefunden", null);
        String latest = str(r, "tag_name").replaceFirst("^[vV]", "");
        return result(t, s, status(UpdateLogic.compareVersions(latest, t.version()) > 0), latest, str(r, "html_url"),
                null, instant(str(r, "published_at")));
    }

    /** One request for all hashes. A failure is kept and shows on the Modrinth rows. */
    public void loadModrinthHashes(List<String> sha1s) {
        if (sha1s.isEmpty()) return;
        JsonObject body = new JsonObject();
        JsonArray hashes = new JsonArray();
        sha1s.forEach(hashes::add);
        body.add("hashes", hashes);
        body.addProperty("algorithm", "sha1");
        try {
            modrinthVersions = call("POST", modrinth + "/version_files", body).getAsJsonObject();
        } catch (Exception e) {
            modrinthError = reason(e);
        }
    }

    /** The Modrinth project of the version that has a file with this SHA-1; null when unknown. */
    public String modrinthProjectOf(String sha1) {
        return sha1 == null || !modrinthVersions.has(sha1) ? null
                : str(modrinthVersions.getAsJsonObject(sha1), "project_id");
    }

    private UpdateLogic.Result modrinth(Target t, UpdateLogic.Source s) throws Exception {
        if (modrinthError != null)
            return result(t, s, UpdateLogic.Status.ERROR, "", s.url(), "Modrinth-Abfrage fehlgeschlagen: " + modrinthError,
                    null);
        JsonObject newest = null;
        for (JsonElement e : call("GET", modrinth + "/project/" + enc(s.id()) + "/version?loaders="
                + enc("[\"paper\",\"spigot\",\"bukkit\",\"geyser\"]") + "&game_versions=" + enc("[\"" + mc + "\"]"),
                null).getAsJsonArray()) {
            JsonObject v = e.getAsJsonObject();
            if (prereleases || "release".equals(str(v, "version_type"))) { newest = v; break; }
        }
        if (newest == null)
            return result(t, s, UpdateLogic.Status.NO_BUILD_FOR_MC, "", s.url(), "keine Version fuer Minecraft " + mc,
                    null);
        String latest = str(newest, "version_number");
        // The installed jar's own version, when Modrinth knows its hash, decides better than the version strings.
        String sha1 = hash(t.jar(), "SHA-1");
        JsonObject mine = sha1 != null && modrinthVersions.has(sha1) ? modrinthVersions.getAsJsonObject(sha1) : null;
        boolean update = mine != null ? !str(mine, "id").equals(str(newest, "id"))
                : UpdateLogic.compareVersions(latest, t.version()) > 0;
        return result(t, s, status(update), latest, s.url(), null, instant(str(newest, "date_published")));
    }

    public List<String> geyserProjects() throws Exception {
        List<String> out = new ArrayList<>();
        for (JsonElement e : call("GET", geyser + "/projects", null).getAsJsonObject().getAsJsonArray("projects"))
            out.add(e.getAsString());
        return out;
    }

    private JsonObject latestBuild(String project) throws Exception {
        return call("GET", geyser + "/projects/" + enc(project) + "/versions/latest/builds/latest", null)
                .getAsJsonObject();
    }

    private UpdateLogic.Result geyser(Target t, UpdateLogic.Source s) throws Exception {
        JsonObject b = latestBuild(s.id());
        String version = str(b, "version");
        long build = b.get("build").getAsLong();
        // The installed build: Geyser's own build number, else the one in its version text.
        Matcher m = BUILD.matcher(t.buildNumber() != null ? "(b" + t.buildNumber() : t.version());
        boolean update = m.find() ? build > Long.parseLong(m.group(1))
                : UpdateLogic.compareVersions(version, t.version()) > 0;
        return result(t, s, status(update), version + " (b" + build + ")", s.url(), null, instant(str(b, "time")));
    }

    // ---- Downloads ----

    /** The latest build's file for the platform with its SHA-256; null when there is none. */
    public UpdateLogic.Download geyserDownload(String project, String platform) throws Exception {
        JsonObject b = latestBuild(project);
        JsonObject file = b.getAsJsonObject("downloads").getAsJsonObject(platform);
        String sha256 = str(file, "sha256");
        if (sha256 == null || sha256.isBlank()) return null;
        return new UpdateLogic.Download(geyser + "/projects/" + enc(project) + "/versions/" + enc(str(b, "version"))
                + "/builds/" + b.get("build").getAsLong() + "/downloads/" + enc(platform), sha256);
    }

    /** In the newest eligible release, the asset of exactly this name that has a SHA-256 digest; else null. */
    public UpdateLogic.Download githubDownload(String repo, String fileName) throws Exception {
        JsonObject r = newestRelease(repo);
        if (r == null) return null;
        for (JsonElement e : r.getAsJsonArray("assets")) {
            JsonObject a = e.getAsJsonObject();
            String digest = str(a, "digest");
            if (fileName.equals(str(a, "name")) && digest != null && digest.startsWith("sha256:"))
                return new UpdateLogic.Download(str(a, "browser_download_url"), digest.substring(7));
        }
        return null;
    }

    /**
     * Downloads to a temporary file beside dest and moves it onto dest only when the size, the SHA-256 and one of
     * the required entries check out. Returns null then, else the reason; nothing is left behind.
     */
    public String download(UpdateLogic.Download d, File dest, long maxBytes, String[] requiredEntries) throws Exception {
        File folder = dest.getAbsoluteFile().getParentFile();
        folder.mkdirs();
        File tmp = File.createTempFile(dest.getName(), ".part", folder);
        try {
            HttpResponse<InputStream> r = HTTP.send(request(d.url()).build(), HttpResponse.BodyHandlers.ofInputStream());
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (InputStream in = r.body(); OutputStream out = new FileOutputStream(tmp)) {
                if (r.statusCode() / 100 != 2) return "Download fehlgeschlagen: HTTP " + r.statusCode();
                byte[] buf = new byte[65536];
                long total = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    total += n;
                    if (total > maxBytes) return "Datei groesser als " + maxBytes + " Bytes";
                    sha.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
            }
            String actual = HexFormat.of().formatHex(sha.digest());
            if (!actual.equalsIgnoreCase(d.sha256()))
                return "SHA-256 stimmt nicht (erwartet " + d.sha256() + ", erhalten " + actual + ")";
            try (ZipFile zip = new ZipFile(tmp)) {
                boolean found = false;
                for (String entry : requiredEntries) found |= zip.getEntry(entry) != null;
                if (!found) return "Jar enthaelt kein " + String.join(" oder ", requiredEntries);
            } catch (IOException e) {
                return "keine lesbare Jar-Datei: " + reason(e);
            }
            Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return null;
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
    }

    // ---- Discord und Webhooks ----

    /** null when the webhook took the message, else the reason. */
    public String sendWebhook(String url, String json) {
        return postJson(url, "", json);
    }

    /** POSTs JSON (Bearer token when set); null on a 2xx answer, else the reason. */
    public String postJson(String url, String token, String body) {
        try {
            HttpRequest.Builder b = request(url, "Content-Type", "application/json",
                    "Authorization", token == null || token.isBlank() ? "" : "Bearer " + token);
            HttpResponse<String> r = HTTP.send(b.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
            return r.statusCode() / 100 == 2 ? null : "HTTP " + r.statusCode() + " " + r.body();
        } catch (Exception e) {
            return reason(e);
        }
    }

    private JsonElement bot(String method, String token, String path, JsonObject body) throws Exception {
        return call(method, discord + path, body, "Authorization", "Bot " + token);
    }

    /** Posts a message as the bot and gives its id. */
    public String postMessage(String token, String channel, String text) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("content", text);
        return str(bot("POST", token, "/channels/" + channel + "/messages", body).getAsJsonObject(), "id");
    }

    public void react(String token, String channel, String messageId, String emoji) throws Exception {
        bot("PUT", token, "/channels/" + channel + "/messages/" + messageId + "/reactions/" + enc(emoji) + "/@me", null);
    }

    /** Opens the private channel to a user and gives its id. */
    public String openDm(String token, String userId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("recipient_id", userId);
        return str(bot("POST", token, "/users/@me/channels", body).getAsJsonObject(), "id");
    }

    /** The ids of the users who reacted with this emoji. */
    public Set<String> reactionUsers(String token, String channel, String messageId, String emoji) throws Exception {
        Set<String> out = new HashSet<>();
        for (JsonElement e : bot("GET", token, "/channels/" + channel + "/messages/" + messageId + "/reactions/"
                + enc(emoji) + "?limit=100", null).getAsJsonArray())
            out.add(str(e.getAsJsonObject(), "id"));
        return out;
    }
}
