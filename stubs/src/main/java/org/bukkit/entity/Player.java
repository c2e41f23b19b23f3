// Stand-in for the Bukkit API, for building and trying WELimits without a Bukkit server: not the real Bukkit.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;

public interface Player {
    String getName();

    UUID getUniqueId();

    World getWorld();

    void chat(String msg);
}
