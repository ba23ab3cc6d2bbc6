/*
 * Drives the running commander, whose commander and home come from CommanderTest, through the file
 * systems added in the @BeforeAll step: list files and compressed files, clusters, bookmark files
 * and the bookmark: scheme, rclone remotes, and the cloud choosers. Each test builds folders under
 * home, runs an action by name on panel 0 or 1, fills the dialog it opens (on the event thread
 * wherever fields are set directly), presses OK, and then waits for the expected names in a panel,
 * because listings arrive later. Several tests end by reading a file on disk to show that a copy
 * was really written through the provider. The providers stay registered on the shared manager for
 * all tests of the class.
 */
package com.quabelix.antcommander.file;

import static com.quabelix.antcommander.Commander.OK;
import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.find;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.press;
import static com.quabelix.antcommander.Commander.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.Commander;
import com.quabelix.antcommander.CommanderTest;
import com.quabelix.antcommander.actions.LocationAction;
import com.quabelix.antcommander.actions.file.FileOperationAction;
import com.quabelix.antcommander.file.bookmark.LayeredFileProvider;
import com.quabelix.antcommander.file.bookmark.ModelFileProvider;
import com.quabelix.antcommander.file.cluster.ClusterFileProvider;
import com.quabelix.antcommander.file.cluster.IndexFileProvider;
import com.quabelix.antcommander.file.compressed.CompressedCapabilities;
import com.quabelix.antcommander.file.compressed.Lz4Capabilities;
import com.quabelix.antcommander.file.compressed.XzFileProvider;
import com.quabelix.antcommander.file.listing.ListingFileProvider;
import com.quabelix.antcommander.file.rclone.RcloneFileProvider;
import com.quabelix.model.Model;
import com.quabelix.ui.components.AdvancedTextField;

import java.awt.Dialog;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The file systems of the pro edition in the running commander, begun behind its licence check:
 * each provider is registered as VfsFileManager registers it there.
 */
class ProFileSystemsTest extends CommanderTest {

	/** After the start (CommanderTest). */
	@BeforeAll
	static void registerTheProFileSystems() throws Exception {
		// This is the same static manager the running commander resolves its locations with, so
		// providers added here are seen by its panels.
		DefaultFileSystemManager manager = VfsFileManager.getManager();
		// The free edition has none of these file systems
		for (String scheme : List.of("lst", "cluster", "bookmarkfile", "rclone", "z", "lz4", "xz")) {
			// The scheme is passed as the failure message, so a failing check names it.
			assertFalse(manager.hasProvider(scheme), scheme);
		}
		// As VfsFileManager.getManager registers them in the pro edition
		manager.addProvider("lst", new ListingFileProvider());
		manager.addProvider("cluster", new ClusterFileProvider());
		manager.addProvider("clusterfile", new IndexFileProvider());
		manager.addProvider("bookmark", new ModelFileProvider(Model.FIRST_MODEL));
		manager.addProvider("bookmarkfile", new LayeredFileProvider());
		manager.addProvider("rclone", new RcloneFileProvider());
		manager.addProvider("z", new CompressedCapabilities());
		manager.addProvider("lz4", new Lz4Capabilities());
		manager.addProvider("xz", new XzFileProvider());
		// addExtensionMap maps a file extension to a scheme, which lets a double-click on
		// x.txt.xz, l.txt.lz4 or z.txt.z open the file as a folder.
		manager.addExtensionMap("z", "z");
		manager.addExtensionMap("lz4", "lz4");
		manager.addExtensionMap("xz", "xz");
	}

