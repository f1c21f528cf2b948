/*
 * Builds and drives a fixed-size Swing window that shows uninstall progress: a progress bar, an
 * HTML status pane that grows through addText, and a SKIP button that ends the process.
 * Construction only packs the frame. The first setVisible(true) runs init, which creates the
 * components, lays them out with one shared GridBagConstraints, wires the button, then sizes and
 * centres the frame. A guard flag keeps that setup from running twice. start and stop only flip a
 * running flag, and the progress bar setters and addText need init to have run first, since the
 * components are created there.
 */
package com.calvodex.dsp.uninstaller.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.Serializable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;

public class UninstallerAgentUI extends JFrame {

	
	/**
	 * Set at the end of init even when a setup step threw, so later setVisible(true) calls skip
	 * building the window again.
	 */
	private boolean initialized = false;
    private boolean running = false;
	JPanel top = null; 
	JPanel jPanel2 = null;
	JButton exitButt = null;
	JPanel jPanel1 = null;
	JSeparator jSeparator1 = null;
	JPanel jPanel41 = null;
	JPanel jPanel51 = null;
	JPanel jPanel61 = null;
	JScrollPane jScrollPane1 = null;
	JPanel jPanel62 = null;
	JSeparator jSeparator11 = null;
	JPanel jPanel621 = null;
	JLabel viewImage = null;
	/**
	 * Shared by every add in setUpGUI. setConstraints overwrites all its fields before each use,
	 * and GridBagLayout keeps its own copy when a component is added with it, so reuse does not
	 * alter components already placed.
	 */
	GridBagConstraints cons = new GridBagConstraints();
	Insets inset;
	JTextPane textArea = null;
	JPanel jPanel4 = null;
	JProgressBar progressBar = null;
	
	/**
	 * Only when true does closingOperation add a listener that exits the JVM on close; the
	 * no-argument constructor leaves it false.
	 */
	private boolean standaloneBoolean = false;
    /**
     * Used by positionTheWindow as the middle of the screen, so doubling a coordinate gives the
     * far screen edge; while null the window is not moved.
     */
    public Point screenCenter;
	
	public void init() {
		if (initialized) {
            return;
        }

        // This size is replaced by the fixed 500 by 525 set in setUpProperties once the earlier
        // setup steps succeed.
        setSize(getPreferredSize().width + 476, getPreferredSize().height + 770);
        setTitle("Uninstall Agent");
        Container container = getContentPane();
        container.setLayout(new BorderLayout());
        // Order matters: components must exist before they are laid out, listened to or
        // configured, because each later step dereferences fields set by initVariables. Any
        // exception stops the remaining steps and is only printed.
        try {
            initVariables();
            setUpGUI(container);
            setUpConnections();
            setUpProperties();
        } catch (Exception ex) {
        	showStatus("Error in init method",ex);
        }

        initialized = true;
        closingOperation();
		
	}
	
	public void setUpProperties() {
		
        // Size is set before positioning because positionTheWindow centres using the window's
        // current size.
        setSize(new Dimension(500, 525));
        positionTheWindow(this, "Center");
        setResizable(false);
        try {
            exitButt.setHorizontalTextPosition(SwingConstants.RIGHT);
            exitButt.setText("SKIP");
            exitButt.setMnemonic('x');
        } catch (Exception ex) {
        	showStatus("Exception while setting properties for bean " + exitButt,ex);
        }
		
	}
	
	/**
	 * Places win relative to screenCenter with a 15 pixel margin from the top or bottom. With a
	 * centre of (640,400) and a 500 by 525 window, Center gives (390,138), since 525/2 is 262 in
	 * integer division, and BottomRight gives (780,260).
	 */
	public void positionTheWindow(Window win, String place) {
        //-- Note - win is usually 'this')
        if (screenCenter == null) {
            return;
        }
        if (place.equals("BottomRight")) {
            win.setLocation((2 * screenCenter.x) - win.getSize().width, (2 * screenCenter.y) - win.getSize().height - 15);
        } else if (place.equals("TopRight")) {
            win.setLocation((2 * screenCenter.x) - win.getSize().width, 15);
        } else if (place.equals("Center")) {
            win.setLocation(screenCenter.x - (win.getSize().width / 2), screenCenter.y - (win.getSize().height / 2));
        } else if (place.equals("TopCenter")) {
            win.setLocation(screenCenter.x - (win.getSize().width / 2), 15);
        } else {
            // Any other place string puts the window's right edge on the vertical centre line and
            // its bottom 15 pixels above the screen bottom; with the numbers above that is
            // (140,260).
            win.setLocation(screenCenter.x - win.getSize().width, (2 * screenCenter.y) - win.getSize().height - 15);
        }
    }
	
