/*
 * Stand-in for the subscription platform's HTTP API, which can't be had here. It keeps the
 * subscribed numbers in memory and answers /sub?cellno=N and /unsub?cellno=N with the JSON that
 * RequestThread reads.
 * Start: SubscriptionPlatform <port> <price per subscription>
 */
package platform;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SubscriptionPlatform {

	private static class Subscription {
		String subDt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		double charged;
	}

	private final Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();
	private final double price;

	private SubscriptionPlatform(double price) {
		this.price = price;
	}

	public static void main(String[] args) throws IOException {
		SubscriptionPlatform platform = new SubscriptionPlatform(Double.parseDouble(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/sub", exchange -> platform.answer(exchange, platform.subscribe(cellno(exchange))));
		server.createContext("/unsub", exchange -> platform.answer(exchange, platform.unsubscribe(cellno(exchange))));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("subscription platform stand-in listening on port " + args[0]);
	}

	private static String cellno(HttpExchange exchange) {
		String query = exchange.getRequestURI().getQuery();
		return query != null && query.startsWith("cellno=") ? query.substring("cellno=".length()) : "";
	}

	@SuppressWarnings("unchecked")
	private synchronized JSONObject subscribe(String cellno) {
		if (!cellno.matches("\\d+"))
			return invalid();
		subscriptions.computeIfAbsent(cellno, key -> new Subscription()).charged += price;
		JSONObject json = new JSONObject();
		json.put("responseCode", 100);
		json.put("message", "Subscribed");
		return json;
	}

	@SuppressWarnings("unchecked")
	private synchronized JSONObject unsubscribe(String cellno) {
		if (!cellno.matches("\\d+"))
			return invalid();
		Subscription subscription = subscriptions.remove(cellno);
		JSONObject json = new JSONObject();
		json.put("responseCode", 100);
		json.put("message", subscription != null ? "Unsubscribed" : "Not subscribed");
		json.put("IS_UN_SUB", subscription != null ? "Y" : "N");
		if (subscription != null) {
			json.put("sub_dt", subscription.subDt);
			json.put("total_charged_amount", subscription.charged);
		}
		return json;
	}

	@SuppressWarnings("unchecked")
	private JSONObject invalid() {
		JSONObject json = new JSONObject();
		json.put("responseCode", 400);
		json.put("message", "Invalid cellno");
		return json;
	}

	private void answer(HttpExchange exchange, JSONObject json) throws IOException {
		byte[] body = json.toJSONString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
