/*
 * Stand-in for the old io.socket client API (socket.io-java-client), which no registry serves:
 * the callbacks that socketService implements.
 */
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
	void onMessage(JSONObject json, IOAcknowledge ack);

	void onMessage(String data, IOAcknowledge ack);

	void onError(SocketIOException socketIOException);

	void onDisconnect();

	void onConnect();

	void on(String event, IOAcknowledge ack, Object... args);
}
