/*
 * Runs a Bukkit plugin that keeps a shield charge of 0 to 100 for each player name and refills it
 * over time. On enable, onEnable picks the version-specific action bar from the server package
 * name and starts a repeating recharge task. It then writes the default config, registers the
 * event listener and command executors, and reads the cooldown. The static maps are shared with
 * other classes: shildmana holds the current charge and shildreg holds a timestamp that pauses
 * recharge. The task adds one point per run and announces each multiple of ten on the action bar.
 */
package com.cyrelio.shilds.main;

import java.util.HashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

	public static JavaPlugin plugin;
	public static int shildlvl = 0;
	public static final Logger log = Logger.getLogger("Minecraft");
	/**
	 * Player name to a System.currentTimeMillis() time; the recharge task skips that player until
	 * REGTIME whole seconds have passed since this time.
	 */
	public static HashMap<String, Long> shildreg = new HashMap<String, Long>();
	/**
	 * Player name to shield charge; the recharge task only touches names already present here and
	 * stops adding at 100.
	 */
	public static HashMap<String, Integer> shildmana = new HashMap<String, Integer>();
	/**
	 * Cooldown in seconds, read from the ShieldCooldown config key; it stays 0 until onEnable
	 * reaches that read.
	 */
	public static int REGTIME;

	public static Actionbar actionbar;

	public void onEnable() {

		// Everything below, including the task, the listeners and the commands, is set up only
		// when a supported action bar was found; otherwise the plugin disables itself.
		if (this.setupActionbar()) {
			this.getLogger().info("Loading Shields...");
			Main.plugin = this;
			this.shildTimer(2);
			this.loadConfiguration();
			Main.registerEvents(this, new Events());

			this.getCommand("fullshield").setExecutor(new Command());
			this.getCommand("reloadshield").setExecutor(new Command());

			// Read after saveDefaultConfig, so a missing key falls back to the bundled default
			// file when it has one.
			Main.REGTIME = this.getConfig().getInt("ShieldCooldown");

			this.getLogger().info("Shields successfuly loaded!");

			// Players already online, as after a reload, start at a charge of 50 so the timer will
			// recharge them.
			for (Player p : Bukkit.getOnlinePlayers()) {
				shildmana.put(p.getName(), 50);
			}
		} else {
			this.getLogger().severe("Failed to setup Shields!");
			this.getLogger().severe("Shields is not compatible with this server version! Disabling Shields...");
			Bukkit.getPluginManager().disablePlugin(this);
		}

	}

	private boolean setupActionbar() {
		String version;
		try {
			// CraftBukkit's server class lives in a package such as
			// org.bukkit.craftbukkit.v1_8_R3; splitting on the dots gives [org, bukkit,
			// craftbukkit, v1_8_R3], and index 3 is the version tag.
			version = Bukkit.getServer().getClass().getPackage().getName().replace(".", ",").split(",")[3];
		} catch(ArrayIndexOutOfBoundsException whatVersionAreYouUsingException) {
			return false;
		}
		if (version.equals("v1_8_R1")) {
			actionbar = new ActionBar_1_8_R1();
			this.getLogger().info("Your server is running version " + version + ". Activating plugin version v1_8_R1...");
		} else if (version.equals("v1_8_R2")) {
			actionbar = new ActionBar_1_8_R2();
			this.getLogger().info("Your server is running version " + version + ". Activating plugin version v1_8_R2...");
		} else if (version.equals("v1_8_R3")) {
			actionbar = new ActionBar_1_8_R3();
			this.getLogger().info("Your server is running version " + version + ". Activating plugin version v1_8_R3...");
		}
		// Any tag other than the three 1.8 revisions leaves actionbar null, so setup reports
		// failure.
		if (actionbar != null) {
			return true;
		} else {
			return false;
		}
	}

	public Actionbar getActionbar() {
		return actionbar;
	}

	public void onDisable() {

		// Clears the static reference so code using Main.plugin does not reach a disabled
		// instance.
		Main.plugin = null;

	}

	/**
	 * Accepts any number of listeners and registers each one under the given plugin.
	 */
	public static void registerEvents(Plugin plugin, Listener... listeners) {

		for (Listener listener : listeners)
			Bukkit.getServer().getPluginManager().registerEvents(listener, plugin);

	}

	public void loadConfiguration() {

		// Copies config.yml from the jar only when no config file exists yet, so server edits are
		// kept.
		saveDefaultConfig();

	}

	public void shildTimer(int sec) {
		// Delay and period are both 20 * sec ticks; at the nominal 20 ticks per second, sec = 2
		// gives a run about every 2 seconds.
		this.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			public void run() {
				for (Player p : Bukkit.getOnlinePlayers()) {
					if (!shildmana.containsKey(p.getName()))
						continue;

					// A charge of 100 or more is left alone, so 100 is the ceiling for normal
					// recharge.
					if (Main.shildmana.get(p.getName()) < 100) {
						// Only players with shields.user.block or operators regain charge.
						if(p.hasPermission("shields.user.block") || p.isOp()){
							if (shildreg.containsKey(p.getName())) {
								// Integer division truncates to whole seconds; with REGTIME 5, a
								// timestamp 4500 ms old gives diff 4, and the player is skipped
								// this run.
								long diff = (System.currentTimeMillis() - shildreg.get(p.getName())) / 1000;
								if (diff < REGTIME)
									continue;
							}
							// One point per run; from 0, reaching 100 takes 100 runs, about 200
							// seconds at a 2-second period.
							Main.shildmana.put(p.getName(), Main.shildmana.get(p.getName()) + 1);
							// Only exact multiples of ten produce a message, the other values pass
							// silently; the ShieldRechargeMessage text has & replaced by \247 and
							// %SHIELDLVL% replaced by, for example, 10%.
							if (shildmana.get(p.getName()) == 10) {
								String num = shildmana.get(p.getName()) + "%";
								String rawmsg = getConfig().getString("ShieldRechargeMessage");
								String colormsg = rawmsg.replaceAll("&", "\247");
								String msg = colormsg.replaceAll("%SHIELDLVL%", num);
								actionbar.sendActionbar(p, msg);
								p.playSound(p.getLocation(), Sound.ORB_PICKUP, 1f, 2f);
							} else if (shildmana.get(p.getName()) == 20) {
								String num = shildmana.get(p.getName()) + "%";
								String rawmsg = getConfig().getString("ShieldRechargeMessage");
								String colormsg = rawmsg.replaceAll("&", "\247");
								String msg = colormsg.replaceAll("%SHIELDLVL%", num);
								actionbar.sendActionbar(p, msg);
								p.playSound(p.getLocation(), Sound.ORB_PICKUP, 1f, 2f);
							} else if (shildmana.get(p.getName()) == 30) {
								String num = shildmana.get(p.getName()) + "%";
								String rawmsg = getConfig().getString("ShieldRechargeMessage");
								String colormsg = rawmsg.replaceAll("&", "\247");
								String msg = colormsg.replaceAll("%SHIELDLVL%", num);
								actionbar.sendActionbar(p, msg);
								p.playSound(p.getLocation(), Sound.ORB_PICKUP, 1f, 2f);
							} else if (shildmana.get(p.getName()) == 40) {
								String num = shildmana.get(p.getName()) + "%";
								String rawmsg = getConfig().getString("ShieldRechargeMessage");
								String colormsg = rawmsg.replaceAll("&", "\247");
								String msg = colormsg.replaceAll("%SHIELDLVL%", num);
								actionbar.sendActionbar(p, msg);
								p.playSound(p.getLocation(), Sound.ORB_PICKUP, 1f, 2f);
							} else if (shildmana.get(p.getName()) == 50) {
								String num = shildmana.get(p.getName()) + "%";
								String rawmsg = getConfig().getString("ShieldRechargeMessage");
								String colormsg = rawmsg.replaceAll("&", "\247");
								String msg = colormsg.replaceAll("%SHIELDLVL%", num);
								actionbar.sendActionbar(p, msg);
								p.playSound(p.getLocation(), Sound.ORB_PICKUP, 1f, 2f);
							} else if (shildmana.get(p.getName()) == 60) {
								String num = shildmana.get(p.getName()) + "%";
								String rawmsg = getConfig().getString("ShieldRechargeMessage");
								String colormsg = rawmsg.replaceAll("&", "\247");
								String msg = colormsg.replaceAll("%SHIELDLVL%", num);
								actionbar.sendActionbar(p, msg);
								p.playSound(p.getLocation(), Sound.ORB_PICKUP, 1f, 2f);
							} else if (shildmana.get(p.getName()) == 70) {
								String num = shildmana.get(p.getName()) + "%";
								String rawmsg = getConfig().getString("ShieldRechargeMessage");
								String colormsg = rawmsg.replaceAll("&", "\247");
								String msg = colormsg.replaceAll("%SHIELDLVL%", num);
								actionbar.sendActionbar(p, msg);
								p.playSound(p.getLocation(), Sound.ORB_PICKUP, 1f, 2f);
							} else if (shildmana.get(p.getName()) == 80) {
								String num = shildmana.get(p.getName()) + "%";
								String rawmsg = getConfig().getString("ShieldRechargeMessage");
								String colormsg = rawmsg.replaceAll("&", "\247");
								String msg = colormsg.replaceAll("%SHIELDLVL%", num);
								actionbar.sendActionbar(p, msg);
								p.playSound(p.getLocation(), Sound.ORB_PICKUP, 1f, 2f);
							} else if (shildmana.get(p.getName()) == 90) {
								String num = shildmana.get(p.getName()) + "%";
								String rawmsg = getConfig().getString("ShieldRechargeMessage");
								String colormsg = rawmsg.replaceAll("&", "\247");
								String msg = colormsg.replaceAll("%SHIELDLVL%", num);
								actionbar.sendActionbar(p, msg);
								p.playSound(p.getLocation(), Sound.ORB_PICKUP, 1f, 2f);
							} else if (shildmana.get(p.getName()) == 100) {
								String num = shildmana.get(p.getName()) + "%";
								String rawmsg = getConfig().getString("ShieldRechargeMessage");
								String colormsg = rawmsg.replaceAll("&", "\247");
								String msg = colormsg.replaceAll("%SHIELDLVL%", num);
								actionbar.sendActionbar(p, msg);
								// The full-charge step plays LEVEL_UP instead of the ORB_PICKUP
								// used for the other multiples of ten.
								p.playSound(p.getLocation(), Sound.LEVEL_UP, 1f, 2f);
							} else if (shildmana.get(p.getName()) > 100) {
								p.sendMessage("\247" + "4Emm.. Shield is over 100.. it is on: " + shildmana.get(p.getName() + ". Please report this to the developer here : http://dev.bukkit.org/bukkit-plugins/shieldsplugin/"));
							}
						}
					}
				}
			}
		}, 20 * sec, 20 * sec);
	}
}
