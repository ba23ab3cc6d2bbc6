/*
 * Tests file names against wildcard patterns with '*', ignoring case for ASCII letters. addPattern
 * splits each pattern into entries and files them by shape as exact names, prefixes, suffixes,
 * infixes or patterns with an inner star; entries starting with '!' go to a nested filter.
 * matchesName rejects any name an exclusion matches, then accepts on the first entry that fits.
 * accepts and test apply this to a file's decoded base name, and equality depends only on the
 * joined pattern text.
 */
package com.quabelix.antcommander.store;

import com.quabelix.antcommander.file.FileObjectNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.function.Predicate;

import org.apache.commons.vfs2.FileObject;

/**
 * Create a Java Filter that filter names with the wildcard star
 */
public final class WildcardFilter implements Predicate {

    private List<String> prefixes = new ArrayList<>();
    private List<String> suffixes = new ArrayList<>();
    private List<String> infixes = new ArrayList<>();
    private List<String> middlePatterns = new ArrayList<>();
    private List<String> exactNames = new ArrayList<>();
    private WildcardFilter exclusions;
    /**
     * Set by "*" or "*.*", it accepts every name that is not excluded.
     */
    private boolean matchAll = false;
    /**
     * All added patterns joined with '|'; equals and hashCode use only this.
     */
    private String pattern;

    public WildcardFilter() {
    }

    public WildcardFilter(String pattern) {
        addPattern(pattern);
    }

    /**
     * The raw text is stored before "**" is collapsed to "*" and the text is split on '|', ',' or
     * ';'. Tokens are not trimmed, so a space after a separator becomes part of the entry.
     */
    public void addPattern(String pattern) { // we can add multiple patterns split by |, , or ;
        if (this.pattern == null) {
            this.pattern = pattern;
        } else {
            this.pattern = this.pattern + '|' + pattern;
        }
        pattern = pattern.replace("**", "*");
        StringTokenizer entries = new StringTokenizer(pattern, "|,;");
        while (entries.hasMoreTokens()) {
            String entry = entries.nextToken();
            entry = toLowerCase(entry);
            if (entry.equals("")) {
                continue;
            }
            if (entry.equals("*") || entry.equals("*.*")) {
                matchAll = true;
                continue;
            }
            // The nested filter parses the rest of the entry in turn, so "!*.tmp" excludes names
            // ending in ".tmp" and "!*" excludes everything.
            if (entry.startsWith("!")) {
                if (exclusions == null) {
                    exclusions = new WildcardFilter();
                }
                exclusions.addPattern(entry.substring(1));
            } else if (!entry.contains("*")) {
                exactNames.add(entry);
            } else if (entry.startsWith("*") && entry.endsWith("*")) {
                String infix = entry.substring(1, entry.length() - 1);
                infixes.add(infix);
            } else if (entry.startsWith("*")) {
                String suffix = entry.substring(1);
                suffixes.add(suffix);
            } else if (entry.endsWith("*")) {
                String prefix = entry.substring(0, entry.length() - 1);
                prefixes.add(prefix);
            } else {
                // What remains has a star inside, such as "a*b.txt"; matchesName later splits it
                // at the first star only.
                middlePatterns.add(entry);
            }
        }
    }

    public boolean matchesName(String name) {
        // Exclusions are checked first, so they override match-all and every other entry.
        if (exclusions != null && exclusions.matchesName(name)) {
            return false;
        }
        if (matchAll) {
            return true;
        }
        name = toLowerCase(name); // to lower if uppercases
        for (String suffix : suffixes) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        for (String exact : exactNames) {
            if (name.equals(exact)) {
                return true;
            }
        }
        for (String infix : infixes) {
            if (name.contains(infix)) {
                return true;
            }
        }
        for (String middlePattern : middlePatterns) {
            int starPos = middlePattern.indexOf("*");
            String startPattern = middlePattern.substring(0, starPos);
            String endPattern = middlePattern.substring(starPos + 1);
            // The length check keeps the start and end from overlapping: "ab*bc" does not match
            // "abc", which starts with "ab" and ends with "bc" but has only 3 of the 4 characters
            // needed.
            if (name.length() >= startPattern.length() + endPattern.length()
                    && name.startsWith(startPattern) && name.endsWith(endPattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Codes 65 to 90 are 'A' to 'Z'; all other characters, non-ASCII capitals included, stay as
     * they are. When nothing changes, the input string itself is returned rather than a copy.
     */
    private static String toLowerCase(String str) { // only lowers the ASCII letters A-Z
        boolean uppercaseFound = false;
        char[] prefixChars = str.toCharArray();
        char[] resultChars = new char[prefixChars.length];
        for (int i = 0; i < prefixChars.length; i++) {
            char c;
            if ((c = prefixChars[i]) < 91 && c > 64) {
                uppercaseFound = true;
                resultChars[i] = (char) (c + 32); // lower case = uppercase + 32
            } else {
                resultChars[i] = prefixChars[i];
            }
        }
        if (uppercaseFound) {
            return new String(resultChars);
        } else {
            return str;
        }
    }

    public boolean accepts(FileObject file) {
        return matchesName(FileObjectNames.getDecodedBaseName(file));
    }

    @Override
    public int hashCode() {
        // Derived from the pattern text alone, matching equals.
        int hash = 69 + Objects.hashCode(this.pattern);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof WildcardFilter)) {
            return false;
        }
        final WildcardFilter other = (WildcardFilter) obj;
        // Filters compare by pattern text, so a filter built from "a|b" equals one built by adding
        // "a" and then "b", while one built from "b|a" does not.
        return Objects.equals(this.pattern, other.pattern);
    }

    public String getPattern() {
        return pattern;
    }

    @Override
    public boolean test(Object o) {
        // An argument that is not a FileObject makes the cast throw ClassCastException.
        return accepts((FileObject) o);
    }
}
