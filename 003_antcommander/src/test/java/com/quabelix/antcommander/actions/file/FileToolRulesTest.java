package com.quabelix.antcommander.actions.file;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabelix.antcommander.AntCommander;
import com.quabelix.antcommander.file.FileFormatRegistry;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.model.Model;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.apache.commons.vfs2.FileObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The patterns of Replace in files and the checksum files that Checksums writes and Check file reads. */
class FileToolRulesTest {

	@TempDir
	Path home;
	private String userHome;
	private Model model;

	@BeforeEach
	void model() {
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		model = new AntCommander().getModel();
		// As the program reads them at start: txt is text, bin binary
		FileFormatRegistry.getInstance().load(model);
	}

	@AfterEach
	void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	/**
	 * A plain replacement holding the text found is not replaced again; a regular expression's
	 * replacement takes its groups and \t; a file of a binary format is left as it is; a Latin-1
	 * file is written back in Latin-1.
	 */
	@Test
	void replacePatterns() throws Exception {
		assertEquals("aa-aa", replace("a.txt", "a-a", "a", "aa", false, UTF_8));
		assertEquals("42\tkey, 7\tother", replace("b.txt", "key=42, other=7", "(\\w+)=(\\d+)", "$2\\t$1", true, UTF_8));
		assertEquals("a-a", replace("c.bin", "a-a", "a", "b", false, UTF_8));
		assertEquals("Crème brûlée and café", replace("d.txt", "Crème brûlée et café", "et", "and", false, ISO_8859_1));
	}

	/**
	 * Each algorithm's checksum file holds the lower-case hex digest; Check file names the algorithm
	 * of each, and takes a checksum in upper case and a CRC32 with its leading zeros.
	 */
	@Test
	void checksumFilesAreWrittenAndRecognised() throws Exception {
		// A content whose CRC32 starts with a zero digit
		String content = "x";
		CRC32 crc = new CRC32();
		for (int i = 0; crc.getValue() == 0 || crc.getValue() >= 0x10000000L; i++) {
			content = "x" + i;
			crc.reset();
			crc.update(content.getBytes());
		}
		Files.writeString(home.resolve("data.txt"), content);
		FileObject data = file("data.txt");
		FileQueue queue = new FileQueue();
		queue.setProperty("Stats", List.of(FileChecksumsAction.ChecksumAlgorithm.values()));
		new FileChecksumsAction(model).archiveEntry(data, queue);

		Map<String, String> found = new TreeMap<>();
		for (String extension : List.of("md5", "crc32", "sha", "sha256", "sha512", "sha3-256", "sha3-512")) {
			found.put(extension, check(data, Files.readString(home.resolve("data.txt." + extension))));
		}
		assertEquals(Map.of("md5", "MD5", "crc32", "CRC32/SVF", "sha", "SHA-1", "sha256", "SHA-256", "sha512", "SHA-512",
				"sha3-256", "SHA3-256", "sha3-512", "SHA3-512"), found);
		String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes()));
		assertEquals(sha256, Files.readString(home.resolve("data.txt.sha256")));
		assertEquals("SHA-256", check(data, sha256.toUpperCase()));
		assertEquals("CRC32/SVF", check(data, String.format("%08X", crc.getValue())));
		assertEquals(null, check(data, "0123456789abcdef0123456789abcdef"));
	}

	private String replace(String name, String content, String find, String replace, boolean regularExpression, Charset charset) throws Exception {
		Files.writeString(home.resolve(name), content, charset);
		FileQueue queue = new FileQueue();
		queue.setProperty("Find", find);
		queue.setProperty("Replace", replace);
		queue.setProperty("RegExp", regularExpression);
		boolean changed = new ReplaceInFilesAction(model).archiveEntry(file(name), queue);
		String result = Files.readString(home.resolve(name), charset);
		assertEquals(!result.equals(content), changed, name);
		return result;
	}

	/** The algorithm Check file finds for the checksum, null when it does not match. */
	private String check(FileObject file, String checksum) throws Exception {
		FileQueue queue = new FileQueue();
		queue.setProperty("Checksum", checksum);
		new CheckFileAction(model).archiveEntry(file, queue);
		return (String) queue.getProperty("Algorithm");
	}

	private FileObject file(String name) throws Exception {
		return VfsFileManager.resolveLocation(home.resolve(name).toString(), model);
	}
}
