package com.quabelix.antcommander.actions.file;

import static com.quabelix.antcommander.Commander.OK;
import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.find;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.press;
import static com.quabelix.antcommander.Commander.type;
import static com.quabelix.antcommander.Commander.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.Commander;
import com.quabelix.antcommander.CommanderTest;

import java.awt.Dialog;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Archives in the running commander of the free edition: packed, entered like folders, unpacked. */
class ArchiveJobsTest extends CommanderTest {

	/**
	 * Pack (Alt+F5) as tar.bz2 into the other panel's folder; Enter on the archive lists it like a
	 * folder; Unpack here puts its files next to it; Open as zip enters a zip of another extension.
	 * Unpack here on a text file says that it is no archive.
	 */
	@Test
	void packedTarBz2IsEnteredAndUnpacked() throws Exception {
		Path left = home.resolve("pack/left");
		Path right = Files.createDirectories(home.resolve("pack/right"));
		Files.createDirectories(left.resolve("docs/inner"));
		Files.writeString(left.resolve("notes.txt"), "hello");
		Files.writeString(left.resolve("docs/inner/x.txt"), "ex");
		try (OutputStream out = Files.newOutputStream(right.resolve("book.epub")); ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("chapter.txt"));
			zip.write("once".getBytes());
		}
		commander.open(0, left);
		commander.open(1, right);
		commander.select(0, "notes.txt", "docs");
		commander.run("Pack", 0);
		Dialog pack = dialog("AskPackFileAndFormat");
		onEdt(() -> {
			find(pack, JComboBox.class).get(0).setSelectedItem("tar.bz2");
			return null;
		});
		type(pack, right.resolve("both.tar.bz2").toString(), false);
		press(pack, OK);
		press(dialog("Pack in"), "Choose");
		commander.waitForNames(1, "book.epub", "both.tar.bz2");
		jobsDone();

		commander.doubleClick(1, "both.tar.bz2");
		commander.waitForNames(1, "docs", "notes.txt");
		commander.open(1, right);
		commander.select(1, "both.tar.bz2");
		commander.run("UnpackAtParent", 1);
		commander.waitForNames(1, "book.epub", "both.tar.bz2", "docs", "notes.txt");
		waitFor(() -> Files.exists(right.resolve("docs/inner/x.txt")));
		jobsDone();
		commander.waitForNames(1, "book.epub", "both.tar.bz2", "docs", "notes.txt");
		assertEquals("ex", Files.readString(right.resolve("docs/inner/x.txt")));
		assertEquals("hello", Files.readString(right.resolve("notes.txt")));

		commander.select(1, "book.epub");
		commander.run("OpenAsZip", 1);
		commander.waitForNames(1, "chapter.txt");

		commander.select(0, "notes.txt");
		commander.run("UnpackAtParent", 0);
		Dialog message = dialog("File Commander");
		assertTrue(onEdt(() -> find(message, JLabel.class).stream().anyMatch(l -> "None of the selected files is an archive.".equals(l.getText()))));
		press(message, OK);
	}

	/** Waits until the progress window of the file jobs is hidden (their panels reload from there on). */
	private static void jobsDone() throws Exception {
		waitFor(() -> onEdt(() -> find(commander.frame().getLayeredPane(), JInternalFrame.class).stream().noneMatch(JInternalFrame::isVisible)));
	}
}
