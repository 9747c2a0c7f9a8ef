/* Stand-in for the core plugin's API (not part of the addon, never packaged): what an addon reaches the server by. */
package de.galvedor.api;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;

/** Delays and periods are in server ticks of 1/20 s. */
public interface AddonContext {
    FileConfiguration config();

    File dataFolder();

    Logger logger();

    void registerPermission(String name, boolean byDefault);

    void registerCommand(String name, String permission, CommandExecutor executor, String... aliases);

    void registerListener(Listener listener);

    void runTimer(long delayTicks, long periodTicks, Runnable task);

    void runLater(long delayTicks, Runnable task);

    void runSync(Runnable task);

    void runAsync(Runnable task);
}
