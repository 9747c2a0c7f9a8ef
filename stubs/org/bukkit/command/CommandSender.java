/*
 * Stand-in for the Bukkit/Paper API (not part of the addon, never packaged): a sender keeps and prints what it
 * receives; null permissions stand for every permission (the console).
 */
package org.bukkit.command;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandSender {
    private final String name;
    private final Set<String> permissions;
    /** What the sender received, colour codes removed, so that a person or a test can read it. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public CommandSender(String name, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public String getName() { return name; }

    public boolean hasPermission(String permission) { return permissions == null || permissions.contains(permission); }

    public void sendMessage(String message) {
        String plain = message.replaceAll("\u00A7.", "");
        received.add(plain);
        System.out.println("[" + name + "] " + plain);
    }
}
