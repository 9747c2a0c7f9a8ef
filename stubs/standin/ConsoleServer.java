/*
 * Stand-in (not part of the addon, never packaged): a plain console server in place of Paper. Its main thread ticks
 * 20 times a second; plugins are read from plugins/*.jar; console lines run as commands of CONSOLE, and
 * "join NAME [PERMISSION...]", "quit NAME", "tab LINE" and "stop" play the players and the client. Tests use it
 * in-process: construct it on a folder, then tick, dispatch and read what senders received.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import de.galvedor.api.CoreHost;
import de.galvedor.updates.UpdatesAddon;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class ConsoleServer {
    public final String minecraftVersion = System.getProperty("minecraft.version", "1.21.4");
    public final File pluginsFolder;
    public final File updateFolder;
    public final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    public final PluginManager pluginManager = new PluginManager(plugins);
    /** Touched on the main thread only. */
    public final Map<String, Player> online = new LinkedHashMap<>();
    public final CommandSender console = new CommandSender("CONSOLE", null);
    public final Map<String, CommandExecutor> commands = new ConcurrentHashMap<>();
    public final Map<String, TabCompleter> completers = new ConcurrentHashMap<>();
    public final List<Consumer<Object>> events = new CopyOnWriteArrayList<>();
    public final List<Runnable> shutdownHooks = new CopyOnWriteArrayList<>();
    public final Set<String> defaultPermissions = ConcurrentHashMap.newKeySet();
    /** The thread that constructs the server is its main thread. */
    public final Thread mainThread = Thread.currentThread();
    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private volatile long tick;
    private volatile boolean running = true;

    private static final class Task {
        final Runnable run;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Runnable run, long period, long due) {
            this.run = run;
            this.period = period;
            this.due = due;
        }
    }

    public ConsoleServer(File folder) {
        pluginsFolder = new File(folder, "plugins");
        updateFolder = new File(pluginsFolder, "update");
        File[] jars = pluginsFolder.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars != null) Arrays.sort(jars);
        for (File jar : jars == null ? new File[0] : jars) {
            try (ZipFile zip = new ZipFile(jar)) {
                ZipEntry e = zip.getEntry("paper-plugin.yml");
                if (e == null) e = zip.getEntry("plugin.yml");
                if (e == null) continue;
                YamlConfiguration yml = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(zip.getInputStream(e), StandardCharsets.UTF_8));
                // Only the name and version are read from the descriptor; the jar's classes are
                // never loaded or enabled, unlike Paper, which loads and enables each plugin it
                // finds.
                plugins.add(new Plugin(yml.getString("name", jar.getName()), yml.getString("version", "")));
            } catch (Exception e) {
                System.out.println("Plugin " + jar.getName() + " nicht lesbar: " + e);
            }
        }
        Bukkit.setServer(this);
    }

    public boolean isRunning() { return running; }

    /** Runs the task on the main thread after delay ticks (at least the next one), then every period ticks if > 0. */
    public Runnable schedule(long delay, long period, Runnable run) {
        Task t = new Task(run, period, tick + Math.max(1, delay));
        added.add(t);
        return () -> t.cancelled = true;
    }

    /** Runs n ticks at once; call it on the main thread. */
    public void tick(int n) {
        for (int i = 0; i < n && running; i++) {
            tick++;
            for (Task t; (t = added.poll()) != null; ) tasks.add(t);
            for (Task t : new ArrayList<>(tasks)) {
                if (t.cancelled || t.due > tick) continue;
                if (t.period > 0) t.due += t.period; else t.cancelled = true;
                try {
                    t.run.run();
                } catch (Throwable e) {
                    System.out.println("Aufgabe fehlgeschlagen: " + e);
                }
            }
            tasks.removeIf(t -> t.cancelled);
        }
    }

    /** A console line: a player's join or quit, a completion, or a command of the console. */
    public void console(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "join" -> join(w[1], Arrays.copyOfRange(w, 2, w.length));
                // Quitting only drops the player from the online map and no quit event reaches the
                // listeners, unlike Paper, which fires PlayerQuitEvent.
                case "quit" -> online.remove(w[1]);
                case "tab" -> System.out.println(complete(console, line.replaceFirst("^\\s*\\S+\\s+", "")));
                default -> { if (!dispatchCommand(console, line)) System.out.println("Unbekannter Befehl: " + w[0]); }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("join NAME [BERECHTIGUNG...] | quit NAME | tab ZEILE | stop | Befehl");
        }
    }

    public Player join(String name, String... permissions) {
        Set<String> granted = ConcurrentHashMap.newKeySet();
        granted.addAll(List.of(permissions));
        granted.addAll(defaultPermissions);
        Player p = new Player(name, granted);
        online.put(name, p);
        for (Consumer<Object> e : events) e.accept(new PlayerJoinEvent(p));
        return p;
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] w = line.trim().replaceFirst("^/", "").split("\\s+");
        if (w[0].equalsIgnoreCase("stop")) { stop(); return true; }
        // Only the bare lower-case name is looked up, so aliases and prefixed forms such as
        // plugin:name are not resolved, unlike Bukkit's command map.
        CommandExecutor e = commands.get(w[0].toLowerCase(Locale.ROOT));
        return e != null && e.onCommand(sender, new Command(w[0]), w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    /** Completes a command line; a trailing space asks for the next argument. */
    public List<String> complete(CommandSender sender, String line) {
        String[] w = line.replaceFirst("^/", "").split(" ", -1);
        TabCompleter t = completers.get(w[0].toLowerCase(Locale.ROOT));
        return t == null ? List.of() : t.onTabComplete(sender, new Command(w[0]), w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    public int broadcast(String message) {
        for (Player p : online.values()) p.sendMessage(message);
        console.sendMessage(message);
        return online.size();
    }

    public void stop() {
        if (!running) return;
        running = false;
        System.out.println("Server wird gestoppt.");
        shutdownHooks.forEach(Runnable::run);
    }

    /** The start: the services stand-in, this server on the working directory, and the core plugin with the addon. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] %3$s: %5$s%6$s%n");
        Services services = new Services(new File("services"), Integer.getInteger("services.port", 8765));
        services.pointCheckerHere(false);
        System.out.println("Dienste-Stand-in auf " + services.base());
        ConsoleServer server = new ConsoleServer(new File("."));
        new CoreHost(server, new UpdatesAddon());
        Queue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) input.add(l);
            } catch (Exception ignored) { }
        }, "Konsole");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Server bereit (Minecraft " + server.minecraftVersion + "), " + server.plugins.size()
                + " Plugins. Befehle: join NAME [BERECHTIGUNG...] | quit NAME | tab ZEILE | stop | updates ...");
        while (server.running) {
            long start = System.nanoTime();
            server.tick(1);
            for (String l; server.running && (l = input.poll()) != null; ) server.console(l);
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
        services.stop();
        System.exit(0);
    }
}
