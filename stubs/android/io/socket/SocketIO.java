// Stand-in for the socket.io Java client io.socket (not served by any registry): only the members this app calls.
//
// It does not speak socket.io but this plain protocol, which the stub chat server follows:
// - A TCP connection to the host and port of the URL given to the constructor
//   ("https://chat.example:8080" -> chat.example, port 8080; without a port, 80 or 443), in TLS for an https URL
//   (the JVM's trusted keys, and the host checked against the server's certificate).
// - Both ways, each message is one JSON object on one line, UTF-8, ended by "\n". Blank lines are ignored.
//   There is no handshake, heartbeat or reconnection.
// - Client -> server, SocketIO.emit: {"event":"<name>","args":[...]}, plus "ack":<int id> when emit was given
//   an IOAcknowledge (ids count 1, 2, 3... per connection). The server answers such an event with
//   {"ack":<id>,"args":[...]}, which is handed once to that IOAcknowledge's ack(args...).
// - Server -> client: {"event":"<name>","args":[...]} is handed to IOCallback.on(name, ack, args...). ack is
//   null, unless the event carries "ack":<id>: then ack.ack(args...) sends back {"ack":<id>,"args":[...]}.
//   {"message":<object or string>} is handed to IOCallback.onMessage(JSONObject or String, null).
// - args hold JSON values. Handed to the callbacks, objects are JSONObject, arrays JSONArray, strings
//   String, numbers Integer/Long/Double, true/false Boolean and null JSONObject.NULL. Sent, JSONObject,
//   JSONArray, String, Number, Boolean, Map, Collection and arrays become the matching JSON value.
// - connect() connects on a background thread, then calls onConnect(), or onError(SocketIOException) when
//   it cannot connect. When the connection ends (the server closes it, or disconnect()) it calls
//   onDisconnect(), after onError(...) if reading failed. isConnected() is true from just before
//   onConnect() until then. All callbacks run on the connection's reader thread.
package io.socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** One connection to the chat server, in the line protocol above. */
public class SocketIO {

	private final String host;
	private final int port;
	private final boolean secure;
	private final Map<Integer, IOAcknowledge> acks = new ConcurrentHashMap<Integer, IOAcknowledge>();
	private final AtomicInteger lastAckId = new AtomicInteger();
	// writes go through one daemon thread, in order, never on the caller's (main) thread
	private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "SocketIO sender");
			thread.setDaemon(true);
			return thread;
		}
	});
	private IOCallback callback;
	private Socket socket;
	private Writer out;
	private volatile boolean connected, closing;

	public SocketIO(String url) throws MalformedURLException {
		URL parsed = new URL(url);
		host = parsed.getHost();
		port = parsed.getPort() != -1 ? parsed.getPort() : parsed.getDefaultPort();
		secure = "https".equals(parsed.getProtocol());
	}

	public void connect(final IOCallback callback) {
		this.callback = callback;
		Thread reader = new Thread("SocketIO " + host + ":" + port) {
			@Override
			public void run() {
				Socket s = new Socket();
				BufferedReader in;
				try {
					s.connect(new InetSocketAddress(host, port), 15000);
					if (secure) {
						SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
						SSLParameters parameters = tls.getSSLParameters();
						parameters.setEndpointIdentificationAlgorithm("HTTPS");
						tls.setSSLParameters(parameters);
						tls.startHandshake();
						s = tls;
					}
					in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					synchronized (SocketIO.this) {
						socket = s;
						out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
						connected = !closing;
					}
				} catch (IOException e) {
					close(s);
					callback.onError(new SocketIOException("Cannot connect to " + host + ":" + port, e));
					return;
				}
				if (!connected) {
					close(s);
					return;
				}
				callback.onConnect();
				try {
					String line;
					while ((line = in.readLine()) != null) {
						if (line.trim().length() > 0) {
							receive(line);
						}
					}
				} catch (IOException e) {
					if (!closing) {
						callback.onError(new SocketIOException("Connection to " + host + ":" + port + " failed", e));
					}
				}
				connected = false;
				close(s);
				callback.onDisconnect();
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public void emit(String event, Object... args) {
		emit(event, null, args);
	}

	public void emit(String event, IOAcknowledge ack, Object... args) {
		JSONObject message = new JSONObject();
		try {
			message.put("event", event);
			if (ack != null) {
				int id = lastAckId.incrementAndGet();
				acks.put(id, ack);
				message.put("ack", id);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		send(message, args);
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		Socket s;
		synchronized (this) {
			closing = true;
			connected = false;
			s = socket;
		}
		if (s != null) {
			close(s);
		}
	}

	private void receive(String line) {
		JSONObject message;
		try {
			message = new JSONObject(line);
		} catch (JSONException e) {
			callback.onError(new SocketIOException("Not a JSON object: " + line, e));
			return;
		}
		JSONArray array = message.optJSONArray("args");
		Object[] args = new Object[array == null ? 0 : array.length()];
		for (int i = 0; i < args.length; i++) {
			args[i] = array.opt(i);
		}
		if (message.has("event")) {
			IOAcknowledge ack = null;
			if (message.has("ack")) {
				final int id = message.optInt("ack");
				ack = new IOAcknowledge() {
					@Override
					public void ack(Object... answer) {
						try {
							send(new JSONObject().put("ack", id), answer);
						} catch (JSONException e) {
							throw new IllegalArgumentException(e);
						}
					}
				};
			}
			callback.on(message.optString("event"), ack, args);
		} else if (message.has("ack")) {
			IOAcknowledge ack = acks.remove(message.optInt("ack"));
			if (ack != null) {
				ack.ack(args);
			}
		} else if (message.opt("message") instanceof JSONObject) {
			callback.onMessage(message.optJSONObject("message"), null);
		} else if (message.has("message")) {
			callback.onMessage(message.optString("message"), null);
		}
	}

	/** Adds args to the message and writes it as one line on the sender thread. */
	private void send(final JSONObject message, Object[] args) {
		JSONArray array = new JSONArray();
		for (Object arg : args == null ? new Object[0] : args) {
			Object value = JSONObject.wrap(arg);
			array.put(value != null ? value : String.valueOf(arg));
		}
		try {
			message.put("args", array);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (SocketIO.this) {
						if (out == null || !connected) {
							throw new IOException("Not connected");
						}
						out.write(message.toString() + "\n");
						out.flush();
					}
				} catch (IOException e) {
					if (callback != null) {
						callback.onError(new SocketIOException("Cannot send " + message, e));
					}
				}
			}
		});
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}
}
