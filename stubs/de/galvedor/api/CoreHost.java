/*
 * Stand-in (not part of the addon, never packaged): the short example of the core plugin's part. It is the plugin
 * GalveDor-Core on the stand-in server, gives one addon its data folder, config and logger, checks a command's
 * permission, calls @EventHandler methods, runs timers and tasks, and at shutdown stops them and calls onDisable.
 */
package de.galvedor.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import standin.ConsoleServer;

public final class CoreHost extends Plugin implements AddonContext {
    private final ConsoleServer server;
    private final AwdAddon addon;
    private final File dataFolder;
    private final FileConfiguration config;
    private final Logger logger;
    private final List<Runnable> cancels = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Addon-async");
        t.setDaemon(true);
        return t;
    });

    /** Enables the addon at once; its config.yml is copied from the addon's bundled one on first start. */
    public CoreHost(ConsoleServer server, AwdAddon addon) throws IOException {
        super("GalveDor-Core", "1.0");
        this.server = server;
        this.addon = addon;
        String name = addon.getClass().getSimpleName().replaceFirst("Addon$", "");
        dataFolder = new File(server.pluginsFolder, "GalveDor-Core/" + name);
        File file = new File(dataFolder, "config.yml");
        if (!file.isFile()) try (InputStream in = addon.getClass().getResourceAsStream("/config.yml")) {
            dataFolder.mkdirs();
            if (in != null) Files.copy(in, file.toPath());
        }
        config = YamlConfiguration.loadConfiguration(file);
        logger = Logger.getLogger(name);
        server.plugins.add(this);
        server.shutdownHooks.add(this::disable);
        addon.context = this;
        addon.onEnable();
        logger.info("Addon " + name + " aktiviert.");
    }

    private void disable() {
        cancels.forEach(Runnable::run);
        addon.onDisable();
        async.shutdown();
        logger.info("Addon deaktiviert.");
    }

    @Override public FileConfiguration config() { return config; }

    @Override public File dataFolder() { return dataFolder; }

    @Override public Logger logger() { return logger; }

    /** A permission given by default is given to every player that joins. */
    @Override
    public void registerPermission(String name, boolean byDefault) {
        if (byDefault) server.defaultPermissions.add(name);
    }

    @Override
    public void registerCommand(String name, String permission, CommandExecutor executor, String... aliases) {
        CommandExecutor guarded = (sender, command, label, args) -> {
            if (sender.hasPermission(permission)) return executor.onCommand(sender, command, label, args);
            sender.sendMessage("Dafuer fehlt dir die Berechtigung.");
            return true;
        };
        List<String> names = new ArrayList<>(List.of(aliases));
        names.add(name);
        for (String n : names) {
            server.commands.put(n.toLowerCase(Locale.ROOT), guarded);
            if (executor instanceof TabCompleter t) server.completers.put(n.toLowerCase(Locale.ROOT), t);
        }
    }

    @Override
    public void registerListener(Listener listener) {
        for (Method m : listener.getClass().getMethods())
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1)
                server.events.add(event -> {
                    if (!m.getParameterTypes()[0].isInstance(event)) return;
                    try {
                        m.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        logger.log(Level.WARNING, "Ereignis " + m.getName() + " fehlgeschlagen", e);
                    }
                });
    }

    @Override
    public void runTimer(long delayTicks, long periodTicks, Runnable task) {
        cancels.add(server.schedule(delayTicks, periodTicks, task));
    }

    @Override
    public void runLater(long delayTicks, Runnable task) { cancels.add(server.schedule(delayTicks, 0, task)); }

    @Override
    public void runSync(Runnable task) { server.schedule(0, 0, task); }

    @Override
    public void runAsync(Runnable task) { async.execute(task); }
}
