// Stand-in for the socket.io Java client io.socket (not served by any registry): only the members this app calls.
package io.socket;

import org.json.JSONObject;

/** What a SocketIO connection reports, on its reader thread; see SocketIO for the protocol. */
public interface IOCallback {

	void onDisconnect();

	void onConnect();

	void onMessage(String data, IOAcknowledge ack);

	void onMessage(JSONObject json, IOAcknowledge ack);

	void on(String event, IOAcknowledge ack, Object... args);

	void onError(SocketIOException socketIOException);
}
