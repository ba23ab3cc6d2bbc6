/*
 * Starts the commander, registers the share action by hand, and shares a panel's folder under a
 * typed user. It then acts as an FTP client: it logs in, downloads a file, uploads one and checks
 * it on disk. Closing the share window must free port 21.
 */
package com.quabelix.antcommander.actions.file;

import static com.quabelix.antcommander.Commander.OK;
import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.find;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.Commander;

import java.awt.Dialog;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTextField;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sharing a folder over FTP (FilesShare in the commander), begun behind the licence check. */
class ShareJobsTest {

	@TempDir
	static Path home;

	/** Share folder asks for the user, serves the folder of the panel on port 21, and stops when its window closes. */
	@Test
	void sharedFolderIsServedOverFtp() throws Exception {
		Commander commander = Commander.start(home);
		// The free edition has no Share folder action
		assertNull(commander.model.getActionContext().getAction("ShareDirectory"));
		// As ActionRegistry registers it in the pro edition
		onEdt(() -> new ShareDirectoryAction(commander.model));
		Path shared = Files.createDirectories(home.resolve("shared"));
		Files.writeString(shared.resolve("hello.txt"), "hello");
		commander.open(0, shared);
		commander.run("ShareDirectory", 0);
		Dialog user = dialog("UserPanel");
		onEdt(() -> {
			List<JTextField> fields = find(user, JTextField.class);
			// The first field is the user and the second the password, the pair the FTP login uses
			// below.
			fields.get(0).setText("alice");
			fields.get(1).setText("secret");
			return null;
		});
		press(user, OK);
		Dialog share = dialog("FilesShare");

		FTPClient ftp = new FTPClient();
		// The server starts some time after OK, so connecting is retried until it succeeds.
		Commander.waitFor(() -> {
			try {
				ftp.connect("localhost", 21);
				return true;
			} catch (java.io.IOException e) {
				return false;
			}
		});
		assertTrue(ftp.login("alice", "secret"));
		// Passive mode makes the client open each data connection, with EPSV also used over IPv4.
		ftp.enterLocalPassiveMode();
		ftp.setUseEPSVwithIPv4(true);
		ByteArrayOutputStream download = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("hello.txt", download));
		assertEquals("hello", download.toString());
		assertTrue(ftp.storeFile("up.txt", new ByteArrayInputStream("up".getBytes())));
		ftp.logout();
		ftp.disconnect();
		assertEquals("up", Files.readString(shared.resolve("up.txt")));

		Commander.close(share);
		// Done once connecting fails, meaning nothing listens on port 21 any more.
		Commander.waitFor(() -> {
			try (java.net.Socket socket = new java.net.Socket("localhost", 21)) {
				return false;
			} catch (java.io.IOException e) {
				return true;
			}
		});
	}
}
