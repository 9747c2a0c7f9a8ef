package de.galvedor.updates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Services;

/** The rules that the jobs rest on, and the refusals of a download. */
class RulesTest {
    /**
     * JUnit supplies a fresh temporary directory for each test and deletes it afterwards, so files
     * from one test never reach another.
     */
    @TempDir
    File dir;

    @Test
    void parseReadsEachKindOfLink() {
        // Surrounding blanks and a trailing .git are dropped, and the third field keeps the plain
        // repository address.
        assertEquals(new UpdateLogic.Source(UpdateLogic.Kind.GITHUB, "acme/alpha", "https://github.com/acme/alpha"),
                UpdateLogic.parse(" https://github.com/acme/alpha.git "));
        assertEquals("acme/alpha", UpdateLogic.parse("https://github.com/acme/alpha/releases/latest").id());
        assertEquals("slug", UpdateLogic.parse("https://modrinth.com/plugin/slug/versions").id());
        assertEquals(UpdateLogic.Kind.MODRINTH, UpdateLogic.parse("modrinth:AbCd12").kind());
        assertEquals("floodgate", UpdateLogic.parse("geysermc:floodgate").id());
        // Each input that is empty, lacks an id, lacks a repository part or names an unknown host
        // must give null; the input is passed as the assertion message to show which one failed.
        for (String bad : new String[]{"", "geysermc:", "https://github.com/acme", "https://example.org/acme/alpha"})
            assertNull(UpdateLogic.parse(bad), bad);
    }

    @Test
    void versionsCompareByNumbersAndReleasesBeatPrereleases() {
        // A leading v is ignored and the parts compare as numbers, so 10 beats 9.
        assertTrue(UpdateLogic.compareVersions("v1.10", "1.9") > 0);
        // Missing trailing parts count as zero.
        assertEquals(0, UpdateLogic.compareVersions("2.0", "2.0.0"));
        assertTrue(UpdateLogic.compareVersions("1.0-SNAPSHOT", "1.0") < 0);
    }

    @Test
    void onlyApproversDecideAndANoWins() {
        Set<String> approvers = Set.of("a", "b");
        assertEquals("PENDING", UpdateLogic.decide(approvers, Set.of("x"), Set.of()).state());
        // Only votes from the approver set count, so the yes from x is ignored, and the Decision
        // names the approver who decided.
        assertEquals(new UpdateLogic.Decision("APPROVED", "a"), UpdateLogic.decide(approvers, Set.of("a"), Set.of("x")));
        // A no from an approver outweighs a yes from another approver.
        assertEquals(new UpdateLogic.Decision("DECLINED", "b"), UpdateLogic.decide(approvers, Set.of("a"), Set.of("b")));
    }

    @Test
    void restartDelays() {
        long now = 10_000_000;
        // The only difference from the next line is the last argument: true gives 1 minute, false
        // keeps the requested 30.
        assertEquals(1, UpdateLogic.effectiveDelayMinutes(30, false, now, now, 30, 1, true));
        assertEquals(30, UpdateLogic.effectiveDelayMinutes(30, false, now, now, 30, 1, false));
        // With the flag set and the second timestamp ten minutes and one millisecond before now,
        // the expected delay is 20, not the requested 5.
        assertEquals(20, UpdateLogic.effectiveDelayMinutes(5, true, now, now - 10 * 60_000 - 1, 30, 1, true));
        assertEquals(5, UpdateLogic.effectiveDelayMinutes(5, true, now, 0, 30, 1, true));
        LocalDateTime late = LocalDateTime.of(2026, 12, 16, 23, 50, 30);
        // From 23:50:30, 9 min 30 s remain to midnight, and the expected answer is 10.
        assertEquals(10, UpdateLogic.autoDelayMinutes(late, LocalTime.of(0, 0), 30));
        assertEquals(-1, UpdateLogic.autoDelayMinutes(late, LocalTime.of(2, 0), 30));
        // Minutes turn into seconds, the 0 and the duplicate 1 are dropped, and the larger value
        // comes first.
        assertEquals(List.of(600, 60), UpdateLogic.announceSeconds(List.of(1, 10, 0, 1)));
    }

    @Test
    void countdownTextsReadRight() {
        assertEquals("30 Minuten", UpdateLogic.countdownText(1800));
        assertEquals("1 Minute 5 Sekunden", UpdateLogic.countdownText(65));
        assertEquals("2 Stunden", UpdateLogic.countdownText(7200));
        // A negative count is clamped to zero seconds.
        assertEquals("0 Sekunden", UpdateLogic.countdownText(-3));
    }

    @Test
    void webhookPayloadsSplitAtDiscordsLimit() {
        List<UpdateLogic.Result> fresh = new ArrayList<>();
        // Forty names of over eighty characters each are too long for one embed description, so
        // the payloads must split.
        for (int i = 0; i < 40; i++)
            fresh.add(new UpdateLogic.Result("plug_" + i + "x".repeat(80), UpdateLogic.Status.UPDATE, "1.0", "2.0",
                    "GitHub", "https://github.com/acme/p" + i, null, Instant.parse("2026-12-01T10:00:00Z")));
        List<String> payloads = UpdateLogic.webhookPayloads(fresh, "Updates", "@here", "Paper 1.21.4", Instant.now());
        assertEquals(2, payloads.size());
        JsonObject first = JsonParser.parseString(payloads.get(0)).getAsJsonObject();
        String description = first.getAsJsonArray("embeds").get(0).getAsJsonObject().get("description").getAsString();
        // The underscore in a name is escaped with a backslash for Markdown.
        assertTrue(description.length() <= 4096 && description.startsWith("**plug\\_0x"));
        assertTrue(description.contains("01.12.2026") && first.get("content").getAsString().equals("@here"));
        // The mention text goes only into the first payload.
        assertFalse(JsonParser.parseString(payloads.get(1)).getAsJsonObject().has("content"));
    }

    @Test
    void downloadRefusesWrongHashTooManyBytesAndNoYml() throws Exception {
        // This path under the services folder matches the download URL built below, minus its
        // download segment.
        File jar = new File(dir, "services/github/acme/alpha/v1/Alpha.jar");
        jar.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar.toPath()))) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
        }
        Services services = new Services(new File(dir, "services"), 0);
        try {
            String sha = Checker.hash(jar, "SHA-256");
            String url = services.base() + "/github/download/acme/alpha/v1/Alpha.jar";
            UpdateLogic.Download d = new UpdateLogic.Download(url, sha);
            Checker checker = new Checker("1.21.4", false, "");
            File dest = new File(dir, "update/Alpha.jar");
            String[] yml = {"plugin.yml"};
            // A wrong hash, a size limit below the jar's size and a missing required yml must each
            // give an error text.
            assertTrue(checker.download(new UpdateLogic.Download(d.url(), "00"), dest, 1000, yml).startsWith("SHA-256"));
            assertTrue(checker.download(d, dest, 10, yml).startsWith("Datei groesser als 10"));
            assertTrue(checker.download(d, dest, 1000, new String[]{"extension.yml"}).contains("kein extension.yml"));
            // No refused download may leave a file behind in the update folder.
            assertEquals(0, dest.getParentFile().list().length);
            // A null result means the download was accepted.
            assertNull(checker.download(d, dest, 1000, yml));
            assertEquals(sha, Checker.hash(dest, "SHA-256"));
        } finally {
            // The server is stopped in finally, so it ends even when an assertion fails.
            services.stop();
        }
    }
}
