/*
 * Restores data from a backup file through RestoreBackup, either from the console or through a
 * Swing dialog. In the dialog the user picks a file, and OK starts three threads. One runs
 * RestoreBackup.main, one shows the progress bar, and one polls RestoreBackup.getErrorCode every
 * 100 ms until it leaves -1, then swaps the panel for the result text. As an Observer, update
 * shows each status string on statusLabel. A shutdown hook registered on OK passes false to
 * RestoreBackup.setBackupStatus if the restore flag is set at exit. Closing the window is refused
 * while that flag is set and no error code has arrived.
 */
package com.calvodex.ela.server.common.util;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.PrintWriter;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * getObject returns the dialog main created in GUI mode; it is null in console mode or before main
 * runs.
 */
public class RestoreDialog extends javax.swing.JDialog implements Observer
{
    /**
     * Autoflushing console writer shared by all instances, so each println appears at once.
     */
    private static PrintWriter out = new PrintWriter(System.out,true);
    /**
     * Static, yet written through this in isDataRestoring; it holds the last restore flag read.
     */
    private static boolean bkUpStat=false;
    /**
     * String to display the status
    */
    private String progressStr;
    /**
     * restoreThread
    */
    private Thread restoreThread;
    /**
     * Started by OK alongside restoreThread; it shows the progress bar once.
     */
    private Thread progressbarThread;
    /**
     * Polls the restore error code until the restore ends, then shows the result.
     */
    private Thread refreshThread;

    /**
     * Set only by main's GUI branch.
     */
    private static RestoreDialog jDialog;

    /** Creates the restore dialog */
    public RestoreDialog(java.awt.Frame parent, boolean modal)
    {
        // main passes modal true, so its show() call blocks until the dialog is disposed.
        super(parent,modal);
        initComponents();
    }
    /** This method is called from within the constructor to
     * initialize the form.
     */

