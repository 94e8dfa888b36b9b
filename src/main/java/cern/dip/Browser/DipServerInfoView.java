/*
 * Shows, in a Swing window, the server that publishes one DIP publication, the time of the last
 * refresh and the clients connected to that server. run() builds the window and picks the name
 * server node: the one given, the DIPNS environment variable read through a child shell, or two
 * fixed fallbacks. It passes that node to DimClient and then calls updateInfo. updateInfo waits
 * for the publishing server's name, reads that server's "/CLIENT_LIST" value and splits it into
 * names. The UPDATE button reruns updateInfo on a new thread, and main starts run on its own
 * thread.
 */
package cern.dip.Browser;

import dim.DimClient;
import dim.DimCurrentInfo;
import dim.DimErrorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * This class shows all the informations about a DIP server. 
 * It operates an automatic recognize of the DIP name server.
 * In particular:
 * <ul>
 * <li>DIP servre name.
 * <li>Last update time.
 * <li>List of the clients connected.
 * </ul>
 *
 */
public class DipServerInfoView extends JFrame implements Runnable{

    private static final long serialVersionUID = 1L;
    /**
     * Publication name, used for the window title and for the DimServerInfo lookup in updateInfo.
     */
    private String publication;
    /**
     * Name server node; the value "<defaultDNS>" makes run detect one, and run then overwrites
     * this field with the node it picked.
     */
    private String DNS;
    /**
     * updateInfo disables this button while a fetch runs and enables it again when the fetch ends,
     * so a second click is not taken mid-fetch.
     */
    private JButton updateInfoButton = new javax.swing.JButton();

    private JTextField serverNameField = new javax.swing.JTextField();
    private JTextField lastUpdateField = new javax.swing.JTextField();
    private JTextArea clientsTextArea = new javax.swing.JTextArea();
	private JPanel serverInfoPanel = new javax.swing.JPanel();

    private JPanel clientsInfoPanel = new javax.swing.JPanel();
    private JLabel clientsLabel = new javax.swing.JLabel();
        
    /**
     * Fallback nodes, tried in this order when neither the argument nor DIPNS gives a node.
     */
    private final static String DEFAULTDNS1="DIPNS1";
    private final static String DEFAULTDNS2="DIPNS2";
    
    /**
     * Only stores the arguments; no component is laid out and no node is set until run executes.
     */
    public DipServerInfoView(String pubName, String dipDNS) {
    	super();
    	publication = pubName;
    	DNS = dipDNS;
    }
    
