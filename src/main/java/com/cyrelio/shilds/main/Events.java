/*
 * Turns sword blocking into a stamina-based shield. When a player takes damage from an entity
 * while blocking with an iron or diamond sword and holding the block permission or op status, a
 * random stamina cost scaled by the damage tier is taken from Main.shildmana and the hit is
 * cancelled. If the attacker is also a player, the attacker loses stamina too after a successful
 * block. Results reach the action bar through the shared Actionbar instance, and anvil sounds mark
 * each block. Joining players without an entry get a starting stamina value.
 */
package com.cyrelio.shilds.main;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

public class Events implements Listener {

	/**
	 * Shared by the damage handler and playsoundPlayer; it supplies both the stamina costs and the
	 * sound pitch.
	 */
	Random ran = new Random();
	/**
	 * Read once when this listener is constructed, so Main.actionbar must already be set by then;
	 * a later reassignment of Main.actionbar is not seen here.
	 */
	private Actionbar ac = Main.actionbar;
	
	@EventHandler
	public void onPlayerDamage(EntityDamageEvent event){
		// Only entity-caused damage is handled; falls, fire and other plain EntityDamageEvents
		// pass through untouched. Projectile hits report the projectile as damager, so they take
		// the non-player branch below.
		if(event instanceof EntityDamageByEntityEvent){
			if(event.getEntity() instanceof Player){
				// Player attacker: a successful block costs both sides stamina.
				if(((EntityDamageByEntityEvent) event).getDamager() instanceof Player){
					final Player dealer = (Player)((EntityDamageByEntityEvent) event).getDamager();
					final Player player = ((Player)event.getEntity());
					// Every hit from an entity stamps the victim's name with the current time in
					// milliseconds, whether or not a block follows.
					Main.shildreg.put(player.getName(), System.currentTimeMillis());
					// Read once per hit; a block only counts with an iron or diamond sword in this
					// hand.
					ItemStack hand = player.getItemInHand();
					double dmgamount = event.getDamage();
					// Attacker's cost on a successful block, 3 to 9 inclusive (nextInt(7) gives
					// 0..6). It is rolled on every hit, even when no block happens.
					final int dmgt = ran.nextInt(7) + 3;
					// Tiers by raw damage: up to 2, up to 5, up to 10, up to 20, above 20. Each
					// tier repeats the same blocking, weapon and permission checks and differs
					// only in its cost range.
					if(dmgamount <= 2){
						if(player.isBlocking()){
							if(hand.getType() == Material.DIAMOND_SWORD || hand.getType() == Material.IRON_SWORD){
								// Ops pass even without the permission node.
								if(player.hasPermission("shields.user.block") || player.isOp()){
									// Victim cost 3..7 in this tier.
									int shildDmg = 3 + ran.nextInt(5);
									// Stamina must strictly exceed the cost, so a block never
									// drains it to zero. With 10 stamina, a roll of 7 leaves 3 and
									// cancels the hit, while a roll of 10 fails and the full
									// damage lands.
									if(Main.shildmana.get(player.getName()) > shildDmg){
										Main.shildmana.put(player.getName(), Main.shildmana.get(player.getName())-shildDmg);
										ac.sendActionbar(
	                                            player,
	                                            "§0Shield : §c-§f" + shildDmg
	                                                    + " §0| §0Shield : §f"
	                                                    + Main.shildmana.get(player.getName()));
										// The attacker hears a low anvil, and the victim hears a
										// higher, randomly pitched one.
										playsoundDealer(dealer);
										playsoundPlayer(player);
										// Cancelling drops the whole hit, so a successful block
										// takes no health at all.
										event.setCancelled(true);
										// The attacker is drained only when they can pay the full
										// cost; with >= they can reach exactly 0. Otherwise they
										// lose nothing, and the block still stands.
										if(Main.shildmana.get(dealer.getName()) >= dmgt){
											Main.shildmana.put(dealer.getName(), Main.shildmana.get(dealer.getName())-dmgt);
											ac.sendActionbar(
		                                            dealer,
		                                            "§0Shield : §c-§f" + dmgt
		                                                    + " §0| Shield : §f"
		                                                    + Main.shildmana.get(dealer.getName()));
										}
									}else{
										// A failed stamina check leaves the event uncancelled and
										// the stored stamina unchanged.
										ac.sendActionbar(player, "§cYour stamina is too low to block that attack.");
									}
								}
							}
						}
					}else if(dmgamount > 2 && dmgamount <= 5){
						if(player.isBlocking()){
							if(hand.getType() == Material.DIAMOND_SWORD || hand.getType() == Material.IRON_SWORD){
								if(player.hasPermission("shields.user.block") || player.isOp()){
									// Cost 5..10.
									int shildDmg = 5 + ran.nextInt(6);
									if(Main.shildmana.get(player.getName()) > shildDmg){
										Main.shildmana.put(player.getName(), Main.shildmana.get(player.getName())-shildDmg);
										ac.sendActionbar(
	                                            player,
	                                            "§0Shield : §c-§f" + shildDmg
	                                                    + " §0| §0Shield : §f"
	                                                    + Main.shildmana.get(player.getName()));
										playsoundDealer(dealer);
										playsoundPlayer(player);
										event.setCancelled(true);
										if(Main.shildmana.get(dealer.getName()) >= dmgt){
											Main.shildmana.put(dealer.getName(), Main.shildmana.get(dealer.getName())-dmgt);
											ac.sendActionbar(
		                                            dealer,
		                                            "§0Shield : §c-§f" + dmgt
		                                                    + " §0| Shield : §f"
		                                                    + Main.shildmana.get(dealer.getName()));
										}
									}else{
										ac.sendActionbar(player, "§cYour stamina is too low to block that attack.");
									}
								}
							}
						}
					}else if(dmgamount > 5 && dmgamount <= 10){
						if(player.isBlocking()){
							if(hand.getType() == Material.DIAMOND_SWORD || hand.getType() == Material.IRON_SWORD){
								if(player.hasPermission("shields.user.block") || player.isOp()){
									// Cost 7..16.
									int shildDmg = 7 + ran.nextInt(10);
									if(Main.shildmana.get(player.getName()) > shildDmg){
										Main.shildmana.put(player.getName(), Main.shildmana.get(player.getName())-shildDmg);
										ac.sendActionbar(
	                                            player,
	                                            "§0Shield : §c-§f" + shildDmg
	                                                    + " §0| §0Shield : §f"
	                                                    + Main.shildmana.get(player.getName()));
										playsoundDealer(dealer);
										playsoundPlayer(player);
										event.setCancelled(true);
										if(Main.shildmana.get(dealer.getName()) >= dmgt){
											Main.shildmana.put(dealer.getName(), Main.shildmana.get(dealer.getName())-dmgt);
											ac.sendActionbar(
		                                            dealer,
		                                            "§0Shield : §c-§f" + dmgt
		                                                    + " §0| Shield : §f"
		                                                    + Main.shildmana.get(dealer.getName()));
										}
									}else{
										ac.sendActionbar(player, "§cYour stamina is too low to block that attack.");
									}
								}
							}
						}
					}else if(dmgamount > 10 && dmgamount <= 20){
						if(player.isBlocking()){
							if(hand.getType() == Material.DIAMOND_SWORD || hand.getType() == Material.IRON_SWORD){
								if(player.hasPermission("shields.user.block") || player.isOp()){
									// Cost 7..24, overlapping the tier below it.
									int shildDmg = 7 + ran.nextInt(18);
									if(Main.shildmana.get(player.getName()) > shildDmg){
										Main.shildmana.put(player.getName(), Main.shildmana.get(player.getName())-shildDmg);
										ac.sendActionbar(
	                                            player,
	                                            "§0Shield : §c-§f" + shildDmg
	                                                    + " §0| §0Shield : §f"
	                                                    + Main.shildmana.get(player.getName()));
										playsoundDealer(dealer);
										playsoundPlayer(player);
										event.setCancelled(true);
										if(Main.shildmana.get(dealer.getName()) >= dmgt){
											Main.shildmana.put(dealer.getName(), Main.shildmana.get(dealer.getName())-dmgt);
											ac.sendActionbar(
		                                            dealer,
		                                            "§0Shield : §c-§f" + dmgt
		                                                    + " §0| Shield : §f"
		                                                    + Main.shildmana.get(dealer.getName()));
										}
									}else{
										ac.sendActionbar(player, "§cYour stamina is too low to block that attack.");
									}
								}
							}
						}
					}else if(dmgamount > 20){
						if(player.isBlocking()){
							if(hand.getType() == Material.DIAMOND_SWORD || hand.getType() == Material.IRON_SWORD){
								if(player.hasPermission("shields.user.block") || player.isOp()){
									// Cost 15..39, so blocking a hit above 20 damage needs at
									// least 16 stamina.
									int shildDmg = 15 + ran.nextInt(25);
									if(Main.shildmana.get(player.getName()) > shildDmg){
										Main.shildmana.put(player.getName(), Main.shildmana.get(player.getName())-shildDmg);
										ac.sendActionbar(
	                                            player,
	                                            "§0Shield : §c-§f" + shildDmg
	                                                    + " §0| §0Shield : §f"
	                                                    + Main.shildmana.get(player.getName()));
										playsoundDealer(dealer);
										playsoundPlayer(player);
										event.setCancelled(true);
										if(Main.shildmana.get(dealer.getName()) >= dmgt){
											Main.shildmana.put(dealer.getName(), Main.shildmana.get(dealer.getName())-dmgt);
											ac.sendActionbar(
		                                            dealer,
		                                            "§0Shield : §c-§f" + dmgt
		                                                    + " §0| Shield : §f"
		                                                    + Main.shildmana.get(dealer.getName()));
										}
									}else{
										ac.sendActionbar(player, "§cYour stamina is too low to block that attack.");
									}
								}
							}
						}
					}
				}else{
				// Non-player attackers such as mobs and projectiles use the same tiers, with lower
				// costs in the three lighter tiers, and there is no attacker drain.
				Player player = ((Player)event.getEntity());
				Main.shildreg.put(player.getName(), System.currentTimeMillis());
				double dmgamount = event.getDamage();
				ItemStack hand = player.getItemInHand();
				if(dmgamount <= 2){
					if(player.isBlocking()){
						if(hand.getType() == Material.DIAMOND_SWORD || hand.getType() == Material.IRON_SWORD){
							if(player.hasPermission("shields.user.block") || player.isOp()){
								// Cost 2..5.
								int shildDmg = 2 + ran.nextInt(4);
								if(Main.shildmana.get(player.getName()) > shildDmg){
									Main.shildmana.put(player.getName(), Main.shildmana.get(player.getName())-shildDmg);
									ac.sendActionbar(
                                            player,
                                            "§0Shield : §c-§f" + shildDmg
                                                    + " §0| §0Shield : §f"
                                                    + Main.shildmana.get(player.getName()));
									// Only the victim hears the block sound here, since there is
									// no player attacker to notify.
									playsoundPlayer(player);
									event.setCancelled(true);
								}else{
									ac.sendActionbar(player, "§cYour stamina is too low to block that attack.");
								}
							}
						}
					}
				}else if(dmgamount > 2 && dmgamount <= 5){
					if(player.isBlocking()){
						if(hand.getType() == Material.DIAMOND_SWORD || hand.getType() == Material.IRON_SWORD){
							if(player.hasPermission("shields.user.block") || player.isOp()){
								// Cost 3..7.
								int shildDmg = 3 + ran.nextInt(5);
								if(Main.shildmana.get(player.getName()) > shildDmg){
									Main.shildmana.put(player.getName(), Main.shildmana.get(player.getName())-shildDmg);
									ac.sendActionbar(
                                            player,
                                            "§0Shield : §c-§f" + shildDmg
                                                    + " §0| §0Shield : §f"
                                                    + Main.shildmana.get(player.getName()));
									playsoundPlayer(player);
									event.setCancelled(true);
								}else{
									ac.sendActionbar(player, "§cYour stamina is too low to block that attack.");
								}
							}
						}
					}
				}else if(dmgamount > 5 && dmgamount <= 10){
					if(player.isBlocking()){
						if(hand.getType() == Material.DIAMOND_SWORD || hand.getType() == Material.IRON_SWORD){
							if(player.hasPermission("shields.user.block") || player.isOp()){
								// Cost 5..11.
								int shildDmg = 5 + ran.nextInt(7);
								if(Main.shildmana.get(player.getName()) > shildDmg){
									Main.shildmana.put(player.getName(), Main.shildmana.get(player.getName())-shildDmg);
									ac.sendActionbar(
                                            player,
                                            "§0Shield : §c-§f" + shildDmg
                                                    + " §0| §0Shield : §f"
                                                    + Main.shildmana.get(player.getName()));
									playsoundPlayer(player);
									event.setCancelled(true);
								}else{
									ac.sendActionbar(player, "§cYour stamina is too low to block that attack.");
								}
							}
						}
					}
				}else if(dmgamount > 10 && dmgamount <= 20){
					if(player.isBlocking()){
						if(hand.getType() == Material.DIAMOND_SWORD || hand.getType() == Material.IRON_SWORD){
							if(player.hasPermission("shields.user.block") || player.isOp()){
								// From this tier up, the costs match the player-attacker branch:
								// 7..24 here.
								int shildDmg = 7 + ran.nextInt(18);
								if(Main.shildmana.get(player.getName()) > shildDmg){
									Main.shildmana.put(player.getName(), Main.shildmana.get(player.getName())-shildDmg);
									ac.sendActionbar(
                                            player,
                                            "§0Shield : §c-§f" + shildDmg
                                                    + " §0| §0Shield : §f"
                                                    + Main.shildmana.get(player.getName()));
									playsoundPlayer(player);
									event.setCancelled(true);
								}else{
									ac.sendActionbar(player, "§cYour stamina is too low to block that attack.");
								}
							}
						}
					}
				}else if(dmgamount > 20){
					if(player.isBlocking()){
						if(hand.getType() == Material.DIAMOND_SWORD || hand.getType() == Material.IRON_SWORD){
							if(player.hasPermission("shields.user.block") || player.isOp()){
								// Cost 15..39.
								int shildDmg = 15 + ran.nextInt(25);
								if(Main.shildmana.get(player.getName()) > shildDmg){
									Main.shildmana.put(player.getName(), Main.shildmana.get(player.getName())-shildDmg);
									ac.sendActionbar(
                                            player,
                                            "§0Shield : §c-§f" + shildDmg
                                                    + " §0| §0Shield : §f"
                                                    + Main.shildmana.get(player.getName()));
									playsoundPlayer(player);
									event.setCancelled(true);
								}else{
									ac.sendActionbar(player, "§cYour stamina is too low to block that attack.");
								}
							}
						}
					}
				}
			}
			}
		}
	}
	
