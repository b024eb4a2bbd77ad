/*
 * Stand-in for the old io.socket client API (socket.io-java-client), which no registry serves:
 * the acknowledgement type that IOCallback hands over; socketService calls none of its members.
 */
package io.socket;

public interface IOAcknowledge {
}
