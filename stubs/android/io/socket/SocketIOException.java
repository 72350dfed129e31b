// Stand-in for the socket.io Java client io.socket (not served by any registry): only the members this app calls.
package io.socket;

/** A failure of a SocketIO connection: connecting, reading, sending or a line that is not JSON. */
public class SocketIOException extends Exception {

	SocketIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
