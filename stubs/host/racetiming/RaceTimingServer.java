/*
 * Stand-in for the race-timing server (not part of the app): a Socket.IO server on the namespace
 * of the app's socket_url, built on the served netty-socketio. It answers the app's requests from
 * a JSON data file (stubs/race-data.json is a sample), keeps the purchases and promoter email
 * subscribers it is told of, and pushes any event to its clients on request.
 */
package racetiming;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class RaceTimingServer {
	private final Map<String, Object> data;
	private final SocketIOServer server;
	private final SocketIONamespace rtl;

	/** The sample data, from the project's folder. */
	public static final String SAMPLE = "stubs/race-data.json";

	@SuppressWarnings("unchecked")
	public static RaceTimingServer start(String url, String dataFile) throws IOException {
		return new RaceTimingServer(url, new ObjectMapper().readValue(new File(dataFile), Map.class));
	}

	@SuppressWarnings("unchecked")
	private RaceTimingServer(String url, Map<String, Object> data) {
		this.data = data;
		URI uri = URI.create(url);
		Configuration config = new Configuration();
		config.setHostname(uri.getHost());
		config.setPort(uri.getPort());
		// a server started again on the port binds at once, whatever its last connections left
		config.getSocketConfig().setReuseAddress(true);
		server = new SocketIOServer(config);
		rtl = server.addNamespace(uri.getPath());
		rtl.addConnectListener(client -> {
			client.sendEvent("init.1", "connected");
			if (Boolean.TRUE.equals(data.get("freeWeekend"))) {
				client.sendEvent("freeWeekend", "free");
			}
		});
		on("mEventList.1", (client, args) -> send(client, "eventDetails", null, select("events", "list", arg(args, 0))));
		on("mRaceList.1", (client, args) -> {
			String eventId = arg(args, 0);
			int isPurchased = names("purchases", eventId).contains(email(client, args, 1)) ? 1 : 0;
			send(client, "raceDetails", isPurchased, select("races", "eventId", eventId));
		});
		on("mRiderList.1", (client, args) -> send(client, "allRiders", null, select("riders", "raceId", arg(args, 0))));
		on("mRiderScores.1", (client, args) -> send(client, "allRiderScores", null, select("scores", "raceId", arg(args, 0))));
		on("mPurchaseEvent.1", (client, args) -> {
			names("purchases", arg(args, 0)).add(email(client, args, 1));
			send(client, "raceChange", null, null);
		});
		on("mCheckPromoterEmailSubscribed.1", (client, args) -> {
			String email = email(client, args, 1);
			client.sendEvent("checkPromoterEmailSubscribed.1", email == null ? 2 : names("subscribers", arg(args, 0)).contains(email) ? 0 : 1);
		});
		on("mSubscribePromoterEmailList.1", (client, args) -> {
			names("subscribers", arg(args, 0)).add(email(client, args, 1));
			client.sendEvent("promoterEmailListSubscribed.1", true);
		});
		on("mRemoveFromPromoterEmailList.1", (client, args) -> {
			names("subscribers", arg(args, 0)).remove(email(client, args, 1));
			client.sendEvent("removedFromPromoterEmailList.1", true);
		});
		server.start();
	}

	/** Sends an event with its arguments to every client, as the timing side does. */
	public void push(String event, Object... args) {
		rtl.getBroadcastOperations().sendEvent(event, args);
	}

	public void stop() {
		server.stop();
	}

	private void on(String event, BiConsumer<SocketIOClient, MultiTypeArgs> listener) {
		rtl.addMultiTypeEventListener(event, (client, args, ack) -> listener.accept(client, args), Object.class, Object.class, Object.class);
	}

	/** The argument at index as text, numbers included; null where the request has none. */
	private static String arg(MultiTypeArgs args, int index) {
		Object value = args.size() > index ? args.get(index) : null;
		return value == null ? null : value.toString();
	}

	/** The email argument at index, or the userEmail header where the request has none. */
	private static String email(SocketIOClient client, MultiTypeArgs args, int index) {
		String email = arg(args, index);
		return email != null ? email : client.getHandshakeData().getHttpHeaders().get("userEmail");
	}

	/** The list of names that data[table][key] holds, made where there is none. */
	@SuppressWarnings("unchecked")
	private synchronized List<String> names(String table, String key) {
		Map<String, List<String>> lists = (Map<String, List<String>>) data.computeIfAbsent(table, k -> new LinkedHashMap<String, List<String>>());
		return lists.computeIfAbsent(key, k -> new ArrayList<String>());
	}

	/** The rows of a table whose field equals the value, compared as text. */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> select(String table, String field, String value) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : (List<Map<String, Object>>) data.get(table)) {
			if (value.equals(String.valueOf(row.get(field)))) {
				rows.add(row);
			}
		}
		return rows;
	}

	private static void send(SocketIOClient client, String requestType, Integer isPurchased, List<Map<String, Object>> add) {
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		message.put("requestType", requestType);
		if (isPurchased != null) {
			message.put("isPurchased", isPurchased);
		}
		if (add != null) {
			message.put("action", java.util.Collections.singletonMap("add", add));
		}
		client.sendEvent("message", message);
	}
}
