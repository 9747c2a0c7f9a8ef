/* Stand-in for the Bukkit/Paper API (not part of the addon, never packaged): the server's list of loaded plugins. */
package org.bukkit.plugin;

import java.util.List;

public final class PluginManager {
    private final List<Plugin> plugins;

    public PluginManager(List<Plugin> plugins) { this.plugins = plugins; }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }
}
