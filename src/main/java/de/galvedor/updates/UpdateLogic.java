/*
 * The records and rules of the update addon that need neither the server nor the network: reading source links,
 * comparing versions, Discord payloads and texts, the approval decision and the restart delays. Keeping them here
 * lets UpdatesAddon and Checker share them and lets each rule be tried on its own.
 */
package de.galvedor.updates;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Datensaetze und Regeln ohne Server- und Netzzugriff. */
public final class UpdateLogic {

    public enum Status { UPDATE, CURRENT, ERROR, NO_BUILD_FOR_MC }

    public enum Kind { GITHUB, MODRINTH, GEYSERMC }

    /** id: owner/repo for GitHub, project id or slug for Modrinth, project name for GeyserMC; url: page for people. */
    public record Source(Kind kind, String id, String url) {}

    /** released is null where no source gave a date. */
    public record Result(String name, Status status, String installed, String latest, String sourceName, String url,
                         String note, Instant released) {
        public boolean update() { return status == Status.UPDATE; }
    }

    /** state: APPROVED, DECLINED or PENDING; by: the deciding approver's id, or null. */
    public record Decision(String state, String by) {}

    public record Download(String url, String sha256) {}

    private static final Pattern GITHUB = Pattern.compile(
            "https?://(?:www\\.)?github\\.com/([\\w.-]+)/([\\w.-]+?)(?:\\.git)?(?:/releases\\S*|/)?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MODRINTH = Pattern.compile(
            "https?://(?:www\\.)?modrinth\\.com/[a-z]+/([\\w.-]+)(?:/\\S*)?", Pattern.CASE_INSENSITIVE);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy")
            .withZone(ZoneId.systemDefault());
    /** Discord refuses an embed description longer than this. */
    private static final int DESCRIPTION_LIMIT = 4096;

    private UpdateLogic() {}

    /** Reads geysermc:PROJECT, modrinth:ID, a Modrinth project link or a GitHub repository URL; else null. */
    public static Source parse(String link) {
        String s = link == null ? "" : link.trim();
        String lower = s.toLowerCase(Locale.ROOT);
        String rest = s.substring(Math.min(s.length(), 9)).trim();
        if (lower.startsWith("geysermc:"))
            return rest.isEmpty() ? null : new Source(Kind.GEYSERMC, rest, "https://geysermc.org/download");
        if (lower.startsWith("modrinth:")) return rest.isEmpty() ? null : modrinth(rest);
        Matcher m = GITHUB.matcher(s);
        if (m.matches()) {
            String repo = m.group(1) + "/" + m.group(2);
            return new Source(Kind.GITHUB, repo, "https://github.com/" + repo);
        }
        m = MODRINTH.matcher(s);
        return m.matches() ? modrinth(m.group(1)) : null;
    }

    private static Source modrinth(String id) {
        return new Source(Kind.MODRINTH, id, "https://modrinth.com/project/" + id);
    }

    public static String kindName(Kind kind) {
        return switch (kind) {
            case GITHUB -> "GitHub";
            case MODRINTH -> "Modrinth";
            case GEYSERMC -> "GeyserMC";
        };
    }

