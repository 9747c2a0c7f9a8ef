/* Stand-in for the Bukkit/Paper API (not part of the addon, never packaged): a metadata value owned by a plugin. */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public record FixedMetadataValue(Plugin owningPlugin, Object value) {}