	/** A list file made by Create list file, and .xz, .lz4 and .Z files, are entered by a double-click. */
	@Test
	void listingAndCompressedFilesAreEntered() throws Exception {
		// Panel 0 shows "listed" with a.txt and the folder sub, the two names the list file must
		// then hold.
		Path source = Files.createDirectories(home.resolve("listed/sub"));
		Files.writeString(source.resolveSibling("a.txt"), "hello");
		Path lists = Files.createDirectories(home.resolve("lists"));
		// The stream is closed before the file is used, so the compressed data is complete on
		// disk.
		try (OutputStream out = new XZCompressorOutputStream(Files.newOutputStream(lists.resolve("x.txt.xz")))) {
			out.write("xz".getBytes());
		}
		try (OutputStream out = new FramedLZ4CompressorOutputStream(Files.newOutputStream(lists.resolve("l.txt.lz4")))) {
			out.write("lz4".getBytes());
		}
		Files.write(lists.resolve("z.txt.z"), compress("unix compress"));
		commander.open(0, source.getParent());
		commander.open(1, lists);
		// Run on panel 0, the list file lands in the other panel's folder, which is why panel 1
		// must then show snapshot.lst.
		commander.run("CreateListText", 0);
		Dialog name = dialog("List file");
		type(name, "snapshot", false);
		press(name, OK);
		commander.waitForNames(1, "snapshot.lst", "x.txt.xz", "l.txt.lz4", "z.txt.z");
		// Each row is a file to enter, followed by the names expected inside it.
		String[][] entries = {{"snapshot.lst", "a.txt", "sub"}, {"x.txt.xz", "x.txt"}, {"l.txt.lz4", "l.txt"}, {"z.txt.z", "z.txt"}};
		for (String[] entry : entries) {
			// Waiting again makes sure panel 1 is back in lists after the previous row reopened
			// it.
			commander.waitForNames(1, "snapshot.lst", "x.txt.xz", "l.txt.lz4", "z.txt.z");
			commander.doubleClick(1, entry[0]);
			commander.waitForNames(1, Arrays.copyOfRange(entry, 1, entry.length));
			// After the last row, panel 1 stays inside z.txt.z, so the content check below reads
			// its single entry.
			if (!entry[0].equals("z.txt.z")) {
				commander.open(1, lists);
			}
		}
		// Reads the only child, z.txt, decoded as UTF-8; it must equal the text passed to
		// compress.
		assertEquals("unix compress", onEdt(() -> commander.panel(1).getModel().getLocation().getChildren()[0].getContent().getString("UTF-8")));
	}

	/** Go to cluster shows the files of its folders together; a new bookmark file keeps a file copied into it. */
	@Test
	void clusterAndBookmarkFileHoldFilesOfOtherFolders() throws Exception {
		Path left = Files.createDirectories(home.resolve("cluster/left"));
		Path right = Files.createDirectories(home.resolve("cluster/right"));
		Files.writeString(left.resolve("l.txt"), "l");
		Files.writeString(right.resolve("r.txt"), "r");
		commander.run("GoToCluster", 0);
		Dialog cluster = dialog("ClusterCreate");
		onEdt(() -> {
			find(cluster, JTextField.class).get(0).setText("both");
			// The text area takes one folder per line, here the two absolute paths.
			find(cluster, JTextArea.class).get(0).setText(left + "\n" + right);
			return null;
		});
		press(cluster, OK);
		// Both files show in one listing although they live in different folders.
		commander.waitForNames(0, "l.txt", "r.txt");
		// Go to cluster with the saved cluster's bare name loads its folders
		commander.open(0, left);
		commander.run("GoToCluster", 0);
		Dialog saved = dialog("ClusterCreate");
		onEdt(() -> {
			// Only the name is typed this time; the folders come from the cluster saved by the
			// first run.
			find(saved, JTextField.class).get(0).setText("both");
			return null;
		});
		press(saved, OK);
		commander.waitForNames(0, "l.txt", "r.txt");

		// As ActionRegistry registers it in the pro edition
		onEdt(() -> new FileOperationAction(commander.model, FileOperationAction.Operation.NEW_BOOKMARK_FILE));
		commander.open(0, left);
		commander.run("NewBookmarkFile", 0);
		Dialog bookmarkFile = dialog("NewBookmarkFile");
		type(bookmarkFile, "marks", false);
		press(bookmarkFile, OK);
		// The panel enters the new bookmark file, so the test waits until its location's scheme is
		// bookmarkfile before copying into it.
		Commander.waitFor(() -> onEdt(() -> commander.panel(0).getModel().getLocation().getName().getScheme().equals("bookmarkfile")));
		commander.open(1, right);
		commander.select(1, "r.txt");
		commander.run("CopyFiles", 1);
		press(dialog("Copy to"), "Copy");
		commander.waitForNames(0, "r.txt");
		// The bookmark file on disk must hold the full path of the copied r.txt.
		assertTrue(Files.readString(left.resolve("marks.bookmark")).contains(right.resolve("r.txt").toString()));
	}

