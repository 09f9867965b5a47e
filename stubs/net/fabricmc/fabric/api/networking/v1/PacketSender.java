// Stand-in for Fabric (no registry here serves it); written from this project's callers.
package net.fabricmc.fabric.api.networking.v1;

/** A connection payloads can be sent on; the connection itself here. */
public interface PacketSender {
}
