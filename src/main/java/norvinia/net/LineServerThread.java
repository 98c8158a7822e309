/*
 * Each doLoop call blocks for the next client and hands it to onClientConnect. Once the server is
 * no longer listening, whether closed or because its port was busy at construction, the thread
 * requests a stop and calls onStopListen.
 */
package norvinia.net;

import norvinia.MyThread;

public abstract class LineServerThread extends MyThread {
	
	private LineServer lineServer;
	
	public LineServerThread (int port) {
		this.lineServer = new LineServer (port);
	}

	@Override
	protected void doLoop() {
		LineConnection client = this.lineServer.getConnection();
		// Checked before the null check, since getConnection returns null when it is closed or has
		// no socket.
		if (!this.lineServer.isListening()) {
			// Has been calls close().
			this.requestToStop();
			// onStopListen.
			this.onStopListen();
			return;
		}
		if (client == null)
			// Can this happend?
			throw new RuntimeException ("connection == null");
		this.onClientConnect(client);
	}
	
	protected abstract void onClientConnect (LineConnection client);
	protected abstract void onStopListen ();
	
	public boolean isListening () {
		return this.lineServer.isListening();
	}
	
	public void close () {
		this.lineServer.close();
	}
	
}