	/** The bookmark: file system lists the bookmarks (Bookmarks > Add) as folders, entered by a double-click. */
	@Test
	void bookmarksAreListedAsFolders() throws Exception {
		Path place = Files.createDirectories(home.resolve("marked"));
		Files.writeString(place.resolve("inside.txt"), "in");
		commander.open(0, place);
		commander.run("AddBookmark", 0);
		Dialog editor = dialog("BookmarkEditor");
		type(editor, "Marked place", false);
		// The typed text becomes the bookmark's name, which is then listed as a folder under
		// bookmark:.
		press(editor, OK);
		onEdt(() -> {
			// Panel 0 is pointed at the root of the bookmark: scheme directly through its model,
			// on the event thread.
			commander.panel(0).getModel().resolveLocation(VfsFileManager.resolveLocation("bookmark:///", commander.model));
			return null;
		});
		Commander.waitFor(() -> commander.names(0).contains("Marked place"));
		commander.doubleClick(0, "Marked place");
		commander.waitForNames(0, "inside.txt");
	}

	/** Go to rclone remote opens a folder of an alias remote; a file copied there lands in the folder. */
	@Test
	void rcloneRemoteIsBrowsedAndWritten() throws Exception {
		Path remote = Files.createDirectories(home.resolve("remote/docs"));
		Files.writeString(remote.resolve("on-remote.txt"), "far");
		// RCLONE_CONFIG must name a writable file; the config written here declares the remote far
		// as an alias of home/remote, so docs is a folder of far.
		Files.writeString(Path.of(System.getenv("RCLONE_CONFIG")), "[far]\ntype = alias\nremote = " + remote.getParent() + "\n");
		Path local = Files.createDirectories(home.resolve("near"));
		Files.writeString(local.resolve("up.txt"), "up");
		commander.open(1, local);
		commander.run("GoToRclone", 0);
		Dialog chooser = dialog("RcloneChooser");
		// The chooser fills its list of remotes after it opens; one item means far was read from
		// the config.
		Commander.waitFor(() -> onEdt(() -> find(chooser, javax.swing.JComboBox.class).get(0).getItemCount() == 1));
		List<AdvancedTextField> fields = onEdt(() -> find(chooser, AdvancedTextField.class));
		// The last text field takes the path within the remote.
		type(fields.get(fields.size() - 1), "docs", false);
		press(chooser, OK);
		commander.waitForNames(0, "on-remote.txt");
		commander.select(1, "up.txt");
		commander.run("CopyFiles", 1);
		press(dialog("Copy to"), "Copy");
		commander.waitForNames(0, "on-remote.txt", "up.txt");
		// The copy written through rclone must be a real file in the aliased folder.
		assertEquals("up", Files.readString(remote.resolve("up.txt")));
		// An empty folder of the remote is a folder, not a missing path
		Files.createDirectories(remote.resolveSibling("empty"));
		assertEquals(FileType.FOLDER, VfsFileManager.resolveLocation("rclone://far/empty", commander.model).getType());
	}

