/*
 * Connects to a server through LineClient, stores the connection in the inherited fields and,
 * unless told not to, starts the thread so that its read loop begins.
 */
package norvinia.net;

public abstract class LineClientThread extends LineConnectionThread {

	public void logon (String ip, int port) {
		logon (ip, port, true);
	}
	
	public void logon (String ip, int port, boolean startThread) {
		// Try to connect the server.
		LineClient lineClient = new LineClient (ip, port);
		if (!lineClient.isConnected()) {
			throw new RuntimeException ("Internal error: !lineClient.isConnected()");
		}
		
		this.setLineConnection(lineClient);
		if (startThread)
            // Start this thread.
            this.start();
	}
	
}
