/*
 * Wraps a socket as a line-based text channel, with an auto-flushing writer and a buffered reader.
 * Read failures are not thrown: they clear the connected flag, and callers poll isConnected to
 * find out.
 */
package norvinia.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class LineConnection {
    
    private PrintWriter out;
    private BufferedReader in;
    private Socket clientSocket;
	private boolean connected;
    
    public LineConnection (Socket clientSocket) throws IOException {
    	this.setClientSocket(clientSocket);
	}
    
    protected LineConnection () {
    }
    
    protected void setClientSocket (Socket clientSocket) throws IOException {
    	this.clientSocket = clientSocket;
        out = new PrintWriter(this.clientSocket.getOutputStream(), true);
        in = new BufferedReader(new InputStreamReader(this.clientSocket.getInputStream()));
        this.connected = true;
    }

	/**
	 * Returns null at end of stream and "" on an I/O error. Both cases clear connected, so a
	 * caller must check isConnected to tell an empty line from a failure.
	 */
	public String readLine () {
        try {
			String ret = in.readLine();
			if (ret == null)
				// End of stream.
				this.connected = false;
			return ret;
		} catch (IOException e) {
			this.connected = false;
			return "";
		}
    }

    /**
     * A single read can fill fewer than charCount chars; the rest stay '\0'. On an error it
     * returns null.
     */
    public char[] readChars (int charCount) {
        char ret[] = new char[charCount];
        try {
            in.read(ret);
        } catch (IOException e) {
            this.connected = false;
            return null;
        }
        return ret;
    }
    
    public boolean isConnected () {
		return this.connected;
	}
    
    /**
     * Synchronized so that lines sent from several threads are not interleaved.
     */
    public synchronized void sendLine (String line) {
        out.write(line + "\n");
        out.flush();
    }
    
    public void close () {
        // Stäng uppkopplingen mot klienten:
        this.connected = false;
        
        // Disconnecta mot servern (om den existerar).
        if (clientSocket != null) {
        	try {
				this.clientSocket.close();
			}
            catch (IOException e) {
                throw new RuntimeException (e);
            }
        }
    }
    
}
