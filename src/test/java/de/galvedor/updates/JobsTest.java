/*
 * Runs UpdatesAddon inside a CoreHost on a ConsoleServer, while Services answers its HTTP calls
 * from the jars that world() lays out under the temporary folder. Each test first builds that
 * layout, then calls start or startStaging to write the config and boot the addon, then drives the
 * server by commands, joins and ticks. Its checks read three shared records: the log lines the
 * handler captures, the messages each sender received, and the request lines that Services keeps.
 * until() is the only wait: it ticks the server until a condition holds, because checks and
 * downloads finish on other threads.
 */
package de.galvedor.updates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvedor.api.CoreHost;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ConsoleServer;
import standin.Services;

/** One test a job, run through UpdatesAddon on the stand-in server, core plugin and services. */
class JobsTest {
    /**
     * Three ids of 18 digits, inside the 17 to 20 that validDiscordId accepts; only APPROVER is
     * listed as an approver, and the ids also serve as the token in the react calls below.
     */
    static final String CHANNEL = "111111111111111111", APPROVER = "222222222222222222", OTHER = "333333333333333333";

    /**
     * JUnit gives each test a fresh folder, so the plugins, the services tree and the saved config
     * of one test never reach the next.
     */
    @TempDir
    File dir;
    Services services;
    ConsoleServer server;
    CoreHost core;
    CommandSender console;
    /**
     * Log records can be published from the addon's async tasks while the test thread streams the
     * list, hence a copy-on-write list.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    /** Held here, since the log manager keeps loggers only weakly. */
    final Logger logger = Logger.getLogger("Updates");
    /**
     * Keeps only the raw message, so logged() matches the text as the addon passed it, without
     * level or formatting.
     */
    final Handler handler = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
        @Override public void flush() { }
        @Override public void close() { }
    };

    /**
     * Installed: Alpha 1.0 (GitHub link, 1.2 out), Geyser-Spigot b100 (GeyserMC b120 out), Beta 1.0 (found on
     * Modrinth by its SHA-1, 2.0 out), Gamma (Modrinth, no build for this game version), the extensions
     * MCXboxBroadcastExtension 1.0 (GitHub, 2.0.0 out) and Hurricane 1.1 (GeyserMC, current); floodgate is missing.
     */
    @BeforeEach
    void world() throws IOException {
        // Under services/github the path is owner/repo/tag/asset; Checker strips the leading v of
        // tag v1.2, giving 1.2. The v1.3-beta tag would compare newer (1.3 beats 1.2 in the
        // numbers), so the expected 1.2 rests on newestRelease leaving it out.
        jar("plugins/Alpha.jar", "plugin.yml", "name: Alpha\nversion: '1.0'");
        jar("services/github/acme/alpha/v1.2/Alpha.jar", "plugin.yml", "name: Alpha\nversion: '1.2'");
        jar("services/github/acme/alpha/v1.3-beta/Alpha.jar", "plugin.yml", "name: Alpha\nversion: 1.3-beta");
        // No build number comes with this jar, so Checker's BUILD pattern finds 100 in the version
        // text; 120 > 100 gives UPDATE, and the row shows "2.2.3 (b120)".
        jar("plugins/Geyser.jar", "plugin.yml", "name: Geyser-Spigot\nversion: 2.2.0-SNAPSHOT (b100-abc)");
        jar("services/geysermc/geyser/2.2.3/120/spigot.jar", "plugin.yml", "name: Geyser-Spigot");
        jar("plugins/Beta.jar", "paper-plugin.yml", "name: Beta\nversion: '1.0'");
        // The installed Beta.jar is copied byte for byte, so its SHA-1 matches a known Modrinth
        // version and modrinth() compares version ids instead of version strings.
        Files.createDirectories(new File(dir, "services/modrinth/beta/1.0").toPath());
        Files.copy(new File(dir, "plugins/Beta.jar").toPath(),
                new File(dir, "services/modrinth/beta/1.0/Beta.jar").toPath());
        jar("services/modrinth/beta/2.0/Beta.jar", "paper-plugin.yml", "name: Beta\nversion: '2.0'");
        jar("plugins/Gamma.jar", "plugin.yml", "name: Gamma\nversion: '1.0'");
        jar("services/modrinth/gamma/2.0/Gamma.jar", "plugin.yml", "name: Gamma");
        // Gamma's only version is listed for 1.8.9, so a query for the server's game version finds
        // none and the row becomes NO_BUILD_FOR_MC.
        Files.writeString(new File(dir, "services/modrinth/gamma/2.0/game_versions.txt").toPath(), "1.8.9\n");
        // Extensions sit in ext, which start() sets as geysermc.extensions-folder; this tag has no
        // v to strip.
        jar("ext/MCXboxBroadcastExtension.jar", "extension.yml", "name: MCXboxBroadcastExtension\nversion: '1.0'");
        jar("services/github/MCXboxBroadcast/Broadcaster/2.0.0/MCXboxBroadcastExtension.jar", "extension.yml",
                "name: MCXboxBroadcastExtension\nversion: 2.0.0");
        // Hurricane 1.1 against GeyserMC version 1.1: no "(b" in the installed version, so
        // compareVersions gives 0 and the row stays current.
        jar("ext/Hurricane.jar", "extension.yml", "name: Hurricane\nversion: '1.1'");
        jar("services/geysermc/hurricane/1.1/5/spigot.jar", "extension.yml", "name: Hurricane");
        services = new Services(new File(dir, "services"), 0);
        services.pointCheckerHere(true);
        logger.addHandler(handler);
    }

    @AfterEach
    void stop() {
        // server is still null when a test fails before start; the handler is removed because the
        // logger outlives this test instance.
        if (server != null) server.stop();
        services.stop();
        logger.removeHandler(handler);
    }

    /**
     * A jar with a single descriptor entry is enough both for the addon to read name and version
     * and for download's required-entry check.
     */
    void jar(String path, String entry, String yml) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(yml.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The bundled config with short delays, the world's links and the webhook, then the given key/value pairs. */
    void start(Object... settings) throws IOException {
        // The settings pairs are applied after the defaults, so they override them; an odd last
        // element has no value and is skipped.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        cfg.set("startup-delay-seconds", 5);
        cfg.set("plugins.Alpha", "https://github.com/acme/alpha");
        cfg.set("plugins.Gamma", "modrinth:gamma");
        cfg.set("auto-detect-modrinth", true);
        cfg.set("geysermc.extensions-folder", new File(dir, "ext").getPath());
        cfg.set("discord.webhook-url", services.base() + "/webhook");
        cfg.set("discord.events", List.of("found", "ready", "restart", "result"));
        for (int i = 0; i + 1 < settings.length; i += 2) cfg.set((String) settings[i], settings[i + 1]);
        // The config is saved before the CoreHost exists, so the addon finds it when it loads.
        File data = new File(dir, "plugins/GalveDor-Core/Updates");
        data.mkdirs();
        cfg.save(new File(data, "config.yml"));
        server = new ConsoleServer(dir);
        console = server.console;
        core = new CoreHost(server, new UpdatesAddon());
    }

    /** Auto-update of Alpha with approval by command only, and no auto-approval. */
    void startStaging(Object... settings) throws IOException {
        // The caller's pairs go after these defaults, so a later cfg.set of the same key, such as
        // approval.mode "channel", wins.
        List<Object> all = new ArrayList<>(List.of("auto-update.enabled", true, "auto-update.plugins", List.of("Alpha"),
                "auto-update.approval.mode", "command", "auto-update.auto-approve.when-empty", false,
                "auto-update.auto-approve.at-time", ""));
        all.addAll(List.of(settings));
        start(all.toArray());
    }

    /** Lets ticks run until the condition holds. */
    void until(BooleanSupplier condition) throws InterruptedException {
        // Checks before each tick and sleeps 5 ms between rounds so that async tasks can progress;
        // after 20 seconds it fails the test.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (condition.getAsBoolean()) return;
            server.tick(1);
        }
        throw new AssertionError("Zeit abgelaufen");
    }

    void run(String line) { server.console(line); }

    boolean said(CommandSender s, String text) { return s.received.stream().anyMatch(m -> m.contains(text)); }

    long logged(String text) { return log.stream().filter(m -> m.contains(text)).count(); }

    long requests(String text) { return services.requests.stream().filter(r -> r.contains(text)).count(); }

    /** A manual check, waiting for its list. */
    void check() throws InterruptedException {
        // Counts the lists already printed, so a second check() waits for a new one and not the
        // earlier list.
        int before = (int) console.received.stream().filter(m -> m.contains("Stand ")).count();
        run("updates check");
        until(() -> console.received.stream().filter(m -> m.contains("Stand ")).count() > before);
    }

    /** A check that stages Alpha, waiting for its list and until the approval request is open. */
    void stageAlpha() throws InterruptedException {
        check();
        until(() -> logged("Freigabe fuer den Neustart in Discord angefragt") > 0);
    }

    @Test
    void scheduledCheckFindsUpdatesAtEverySource() throws Exception {
        start("github-token", "geheim");
        // Five seconds of startup delay is 100 ticks at Minecraft's 20 ticks a second, so after 99
        // ticks and a one-second pause no request may have gone out.
        server.tick(99);
        Thread.sleep(1000);
        assertTrue(services.requests.isEmpty());
        until(() -> logged("Update verfuegbar: MCXboxBroadcastExtension") > 0);
        assertEquals(1, logged("Update verfuegbar: Alpha 1.0 -> 1.2 (" + services.base()
                + "/github/acme/alpha/releases/tag/v1.2)"));
        assertEquals(1, logged("Update verfuegbar: Geyser-Spigot 2.2.0-SNAPSHOT (b100-abc) -> 2.2.3 (b120)"));
        assertEquals(1, logged("Update verfuegbar: MCXboxBroadcastExtension 1.0 -> 2.0.0"));
        assertEquals(1, logged("Update verfuegbar: Beta 1.0 -> 2.0"));
        assertEquals(0, logged("Update verfuegbar: Hurricane"));
        assertEquals(1, logged("floodgate: nicht installiert"));
        // loadModrinthHashes sends every installed hash in one POST, so the count is exactly 1.
        assertEquals(1, requests("POST /modrinth/v2/version_files"));
        assertTrue(requests("/github/repos/acme/alpha/releases") > 0 && requests("Bearer geheim") > 0);
    }

    @Test
    void newUpdatesAreAnnouncedOnce() throws Exception {
        start("discord.mention", "@here");
        Player alex = server.join("Alex", "awd.updates.notify");
        check();
        until(() -> said(alex, "4 Update(s) verfuegbar"));
        assertEquals(1, requests("POST /webhook"));
        assertTrue(requests("\"content\":\"@here\"") == 1 && requests("Alpha") > 0);
        assertEquals("1.2", YamlConfiguration.loadConfiguration(
                new File(dir, "plugins/GalveDor-Core/Updates/notified.yml")).getString("Alpha.version"));
        // The second check finds the same versions that notified.yml already holds, so neither the
        // webhook nor the log repeats.
        check();
        assertEquals(1, requests("POST /webhook"));
        assertEquals(1, logged("Update verfuegbar: Alpha"));
    }

    @Test
    void checkCommandRefusesASecondCheckWhileOneRuns() throws Exception {
        start();
        run("updates check");
        // Both are names of the check command; the second arrives while the first still runs and
        // is refused.
        run("updates pruefen");
        assertTrue(said(console, "Pruefe auf Updates") && said(console, "Eine Pruefung laeuft bereits"));
        until(() -> said(console, "Stand "));
    }

    @Test
    void listShowsCountsAndOneLineAResult() throws Exception {
        start("ignore", List.of("hurricane"));
        run("updates");
        assertTrue(said(console, "Noch keine Pruefung gelaufen"));
        check();
        // With Hurricane ignored, the list has six result lines (four updates, floodgate, Gamma),
        // so at points to the first and the summary line sits just before it.
        int at = console.received.size() - 6;
        assertTrue(console.received.get(at - 1).contains("Minecraft 1.21.4): 0 aktuell, 4 Updates, 2 Probleme"));
        assertEquals(" Alpha: 1.0 -> 1.2 (GitHub)", console.received.get(at));
        assertEquals(" Beta: 1.0 -> 2.0 (Modrinth)", console.received.get(at + 1));
        assertEquals(" floodgate: nicht installiert oder unter anderem Namen geladen (Name wie in /plugins bzw. "
                + "extension.yml)", console.received.get(at + 4));
        assertEquals(" Gamma: keine Version fuer Minecraft 1.21.4", console.received.get(at + 5));
    }

    @Test
    void testCommandPostsToTheWebhook() throws Exception {
        start("discord.webhook-url", "");
        run("updates test");
        assertTrue(said(console, "Kein discord.webhook-url eingetragen"));
        core.config().set("discord.webhook-url", services.base() + "/webhook");
        run("updates test");
        until(() -> said(console, "Testnachricht an Discord gesendet"));
        assertEquals(1, requests("\"footer\":{\"text\":\"Paper 1.21.4\"}"));
        // Port 1 on the local host is expected to refuse the connection, so postJson returns a
        // reason and the failure message appears.
        core.config().set("discord.webhook-url", "http://127.0.0.1:1/webhook");
        run("updates test");
        until(() -> said(console, "Testnachricht fehlgeschlagen"));
    }

    @Test
    void joinNoticeGoesToPermittedPlayers() throws Exception {
        start();
        check();
        Player alex = server.join("Alex", "awd.updates.notify"), bob = server.join("Bob");
        server.tick(60);
        assertTrue(said(alex, "4 Update(s) verfuegbar: Alpha, Beta, Geyser-Spigot, MCXboxBroadcastExtension"));
        assertTrue(bob.received.isEmpty());
    }

    @Test
    void autoUpdateStagesVerifiedJars() throws Exception {
        // Checker offers downloads only from GeyserMC and GitHub, so Beta from Modrinth cannot be
        // staged and is logged; the other three leave three old jars.
        start("auto-update.enabled", true, "auto-update.plugins",
                List.of("Geyser-Spigot", "alpha", "MCXboxBroadcastExtension", "Beta"),
                "auto-update.approval.mode", "channel");
        run("updates check");
        until(() -> logged("aber kein Neustart") > 0);
        File data = new File(dir, "plugins/GalveDor-Core/Updates");
        assertEquals(hash("services/geysermc/geyser/2.2.3/120/spigot.jar"), hash("plugins/update/Geyser.jar"));
        assertEquals(hash("services/github/acme/alpha/v1.2/Alpha.jar"), hash("plugins/update/Alpha.jar"));
        assertTrue(new File(data, "staging/MCXboxBroadcastExtension.jar").isFile());
        assertEquals(3, new File(data, "old-jars").list().length);
        assertEquals(1, logged("Auto-Update fuer Beta nicht moeglich: keine verifizierbare Datei"));
        assertEquals(1, logged("Auto-Update geladen: Alpha 1.0 -> 1.2"));
    }

    String hash(String path) { return Checker.hash(new File(dir, path), "SHA-256"); }

    @Test
    void approvalRequestGoesToTheChannelWithReactions() throws Exception {
        startStaging("auto-update.approval.mode", "channel", "auto-update.approval.bot-token", "bot",
                "auto-update.approval.channel-id", CHANNEL, "auto-update.approval.approvers", List.of(APPROVER));
        stageAlpha();
        assertEquals(1, requests("POST /discord/api/v10/channels/" + CHANNEL + "/messages Bot bot"));
        assertEquals(1, requests("/reactions/\u274C/@me Bot bot"));
        assertEquals(1, requests("Freigabe in Discord per Reaktion"));
    }

    /** The id of the approval message, from the bot's own reaction. */
    String approvalMessage() {
        // The bot's own reaction request contains the message id, so the first match in all
        // recorded requests is the approval message.
        Matcher m = Pattern.compile("messages/(\\d+)/reactions").matcher(String.join("\n", services.requests));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void approversReactToStartAndStopTheCountdown() throws Exception {
        startStaging("auto-update.approval.mode", "channel", "auto-update.approval.bot-token", "bot",
                "auto-update.approval.channel-id", CHANNEL, "auto-update.approval.approvers", List.of(APPROVER));
        stageAlpha();
        // Only its Discord calls are used here, so the game version and token do not matter.
        Checker discord = new Checker("1.21.4", false, "");
        // decide() ignores ids that are not approvers, so this no changes nothing; the approver's
        // yes then approves, and the approver's later no declines and wins.
        discord.react(OTHER, CHANNEL, approvalMessage(), "\u274C");
        discord.react(APPROVER, CHANNEL, approvalMessage(), "\u2705");
        until(() -> said(console, "Der Server startet in 30 Minuten neu"));
        discord.react(APPROVER, CHANNEL, approvalMessage(), "\u274C");
        until(() -> said(console, "Neustart abgebrochen (Alpha 1.2)"));
        assertEquals(1, logged("Neustart abgelehnt von Discord-Nutzer " + APPROVER));
    }

    @Test
    void approveCommandStartsTheCountdown() throws Exception {
        startStaging("auto-update.restart-delay-minutes", 5);
        // Before anything is staged, approve is refused.
        run("updates approve");
        assertTrue(said(console, "Es sind keine Updates geladen"));
        stageAlpha();
        run("updates freigeben");
        assertTrue(said(console, "Neustart freigegeben von CONSOLE") && said(console, "startet in 5 Minuten neu"));
        run("updates approve");
        assertTrue(said(console, "bereits geplant oder angefragt"));
    }

    @Test
    void autoApprovalAtTheSetTimeOrOnAnEmptyServer() throws Exception {
        // "25:99" is no valid time; across 600 ticks the warning is logged only once.
        startStaging("auto-update.auto-approve.when-empty", true, "auto-update.auto-approve.at-time", "25:99");
        Player alex = server.join("Alex");
        stageAlpha();
        server.tick(600);
        assertEquals(1, logged("at-time/timezone ungueltig"));
        // HH:mm drops the seconds, so the target is one to two minutes away; autoDelayMinutes
        // rounds up to whole minutes and handles a target past midnight by moving to the next day.
        String soon = LocalTime.now(ZoneId.of("Europe/Berlin")).plusMinutes(2).format(DateTimeFormatter.ofPattern("HH:mm"));
        core.config().set("auto-update.auto-approve.at-time", soon);
        until(() -> logged("spaetestens um " + soon + " Uhr") > 0);
        assertTrue(said(alex, "Der Server startet in"));
        run("updates cancel");
        run("quit Alex");
        // After the only player quits, the empty-server rule applies and shortens the restart to
        // one minute.
        run("updates restart");
        until(() -> said(console, "startet in 1 Minute neu"));
        assertEquals(1, logged("keine Spieler online"));
    }

    @Test
    void restartCommandAsksForApprovalAgain() throws Exception {
        startStaging();
        run("updates restart");
        assertTrue(said(console, "Es sind keine Updates geladen"));
        stageAlpha();
        run("updates restart");
        assertTrue(said(console, "bereits geplant oder angefragt"));
        run("updates cancel");
        run("updates restart");
        assertTrue(said(console, "Freigabe fuer den Neustart angefragt"));
        // The count reaches 2: the request from stageAlpha and this one.
        until(() -> logged("Freigabe fuer den Neustart in Discord angefragt") == 2);
        run("updates cancel");
        core.config().set("auto-update.approval.mode", "channel");
        // Channel mode without bot token, channel or approvers cannot ask for approval, so restart
        // is refused.
        run("updates restart");
        assertTrue(said(console, "Die Freigabe (auto-update.approval) ist nicht eingerichtet"));
    }

    @Test
    void cancelStopsTheCountdown() throws Exception {
        startStaging();
        run("updates abbrechen");
        assertTrue(said(console, "Es ist kein Neustart geplant"));
        Player alex = server.join("Alex");
        stageAlpha();
        run("updates approve");
        server.tick(20);
        run("updates cancel");
        server.tick(20);
        assertTrue(said(alex, "Neustart abgebrochen (Alpha 1.2)") && !alex.hasMetadata("awd.restart.at"));
        run("updates list");
        assertFalse(said(console, "Neustart in"));
    }

    @Test
    void countdownWaitsForTheMinimumDelayWhilePlayersAreOnline() throws Exception {
        // effectiveDelayMinutes with players online: approving right after staging gives (30 *
        // 60,000 + 59,999) / 60,000 = 30, and max(10, 30) = 30 minutes.
        startStaging("auto-update.restart-delay-minutes", 10, "auto-update.min-delay-minutes", 30);
        Player alex = server.join("Alex");
        stageAlpha();
        run("updates approve");
        assertTrue(said(alex, "Der Server startet in 30 Minuten neu (Updates: Alpha 1.2)"));
        server.tick(20);
        assertTrue(alex.hasMetadata("awd.restart.at"));
        run("updates list");
        assertTrue(said(console, "Neustart in ") && said(console, " wegen Alpha 1.2"));
    }

    @Test
    void restartMovesExtensionsAndCallsThePanel() throws Exception {
        // A zero delay makes the restart run at once, in webhook mode, as a POST to the panel.
        startStaging("auto-update.plugins", List.of("Alpha", "MCXboxBroadcastExtension"),
                "auto-update.restart-delay-minutes", 0, "auto-update.restart-mode", "webhook",
                "auto-update.restart-webhook.url", services.base() + "/panel/restart",
                "auto-update.restart-webhook.token", "panel");
        stageAlpha();
        run("updates approve");
        until(() -> requests("POST /panel/restart Bearer panel {\"Payload\":\"awd-updates-restart\"}") == 1);
        // Before the restart the staged extension jar replaces the one in ext.
        assertEquals(hash("services/github/MCXboxBroadcast/Broadcaster/2.0.0/MCXboxBroadcastExtension.jar"),
                hash("ext/MCXboxBroadcastExtension.jar"));
        assertTrue(said(console, "Der Server startet jetzt neu"));
        // In restart mode the addon stops the server itself, which until() waits for.
        core.config().set("auto-update.restart-mode", "restart");
        run("updates approve");
        until(() -> !server.isRunning());
    }

    @Test
    void tabCompletesTheSubcommands() throws Exception {
        start();
        // Only the subcommands that start with c are offered, and nothing after a full subcommand.
        assertEquals(List.of("check", "cancel"), server.complete(console, "updates c"));
        assertEquals(List.of(), server.complete(console, "updates check x"));
    }

    @Test
    void disableDropsTheCheckInFlight() throws Exception {
        start();
        run("updates check");
        // The server stops while the check is in flight; the check still logs the missing
        // floodgate, but no update line and no notified.yml may follow.
        server.stop();
        until(() -> logged("floodgate: nicht installiert") > 0);
        Thread.sleep(300);
        assertEquals(0, logged("Update verfuegbar"));
        assertFalse(new File(dir, "plugins/GalveDor-Core/Updates/notified.yml").exists());
    }
}
