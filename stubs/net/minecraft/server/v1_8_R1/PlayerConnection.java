/*
 * Stand-in for the 1.8.0 server's (v1_8_R1) class of this name, which no registry serves. It holds
 * only what the plug-in calls, for compiling; the real server supplies the class at run time.
 */
package net.minecraft.server.v1_8_R1;

public class PlayerConnection {

	/**
	 * The real server writes the packet to the player's network connection; there is none here.
	 */
	public void sendPacket(Packet packet) {
	}

}
