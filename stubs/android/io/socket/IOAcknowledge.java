// Stand-in for the socket.io Java client io.socket (not served by any registry): only the members this app calls.
package io.socket;

/** Receives the answer to an emitted event (or, given to IOCallback.on, sends one back). */
public interface IOAcknowledge {

	void ack(Object... args);
}
