/*
 * Stand-in for the 1.8.3 server's (v1_8_R2) class of this name, which no registry serves. It holds
 * only what the plug-in calls, for compiling; the real server supplies the class at run time.
 */
package net.minecraft.server.v1_8_R2;

/**
 * Unlike the server's class, this one has a no-argument constructor.
 */
public class EntityPlayer {

	public PlayerConnection playerConnection;

}
