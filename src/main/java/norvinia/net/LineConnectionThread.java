/*
 * Each doLoop call reads one line and passes it to onReadLine. When reading finds the connection
 * gone, or onReadLine throws the disconnect exception, onDisconnect runs and the thread asks to
 * stop. The connection must be set, through a constructor or setLineConnection, before the loop
 * runs. Sends on a missing or closed connection are silently dropped.
 */
package norvinia.net;

import norvinia.MyThread;
import norvinia.StringUtil;

public abstract class LineConnectionThread extends MyThread {
	
	private LineConnection lineConnection;
	
	public LineConnectionThread () {
		super();
	}
	
	public LineConnectionThread (LineConnection lineConnection) {
	    super();
        this.lineConnection = lineConnection;
    }
    
    public LineConnectionThread (String name) {
		super (name);
	}
	
	public LineConnectionThread (String name, LineConnection lineConnection) {
        super (name);
        this.lineConnection = lineConnection;
    }

	@Override
	protected void doLoop() {
		try {
			// Read line and then call onReadLine.
			this.onReadLine(this.readLine());
		}
		catch (LineConnectionDisconnectException ldcEx) {
			// Disconnect!
			this.onDisconnect();
			this.requestToStop();
		}
	}
	
	protected abstract void onReadLine (String line) throws LineConnectionDisconnectException;
	
	protected abstract void onDisconnect ();
	
	public boolean isConnected () {
		if (this.lineConnection == null)
			return false;
		return this.lineConnection.isConnected();
	}
	
	public void sendLine (String line) {
		// Dropped without notice, so a caller that needs to know must check isConnected.
		if (this.lineConnection == null || !this.lineConnection.isConnected())
			return;
		this.lineConnection.sendLine(line);
	}
	
	public void sendNumber (int num) {
		this.sendLine("" + num);
	}

	/**
	 * The connection is checked again after the read, because LineConnection.readLine clears its
	 * flag on end of stream or error instead of throwing. So null and the "" from an error never
	 * reach the caller.
	 */
	public String readLine () throws LineConnectionDisconnectException {
		if (!this.isConnected())
			// This lineConnection is already disconnected.
			throw new LineConnectionDisconnectException ();
		
		String line = this.lineConnection.readLine();
		// The connection may have been closed while reading.
		if (!this.isConnected())
			throw new LineConnectionDisconnectException();
		
		return line;
	}
	
	public int readNumber () throws LineConnectionDisconnectException {
		return StringUtil.stringToInt(this.readLine());
	}
	
	/**
	 * Setting the connection to null makes isConnected false and sendLine a no-op; a second call
	 * returns early.
	 */
	public void close () {
		if (this.lineConnection == null)
			return;
		this.lineConnection.close();
		// Make this connection non-existent.
		this.lineConnection = null;
	}
	
	public void setLineConnection (LineConnection lineConnection) {
		this.lineConnection = lineConnection;
	}
	
	public LineConnection getLineConnection () {
		return this.lineConnection;
	}
	
}
