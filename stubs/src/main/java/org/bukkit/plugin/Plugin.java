// Stand-in for the Bukkit API, for building and trying WELimits without a Bukkit server: not the real Bukkit.
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {
    File getDataFolder();
}
