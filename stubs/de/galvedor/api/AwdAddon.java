/* Stand-in for the core plugin's API (not part of the addon, never packaged): the base class of an addon. */
package de.galvedor.api;

public abstract class AwdAddon {
    /** Handed in by the core plugin before onEnable. */
    AddonContext context;

    public AddonContext ctx() { return context; }

    public abstract void onEnable();

    /** Called by the core plugin at shutdown. */
    public void onDisable() {}
}
