/*
 * Builds the undecorated, always-on-top chat window and connects it to the network. The
 * constructor reads the saved port and lays out a black head bar, a scrollable message column and
 * an input row. It then creates the Sender and Receiver on that port and starts listening.
 * Outgoing text goes through Sender.send, and incoming text returns through newMessage as a new
 * Message row. With no native frame, the mouse handlers do the moving and resizing, and the close
 * paths go through exit so both sockets are closed.
 */
package ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;

import network.Receiver;
import network.Sender;

public class Main extends JFrame implements MouseListener, MouseMotionListener, ActionListener, WindowListener{

	private static final long serialVersionUID = -96818073291765422L;

	private StaticBackgroundButton paste;
	private StaticBackgroundButton send;
	private HeadButton minimize;
	private HeadButton close;
	private HeadButton info;
	private HeadButton port;
	private JTextField input;
	private JPanel head;
	private JPanel tail;
	private JPanel contentPanel;
	private JScrollPane content;
	private Sender sender;
	private Receiver receiver;
	/**
	 * Shared by every Message row; each row advances its gridy, so rows stack in arrival order.
	 */
	private GridBagConstraints cc;
	
	// preferences
	private Preferences preferences;
	private int udp_port = 30297;
	
	private static final String VERSION = "1.0";
	
	private int xOnHead;
	private int yOnHead;
	
	private int xResize;
	private int yResize;

	public static void main(String[] args) {
		new Main();
	}

