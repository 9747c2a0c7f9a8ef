/* Stand-in for the Bukkit/Paper API (not part of the addon, never packaged): a loaded plugin, its name and its meta. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

public class Plugin {
    private final String name;
    private final PluginMeta meta;

    public Plugin(String name, String version) {
        this.name = name;
        this.meta = () -> version;
    }

    public String getName() { return name; }

    public PluginMeta getPluginMeta() { return meta; }
}