	/**
	 * Go to S3, Go to S3 (profile) and Go to Azure open a bucket or container of the cloud stand-in, served from a folder of
	 * this machine; Go to Google Drive, Google Storage and Dropbox open the root of their scheme.
	 */
	@Test
	void cloudChoosersOpenTheirLocation() throws Exception {
		Path cloud = home.resolve("cloud");
		// Each scheme reads its own folder under cloud, and the listings below expect the files
		// placed in these folders.
		Files.createDirectories(cloud.resolve("s3/me@aws.amazon.com"));
		Files.writeString(cloud.resolve("s3/me@aws.amazon.com/in-s3.txt"), "s3");
		Files.createDirectories(cloud.resolve("s3c/prof@aws.amazon.com/bucket"));
		Files.writeString(cloud.resolve("s3c/prof@aws.amazon.com/bucket/in-hop.txt"), "hop");
		Files.createDirectories(cloud.resolve("azure/acct@acct.dfs.core.windows.net/box"));
		Files.writeString(cloud.resolve("azure/acct@acct.dfs.core.windows.net/box/in-azure.txt"), "azure");
		Files.createDirectories(cloud.resolve("googledrive"));
		Files.writeString(cloud.resolve("googledrive/in-drive.txt"), "drive");
		Files.createDirectories(cloud.resolve("gs/a-bucket"));
		Files.createDirectories(cloud.resolve("dropbox"));
		Files.writeString(cloud.resolve("dropbox/in-dropbox.txt"), "dropbox");
		// The path of an existing file, typed as the key file in the Google Drive and Google
		// Storage dialogs.
		String keyFile = cloud.resolve("googledrive/in-drive.txt").toString();
		// Set before the providers are registered on the event thread below.
		System.setProperty("cloud.vfs.root", cloud.toString());
		onEdt(() -> {
			// As VfsFileManager and ActionRegistry register them in the pro edition with AllowExperimentalCloud
			FileSystemUtils.registerProviders(VfsFileManager.getManager());
			new LocationAction(commander.model, LocationAction.LocationType.GO_TO_S3);
			new LocationAction(commander.model, LocationAction.LocationType.GO_TO_S3_HOP);
			new LocationAction(commander.model, LocationAction.LocationType.GO_TO_AZURE);
			new LocationAction(commander.model, LocationAction.LocationType.GO_TO_GDRIVE);
			new LocationAction(commander.model, LocationAction.LocationType.GO_TO_GSTORAGE);
			new LocationAction(commander.model, LocationAction.LocationType.GO_TO_DROPBOX);
			return null;
		});
		commander.run("GoToS3", 0);
		Dialog s3 = dialog("S3BucketChooser");
		type(find(s3, AdvancedTextField.class).get(0), "me", false);
		press(s3, OK);
		commander.waitForNames(0, "in-s3.txt");
		commander.run("GoToS3Hop", 0);
		Dialog hop = dialog("S3HopBucketChooser");
		onEdt(() -> {
			// Fields are told apart by component name; every other field is cleared, so only the
			// profile and the bucket are set.
			for (AdvancedTextField field : find(hop, AdvancedTextField.class)) {
				field.setText(field.getName().equals("S3HopProfileName") ? "prof" : field.getName().equals("S3HopBucketName") ? "bucket" : "");
			}
			return null;
		});
		press(hop, OK);
		commander.waitForNames(0, "in-hop.txt");
		commander.run("GoToAzure", 0);
		Dialog azure = dialog("AzureContainerChooser");
		onEdt(() -> {
			List<AdvancedTextField> fields = find(azure, AdvancedTextField.class);
			// The three fields are filled in order: account, endpoint address, container.
			fields.get(0).setText("acct");
			fields.get(1).setText("https://acct.dfs.core.windows.net");
			fields.get(2).setText("box");
			return null;
		});
		press(azure, OK);
		commander.waitForNames(0, "in-azure.txt");
		commander.run("GoToGdrive", 0);
		Dialog drive = dialog("GoogleDrive");
		type(drive, keyFile, false);
		press(drive, OK);
		commander.waitForNames(0, "in-drive.txt");
		commander.run("GoToGstorage", 0);
		Dialog storage = dialog("GoogleStorage");
		type(storage, keyFile, false);
		press(storage, OK);
		// The storage listing shows the folder a-bucket, which holds no files.
		commander.waitForNames(0, "a-bucket");
		commander.run("GoToDropbox", 0);
		Dialog dropbox = dialog("DropboxDrive");
		type(dropbox, "token", false);
		press(dropbox, OK);
		commander.waitForNames(0, "in-dropbox.txt");
	}

	/** Unix compress (.Z) data of {@code text}: its bytes as 9-bit codes, least significant bit first. */
	private static byte[] compress(String text) {
		// The first three bytes form the header that is written before any code.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1f);
		out.write(0x9d);
		out.write(0x90);
		int bits = 0;
		int pending = 0;
		for (byte b : text.getBytes()) {
			// Each byte is placed above the bits still pending, as a 9-bit code whose top bit is 0
			// because a byte value stays below 256.
			pending |= (b & 0xff) << bits;
			bits += 9;
			// Whole bytes are written as soon as 8 bits are ready. For "un": u (117) gives 9 bits,
			// so 117 is written and one 0 bit is kept; n (110) is shifted by 1 to 220, giving 10
			// bits, so 220 is written and 2 bits are kept.
			while (bits >= 8) {
				out.write(pending & 0xff);
				pending >>>= 8;
				bits -= 8;
			}
		}
		// After the loop fewer than 8 bits remain, so pending fits in one last byte padded with
		// zeros. "unix compress" has 13 bytes, which make 117 bits: 14 full bytes, and 5 bits for
		// this last byte.
		if (bits > 0) {
			out.write(pending);
		}
		return out.toByteArray();
	}
}
