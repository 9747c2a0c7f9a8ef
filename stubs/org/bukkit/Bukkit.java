/*
 * Stand-in for the Bukkit/Paper API (not part of the addon, never packaged): the static facade, handing on to the
 * stand-in console server.
 */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import standin.ConsoleServer;

public final class Bukkit {
    private static volatile ConsoleServer server;

    private Bukkit() {}

    /**
     * Here the call replaces any earlier server, unlike Bukkit, whose setServer throws once a
     * server is already set.
     */
    public static void setServer(ConsoleServer s) { server = s; }

    public static String getMinecraftVersion() { return server.minecraftVersion; }

    public static PluginManager getPluginManager() { return server.pluginManager; }

    public static File getPluginsFolder() { return server.pluginsFolder; }

    public static File getUpdateFolderFile() { return server.updateFolder; }

    public static boolean isPrimaryThread() { return Thread.currentThread() == server.mainThread; }

    public static Collection<? extends Player> getOnlinePlayers() { return List.copyOf(server.online.values()); }

    public static int broadcastMessage(String message) { return server.broadcast(message); }

    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }

    public static CommandSender getConsoleSender() { return server.console; }

    public static void shutdown() { server.stop(); }
}
