/* Stand-in for the Bukkit/Paper API (not part of the addon, never packaged): a configuration that comes from a file. */
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    protected FileConfiguration(Map<String, Object> map) { super(map); }
}
