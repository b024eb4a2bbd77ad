/*
 * Stand-in for the old io.socket client API (socket.io-java-client), which no registry serves.
 * It keeps the calls that socketService makes and carries them over the served
 * io.socket:socket.io-client: the URL's path is the namespace, the added headers travel with the
 * connection, a "message" event reaches onMessage and every other event reaches on(...).
 */
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class SocketIO {
	private final String url;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private Socket socket;

	public SocketIO(String url) throws MalformedURLException {
		new URL(url);
		this.url = url;
	}

	public void addHeader(String key, String value) {
		headers.put(key, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void connect(final IOCallback callback) {
		IO.Options options = new IO.Options();
		options.forceNew = true;
		// a lost connection is made anew by the caller, with a new SocketIO
		options.reconnection = false;
		options.extraHeaders = new HashMap<String, java.util.List<String>>();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if (header.getValue() != null) {
				options.extraHeaders.put(header.getKey(), Collections.singletonList(header.getValue()));
			}
		}
		try {
			socket = IO.socket(url, options);
		} catch (URISyntaxException e) {
			callback.onError(new SocketIOException("Bad URL: " + url));
			return;
		}
		socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			public void call(Object... args) {
				callback.onConnect();
			}
		});
		socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			public void call(Object... args) {
				callback.onDisconnect();
			}
		});
		socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
			public void call(Object... args) {
				callback.onError(new SocketIOException("Connection error: " + (args.length > 0 ? args[0] : "")));
			}
		});
		socket.onAnyIncoming(new Emitter.Listener() {
			public void call(Object... args) {
				String event = (String) args[0];
				Object[] eventArgs = Arrays.copyOfRange(args, 1, args.length);
				if (!"message".equals(event)) {
					callback.on(event, null, eventArgs);
				} else if (eventArgs.length > 0 && eventArgs[0] instanceof JSONObject) {
					callback.onMessage((JSONObject) eventArgs[0], null);
				} else {
					callback.onMessage(eventArgs.length > 0 ? String.valueOf(eventArgs[0]) : "", null);
				}
			}
		});
		socket.connect();
	}

	public void emit(String event, Object... args) {
		socket.emit(event, args);
	}

	public boolean isConnected() {
		return socket != null && socket.connected();
	}

	public void disconnect() {
		if (socket != null) {
			socket.disconnect();
		}
	}
}
