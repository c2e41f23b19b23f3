// Stand-in for the Bukkit API, for building and trying WELimits without a Bukkit server: not the real Bukkit.
package org.bukkit.event;

public interface Listener {
}
