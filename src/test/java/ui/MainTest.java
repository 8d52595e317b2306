/*
 * Tests the chat window by starting one shared instance before all tests and then driving it the
 * way a user or a peer would. It sends typed lines, UDP packets on the loopback address and
 * synthetic mouse drags, and checks the result by walking the Swing component tree. All tests
 * share the static window, the port and the found row panel, so each test counts rows from the
 * size it first sees rather than from zero. The helper that polls on the event thread is what
 * makes asynchronous network and layout results observable.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Drives one running window, listening on a free port set in Preferences, through its component tree. */
public class MainTest {

	private static Main main;
	private static int port;
	/**
	 * The scroll pane's view panel that holds message rows and their copy buttons, found once
	 * after construction.
	 */
	private static JPanel rows;
	private static JTextField input;
	private static final Clipboard CLIPBOARD = Toolkit.getDefaultToolkit().getSystemClipboard();
	/**
	 * Set by the repaint manager whenever a component is marked dirty from a thread other than the
	 * event thread; asserted null later.
	 */
	private static volatile String paintedOffEventThread;

	@BeforeClass
	public static void start() throws Exception {
		// Installed before the window is built, so every repaint request from then on is checked
		// for its calling thread.
		RepaintManager.setCurrentManager(new RepaintManager(){
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h){
				if(!SwingUtilities.isEventDispatchThread()){
					paintedOffEventThread = c.getClass().getSimpleName() + " on " + Thread.currentThread().getName();
				}
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		// Binding port 0 lets the OS choose a free UDP port; it is released again so the window
		// can bind it.
		DatagramSocket free = new DatagramSocket(0);
		port = free.getLocalPort();
		free.close();
		// The window reads this preference while it is constructed, so the port must be written
		// before the invokeAndWait below.
		Preferences preferences = Preferences.userRoot().node("itesync");
		String old = preferences.get("port", null);
		preferences.put("port", port + "");
		try {
			SwingUtilities.invokeAndWait(new Runnable(){
				public void run(){
					main = new Main();
				}
			});
		} finally {
			// Restores the user's own setting, or removes the key, even if construction throws.
			if(old == null){
				preferences.remove("port");
			}else{
				preferences.put("port", old);
			}
		}
		// Uses the first JScrollPane and JTextField in tree order; the tests assume there is
		// exactly one of each.
		rows = (JPanel)find(main, JScrollPane.class).get(0).getViewport().getView();
		input = find(main, JTextField.class).get(0);
	}

	@Test
	public void startShowsWindowWithHeadAndIcons() throws Exception {
		assertTrue(main.isShowing());
		List<String> head = new ArrayList<String>();
		for(HeadButton b : find(main, HeadButton.class)){
			head.add(b.getText());
		}
		// Order comes from find's depth-first walk, which other tests rely on: index 0 is the port
		// button and index 1 is the about button.
		assertEquals("[Port, ?, _, X]", head.toString());
		for(JButton b : find(input.getParent(), StaticBackgroundButton.class)){
			assertNotNull(b.getIcon());
		}
	}

	@Test
	public void portKeptInPreferencesIsListenedOn() throws Exception {
		try {
			// Binding succeeds only if the window does not hold the port; the expected
			// BindException ends the test quietly.
			new DatagramSocket(port).close();
			fail("nothing listens on port " + port);
		} catch (BindException e) {
		}
	}

	@Test
	public void sentLineComesBackAsBottomRow() throws Exception {
		final int before = rows().size();
		final StringBuilder longText = new StringBuilder();
		// Builds 600 characters, "W " repeated 300 times, long enough to wrap over several lines.
		while(longText.length() < 600){
			longText.append("W ");
		}
		SwingUtilities.invokeAndWait(new Runnable(){
			public void run(){
				input.setText("   ");
				input.postActionEvent();
				// A failed assertion here is thrown on the event thread and reaches the test
				// through invokeAndWait.
				assertEquals("blank input is kept, not sent", "   ", input.getText());
				input.setText("  hello  ");
				input.postActionEvent();
				assertEquals("", input.getText());
				input.setText(longText.toString());
				input.postActionEvent();
			}
		});
		waitFor(new Callable<Boolean>(){
			public Boolean call() throws Exception {
				List<JEditorPane> r = rows();
				JScrollBar bar = ((JScrollPane)rows.getParent().getParent()).getVerticalScrollBar();
				// The long row must be more than three times as tall as the short one, so it has
				// wrapped. The scroll bar must also overflow and sit at its end, so the newest row
				// is in view.
				return r.size() == before + 2 && r.get(before + 1).getHeight() > 3 * r.get(before).getHeight()
						&& bar.getMaximum() > bar.getVisibleAmount() && bar.getValue() + bar.getVisibleAmount() == bar.getMaximum();
			}
		});
		List<JEditorPane> r = rows();
		assertEquals("hello", text(r.get(before)));
		// Expects the long line to come back as a 507-character row after trimming.
		assertEquals(507, text(r.get(before + 1)).length());
	}

	@Test
	public void receiveSkipsRepeatsAndShortPacketsAndShowsMarkupAsText() throws Exception {
		int before = rows().size();
		// The same packet twice and a packet of only five characters must add no rows. Only the
		// first five characters are dropped from what is shown.
		packet("12345<b>x</b> at example.com");
		packet("12345<b>x</b> at example.com");
		packet("12345");
		packet("12346end");
		List<JEditorPane> r = waitRows(before + 2);
		assertEquals(before + 2, r.size());
		assertEquals("<b>x</b> at example.com", text(r.get(before)));
		// The tags appear as literal text while example.com is turned into a link in the pane's
		// HTML.
		assertTrue(r.get(before).getText().contains("href=\"example.com\""));
		assertEquals("end", text(r.get(before + 1)));
		assertNull("Swing changed off the event thread", paintedOffEventThread);
	}

	@Test
	public void copySquareCopiesItsRow() throws Exception {
		int before = rows().size();
		packet("12345copy me");
		final JEditorPane row = waitRows(before + 1).get(before);
		SwingUtilities.invokeAndWait(new Runnable(){
			public void run(){
				// The copy button for a row is the component placed directly after it in the rows
				// panel.
				List<Component> all = Arrays.asList(rows.getComponents());
				((JButton)all.get(all.indexOf(row) + 1)).doClick();
			}
		});
		// Read after invokeAndWait returns, so the click has already run.
		assertEquals("copy me", CLIPBOARD.getData(DataFlavor.stringFlavor));
	}

	@Test
	public void pasteSquareAppendsClipboard() throws Exception {
		CLIPBOARD.setContents(new StringSelection("pasted"), null);
		SwingUtilities.invokeAndWait(new Runnable(){
			public void run(){
				input.setText("in ");
				// The first StaticBackgroundButton beside the input field is the paste button.
				find(input.getParent(), StaticBackgroundButton.class).get(0).doClick();
				assertEquals("in pasted", input.getText());
				input.setText("");
			}
		});
	}

	@Test
	public void aboutAddsVersionRow() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable(){
			public void run(){
				find(main, HeadButton.class).get(1).doClick();
				List<JEditorPane> r = rows();
				assertTrue(text(r.get(r.size() - 1)).contains("Version 1.0"));
			}
		});
	}

