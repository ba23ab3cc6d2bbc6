package com.quabelix.antcommander.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.antcommander.AntCommander;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.VFS;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The search patterns of the search field, the compare dialog filter and the quick bookmarks filter. */
class PatternFileSelector2Test {

	/**
	 * Static, so one folder is created before files() runs and is shared by every test.
	 */
	@TempDir
	static Path dir;
	static FileObject root;
	static FileObject readme;
	static FileObject resume;
	static FileObject empty;
	static FileObject docs;

	@BeforeAll
	static void files() throws Exception {
		Files.createDirectories(dir.resolve("docs/deep"));
		Files.writeString(dir.resolve("README.txt"), "Hello World\nsecond line");
		// 2000 bytes is above 1kb, while README.txt's 23 bytes are below it.
		Files.writeString(dir.resolve("Résumé.md"), "x".repeat(2000));
		Files.writeString(dir.resolve("empty.log"), "");
		Files.writeString(dir.resolve("docs/deep/needle.txt"), "a needle here");
		Files.writeString(dir.resolve("docs/readme-too.txt"), "hello");
		root = VFS.getManager().resolveFile(dir.toUri());
		// Regular expressions search the files the bundled formats call text
		String userHome = System.getProperty("user.home");
		// The registry load runs with the temporary home, and the old value is put back right
		// after, before any test runs.
		System.setProperty("user.home", dir.toString());
		FileFormatRegistry.getInstance().load(new AntCommander().getModel());
		System.setProperty("user.home", userHome);
		readme = root.resolveFile("README.txt");
		resume = root.resolveFile("Résumé.md");
		empty = root.resolveFile("empty.log");
		docs = root.resolveFile("docs");
	}

	@Test
	void nameTermsIgnoreCaseAndAccentsAndCombine() {
		PatternFileSelector2 s = new PatternFileSelector2();
		assertTrue(s.matchesFile("readme", readme));
		assertTrue(s.matchesFile("RESUME", resume));
		// & needs both terms: README.txt has "read" and ".txt" in its name but not ".md".
		assertTrue(s.matchesFile("read & .txt", readme));
		assertFalse(s.matchesFile("read & .md", readme));
		assertTrue(s.matchesFile("nothing | read", readme));
		assertFalse(s.matchesFile("!read", readme));
		// ! inverts a term: Résumé.md has no "read" in its name, so it passes.
		assertTrue(s.matchesFile("!read", resume));
		// Regular expressions keep their case
		assertTrue(s.matchesFile("~^READ.*t$", readme));
		assertFalse(s.matchesFile("~^read", readme));
	}

	@Test
	void halfTypedTermsAreSkipped() {
		PatternFileSelector2 s = new PatternFileSelector2();
		// An unclosed content term, an invalid expression and a comparison without its unit each
		// drop out, leaving "read" alone to decide.
		assertTrue(s.matchesFile("read & [hel", readme));
		assertTrue(s.matchesFile("read & ~(", readme));
		assertTrue(s.matchesFile("read & <1", readme));
		assertTrue(s.isSamePattern("", root));
		s.setPattern("read", new FileObject[0]);
		// A trailing & adds no term, so the pattern counts as unchanged, while "reads" is a
		// different term.
		assertTrue(s.isSamePattern("read &", new FileObject[0]));
		assertFalse(s.isSamePattern("reads", new FileObject[0]));
	}

	@Test
	void contentTermsSearchInsideFiles() {
		PatternFileSelector2 s = new PatternFileSelector2();
		// Content terms ignore case: the file holds "Hello World".
		assertTrue(s.matchesFile("[hello world]", readme));
		assertTrue(s.matchesFile("[second]", readme));
		assertFalse(s.matchesFile("[absent]", readme));
		assertTrue(s.matchesFile("[~Hel+o W]", readme));
		// The text starts with "Hello", so an anchored "World" finds nothing.
		assertFalse(s.matchesFile("[~^World]", readme));
		// A content term never falls back to the name
		assertFalse(s.matchesFile("[readme]", readme));
	}

	@Test
	void sizeAgeDateAndKindTerms() {
		PatternFileSelector2 s = new PatternFileSelector2();
		assertTrue(s.matchesFile(">1kb", resume));
		assertFalse(s.matchesFile(">1kb", readme));
		assertTrue(s.matchesFile("<1kb", readme));
		// The files were written when the class started, so their age is far below a day.
		assertTrue(s.matchesFile("<1d", readme));
		assertFalse(s.matchesFile(">1d", readme));
		assertTrue(s.matchesFile(">2000-01-01", readme));
		assertFalse(s.matchesFile("<2000-01-01", readme));
		// =d keeps folders, =f keeps files and =e keeps empty files.
		assertTrue(s.matchesFile("=d", docs));
		assertFalse(s.matchesFile("=f", docs));
		assertTrue(s.matchesFile("=e", empty));
		assertFalse(s.matchesFile("=e", readme));
		// An unknown keyword hides nothing
		assertTrue(s.matchesFile("=unknown", readme));
	}

	@Test
	void folderPrefixSearchesTheSubFolders() throws Exception {
		// Without a prefix only the root's own children are tested, so docs/readme-too.txt is not
		// found.
		assertEquals(Set.of("README.txt"), find("read"));
		assertEquals(Set.of("README.txt", "readme-too.txt"), find("*/read"));
		assertEquals(Set.of("needle.txt"), find("*/[needle]"));
		PatternFileSelector2 s = new PatternFileSelector2();
		s.setPattern("read", new FileObject[0]);
		assertTrue(s.prefixChanged("*/read"));
		assertFalse(s.prefixChanged("readme"));
	}

	@Test
	void longerPatternNarrowsThePreviousMatchesAndShorterWidensAgain() throws Exception {
		PatternFileSelector2 s = new PatternFileSelector2();
		s.setPattern("*/read", new FileObject[0]);
		// The two matches are README.txt and docs/readme-too.txt.
		assertEquals(2, root.findFiles(s).length);
		s.setPattern("*/readme-", new FileObject[0]);
		assertEquals(1, root.findFiles(s).length);
		// Going back to the shorter pattern finds both files again, so the narrowed result is not
		// kept as the base for the next search.
		s.setPattern("*/read", new FileObject[0]);
		assertEquals(2, root.findFiles(s).length);
		// "=s" keeps the selected files
		s.setPattern("=s", readme);
		assertEquals(readme, root.findFiles(s)[0]);
		assertEquals(1, root.findFiles(s).length);
	}

	private static Set<String> find(String pattern) throws Exception {
		PatternFileSelector2 s = new PatternFileSelector2();
		s.setPattern(pattern, new FileObject[0]);
		Set<String> names = new TreeSet<>();
		for (FileObject f : root.findFiles(s)) {
			names.add(f.getName().getBaseName());
		}
		return names;
	}
}
