/*
 * Swing panel that runs the FTP share server and shows what it does. A toolbar starts, stops and
 * manages users, a filterable table lists client commands, and a status bar shows server state,
 * connection count and the ftp address on port 21. The server is built in startFTPServer and
 * reports back through commandProcessing for each command and through ConnectionCounter for
 * connects and disconnects, and both hand their UI work to the event thread. startServer and
 * stopServer keep the started flag and the StartServer/StopServer actions in step. shareDirectory
 * deactivates existing accounts, adds a new one for a chosen file or folder and starts the server.
 */
package com.quabelix.filesshare.ui;

import com.guichaguri.minimalftp.FTPConnection;
import com.guichaguri.minimalftp.api.IFTPListener;
import com.quabelix.actions.QuickAction;
import com.quabelix.filesshare.ftp.ShareAuthenticator;
import com.quabelix.filesshare.ftp.ShareServer;
import com.quabelix.filesshare.data.ClientInfo;
import com.quabelix.filesshare.data.CommandListener;
import com.quabelix.filesshare.data.UserAccount;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.UIUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.ui.components.table.AdvancedTable;
import com.quabelix.ui.components.table.AdvancedTableModel;
import com.quabelix.ui.components.table.RendererFactory;
import com.quabelix.ui.components.table.TableCellDecorator;
import com.quabelix.ui.components.table.TableFactory;
import com.quabelix.util.NoObfuscation;
import com.quabelix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

@NoObfuscation
public class FilesSharePanel extends JPanel implements CommandListener {

	private final Model model;
	private JTextArea jtaLogs;
	private JLabel jlStatus;
	/**
	 * Set only after listen succeeds and cleared by stopServer; it blocks a second start and picks
	 * the status text.
	 */
	private boolean started;
	private JLabel jlConnections;
	/**
	 * Replaced on each start and nulled on stop, so the displayed count falls back to zero.
	 */
	private ConnectionCounter connectionsListener;
	private ShareServer ftpServer;
	private AdvancedTextField atfLogsFilter;
	private AdvancedTable<ClientInfo> atLogs;

	public FilesSharePanel(Model model) {
		this.model = model;
		initUI();
		// initUI has to run first because startServer switches actions created there and
		// updateStatus writes to its labels.
		if (model.getBoolParam("Start")) {
			startServer();
		}
	}