    private void initComponents()
    {
        jPanel1 = new JPanel();

        headerLabel = new JLabel();
        noteLabel = new JLabel();
        jPanel2 = new JPanel();

        backupFileText = new JTextField();
        browseButton = new JButton();
        jPanel4 = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        // Window close is routed only through closeDialog, which can veto it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Restore Database");
        setBackground(new java.awt.Color(231, 231, 231));
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                closeDialog(evt);
            }
        });

        jPanel1.setLayout(new java.awt.BorderLayout());

        headerLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        // The Context property defaults to "/event", so the database type is named only when some
        // other context is set.
        boolean isEventLog = "/event".equals(System.getProperty("Context", "/event"));
        if(!isEventLog) {
            String dbType = "mssql";
            try {
                // The default "mssql" stays if the lookup throws. Any value other than mssql or
                // postgres is shown as Mysql Server.
                dbType = ServerUtil.getActiveDBServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if("mssql".equals(dbType)){
                dbType = "SQL Server";
            }else if("postgres".equals(dbType)){
                dbType = "Postgres Server";
            }else{
                dbType = "Mysql Server";
            }
            headerLabel.setText("<html> Data will be restored into " + dbType + " <br><br>Please choose the data to be restored</html>");
        } else {
            headerLabel.setText("<html><br>Please choose the data to be restored</html>");
        }
        // The blank label acts as a left margin for the header text.
        jPanel1.add(new JLabel("  "),java.awt.BorderLayout.WEST);
        jPanel1.add(headerLabel,java.awt.BorderLayout.CENTER);

        noteLabel.setFont(new java.awt.Font("Dialog", 0, 10));
        noteLabel.setText("   Note : The existing data will be rewritten with the backup data");
        jPanel1.add(noteLabel,java.awt.BorderLayout.SOUTH);

        getContentPane().add(jPanel1);

        jPanel2.setLayout(new GridBagLayout());
        backupFileText.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        backupFileText.setMinimumSize(new java.awt.Dimension(44, 19));
        backupFileText.setPreferredSize(new java.awt.Dimension(250, 19));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 11;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0,44,0,17);
        jPanel2.add(backupFileText, gridBagConstraints);
        browseButton.setText("Browse");
        browseButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                browseButtonActionPerformed(evt);
            }
        });
        jPanel2.add(browseButton, new GridBagConstraints());


        getContentPane().add(jPanel2);

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                okButtonActionPerformed(evt);
            }
        });

        jPanel4.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel4.add(cancelButton);

        getContentPane().add(jPanel4);

        // pack sizes the dialog, but main then overrides it with setSize(450,200).
        pack();
    }
    /** Exit the Application */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Ends the whole JVM, which runs the shutdown hook if OK has registered it.
        System.exit(0);
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        out.println("File name is :  "+backupFileText.getText());
        fileName = backupFileText.getText();
        // Names that are blank or whitespace only are rejected before any restore state changes.
        if(fileName == null || (fileName != null && fileName.trim().equals("")))
        {
            out.println("fileName is empty");
            JOptionPane.showMessageDialog(null,"You have not chosen the data file to be restored.\nPlease choose the file to be restored.");
            return;
        }
        //jPanel2 - start
        Runtime.getRuntime().addShutdownHook(new ShutdownThread(this));
        headerLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        headerLabel.setText("<html><br>&nbsp;&nbsp;Restore data in progress . . .</html>");
        // The file field and Browse button are replaced by the progress bar and status label, and
        // the layout switches from GridBag to Border.
        jPanel2.removeAll();

        restoreProgressBar = new JProgressBar();
        statusLabel = new JLabel();
        jPanel2.setLayout(new BorderLayout());
        restoreProgressBar.setIndeterminate(true);

        jPanel2.add(restoreProgressBar, BorderLayout.CENTER);
        jPanel2.add(statusLabel,BorderLayout.SOUTH);

        //jPanel2 - end
        okButton.setEnabled(false);
        // With both buttons disabled, the restore cannot be started twice or exited through
        // Cancel. The refresh thread later re-enables Cancel as Close.
        cancelButton.setEnabled(false);

        Runnable dload = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The restore runs on its own thread so the event thread keeps painting. Its
                    // exceptions are only printed; the dialog learns the outcome through
                    // getErrorCode and getErrorString.
                    RestoreBackup.main(new String[]{fileName});
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        };

        restoreThread = new Thread(dload);
        restoreThread.start();

        Runnable progress = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Runs once, not in a loop, and shows the bar only if the restore flag is not
                    // yet set.
                    if(!isDataRestoring())
                    {
                        restoreProgressBar.show();
                    }
                }
                catch(Exception e)
                {
                    out.println("Exception while showing ProgressBar :");
                    e.printStackTrace();
                }
            }
        };

        Runnable refresh = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    long waitedMillis = 0;
                    int retryCount = 0;
                    // An error code of -1 means the restore is still running. Each 100 ms pass
                    // reasserts indeterminate mode on the event thread.
                    while(RestoreBackup.getErrorCode() == -1)
                    {
                        try
                        {
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    restoreProgressBar.setIndeterminate(true);
                                }
                            });

                            // An interrupt is printed and polling continues.
                            Thread.sleep(100);
                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Once an error code is set, the header panel is removed and jPanel2 shows
                    // only RestoreBackup.getErrorString().
                    RestoreDialog.this.remove(jPanel1);
                    jPanel2.removeAll();
                    successLabel = new JLabel();
                    successLabel.setText(RestoreBackup.getErrorString());
                    jPanel2.add(successLabel,BorderLayout.CENTER);
                    // The re-enabled button still calls cancelButtonActionPerformed, so Close
                    // exits the JVM.
                    cancelButton.setText("Close");
                    cancelButton.setEnabled(true);
                }
                catch(Exception exp2)
                {
                    exp2.printStackTrace();
                    JOptionPane.showMessageDialog(null,"Exception while updating the progressBar","Error",JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        progressbarThread = new Thread(progress);
        progressbarThread.start();
        refreshThread = new Thread(refresh);
        refreshThread.start();
        repaint();
    }
    private void browseButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        JFileChooser chooser = new JFileChooser();
        // The chooser opens in the directory named by the server.home system property.
        chooser.setCurrentDirectory(new File(System.getProperty("server.home")));
        int returnVal = chooser.showOpenDialog(this);
        // Cancelling the chooser leaves the text field as it was.
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            out.println("You chose to open this file: "+ chooser.getSelectedFile());
            backupFileText.setText(chooser.getSelectedFile().toString());
        }
    }

    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt)
    {
        // Closing is refused while the restore flag is set and the error code is still -1.
        // Otherwise the dialog is disposed and the JVM exits.
        if(RestoreBackup.isDataRestored() && RestoreBackup.getErrorCode() == -1)
            {
                JOptionPane.showMessageDialog(null,"Closing the window will cause the data to be in an inconsistent state.\nHence cannot close the window.","Close",JOptionPane.INFORMATION_MESSAGE);
            }
        else
        {
            setVisible(false);
            dispose();
            System.exit(0);
        }
    }

    public static void main(String args[]) throws Exception
    {
        out.println("*********************************************************************************");
        out.println("\t\t\t Restore DB Setup Wizard");
        out.println("*********************************************************************************");
        out.println("");
        out.println("Execute Restore DB Utility from command prompt");
        out.println("");
        out.println("\tFor Windows users : ");
        out.println("\t\ttools>restoreData -c [backup file]");

        out.println("");
        out.println("\tFor Linux users : ");
        out.println("\t\\tools]#sh restoreData.sh -c [backup file]");
        out.println("");
        out.println("*********************************************************************************");

        // Console mode needs exactly two arguments: --console or -c (trimmed), then the backup
        // path. For example, "-c data.zip" restores without a window, and any other arguments open
        // the dialog.
        if(args.length == 2 && ("--console".equals(args[0].trim())||"-c".equals(args[0].trim())))
        {
            out.println("FYI [SEVERE]: Please don't kill this utility until the operation is completed");
            RestoreBackup.main(new String[]{args[1]});
        }
        else
        {
            // An unshown JFrame serves only as the owner of the modal dialog.
            jDialog = new RestoreDialog(new javax.swing.JFrame(), true);
            jDialog.setSize(450,200);
            jDialog.setLocation(200,200);
            jDialog.show();
        }
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public boolean isDataRestoring()
    {
        // Reads RestoreBackup.isDataRestored, stores it in the static bkUpStat and returns it. The
        // progress thread, closeDialog's neighbour logic and ShutdownThread all branch on this
        // flag.
        this.bkUpStat = RestoreBackup.isDataRestored();
        return this.bkUpStat;
    }

    public static Object getObject()
    {
        return jDialog;
    }

    public String getStatusBar()
    {
        return this.progressStr;
    }

    @Override
    public void update(Observable o,Object arg)
    {
        // arg must be a String. This may only run after OK has created statusLabel, which does not
        // exist before then.
        progressStr = (String)arg;
        statusLabel.setText(progressStr);
    }

    private JButton browseButton;
    private JButton cancelButton;
    private JLabel headerLabel;
    private JLabel noteLabel;
    private JLabel successLabel;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel4;
    private JButton okButton;
    private JTextField backupFileText;

    private String fileName;
    private JProgressBar  restoreProgressBar;
    private JLabel statusLabel;
}


/**
 * Registered as a JVM shutdown hook when OK starts a restore, so it runs on System.exit or process
 * termination.
 */
final class ShutdownThread extends Thread
{

    private RestoreDialog dialog = null;

    /**
     * Constructor
     *
     * @param dialog RestoreDialog
    */
    public ShutdownThread(RestoreDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    /**
     * Overriding method in Thread class
    */
    @Override
    public void run()
    {
        // If the restore flag is set at exit, the backup status is set to false.
        if(dialog.isDataRestoring())
        {
            RestoreBackup.setBackupStatus(new Boolean(false));
        }
    }
}