	@Test
	public void dragHeadMovesAndDragBorderResizes() throws Exception {
		// the X server's answers to earlier moves set the frame's bounds too: let them arrive first
		Thread.sleep(500);
		final Dimension size = main.getSize();
		SwingUtilities.invokeAndWait(new Runnable(){
			public void run(){
				// Pressing at the root pane's top-left corner and dragging by (-40,-30) and then
				// (-20,-10) shrinks the frame by 60 by 40 in total.
				mouse(main.getRootPane(), MouseEvent.MOUSE_PRESSED, 0, 0, 500, 500);
				mouse(main.getRootPane(), MouseEvent.MOUSE_DRAGGED, 0, 0, 460, 470);
				mouse(main.getRootPane(), MouseEvent.MOUSE_DRAGGED, 0, 0, 440, 460);
			}
		});
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return main.getSize().equals(new Dimension(size.width - 60, size.height - 40));
			}
		});
		// Lets the resize's own bounds updates settle before the location is read as the start of
		// the drag.
		Thread.sleep(500);
		final Point at = main.getLocation();
		SwingUtilities.invokeAndWait(new Runnable(){
			public void run(){
				// The parent of the port button is the head bar that accepts drags.
				Component head = find(main, HeadButton.class).get(0).getParent();
				// The press at (20,5) and the drag to (70,45) move the pointer by (50,40) on
				// screen, and the frame is expected to follow by the same amount.
				mouse(head, MouseEvent.MOUSE_PRESSED, 20, 5, at.x + 23, at.y + 5);
				mouse(head, MouseEvent.MOUSE_DRAGGED, 70, 45, at.x + 73, at.y + 45);
			}
		});
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return main.getLocation().equals(new Point(at.x + 50, at.y + 40));
			}
		});
	}

	private static void mouse(Component c, int id, int x, int y, int xOnScreen, int yOnScreen){
		// Dispatched synchronously as a button-1 event with one click; callers run it on the event
		// thread.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, xOnScreen, yOnScreen, 1, false, MouseEvent.BUTTON1));
	}

	private static void packet(String text) throws Exception {
		DatagramSocket s = new DatagramSocket();
		// Encodes with the platform default charset.
		s.send(new DatagramPacket(text.getBytes(), text.getBytes().length, InetAddress.getLoopbackAddress(), port));
		s.close();
	}

	/** The message rows, oldest first: the opaque editor panes (the spring at the end is not opaque). */
	private static List<JEditorPane> rows(){
		// Skips panes that are not opaque, such as the trailing spring, so only message rows are
		// counted.
		List<JEditorPane> r = new ArrayList<JEditorPane>();
		for(JEditorPane p : find(rows, JEditorPane.class)){
			if(p.isOpaque()){
				r.add(p);
			}
		}
		return r;
	}

	private static List<JEditorPane> waitRows(final int n) throws Exception {
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return rows().size() >= n;
			}
		});
		return rows();
	}

	private static String text(JEditorPane p){
		try {
			// Reads the plain document text, not the HTML source, trimmed so surrounding
			// whitespace does not matter.
			return p.getDocument().getText(0, p.getDocument().getLength()).trim();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Pre-order depth-first search that includes c itself; result order follows component order,
	 * which the get(index) calls rely on.
	 */
	private static <T> List<T> find(Component c, Class<T> type){
		List<T> found = new ArrayList<T>();
		if(type.isInstance(c)){
			found.add(type.cast(c));
		}
		if(c instanceof Container){
			for(Component child : ((Container)c).getComponents()){
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** Waits up to 10 s, checking on the event thread, until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Makes 200 attempts 50 ms apart, which gives the 10 s limit.
		for(int i = 0; i < 200; i++){
			Thread.sleep(50);
			FutureTask<Boolean> check = new FutureTask<Boolean>(condition);
			// Runs the condition on the event thread so it sees a consistent component state; any
			// exception it throws is rethrown by get.
			SwingUtilities.invokeAndWait(check);
			if(check.get()){
				return;
			}
		}
		fail("timed out");
	}
}
