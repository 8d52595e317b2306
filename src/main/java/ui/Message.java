/*
 * Renders one chat message as a colored HTML row with a copy button. The second constructor
 * instead adds the invisible filler row at the bottom. The first constructor moves the shared
 * constraints to the next row, picks a color from the row number and escapes the text. It turns
 * URL-like runs into links and puts the text pane in column 0 and the copy button in column 1. The
 * copy button copies the raw, unescaped text.
 */
package ui;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.net.URI;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class Message implements ActionListener{

	private StaticBackgroundButton copy;
	private JEditorPane content;
	private String msg;
	
	private static final Color[] BACKGROUND = new Color[] {
		Color.RED.darker(), Color.BLUE, Color.YELLOW.darker(), Color.GREEN.darker(), Color.ORANGE.darker(), Color.CYAN.darker(), Color.MAGENTA.darker()
	};
	/**
	 * Matched by index with BACKGROUND, so both arrays must keep the same length; white links are
	 * used on the blue and dark cyan backgrounds.
	 */
	private static final String[] LINK_COLOR = new String[] {
		"blue", "white", "blue", "blue", "blue", "white", "blue"
	};
	/**
	 * Shared by all messages and loaded on first use; after a failed load it stays null, and the
	 * next message tries again.
	 */
	private static Image copybg = null;
	
	public Message(String pmsg, JPanel parent, GridBagConstraints c){
		this.msg = pmsg;
		this.content = new JEditorPane();
		this.content.setEditable(false);
		this.content.setOpaque(true);
		this.content.setContentType("text/html");
		c.gridx = 0;
		// gridy starts at GridBagConstraints.RELATIVE, which is -1, so the first message gets row
		// 0 and color 0, and the eighth gets row 7 and wraps back to color 0.
		c.gridy ++;
		c.weightx = 1;
		this.content.setText("<html><body><p style=\"font-size: 17; margin: 0; padding: 0; color: rgb(30,30,30); \">"+formatMessage(this.msg, c.gridy%BACKGROUND.length)+"</p></body></html>");
		this.content.setBackground(BACKGROUND[c.gridy%BACKGROUND.length]);
		parent.add(this.content, c);
		
		// create a copy button for clipboard
		this.copy = new StaticBackgroundButton();
		this.copy.addActionListener(this);
		if(copybg == null){
			try {
				copybg = ImageIO.read(Message.class.getResource("/res/copy.png"));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if(copybg != null){
			this.copy.setIcon(new ImageIcon(copybg));
			this.copy.setBackground(BACKGROUND[c.gridy%BACKGROUND.length]);
			this.copy.setBorder(null);
		}
		c.gridx = 1;
		c.weightx = 0;
		parent.add(this.copy, c);
		
		this.content.addComponentListener(new ComponentListener(){
			public void componentShown(ComponentEvent e){}
			public void componentResized(ComponentEvent e){
					content.setMinimumSize(new Dimension(50, (int)content.getMinimumSize().getHeight()));
					// Clearing the preferred size makes getPreferredSize compute the height from
					// the content again rather than return the last set size. The width stays at
					// 50 so the column width comes from the grid weights, not the text.
					content.setPreferredSize(null);
					content.setPreferredSize(new Dimension(50, (int)content.getPreferredSize().getHeight()));
					content.revalidate();
			}
			public void componentMoved(ComponentEvent e){}
			public void componentHidden(ComponentEvent e){}
		});
		try {
			content.setMinimumSize(new Dimension(50, (int)content.getMinimumSize().getHeight()));
			content.setPreferredSize(new Dimension(50, (int)content.getPreferredSize().getHeight()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.content.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
						try {
							Desktop.getDesktop().browse(new URI(e.getDescription().startsWith("http") ? e.getDescription() : ("https://" + e.getDescription())));
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					} else {
						System.err.println("Directly opening the browser is not supported for your os");
					}
				}
			}
		});
	}
	
	private String formatMessage(String msg, int colorIndex){
		// & must be escaped first, or the & in the later &lt; and &gt; would be escaped again.
		msg = msg.replaceAll("&", "&amp;");
		msg = msg.replaceAll("<", "&lt;");
		msg = msg.replaceAll(">", "&gt;");
		
		// The path part accepts &amp; because ampersands are already escaped here;
		// example.org/a?b=1&c=2 becomes one link covering example.org/a?b=1&amp;c=2.
		String regex = "((https?:\\/\\/)?[-a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b((?:&amp;|[-a-zA-Z0-9@:%_\\+.~#?//=])*))";
		return msg.replaceAll(regex, "<a style=\"color: " + LINK_COLOR[colorIndex] + ";\" href=\"$1\">$1</a>");
	}
	
	public Message(JPanel parent, GridBagConstraints c){
		// the spring at the end of all
		this.content = new JEditorPane();
		this.content.setOpaque(false);
		this.content.setEditable(false);
		this.content.setPreferredSize(new Dimension(50, 1));
		GridBagConstraints ca = (GridBagConstraints)c.clone();
		ca.gridwidth = 2;
		// Row 2048 keeps the filler below the message rows, and weighty 1 gives it all the spare
		// height; the clone leaves the shared constraints unchanged.
		ca.gridy = 2048;
		ca.weighty = 1;
		parent.add(this.content, ca);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == this.copy){
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(this.msg), null);
		}
	}
}
