package com.cyrelio.shilds.main;

import net.minecraft.server.v1_8_R2.ChatComponentText;
import net.minecraft.server.v1_8_R2.PacketPlayOutChat;

import org.bukkit.craftbukkit.v1_8_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Sends the action bar on v1_8_R2 servers.
 */
public class ActionBar_1_8_R2 implements Actionbar {

	/**
	 * The cast throws ClassCastException unless the player is the v1_8_R2 CraftPlayer, so this
	 * class only works on that server version.
	 */
	@Override
	public void sendActionbar(Player player, String message) {
		// Chat type 2 is shown above the hotbar. A text component carries the message as it is,
		// colour codes included, so no character needs escaping.
		PacketPlayOutChat packet = new PacketPlayOutChat(new ChatComponentText(message), (byte) 2);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

}
