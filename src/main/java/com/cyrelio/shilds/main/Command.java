/*
 * Handles two admin commands: fullshield sets a player's shield stamina in Main.shildmana to 100,
 * and reloadshield rereads the plugin config and refreshes the cooldown value cached in
 * Main.REGTIME.
 */
package com.cyrelio.shilds.main;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class Command implements CommandExecutor{

	@Override
	public boolean onCommand(CommandSender sender, org.bukkit.command.Command command, String commandLabel, String[] args) {
		
		if(command.getName().equalsIgnoreCase("fullshield")){
			// Only players may run fullshield; a console sender gets no reply at all.
			if(sender instanceof Player){
			Player player = (Player)sender;
				if(player.hasPermission("shields.admincmd.fullshield")){
					// No argument fills the sender's own stamina; one argument targets an online
					// player by name, and any other argument count does nothing.
					if(args.length == 0){
						Main.shildmana.put(player.getName(), 100);
						player.sendMessage("§aYou did fill your stamina to 100%, (Aka the shield.)");
					}else if(args.length == 1){
						Player target = Main.plugin.getServer().getPlayer(args[0]);
						// An unknown or offline target is ignored silently, and the sender gets no
						// confirmation either way.
						if(target != null){
							Main.shildmana.put(target.getName(), 100);
							target.sendMessage("§aYour stamina was filled to 100%, (Aka the shield.)");
						}
					}
				}else{
					player.sendMessage("§CYou do not have permission to do that command!");
				}
			}
		}
		
		if(command.getName().equalsIgnoreCase("reloadshield")){
			if(sender instanceof Player){
				Player player = (Player)sender;
				if(player.hasPermission("shields.admincmd.reload")){
					Main.plugin.reloadConfig();
					// reloadConfig alone does not update this cached static, so it is read again
					// right after every reload.
					Main.REGTIME = Main.plugin.getConfig().getInt("ShieldCooldown");
					player.sendMessage("§aConfig reloaded.");
				}
			}else if(sender instanceof ConsoleCommandSender){
				Main.plugin.reloadConfig();
				Main.REGTIME = Main.plugin.getConfig().getInt("ShieldCooldown");
				Main.log.info("Reload Shields config.");
			}
		}
		
		// Returning true on every path means Bukkit never prints the usage text, even for denied
		// or ignored calls.
		return true;
	}
	
}
