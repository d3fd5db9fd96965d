/*
 * Each test starts from cleared static state, one online player "Steve" and a freshly enabled
 * Main. Main's static maps, the event handler lists and Bukkit's static server outlive a single
 * test, so setup clears or replaces them before anything loads. Tests then act through real Bukkit
 * objects: events, commands and the captured timer task. They assert on four things: Main's static
 * fields, log lines captured from the server logger, sounds and messages verified on player mocks,
 * and chat packets read back by reflection from mocked connections. Where exact stamina costs
 * matter, the Events listener's random source is swapped for one that always rolls the top of its
 * range.
 */
package com.cyrelio.shilds.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.floatThat;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.PlayerConnection;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;
import org.mockito.invocation.Invocation;
import org.objenesis.ObjenesisStd;

/**
 * Runs the plug-in as the server joins it: Main is enabled on a mocked CraftBukkit 1.8.8 server,
 * events go through its plugin manager, commands through its command map, and the regeneration
 * timer is the task that Main handed to the scheduler.
 */
public class ShieldsTest {

	/**
	 * A fresh directory per test serves as the plug-in's data folder, so the config.yml that
	 * enable writes never carries over.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds one "LEVEL message" string per record published to the server logger; tests compare
	 * whole strings.
	 */
	private final List<String> log = new ArrayList<String>();
	/**
	 * Returned live by getOnlinePlayers, so players added after enable are still seen by the
	 * regeneration timer.
	 */
	private final List<Player> online = new ArrayList<Player>();
	/**
	 * Only records what Main schedules; nothing runs until timer() captures the task and a test
	 * calls it.
	 */
	private final BukkitScheduler scheduler = mock(CraftScheduler.class);
	private Server server;
	private SimpleCommandMap commands;
	private Main main;

	@Before
	public void enable() throws Exception {
		// Static maps survive between tests in one JVM; without clearing, stamina or cooldowns
		// from an earlier test would leak in.
		Main.shildmana.clear();
		Main.shildreg.clear();
		// Leaves exactly one join listener after load, which events() and the listener count in
		// the first test rely on.
		HandlerList.unregisterAll();
		serve(mock(CraftServer.class));
		// doReturn sidesteps the generic return type of getOnlinePlayers, which thenReturn would
		// not accept a List<Player> for.
		doReturn(online).when(server).getOnlinePlayers();
		// Steve is online before enable runs, so enable gives him the 50 the first test expects.
		online.add(player("Steve"));
		main = load();
	}

	/**
	 * Wires a server mock to a real plugin manager and command map; it can run twice in one test,
	 * replacing both.
	 */
	private void serve(Server server) throws Exception {
		Logger logger = Logger.getAnonymousLogger();
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getLevel() + " " + record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		this.server = server;
		commands = new SimpleCommandMap(server);
		when(server.getLogger()).thenReturn(logger);
		// A real manager, so callEvent reaches listeners Main registers through it.
		when(server.getPluginManager()).thenReturn(new SimplePluginManager(server, commands));
		when(server.getScheduler()).thenReturn(scheduler);
		// Answered from the command map so Main's lookups find the commands load registered from
		// plugin.yml.
		when(server.getPluginCommand(anyString())).thenAnswer(call -> commands.getCommand(call.getArgument(0)));
		// Set reflectively because Bukkit.setServer refuses a second server in the same JVM.
		Field bukkit = Bukkit.class.getDeclaredField("server");
		bukkit.setAccessible(true);
		bukkit.set(null, server);
	}

