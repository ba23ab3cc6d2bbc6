package com.quabelix.antcommander.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.vfs2.FileObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The size of folders (Statistics, the tree map): the files of every level below, each counted once. */
class FolderSizeTest {

	@TempDir
	Path root;

	@Test
	void nestedFoldersAddUpTheirFiles() throws Exception {
		Files.createDirectories(root.resolve("a/b/c"));
		Files.write(root.resolve("top.bin"), new byte[3]);
		Files.write(root.resolve("a/one.bin"), new byte[5]);
		Files.write(root.resolve("a/b/two.bin"), new byte[7]);
		Files.write(root.resolve("a/b/c/three.bin"), new byte[11]);
		assertEquals(26, FileObjectUtils.getFolderSize(VfsFileManager.toFileObject(root.toFile())));
		assertEquals(23, FileObjectUtils.getTotalSize(VfsFileManager.toFileObject(root.resolve("a/b").toFile()),
				VfsFileManager.toFileObject(root.resolve("a/one.bin").toFile())));
	}

	/** A scan stopped inside a sub-folder (the tree map's Stop) leaves no short total for the next one. */
	@Test
	void stoppedScanLeavesNoPartialTotal() throws Exception {
		Files.createDirectories(root.resolve("a"));
		Files.write(root.resolve("a/one.bin"), new byte[5]);
		Files.write(root.resolve("a/two.bin"), new byte[7]);
		FileObject folder = VfsFileManager.toFileObject(root.toFile());
		int[] checks = {0};
		FileObjectUtils.getFolderSize(folder, () -> ++checks[0] < 3);
		assertEquals(12, FileObjectUtils.getFolderSize(folder));
	}
}
