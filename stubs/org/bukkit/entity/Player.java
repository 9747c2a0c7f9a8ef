/*
 * Stand-in for the Bukkit/Paper API (not part of the addon, never packaged): an online player of the stand-in
 * server with the permissions it joined with.
 */
package org.bukkit.entity;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;

public class Player extends CommandSender {
    private final Map<String, FixedMetadataValue> metadata = new ConcurrentHashMap<>();

    public Player(String name, Set<String> permissions) { super(name, permissions); }

    public boolean isOnline() { return Bukkit.getOnlinePlayers().contains(this); }

    public void setMetadata(String key, FixedMetadataValue value) { metadata.put(key, value); }

    public boolean hasMetadata(String key) { return metadata.containsKey(key); }

    public void removeMetadata(String key, Plugin owner) { metadata.remove(key); }
}