	/**
	 * Writes the stack trace of ex to standard error; the message argument is not output.
	 */
	public void showStatus(String message, Exception ex) {
		ex.printStackTrace();
	}

	public void stop() {
        if (!running) {
            return;
        }
        running = false;
     
    }
	
	public void start() {
        if (running) {
            return;
        }
        running = true;
     
    }
	
	public void closingOperation() {
        if (standaloneBoolean) {
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    // On close, if any window owned by this frame is still showing, the frame
                    // switches to do nothing on close and stays open; otherwise the whole JVM
                    // exits.
                    Window[] win = getOwnedWindows();
                    int leng = win.length;
                    for (int i = 0; i < leng; i++) {
                        if (win[i].isShowing()) {
                            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
                            return;
                        }
                    }
                    System.exit(0);
                }
            });
        }
    }
	
	public void initVariables() {
		
		top = new JPanel(); 
		jPanel2 = new JPanel();
		exitButt = new JButton();
		jPanel1 = new JPanel();
		jSeparator1 = new JSeparator();
		jPanel41 = new JPanel();
		jPanel51 = new JPanel();
		jPanel61 = new JPanel();
		jPanel62 = new JPanel();
		jSeparator11 = new JSeparator();
		jPanel621 = new JPanel();
		viewImage = new JLabel();
		progressBar = new JProgressBar();
		textArea = new JTextPane();
		jScrollPane1 = new JScrollPane();
		jPanel4 = new JPanel();
	}

	/**
	 * Builds a two-row grid in top. Row 0 holds jPanel1 with the progress bar and status area and,
	 * as the only row with vertical weight, takes all extra height. Row 1 holds jPanel2 with the
	 * right-aligned button. Each setConstraints call has to come right before the add that uses
	 * cons.
	 */
	public void setUpGUI(Container container) {
		
		container.add(top, BorderLayout.CENTER);
		top.setLayout(new GridBagLayout());
		inset = new Insets(0, 10, 5, 10);
		setConstraints(0, 1, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, inset, 0, 0);
		top.add(jPanel2, cons);
		jPanel2.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		jPanel2.add(exitButt);
		inset = new Insets(10, 10, 10, 10);
		setConstraints(0, 0, 1, 1, 0.2, 0.1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, inset, 0, 0);
		top.add(jPanel1, cons);
		jPanel1.setLayout(new GridBagLayout());
		inset = new Insets(5, 5, 0, 5);
		setConstraints(0, 4, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, inset, 0, 0);
		jPanel1.add(progressBar, cons);
		jPanel4.add(new JLabel("Unistall status"));
		jPanel4.setLayout(new FlowLayout(FlowLayout.LEFT,4,0));
		inset = new Insets(5, 5, 0, 5);
		setConstraints(0, 4, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, inset, 0, 0);
		jPanel1.add(jPanel4);
		inset = new Insets(0, 5, 5, 5);
		setConstraints(0, 5, 1, 1, 0.4, 0.2, GridBagConstraints.CENTER, GridBagConstraints.BOTH, inset, 0, 0);
		// jPanel41 has the largest weights in jPanel1, so the status area below the progress bar
		// gets most of the space.
		jPanel1.add(jPanel41, cons);
		jPanel41.setLayout(new GridBagLayout());
		inset = new Insets(0, 5, 5, 5);
		setConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, inset, 0, 0);
		jPanel41.add(jPanel51, cons);
		inset = new Insets(5, 5, 5, 5);
		setConstraints(0, 1, 1, 1, 0.2, 0.1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, inset, 0, 0);
		// Inside jPanel41 the scroll pane sits at row 1 above jPanel51 at row 2, and only the
		// scroll pane has weight, so it absorbs the extra space.
		jPanel41.add(jScrollPane1, cons);
		textArea.setPreferredSize(new Dimension(450,400));
		// text/html must be set before addText runs, because addText casts the styled document to
		// HTMLDocument.
		textArea.setContentType("text/html");
		// JViewport holds a single view and treats any add as setting that view, so the constraint
		// and index arguments do not affect placement.
		jScrollPane1.getViewport().add(textArea,Integer.valueOf(22),32);
	}
	
	/**
	 * Copies all eleven arguments into the shared cons, so no value from an earlier component
	 * carries over to the next add.
	 */
	public void setConstraints(int x_coord, int y_coord, int width, int height, double wtx, double wty, int anchor,
            int fill, Insets inst, int Pad_x, int Pad_y) {
        cons.gridx = x_coord;
        cons.gridy = y_coord;
        cons.gridwidth = width;
        cons.gridheight = height;
        cons.weightx = wtx;
        cons.weighty = wty;
        cons.anchor = anchor;
        cons.fill = fill;
        cons.insets = inst;
        cons.ipadx = Pad_x;
        cons.ipady = Pad_y;
    }

	public void setUpConnections() {
		exitButt_exitButt_conn connExitButt = new exitButt_exitButt_conn();
		exitButt.addActionListener(connExitButt);
	}

	/**
	 * Appends one line of HTML to the status pane, adding a line break after it. The text is
	 * inserted before the start of the character element at the document's end. The caret then
	 * moves to the end so the scroll pane follows the newest text. Bad positions or HTML I/O
	 * errors are printed, and the caret still moves.
	 */
	public void addText(String text) {
		
		text += "<br/>";
		final HTMLDocument doc = (HTMLDocument) textArea.getStyledDocument();
		try {
			doc.insertBeforeStart(doc.getCharacterElement(doc.getLength()), text);
		} catch (BadLocationException | IOException e) {
			e.printStackTrace();
		}

		textArea.setCaretPosition(textArea.getDocument().getLength());
	}

	/**
	 * Showing the frame builds it on first use and marks it running, and hiding it marks it
	 * stopped, before the normal Swing visibility change.
	 */
	public void setVisible(boolean bln) {
        if (bln) {
            this.init();
            this.start();
        } else {
            this.stop();
        }
        super.setVisible(bln);
    }
	
	/**
	 * SKIP button handler: hides the frame, which also runs stop, releases its resources and then
	 * ends the JVM.
	 */
	class exitButt_exitButt_conn implements ActionListener, Serializable {

        public void actionPerformed(ActionEvent arg0) {
            setVisible(false);
            dispose();
            System.exit(0);
        }

    }
	
	/**
	 * Only packs the frame; the components are created later, on the first setVisible(true).
	 */
	public UninstallerAgentUI()
	{
		pack();
	}
	
	/**
	 * Set value for progress bar maximum.
	 */
	public void setMaximunForProgressBar(int size) {
		progressBar.setMaximum(size);
	}

	/**
	 * The progress bar's model adjusts its other values to stay consistent, so a minimum above the
	 * current maximum also raises the maximum.
	 */
	public void setMinimunForProgressBar(int size) {
		progressBar.setMinimum(size);
	}

	/**
	 * The model clamps the value to the current minimum and maximum.
	 */
	public void setvalueForProgressBar(int size) {
		progressBar.setValue(size);
	}

	private JFrame getFrame() {
		return this;
	}


	 /**
	  * Keeps only standaloneBoolean, which init hands on to closingOperation; the product name and
	  * version arguments are not stored.
	  */
	 public UninstallerAgentUI(String confProductName,String confProductVersion,String confSubProductName, boolean standaloneBoolean) 
	 { 
	  this.standaloneBoolean = standaloneBoolean;
	  pack(); 
	 }
}
