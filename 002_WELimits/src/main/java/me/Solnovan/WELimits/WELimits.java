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

/**
 * Bukkit plugin that sets each joining or world-changing player's WorldEdit block limit from the
 * per-group values in config.yml, reading the player's group from the PermissionsEx or
 * GroupManager user file.
 */
public class WELimits extends JavaPlugin implements Listener{

	private YamlConfiguration config;
	private YamlConfiguration PEXconfig;
	private Logger log = Logger.getLogger("Minecraft");
	/**
	 * True means PermissionsEx is in use, and false means GroupManager.
	 */
	private boolean Pex = true;
	private boolean Started = true;
	private boolean MultiWorld;
	
	public void onEnable(){
		LoadConfig();
		if (Started){
			Bukkit.getServer().getPluginManager().registerEvents(this, this); 
		}
	}
	
	public void LoadConfig(){
		File configFile = new File(getDataFolder(), "config.yml");
		config = YamlConfiguration.loadConfiguration(configFile);
    	// Defaults are written only when config.yml is absent, and an existing file is never
    	// merged with them.
    	if (!configFile.exists()){
    		config.set("AllowMultiWorldConfig", false);
    		config.set("Groups.moderator.default", 100000);
    		config.set("Groups.moderator.world", 100000);
    		config.set("Groups.moderator.world_nether", 100000);
    		config.set("Groups.moderator.world_the_end", 0);
    		config.set("Groups.admin.default", 200000);
    		config.set("Groups.admin.world", 200000);
    		config.set("Groups.admin.world_nether", 200000);
    		config.set("Groups.admin.world_the_end", 2000);
    		config.set("Groups.owner.default", 300000);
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
    	try{
    		if (config.getBoolean("AllowMultiWorldConfig")){
    			MultiWorld = true;
    			log.info("[WELimits]: Multiworld Enabled");
    		}
    	}catch (NullPointerException error){
    		MultiWorld = false;
    		log.info("[WELimits]: Multiworld disabled (Not defined in config.yml)");
    	}
    	// PermissionsEx is tried first. A missing plugin surfaces as a NullPointerException from
    	// getDataFolder, which triggers the GroupManager attempt.
    	try{
    		Plugin pex = Bukkit.getServer().getPluginManager().getPlugin("PermissionsEx");
        	File pexFile = new File(pex.getDataFolder(),"permissions.yml");
        	PEXconfig = YamlConfiguration.loadConfiguration(pexFile);
        	log.info("[WELimits]: Hooked into PermissionsEx!");
    	}catch (NullPointerException e){
    		try{
    			Plugin pex = Bukkit.getServer().getPluginManager().getPlugin("GroupManager");
    			// Only the users.yml of the world named "world" is read, so GroupManager groups
    			// are the same in every world.
    			String path = pex.getDataFolder().toPath().toString()+"/worlds/world";
        		File pexFile = new File(path, "users.yml");
        		PEXconfig = YamlConfiguration.loadConfiguration(pexFile);
        		log.info("[WELimits]: Hooked into GroupManager!");
        		Pex = false;
    		}catch (NullPointerException e2){
    			log.severe("[WELimits]: You do not have PermissionsEx or GroupManager installed");
    			// With neither plugin present, the listener is never registered and no limits are
    			// set.
    			Started = false;
    		}
    	}
	}
	
	@EventHandler(priority= EventPriority.NORMAL)
    private void PlayerChangedWorld(PlayerChangedWorldEvent event) {
		// World changes only matter when per-world values are enabled.
		if (MultiWorld){ 
			setLimit(event.getPlayer(),event.getPlayer().getWorld().getName());
		}
	}
	@EventHandler(priority= EventPriority.NORMAL)
	private void onPlayerLogin(PlayerJoinEvent event) {
		if(MultiWorld){
			setLimit(event.getPlayer(),event.getPlayer().getWorld().getName());
		}
		// Without multiworld, every player gets their group's "default" value regardless of world.
		if (!MultiWorld){
			setLimit(event.getPlayer(),"default");
		}
	}
	
	private void setLimit(Player player, String world){
		String group = "";
		if(!Pex){
			try{
				group = PEXconfig.get("users."+player.getName()+".group").toString();
			}
			catch(NullPointerException e){
				return;
			}
		}else{
			@SuppressWarnings("unchecked")
			ArrayList<String> playergroups = (ArrayList<String>) PEXconfig.get("users."+player.getName()+".group");
        	try{
        		group = playergroups.get(0).toString();
        	}catch (NullPointerException e){
        		return;
        	}
		}
		
		// Players in an ignored group, or with no group entry at all, are left untouched.
		List<String> ignorelist = (List<String>) config.get("Ignore");
		if(ignorelist.contains(group)){
			return;
		}
		
		// GroupManager stores one group name per user, while PermissionsEx stores a list and only
		// its first entry is used.
		if (!Pex){
			String command = "manuaddp "+player.getName()+" worldedit.limit";
			Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),command);
			try{
				// falls back to the group's default when the world has no entry
				Integer blocklimit = config.getInt("Groups."+group+"."+world, config.getInt("Groups."+group+".default"));
				// A limit of 0, as world_the_end has for moderator by default, skips the command,
				// leaving whatever limit the player already had.
				if (blocklimit > 0){
					player.chat("//limit "+blocklimit);
				}
			}
			catch (NullPointerException e){
				try{
					Integer blocklimit = config.getInt("Groups."+group+".default");
					if (blocklimit > 0){
						player.chat("//limit "+blocklimit);}
				}catch (NullPointerException e2){
					log.info("[WELimits]: the group "+group+" doesn't have a default defined and does not have an amount for the world they are in.");
				}
			}
			command = "manudelp "+player.getName()+" worldedit.limit";
			Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),command);
		}else{
			// The player is granted worldedit.limit just long enough to run "//limit" as
			// themselves, then it is removed again, so the grant and the revoke must stay around
			// the chat call.
			String command = "pex user "+player.getName()+" add worldedit.limit";
			Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),command);
			try{
				// falls back to the group's default when the world has no entry
				Integer blocklimit = config.getInt("Groups."+group+"."+world, config.getInt("Groups."+group+".default"));
				if (blocklimit > 0){
					player.chat("//limit "+blocklimit);
				}
			}
			catch (NullPointerException e){
				try{
					Integer blocklimit = config.getInt("Groups."+group+".default");
					if (blocklimit > 0){
						player.chat("//limit "+blocklimit);
					}
				}catch (NullPointerException e2){
					log.info("[WELimits]: the group "+group+" doesn't have a default defined and does not have an amount for the world they are in.");
				}
			}
			command = "pex user "+player.getName()+" remove worldedit.limit";
			Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),command);
		}
	}
}
