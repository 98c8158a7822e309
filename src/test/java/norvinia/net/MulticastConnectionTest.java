/*
 * Two connections join the same multicast group and port. A reader thread calls receive twice: the
 * first call gets the sender's text, and the second blocks until close makes it return null. After
 * close, receive throws an exception whose message says the connection is already closed.
 */
package norvinia.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MulticastConnectionTest {

	private static final String GROUP = "239.255.77.5";

	@Test
	void textReachesOtherMemberAndCloseEndsBlockedReceive() throws Exception {
		int port;
		// A free UDP port is found by binding port 0 and releasing it.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			port = socket.getLocalPort();
		}
		MulticastConnection sender = new MulticastConnection(GROUP, port);
		MulticastConnection receiver = new MulticastConnection(GROUP, port);
		BlockingQueue<Optional<String>> received = new LinkedBlockingQueue<>();
		// Optional.ofNullable is needed because the queue cannot hold the null that receive
		// returns after close.
		Thread reader = new Thread(() -> {
			for (int i = 0; i < 2; i++)
				received.add(Optional.ofNullable(receiver.receive()));
		});
		reader.start();

		sender.send("hello group");
		assertEquals(Optional.of("hello group"), received.poll(5, TimeUnit.SECONDS));

		// Close only once the reader is inside the socket's receive.
		for (int i = 0; i < 500 && Arrays.stream(reader.getStackTrace()).noneMatch(f -> f.getMethodName().equals("receive") && f.getClassName().startsWith("java.net.")); i++)
			Thread.sleep(10);
		receiver.close();
		assertEquals(Optional.empty(), received.poll(5, TimeUnit.SECONDS));

		RuntimeException e = assertThrows(RuntimeException.class, receiver::receive);
		assertTrue(e.getMessage().contains("already closed"), e.getMessage());
		sender.close();
	}
}
