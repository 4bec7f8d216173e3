/*
 * Receive loop for one probe socket. On its first pass it calls onCancel, which for
 * ResponseListener sends the probe. It then blocks for replies, parses each for the mode and
 * passes the items to onItemsLoaded. Either way, the socket is closed and onComplete runs once.
 */
package app.discovery;

import callback.ListCallback;
import parser.ResponseParser;

import com.ixvatro.onvif.onvifcamera.DiscoveryMode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class DiscoveryThread extends Thread{
	private DatagramSocket socket;
	private int timeout;
	private ListCallback listCallback;
	private ResponseParser parser;
	
	DiscoveryThread(DatagramSocket s, int timeout, DiscoveryMode mode, final ListCallback l){
		this.socket = s;
		this.timeout = timeout;
		this.listCallback = l;
		this.parser = new ResponseParser(mode);
	}
	
	@Override
	public void run(){

		try{
			byte[] buffer = new byte[4096]; 
	        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
	        // With the receive timeout equal to the loop limit, a silent network makes receive
	        // throw SocketTimeoutException, an IOException, ending the loop through the empty
	        // catch.
	        socket.setSoTimeout(timeout);
	        long start = System.currentTimeMillis();
	        boolean started = false;
	        
	        while (System.currentTimeMillis() - start < timeout) {
	            if (!started) {
	                listCallback.onCancel();
	                started = true;
	            }
	            socket.receive(packet);
	            String response = new String(packet.getData(), 0, packet.getLength());
	            parser.setHostName(packet.getAddress().getHostName());
                org.norlevan.ngn.utils.AppLog.trace("DiscoveryThread @onresponse = " + response);
                listCallback.onItemsLoaded(parser.parse(new com.ixvatro.onvif.onvifcamera.OnvifResponse(response)));
	        }
		} catch (IOException e) {
            // Ignore
        } finally {
            socket.close();
            listCallback.onComplete();
        }
	}
}
