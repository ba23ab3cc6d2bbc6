/*
 * Checks WildcardFilter name matching. Single patterns put the star at the start, the end, the
 * middle or both sides, and case is ignored. Lists split on |, ; or commas, and a !-entry rejects
 * names even when a plain * would accept them.
 */
package com.quabelix.antcommander.store;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Edit > Select patterns and the folders a sub-folder search leaves out. */
class WildcardFilterTest {

	@Test
	void starPositionsGiveSuffixPrefixInfixAndMiddleMatches() {
		WildcardFilter filter = new WildcardFilter("*.TXT");
		assertTrue(filter.matchesName("notes.txt"));
		assertTrue(filter.matchesName("NOTES.TXT"));
		assertFalse(filter.matchesName("notes.txt.bak"));
		assertTrue(new WildcardFilter("read*").matchesName("README.md"));
		assertTrue(new WildcardFilter("*dme*").matchesName("readme.md"));
		assertTrue(new WildcardFilter("a*z").matchesName("abcz"));
		assertFalse(new WildcardFilter("a*z").matchesName("abcza"));
		// The star may match nothing, but the two a's still need two characters, so a one-letter
		// name fails.
		assertFalse(new WildcardFilter("a*a").matchesName("a"));
		assertTrue(new WildcardFilter("**.log").matchesName("x.log"));
		// Without a star the whole name must match
		assertTrue(new WildcardFilter("build").matchesName("Build"));
		assertFalse(new WildcardFilter("build").matchesName("builds"));
	}

	@Test
	void listsMatchAnyEntryAndExclusionsWinOverMatchAll() {
		// The three separators all split entries here, so any of the four entries admits a name.
		WildcardFilter filter = new WildcardFilter("*.md|*.txt;target,node_modules");
		assertTrue(filter.matchesName("a.md"));
		assertTrue(filter.matchesName("b.txt"));
		assertTrue(filter.matchesName("node_modules"));
		assertFalse(filter.matchesName("c.java"));
		WildcardFilter all = new WildcardFilter("*|!*.tmp");
		assertTrue(all.matchesName("a.java"));
		assertFalse(all.matchesName("a.TMP"));
		// An empty pattern matches no name at all.
		assertFalse(new WildcardFilter("").matchesName("a"));
	}
}
