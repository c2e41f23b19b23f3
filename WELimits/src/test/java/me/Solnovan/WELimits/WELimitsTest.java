package me.Solnovan.WELimits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the module's built plugin as its host does: loaded by its plugin.yml into the stand-in server. */
class WELimitsTest
{
	@TempDir
	File dir;
	private StandInServer server;

	private void start(String... listed) throws Exception{
		server = new StandInServer(dir);
		for(String name : listed){
			server.list(name);
		}
		server.load(new File("target/classes"));
		server.enable();
	}

	private void write(String path, String text) throws IOException{
		File file = new File(dir, "plugins/" + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private void pexGroup(String player, String group) throws IOException{
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8));
		write("PermissionsEx/permissions.yml", "users:\n  " + id + ":\n    group:\n    - " + group + "\n");
	}

	/** The commands and chats since the last call. */
	private List<String> sent(){
		List<String> lines = new ArrayList<String>(server.getLog());
		server.getLog().clear();
		return lines;
	}

	@Test
	void firstEnableWritesTheDefaults() throws Exception{
		start("PermissionsEx");
		YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dir, "plugins/WELimits/config.yml"));
		assertFalse(config.getBoolean("AllowMultiWorldConfig"));
		assertEquals(100000, config.getInt("Groups.moderator.world_nether"));
		assertEquals(0, config.getInt("Groups.moderator.world_the_end"));
		assertEquals(200000, config.getInt("Groups.admin.default"));
		assertEquals(2000, config.getInt("Groups.admin.world_the_end"));
		assertEquals(300000, config.getInt("Groups.owner.default"));
		assertEquals(Arrays.asList("guest", "member", "Default", "default"), config.get("Ignore"));
	}

	@Test
	void permissionsExJoinAfterTenTicksGrantsSetsAndRevokes() throws Exception{
		pexGroup("Steve", "admin");
		start("PermissionsEx");
		server.tick(9);
		server.join("Steve", "world");
		assertEquals(Arrays.asList(), sent());
		server.tick(1);
		server.join("Steve", "world_the_end");
		assertEquals(Arrays.asList("console: pex user Steve add worldedit.limit", "Steve: //limit 200000",
				"console: pex user Steve remove worldedit.limit"), sent());
		server.changeWorld("Steve", "world_the_end");
		assertEquals(Arrays.asList(), sent());
	}

	@Test
	void groupManagerOnlyWhenPermissionsExIsAbsent() throws Exception{
		write("GroupManager/worlds/world/users.yml", "users:\n  Alex:\n    group: moderator\n");
		start("GroupManager");
		server.tick(10);
		server.join("Alex", "world");
		assertEquals(Arrays.asList("console: manuaddp Alex worldedit.limit", "Alex: //limit 100000",
				"console: manudelp Alex worldedit.limit"), sent());
		server.join("Nobody", "world");
		assertEquals(Arrays.asList(), sent());

		pexGroup("Alex", "owner");
		start("PermissionsEx", "GroupManager");
		server.tick(10);
		server.join("Alex", "world");
		assertEquals(Arrays.asList("console: pex user Alex add worldedit.limit", "Alex: //limit 300000",
				"console: pex user Alex remove worldedit.limit"), sent());
	}

	@Test
	void withNeitherPluginTheJoinGivesNothing() throws Exception{
		start();
		server.tick(20);
		server.join("Steve", "world");
		assertEquals(Arrays.asList(), sent());
	}

	@Test
	void multiWorldUsesTheWorldThenTheDefaultThenZero() throws Exception{
		String config = "AllowMultiWorldConfig: true\nGroups:\n  admin:\n    default: 500\n    world_nether: 50\n"
				+ "    world_the_end: -1\n  builder:\n    world: 10\nIgnore: []\n";
		write("WELimits/config.yml", config);
		pexGroup("Steve", "admin");
		start("PermissionsEx");
		server.tick(10);
		server.join("Steve", "world_nether");
		server.changeWorld("Steve", "mining");
		server.changeWorld("Steve", "world_the_end");
		assertEquals(Arrays.asList("console: pex user Steve add worldedit.limit", "Steve: //limit 50",
				"console: pex user Steve remove worldedit.limit",
				"console: pex user Steve add worldedit.limit", "Steve: //limit 500",
				"console: pex user Steve remove worldedit.limit",
				"console: pex user Steve add worldedit.limit", "console: pex user Steve remove worldedit.limit"), sent());
		pexGroup("Steve", "builder");
		start("PermissionsEx");
		server.tick(10);
		server.join("Steve", "mining");
		assertEquals("Steve: //limit 0", sent().get(1));
		assertEquals(config, new String(Files.readAllBytes(new File(dir, "plugins/WELimits/config.yml").toPath()),
				StandardCharsets.UTF_8));
	}

	@Test
	void ignoredGroupAndMissingGroupGetNoCommand() throws Exception{
		pexGroup("Guest", "member");
		start("PermissionsEx");
		server.tick(10);
		server.join("Guest", "world");
		server.join("Stranger", "world");
		assertEquals(Arrays.asList(), sent());
	}
}