	/** Loads and enables Main the way the server does, past the class loader it can't have here. */
	private Main load() throws Exception {
		// Skips Main's constructors, since JavaPlugin's constructor rejects a plug-in not loaded
		// by the plug-in class loader.
		Main plugin = new ObjenesisStd().newInstance(Main.class);
		Method init = JavaPlugin.class.getDeclaredMethod("init", PluginLoader.class, Server.class,
				PluginDescriptionFile.class, File.class, File.class, ClassLoader.class);
		init.setAccessible(true);
		// Name and commands come from plugin.yml on the classpath; the plug-in file is null since
		// there is no jar.
		init.invoke(plugin, new JavaPluginLoader(server), server,
				new PluginDescriptionFile(Main.class.getResourceAsStream("/plugin.yml")), folder.getRoot(), null,
				Main.class.getClassLoader());
		// Registered before enabling so onEnable can find the commands it sets executors on.
		commands.registerAll(plugin.getName(), PluginCommandYamlParser.parse(plugin));
		Method setEnabled = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
		setEnabled.setAccessible(true);
		// setEnabled(true) runs onEnable directly; the plug-in manager never lists this plug-in.
		setEnabled.invoke(plugin, true);
		return plugin;
	}

	/**
	 * Each player gets its own mocked connection so sent packets are recorded as calls on it.
	 * Unstubbed queries return false or null: not blocking, no permission, not op, no item.
	 */
	private CraftPlayer player(String name) {
		CraftPlayer player = mock(CraftPlayer.class);
		EntityPlayer handle = mock(EntityPlayer.class);
		handle.playerConnection = mock(PlayerConnection.class);
		when(player.getHandle()).thenReturn(handle);
		when(player.getName()).thenReturn(name);
		return player;
	}

	/**
	 * Sets up a player who is blocking, holds the given sword and has the block permission.
	 */
	private CraftPlayer blocking(String name, Material sword) {
		CraftPlayer player = player(name);
		when(player.isBlocking()).thenReturn(true);
		when(player.getItemInHand()).thenReturn(new ItemStack(sword));
		when(player.hasPermission("shields.user.block")).thenReturn(true);
		return player;
	}