	private void initUI() {
		setName("FilesShare");
		setLayout(new BorderLayout());
		JPanel actions = new JPanel(new MigLayout());
		Action actionA = new QuickAction(model, "StartServer", this::startServer);
		JButton actionBt = new JButton(actionA);
		actionA = new QuickAction(model, "StopServer", this::stopServer);
		// Stop is disabled until a start succeeds; startServer and stopServer look these actions
		// up again by name to switch them.
		actionA.setEnabled(false);
		JButton secondActionBt = new JButton(actionA);
		actionA = model.getActionContext().getShowDialogAction("ManageUsers", () -> new UserManagerPanel(model));
		JButton thirdActionBt = new JButton(actionA);
		actions.add(actionBt);
		actions.add(secondActionBt);
		actions.add(thirdActionBt, "wrap");
		actions.add(new JLabel(model.getRscString(this, "SearchLogs")));
		atfLogsFilter = new AdvancedTextField(model, "LogsFilter");
		actions.add(atfLogsFilter, "span, grow, wrap");
		add(actions, BorderLayout.NORTH);
		atLogs = createLogsTable();
		// Each edit of the search field re-applies the row filter set in createLogsTable.
		TextComponentUtils.link(atfLogsFilter, text -> atLogs.filter(text, true));
		add(new JScrollPane(atLogs), BorderLayout.CENTER);
		jlStatus = new JLabel();
		jlConnections = new JLabel();
		// Fills the labels before they are laid out; with no server yet this shows the stopped
		// state and 0 connections.
		updateStatus();
		JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.LEADING));
		UIUtils.setRaisedLoweredBorder(panel3);
		panel3.add(jlStatus);
		panel3.add(new JSeparator(JSeparator.VERTICAL));
		panel3.add(jlConnections);
		panel3.add(new JSeparator(JSeparator.VERTICAL));
		try {
			String ipAddress = InetAddress.getLocalHost().getHostAddress();
			// The label is added before the outbound probe, so the local host address still shows
			// if the probe fails.
			JLabel jlIPAddress = new JLabel("ftp://" + ipAddress + ":21");
			panel3.add(jlIPAddress);
			// Connecting a socket to an outside host on port 80 makes the system choose the
			// interface used for outbound traffic, whose local address is then read back.
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress("google.com", 80));
			String publicIPAddress = socket.getLocalAddress().getHostAddress();
			// A loopback or wildcard host address cannot be used by clients, so the label switches
			// to the outbound interface address; a different non-loopback address is only offered
			// as a tooltip.
			if (StringUtils.equalsAny(ipAddress, "127.0.0.1", "0.0.0.0", "::1")) {
				jlIPAddress.setText("ftp://" + publicIPAddress + ":21");
			} else if (!ipAddress.equals(publicIPAddress)) {
				jlIPAddress.setToolTipText("ftp://" + publicIPAddress + ":21");
			}
			socket.close();
		} catch (IOException ex) {
			// A failure to resolve or connect is only logged, and the status bar is still added
			// below.
			LogManager.logError(ex);
		}
		add(panel3, BorderLayout.SOUTH);
	}

	private AdvancedTable<ClientInfo> createLogsTable() {
		AdvancedTableModel<ClientInfo> tm = new AdvancedTableModel<ClientInfo>() {
			@Override
			protected Object getValue(ClientInfo line, int columnIndex) {
				// Column order must match the header list below: time, user, command, client host.
				switch (columnIndex) {
				case 0: return line.getTime();
				case 1: return line.getUser();
				case 2: return line.getCommand();
				case 3: return line.getHost();
				}
				return null;
			}
			
		};
		List<String> header = List.of(getRscString("LogTime"), getRscString("LogUser"), getRscString("LogCommand"),
				getRscString("LogIpAddress"));
		tm.setColumnNames(header);
		AdvancedTable<ClientInfo> table = TableFactory.createAdvancedTable(tm, model, "LogsTable");
		// Case-insensitive substring match on user or command only; time and host are not
		// searched.
		table.setFilter((line, text) -> line.getUser().toLowerCase().contains(text.toLowerCase()) 
				|| line.getCommand().toLowerCase().contains(text.toLowerCase())); 
		table.setShowVerticalLines(true);
		
		// Masks passwords, so "PASS secret" is shown as "PASS ***". The time column shows a medium
		// localized time, with the full date and time as its tooltip.
		TableCellDecorator inTooltip = (l, tb, value, isSelected, hasFocus, row, column) -> {
			String text = String.valueOf(value);
			if (column == 2) {
				if (text.startsWith("PASS ")) {
					text = "PASS ***";
				}
			}
			// The renderer label is reused across cells, so the tooltip is cleared every time and
			// set again only for the time column.
			l.setToolTipText(null);
			if (column == 0 && value instanceof LocalDateTime) {
				String dateS1 = DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM).format((LocalDateTime) value);
				String dateS2 = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).format((LocalDateTime) value);
				l.setText(dateS1);
				l.setToolTipText(dateS2);
			} else {
				l.setText(text);
			}
		};
		table.setCellRenderer(RendererFactory.createBiColorTableCellRenderer(inTooltip));
		return table;
	}

	public void logLine(ClientInfo line) {
		// invokeLater keeps table-model changes on the event thread whichever thread logs, and
		// index 0 puts the newest line at the top.
		SwingUtilities.invokeLater(() -> atLogs.getTableModel().addElement(line, 0));
	}

	/**
	 * On failure the error goes into the log table, the actions stay as they were, and false is
	 * returned.
	 */
	public boolean startServer() {
		try {
			startFTPServer();
			model.getActionContext().getAction("StartServer").setEnabled(false);
			model.getActionContext().getAction("StopServer").setEnabled(true);
			updateStatus();
			return true;
		} catch (IOException ex) {
			logLine(ClientInfo.create("", "Error: " + ex.getMessage(), null));
			LogManager.logError(ex);
			return false;
		}
	}

	private void startFTPServer() throws IOException {
		// A call while already running does nothing, and startServer still reports success.
		if (started) return;
		ftpServer = new ShareServer();
		connectionsListener = new ConnectionCounter();
		ftpServer.addListener(connectionsListener);
		ftpServer.addCommandListener(this);
		ftpServer.setPassiveModeEnabled(model.getBoolParam("PassiveMode", true));
		ftpServer.setExplicitSSL(model.getBoolParam("ExplicitSSL", true));
		try {
			ftpServer.setSSLContext(SSLContext.getDefault());
		} catch (NoSuchAlgorithmException ex) {
			// Without a default SSL context the server still starts, only with the error logged
			// and no SSL context set.
			logLine(ClientInfo.create("", "Error: " + ex.getMessage(), null));
			LogManager.logError(ex);
		}
		ftpServer.setAuthenticator(new ShareAuthenticator(model));
		// started is set only after listen returns, so a bind failure leaves the panel in the
		// stopped state and a later start tries again.
		ftpServer.listen(21);
		started = true;
	}

	public boolean stopServer() {
		// Nothing to stop before the first start.
		if (ftpServer == null) return false;
		try {
			ftpServer.close();
			// Dropping the counter makes updateStatus report 0 connections.
			ftpServer.removeListener(connectionsListener);
			connectionsListener = null;
			started = false;
			model.getActionContext().getAction("StartServer").setEnabled(true);
			model.getActionContext().getAction("StopServer").setEnabled(false);
			updateStatus();
			return true;
		} catch (IOException ex) {
			logLine(ClientInfo.create("", "Error: " + ex.getMessage(), null));
			LogManager.logError(ex);
			return false;
		}
	}
	
	/**
	 * Shares a directory or file with a new user account.
	 * 
	 * @param file the directory or file to share
	 * @return true if the user has been added (and the server started)
	 */
	public boolean shareDirectory(FileObject file) {
		List<UserAccount> users = UserManagerPanel.loadUsers(model);
		// Disable all users first
		users.forEach(user -> user.setActive(false));
		// The deactivation is saved at once, so it stays in effect even if the dialog below is
		// cancelled.
		UserManagerPanel.saveUsers(model, users);
		ShareAuthenticator.cacheFileObject(file);
		UserAccount account = new UserAccount();
		account.setRoot(file.getURI().toString());
		account.setActive(true);
		try {
			if (file.isFile()) {
				// Hide the rest of the files
				ShareAuthenticator.cacheFileObject(file.getParent());
				// For a single file the root becomes its folder and the filter its name; e.g.
				// sharing /data/report.pdf gives the URI of /data as root and report.pdf as
				// filter, which VfsFileSystem turns into a FileSearchSelector.
				account.setRoot(file.getParent().getURI().toString());
				account.setFilter(file.getName().getBaseName());
			}
		} catch (IOException ex) {
			// If the file check fails, the account keeps the original URI as its root with no
			// filter.
			LogManager.logError(ex);
		}
		UserPanel panel = new UserPanel(model, account, true);
		// On accept the edited account is added to the deactivated list, everything is saved
		// again, and the result of startServer is returned.
		if (WindowUtils.showDialog(model, panel)) {
			users.add(panel.getAccount());
			UserManagerPanel.saveUsers(model, users);
			return startServer();
		} 
		return false;
	}

	private void updateStatus() {
		// Updates Swing labels, so callers on other threads post it through invokeLater, as
		// ConnectionCounter does.
		String key = started ? "Status.Started" : "Status.Stopped";
		String status = model.getRscString(key);
		jlStatus.setText(status);
		int cnt = getConnections();
		jlConnections.setText(cnt + " " + model.getRscString("Connections"));
	}

	private int getConnections() {
		if (connectionsListener == null) return 0;
		return connectionsListener.getCount();
	}

	@Override
	public void commandProcessing(String command, String user, InetAddress ip) {
		// Called by the server for each client command; logLine moves the table update onto the
		// event thread.
		logLine(ClientInfo.create(user, command, ip));
	}
	
	private String getRscString(String key) {
		return model.getRscString(this, key);
	}

	/**
	 * Counts open FTP connections. Its methods are synchronized because connects and disconnects
	 * may arrive from several threads, and each change posts updateStatus to the event thread.
	 */
	final private class ConnectionCounter implements IFTPListener {

		private int count;

		@Override
		public synchronized void onConnected(FTPConnection conn) {
			count++;
			SwingUtilities.invokeLater(FilesSharePanel.this::updateStatus);
		}

		@Override
		public synchronized void onDisconnected(FTPConnection conn) {
			count--;
			SwingUtilities.invokeLater(FilesSharePanel.this::updateStatus);
		}

		final synchronized int getCount() {
			return count;
		}
	}
}
