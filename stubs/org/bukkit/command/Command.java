/* Stand-in for the Bukkit/Paper API (not part of the addon, never packaged): a command as the executor receives it. */
package org.bukkit.command;

public record Command(String name) {}