	/**
	 * Goes through the plug-in manager so Main's listener sees the event; callers read isCancelled
	 * and stamina afterwards.
	 */
	private EntityDamageByEntityEvent hit(Entity damager, Player target, double damage) {
		EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, target, DamageCause.ENTITY_ATTACK, damage);
		server.getPluginManager().callEvent(event);
		return event;
	}

	/**
	 * Unboxes, so a name with no entry throws; tests check absence with get directly.
	 */
	private static int mana(String name) {
		return Main.shildmana.get(name);
	}

	/** The texts of the action-bar packets that reached this connection, each checked to be chat type 2. */
	private static List<String> bar(Object connection) throws Exception {
		// List order follows send order, since invocations come back in the order they were made.
		List<String> texts = new ArrayList<String>();
		for (Invocation call : mockingDetails(connection).getInvocations()) {
			Object component = null;
			for (Field field : call.getArgument(0).getClass().getDeclaredFields()) {
				field.setAccessible(true);
				if (field.getType() == byte.class) {
					// The chat type is the packet's only byte field, so every recorded packet must
					// be type 2.
					assertEquals((byte) 2, field.get(call.getArgument(0)));
				} else if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
					// Any other instance field is taken as the component; if there are several,
					// the last one read wins.
					component = field.get(call.getArgument(0));
				}
			}
			for (Field field : component.getClass().getDeclaredFields()) {
				// The message is read from the component's own String fields.
				if (field.getType() == String.class) {
					field.setAccessible(true);
					texts.add((String) field.get(component));
				}
			}
		}
		return texts;
	}

	private static List<String> bar(Player player) throws Exception {
		// Only for v1_8_R3 players; other versions pass their connection to the overload.
		return bar(((CraftPlayer) player).getHandle().playerConnection);
	}

	private Events events() {
		// Index 0 is Main's Events because setup unregistered every earlier listener.
		return (Events) PlayerJoinEvent.getHandlerList().getRegisteredListeners()[0].getListener();
	}

	/** Makes every random stamina cost and pitch the highest one. */
	private void highestRolls() {
		// nextInt(n) returns n - 1, the top of each range: a player's damage-2 hit, normally 3 to
		// 7, then costs the blocker exactly 7.
		events().ran = new Random() {
			public int nextInt(int bound) {
				return bound - 1;
			}
		};
	}

	private Runnable timer() {
		ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
		// 40 ticks for both delay and period; verify also fails unless the task was scheduled
		// exactly once. Calling timer() again returns the same task.
		verify(scheduler).scheduleSyncRepeatingTask(eq(main), task.capture(), eq(40L), eq(40L));
		return task.getValue();
	}

	// The jobs

	@Test
	public void enablePicksTheServersActionbarAndRegistersItsParts() {
		assertTrue(Main.actionbar instanceof ActionBar_1_8_R3);
		assertTrue(new File(folder.getRoot(), "config.yml").isFile());
		assertEquals(1, PlayerJoinEvent.getHandlerList().getRegisteredListeners().length);
		assertTrue(((PluginCommand) commands.getCommand("fullshield")).getExecutor() instanceof Command);
		assertTrue(((PluginCommand) commands.getCommand("reloadshield")).getExecutor() instanceof Command);
		// 5 is the default ShieldCooldown; the cooldown test's 4900 and 5000 ms gaps sit on either
		// side of it.
		assertEquals(5, Main.REGTIME);
		assertEquals(50, mana("Steve"));
		assertTrue(log.contains("INFO [Shields] Shields successfuly loaded!"));
	}

	@Test
	public void enableOnAnUnknownServerVersionDisablesThePlugin() throws Exception {
		// A plain Server mock, not a CraftServer, gives no known version, so the second Main
		// disables itself.
		serve(mock(Server.class));
		Main plugin = load();
		assertTrue(log.contains("SEVERE [Shields] Failed to setup Shields!"));
		assertTrue(log.contains("SEVERE [Shields] Shields is not compatible with this server version! Disabling Shields..."));
		assertFalse(plugin.isEnabled());
	}

	@Test
	public void joinGivesNewPlayers50AndHelpKeepsReturningOnesAndGreetsTheExampleUsers() throws Exception {
		Player alex = player("Alex");
		server.getPluginManager().callEvent(new PlayerJoinEvent(alex, null));
		assertEquals(50, mana("Alex"));
		verify(alex).sendMessage(startsWith("§7This server uses Shields plugin."));

		// A returning player keeps a stored value rather than being reset to 50.
		Main.shildmana.put("Alex", 70);
		server.getPluginManager().callEvent(new PlayerJoinEvent(alex, null));
		assertEquals(70, mana("Alex"));

		Player example = player("ExampleUser3");
		server.getPluginManager().callEvent(new PlayerJoinEvent(example, null));
		verify(example).sendMessage("§6§lHello §6ExampleUser3§6§l. §eYour shields plugin is on :)");

		// The file now holds only this key; reloadConfig rereads it, so the next join sends no
		// message.
		Files.write(new File(folder.getRoot(), "config.yml").toPath(), "ShieldHelpMessage: false\n".getBytes());
		main.reloadConfig();
		Player quiet = player("Quiet");
		server.getPluginManager().callEvent(new PlayerJoinEvent(quiet, null));
		assertEquals(50, mana("Quiet"));
		verify(quiet, never()).sendMessage(anyString());
	}

	@Test
	public void blockingAPlayersHitCostsBothAndCancelsIt() throws Exception {
		Player alex = blocking("Alex", Material.IRON_SWORD);
		Player bob = player("Bob");
		Main.shildmana.put("Alex", 100);
		Main.shildmana.put("Bob", 100);
		// Damage 2 from a player: the blocker pays 3 to 7, the attacker 3 to 9. The two action bar
		// texts differ only in the colour code before the second "Shield".
		assertTrue(hit(bob, alex, 2).isCancelled());
		int cost = 100 - mana("Alex");
		assertTrue(cost >= 3 && cost <= 7);
		assertEquals(Arrays.asList("§0Shield : §c-§f" + cost + " §0| §0Shield : §f" + mana("Alex")), bar(alex));
		int paid = 100 - mana("Bob");
		assertTrue(paid >= 3 && paid <= 9);
		assertEquals(Arrays.asList("§0Shield : §c-§f" + paid + " §0| Shield : §f" + mana("Bob")), bar(bob));
		// The attacker always hears pitch 0.7; the blocker's pitch is drawn from 1.5 to 1.9.
		verify(bob).playSound(any(), eq(Sound.ANVIL_LAND), eq(1f), eq(0.7f));
		verify(alex).playSound(any(), eq(Sound.ANVIL_LAND), eq(1f), floatThat(pitch -> pitch >= 1.5f && pitch <= 1.9f));
		// A successful block records a time for the blocker, which starts the regeneration
		// cooldown.
		assertTrue(Main.shildreg.containsKey("Alex"));

		// With 3 stamina the block fails: the hit goes through, nothing is charged, and a second
		// bar text explains why.
		Main.shildmana.put("Alex", 3);
		assertFalse(hit(bob, alex, 2).isCancelled());
		assertEquals(3, mana("Alex"));
		assertEquals("§cYour stamina is too low to block that attack.", bar(alex).get(1));
	}

	@Test
	public void blockingAMobsHitCostsOnlyTheBlocker() throws Exception {
		Player alex = blocking("Alex", Material.DIAMOND_SWORD);
		Main.shildmana.put("Alex", 100);
		// A mob hit of 1 costs 2 to 5, and with no player attacker nobody else pays.
		assertTrue(hit(mock(Zombie.class), alex, 1).isCancelled());
		int cost = 100 - mana("Alex");
		assertTrue(cost >= 2 && cost <= 5);
		assertEquals(Arrays.asList("§0Shield : §c-§f" + cost + " §0| §0Shield : §f" + mana("Alex")), bar(alex));
		verify(alex).playSound(any(), eq(Sound.ANVIL_LAND), eq(1f), floatThat(pitch -> pitch >= 1.5f && pitch <= 1.9f));
	}

	@Test
	public void regenerationAddsOneAndAnnouncesEveryTenth() throws Exception {
		Player steve = online.get(0);
		when(steve.hasPermission("shields.user.block")).thenReturn(true);
		// Steve has no cooldown entry, so each run adds 1; 60 is a multiple of ten and gets a
		// message and a sound.
		Main.shildmana.put("Steve", 59);
		timer().run();
		assertEquals(60, mana("Steve"));
		assertEquals(Arrays.asList("§aShield recharged: §f60%"), bar(steve));
		verify(steve).playSound(any(), eq(Sound.ORB_PICKUP), eq(1f), eq(2f));

		timer().run();
		assertEquals(61, mana("Steve"));
		// 61 is not a tenth, so no new text was sent.
		assertEquals(1, bar(steve).size());

		Main.shildmana.put("Steve", 99);
		// Two runs from 99: the first reaches 100 with its own sound, the second does not pass
		// 100.
		timer().run();
		timer().run();
		assertEquals(100, mana("Steve"));
		assertEquals("§aShield recharged: §f100%", bar(steve).get(1));
		verify(steve).playSound(any(), eq(Sound.LEVEL_UP), eq(1f), eq(2f));
	}

	@Test
	public void fullshieldFillsTheSenderOrANamedPlayerAndNeedsThePermission() {
		Player admin = player("Admin");
		when(admin.hasPermission("shields.admincmd.fullshield")).thenReturn(true);
		Player bob = player("Bob");
		when(server.getPlayer("Bob")).thenReturn(bob);
		Main.shildmana.put("Admin", 10);
		Main.shildmana.put("Bob", 10);
		commands.dispatch(admin, "fullshield");
		assertEquals(100, mana("Admin"));
		verify(admin).sendMessage("§aYou did fill your stamina to 100%, (Aka the shield.)");
		commands.dispatch(admin, "fullshield Bob");
		assertEquals(100, mana("Bob"));
		verify(bob).sendMessage("§aYour stamina was filled to 100%, (Aka the shield.)");

		// Without the permission nothing changes and the sender is told so.
		Main.shildmana.put("Bob", 10);
		commands.dispatch(bob, "fullshield");
		assertEquals(10, mana("Bob"));
		verify(bob).sendMessage("§CYou do not have permission to do that command!");
	}

	@Test
	public void reloadshieldRereadsTheConfigForAPlayerAndTheConsole() throws Exception {
		File config = new File(folder.getRoot(), "config.yml");
		Player admin = player("Admin");
		when(admin.hasPermission("shields.admincmd.reload")).thenReturn(true);
		// The file holds only ShieldCooldown, and the reload copies it into REGTIME.
		Files.write(config.toPath(), "ShieldCooldown: 9\n".getBytes());
		commands.dispatch(admin, "reloadshield");
		assertEquals(9, Main.REGTIME);
		verify(admin).sendMessage("§aConfig reloaded.");

		Files.write(config.toPath(), "ShieldCooldown: 7\n".getBytes());
		// A console sender reloads too; it needs no permission stub.
		commands.dispatch(mock(ConsoleCommandSender.class), "reloadshield");
		assertEquals(7, main.getConfig().getInt("ShieldCooldown"));
		assertEquals(7, Main.REGTIME);
	}

	@Test
	public void eachActionbarHandsTheConnectionAnActionbarPacket() throws Exception {
		Player steve = online.get(0);
		// Quotes, a backslash and braces reach the packet unchanged.
		new ActionBar_1_8_R3().sendActionbar(steve, "§a\"50%\" \\ {ok}");
		assertEquals(Arrays.asList("§a\"50%\" \\ {ok}"), bar(steve));

		org.bukkit.craftbukkit.v1_8_R1.entity.CraftPlayer r1 = mock(org.bukkit.craftbukkit.v1_8_R1.entity.CraftPlayer.class);
		// These players are not v1_8_R3 CraftPlayers, so their handles hold the mocked connection
		// and bar reads it directly.
		net.minecraft.server.v1_8_R1.EntityPlayer handle1 = new net.minecraft.server.v1_8_R1.EntityPlayer();
		handle1.playerConnection = mock(net.minecraft.server.v1_8_R1.PlayerConnection.class);
		when(r1.getHandle()).thenReturn(handle1);
		new ActionBar_1_8_R1().sendActionbar(r1, "§0R1");
		assertEquals(Arrays.asList("§0R1"), bar(handle1.playerConnection));

		org.bukkit.craftbukkit.v1_8_R2.entity.CraftPlayer r2 = mock(org.bukkit.craftbukkit.v1_8_R2.entity.CraftPlayer.class);
		net.minecraft.server.v1_8_R2.EntityPlayer handle2 = new net.minecraft.server.v1_8_R2.EntityPlayer();
		handle2.playerConnection = mock(net.minecraft.server.v1_8_R2.PlayerConnection.class);
		when(r2.getHandle()).thenReturn(handle2);
		new ActionBar_1_8_R2().sendActionbar(r2, "§0R2");
		assertEquals(Arrays.asList("§0R2"), bar(handle2.playerConnection));
	}

	// The rules the jobs rest on

	@Test
	public void eachDamageTierDrawsItsOwnCost() {
		highestRolls();
		Player alex = blocking("Alex", Material.DIAMOND_SWORD);
		// Each pair straddles a tier edge. With top rolls, a player's 2 costs 7 and 2.5 costs 10,
		// while 5 also costs 10. Mobs cost less up to 10; from 10.5 upward both pay 24, then 39.
		double[] damage = {2, 2.5, 5, 5.5, 10, 10.5, 20, 20.5};
		int[] byPlayer = {7, 10, 10, 16, 16, 24, 24, 39};
		int[] byMob = {5, 7, 7, 11, 11, 24, 24, 39};
		for (int i = 0; i < damage.length; i++) {
			Main.shildmana.put("Alex", 100);
			Main.shildmana.put("Bob", 100);
			// A new Bob with 100 can always pay, so only Alex's cost is measured.
			hit(player("Bob"), alex, damage[i]);
			assertEquals("player, damage " + damage[i], 100 - byPlayer[i], mana("Alex"));
			Main.shildmana.put("Alex", 100);
			hit(mock(Zombie.class), alex, damage[i]);
			assertEquals("mob, damage " + damage[i], 100 - byMob[i], mana("Alex"));
		}
	}

	@Test
	public void theBlockerNeedsMoreThanTheCostAndTheAttackerPaysOnlyWithEnough() throws Exception {
		// At top rolls an iron-sword block of damage 1 costs 7. Alex's 7 is not enough but 8 is,
		// leaving 1. Bob's 2 is below his cost, so he pays nothing and sees no bar text, yet the
		// block still holds.
		highestRolls();
		Player alex = blocking("Alex", Material.IRON_SWORD);
		Player bob = player("Bob");
		Main.shildmana.put("Bob", 2);
		Main.shildmana.put("Alex", 7);
		assertFalse(hit(bob, alex, 1).isCancelled());
		Main.shildmana.put("Alex", 8);
		assertTrue(hit(bob, alex, 1).isCancelled());
		assertEquals(1, mana("Alex"));
		assertEquals(2, mana("Bob"));
		assertTrue(bar(bob).isEmpty());

		// The attacker's cost is 3 to 9, so with 9 stamina every roll is paid, down to exactly 0.
		events().ran = new Random();
		HashSet<Integer> left = new HashSet<Integer>();
		// Each hit resets both players, so every run draws an independent cost for Bob.
		for (int i = 0; i < 300; i++) {
			Main.shildmana.put("Alex", 100);
			Main.shildmana.put("Bob", 9);
			hit(bob, alex, 1);
			left.add(mana("Bob"));
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5, 6)), left);
	}

	@Test
	public void onlyAnIronOrDiamondSwordWithThePermissionOrOpBlocks() {
		Main.shildmana.put("Bob", 100);
		Main.shildmana.put("Wood", 100);
		// A wooden sword never blocks and costs the blocker nothing.
		assertFalse(hit(player("Bob"), blocking("Wood", Material.WOOD_SWORD), 1).isCancelled());
		Player plain = blocking("Plain", Material.IRON_SWORD);
		when(plain.hasPermission("shields.user.block")).thenReturn(false);
		Main.shildmana.put("Plain", 100);
		assertFalse(hit(player("Bob"), plain, 1).isCancelled());
		// Being op stands in for the block permission.
		when(plain.isOp()).thenReturn(true);
		assertTrue(hit(player("Bob"), plain, 1).isCancelled());
		assertEquals(100, mana("Wood"));
	}

	@Test
	public void regenerationWaitsOutTheCooldownAndSkipsWhoItMay() {
		Player waiting = player("Waiting");
		Player resumed = player("Resumed");
		Player full = player("Full");
		Player plain = player("Plain");
		Player unknown = player("Unknown");
		// Op grants the regeneration permission; Plain has neither op nor permission.
		for (Player p : Arrays.asList(waiting, resumed, full, unknown)) {
			when(p.isOp()).thenReturn(true);
		}
		online.addAll(Arrays.asList(waiting, resumed, full, plain, unknown));
		Main.shildmana.put("Waiting", 50);
		Main.shildmana.put("Resumed", 50);
		Main.shildmana.put("Full", 100);
		Main.shildmana.put("Plain", 50);
		// Waiting is 100 ms short of the 5-second cooldown and gets nothing; Resumed has reached
		// it and gains 1.
		Main.shildreg.put("Waiting", System.currentTimeMillis() - 4900);
		Main.shildreg.put("Resumed", System.currentTimeMillis() - 5000);
		timer().run();
		assertEquals(50, mana("Waiting"));
		assertEquals(51, mana("Resumed"));
		assertEquals(100, mana("Full"));
		assertEquals(50, mana("Plain"));
		// The timer adds no entry for an online player missing from the map.
		assertNull(Main.shildmana.get("Unknown"));
	}

}
