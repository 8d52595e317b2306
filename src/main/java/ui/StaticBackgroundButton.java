/*
 * Button that paints its own flat background color, darkened while the mouse is over it, under the
 * usual icon and text.
 */
package ui;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

public class StaticBackgroundButton extends JButton {
	
	private static final long serialVersionUID = -2478262716191690307L;
	private boolean focussed = false;

	public StaticBackgroundButton(){
		super();
		this.setContentAreaFilled(false);
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				focussed = true;

			}

			@Override
			public void mouseExited(MouseEvent e) {
				focussed = false;
			}
		});
	}
	
	public void paintComponent(Graphics g){
		// Filling before super.paintComponent puts the color under the icon; the flag follows
		// mouse hover, not keyboard focus.
		g.setColor(focussed ? getBackground().darker() : getBackground());
		g.fillRect(0,	0, this.getWidth(), this.getHeight());
		super.paintComponent(g);
	}
}
