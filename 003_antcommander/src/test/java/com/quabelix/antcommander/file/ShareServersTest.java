package com.quabelix.antcommander.file;

import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quabelix.antcommander.Commander;
import com.quabelix.antcommander.file.nfs.Nfs3FileProvider;
import com.quabelix.antcommander.file.smb.Smb2FileProvider;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.smb.SmbFileProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SMB (smb:// on SMB1, smb2://) and NFS v3 shares of this machine's samba and nfs-ganesha, started
 * by src/test/shares/shares.sh as README says, browsed and written behind the licence check.
 */
class ShareServersTest {

	@TempDir
	static Path home;
	/** The servers' files (not a temporary folder: the servers may still write there as the test ends). */
	static Path servers = Path.of("target/shares").toAbsolutePath();
	static Commander commander;

	@BeforeAll
	static void startServersAndCommander() throws Exception {
		if (Files.exists(servers)) {
			try (java.util.stream.Stream<Path> files = Files.walk(servers)) {
				files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		assertEquals(0, new ProcessBuilder("src/test/shares/shares.sh", "start", servers.toString()).inheritIO().start().waitFor());
		commander = Commander.start(home);
		DefaultFileSystemManager manager = VfsFileManager.getManager();
		// The free edition has none of these file systems
		for (String scheme : new String[] {"smb", "smb2", "nfs3"}) {
			assertFalse(manager.hasProvider(scheme), scheme);
		}
		// As VfsFileManager.getManager registers them in the pro edition
		manager.addProvider("smb", new SmbFileProvider());
		manager.addProvider("smb2", new Smb2FileProvider());
		manager.addProvider("nfs3", new Nfs3FileProvider());
	}

	@AfterAll
	static void stopServers() throws Exception {
		new ProcessBuilder("src/test/shares/shares.sh", "stop", servers.toString()).inheritIO().start().waitFor();
	}

	@Test
	void smb1Share() throws Exception {
		copyToAndFrom("smb://root:secret@localhost/share/", "smb1");
	}

	@Test
	void smb2Share() throws Exception {
		copyToAndFrom("smb2://root:secret@localhost/share/", "smb2");
	}

	@Test
	void nfs3Export() throws Exception {
		copyToAndFrom("nfs3://localhost/share/", "nfs");
	}

	/** The share lists its folder; a file copied there (F5) lands in the folder, and one of the share is copied back. */
	private void copyToAndFrom(String url, String name) throws Exception {
		Path shared = Files.createDirectories(servers.resolve("share/" + name));
		Files.writeString(shared.resolve("far.txt"), "far " + name);
		Path local = Files.createDirectories(home.resolve(name));
		Files.writeString(local.resolve("near.txt"), "near " + name);
		commander.open(1, local);
		onEdt(() -> {
			commander.panel(0).getModel().resolveLocation(VfsFileManager.resolveLocation(url + name, commander.model));
			return null;
		});
		commander.waitForNames(0, "far.txt");
		commander.select(1, "near.txt");
		commander.run("CopyFiles", 1);
		press(dialog("Copy to"), "Copy");
		commander.waitForNames(0, "far.txt", "near.txt");
		assertEquals("near " + name, Files.readString(shared.resolve("near.txt")));
		commander.select(0, "far.txt");
		commander.run("CopyFiles", 0);
		press(dialog("Copy to"), "Copy");
		commander.waitForNames(1, "far.txt", "near.txt");
		assertEquals("far " + name, Files.readString(local.resolve("far.txt")));
	}
}