	/**
	 * A single low anvil sound at pitch 0.7, played to the attacker whose hit was blocked.
	 */
	public void playsoundDealer(Player player){
		player.playSound(player.getLocation(), Sound.ANVIL_LAND, 1, 0.7f);
	}
	
	public void playsoundPlayer(Player player){
		// num 0..4 picks pitch 1.5 + 0.1 × num (for example, 2 gives 1.7), so repeated blocks
		// sound slightly different. Every value nextInt(5) can return is covered by the chain
		// below.
		int num = ran.nextInt(5);
		if(num == 0){
			player.playSound(player.getLocation(), Sound.ANVIL_LAND, 1, 1.5f);
		}else if(num == 1){
			player.playSound(player.getLocation(), Sound.ANVIL_LAND, 1, 1.6f);
		}else if(num == 2){
			player.playSound(player.getLocation(), Sound.ANVIL_LAND, 1, 1.7f);
		}else if(num == 3){
			player.playSound(player.getLocation(), Sound.ANVIL_LAND, 1, 1.8f);
		}else if(num == 4){
			player.playSound(player.getLocation(), Sound.ANVIL_LAND, 1, 1.9f);
		}
	}
	
	@EventHandler
	public void onJoin(PlayerJoinEvent event){
		Player player = event.getPlayer();
		// Only names without an entry get the starting 50 and the help text. A returning player
		// keeps whatever stamina the map already holds, since nothing here removes entries.
		if(Main.shildmana.containsKey(player.getName()) == false){
			Main.shildmana.put(player.getName(), 50);
			// Gated by the ShieldHelpMessage config flag, which is read at each join so a reload
			// takes effect for the next new player.
			if(Main.plugin.getConfig().getBoolean("ShieldHelpMessage")){
				player.sendMessage("§7This server uses Shields plugin. Block with a iron sword / diamond sword to use the shield. This will block most of the damage so long you have shield power. (Aka Stamina). The shield power can be seen over the hotbar.");
			}
		}
		// Three fixed names get an extra greeting on every join, whether or not they are new.
		if(player.getName().equals("ExampleUser1") || player.getName().equals("ExampleUser2") || player.getName().equals("ExampleUser3")){
			player.sendMessage("§6§lHello §6" + player.getName() + "§6§l. §eYour shields plugin is on :)");
		}
	}
	
}
