/*
 * Stand-in for the 1.8.0 server's (v1_8_R1) class of this name, which no registry serves. It holds
 * only what the plug-in calls, for compiling; the real server supplies the class at run time.
 */
package org.bukkit.craftbukkit.v1_8_R1.entity;

import net.minecraft.server.v1_8_R1.EntityPlayer;

import org.bukkit.entity.Player;

/**
 * Abstract here, while the server's CraftPlayer is concrete.
 */
public abstract class CraftPlayer implements Player {

	public abstract EntityPlayer getHandle();

}
