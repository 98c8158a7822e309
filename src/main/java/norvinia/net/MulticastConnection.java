/*
 * Joins a multicast group on one port and exchanges strings as single datagrams, sending to that
 * same group address and port. If joining fails with "No such device", the object ends closed with
 * networkAvailable false, so send and receive throw. close leaves the group once, and a receive
 * blocked in another thread then returns null.
 */
package norvinia.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

public class MulticastConnection {

	// En MulticastGrupp är inte annat än ett vanligt ippadress.
	
	private int port;
    private MulticastSocket socket;
    private InetAddress address;
    private boolean closed;
    private boolean networkAvailable;	// Finns det ett ethernet interface?

    public MulticastConnection (String group, int port) {
    	try {
    		this.port = port;
			this.address = InetAddress.getByName(group);
			this.socket = new MulticastSocket(this.port);
		} catch (IOException e) {
			throw new RuntimeException (e);
		}
        try {
			// Join the group!
			this.socket.joinGroup(address);
			this.networkAvailable = true;
		} catch (SocketException e) {
			// Only this message is treated as "no interface"; any other socket error is rethrown.
			if (e.getMessage().equals("No such device")) {
				// Finns inget interface...
				this.closed = true;
				this.networkAvailable = false;
				this.socket.close();
				return;
			}
			throw new RuntimeException (e);
		} catch (IOException e) {
			throw new RuntimeException (e);
		}
    }
    
    /**
     * Network availability is checked first, so an object built without a device always reports
     * that error rather than "closed".
     */
    private void validateState () {
    	if (!this.networkAvailable)
    		throw new RuntimeException ("Network is not available");
    	if (this.closed)
            throw new RuntimeException ("This connection is already closed");
    }

    /**
     * The buffer is 256 bytes, so a longer datagram is cut to its first 256 bytes. The bytes are
     * decoded with the platform default charset, matching getBytes in send.
     */
    public String receive () {
    	this.validateState ();
    	String ret = null;
        try {
            byte[] buf = new byte[256];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
            ret = new String (packet.getData(), 0, packet.getLength());
        } catch (SocketException sEx) {
        	// Close might have been called by other thread.
        	if ((sEx.getMessage().equals("Socket closed") || sEx.getMessage().equals("socket closed")) && this.closed)
        		return null;
        	throw new RuntimeException (sEx);
    	} catch (IOException e) {
        	throw new RuntimeException (e);
		}
        return ret;
    }

    public void send (String message) {
    	this.validateState ();
        try {
			byte[] buf = message.getBytes();
			DatagramPacket packet = new DatagramPacket(buf, buf.length, this.address, this.port);
			socket.send(packet);
		} catch (IOException e) {
			throw new RuntimeException (e);
		}
    }

    /**
     * Synchronized with an early return, so the group is left and the socket closed only once. The
     * socket is closed even when leaveGroup reports that there is no device.
     */
    public synchronized void close() {
    	if (this.closed)
    		// Already closed!
    		return;
    	try
    	{
    		this.closed = true;
			this.socket.leaveGroup(this.address);
		} catch (SocketException e) {
			if (e.getMessage().equals("No such device")) {
				// Finns inget interface...
				this.networkAvailable = false;
			}
			else
				throw new RuntimeException (e);
		} catch (IOException e) {
			throw new RuntimeException (e);
		}
        this.socket.close();
    }
    
    public boolean isNetworkAvailable () {
    	return this.networkAvailable;
    }
    
    /**
     * Also true when the constructor found no network device.
     */
    public boolean getClosed () {
    	return this.closed;
    }
	
}
