// Stand-in for the Bukkit API, for building and trying WELimits without a Bukkit server: not the real Bukkit.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.plugin.Plugin;

/** A plugin's main class; the server that loads it sets its data folder. */
public abstract class JavaPlugin implements Plugin {
    private File dataFolder;

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    public void onEnable() {
    }
}
