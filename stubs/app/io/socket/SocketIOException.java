/*
 * Stand-in for the old io.socket client API (socket.io-java-client), which no registry serves:
 * the error handed to IOCallback.onError.
 */
package io.socket;

public class SocketIOException extends Exception {
	public SocketIOException(String message) {
		super(message);
	}
}