    /**
     * Fills every field with the not-connected state and the current time; unlike the failure
     * branch in updateInfo, it leaves the button disabled at the end.
     */
    public void setNotConnected() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    	updateInfoButton.setEnabled(true);
        serverNameField.setText("NOT CONNECTED");
        lastUpdateField.setText(sdf.format(cal.getTime()));
        clientsTextArea.setText("NOT CONNECTED");
        clientsLabel.setText(" Clients connected: 0");
    	updateInfoButton.setEnabled(false);
    }
    
    /**
     * Returns false when no server name appears within the wait, and true once the fields show the
     * client list; run uses false to move on to the second fallback node.
     */
    public boolean updateInfo() {
        Vector clientsList = new Vector();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    	clientsTextArea.setText("<< Getting Info ... >>");
    	updateInfoButton.setEnabled(false);

    	//Get server name where the info channel property is published
		DimServerInfo dsi = new DimServerInfo(publication); 
        try
        {
            // Polls at most 30 times at 100 ms, about 3 seconds, and stops as soon as getServer
            // returns a name.
            for (int i=0; dsi.getServer()==null && i<30; i++)
                Thread.sleep(100);
        }
        catch ( Exception e )
        {
            // An interrupted sleep only ends the wait early; the null check below still decides
            // the outcome.
            System.err.println("Error: "+ e.getMessage());
        }
		String serverName = dsi.getServer();
		if (serverName==null) {
	    	updateInfoButton.setEnabled(true);
	        serverNameField.setText("NOT CONNECTED");
	        lastUpdateField.setText(sdf.format(cal.getTime()));
	        clientsTextArea.setText("NOT CONNECTED");
	        clientsLabel.setText(" Clients connected: 0");
			return false;
		}
		
		//Get client list str on that server node
		DimCurrentInfo dimClients = new DimCurrentInfo(serverName.substring(0, serverName.indexOf('@'))+"/CLIENT_LIST", -1);
		// The pipe is escaped because split takes a regex; "a||b|" yields "a", "", "b", since
		// split drops trailing empty strings and the loop below drops the one in the middle.
		String[] clients = dimClients.getString().split("\\|");
		
		//Leave only non-empty names in clientsList
		for(int j=0; j<clients.length; j++)
			if(!clients[j].equals("")) clientsList.add(clients[j]);

		serverNameField.setText(serverName);
    	lastUpdateField.setText(sdf.format(cal.getTime()));
    	clientsTextArea.setText("");
    	// Puts each name on its own line, so clients a and b give "a\nb\n" and the label shows 2.
    	for(int i=0; i<clientsList.size(); i++) 
    		clientsTextArea.setText(clientsTextArea.getText()+clientsList.get(i)+"\n");
    	clientsLabel.setText( " Clients connected: " + clientsList.size());
    	updateInfoButton.setEnabled(true);
    	return true;
    }
    
    /**
     * Must run before any updateInfo call, since it adds the fields to the window and sets the
     * name server node that the lookups use.
     */
    public void run() {
    	// Prints DIM errors with their severity to standard output instead of throwing.
    	DimErrorHandler errorHandler = new DimErrorHandler(){
    		public void errorHandler(int severity, int code, String msg){
    			System.out.println("Error: "+msg+" sev: "+ severity);
    		}
    	};
    	DimClient.addErrorHandler(errorHandler);
    	
    	setTitle("Server Info for "+publication);
        serverInfoPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0; c.gridy = 0;
        JLabel serverLabel = new javax.swing.JLabel(" Server: ");
        serverInfoPanel.add(serverLabel, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1; c.gridy = 0;
        serverNameField.setBorder(null);
        serverNameField.setEditable(false);
        serverInfoPanel.add(serverNameField, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0; c.gridy = 1;
        JLabel lastUpdateLabel = new javax.swing.JLabel(" Last Update: ");
        serverInfoPanel.add(lastUpdateLabel, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1; c.gridy = 1;
        lastUpdateField.setEditable(false);
        lastUpdateField.setBorder(null);
        serverInfoPanel.add(lastUpdateField, c);
        // Replaces the label created with the field, and only this new instance is added to the
        // window, so every later setText reaches the visible label.
        clientsLabel = new javax.swing.JLabel(" Clients connected: 0");
        clientsLabel.setHorizontalAlignment(SwingConstants.CENTER);
        clientsInfoPanel.setLayout(new BorderLayout());
        clientsInfoPanel.add(clientsLabel, BorderLayout.NORTH);
        clientsTextArea.setEditable(false);
        clientsTextArea.setText("<< Getting Info ... >>");
        clientsInfoPanel.add(clientsTextArea,BorderLayout.CENTER);
        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(serverInfoPanel, BorderLayout.NORTH);
        getContentPane().add(clientsInfoPanel, BorderLayout.CENTER);
        updateInfoButton.setText("UPDATE");
        getContentPane().add(updateInfoButton, BorderLayout.SOUTH);
        updateInfoButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent evt) {
        		// Fetches on its own thread, so the event thread stays free to draw "Getting Info".
        		new Thread(DipServerInfoView.this::updateInfo).start();
        	}
        });

        setSize(new Dimension(400,300));
        setResizable(true);
        setVisible(true);

        //Set up stuff to automagically connect to DNS:
    	String dns_env=null;
        // Auto-detection runs only for the exact value "<defaultDNS>"; any other value is used
        // directly in the else branch.
        if (DNS.equals("<defaultDNS>"))
        {
            // Any failure while starting the shell or reading its output leaves dns_env as it was,
            // null if nothing had been read, so the fallbacks are used.
            try {
                Process p;
                // On Windows, echo prints the literal "%DIPNS%" when the variable is unset, while
                // printenv prints nothing, so both cases are caught below.
                if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                    p = Runtime.getRuntime().exec("CMD /c \"echo %DIPNS%\"");
                }
                else {
                    p = Runtime.getRuntime().exec("printenv DIPNS");
                }
                // Waits for the shell to exit before its output is read.
                p.waitFor();
                BufferedInputStream bis = new BufferedInputStream(p.getInputStream());
                byte [] ab = new byte[64000];

                int nTotalBytesRead;
                int nBytesRead;
                // Reads until end of stream or until 64000 bytes have been read, whichever comes
                // first.
                for (nTotalBytesRead = 0; nTotalBytesRead < 64000; nTotalBytesRead += nBytesRead)
                {
                    nBytesRead = bis.read(ab, nTotalBytesRead, 64000 - nTotalBytesRead);
                    if (nBytesRead < 0)
                    {
                        break;
                    }
                }
                dns_env = new String(ab, 0, nTotalBytesRead);
                bis.close();
                p.getErrorStream().close();
                p.getOutputStream().close();
                if(dns_env.startsWith("%DIPNS%") || dns_env.trim().isEmpty()) {
                	dns_env=null;
                }
            } catch (Exception e) {
            }
            // Tries DEFAULTDNS1 first and switches to DEFAULTDNS2 only when updateInfo returns
            // false; the second result is not checked.
            if (dns_env==null) {
                DNS=DEFAULTDNS1;
                DimClient.setDnsNode(DNS,2506);
                if(!updateInfo()) {
                	DNS=DEFAULTDNS2;
                    DimClient.setDnsNode(DNS,2506);
                    updateInfo();
                }
            } else {
            		// trim removes the line break that the shell output ends with.
            		DNS=dns_env.trim();
                    DimClient.setDnsNode(DNS,2506);
                    updateInfo();
            }
        }
        else {	
            // The caller's node is used exactly as given, with the same 2506 passed as on the
            // other paths.
            DimClient.setDnsNode(DNS,2506);
            updateInfo();
        }
    }

    /**
     * Starts the window for a publication (args[0]) on a name server node (args[1], or
     * "<defaultDNS>" when none is given).
     */
    public static void main(String[] args) {
        // args[0] is required; without a second argument, auto-detection is used.
        DipServerInfoView view = new DipServerInfoView(args[0], args.length > 1 ? args[1] : "<defaultDNS>");
        view.setDefaultCloseOperation(EXIT_ON_CLOSE);
        // run goes on its own thread because it can block for several seconds while updateInfo
        // polls.
        new Thread(view).start();
    }
}
