/*
 * Opens a Swing window to collect connection details, checks them, and registers a new session as
 * the current one. runCommand fills the fields from the option values, or takes user and password
 * from the current session when both are missing. It lays the fields out in a two-column grid and
 * then blocks in showLogonWindow until actionPerformed hides the frame. The inputCancelled flag
 * set by the buttons decides whether the entered values become a Connection and Session. A finally
 * block disposes the frame whether input succeeds, is cancelled or fails the checks.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.deltav.Connection;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;

public class Logon extends JDavCommand implements ActionListener
{
    private static Messages logonMessages = new Messages("com.sap.dtr.console.commands.logonmessages");
    private static Messages messages = new Messages("com.sap.dtr.console.commands.messages");
    
	/**
	 * Option values serve only as initial field contents; the values used for the session are read
	 * back from the fields.
	 */
	private String host;
	private String port;
	private String sessionId;
	private String user;
	private String password;
	private String title;
    /**
     * Stays true unless OK was pressed; actionPerformed writes it from the Swing event thread
     * while runCommand reads it after the wait loop.
     */
    private boolean inputCancelled;
    private JFrame theFrame;

	public void setHost(String host)
	{ this.host = host; }

	public void setPort(String port)
	{ this.port = port; }

	public void setSessionId(String sessionId)
	{ this.sessionId = sessionId; }

	public void setUser(String user)
	{ this.user = user; }
	
	public void setPassword(String password)
	{ this.password = password; }

	public void setTitle(String title)
	{ this.title = title; }

	protected void runCommand()
		throws Exception
	{
		// Both are taken from the current session only when both are missing; giving just one of
		// them leaves the other field empty.
		if ((user == null) && (password == null) &&
			SessionManager.getInstance().hasCurrent())
		{
			// Use the log-in from the active session, if there is one
			user = getSession().getUser();
			password = getSession().getPassword();
		}

        if (title == null)
        {
            title = logonMessages.getString("Logon.DtrLogon");
        }
        
        // create logon fields
        JLabel hostLabel = new JLabel(logonMessages.getString("Logon.Host"));
        JTextField hostField = new JTextField(10);
        hostField.setEditable(true);
        // A null option leaves the field empty, since setText with null clears the text.
        hostField.setText(host);
        JLabel portLabel = new JLabel(logonMessages.getString("Logon.Port"));
        JTextField portField = new JTextField(10);
        portField.setEditable(true);
        portField.setText(port);
        JLabel userLabel = new JLabel(logonMessages.getString("Logon.User"));
        JTextField userField = new JTextField(10);
        userField.setEditable(true);
        userField.setText(user);
        JLabel passLabel = new JLabel(logonMessages.getString("Logon.Password"));
        JPasswordField passField = new JPasswordField(10);
        passField.setEditable(true);
        passField.setText(password);
        JLabel sessionLabel = new JLabel(logonMessages.getString("Logon.SessionId"));
        JTextField sessionField = new JTextField(10);
        sessionField.setEditable(true);
        sessionField.setText(sessionId);
        JLabel httpsLabel = new JLabel(logonMessages.getString("Logon.Https"));
        // No option feeds this box, so it always starts unchecked.
        JCheckBox httpsCheckBox = new JCheckBox();
        
        // create buttons
        JButton okButton = new JButton(messages.getString("LogonWindow.OK"));
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        JButton cancelButton = new JButton(messages.getString("LogonWindow.Cancel"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
      
        // create panel and add fields
        JPanel panel = new JPanel(new SpringLayout());
        panel.add(hostLabel);
        panel.add(hostField);
        panel.add(portLabel);
        panel.add(portField);
        panel.add(userLabel);
        panel.add(userField);
        panel.add(passLabel);
        panel.add(passField);
        panel.add(sessionLabel);
        panel.add(sessionField);
        panel.add(httpsLabel);
        panel.add(httpsCheckBox);
        // The buttons are added last to fill the seventh grid row; createGrid finds cells by child
        // index row by row, so the order of adds must match the 7 by 2 layout.
        panel.add(okButton);
        panel.add(cancelButton);
        
        // layout panel
        panel.validate();
        // Seven rows of two cells for the fourteen components, starting 10 pixels from the
        // top-left, with 10 pixels between columns and 5 between rows.
        createGrid(panel, 7, 2, 10, 10, 10, 5);
        
        // create frame and put panel into frame.
        theFrame = new JFrame();
        theFrame.getContentPane().add(panel);
        theFrame.validate();

        // The try covers the window and every check, so each exit path, including a thrown
        // CommandLineException, disposes the frame.
        try
        {
            
            // show login window
            showLogonWindow();
            
    		// Closing the window with its title-bar button also lands in the else branch, because
    		// showLogonWindow presets inputCancelled to true and only OK clears it.
    		if (!inputCancelled)
    		{
    		    // check some input params
		        // host
		        String host = hostField.getText();
		    	if (host == null || host.equals(""))
		    	{
		    		throw new CommandLineException(
		                logonMessages.getString("Logon.HostNotSpecified_Exception"));
		    	}

		        // port
                int port = -1;
		        String portStr = portField.getText();
		        if (portStr == null || portStr.equals(""))
		        {
		            throw new CommandLineException(
		                logonMessages.getString("Logon.PortNotSpecified_Exception"));
		        }
		        else
		        {
		            try
		            {
		                port = Integer.parseInt(portStr);
		            }
		            catch (NumberFormatException e)
		            {
		                // Text such as "80a" or "8 0" fails to parse and is reported together with
		                // the text that was entered.
		                throw new CommandLineException(
		                    MessageFormat.format(
		                        logonMessages.getString("Logon.InvalidPort_Exception"),
		                        new Object[]{portStr}));
		            }
		        }

		        // user
		        String user = userField.getText();
		    	if (user == null || user.equals(""))
		    	{
		    		throw new CommandLineException(
		                logonMessages.getString("Logon.UserNotSpecified_Exception"));
		    	}
		        
		        // password
		        String password = new String(passField.getPassword());
		        if (password == null || password.equals(""))
		        {
		            throw new CommandLineException(
		                logonMessages.getString("Logon.PasswordNotSpecified_Exception"));
		        }
                
                // session ID
                String sessionID = sessionField.getText();
                // With no session ID entered, the host name serves as the ID, so host "srv01"
                // gives session "srv01".
                if (sessionID == null || sessionID.equals(""))
                {
                    sessionID = host;
                }
             
                // https
                boolean https = httpsCheckBox.isSelected();
		        
                // create connection and session for the input params
		    	Connection c = new Connection(host, port, https);
                Session s = new Session(sessionID, c, user, password);
                this.writer.println(MessageFormat.format(logonMessages.getString("Logon.CreatedSession"),
                                                         new Object[]{sessionID}));
				
                // add new session to SessionManager
				SessionManager.getInstance().addAsCurrent(s);
		
				if (!s.valid())
				{
					writer.println(logonMessages.getString("Logon.InvalidSession_Warning"));
				}
    		}
    		else
    		{
    			writer.println(logonMessages.getString("Logon.Cancelled"));	
    		}	
        }
        finally
        {
            disposeLogonWindow();
        }
	}
    
    /**
     * Presets inputCancelled to true, centres the frame on screen (null as the relative
     * component), shows it and polls its visibility every millisecond. runCommand waits until OK,
     * Cancel or closing the window hides or disposes the frame. An interrupt during the sleep is
     * swallowed and the wait goes on.
     */
    private void showLogonWindow()
    {
        inputCancelled = true;
        theFrame.setLocationRelativeTo(null);
        theFrame.setTitle(title);
        theFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        theFrame.pack();
        theFrame.setVisible(true);
        theFrame.addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent e)
            {
                theFrame.toFront();
            }
        });
        
        // wait until dialog is hidden
        while (theFrame.isVisible())
        {
            try
            {
                long numMillisecondsToSleep = 1L;
                Thread.sleep(numMillisecondsToSleep);
            }
            catch (InterruptedException e)
            {
                // do nothing
            }
        }
    }
    
    private void disposeLogonWindow()
    {
        // Called from the finally block in runCommand; it releases the frame's native window
        // resources.
        theFrame.dispose();
    }
    
    /*
     * Aligns the components of a SpringLayout container in a grid.
     */
    private void createGrid(Container parent,
                            int numRows, int numColumns,
                            int initialX, int initialY,
                            int xPad, int yPad)
    {
        // Requires the parent to use SpringLayout, otherwise the cast throws.
        SpringLayout layout = (SpringLayout)parent.getLayout();

        // Each column gets the width of its widest cell, and x moves on by that width plus xPad;
        // cells 60 and 80 wide in column 0 give width 80, so column 1 starts at 10+80+10=100.
        Spring x = Spring.constant(initialX);
        for (int c = 0; c < numColumns; c++)
        {
            Spring width = Spring.constant(0);
            for (int r = 0; r < numRows; r++) {
                width = Spring.max(width, 
                        deriveConstraintsForCell(r, c, parent, numColumns).getWidth());
            }
            for (int r = 0; r < numRows; r++)
            {
                SpringLayout.Constraints constraints =
                    deriveConstraintsForCell(r, c, parent, numColumns);
                constraints.setX(x);
                constraints.setWidth(width);
            }
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        // Rows work the same way: each row is as tall as its tallest cell, and y moves on by that
        // height plus yPad.
        Spring y = Spring.constant(initialY);
        for (int r = 0; r < numRows; r++)
        {
            Spring height = Spring.constant(0);
            for (int c = 0; c < numColumns; c++)
            {
                height = Spring.max(height, 
                        deriveConstraintsForCell(r, c, parent, numColumns).getHeight());
            }
            for (int c = 0; c < numColumns; c++)
            {
                SpringLayout.Constraints constraints =
                    deriveConstraintsForCell(r, c, parent, numColumns);
                constraints.setY(y);
                constraints.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        // Ties the container's south and east edges to the final y and x, so its preferred size
        // covers the whole grid including the trailing padding.
        SpringLayout.Constraints pCons = layout.getConstraints(parent);
        pCons.setConstraint(SpringLayout.SOUTH, y);
        pCons.setConstraint(SpringLayout.EAST, x);
    }

    /*
     * Used by createGrid.
     */
    private SpringLayout.Constraints 
        deriveConstraintsForCell(int row, int col, Container parent, int cols)
    {
        SpringLayout layout = (SpringLayout)parent.getLayout();
        // Children are numbered row by row, so cell (row, col) is child row*cols+col; row 6,
        // column 1 with 2 columns is child 13, the Cancel button.
        Component c = parent.getComponent(row * cols + col);
        return layout.getConstraints(c);
    }
    
    public static ICommandLineSpec getCommandLineSpec()
	{
		// Every option is optional, because any missing value can be typed into the window; the
		// description text receives the word connect as its argument.
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec(
			"logon", Logon.class);
		commandSpec.setShortDescription(
			logonMessages.getString("Logon.CommandShortDescription"));
		commandSpec.setDescription(
            MessageFormat.format(logonMessages.getString("Logon.CommandDescription"),
                                 new Object[]{"connect"}));

		commandSpec.addOption(new StringOptionSpec("host", "h", false,
			logonMessages.getString("Logon.Host_OptionDescription")));

		commandSpec.addOption(new StringOptionSpec("port", "p", false,
		    logonMessages.getString("Logon.Port_OptionDescription")));

        commandSpec.addOption(new StringOptionSpec("sessionId", "s", false,
                logonMessages.getString("Logon.SessionId_OptionDescription")));

		commandSpec.addOption(new StringOptionSpec("user", "u", false,
		    logonMessages.getString("Logon.User_OptionDescription")));

		commandSpec.addOption(new StringOptionSpec("password", "pass", false,
		    logonMessages.getString("Logon.Password_OptionDescription")));
        
        commandSpec.addOption(new StringOptionSpec("title", "t", false,
		    logonMessages.getString("Logon.Title_OptionDescription")));
  
        commandSpec.addExample(new ExampleSpec(logonMessages.getString("Logon.Logon_ExampleTitle"),
                "logon", logonMessages.getString("Logon.Logon_ExampleDescription")));   

        return commandSpec;
	}

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        // Matches the action commands set on the two buttons: OK clears the cancelled flag and
        // Cancel sets it. Both hide the frame, which ends the wait loop in showLogonWindow.
        String cmd = e.getActionCommand();
        if ("ok".equals(cmd))
        {
            inputCancelled = false;
            theFrame.setVisible(false);
        }
        if ("cancel".equals(cmd))
        {
            inputCancelled = true;
            theFrame.setVisible(false);
        }
    }
}
