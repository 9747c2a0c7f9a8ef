/*
 * Stand-in for the Bukkit/Paper API (not part of the addon, never packaged): what a plugin's paper-plugin.yml or
 * plugin.yml declares.
 */
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
