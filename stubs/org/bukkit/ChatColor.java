/* Stand-in for the Bukkit/Paper API (not part of the addon, never packaged): the colour code translation only. */
package org.bukkit;

public final class ChatColor {
    private ChatColor() {}

    /** Turns the alternate code character before a colour or format code into the section sign. */
    public static String translateAlternateColorCodes(char alt, String text) {
        return text.replaceAll("\\Q" + alt + "\\E(?=[0-9A-FK-ORXa-fk-orx])", "\u00A7");
    }
}
