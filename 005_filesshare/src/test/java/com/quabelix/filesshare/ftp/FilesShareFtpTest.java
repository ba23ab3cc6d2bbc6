/*
 * Runs FilesShare's FTP server against Apache Commons Net clients on the loopback address. Each
 * case starts from a fresh model holding two saved accounts: alice writes to a folder of two files
 * and a docs subfolder, and bob only reads another folder. Cases change model parameters before
 * startServer builds a ShareServer on a free port from those settings, counting connections and
 * logging commands. The TLS cases start the panel's own server instead, using a key store made
 * once for the class.
 */
package com.quabelix.filesshare.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.guichaguri.minimalftp.FTPConnection;
import com.guichaguri.minimalftp.api.IFTPListener;
import com.quabelix.filesshare.FilesShare;
import com.quabelix.filesshare.data.UserAccount;
import com.quabelix.filesshare.ui.FilesSharePanel;
import com.quabelix.filesshare.ui.UserManagerPanel;
import com.quabelix.model.Model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FilesShareFtpTest {
	@TempDir
	static Path keys;
	@TempDir
	Path home;
	private String userHome;
	private Model model;
	private Path shared;
	private Path readOnly;
	private ShareServer server;
	private int port;
	/**
	 * Filled by the server's command listener, so the list is synchronized; entries read "user
	 * command".
	 */
	private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Raised and lowered by the server's connect and disconnect callbacks.
	 */
	private final AtomicInteger connections = new AtomicInteger();

	@BeforeEach
	void setUp() throws IOException {
		userHome = System.getProperty("user.home");
		// The model is created only after user.home points at the temporary folder, and tearDown
		// restores it.
		System.setProperty("user.home", home.toString());
		// getParent turns shared/docs into shared, so alice's root lists docs, readme.txt and
		// only.txt.
		shared = Files.createDirectories(home.resolve("shared/docs")).getParent();
		Files.writeString(shared.resolve("readme.txt"), "hello");
		Files.writeString(shared.resolve("only.txt"), "just this");
		readOnly = Files.createDirectories(home.resolve("readonly"));
		Files.writeString(readOnly.resolve("ro.txt"), "read me");
		model = new FilesShare().getModel();
		UserManagerPanel.saveUsers(model, List.of(account("alice", "secret1", shared, false), account("bob", "pw2", readOnly, true)));
	}

	@AfterEach
	void tearDown() throws IOException {
		if (server != null) {
			// server is set only by startServer; the panel-started cases stop their own server.
			server.close();
		}
		System.setProperty("user.home", userHome);
	}

	@Test
	void usersLogInListDownloadAndUploadAsAllowed() throws Exception {
		startServer();
		FTPClient alice = connect();
		assertTrue(alice.login("alice", "secret1"));
		assertEquals(Set.of("docs", "readme.txt", "only.txt"), Set.of(alice.listNames()));
		assertEquals("hello", download(alice, "readme.txt"));
		assertTrue(alice.storeFile("docs/new.txt", new ByteArrayInputStream("uploaded".getBytes(StandardCharsets.UTF_8))));
		assertEquals("uploaded", Files.readString(shared.resolve("docs/new.txt")));
		// SITE CHMOD 755 leaves the file writable by its owner only
		Files.setPosixFilePermissions(shared.resolve("readme.txt"), PosixFilePermissions.fromString("rw-r--r--"));
		assertTrue(alice.sendSiteCommand("CHMOD 755 readme.txt"));
		// rw-r--r-- becomes rwxr-xr-x, so the owner alone can write.
		assertEquals(PosixFilePermissions.fromString("rwxr-xr-x"), Files.getPosixFilePermissions(shared.resolve("readme.txt")));
		alice.logout();
		alice.disconnect();

		FTPClient bob = connect();
		assertTrue(bob.login("bob", "pw2"));
		assertEquals("read me", download(bob, "ro.txt"));
		// bob is read-only, so STOR fails and no file appears.
		assertFalse(bob.storeFile("new.txt", new ByteArrayInputStream(new byte[10])));
		assertFalse(Files.exists(readOnly.resolve("new.txt")));
		bob.disconnect();

		assertFalse(connect().login("alice", "wrong"));
		assertFalse(connect().login("anonymous", "guest@"), "anonymous access is off");
		// The command log records RETR for alice and also the STOR bob was refused.
		assertTrue(commands.contains("alice RETR readme.txt"));
		assertTrue(commands.contains("bob STOR new.txt"));
		// Disconnect callbacks can arrive after the clients return, so the counter is polled for
		// up to 5 seconds before it must read zero.
		long end = System.currentTimeMillis() + 5000;
		while (connections.get() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(0, connections.get(), "each connection is counted out once");
	}

	@Test
	void anonymousLogsInToTheDefaultRootOnlyWhenAllowed() throws Exception {
		model.setParam("AllowAnonymous", "true");
		model.setParam("DefaultRoot", readOnly.toString());
		startServer();
		FTPClient client = connect();
		// With anonymous access on, the reply to the connection is already 230, and the listing
		// shows the DefaultRoot folder.
		assertEquals(230, client.getReplyCode(), "logged in without user name");
		assertArrayEquals(new String[] {"ro.txt"}, client.listNames());
	}

	@Test
	void withoutPassiveModeOnlyActiveTransfersWork() throws Exception {
		model.setParam("PassiveMode", "false");
		startServer();
		FTPClient client = connect();
		assertTrue(client.login("alice", "secret1"));
		// With passive mode off the listing fails with reply 502. After switching to active mode
		// it returns the three entries of alice's root.
		assertNull(client.listNames());
		assertEquals(502, client.getReplyCode());
		client.enterLocalActiveMode();
		assertEquals(3, client.listNames().length);
	}

	@Test
	void aFilterShowsOnlyMatchingFilesAndTheFolders() throws Exception {
		UserAccount carol = account("carol", "pw3", shared, false);
		// carol's filter admits only.txt and dave's uses the file keyword; docs is listed for
		// both.
		carol.setFilter("only.txt");
		UserAccount dave = account("dave", "pw4", shared, false);
		dave.setFilter("<file>");
		UserManagerPanel.saveUsers(model, List.of(carol, dave));
		startServer();
		FTPClient client = connect();
		assertTrue(client.login("carol", "pw3"));
		assertEquals(Set.of("docs", "only.txt"), Set.of(client.listNames()));
		// The file keyword shows every file
		FTPClient files = connect();
		assertTrue(files.login("dave", "pw4"));
		assertEquals(Set.of("docs", "readme.txt", "only.txt"), Set.of(files.listNames()));
	}

	/** Makes a server key and gives it through the JSSE properties, which the default SSL context reads once. */
	@BeforeAll
	static void makeServerKey() throws Exception {
		Path keyStore = keys.resolve("ftp.p12");
		// keytool from the running JDK writes an RSA key pair for CN=localhost into the PKCS12
		// file. A non-zero exit fails the setup, and the store password must match the one set
		// below.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keyStore.toString(),
				"-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		System.setProperty("javax.net.ssl.keyStore", keyStore.toString());
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
	}

	/**
	 * The panel's own start on port 21, with a server key given through the JSSE properties: explicit
	 * SSL on is AUTH TLS on the plain port, off is TLS from the first byte; data goes over TLS too.
	 */
	@ParameterizedTest
	@ValueSource(booleans = {true, false})
	void withAServerKeyBothSslStatesServeOverTls(boolean explicitSSL) throws Exception {
		model.setParam("ExplicitSSL", String.valueOf(explicitSSL));
		FilesSharePanel panel = new FilesSharePanel(model);
		assertTrue(panel.startServer());
		try {
			// The boolean is the implicit flag: explicit SSL uses a plain connection upgraded with
			// AUTH TLS, and otherwise TLS starts at once.
			FTPSClient client = new FTPSClient(!explicitSSL);
			client.setDefaultTimeout(5000);
			client.setDataTimeout(Duration.ofSeconds(5));
			client.connect(InetAddress.getLoopbackAddress(), 21);
			assertTrue(client.login("alice", "secret1"));
			// PBSZ 0 followed by PROT P puts the data connections under TLS as well.
			client.execPBSZ(0);
			client.execPROT("P");
			client.enterLocalPassiveMode();
			// EPSV as curl sends it: PASV would name this machine's address, which the tests' hosts file lacks.
			client.setUseEPSVwithIPv4(true);
			assertEquals(Set.of("docs", "readme.txt", "only.txt"), Set.of(client.listNames()));
			assertEquals("hello", download(client, "readme.txt"));
			assertTrue(client.storeFile("docs/new.txt", new ByteArrayInputStream("uploaded".getBytes(StandardCharsets.UTF_8))));
			assertEquals("uploaded", Files.readString(shared.resolve("docs/new.txt")));
			client.disconnect();
		} finally {
			// The server is stopped in finally so port 21 is free for the other parameter.
			panel.stopServer();
		}
	}

	@Test
	void usersAndServerSettingsSurviveARestart() {
		// Users were saved in setUp, and PassiveMode is saved here before a new model reads both
		// back.
		model.setParam("PassiveMode", "false");
		model.saveSettings();
		Model restarted = new FilesShare().getModel();
		List<UserAccount> users = UserManagerPanel.loadUsers(restarted);
		// Accounts come back in saved order with name, password, root and read-only flag, yet the
		// stored password value does not contain the clear text.
		assertEquals(List.of("alice", "bob"), users.stream().map(UserAccount::getName).toList());
		assertEquals("secret1", users.get(0).getPassword());
		assertEquals(readOnly.toString(), users.get(1).getRoot());
		assertTrue(users.get(1).isReadOnly());
		assertFalse(restarted.getBoolParam("PassiveMode", true));
		assertFalse(restarted.getParam("user.alice.password").contains("secret1"), "passwords are not stored in clear");
	}

	/** Starts the server as FilesSharePanel does, on a free port of this machine. */
	private void startServer() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed at once so the server can
		// listen there.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new ShareServer();
		server.addListener(new IFTPListener() {
			@Override
			public void onConnected(FTPConnection connection) {
				connections.incrementAndGet();
			}

			@Override
			public void onDisconnected(FTPConnection connection) {
				connections.decrementAndGet();
			}
		});
		// Entries take the form "alice RETR readme.txt", as the first case expects.
		server.addCommandListener((cmd, user, address) -> commands.add(user + " " + cmd));
		// Passive mode defaults to true when the parameter is absent, and logins are checked
		// against the model's saved accounts.
		server.setPassiveModeEnabled(model.getBoolParam("PassiveMode", true));
		server.setAuthenticator(new ShareAuthenticator(model));
		server.listen(InetAddress.getLoopbackAddress(), port);
	}

	private FTPClient connect() throws IOException {
		// Timeouts of 5 seconds stop a refused or hanging transfer from blocking the case, and
		// passive mode is the default for every client made here.
		FTPClient client = new FTPClient();
		client.setDefaultTimeout(5000);
		client.setDataTimeout(Duration.ofSeconds(5));
		client.connect(InetAddress.getLoopbackAddress(), port);
		client.enterLocalPassiveMode();
		return client;
	}

	/**
	 * Fails unless the retrieval succeeds; the bytes are decoded as UTF-8.
	 */
	private static String download(FTPClient client, String name) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(client.retrieveFile(name, out));
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Builds an account with a name, clear password, root folder and read-only flag.
	 */
	private static UserAccount account(String name, String password, Path root, boolean readOnly) {
		UserAccount account = new UserAccount();
		account.setName(name);
		account.setPassword(password);
		account.setRoot(root.toString());
		account.setReadOnly(readOnly);
		return account;
	}
}
