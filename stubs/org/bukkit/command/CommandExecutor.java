/* Stand-in for the Bukkit/Paper API (not part of the addon, never packaged): runs a registered command. */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
