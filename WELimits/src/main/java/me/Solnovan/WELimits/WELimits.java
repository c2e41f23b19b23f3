/*
 * Sets each player's WorldEdit block limit from per-group values in config.yml, finding the
 * player's group in the data files of PermissionsEx or, failing that, GroupManager. onEnable loads
 * the config and picks the permissions source, then registers the join and world-change listeners
 * only if a source was found. Each event calls setLimit, which looks up the group, skips groups in
 * the Ignore list, and otherwise grants worldedit.limit by console command, makes the player chat
 * "//limit N" and revokes the permission again. The MultiWorld flag decides whether the world name
 * or "default" picks the limit.
 */
package me.Solnovan.WELimits;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class WELimits extends JavaPlugin implements Listener
{
	private YamlConfiguration config;
	private YamlConfiguration permissionsConfig;
	private Logger log = Logger.getLogger("Minecraft");
	/**
	 * Stays true unless LoadConfig falls back to GroupManager; setLimit uses it to choose
	 * name-keyed lookups and manuaddp/manudelp over UUID-keyed lookups and pex commands.
	 */
	private boolean Pex = true;
	/**
	 * Cleared by LoadConfig when neither permissions plugin is installed, which stops onEnable
	 * from scheduling start.
	 */
	private boolean Started = true;
	/**
	 * False unless AllowMultiWorldConfig is true in config.yml.
	 */
	private boolean MultiWorld;
	
	@Override
	public void onEnable(){
		LoadConfig();
		if(Started){
			// Listeners are registered 10 ticks after enable, and only if LoadConfig found a
			// permissions plugin, so no event reaches setLimit while permissionsConfig is unset.
			Bukkit.getScheduler().runTaskLater(this, new Runnable(){
				@Override
				public void run(){
					start();
				}
			}, 10L);
		}
	}
	
	public void start(){
		Bukkit.getConsoleSender().sendMessage("[WELimits]: Registering Events");
		Bukkit.getServer().getPluginManager().registerEvents(this, this);
	}
	
	public void LoadConfig(){
		File configFile = new File(this.getDataFolder(), "config.yml");
		config = YamlConfiguration.loadConfiguration(configFile);

		// The file is loaded before this check, so defaults are only written and saved when no
		// config.yml exists yet; an existing file is never changed.
		if (!configFile.exists()){
			// no config yet, create new one
			config.set("AllowMultiWorldConfig",  false);
			
			config.set("Groups.moderator.default",    100000);
			config.set("Groups.moderator.world",      100000);
			config.set("Groups.moderator.world_nether",  100000);
			// The literal 00000 stores 0, so moderators in world_the_end get a limit of 0.
			config.set("Groups.moderator.world_the_end", 00000);
			
			config.set("Groups.admin.default",    200000);
			config.set("Groups.admin.world",      200000);
			config.set("Groups.admin.world_nether",  200000);
			config.set("Groups.admin.world_the_end", 2000);

			config.set("Groups.owner.default",    300000);
			
			// contains in setLimit is case-sensitive, which is why both "Default" and "default"
			// are listed.
			ArrayList<String> ignored = new ArrayList<String>(); 
			ignored.add("guest");
			ignored.add("member");
			ignored.add("Default");
			ignored.add("default");
			config.set("Ignore", ignored);

			
			try {
				config.save(configFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		//Setup multiworld
		try{
			// getBoolean gives false for a missing key, so MultiWorld then stays false.
			if(config.getBoolean("AllowMultiWorldConfig") == true){
				MultiWorld = true;
				log.info("[WELimits]: Multiworld Enabled");
				}	
		}catch(NullPointerException error){
			MultiWorld = false;
			log.info("[WELimits]: Multiworld disabled (Not defined in config.yml)");
		}
		
		//Hook into PEX or GM
		// PermissionsEx is tried first.
		try{
			// getPlugin returns null when the plugin is absent, so the next line throws
			// NullPointerException and control moves to the GroupManager attempt.
			Plugin pex = Bukkit.getServer().getPluginManager().getPlugin("PermissionsEx");
			File pexFile = new File(pex.getDataFolder(), "permissions.yml");
			permissionsConfig = YamlConfiguration.loadConfiguration(pexFile);
			log.info("[WELimits]: Hooked into PermissionsEx!");
		}catch(NullPointerException e){
	        try{
				Plugin groupManager = Bukkit.getServer().getPluginManager().getPlugin("GroupManager");
				// Only the users.yml of the "world" folder is read, so groups set for other worlds
				// in GroupManager are not seen.
				String path = groupManager.getDataFolder().toPath().toString()+"/worlds/world";
				File usersFile = new File(path, "users.yml");
				permissionsConfig = YamlConfiguration.loadConfiguration(usersFile);
				log.info("[WELimits]: Hooked into GroupManager!");
				Pex = false;
	        }catch(NullPointerException err){
				log.severe("[WELimits]: You do not have PermissionsEx or GroupManager installed");
				Started = false;
				log.severe("[WELimits]: Plugin disabled for performance optimization");
	        }
		}
	}
	
	@EventHandler(priority = EventPriority.NORMAL)
	private void PlayerChangedWorld(PlayerChangedWorldEvent event){
		if(MultiWorld){
			// The world name is read after the change, so the limit follows the destination world.
			setLimit(event.getPlayer(), event.getPlayer().getWorld().getName());
		}
	}
	
	@EventHandler(priority = EventPriority.NORMAL)
	private void onPlayerJoin(PlayerJoinEvent event){
		if(MultiWorld){
			setLimit(event.getPlayer(), event.getPlayer().getWorld().getName());
		}
		if(!MultiWorld){
			// Without multiworld every player uses the group's "default" key, and per-world keys
			// are ignored.
			setLimit(event.getPlayer(), "default");
		}
	}
	
	private void setLimit(Player player, String world){
		String group = "";
		if(Pex == false){
			try{
				// GroupManager users are keyed by player name with a single group value; a missing
				// entry makes toString throw and the limit is left unset.
				group = permissionsConfig.get("users."+player.getName()+".group").toString();
			}catch(NullPointerException e){
				e.printStackTrace();
				Bukkit.getConsoleSender().sendMessage("Error getting players group");
				return;
			}
		}else{
			@SuppressWarnings("unchecked")
			ArrayList<String> playergroups = (ArrayList) permissionsConfig.get("users."+player.getUniqueId()+".group");
			try{
				group = playergroups.get(0).toString();
			}catch(NullPointerException e){
				Bukkit.getConsoleSender().sendMessage("Error getting players group");
				return;
			}
		}
		List<String> ignorelist = (List) config.get("Ignore");
		// Ignored groups get no command and no limit change at all.
		if(!ignorelist.contains(group)){
			if(Pex == false){
				String command = "manuaddp "+player.getName()+" worldedit.limit";
				Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command);
				
				// a missing value stays null so the unboxing below falls through to the fallback
				try{
					// For group admin in world_the_end this yields 2000 and the player chats
					// "//limit 2000"; for owner in world there is no key, so the >= comparison
					// throws and the default of 300000 is used. A negative value sets nothing and
					// skips the fallback.
					Integer blocklimit = config.contains("Groups."+group+"."+world) ? config.getInt("Groups."+group+"."+world) : null;
					if(blocklimit >= 0){
						player.chat("//limit " + blocklimit);
						log.info("[WELimits]: Set player limit to "+ group + "'s setting which is " + blocklimit);
					}
				}catch(NullPointerException e){
					log.info("[WELimits]: the group "+group+", does not have a value defined for "+world+", using the default");
					try{
						Integer blocklimit = config.contains("Groups."+group+".default") ? config.getInt("Groups."+group+".default") : null;
						if(blocklimit >= 0){
							player.chat("//limit " + blocklimit);
							log.info("[WELimits]: Set player limit to default's setting which is " + blocklimit);
						}
					}catch(NullPointerException err){
						log.severe("[WELimits]: the group "+group+" doesn't have a default defined and does not have a setting for the world they are in.");
						log.info("[WELimits]: setting their limit to 0 for safety");
						// Reached only when both the world key and the default key are missing for
						// the group.
						player.chat("//limit 0");
					}
				}
				
				// Runs after every outcome above, so the temporary permission is always removed.
				command = "manudelp "+player.getName()+" worldedit.limit";
				Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command);
			}else{
				// Same grant, set, revoke sequence as the GroupManager branch, through pex
				// commands.
				// The player is granted worldedit.limit just long enough to run "//limit" as
				// themselves, then it is removed again, so the grant and the revoke must stay around
				// the chat call.
				String command = "pex user "+player.getName()+" add worldedit.limit";
				Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command);
				
				try{
					Integer blocklimit = config.contains("Groups."+group+"."+world) ? config.getInt("Groups."+group+"."+world) : null;
					if(blocklimit >= 0){
						player.chat("//limit " + blocklimit);
						log.info("[WELimits]: Set player limit to "+ group + "'s setting which is " + blocklimit);
					}
				}catch(NullPointerException e){	
					try{
						// Same fallback as the GroupManager branch: the group's default value,
						// then 0 if that is missing too.
						Integer blocklimit = config.contains("Groups."+group+".default") ? config.getInt("Groups."+group+".default") : null;
						if(blocklimit >= 0){
							player.chat("//limit " + blocklimit);
							log.info("[WELimits]: Set player limit to default's setting which is " + blocklimit);
						}
					}catch(NullPointerException err){
						log.info("[WELimits]: the group "+group+" doesn't have a default defined and does not have an amount for the world they are in.");
						log.info("[WELimits]: setting their limit to 0 for safety");
						player.chat("//limit 0");
					}
				}
				command = "pex user "+player.getName()+" remove worldedit.limit";
				Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command);
			}
		}
	}
}
