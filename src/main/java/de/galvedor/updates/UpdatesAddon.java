/*
 * Checks installed plugins and Geyser extensions for newer versions and reports them in the log,
 * to permitted players and through a Discord webhook. It can also download chosen updates and
 * restart the server once someone approves. Each check snapshots the plugins on the calling
 * thread, then runs in a runAsync task: it maps each target to one source (built-in mappings,
 * config links, GeyserMC project names, or a Modrinth SHA-1 lookup), calls Checker, sorts the
 * results and publishes them in a volatile field. With auto-update on, new jars are staged and an
 * approval request goes out by Discord bot message, private message or the /updates approve
 * command. A once-per-second timer runs the countdown, which announces configured stages and
 * finally moves staged extensions into place and restarts or stops the server. Atomic flags and
 * volatile fields carry state between the async tasks and the timer and runSync callbacks.
 */
package de.galvedor.updates;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;

/** Prueft installierte Plugins auf Updates und meldet im Spiel, in der Konsole und per Discord-Webhook. */
public final class UpdatesAddon extends AwdAddon implements Listener, CommandExecutor, TabCompleter {

    /**
     * Formats lastCheck for the list header as day.month. hour:minute. The zone is required
     * because an Instant has no calendar fields of its own.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("dd.MM. HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Makes checks mutually exclusive. startCheck claims it with compareAndSet, and the async task
     * releases it in its finally block, so a failed check never leaves it stuck.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Cleared by onDisable. The async check reads it to stop between plugin checks, to skip
     * auto-update, and to drop its results instead of publishing them.
     */
    private volatile boolean enabled;

    /**
     * Always replaced with a whole new list and never modified in place. Readers such as onJoin
     * and printResults copy the reference once and iterate a consistent snapshot.
     */
    private volatile List<UpdateLogic.Result> results = List.of();
    /**
     * Stays null until the first check completes. The list command uses this to answer with the
     * none-yet message.
     */
    private volatile Instant lastCheck;
    /**
     * Target game version resolved once in onEnable. It is handed to every Checker and shown in
     * the list header and webhook footers.
     */
    private String mc;
    /**
     * Remembers which version of each plugin was already reported and when. It is read and
     * rewritten under the instance lock in announce.
     */
    private File stateFile;

    /**
     * Plugin data copied on the calling thread before the async check starts. The async part then
     * works only on this list and never queries the plugin manager itself.
     */
    private record Installed(String name, String version, String buildNumber) {}

    // Auto-Update und Neustart (Pruefung und Download laufen async, der Rest im Bukkit-Thread)
    /** Plugin-Schluessel → geladene Version, nach erfolgreichem Laden */
    private final Map<String, String> staged = new ConcurrentHashMap<>();
    /** Erweiterungen: Download liegt noch im Datenordner, verschoben wird erst kurz vor dem Neustart */
    private final Map<File, File> extMoves = new ConcurrentHashMap<>();

    /**
     * Update names shown in countdown broadcasts. Names from updates that join a running countdown
     * are appended, and the list is cleared only when a new countdown starts.
     */
    private final List<String> restartNames = new ArrayList<>();
    /**
     * Countdown thresholds, in seconds, that were already broadcast for the current countdown. A
     * Set.add returning true marks the first crossing of a threshold.
     */
    private final Set<Integer> announced = new HashSet<>();
    /** Zeitpunkt des Neustarts (epoch ms), 0 = kein Neustart geplant */
    private volatile long restartAt;

    /**
     * Serves two purposes: it is one of the accepted approval modes, and it is the approvalMsg
     * value meaning "approve by command, no Discord message to poll".
     */
    private static final String COMMAND_MARK = "command";

    /** Verzoegerung fuer den kommenden Neustart in Minuten (-1 = Config) */
    private long delayOverrideMin = -1;

    /** System.currentTimeMillis() des zuletzt geladenen Updates (Basis der Wartezeit) */
    private volatile long stagedAt;

    /** Message-ID der aktuellen Freigabe-Anfrage ("command" fuer Text-Freigabe), sonst null */
    private volatile String approvalMsg;
    /**
     * Every message the request was posted to. pollApproval merges the reactions from all of them,
     * and noteAll replies to each channel. The list is empty when approval runs through the
     * command only.
     */
    private volatile List<String[]> approvalTargets = List.of(); // [kanal-id, nachricht-id]
    /**
     * Epoch milliseconds after which an unanswered request lapses. It is checked only while no
     * countdown is running.
     */
    private long approvalExpires;
    /**
     * True while requestApproval's async send is still running. A second request then only adds a
     * follow-up note, and autoApprove waits until the send has finished.
     */
    private boolean approvalBusy;
    /** Updates, fuer die die Freigabe-Anfrage offen ist (Anzeige im Discord) */
    private final List<String> pendingNames = new ArrayList<>();
    /**
     * Stops a new reaction poll from starting while the previous async poll is still running, for
     * example when Discord responds slowly.
     */
    private final AtomicBoolean polling = new AtomicBoolean();
    /**
     * The two reaction emojis, used both when adding the reactions to the request and when reading
     * who reacted.
     */
    private static final String YES = "\u2705";
    private static final String NO = "\u274C";
    /**
     * Ensures an invalid at-time or timezone is logged once instead of on every 15-second poll.
     */
    private boolean autoApproveWarned;

    /**
     * Fixed source for MCXboxBroadcast. It is used both for the check and for the not-found
     * result.
     */
    private static final String XBOX_REPO = "https://github.com/MCXboxBroadcast/Broadcaster";

    /**
     * Resolves the version, registers the command, permissions and listener, then starts three
     * repeating timers: the check, the countdown tick and the approval poll.
     */
    @Override
    public void onEnable() {
        AddonContext context = ctx();
        FileConfiguration cfg = context.config();

        // Zielversion: auto = laufende Server-Version
        String mcSetting = cfg.getString("minecraft-version", "auto").trim();
        // An empty value or "auto" follows the running server, so the check needs no config change
        // after a server upgrade.
        mc = mcSetting.isEmpty() || mcSetting.equalsIgnoreCase("auto")
                ? Bukkit.getMinecraftVersion() : mcSetting;

        // Lives in the addon's data folder. A missing file loads as an empty configuration, so
        // every found update counts as new at first.
        stateFile = new File(context.dataFolder(), "notified.yml");

        // Set before the timers are created, so the first scheduled check already sees the addon
        // as active.
        enabled = true;
        // The admin permission guards the whole /updates command, including approve, restart and
        // cancel.
        context.registerPermission("awd.updates.admin", false); // /updates
        context.registerPermission("awd.updates.notify", false); // Hinweis beim Joinen
        // "awdupdates" is registered as an alias for the same executor.
        context.registerCommand("updates", "awd.updates.admin", this, "awdupdates");
        // The listener is needed for the join notice in onJoin.
        context.registerListener(this);

        // Pruefungen: erste nach kurzer Wartezeit, dann periodisch
        long intervalTicks = Math.max(15, cfg.getLong("check-interval-minutes", 180)) * 60 * 20;
        // Interval in ticks is minutes × 60 × 20, with at least 15 minutes; the default 180 gives
        // 216,000 ticks. The first check waits at least 5 seconds; the default 90 seconds gives
        // 1,800 ticks.
        context.runTimer(Math.max(5, cfg.getLong("startup-delay-seconds", 90)) * 20L, intervalTicks, () -> startCheck(null));
        // Runs once per second (20 ticks). The countdown works in whole seconds, and markRestart
        // keeps player metadata current.
        context.runTimer(20L, 20L, this::tickRestart);
        // Polls approval every 15 seconds (300 ticks). Auto-approval is evaluated at the same
        // rate.
        context.runTimer(300L, 300L, this::pollApproval);

        // Only logs the effective auto-update setup. It reports explicitly when approval is not
        // configured, because then staged jars never trigger a restart.
        if (cfg.getBoolean("auto-update.enabled", false))
            context.logger().info("Auto-Update an: " + cfg.getStringList("auto-update.plugins")
                    + " werden geladen, Neustart nach Freigabe in Discord ("
                    + (approvalConfigured() ? cfg.getStringList("auto-update.approval.approvers").size()
                    + " Freigeber" : "NICHT eingerichtet: kein Neustart") + "), dann nach "
                    + cfg.getLong("auto-update.restart-delay-minutes", 30) + " Minuten.");
        // Without a webhook, every Discord webhook path returns early; bot-based approval does not
        // depend on this URL.
        if (cfg.getString("discord.webhook-url", "").isBlank())
            context.logger().info("Kein discord.webhook-url eingetragen: Updates werden nur im Spiel und im Log gemeldet.");
    }