	public Main(){
		
		// load userpreferences
		this.preferences = Preferences.userRoot().node("itesync");
		String spref = this.preferences.get("port", "30297");
		try {
			// A stored value that is not a number leaves the default 30297 in place.
			this.udp_port = Integer.parseInt(spref);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setSize(300, 500);
		setTitle("TextShare");
		setUndecorated(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(true);
		setAlwaysOnTop(true);
		
		// The 3-pixel border on the left, right and bottom is the grab area for resizing. The root
		// pane shows the resize cursor there, and the content pane resets it to the default.
		getRootPane().setBorder(BorderFactory.createMatteBorder(0, 3, 3, 3, Color.BLACK));
		getRootPane().addMouseMotionListener(this);
		getRootPane().addMouseListener(this);
		getRootPane().setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
		
		getContentPane().setCursor(Cursor.getDefaultCursor());
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		// add head buttons
		head = new JPanel();
		head.setBackground(Color.BLACK);
		head.setLayout(new GridBagLayout());
		GridBagConstraints ch = new GridBagConstraints();
		
		// add port-button
		port = new HeadButton("Port");
		port.addActionListener(this);
		head.add(port);
		
		// add info-button
		info = new HeadButton("?");
		info.addActionListener(this);
		head.add(info);
		
		minimize = new HeadButton("_");
		minimize.addActionListener(this);
		ch.anchor = GridBagConstraints.EAST;
		ch.fill = GridBagConstraints.VERTICAL;
		// The weight on minimize takes the spare width and anchors it east, so it and close sit at
		// the right end while Port and ? stay at the left.
		ch.weightx = 1;
		ch.weighty = 1;
		head.add(minimize, ch);
		close    = new HeadButton("X");
		close.addActionListener(this);
		ch.weightx = 0;
		head.add(close, ch);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1;
		c.weighty = 0;
		getContentPane().add(head, c);
		
		// add content
		content = new JScrollPane();
		content.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		content.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		content.setOpaque(false);
		content.setBorder(null);
		content.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
		content.getVerticalScrollBar().setUnitIncrement(10);
		c.gridy = 1;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		this.cc = new GridBagConstraints();
		this.cc.fill = GridBagConstraints.BOTH;
		
		contentPanel = new JPanel();
		contentPanel.setBackground(Color.GRAY);
		contentPanel.setLayout(new GridBagLayout());
		content.setViewportView(contentPanel);
		getContentPane().add(content, c);
		// The filler row sits below all messages and takes the spare height, so messages stay at
		// the top of the column.
		new Message(contentPanel, this.cc);
		
		// add tail with input
		tail = new JPanel();
		tail.setBackground(Color.BLACK);
		tail.setLayout(new GridBagLayout());
		GridBagConstraints ct = new GridBagConstraints();
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 0;
		
		// a button for paste
		paste = new StaticBackgroundButton();
		try {
			BufferedImage pastebg = ImageIO.read(Message.class.getResource("/res/paste.png"));
			paste.setIcon(new ImageIcon(pastebg));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		paste.setBorder(null);
		paste.setBackground(Color.GREEN.darker().darker());
		paste.addActionListener(this);
		ct.fill = GridBagConstraints.BOTH;
		tail.add(paste, ct);
		// the text field
		input = new JTextField("");
		input.addActionListener(this);
		input.setBorder(null);
		input.setFont(new Font("Dialog", Font.PLAIN, 20));
		ct.weightx = 1;
		ct.gridx = 1;
		tail.add(input, ct);
		// a button for submit
		send = new StaticBackgroundButton();
		try {
			BufferedImage sendbg = ImageIO.read(Message.class.getResource("/res/send.png"));
			send.setIcon(new ImageIcon(sendbg));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		send.setBorder(null);
		send.setBackground(Color.GREEN);
		send.addActionListener(this);
		ct.weightx = 0;
		ct.gridx = 2;
		tail.add(send, ct);
		
		getContentPane().add(tail, c);
		
		// the own event listeners here
		head.addMouseListener(this);
		head.addMouseMotionListener(this);
		
		setVisible(true);
		sender = new Sender(this.udp_port);
		receiver = new Receiver(this.udp_port);
		// start takes this window as the target of newMessage; if the port could not be bound, it
		// returns at once.
		receiver.start(this);
		addWindowListener(this);
		this.input.grabFocus();
	}
	
	public void newMessage(String msg){
		new Message(msg, contentPanel, cc);
		getContentPane().revalidate();
		// The scroll waits 50 ms because revalidate only schedules layout, and setting the value
		// now would use the old maximum. The timer stops itself after one run.
		Timer timer = new Timer(50, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				content.getVerticalScrollBar().setValue(content.getVerticalScrollBar().getMaximum());
				((Timer)e.getSource()).stop();
			}
		});
		timer.start();
	}

	public void mouseDragged(MouseEvent e) {
		if(e.getSource() == head){
			// xOnHead and yOnHead are the press point inside the head, so the window follows the
			// pointer; the 3 subtracts the left border between the frame edge and the head.
			setLocation(e.getXOnScreen() - xOnHead - 3, e.getYOnScreen() - yOnHead);
		}else if(e.getSource() == getRootPane()){
			// The size grows by the pointer's movement since the last event, and then the anchor
			// moves on. For example, a 300-pixel-wide window pressed at screen x 1000 and dragged
			// to 1010 becomes 310 wide, and the next event measures from 1010.
			setSize(getWidth() + e.getXOnScreen() - xResize, getHeight() + e.getYOnScreen() - yResize);
			xResize = e.getXOnScreen();
			yResize = e.getYOnScreen();
		}
	}
	
	public void mouseMoved(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		if(e.getSource() == head){
			this.xOnHead = e.getX();
			this.yOnHead = e.getY();
		}else if(e.getSource() == getRootPane()){
			this.xResize = e.getXOnScreen();
			this.yResize = e.getYOnScreen();
		}
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == send || e.getSource() == this.input){
			// Whitespace-only input sends nothing. The field is cleared only when sending
			// succeeds, so a failed send keeps the text.
			if(!input.getText().trim().isEmpty()){
				if(sender.send(input.getText().trim())){
					input.setText("");
				}
			}
		}else if(e.getSource() == minimize){
			setState(Frame.ICONIFIED);
		}else if(e.getSource() == close){
			exit();
		}else if(e.getSource() == paste){
			try {
				// Appends clipboard text to the field; if the clipboard holds no text, the
				// exception is swallowed and the field stays as it was.
				input.setText(input.getText() + (String)Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).getTransferData(DataFlavor.stringFlavor));
			} catch (Exception e1) {
			}
		}else if(e.getSource() == this.port){
			// Cancel gives null, and non-numbers or ports outside 1024 to 49151 are ignored. A
			// valid port is saved and the program exits at once, so the constructor only reads it
			// at the next start.
			String sp = JOptionPane.showInputDialog("Port-Nr (1024 - 49151, default: 30297):", udp_port + "");
			if(sp != null){
				try {
					int nport = Integer.parseInt(sp);
					if(nport >= 1024 && nport <= 49151){
						this.preferences.put("port", nport + "");
						System.exit(0);
					}
				} catch (Exception e1) {
				}
			}
		}else if(e.getSource() == this.info){
			this.newMessage("ITeSync by vendor.example . Version " + VERSION + " https://vendor.example/eintrag/itesync");
		}
	}

	public void exit(){
		// Any failure while closing the sockets is ignored, so the process still exits.
		try {
			sender.destroy();
			receiver.destroy();
		} catch (Exception e) {

		}
		System.exit(0);
	}
	
	@Override
	public void windowActivated(WindowEvent arg0) {
		
	}

	@Override
	public void windowClosed(WindowEvent arg0) {
		
	}

	@Override
	public void windowClosing(WindowEvent arg0) {
		this.exit();
	}

	@Override
	public void windowDeactivated(WindowEvent arg0) {
		
	}

	@Override
	public void windowDeiconified(WindowEvent arg0) {
		
	}

	@Override
	public void windowIconified(WindowEvent arg0) {
		
	}

	@Override
	public void windowOpened(WindowEvent arg0) {
		
	}
}
