/* Stand-in for the Bukkit/Paper API (not part of the addon, never packaged): completes a registered command. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