    /**
     * Clears the flag and moves staged extensions that no restart has moved yet, as their move list
     * lives only in memory. Async work already in flight sees the flag and stops, while timers are
     * left to the addon context.
     */
    public void onDisable() {
        enabled = false;
        extMoves.forEach((from, to) -> {
            try {
                Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                ctx().logger().warning("Erweiterung " + to.getName() + " konnte nicht ersetzt werden: " + e.getMessage());
            }
        });
        extMoves.clear();
    }

    // ---- Pruefung (asynchron) ----

    private void startCheck(CommandSender sender) {
        // A second check while one is running is rejected rather than queued. Only a command
        // sender gets the busy message; timer calls pass null and stay silent.
        if (!running.compareAndSet(false, true)) {
            if (sender != null) say(sender, "busy");
            return;
        }
        if (sender != null) say(sender, "checking");

        // Collects the name, version and Geyser build on the calling thread, before runAsync, so
        // the async task never touches the plugin manager.
        List<Installed> installed = new ArrayList<>();
        for (Plugin p : Bukkit.getPluginManager().getPlugins())
            installed.add(new Installed(p.getName(), p.getPluginMeta().getVersion(), geyserBuild(p)));
        // Both folders are also read here, before the async task, and passed into runCheck.
        File plugins = Bukkit.getPluginsFolder();
        File updateFolder = Bukkit.getUpdateFolderFile();

        ctx().runAsync(() -> {
            try {
                List<UpdateLogic.Result> checked = runCheck(installed, plugins, updateFolder);
                // If the addon was disabled during the check, the results are thrown away and
                // nothing is announced.
                if (!enabled) return;
                results = checked;
                lastCheck = Instant.now();
                // Runs on the async thread because it performs file I/O and blocking webhook
                // requests.
                announce(checked);
                // Only a manual check prints the list, and printing is sent back to the main
                // thread.
                if (sender != null) ctx().runSync(() -> printResults(sender));
            } catch (Throwable t) {
                // Catches Throwable so that even errors from the check are only logged; the
                // finally block then always frees the flag.
                ctx().logger().warning("Update-Pruefung fehlgeschlagen: " + t);
            } finally {
                running.set(false);
            }
        });
    }

