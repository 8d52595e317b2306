/*
 * Broadcasts text messages as UDP datagrams. The constructor collects the broadcast address of
 * each network interface that is up. send stamps the text, trims it to the receiver's buffer size
 * and sends one datagram to each collected address on the shared port.
 */
package network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class Sender {

	private DatagramSocket s;
	public static final int MAX_SIZE = 512;
	private int port;
	private List<InetAddress> targets;
	
	public Sender(int port){
		this.port = port;
		try {
			s = new DatagramSocket();
			s.setBroadcast(true);
			this.targets = new LinkedList<InetAddress>();
		    Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while(nis.hasMoreElements()){
				NetworkInterface ni = nis.nextElement();
				if(ni.isUp()) {
					for(InterfaceAddress ia : ni.getInterfaceAddresses()){
						InetAddress ip = ia.getBroadcast();
						if(ip != null){
							targets.add(ip);
							System.out.println(ip);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean send(String msg){
		try {
			// prefix with a 5 digit timestamp so repeated messages are not dropped as duplicates
			msg = String.format("%05d", System.currentTimeMillis()%100000) + msg.substring(0, Math.min(msg.length(), MAX_SIZE-5));
			// MAX_SIZE counts bytes, the receiver's buffer size: drop whole characters until the packet fits
			while(msg.getBytes().length > MAX_SIZE){
				// For example, 300 characters of two bytes each plus the 5-digit prefix make 605
				// bytes and 305 characters; 47 passes leave 258 characters, which is 511 bytes.
				msg = msg.substring(0, msg.length() - 1);
			}
			// The same bytes go to every target; a failure on any one stops the loop and makes
			// send return false.
			for(InetAddress target : this.targets){
				DatagramPacket p = new DatagramPacket(msg.getBytes(), msg.getBytes().length, target, port);
				this.s.send(p);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public void destroy(){
		this.s.close();
	}

}
