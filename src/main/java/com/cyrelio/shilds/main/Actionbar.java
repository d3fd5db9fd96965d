/*
 * Contract for showing a short message on one player's action bar.
 */
package com.cyrelio.shilds.main;

import org.bukkit.entity.Player;

public interface Actionbar {
	public void sendActionbar(Player player, String message);
}
