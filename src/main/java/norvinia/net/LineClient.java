/*
 * Opens a TCP socket to the given host and port and passes it to the inherited connection setup,
 * turning any IOException into a RuntimeException.
 */
package norvinia.net;

import java.io.IOException;
import java.net.Socket;

/**
 * Client side LineConnection. It is connected when the constructor returns.
 */
public class LineClient extends LineConnection {

	public LineClient (String ip, int port) {
		super();
		Socket socket;
		try {
			socket = new Socket(ip, port);
		}
		catch (IOException e) {
			throw new RuntimeException ("Could not connect to " + ip + ":" + port, e);
		}
		try {
			this.setClientSocket(socket);
		}
		catch (IOException e) {
			// If setup fails, the socket is closed so it is not left open, and a close failure is
			// added as suppressed.
			try {
				socket.close();
			}
			catch (IOException e2) {
				e.addSuppressed(e2);
			}
			throw new RuntimeException (e);
		}
	}

}