    /** Geyser-Build-Nummer aus GeyserImpl.BUILD_NUMBER; fuer andere Plugins null. */
    private static String geyserBuild(Plugin p) {
        // Only plugins whose name starts with "geyser" get the reflective lookup; every other
        // plugin gets null at once.
        if (!p.getName().toLowerCase(Locale.ROOT).startsWith("geyser")) return null;
        try {
            // Loads the class through the plugin's own class loader without initializing it, then
            // reads the static field. Any failure means "no build number", never an exception.
            Class<?> impl = Class.forName("org.geysermc.geyser.GeyserImpl", false,
                    p.getClass().getClassLoader());
            // A static field, so the instance argument is null.
            Object b = impl.getField("BUILD_NUMBER").get(null);
            return b == null ? null : b.toString().trim();
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Assigns sources in a fixed order: automatic mappings, then the config "plugins" section,
     * then GeyserMC project names, then the Modrinth hash lookup. The covered set ensures each
     * target keeps the first source it got. It then checks every mapped target, sorts and logs the
     * results, and stages auto-updates before returning.
     */
    private List<UpdateLogic.Result> runCheck(List<Installed> installed, File plugins, File updateFolder) {
        FileConfiguration cfg = ctx().config();
        // Prerelease and token settings are passed only to this Checker. Notification Checkers
        // elsewhere get false and an empty token.
        Checker checker = new Checker(mc, cfg.getBoolean("include-prereleases", false),
                cfg.getString("github-token", ""));

        // install. Plugins (offizielle Namen) + Geyser-Erweiterungen (Namen aus extension.yml)
        Map<String, File> jars = pluginJars(plugins);
        // Keys are lowercase plugin names, and the LinkedHashMap keeps the plugin manager's order,
        // which is also the check order.
        Map<String, Checker.Target> targets = new LinkedHashMap<>();
        // The jar is matched by the lowercase name declared inside each jar's plugin yml. It stays
        // null when no jar declares that name, which later blocks hashing and staging.
        for (Installed i : installed)
            targets.put(i.name().toLowerCase(Locale.ROOT),
                    new Checker.Target(i.name(), i.version(), jars.get(i.name().toLowerCase(Locale.ROOT)),
                            i.buildNumber()));
        // A relative folder path is resolved against the process working directory.
        List<Checker.Target> geyserExts = geyserExtensions(new File(cfg.getString(
                "geysermc.extensions-folder", "plugins/Geyser-Spigot/extensions")));
        // Extension gewinnt nie gegen ein gleichnamiges Plugin (z.B. MCXboxBroadcast)
        for (Checker.Target t : geyserExts) targets.putIfAbsent(t.name().toLowerCase(Locale.ROOT), t);

        // Nur-Liste: alles andere wird ignoriert
        Set<String> only = new HashSet<>();
        // check-only entries are trimmed and lowercased. An empty list disables the filter
        // entirely.
        for (String o : cfg.getStringList("check-only")) only.add(o.trim().toLowerCase(Locale.ROOT));
        // When the filter is active, the automatically checked names are always added back, so
        // Geyser, Floodgate and MCXboxBroadcast are never filtered out.
        if (!only.isEmpty()) {
            // automatisch gepruefte Plugins bleiben immer drin
            only.add("geyser-spigot"); only.add("geyser-paper"); only.add("geyser");
            only.add("floodgate"); only.add("mcxboxbroadcast"); only.add("mcxboxbroadcastextension");
            // retainAll on the key view removes the matching entries from the targets map itself.
            targets.keySet().retainAll(only);
        }

        // Zuordnung Plugin → Quelle
        Set<String> ignore = new HashSet<>();
        // Ignore entries are lowercased but not trimmed. They are applied later to every pass,
        // including the automatic mappings.
        for (String s : cfg.getStringList("ignore")) ignore.add(s.toLowerCase(Locale.ROOT));

        Set<String> covered = new HashSet<>();
        Map<Checker.Target, UpdateLogic.Source> work = new LinkedHashMap<>();
        List<UpdateLogic.Result> out = new ArrayList<>();

        // Automatik: Geyser, Floodgate, MCXboxBroadcast
        Checker.Target geyser = find(targets, "Geyser-Spigot", "Geyser-Paper", "Geyser");
        // Tries the names in the given order; the first installed one is mapped to the GeyserMC
        // geyser project.
        if (geyser != null) { work.put(geyser, UpdateLogic.parse("geysermc:geyser")); covered.add(key(geyser)); }
        else out.add(notFound("Geyser-Spigot", "GeyserMC", "https://geysermc.org/download"));
        Checker.Target floodgate = find(targets, "floodgate");
        if (floodgate != null) { work.put(floodgate, UpdateLogic.parse("geysermc:floodgate")); covered.add(key(floodgate)); }
        else out.add(notFound("floodgate", "GeyserMC", "https://geysermc.org/download"));
        Checker.Target xbox = find(targets, "MCXboxBroadcast", "MCXboxBroadcastExtension");
        if (xbox != null) { work.put(xbox, UpdateLogic.parse(XBOX_REPO)); covered.add(key(xbox)); }
        else out.add(notFound("MCXboxBroadcast", "GitHub", XBOX_REPO));

        // Explizite Zuordnungen: Plugin-Name → GitHub-URL oder Modrinth-Projekt-Link
        ConfigurationSection sec = cfg.getConfigurationSection("plugins");
        // Config keys are plugin names as shown in /plugins. getKeys(false) returns only the top
        // level of the section.
        if (sec != null) for (String name : sec.getKeys(false)) {
            // The check-only filter also applies to config entries, so filtered-out names produce
            // no error rows.
            if (!only.isEmpty() && !only.contains(name.toLowerCase(Locale.ROOT))) continue;
            UpdateLogic.Source src = UpdateLogic.parse(sec.getString(name, ""));
            // A link UpdateLogic.parse cannot read produces an ERROR row carrying the raw value,
            // and no check.
            if (src == null) {
                out.add(new UpdateLogic.Result(name, UpdateLogic.Status.ERROR, "", "", "-", "",
                        "Link nicht erkannt: " + sec.getString(name, ""), null));
                continue;
            }
            Checker.Target t = find(targets, name);
            // An automatic mapping always wins over a config entry for the same plugin. Such a
            // config entry is skipped without any row.
            if (t != null && covered.contains(key(t))) continue; // Automatik hat schon zugeordnet
            // A link for a plugin that is not installed is reported as an ERROR row, with the
            // parsed source kind and URL still shown.
            if (t == null) {
                out.add(new UpdateLogic.Result(name, UpdateLogic.Status.ERROR, "", "",
                        UpdateLogic.kindName(src.kind()), src.url(),
                        "nicht installiert (Name wie in /plugins eintragen)", null));
                continue;
            }
            work.put(t, src);
            covered.add(key(t));
        }

        // GeyserMC-Erweiterungen: Projektliste abrufen, dann fuer jede das passende Projekt
        if (!geyserExts.isEmpty()) {
            // One request fetches all GeyserMC project names. Each name is stored under its
            // UpdateLogic.projectKey so that extension names can be matched in the same normalized
            // form.
            try {
                Map<String, String> byKey = new HashMap<>();
                for (String proj : checker.geyserProjects())
                    byKey.put(UpdateLogic.projectKey(proj), proj);
                for (Checker.Target t : geyserExts) {
                    // Extensions that already have a source or are ignored keep what they have and
                    // are not matched.
                    if (covered.contains(key(t)) || ignore.contains(key(t))) continue;
                    String proj = byKey.get(UpdateLogic.projectKey(t.name()));
                    if (proj != null) {
                        work.put(t, UpdateLogic.parse("geysermc:" + proj));
                        covered.add(key(t));
                    }
                    // ohne Projekt: bleibt uebrig → Auto-Detect per Modrinth
                }
            } catch (Exception e) {
                // Restores the interrupt flag if the fetch was interrupted. Any failure only logs
                // a warning, and the extensions fall through to the Modrinth lookup.
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                ctx().logger().warning("GeyserMC-Projektliste nicht abrufbar: " + e.getMessage());
            }
        }

        // Modrinth-Hashes bilden (SHA-1 der Jar), Abfrage gebuendelt
        boolean autoDetect = cfg.getBoolean("auto-detect-modrinth", false);
        Map<Checker.Target, String> modrinthHashes = new HashMap<>();
        for (Checker.Target t : targets.values()) {
            if (ignore.contains(key(t))) continue;
            // A target needs a hash either for auto-detection (enabled, no source yet) or because
            // it was explicitly mapped to Modrinth, which needs the hashes even when
            // auto-detection is off.
            boolean wantModrinth = (autoDetect && !covered.contains(key(t)))
                    || work.containsKey(t) && work.get(t).kind() == UpdateLogic.Kind.MODRINTH;
            if (!wantModrinth) continue;
            // Targets whose hash comes back null, for example without a jar, are left out of the
            // map.
            String h = Checker.hash(t.jar(), "SHA-1");
            if (h != null) modrinthHashes.put(t, h);
        }
        // The HashSet removes duplicate hashes, so identical jars are queried only once, and all
        // of them go to Modrinth in one batched call.
        checker.loadModrinthHashes(new ArrayList<>(new HashSet<>(modrinthHashes.values())));

        // Alles Uebrige: Modrinth-Projekt per SHA-1 suchen
        if (autoDetect) for (Checker.Target t : targets.values()) {
            if (covered.contains(key(t)) || ignore.contains(key(t))) continue;
            // Targets without a hash pass null here; whatever modrinthProjectOf returns for that
            // decides whether they get a source.
            String slug = checker.modrinthProjectOf(modrinthHashes.get(t));
            if (slug != null) {
                work.put(t, UpdateLogic.parse("modrinth:" + slug));
                covered.add(key(t));
            }
        }

        // Jetzt die Updates
        for (var entry : work.entrySet()) {
            // Stops early when the addon is disabled mid-check. Later targets then have no row at
            // all.
            if (!enabled) break;
            // Ignore is checked here again because automatic and config mappings were added
            // without looking at it.
            if (ignore.contains(key(entry.getKey()))) continue;
            out.add(checker.check(entry.getKey(), entry.getValue()));
        }

        // Rank updates 0, errors and missing builds 1, current 2, then sort by lowercase name.
        // Example: a current "Alpha" sorts after an erroring "Zeta", which sorts after any update.
        out.sort(Comparator.comparingInt((UpdateLogic.Result r) -> switch (r.status()) {
            case UPDATE -> 0;
            case ERROR, NO_BUILD_FOR_MC -> 1;
            case CURRENT -> 2;
        }).thenComparing(r -> r.name().toLowerCase(Locale.ROOT)));

        // Fehler zusaetzlich ins Server-Log
        for (var r : out) if (r.status() == UpdateLogic.Status.ERROR)
            ctx().logger().warning(r.name() + ": " + r.note());

        // Runs before runCheck returns, so staging happens before the results are published and
        // announced.
        if (enabled) autoUpdate(checker, work, out, plugins, updateFolder);
        return out;
    }

    // ---- Auto-Update (laeuft async, die Freigabe im Bukkit-Thread) ----

    private void autoUpdate(Checker checker, Map<Checker.Target, UpdateLogic.Source> work,
                            List<UpdateLogic.Result> results, File plugins, File updateFolder) {
        // Does nothing unless auto-update is on. Only plugins listed under auto-update.plugins are
        // considered, matched by lowercase name.
        FileConfiguration cfg = ctx().config();
        if (!cfg.getBoolean("auto-update.enabled", false)) return;

        Set<String> wanted = new HashSet<>();
        for (String s : cfg.getStringList("auto-update.plugins")) wanted.add(s.toLowerCase(Locale.ROOT));
        Map<String, UpdateLogic.Result> byName = new HashMap<>();
        // Results are looked up by lowercase name. Targets that were ignored or skipped have no
        // entry and are passed over.
        for (UpdateLogic.Result r : results) byName.put(r.name().toLowerCase(Locale.ROOT), r);
        // Platform name for GeyserMC downloads; for other kinds it only shows up in the error
        // text.
        String platform = cfg.getString("auto-update.geysermc-platform", "spigot").trim();

        // Local list of "name version" strings for this round; this.staged is the map that lasts
        // across checks.
        List<String> staged = new ArrayList<>();
        for (var entry : work.entrySet()) {
            Checker.Target t = entry.getKey();
            if (!wanted.contains(key(t))) continue;
            UpdateLogic.Result r = byName.get(key(t));
            // Skips non-updates and versions already staged. Without the staged comparison, every
            // periodic check would download the same jar again and send another approval request.
            if (r == null || !r.update() || r.latest().equals(this.staged.get(key(t)))) continue;
            String error = stage(checker, t, entry.getValue(), platform, plugins, updateFolder);
            if (error == null) {
                this.staged.put(key(t), r.latest());
                // Every successful stage moves stagedAt forward. It is the base for the minimum
                // wait while players are online, in tickRestart and doApprove.
                stagedAt = System.currentTimeMillis();
                staged.add(t.name() + " " + r.latest());
                ctx().logger().info("Auto-Update geladen: " + t.name() + " " + r.installed() + " -> " + r.latest());
            } else ctx().logger().warning("Auto-Update fuer " + t.name() + " nicht moeglich: " + error);
        }
        // Approval state belongs to the main thread, so the request is handed over with runSync.
        if (!staged.isEmpty()) ctx().runSync(() -> requestApproval(staged));
    }

    /** Datei laden, validieren, staged in den Updates-Ordner, Backup unter old-jars. null = ok, sonst Grund. */
    private String stage(Checker checker, Checker.Target target, UpdateLogic.Source src, String platform,
                         File plugins, File updateFolder) {
        // Staging needs the current jar, for its file name, for the backup and as the target of
        // extension moves.
        File jar = target.jar();
        if (jar == null || !jar.isFile()) return "installierte Jar nicht gefunden";
        try {
            // Only GeyserMC and GitHub sources yield a download. GitHub matches the installed file
            // name, and GeyserMC uses the configured platform.
            UpdateLogic.Download d = switch (src.kind()) {
                case GEYSERMC -> checker.geyserDownload(src.id(), platform);
                case GITHUB -> checker.githubDownload(src.id(), jar.getName());
                // Modrinth and any other kind fall into the default branch and produce the "no
                // verifiable file" reason below.
                default -> null; // Modrinth: kein Auto-Update
            };
            // A null download becomes a readable reason. For GitHub it names the jar file name
            // that must be found with a SHA-256; otherwise it names the missing platform.
            if (d == null) return "keine verifizierbare Datei bei der Quelle ("
                    + UpdateLogic.kindName(src.kind()) + ", "
                    + (src.kind() == UpdateLogic.Kind.GITHUB
                    ? "Datei mit dem Namen " + jar.getName() + " und SHA-256 noetig"
                    : "Plattform " + platform + " fehlt") + ")";

            // Erweiterungen liegen nicht im Plugin-Ordner: Download im Datenordner parken und
            // erst kurz vor dem Neustart ersetzen. Plugins kommen regulaer ins Update-Verzeichnis,
            // Pruefung auf plugin.yml/paper-plugin.yml
            boolean extension = !jar.getAbsoluteFile().getParentFile().equals(plugins.getAbsoluteFile());
            // Backup name is the jar name without a case-insensitive ".jar", a dash and a
            // minute-resolution timestamp. Two stagings of one jar within the same minute write to
            // the same backup file and replace it.
            File backup = new File(ctx().dataFolder(), "old-jars/"
                    + jar.getName().replaceFirst("(?i)\\.jar$", "") + "-"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")) + ".jar");
            // If the folders cannot be created, the copy below throws. The catch block turns that
            // into the returned reason.
            backup.getParentFile().mkdirs();
            // The backup is written before the download, so it exists even when the download or
            // validation fails afterwards.
            Files.copy(jar.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // Plugins go into the server's update folder under the same file name, which the
            // server swaps in on its next start. Extensions wait in the addon's staging folder.
            File dest = extension ? new File(ctx().dataFolder(), "staging/" + jar.getName())
                    : new File(updateFolder, jar.getName());
            // Downloads with a 150,000,000-byte limit and requires the given yml entries in the
            // archive. It returns null on success or an error text, which becomes the staging
            // result.
            String error = checker.download(d, dest, 150_000_000L,
                    extension ? new String[]{"extension.yml"} : new String[]{"plugin.yml", "paper-plugin.yml"});
            if (error != null) return error;
            // Remembers staged file → live jar. restartNow performs the move, so a running
            // extension's jar is not replaced during play.
            if (extension) extMoves.put(dest, jar); // Ersetzen erst kurz vor dem Neustart
            return null;
        } catch (Exception e) {
            // Restores the interrupt flag. Every failure is returned as the exception's simple
            // class name plus its message instead of being thrown.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    // ---- Freigabe und Neustart (Discord-Zugriffe async, der Rest im Bukkit-Thread) ----

    /** Neustart geht nur, wenn eine Freigabe-Quelle eingerichtet ist. */
    private boolean approvalConfigured() {
        // Command and auto mode always count as configured, because they can fall back to /updates
        // approve. Channel and dm modes need a bot token and at least one valid approver, and
        // channel mode also needs a valid channel id.
        FileConfiguration cfg = ctx().config();
        if (approvalMode().equals(COMMAND_MARK) || approvalMode().equals("auto")) return true;
        if (cfg.getString("auto-update.approval.bot-token", "").isBlank()) return false;
        if (approvalMode().equals("channel")
                && !UpdateLogic.validDiscordId(cfg.getString("auto-update.approval.channel-id", "").trim())) return false;
        return !approvers().isEmpty();
    }

    /**
     * Normalizes the mode; any value other than channel, dm or command is treated as auto.
     */
    private String approvalMode() {
        String m = ctx().config().getString("auto-update.approval.mode", "auto").trim().toLowerCase(Locale.ROOT);
        return m.equals("channel") || m.equals("dm") || m.equals(COMMAND_MARK) ? m : "auto";
    }

    /**
     * Keeps only trimmed IDs that pass UpdateLogic.validDiscordId; invalid entries are silently
     * dropped.
     */
    private Set<String> approvers() {
        Set<String> out = new HashSet<>();
        for (String s : ctx().config().getStringList("auto-update.approval.approvers"))
            if (UpdateLogic.validDiscordId(s.trim())) out.add(s.trim());
        return out;
    }

    /** Fragt die Freigabe in Discord an (per Bot in den Kanal oder privat an jeden Freigeber). */
    private void requestApproval(List<String> staged) {
        // Nachgeladene Jars schliessen sich einem laufenden Neustart an: keine zweite Anfrage.
        if (restartAt != 0) {
            // Jars staged during a countdown join it with their names, and the restart time is
            // kept.
            scheduleRestart(staged);
            return;
        }
        // Without a usable approval path, the jars stay staged and only a warning is logged; no
        // request and no restart follow.
        if (!approvalConfigured()) {
            ctx().logger().warning("Updates geladen (" + String.join(", ", staged) + "), aber kein Neustart: "
                    + "auto-update.approval (bot-token, approvers, bei mode channel auch channel-id) ist nicht "
                    + "eingerichtet. Die Jars gelten beim naechsten Neustart von Hand.");
            return;
        }
        FileConfiguration cfg = ctx().config();
        String token = cfg.getString("auto-update.approval.bot-token", "").trim();
        String channel = cfg.getString("auto-update.approval.channel-id", "").trim();
        // Accumulates across calls, so the request text and later notes list every update waiting
        // for approval.
        pendingNames.addAll(staged);
        // While a request is open or still being sent, a second request is not posted; the
        // existing targets get a follow-up note instead.
        if (approvalMsg != null || approvalBusy) {
            ctx().runAsync(() -> noteAll(token, "\u2139\uFE0F Weitere Updates geladen: " + UpdateLogic.md(
                    String.join(", ", staged))));
            return;
        }
        // Set before the async send and cleared on the main thread when the send finishes, so
        // parallel calls see the request as in progress.
        approvalBusy = true;
        long restartDelay = Math.max(0, cfg.getLong("auto-update.restart-delay-minutes", 30));
        // Timeout is at least 24 hours when an at-time is set and at least 1 hour otherwise, so a
        // request can always reach the daily auto-approve time. Example: 12 configured with the
        // default at-time gives 24.
        long timeoutHours = Math.max(cfg.getString("auto-update.auto-approve.at-time", "02:00").isBlank() ? 1 : 24,
                cfg.getLong("auto-update.approval.timeout-hours", 12));
        // The names are joined here, on the calling thread, and the async task below only reads this copy.
        String names = String.join(", ", pendingNames);
        String msg = "\uD83D\uDD04 **Update bereit:** " + UpdateLogic.md(names) + "\n"
                + "Mit " + YES + " startet der Server nach " + restartDelay + " Minuten Vorwarnung neu, "
                + "mit " + NO + " nicht. Es zaehlen nur eingetragene Admins/Moderatoren. Ohne "
                + "Antwort verfaellt die Anfrage in " + timeoutHours + " Stunden.";
        // Mode and approvers are read on the calling thread, before the async task, and captured.
        String mode = approvalMode();
        Set<String> approvers = approvers();
        ctx().runAsync(() -> {
            List<String[]> targets = new ArrayList<>();
            Checker checker = new Checker(mc, false, "");
            // The bot is used in every mode except command, and only with a token.
            boolean tryBot = !mode.equals(COMMAND_MARK) && !token.isBlank();
            // The channel is tried first unless the mode is dm; an invalid channel id skips this
            // step silently.
            if (tryBot && !mode.equals("dm") && UpdateLogic.validDiscordId(channel))
                try {
                    targets.add(post(checker, token, channel, msg));
                } catch (Exception e) {
                    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                    ctx().logger().warning("Freigabe-Anfrage im Discord-Kanal fehlgeschlagen: " + e.getMessage()
                            + (mode.equals("auto") ? " Der Bot schreibt stattdessen jedem Freigeber privat." : ""));
                }
            // Private messages are a fallback: sent only when the channel post failed or was
            // skipped, and never in channel mode.
            if (tryBot && targets.isEmpty() && !mode.equals("channel"))
                for (String uid : approvers)
                    try {
                        // One private channel per approver is opened and gets its own message with
                        // reactions. A failure for one approver does not stop the others.
                        targets.add(post(checker, token, checker.openDm(token, uid), msg));
                    } catch (Exception e) {
                        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                        ctx().logger().warning("Private Freigabe-Anfrage an " + uid + " fehlgeschlagen: "
                                + e.getMessage());
                    }
            // In command or auto mode with no Discord message sent, approval falls back to the
            // console command. In channel or dm mode, the same situation means failure.
            boolean consoleOnly = targets.isEmpty() && (mode.equals(COMMAND_MARK) || mode.equals("auto"));
            // The "ready" webhook goes out only if a request actually exists, by message or by
            // command, and its text says which way to approve.
            if (!targets.isEmpty() || consoleOnly)
                postWebhook("ready", "\uD83D\uDD04 Update bereit",
                        UpdateLogic.md(names) + "\n" + (consoleOnly
                                ? "Freigabe im Spiel oder in der Konsole mit `/updates approve`."
                                : "Freigabe in Discord per Reaktion.") + " Der Server startet danach nach "
                                + restartDelay + " Minuten Vorwarnung neu.");
            if (consoleOnly)
                ctx().logger().info("Updates geladen (" + names + "). "
                        + "Freigabe fuer den Neustart mit /updates approve (Konsole oder im Spiel), "
                        + "ohne Antwort verfaellt sie in " + timeoutHours + " Stunden.");
            // Only the first message id is stored as the request marker. All targets are kept for
            // polling. null means nothing was sent.
            String id = consoleOnly ? COMMAND_MARK : targets.isEmpty() ? null : targets.get(0)[1];
            // The results are applied on the main thread, which frees approvalBusy in every case,
            // also on failure.
            ctx().runSync(() -> {
                approvalBusy = false;
                if (id == null) {
                    ctx().logger().warning("Freigabe-Anfrage konnte nirgends gesendet werden, kein "
                            + "Neustart. Neuer Versuch: /updates restart");
                    return;
                }
                approvalTargets = targets;
                approvalMsg = id;
                // Example: a 24-hour timeout gives an expiry 86,400,000 ms from now.
                approvalExpires = System.currentTimeMillis() + timeoutHours * 3600000L;
                ctx().logger().info("Freigabe fuer den Neustart in Discord angefragt ("
                        + String.join(", ", pendingNames) + ").");
            });
        });
    }

    /** Ereignis fuer den Webhook eingeschaltet? (discord.events, Standard: ready und restart) */
    private boolean eventOn(String event) {
        // Without a discord.events list, only "ready" and "restart" are on, so "found" and
        // "result" messages need to be listed explicitly.
        FileConfiguration cfg = ctx().config();
        List<String> list = cfg.isList("discord.events") ? cfg.getStringList("discord.events")
                : List.of("ready", "restart");
        for (String e : list) if (e.trim().equalsIgnoreCase(event)) return true;
        return false;
    }

    /** Hinweis per Discord-Webhook senden; vom Main-Thread aus asynchron. */
    private void postWebhook(String event, String title, String description) {
        // Nothing is sent without a URL or when the event is switched off.
        FileConfiguration cfg = ctx().config();
        String url = cfg.getString("discord.webhook-url", "").trim();
        if (url.isEmpty() || !eventOn(event)) return;
        String json = UpdateLogic.noticePayload(cfg.getString("discord.username", "Updates"), title,
                description, Instant.now());
        Runnable task = () -> {
            String e = new Checker(mc, false, "").sendWebhook(url, json);
            if (e != null) ctx().logger().warning("Discord-Webhook fehlgeschlagen: " + e);
        };
        // On the main thread the blocking send is moved off it; callers already on a background
        // thread send inline.
        if (Bukkit.isPrimaryThread()) ctx().runAsync(task); else task.run();
    }

    /** Postet Text + ✅ + ❌ in einen Kanal, liefert {kanal-id, nachricht-id}. */
    private static String[] post(Checker checker, String token, String channel, String msg) throws Exception {
        // Posts the text, then adds the yes and then the no reaction with a half-second pause
        // between them. The returned channel and message id pair is what polling reads reactions
        // from.
        String id = checker.postMessage(token, channel, msg);
        checker.react(token, channel, id, YES);
        Thread.sleep(500);
        checker.react(token, channel, id, NO);
        return new String[]{channel, id};
    }

    /**
     * Without bot targets, for example in command mode, the note goes to the webhook as a "result"
     * event instead.
     */
    private void noteAll(String token, String msg) {
        if (approvalTargets.isEmpty()) { postWebhook("result", "Updates", msg); return; }
        for (String[] t : approvalTargets)
            try {
                new Checker(mc, false, "").postMessage(token, t[0], msg);
            } catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                ctx().logger().warning("Discord-Nachricht fehlgeschlagen: " + e.getMessage());
            }
    }

    /** Liest Reaktionen auf die Anfrage und handelt im Bukkit-Thread. */
    private void pollApproval() {
        // Auto-approval is checked first on every poll, before the request's reactions are read.
        autoApprove();
        String mid = approvalMsg;
        // A command-only request has no reactions to read; all that is left is to let it expire
        // once no countdown is running.
        if (COMMAND_MARK.equals(mid)) {
            if (restartAt == 0 && System.currentTimeMillis() > approvalExpires) {
                approvalMsg = null;
                pendingNames.clear();
                ctx().logger().info("Freigabe-Anfrage abgelaufen, kein Neustart.");
                postWebhook("result", "\u231B Keine Freigabe",
                        "Die Anfrage ist abgelaufen. Kein Neustart. Neue Anfrage: /updates restart");
            }
            return;
        }
        // Nothing is polled without an open request or while the previous poll is still running.
        if (mid == null || !polling.compareAndSet(false, true)) return;
        String token = ctx().config().getString("auto-update.approval.bot-token", "").trim();
        Set<String> approvers = approvers();
        // The token, approvers and targets are captured on the calling thread, so the async task
        // is not affected by later changes to them.
        List<String[]> targets = approvalTargets;
        ctx().runAsync(() -> {
            try {
                Checker checker = new Checker(mc, false, "");
                Set<String> yes = new HashSet<>(), no = new HashSet<>();
                for (String[] t : targets) {
                    // Reactions from all messages are merged, so a vote in any channel or private
                    // message counts.
                    yes.addAll(checker.reactionUsers(token, t[0], t[1], YES));
                    no.addAll(checker.reactionUsers(token, t[0], t[1], NO));
                }
                // UpdateLogic.decide weighs the yes and no users against the approver list.
                UpdateLogic.Decision d = UpdateLogic.decide(approvers, yes, no);
                // Passes the message id this poll started with, so applyDecision can tell whether
                // the request was handled in the meantime.
                ctx().runSync(() -> applyDecision(mid, d, token));
            } catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                ctx().logger().warning("Freigabe in Discord nicht lesbar: " + e.getMessage());
            } finally {
                polling.set(false);
            }
        });
    }

    private void applyDecision(String mid, UpdateLogic.Decision d, String token) {
        // A decision for a request that was approved, cancelled or replaced in the meantime is
        // dropped.
        if (!mid.equals(approvalMsg)) return; // ueberholt (schon anderweitig entschieden)
        // Formats the deciding user as a Discord mention; an unknown user gives an empty string.
        String by = d.by() == null ? "" : "<@" + d.by() + ">";
        // approvalMsg stays set during the countdown after a yes, so a later no on the same
        // message still cancels a running countdown here.
        if (d.state().equals("DECLINED")) {
            boolean wasCountdown = restartAt != 0;
            restartAt = 0;
            announced.clear();
            approvalMsg = null;
            if (wasCountdown) broadcast("restart-cancelled", "names", String.join(", ", restartNames));
            ctx().logger().info("Neustart abgelehnt von Discord-Nutzer " + d.by()
                    + (wasCountdown ? " (Countdown abgebrochen)" : ""));
            pendingNames.clear();
            ctx().runAsync(() -> noteAll(token, "\u274C Abgelehnt von " + by
                    + (wasCountdown ? ", der Neustart-Countdown wurde abgebrochen." : ". Kein Neustart.")
                    + " Die geladenen Jars gelten beim naechsten Neustart. Neue Anfrage: /updates restart"));
        } else if (d.state().equals("APPROVED") && restartAt == 0) {
            // The pending names are taken over and cleared before scheduling, so they are not
            // reused by a later request.
            List<String> staged = new ArrayList<>(pendingNames);
            pendingNames.clear();
            ctx().logger().info("Neustart freigegeben von Discord-Nutzer " + d.by());
            scheduleRestart(staged);
            // This delay is only used in the note. scheduleRestart reads its own delay, including
            // any pending override.
            long restartDelay = Math.max(0, ctx().config().getLong("auto-update.restart-delay-minutes", 30));
            ctx().runAsync(() -> noteAll(token, "\u2705 Freigegeben von " + by + ". Der Server startet in "
                    + restartDelay + " Minuten neu. Mit " + NO + " (auf der Anfrage) laesst sich das noch stoppen."));
        } else if (restartAt == 0 && System.currentTimeMillis() > approvalExpires) {
            // An unanswered request expires only while no countdown is running.
            approvalMsg = null;
            pendingNames.clear();
            ctx().logger().info("Freigabe-Anfrage abgelaufen, kein Neustart.");
            ctx().runAsync(() -> noteAll(token, "\u231B Keine Freigabe, die Anfrage ist abgelaufen. "
                    + "Kein Neustart. Neue Anfrage: /updates restart"));
        }
    }

    /** Neustart mit Vorwarnung anmelden; neue Updates kommen bei laufendem Countdown dazu. */
    private void scheduleRestart(List<String> staged) {
        FileConfiguration cfg = ctx().config();
        // An override from doApprove applies exactly once and is reset right away. Otherwise the
        // configured delay is used, with a minimum of 0.
        long delayMin = delayOverrideMin >= 0 ? delayOverrideMin
                : Math.max(0, cfg.getLong("auto-update.restart-delay-minutes", 30));
        delayOverrideMin = -1;
        long delay = delayMin * 60;
        boolean first = restartAt == 0;
        // Only the first call sets the restart time. Later calls keep the existing time and just
        // add names.
        if (first) { restartAt = System.currentTimeMillis() + delay * 1000; announced.clear(); restartNames.clear(); }
        restartNames.addAll(staged);
        // Seconds left, rounded up. Example: 1,500 ms left gives (1,500 + 999) / 1,000 = 2.
        long left = Math.max(0, (restartAt - System.currentTimeMillis() + 999) / 1000);
        // bereits passierte Vorwarnstufen nicht mehr ansagen
        for (int t : announceList()) if (t >= left) announced.add(t);
        // Every scheduling or joining call announces the full name list in chat, in the log and by
        // webhook.
        String names = String.join(", ", restartNames);
        broadcast("restart-scheduled", "time", UpdateLogic.countdownText(left), "names", names);
        ctx().logger().info("Neustart in " + UpdateLogic.countdownText(left)
                + " wegen Updates: " + names);
        String url = cfg.getString("discord.webhook-url", "").trim();
        // Sent straight from here instead of through postWebhook, with the blocking send always
        // moved to an async task.
        if (!url.isEmpty() && eventOn("restart")) {
            String json = UpdateLogic.noticePayload(cfg.getString("discord.username", "Updates"),
                    "\uD83D\uDD04 Neustart wegen Updates", "Der Server startet in " + UpdateLogic.countdownText(left)
                            + " neu.\n" + UpdateLogic.md(names), Instant.now());
            ctx().runAsync(() -> {
                String e = new Checker(mc, false, "").sendWebhook(url, json);
                if (e != null) ctx().logger().warning("Discord-Webhook fehlgeschlagen: " + e);
            });
        }
    }

    /**
     * The configured minutes are turned into the second thresholds that tickRestart and
     * scheduleRestart compare against the seconds left.
     */
    private List<Integer> announceList() {
        List<Integer> raw = new ArrayList<>();
        for (int n : ctx().config().getIntegerList("auto-update.announce-at-minutes")) raw.add(n);
        return UpdateLogic.announceSeconds(raw);
    }

    // ---- Neustart-Countdown (laeuft im Bukkit-Thread) ----

    private void tickRestart() {
        // Runs every second even without a countdown, so metadata is removed again after a cancel.
        markRestart();
        if (restartAt == 0) return;

        // While players are online, the restart can happen no earlier than stagedAt plus
        // min-delay. Example: staged at T with 30 minutes gives T + 1,800,000 ms. With an empty
        // server this limit is 0.
        long earliest = stagedAt > 0 && !Bukkit.getOnlinePlayers().isEmpty()
                ? stagedAt + Math.max(0, ctx().config().getLong("auto-update.min-delay-minutes", 30)) * 60000L : 0;
        // If staging something new moved the earliest time past the planned time, the countdown
        // moves back. Thresholds are then reset and the new time is announced.
        if (earliest > restartAt) {
            restartAt = earliest;
            announced.clear();
            long movedLeft = Math.max(0, (restartAt - System.currentTimeMillis() + 999) / 1000);
            for (int t : announceList()) if (t >= movedLeft) announced.add(t);
            broadcast("restart-scheduled", "time", UpdateLogic.countdownText(movedLeft),
                    "names", String.join(", ", restartNames));
        }

        long left = Math.max(0, (restartAt - System.currentTimeMillis() + 999) / 1000);
        // At zero seconds the restart runs on this tick.
        if (left == 0) { restartNow(); return; }
        boolean note = false;
        // Set.add is true only on a threshold's first crossing. Several thresholds crossed in one
        // tick still lead to a single broadcast.
        for (int t : announceList()) if (left <= t && announced.add(t)) note = true;
        if (note) broadcast("restart-countdown", "time", UpdateLogic.countdownText(left),
                "names", String.join(", ", restartNames));
    }

    /** Geplanten Neustart als Spieler-Metadata fuer GalveDor-Core setzen bzw. entfernen. */
    private void markRestart() {
        // The core plugin found by name owns the metadata; without it, nothing is set.
        Plugin core = Bukkit.getPluginManager().getPlugin("GalveDor-Core");
        if (core == null) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Refreshed for every online player each second, so players who joined later get the
            // restart time too.
            if (restartAt != 0)
                p.setMetadata("awd.restart.at", new FixedMetadataValue(core, restartAt));
            else if (p.hasMetadata("awd.restart.at"))
                p.removeMetadata("awd.restart.at", core);
        }
    }

    /**
     * State is cleared first, so the next tick finds no countdown and cannot start the restart
     * again.
     */
    private void restartNow() {
        restartAt = 0;
        approvalMsg = null;
        // Erweiterungs-Downloads jetzt an ihren Platz verschieben
        for (var m : extMoves.entrySet()) {
            try {
                // Moves each staged extension over its live jar. A failed move is only logged and
                // does not stop the restart.
                Files.move(m.getKey().toPath(), m.getValue().toPath(), StandardCopyOption.REPLACE_EXISTING);
                ctx().logger().info("Erweiterung ersetzt: " + m.getValue().getName());
            } catch (Exception e) {
                ctx().logger().warning("Erweiterung " + m.getValue().getName()
                        + " konnte nicht ersetzt werden: " + e.getMessage());
            }
        }
        // Cleared after the attempts, failed ones included, so they are not retried later.
        extMoves.clear();
        broadcast("restart-now", "names", String.join(", ", restartNames));
        ctx().logger().info("Neustart wegen Updates: " + String.join(", ", restartNames));
        FileConfiguration cfg = ctx().config();
        // restart-mode: webhook asks an external panel, stop shuts down, and anything else
        // dispatches the console "restart" command and shuts down if that dispatch returns false.
        String mode = cfg.getString("auto-update.restart-mode", "restart").trim();
        if (mode.equalsIgnoreCase("webhook")) {
            // Panel-Hook: das Panel startet den Server neu.
            String url = cfg.getString("auto-update.restart-webhook.url", "").trim();
            String token = cfg.getString("auto-update.restart-webhook.token", "").trim();
            String body = cfg.getString("auto-update.restart-webhook.body",
                    "{\"Payload\":\"awd-updates-restart\"}");
            // With fallback stop, a failed panel call shuts the server down instead of leaving it
            // running.
            boolean stopOnFail = cfg.getString("auto-update.restart-webhook.fallback", "none")
                    .equalsIgnoreCase("stop");
            // Without a URL there is no restart at all; the moved extensions and staged plugins
            // take effect at the next manual start.
            if (url.isEmpty()) {
                ctx().logger().warning("restart-mode webhook, aber auto-update.restart-webhook.url ist "
                        + "leer: kein Neustart. Die Jars gelten beim naechsten Neustart von Hand.");
                return;
            }
            // The HTTP call runs async; a needed shutdown is sent back to the main thread.
            ctx().runAsync(() -> {
                String e = new Checker(mc, false, "").postJson(url, token, body);
                if (e == null) { ctx().logger().info("Neustart-Webhook ausgeloest, das Panel startet den Server neu."); return; }
                ctx().logger().warning("Neustart-Webhook fehlgeschlagen: " + e + (stopOnFail
                        ? " Der Server faehrt stattdessen herunter." : " Kein Neustart, die Jars gelten beim "
                        + "naechsten Neustart von Hand."));
                if (stopOnFail) ctx().runSync(Bukkit::shutdown);
            });
        } else if ("stop".equalsIgnoreCase(mode)) Bukkit.shutdown();
        else if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "restart")) Bukkit.shutdown();
    }

    /** /updates approve: Neustart im Spiel oder aus der Konsole freigeben. */
    private void approveNow(CommandSender sender) {
        // Refused while a countdown runs, and when nothing is pending or staged.
        if (restartAt != 0) { say(sender, "restart-already"); return; }
        if (pendingNames.isEmpty() && staged.isEmpty()) { say(sender, "restart-no-updates"); return; }
        String who = sender.getName();
        ctx().logger().info("Neustart freigegeben per Befehl von " + who);
        doApprove("Freigegeben von " + who + " im Spiel/in der Konsole", -1);
        say(sender, "approved", "name", who);
    }

    /** Neustart jetzt freigeben und die Anfrage beantworten; liefert die Verzoegerung in Minuten. */
    private long doApprove(String reason, long forcedMin) {
        // Uses the pending names, or the names of all staged plugins when no request is open, for
        // example for a command approval without a request.
        List<String> names = new ArrayList<>(pendingNames.isEmpty() ? staged.keySet() : pendingNames);
        String token = ctx().config().getString("auto-update.approval.bot-token", "").trim();
        pendingNames.clear();
        FileConfiguration cfg = ctx().config();
        // A forced value from the at-time path wins over the configured delay.
        long configured = forcedMin >= 0 ? forcedMin
                : Math.max(0, cfg.getLong("auto-update.restart-delay-minutes", 30));
        // UpdateLogic.effectiveDelayMinutes combines the configured delay with whether players are
        // online, the time since staging, the minimum delay and the empty-server settings.
        long delayMin = UpdateLogic.effectiveDelayMinutes(configured, !Bukkit.getOnlinePlayers().isEmpty(),
                System.currentTimeMillis(), stagedAt,
                Math.max(0, cfg.getLong("auto-update.min-delay-minutes", 30)),
                cfg.getLong("auto-update.auto-approve.empty-delay-minutes", 1),
                cfg.getBoolean("auto-update.auto-approve.when-empty", true));
        List<String[]> targets = approvalTargets;
        // Passed to scheduleRestart through the field, which consumes and resets it.
        delayOverrideMin = delayMin;
        scheduleRestart(names);
        // Clearing it marks the request as answered, so polling and auto-approval stop.
        approvalMsg = null;
        ctx().runAsync(() -> {
            String note = "\u2705 " + reason + ". Der Server startet in " + delayMin
                    + " Minuten neu. Abbrechen mit /updates cancel.";
            // Without bot targets the confirmation goes out as a "result" webhook.
            if (targets.isEmpty()) postWebhook("result", "\u2705 Freigegeben", note);
            else for (String[] t : targets)
                try {
                    new Checker(mc, false, "").postMessage(token, t[0], note);
                } catch (Exception e) {
                    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                    ctx().logger().warning("Discord-Nachricht fehlgeschlagen: " + e.getMessage());
                }
        });
        // Returns the minutes actually used.
        return delayMin;
    }

    /** Offene Anfrage automatisch freigeben: ohne Spieler online sofort, sonst zur eingestellten Uhrzeit. */
    private void autoApprove() {
        // Acts only on an open, fully sent request with pending names and no running countdown.
        if (approvalMsg == null || restartAt != 0 || approvalBusy || pendingNames.isEmpty()) return;
        FileConfiguration cfg = ctx().config();
        // An empty server approves right away, without waiting for the at-time.
        if (cfg.getBoolean("auto-update.auto-approve.when-empty", true)
                && Bukkit.getOnlinePlayers().isEmpty()) {
            ctx().logger().info("Neustart automatisch freigegeben: keine Spieler online.");
            doApprove("Automatisch freigegeben (keine Spieler online)", -1);
            return;
        }
        String at = cfg.getString("auto-update.auto-approve.at-time", "02:00").trim();
        // An empty at-time switches off time-based approval.
        if (at.isEmpty()) return;
        try {
            LocalTime target = LocalTime.parse(at);
            ZoneId zone = ZoneId.of(cfg.getString("auto-update.auto-approve.timezone", "Europe/Berlin"));
            // The restart delay used here is at least 1 minute.
            long effectiveDelay = Math.max(1, cfg.getLong("auto-update.restart-delay-minutes", 30));
            // UpdateLogic.autoDelayMinutes returns a negative value while it is not yet time,
            // otherwise the minutes to pass on as the forced delay.
            long forced = UpdateLogic.autoDelayMinutes(LocalDateTime.now(zone), target, effectiveDelay);
            if (forced >= 0) {
                ctx().logger().info("Neustart automatisch freigegeben: spaetestens um " + at + " Uhr.");
                doApprove("Automatisch freigegeben (Neustart spaetestens um " + at + " Uhr)", forced);
            }
        } catch (DateTimeException e) {
            if (!autoApproveWarned) {
                autoApproveWarned = true;
                ctx().logger().warning("auto-update.auto-approve.at-time/timezone ungueltig (HH:mm, "
                        + "z. B. 02:00): " + e.getMessage());
            }
        }
    }

    private void cancelRestart(CommandSender sender) {
        // Answers restart-none only when there is neither a countdown nor an open request.
        if (restartAt == 0 && approvalMsg == null) { say(sender, "restart-none"); return; }
        restartAt = 0;
        approvalMsg = null;
        pendingNames.clear();
        announced.clear();
        // Players get the cancel broadcast and the sender gets a reply. Staged jars stay in place
        // and still apply on the next start.
        broadcast("restart-cancelled", "names", String.join(", ", restartNames));
        say(sender, "restart-cancelled", "names", String.join(", ", restartNames));
    }

    /**
     * Messages come from messages.<key>; an empty text switches that broadcast off. {prefix} is
     * filled in first, then each name/value pair, and & color codes are translated.
     */
    private void broadcast(String key, String... args) {
        String msg = ctx().config().getString("messages." + key, "");
        if (msg.isEmpty()) return;
        msg = msg.replace("{prefix}", ctx().config().getString("messages.prefix", ""));
        // Arguments come in name/value pairs; an odd trailing argument is ignored, and null values
        // become empty.
        for (int i = 0; i + 1 < args.length; i += 2)
            msg = msg.replace("{" + args[i] + "}", args[i + 1] == null ? "" : args[i + 1]);
        Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', msg));
    }

    /**
     * Builds an ERROR row for an automatically checked plugin that was not found, with the source
     * and download link to show.
     */
    private static UpdateLogic.Result notFound(String name, String source, String url) {
        return new UpdateLogic.Result(name, UpdateLogic.Status.ERROR, "", "", source, url,
                "nicht installiert oder unter anderem Namen geladen (Name wie in /plugins bzw. extension.yml)", null);
    }

    /**
     * Lowercase name, the key used by the targets map and every name set.
     */
    private static String key(Checker.Target t) {
        return t.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the first of the given names present in the map, so the order of the names decides
     * the preference.
     */
    private static Checker.Target find(Map<String, Checker.Target> map, String... names) {
        for (String n : names) {
            Checker.Target t = map.get(n.toLowerCase(Locale.ROOT));
            if (t != null) return t;
        }
        return null;
    }

    /** plugin.yml/paper-plugin.yml jeder Jar lesen: Plugin-Name → Datei. */
    private static Map<String, File> pluginJars(File pluginsFolder) {
        // A missing or unreadable plugins folder gives an empty map, so every target is checked
        // without a jar.
        Map<String, File> jars = new HashMap<>();
        File[] files = pluginsFolder == null ? null : pluginsFolder
                .listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (files == null) return jars;
        for (File f : files) {
            // paper-plugin.yml is read before plugin.yml when a jar contains both.
            YamlConfiguration yaml = readYaml(f, "paper-plugin.yml", "plugin.yml");
            String name = yaml == null ? null : yaml.getString("name");
            if (name != null && !name.isBlank())
                jars.putIfAbsent(name.toLowerCase(Locale.ROOT), f);
        }
        return jars;
    }

    /** GeyserMC-Erweiterungen aus dem Extensions-Ordner (name + version aus extension.yml). */
    private static List<Checker.Target> geyserExtensions(File folder) {
        List<Checker.Target> out = new ArrayList<>();
        // listFiles returns null for a missing folder, which gives an empty list.
        File[] files = folder.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (files == null) return out;
        for (File f : files) {
            YamlConfiguration yaml = readYaml(f, "extension.yml");
            // Jars without extension.yml are not treated as extensions.
            if (yaml == null) continue;
            // Name comes from "name", then "id", then the file name without .jar.
            String name = yaml.getString("name", yaml.getString("id", ""));
            if (name.isBlank()) name = f.getName().replaceFirst("(?i)\\.jar$", "");
            // Extensions carry no build number.
            out.add(new Checker.Target(name, yaml.getString("version", ""), f, null));
        }
        return out;
    }

    /** Erste der genannten Yaml-Dateien aus der Jar lesen, sonst null. */
    private static YamlConfiguration readYaml(File jar, String... entries) {
        // Returns the first of the given entries that exists; any read or parse error is swallowed
        // and gives null.
        try (ZipFile zip = new ZipFile(jar)) {
            for (String e : entries) {
                ZipEntry entry = zip.getEntry(e);
                if (entry == null) continue;
                try (Reader r = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                    return YamlConfiguration.loadConfiguration(r);
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    // ---- Ankuendigen ----

    private void announce(List<UpdateLogic.Result> results) {
        FileConfiguration cfg = ctx().config();
        // remind-after-hours of 0 means a version is reported once and never again.
        long remindMs = Math.max(0, cfg.getLong("discord.remind-after-hours", 0)) * 3_600_000L;
        long now = System.currentTimeMillis();

        // Gemeldete Versionen lesen, neue herausfiltern, Version+Zeit speichern
        List<UpdateLogic.Result> fresh = new ArrayList<>();
        // Serializes reading and rewriting of notified.yml between concurrent calls.
        synchronized (this) {
            YamlConfiguration known = YamlConfiguration.loadConfiguration(stateFile);
            for (UpdateLogic.Result r : results) {
                if (!r.update()) continue;
                // Dots would split the YAML path, so they are replaced in the state key.
                String key = r.name().replace('.', '_'); // '.' steuert sonst die YAML-Pfade
                boolean sameVersion = r.latest().equals(known.getString(key + ".version"));
                long at = known.getLong(key + ".at", 0);
                // Skips a version already reported unless the reminder time has passed. Example:
                // remind 24h and reported 10h ago, skipped; reported 30h ago, reported again.
                if (sameVersion && (remindMs == 0 || now - at < remindMs)) continue;
                fresh.add(r);
                known.set(key + ".version", r.latest());
                known.set(key + ".at", now);
            }
            // Returning here also skips the player notice, because nothing is new.
            if (fresh.isEmpty()) return;
            for (UpdateLogic.Result r : fresh)
                ctx().logger().info("Update verfuegbar: " + r.name() + " " + r.installed()
                        + " -> " + r.latest() + " (" + r.url() + ")");

            // gespeichert wird nur, wenn der Webhook durchging
            String url = cfg.getString("discord.webhook-url", "").trim();
            // Defaults to true, so the state is saved whenever no webhook is involved.
            boolean persisted = true;
            if (!url.isEmpty() && eventOn("found")) {
                Checker checker = new Checker(mc, false, "");
                for (String payload : UpdateLogic.webhookPayloads(fresh,
                        cfg.getString("discord.username", "Updates"), cfg.getString("discord.mention", ""),
                        "Paper " + mc, Instant.now())) {
                    // Stops at the first failed payload and skips saving, so the next check
                    // reports all of these versions again.
                    String err = checker.sendWebhook(url, payload);
                    if (err != null) {
                        persisted = false;
                        ctx().logger().warning("Discord-Webhook fehlgeschlagen: " + err);
                        break;
                    }
                }
            }
            if (persisted) try {
                known.save(stateFile);
            } catch (Exception e) {
                ctx().logger().warning("notified.yml nicht speicherbar: " + e.getMessage());
            }
        }

        // Online-Spieler mit Berechtigung sofort informieren
        List<String> names = new ArrayList<>();
        // Names are copied on this thread; the player notice runs on the main thread.
        for (UpdateLogic.Result r : fresh) names.add(r.name());
        ctx().runSync(() -> {
            for (Player p : Bukkit.getOnlinePlayers())
                if (p.hasPermission("awd.updates.notify"))
                    say(p, "join", "count", String.valueOf(names.size()), "names", String.join(", ", names));
        });
    }

    /** Beim Joinen einblenden, welche Plugins veraltet sind. */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Uses the last published results; no check is started by a join.
        if (!ctx().config().getBoolean("ingame.notify-on-join", true)) return;
        Player p = e.getPlayer();
        if (!p.hasPermission("awd.updates.notify")) return;
        List<String> names = new ArrayList<>();
        for (UpdateLogic.Result r : results) if (r.update()) names.add(r.name());
        if (names.isEmpty()) return;
        // Waits 60 ticks and checks the player is still online before sending.
        ctx().runLater(60L, () -> {
            if (p.isOnline())
                say(p, "join", "count", String.valueOf(names.size()), "names", String.join(", ", names));
        });
    }

    // ---- Befehle ---- //

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // No argument means "list". German aliases map to the same actions.
        String sub = args.length == 0 ? "list" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "check", "pruefen" -> startCheck(sender);
            case "list", "liste" -> {
                if (lastCheck == null) { say(sender, "none-yet"); break; }
                printResults(sender);
            }
            case "approve", "freigeben" -> approveNow(sender);
            case "restart" -> {
                // restart only makes a new request when jars are staged, none is open or being
                // sent, and approval is configured.
                if (staged.isEmpty()) { say(sender, "restart-no-updates"); break; }
                if (restartAt != 0 || approvalMsg != null || approvalBusy)
                    { say(sender, "restart-already"); break; }
                if (!approvalConfigured()) { say(sender, "approval-missing"); break; }
                // All staged plugin names go into the request.
                requestApproval(new ArrayList<>(staged.keySet()));
                say(sender, "approval-requested");
            }
            case "cancel", "abbrechen", "deny", "ablehnen" -> cancelRestart(sender);
            // Sends the test payload async and reports the result to the sender on the main
            // thread.
            case "test" -> {
                String url = ctx().config().getString("discord.webhook-url", "").trim();
                if (url.isEmpty()) { say(sender, "no-webhook"); break; }
                String json = UpdateLogic.testPayload(ctx().config().getString("discord.username", "Updates"),
                        "Paper " + mc, Instant.now());
                ctx().runAsync(() -> {
                    String err = new Checker(mc, false, "").sendWebhook(url, json);
                    ctx().runSync(() -> {
                        if (err == null) say(sender, "test-sent");
                        else say(sender, "test-failed", "error", err);
                    });
                });
            }
            default -> say(sender, "usage");
        }
        // Always true, so Bukkit never shows its own usage text.
        return true;
    }

    private void printResults(CommandSender s) {
        List<UpdateLogic.Result> list = results;
        long ok = list.stream().filter(r -> r.status() == UpdateLogic.Status.CURRENT).count();
        // Counts non-current rows whose update() is true; every other non-current row counts as a
        // problem.
        long upd = list.stream().filter(r -> r.status() != UpdateLogic.Status.CURRENT && r.update()).count();
        long rest = list.size() - ok - upd;
        // An active countdown is shown above the header with the remaining time rounded up to
        // whole seconds.
        if (restartAt != 0)
            say(s, "restart-pending", "time",
                    UpdateLogic.countdownText(Math.max(0, (restartAt - System.currentTimeMillis() + 999) / 1000)),
                    "names", String.join(", ", restartNames));
        say(s, "header", "time", lastCheck == null ? "-" : TIME.format(lastCheck),
                "mc", mc, "ok", String.valueOf(ok), "updates", String.valueOf(upd), "problems", String.valueOf(rest));
        // Problem rows include errors and missing builds and show their note.
        for (UpdateLogic.Result r : list) switch (r.status()) {
            case UPDATE -> say(s, "line-update", "name", r.name(),
                    "installed", nz(r.installed()), "latest", r.latest(), "source", r.sourceName());
            case CURRENT -> say(s, "line-ok", "name", r.name(), "installed", nz(r.installed()));
            default -> say(s, "line-problem", "name", r.name(), "note", nz(r.note()));
        }
    }

    /**
     * Replaces null or blank text with "?" for display.
     */
    private static String nz(String s) {
        return s == null || s.isBlank() ? "?" : s;
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command c, String label, String[] args) {
        List<String> out = new ArrayList<>();
        // Suggests only the first argument, filtered by case-insensitive prefix.
        if (args.length == 1) for (String o : new String[]{"check", "list", "test", "cancel", "restart"})
            if (o.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(o);
        return out;
    }

    /**
     * Same template handling as broadcast, but sent only to the one recipient.
     */
    private void say(CommandSender to, String key, String... args) {
        String msg = ctx().config().getString("messages." + key, "");
        if (msg.isEmpty()) return;
        msg = msg.replace("{prefix}", ctx().config().getString("messages.prefix", ""));
        for (int i = 0; i + 1 < args.length; i += 2)
            msg = msg.replace("{" + args[i] + "}", args[i + 1] == null ? "" : args[i + 1]);
        to.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
    }
}
