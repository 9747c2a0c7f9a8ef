/* Stand-in for the Bukkit/Paper API (not part of the addon, never packaged): marks a class with event handlers. */
package org.bukkit.event;

public interface Listener {}
