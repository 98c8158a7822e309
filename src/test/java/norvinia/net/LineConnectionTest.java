/*
 * Runs a line-based echo server on a free local port, connects a LineClientThread to it, and sends
 * lines and a number both ways. It then checks that "bye" disconnects both sides and that closing
 * the server reports onStopListen. The two latches count these callbacks across threads. Callbacks
 * run on the connection threads, so the test thread only waits with timeouts.
 */
package norvinia.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LineConnectionTest {

	/**
	 * One count comes from the server's connection thread and one from the client, each from its
	 * onDisconnect.
	 */
	private final CountDownLatch disconnects = new CountDownLatch(2);
	/**
	 * One count comes from the server that fails to bind the busy port, and one from the real
	 * server.
	 */
	private final CountDownLatch stopped = new CountDownLatch(2);
	/**
	 * The client's reader thread adds what it hears here, and the test polls it with a timeout.
	 */
	private final BlockingQueue<String> clientHeard = new LinkedBlockingQueue<>();

	/** Echoes lines, answers "add one" followed by a number with "sum" and the number plus one, ends on "bye". */
	private class EchoServer extends LineServerThread {
		EchoServer(int port) {
			super(port);
		}

		@Override
		protected void onClientConnect(LineConnection client) {
			new LineConnectionThread(client) {
				@Override
				protected void onReadLine(String line) throws LineConnectionDisconnectException {
					// Throwing this exception is how a handler ends the connection; the test
					// relies on it reaching onDisconnect on both sides.
					if (line.equals("bye"))
						throw new LineConnectionDisconnectException();
					if (line.equals("add one")) {
						this.sendLine("sum");
						// The number is read inside the same callback, so the client must send it
						// right after "add one": 41 becomes 42.
						this.sendNumber(this.readNumber() + 1);
					}
					else
						this.sendLine("echo " + line);
				}

				@Override
				protected void onDisconnect() {
					// Closing before counting down ensures the socket is already closed when the
					// latch releases the test.
					this.close();
					disconnects.countDown();
				}
			}.start();
		}

		@Override
		protected void onStopListen() {
			stopped.countDown();
		}
	}

	@Test
	void linesAndNumbersGoBothWaysUntilDisconnect() throws Exception {
		int port;
		// Binding port 0 and releasing it yields a port that is free for the servers below.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		EchoServer server = new EchoServer(port);
		assertTrue(server.isListening());
		// A second server on the same port cannot listen. Running it directly on this thread
		// returns at once and calls onStopListen, which leaves one count on stopped.
		EchoServer busy = new EchoServer(port);
		assertFalse(busy.isListening(), "busy port");
		busy.run();
		busy.close();
		assertEquals(1, stopped.getCount(), "busy port stops listening");
		server.start();

		LineClientThread client = new LineClientThread() {
			@Override
			protected void onReadLine(String line) throws LineConnectionDisconnectException {
				// "sum" is followed by a number, which is read here so the queue holds one
				// combined entry.
				clientHeard.add(line.equals("sum") ? "sum " + this.readNumber() : line);
			}

			@Override
			protected void onDisconnect() {
				this.close();
				disconnects.countDown();
			}
		};
		client.logon("127.0.0.1", port);
		client.sendLine("hello");
		assertEquals("echo hello", clientHeard.poll(5, TimeUnit.SECONDS));
		client.sendLine("add one");
		client.sendNumber(41);
		assertEquals("sum 42", clientHeard.poll(5, TimeUnit.SECONDS));

		client.sendLine("bye");
		assertTrue(disconnects.await(5, TimeUnit.SECONDS), "both sides disconnected");
		// The client's onDisconnect closed it, so it no longer reports a connection.
		assertFalse(client.isConnected());

		server.close();
		assertTrue(stopped.await(5, TimeUnit.SECONDS), "onStopListen");
		assertFalse(server.isListening());
	}
}
