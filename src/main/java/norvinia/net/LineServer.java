package norvinia.net;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Listening socket that hands out LineConnections. isListening is false when the port is taken or
 * after close.
 */
public class LineServer {
    
	private ServerSocket serverSocket;
	private boolean isListening;
	
    public LineServer (int port) {
    	try {
    		this.serverSocket = new ServerSocket(port);
    		this.isListening = true;
    	}
        catch (BindException bindEx) {
        	// Here is another server already binding this port.
        	this.isListening = false;
        	// Only this message counts as a busy port. The constructor then returns quietly
        	// with isListening false and no socket; other bind errors are rethrown.
        	if (bindEx.getMessage().startsWith("Address already in use"))
        	{
        		return;
        	}
            throw new RuntimeException (bindEx);
        }
        catch (IOException e) {
        	this.isListening = false;
            throw new RuntimeException (e);
        }
    }
    
    public boolean isListening () {
    	return this.isListening;
    }
    
    /**
     * Blocks until a client connects. After close from another thread, or when the port was taken,
     * it returns null with isListening false; either capitalisation of the message is accepted.
     */
    public LineConnection getConnection () {
    	Socket clientSocket = null;
    	if (this.serverSocket == null)
    		return null;
    	try {
            clientSocket = this.serverSocket.accept();
            return new LineConnection(clientSocket);
        }
    	catch (SocketException e) {
    		if (e.getMessage().equals("socket closed") || e.getMessage().equals("Socket closed")) {
    			this.isListening = false;
    			return null;
    		}
    		throw new RuntimeException (e);
    	}
        catch (IOException e) {
            throw new RuntimeException (e);
        }
    }
    
    public void close () {
    	try {
            // Cleared before closing so that a thread blocked in accept sees false when it wakes.
            this.isListening = false;
    		if (this.serverSocket != null)
    			this.serverSocket.close();
    	} catch (IOException e) {
            throw new RuntimeException (e);
        }
    }
    
}
