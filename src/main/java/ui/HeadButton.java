/*
 * Flat title-bar button with white text that turns red while the pointer is over it.
 */
package ui;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

public class HeadButton extends JButton{

	private static final long serialVersionUID = 2004651719646241434L;

	public HeadButton(String title){
		super(title);
		// With no content-area fill and no border, only the text shows on the black head panel.
		setContentAreaFilled(false);
		setForeground(Color.WHITE);
		setBorderPainted(false);
		addMouseListener(new MouseAdapter(){
			
			public void mouseEntered(MouseEvent e) {
				setForeground(Color.RED);
			}
			
			public void mouseExited(MouseEvent e){
				setForeground(Color.WHITE);
			}
		});
	}
}