    /** Lowercase letters and digits only, so that an extension's name meets its GeyserMC project name. */
    public static String projectKey(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Compares two version strings: a leading v is ignored, the dotted numbers are compared as numbers (missing ones
     * count as 0), and a suffix after '-' or a space (-beta, -SNAPSHOT) makes a version older than the plain one.
     */
    public static int compareVersions(String a, String b) {
        String[] x = a.trim().replaceFirst("^[vV]", "").split("[- ]", 2);
        String[] y = b.trim().replaceFirst("^[vV]", "").split("[- ]", 2);
        String[] p = x[0].split("\\."), q = y[0].split("\\.");
        for (int i = 0; i < Math.max(p.length, q.length); i++) {
            int c = comparePart(i < p.length ? p[i] : "0", i < q.length ? q[i] : "0");
            if (c != 0) return c;
        }
        if (x.length != y.length) return x.length < y.length ? 1 : -1;
        return x.length == 1 ? 0 : x[1].compareToIgnoreCase(y[1]);
    }

    private static int comparePart(String a, String b) {
        String da = a.replaceFirst("\\D.*", ""), db = b.replaceFirst("\\D.*", "");
        int c = new BigInteger(da.isEmpty() ? "0" : da).compareTo(new BigInteger(db.isEmpty() ? "0" : db));
        return c != 0 ? c : a.compareToIgnoreCase(b);
    }

    /**
     * Webhook bodies for new updates: one embed that lists them, and a further body whenever the lines would pass
     * Discord's description limit. Only the first body carries the mention.
     */
    public static List<String> webhookPayloads(List<Result> fresh, String username, String mention, String footer,
                                               Instant time) {
        List<String> descriptions = new ArrayList<>();
        StringBuilder lines = new StringBuilder();
        for (Result r : fresh) {
            String line = "**" + md(r.name()) + "** " + md(r.installed()) + " \u2192 " + md(r.latest())
                    + " \u00B7 [" + r.sourceName() + "](" + r.url() + ")"
                    + (r.released() == null ? "" : " \u00B7 " + DATE.format(r.released()));
            if (lines.length() > 0 && lines.length() + 1 + line.length() > DESCRIPTION_LIMIT) {
                descriptions.add(lines.toString());
                lines.setLength(0);
            }
            lines.append(lines.length() > 0 ? "\n" : "").append(line);
        }
        if (lines.length() > 0) descriptions.add(lines.toString());
        List<String> out = new ArrayList<>();
        for (String d : descriptions)
            out.add(payload(username, out.isEmpty() ? mention : "", "Updates verfuegbar", d, footer, time));
        return out;
    }

    public static String testPayload(String username, String footer, Instant time) {
        return payload(username, "", "Test", "Der Webhook funktioniert: Updates werden hier gemeldet.", footer, time);
    }

    public static String noticePayload(String username, String title, String description, Instant time) {
        return payload(username, "", title, description, null, time);
    }

    private static String payload(String username, String content, String title, String description, String footer,
                                  Instant time) {
        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        if (footer != null) {
            JsonObject f = new JsonObject();
            f.addProperty("text", footer);
            embed.add("footer", f);
        }
        embed.addProperty("timestamp", time.toString());
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        if (content != null && !content.isBlank()) body.addProperty("content", content);
        body.add("embeds", embeds);
        return body.toString();
    }

    /** Escapes Discord markdown, so that names such as my_plugin show as they are. */
    public static String md(String s) {
        return s == null ? "" : s.replaceAll("([\\\\*_~`|>])", "\\\\$1");
    }

    /** A Discord id (snowflake) has 17 to 20 digits. */
    public static boolean validDiscordId(String s) {
        return s != null && s.matches("\\d{17,20}");
    }

    /** Only approvers count, and a no from one of them wins over any yes. */
    public static Decision decide(Set<String> approvers, Set<String> yes, Set<String> no) {
        for (String id : no) if (approvers.contains(id)) return new Decision("DECLINED", id);
        for (String id : yes) if (approvers.contains(id)) return new Decision("APPROVED", id);
        return new Decision("PENDING", null);
    }

    /** German text for a countdown, for example "1 Stunde 5 Minuten" or "0 Sekunden". */
    public static String countdownText(long seconds) {
        long s = Math.max(0, seconds);
        List<String> parts = new ArrayList<>();
        if (s >= 3600) parts.add(unit(s / 3600, "Stunde", "Stunden"));
        if (s % 3600 >= 60) parts.add(unit(s % 3600 / 60, "Minute", "Minuten"));
        if (s % 60 > 0 || parts.isEmpty()) parts.add(unit(s % 60, "Sekunde", "Sekunden"));
        return String.join(" ", parts);
    }

    private static String unit(long n, String one, String many) {
        return n + " " + (n == 1 ? one : many);
    }

    /** The positive minutes as seconds, each once, largest first. */
    public static List<Integer> announceSeconds(List<Integer> minutes) {
        return minutes.stream().filter(Objects::nonNull).filter(m -> m > 0).map(m -> m * 60).distinct()
                .sorted(Comparator.reverseOrder()).toList();
    }

    /**
     * The restart delay for an approval. An empty server with when-empty restarts after the shorter empty delay;
     * with players online, the minimum delay since the last staging (stagedAt, epoch ms, 0 = none) still holds.
     */
    public static long effectiveDelayMinutes(long configured, boolean playersOnline, long now, long stagedAt,
                                             long minDelayMinutes, long emptyDelayMinutes, boolean whenEmpty) {
        if (!playersOnline) return whenEmpty ? Math.max(0, Math.min(configured, emptyDelayMinutes)) : configured;
        if (stagedAt == 0) return configured;
        return Math.max(configured, (stagedAt + minDelayMinutes * 60_000L - now + 59_999) / 60_000);
    }

    /** Whole minutes (rounded up) until the next target time if that is at most delayMinutes away; else -1. */
    public static long autoDelayMinutes(LocalDateTime now, LocalTime target, long delayMinutes) {
        LocalDateTime next = now.toLocalDate().atTime(target);
        if (next.isBefore(now)) next = next.plusDays(1);
        long minutes = (Duration.between(now, next).toMillis() + 59_999) / 60_000;
        return minutes <= delayMinutes ? minutes : -1;
    }
}
