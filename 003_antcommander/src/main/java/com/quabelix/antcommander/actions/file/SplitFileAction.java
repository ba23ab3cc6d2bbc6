/*
 * Splits each selected file into numbered part files placed next to it, cutting either at a byte
 * count (B, KB or MB) or after a number of lines. perform asks for the count and unit in a dialog
 * whose spinner writes straight into the model's SplitLimit parameter. splitFile then reads
 * SplitLimit and SplitType back, so the dialog must run first, and the panels are refreshed
 * afterwards. archiveEntry does nothing because the split runs outside any file queue.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.ParamComponentFactory;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

/**
 * Split files based on size or lines.
 */
public final class SplitFileAction extends FileAction {

	public SplitFileAction(Model model) {
		super(model, "Split", ActionTarget.CREATE_FILE, ActionTarget.SELECTION);
	}

	@Override
	protected final boolean perform(ActionEvent ae) throws Exception {
		if (!checkDirectoryWritable() || isBookmarkForbidden()) {
			return false;
		}

		// input the split line number
		JPanel panel = new JPanel(new MigLayout());
		JLabel label = new JLabel(getModel().getRscString("Split.Header.text"));
		// The spinner allows 1 to 1,000,000, and each change is stored in SplitLimit at once, so
		// the value persists even when the dialog is cancelled.
		JSpinner numberField = new JSpinner(new SpinnerNumberModel(1, 1, 1000000, 1));
		numberField.setValue(getModel().getIntParam("SplitLimit", 1));
		numberField.addChangeListener(cl -> {
			getModel().setParam("SplitLimit", String.valueOf(numberField.getValue()));
		});
		JComboBox<String> splitTypeBox = ParamComponentFactory.getComboBox(getModel(), "SplitType",
				new String[]{"B", "KB", "MB", "Lines"});
		panel.add(label);
		panel.add(numberField);
		panel.add(splitTypeBox, "wrap");

		boolean ok = WindowUtils.showDialog(this, panel);
		if (!ok) {
			return false;
		}
		splitFile();
		ActionUtils.refreshPanels(getModel(), true, false);
		return true;
	}

	private void splitFile() throws IOException {
		FileObject[] selectedFiles = ActionUtils.getSelectedFiles(getModel());
		int maxNumber = getModel().getIntParam("SplitLimit", 1);
		// Defaults to MB when no type has been stored.
		String splitType = getModel().getParamOrDefault("SplitType", "MB");
		for (FileObject file : selectedFiles) {
			if (splitType.equals("Lines")) {
				int lines = maxNumber;
				byte[] bytes = FileObjectUtils2.readBytes(file);
				// hops is the byte length; the loop below advances through bytes, counting
				// newlines.
				long hops = bytes.length;
				// A file of fewer lines than one part is skipped, as a smaller file in the byte split.
				if (new String(bytes).lines().count() < lines) {
					continue;
				}
				String name = file.getName().getBaseName();

				// The search starts at index 1, so a leading dot is never treated as the
				// extension: "notes.tar.gz" gives "notes" and ".tar.gz", with parts named "notes -
				// part 1.tar.gz".
				int point = name.indexOf(".", 1);
				String firstName = name.substring(0, point == -1 ? name.length() : point);
				String extension = point == -1 ? "" : name.substring(point);
				int start = 0;
				int part = 1;
				while (start < hops) {
					String newName = firstName + " - part " + part + extension;
					FileObject newFile = file.getParent().resolveFile(newName);

					int hops2 = 0;
					int end = start;
					// Scans forward to just past the lines-th newline, and the last part takes
					// whatever remains. With lines=2 and "a\nb\nc\n", part 1 is "a\nb\n" and part
					// 2 is "c\n".
					for (int i = start; i < bytes.length; i++) {
						if (bytes[i] == '\n') {
							hops2++;
						}
						end = i + 1;
						if (hops2 == lines) {
							break;
						}
					}
					byte[] part1 = Arrays.copyOfRange(bytes, start, end);
					VfsFileManager.writeBytes(newFile, part1);
					start = end;
					part++;
				}
			} else {
				// byte split operation
				long bytesMax = maxNumber * switch (splitType) {
					case "KB" ->
						1024L;
					case "MB" ->
						1024L * 1024L;
					default ->
						1L;
				};
				long size = FileObjectUtils.getSize2(file);
				// Files smaller than one part are skipped; a file of exactly one part size still
				// produces a single .part1.
				if (size < bytesMax) {
					continue;
				}
				String name = file.getName().getBaseName();
				byte[] bytes = FileObjectUtils2.readBytes(file);
				long start = 0;
				int part = 1;
				while (start < size) {
					// Parts append .part1, .part2 and so on to the full name, for example
					// data.bin.part1.
					String newName = name + ".part" + part;
					FileObject newFile = file.getParent().resolveFile(newName);
					long end = Math.min(start + bytesMax, size);
					byte[] part1 = Arrays.copyOfRange(bytes, (int) start, (int) end);
					VfsFileManager.writeBytes(newFile, part1);
					start = end;
					part++;
				}
			}
		}
	}

	/**
	 * Nothing to do per file for this operation
	 *
	 */
	@Override
	public final boolean archiveEntry(FileObject source, FileQueue fq) throws IOException {
		return true;
	}
}
