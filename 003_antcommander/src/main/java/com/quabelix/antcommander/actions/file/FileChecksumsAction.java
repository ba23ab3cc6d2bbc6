/*
 * Writes checksum files next to each selected file, one per chosen algorithm. perform shows one
 * checkbox per algorithm and saves each toggle at once in the comma-separated LastFileChecksums
 * parameter. It then queues the selection with the chosen algorithms under the Stats property.
 * archiveEntry reads each file fully into memory and writes the hex value to "<name>.<ext>" in the
 * same directory.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

/**
 * Calculate checksum values for selected files and directory
 */
public final class FileChecksumsAction extends FileAction {

	/**
	 * Constructor
	 */
	public FileChecksumsAction(Model model) {
		super(model, "FileChecksums", ActionTarget.SELECTION, ActionTarget.CREATE_FILE);
	}

	@Override
	protected boolean perform(ActionEvent ae) throws Exception {
		List<String> savedChecksums = getSavedChecksums();
		JPanel panel = new JPanel(new MigLayout());
		panel.setName("AskFileChecksums");
		// Checkboxes start from the saved list, and each toggle re-reads and rewrites the
		// parameter, so the saved choice changes even when the dialog is cancelled.
		for (ChecksumAlgorithm algo : ChecksumAlgorithm.values()) {
			JCheckBox checkBox = new JCheckBox(displayName(algo));
			checkBox.setSelected(savedChecksums.contains(algo.name()));
			// SHA3_512 is the last constant, so the row is wrapped only after the final box.
			panel.add(checkBox, algo == ChecksumAlgorithm.SHA3_512 ? "wrap" : "");
			checkBox.addItemListener(e -> {
				List<String> saved = getSavedChecksums();
				if (checkBox.isSelected()) {
					saved.add(algo.name());
				} else {
					saved.remove(algo.name());
				}
				String value = StringUtils.toString(saved, ",");
				getModel().setParam("LastFileChecksums", value);
			});
		}
		boolean ok = WindowUtils.showDialog(this, panel);
		if (!ok) {
			return false;
		}
		// The algorithms are read back from the parameter, not from the checkboxes, and converted
		// by enum name.
		List<ChecksumAlgorithm> Stats = CollectionUtils.convert(getSavedChecksums(), ChecksumAlgorithm::valueOf);
		if (Stats.isEmpty()) {
			DialogUtils.showMessage(getModel(), ActionUtils.getActionPanel(this), "NoFileChecksums", new String[0]);
			return false;
		}
		FileQueue fileQueue = createRequest();
		fileQueue.setTarget(fileQueue.getSource());
		fileQueue.setProperty("Stats", Stats);
		return execute(fileQueue);
	}

	private List<String> getSavedChecksums() {
		return StringUtils.split(getModel().getParam("LastFileChecksums"), ',');
	}

	private static String displayName(ChecksumAlgorithm algo) {
		// Except for CRC32, which goes through crc32Hex, these names are also passed to hexDigest
		// as algorithm names.
		return switch (algo) {
			case MD5 -> "MD5";
			case CRC32 -> "CRC 32";
			case SHA_1 -> "SHA-1";
			case SHA_256 -> "SHA-256";
			case SHA_512 -> "SHA-512";
			case SHA3_256 -> "SHA3-256";
			case SHA3_512 -> "SHA3-512";
			default -> algo.name();
		};
	}

	@Override
	public boolean archiveEntry(FileObject file, FileQueue fileQueue) throws IOException {
		// Directories produce no checksum file and return false.
		if (FileObjectUtils.isDirectory(file)) {
			return false;
		} else {
			byte[] content = FileObjectUtils2.readBytes(file);
			@SuppressWarnings("unchecked")
			List<ChecksumAlgorithm> algos = (List<ChecksumAlgorithm>) fileQueue.getProperty("Stats");
			for (ChecksumAlgorithm algo : algos) {
				try {
					String hex;
					if (algo == ChecksumAlgorithm.CRC32) {
						hex = FileStatsAction.crc32Hex(content);
					} else {
						hex = FileStatsAction.hexDigest(content, displayName(algo));
					}
					String ext = switch (algo) {
						case MD5 -> "md5";
						case CRC32 -> "crc32";
						case SHA_1 -> "sha";
						case SHA_256 -> "sha256";
						case SHA_512 -> "sha512";
						case SHA3_256 -> "sha3-256";
						case SHA3_512 -> "sha3-512";
						default -> algo.name();
					};
					FileObject parent = file.getParent();
					String name = file.getName().getBaseName();
					// Example: with MD5 and SHA_256 chosen, "report.pdf" gets the siblings
					// "report.pdf.md5" and "report.pdf.sha256".
					FileObject checkFile = parent.resolveFile(name + "." + ext);
					VfsFileManager.writeString(checkFile, hex);
				} catch (NoSuchAlgorithmException e) {
					// An algorithm the runtime lacks is logged and skipped; the remaining
					// algorithms are still written.
					LogManager.logError(e);
				}
			}
		}
		return true;
	}

	/**
	 * Constant order sets the checkbox order, and the names are what the parameter stores.
	 */
	enum ChecksumAlgorithm {
		MD5, CRC32,
		SHA_1, SHA_256, SHA_512,
		SHA3_256, SHA3_512;
	}

}
