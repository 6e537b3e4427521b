// Stand-in for Fabric API's PacketSender, a type the connection callbacks receive.
package net.fabricmc.fabric.api.networking.v1;

/**
 * Empty, unlike Fabric's PacketSender, which has methods for sending packets.
 */
public interface PacketSender {
}
