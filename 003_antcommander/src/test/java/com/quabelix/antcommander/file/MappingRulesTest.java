package com.quabelix.antcommander.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.VFS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The names Copy with mapping gives: "from" replaced by "to" in the name without its extension, or in the path below the folder. */
class MappingRulesTest {

	@TempDir
	Path root;

	/** The name the file root/photos/2021/report_07.txt gets in root/out. */
	private String mapped(String from, String to, boolean regex) throws Exception {
		Path file = Files.createDirectories(root.resolve("photos/2021")).resolve("report_07.txt");
		Files.writeString(file, "x");
		FileObject source = VFS.getManager().resolveFile(file.toUri());
		FileObject folder = VFS.getManager().resolveFile(root.toUri());
		FileObject out = VFS.getManager().resolveFile(root.resolve("out").toUri());
		return FileObjectNames.resolveTargetInFolder(source, folder, out, from, to, regex).getName().getPath()
				.substring(out.getName().getPath().length() + 1);
	}

	@Test
	void groupsFoldersAndPathsGoIntoTheName() throws Exception {
		assertEquals("07-report.txt", mapped("(\\w+)_(\\d+)", "$2-$1", true));
		// The parent folder, the one above it, and the first folder below the folder copied from
		assertEquals("2021 photos photos_07.txt", mapped("report", "%DIRNAME% %DIRNAME:-1% %DIRNAME:1%", false));
		// A "from" with a slash works on the path below the folder copied from, so the copy keeps the folders left
		assertEquals("2021/report_07.txt", mapped("photos/", "", false));
		// An invalid expression leaves the name as it is
		assertEquals("report_07.txt", mapped("(", "x", true));
	}
}
