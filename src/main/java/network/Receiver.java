/*
 * Listens for UDP datagrams on one port and passes each new text to the window. The constructor
 * binds the socket. start runs a background loop that calls receive, strips the sender's prefix
 * and posts the text to Main.newMessage on the Swing event thread. destroy stops the loop and
 * closes the socket.
 */
package network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ui.Main;

public class Receiver {

	private DatagramSocket s;
	private Thread listener;
	private boolean listenerRunning;
	private String last = "";
	
	public Receiver(int port) {
		try {
			s = new DatagramSocket(port);
		} catch (SocketException e) {
			JOptionPane.showMessageDialog(null, "Please change the port/Bitte Port \u00e4ndern", "Port-Error", JOptionPane.ERROR_MESSAGE);
			// A null socket marks a failed bind, so start returns at once and nothing is received.
			s = null;
		}
	}
	
	public void start(final Main toCall){
		if(s == null){
			return;
		}
		listener = new Thread(){
			@Override
			public void run(){
				listenerRunning = true;
				while(listenerRunning){
					String incoming = Receiver.this.receive();
					// destroy clears the flag and closes the socket, which ends the blocked
					// receive; this check leaves the loop before that result is used.
					if(!listenerRunning){
						break;
					}
					// the first 5 characters are the sender's timestamp prefix
					if(!incoming.equals(last) && incoming.length() > 5){
						// The full text is stored, prefix included, so a repeat of the same packet
						// is dropped while a new send of the same words still passes.
						last = incoming;
						final String msg = incoming.substring(5);
						SwingUtilities.invokeLater(new Runnable(){
							public void run(){
								toCall.newMessage(msg);
							}
						});
					}
				}
			}
		};
		listener.start();
	}
	
	public String receive(){
		byte[] buffer = new byte[Sender.MAX_SIZE];
		DatagramPacket p = new DatagramPacket(buffer, buffer.length);
		try {
			s.receive(p);
			return new String(p.getData(), 0, p.getLength());
		} catch (IOException e) {
			return null;
		}
	}
	
	public void destroy(){
		this.listenerRunning = false;
		s.close();
	}
}
