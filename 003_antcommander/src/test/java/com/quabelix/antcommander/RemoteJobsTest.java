package com.quabelix.antcommander;

import static com.quabelix.antcommander.Commander.OK;
import static com.quabelix.antcommander.Commander.YES;
import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.find;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.press;
import static com.quabelix.antcommander.Commander.type;
import static com.quabelix.antcommander.Commander.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.ViewFrame;
import com.quabelix.antcommander.plugins.editor.AbstractEditorPanel;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.ftp.FtpFileProvider;
import org.apache.commons.vfs2.provider.ftps.FtpsFileProvider;
import org.apache.commons.vfs2.provider.http5.Http5FileProvider;
import org.apache.commons.vfs2.provider.sftp.SftpFileProvider;
import org.apache.commons.vfs2.provider.webdav4.Webdav4FileProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remote file systems of the pro edition against the servers src/test/servers/remote-servers.sh
 * starts on this machine. The free edition has none of them; behind the licence check the tests
 * register the providers as VfsFileManager's pro branch does, then work in the running commander.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemoteJobsTest {

	private static final String USER = "actest:actest@localhost";
	private static final Path SERVERS = Path.of(System.getenv().getOrDefault("AC_SERVERS_DIR", "/tmp/antcommander-servers"));

	@TempDir
	static Path home;
	static Commander commander;

	@BeforeAll
	static void startServersAndCommander() throws Exception {
		Process servers = new ProcessBuilder("bash", "src/test/servers/remote-servers.sh").inheritIO().start();
		assertEquals(0, servers.waitFor());
		commander = Commander.start(home);
	}

	@AfterEach
	void everyDialogWasAnswered() throws Exception {
		assertEquals(List.of(), Commander.closeDialogs());
	}

	/**
	 * The free edition registers no remote scheme: a typed ftp:// location is looked for on the
	 * local disk, and the Go to chooser has no network card.
	 */
	@Test
	@Order(1)
	void freeEditionHasNoRemoteFileSystem() throws Exception {
		for (String scheme : List.of("ftp", "ftps", "sftp", "http", "https", "webdav", "webdavs")) {
			assertFalse(VfsFileManager.getManager().hasProvider(scheme), scheme);
		}
		commander.waitForLocation(0, home);
		goTo("ftp://" + USER + ":20021/");
		// The rest of "ftp:" is taken for a local path: the panel shows the local root
		waitFor(() -> onEdt(() -> commander.panel(0).getModel().getLocation().getName().getURI().equals("file:///")));
		// Go > Go to... shows the folder tree only, with no card to connect to a server
		commander.run("GoTo", 0);
		Dialog chooser = dialog("VFSFileChooser");
		assertEquals(List.of(), onEdt(() -> find(chooser, JToggleButton.class)));
		Commander.close(chooser);
	}

	/** Behind the check: the settings turn passive mode on (the server has no active mode); files go to and from FTP and FTPS. */
	@Test
	@Order(2)
	void ftpAndFtpsWithPassiveModeFromTheSettings() throws Exception {
		proProviders();
		commander.run("ShowFileSystemSettings", 0);
		Dialog settings = dialog("Settings");
		pressOnPage(settings, "FTP", "Passive mode");
		pressOnPage(settings, "FTPS", "Passive mode");
		press(settings, OK);
		roundTrip("ftp://" + USER + ":20021/ftp", served("ftp"));
		roundTrip("ftps://" + USER + ":20021/ftps", served("ftps"));
	}

	/**
	 * Behind the check: files go to and from SFTP. Host keys checked with "Ask" for this host, on the
	 * advanced part of its settings, refuse the server's key, which no known_hosts holds.
	 */
	@Test
	@Order(3)
	void sftp() throws Exception {
		proProviders();
		roundTrip("sftp://" + USER + ":20022/sftp", served("sftp"));

		commander.run("ShowFileSystemSettings", 0);
		Dialog settings = dialog("Settings");
		Container page = onEdt(() -> {
			JTabbedPane tabs = find(settings, JTabbedPane.class).get(0);
			return (Container) tabs.getComponentAt(tabs.indexOfTab("SFTP"));
		});
		type(page, "localhost", false);
		press(page, "Advanced settings");
		onEdt(() -> {
			JComboBox<?> hostKeys = find(page, JComboBox.class).get(0);
			assertTrue(hostKeys.isVisible());
			hostKeys.setSelectedItem("Ask");
			return null;
		});
		press(settings, OK);
		System.setProperty("vfs.sftp.sshdir", Files.createDirectories(home.resolve("ssh")).toString());
		try {
			assertThrows(FileSystemException.class, () -> VfsFileManager.resolveLocation("sftp://" + USER + ":20022/sftp", commander.model));
		} finally {
			System.clearProperty("vfs.sftp.sshdir");
			commander.model.setParam("FileSystemSetting.SFTP.localhost.StrictHostKeyChecking", "");
		}
	}

	/** Behind the check: files go to and from WebDAV; a page is read over HTTP. */
	@Test
	@Order(4)
	void webdavAndHttp() throws Exception {
		proProviders();
		// At the root: Commons VFS 2.10 lists a WebDAV sub-folder among its own children
		roundTrip("webdav://" + USER + ":20080/", SERVERS.resolve("web"));
		// HTTP reads: Go to (Ctrl+G) in the viewer of a text file (F3) shows the page the server sends
		Files.writeString(SERVERS.resolve("web/page.txt"), "served over http");
		commander.open(0, home.resolve("webdav"));
		commander.select(0, "notes.txt");
		commander.run("QuickView", 0);
		ViewFrame viewer = viewer();
		JTextComponent editor = onEdt(() -> find(viewer, AbstractEditorPanel.class).get(0).getEditorPane());
		waitFor(() -> onEdt(() -> editor.getText().equals("hello webdav")));
		commander.run("GoToTextField", editor);
		Dialog goTo = dialog("GoToTextField");
		type(goTo, "http://localhost:20080/page.txt", false);
		press(goTo, OK);
		waitFor(() -> onEdt(() -> editor.getText().equals("served over http")));
		Commander.close(viewer);
	}

	/**
	 * The pro providers of this bullet, created as VfsFileManager.getManager creates them when the
	 * licence is valid, on the manager the program runs on.
	 */
	private static void proProviders() throws Exception {
		DefaultFileSystemManager manager = VfsFileManager.getManager();
		if (!manager.hasProvider("ftp")) {
			manager.addProvider("ftp", new FtpFileProvider());
			manager.addProvider("ftps", new FtpsFileProvider());
			manager.addProvider("sftp", new SftpFileProvider());
			manager.addProvider("http", new Http5FileProvider());
			manager.addProvider("webdav", new Webdav4FileProvider());
		}
	}

	/**
	 * Left a local folder with notes.txt, right the folder {@code job} on the server: F5 copies it
	 * there, F2 renames it, F5 copies it back, Shift+Delete deletes it, Close connection closes the
	 * file system.
	 */
	private void roundTrip(String url, Path served) throws Exception {
		String job = url.substring(0, url.indexOf(':'));
		Path left = Files.createDirectories(home.resolve(job));
		Files.writeString(left.resolve("notes.txt"), "hello " + job);
		commander.open(0, left);
		commander.focus(1);
		goTo(url, 1);
		waitFor(() -> onEdt(() -> commander.panel(1).getModel().getLocation().getName().getURI().equals(url)));
		commander.waitForNames(1);

		commander.select(0, "notes.txt");
		commander.run("CopyFiles", 0);
		press(dialog("Copy to"), "Copy");
		commander.waitForNames(1, "notes.txt");
		assertEquals("hello " + job, Files.readString(served.resolve("notes.txt")));

		commander.select(1, "notes.txt");
		commander.run("RenameFile", 1);
		Dialog rename = dialog("RenameFileName");
		type(rename, "renamed.txt", false);
		press(rename, OK);
		commander.waitForNames(1, "renamed.txt");
		assertTrue(Files.exists(served.resolve("renamed.txt")));

		commander.select(1, "renamed.txt");
		commander.run("CopyFiles", 1);
		press(dialog("Copy to"), "Copy");
		commander.waitForNames(0, "notes.txt", "renamed.txt");
		assertEquals("hello " + job, Files.readString(left.resolve("renamed.txt")));

		commander.select(1, "renamed.txt");
		commander.run("DeleteFilePermanently", 1);
		press(dialog("File Commander"), YES);
		commander.waitForNames(1);
		assertFalse(Files.exists(served.resolve("renamed.txt")));

		FileSystem connected = onEdt(() -> commander.panel(1).getModel().getLocation().getFileSystem());
		assertSame(connected, VfsFileManager.resolveLocation(url, commander.model).getFileSystem());
		commander.run("CloseConnection", 1);
		waitFor(() -> VfsFileManager.resolveLocation(url, commander.model).getFileSystem() != connected);
	}

	/**
	 * A folder of its own in the user's folder on the FTP and SFTP servers. Not the root: there a
	 * rename can deadlock in Commons VFS 2.10's SFTP locks with the panel's look-up of the root.
	 */
	private static Path served(String job) throws Exception {
		Path served = Files.createDirectories(SERVERS.resolve("served").resolve(job));
		Files.setOwner(served, served.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("actest"));
		return served;
	}

	private static void goTo(String url) throws Exception {
		goTo(url, 0);
	}

	/** Go to (Ctrl+G) with the location typed. */
	private static void goTo(String url, int panel) throws Exception {
		commander.run("GoToTextField", panel);
		Dialog goTo = dialog("GoToTextField");
		type(goTo, url, false);
		press(goTo, OK);
	}

	/** The showing viewer window, once there is one. */
	private static ViewFrame viewer() throws Exception {
		AtomicReference<ViewFrame> found = new AtomicReference<>();
		waitFor(() -> onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof ViewFrame && window.isShowing()) {
					found.set((ViewFrame) window);
				}
			}
			return found.get() != null;
		}));
		return found.get();
	}

	/** Presses the button labelled {@code label} on the tab {@code page} of the dialog. */
	private static void pressOnPage(Dialog dialog, String page, String label) throws Exception {
		Container tab = onEdt(() -> {
			JTabbedPane tabs = find(dialog, JTabbedPane.class).get(0);
			return (Container) tabs.getComponentAt(tabs.indexOfTab(page));
		});
		press(tab, label);
	}
}
