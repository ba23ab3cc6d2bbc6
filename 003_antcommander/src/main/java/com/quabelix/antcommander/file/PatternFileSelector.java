/*
 * Matches files by lowercase name suffixes taken from a list split on commas, spaces or
 * semicolons. It works both as a VFS FileSelector and as a Predicate over FileObject. A single
 * leading "*" is stripped, so "*.txt" becomes the suffix ".txt", and the token "<dir>" also
 * accepts any directory. test wraps one FileObject in a depth-0 FileSelectInfo and runs it through
 * includeFile.
 */
package com.quabelix.antcommander.file;

import java.util.StringTokenizer;
import java.util.function.Predicate;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;

/**
 * Selector based on a list of file name patterns separated by commas, spaces or semicolons.
 */
public final class PatternFileSelector implements Predicate, FileSelector {

    private String[] patterns;

    public PatternFileSelector(String patternList) {
        // The array is sized by countTokens and every token fills a slot. For example, "*.java;
        // *.xml" gives [".java", ".xml"].
        StringTokenizer st = new StringTokenizer(patternList, ", ;");
        patterns = new String[st.countTokens()];
        int count = 0;
        while (st.hasMoreTokens()) {
            String wildcard = st.nextToken().trim();
            if (wildcard.startsWith("*")) {
                // Only one star is removed: "**.txt" keeps "*.txt", which matches only that
                // literal text. A lone "*" becomes "", which every name ends with.
                wildcard = wildcard.substring(1);
            }
            patterns[count] = wildcard.toLowerCase();
            count++;
        }
    }

    @Override
    public final boolean includeFile(FileSelectInfo fileInfo) throws Exception {
        String name = fileInfo.getFile().getName().getBaseName().toLowerCase();
        for (int i = 0; i < patterns.length; i++) {
            // When the entry is "<dir>" but the file is not a directory, the suffix test below
            // still runs.
            if (patterns[i].equals("<dir>") && FileObjectUtils.isDirectory(fileInfo.getFile())) {
                return true;
            } else if (name.endsWith(patterns[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean traverseDescendents(FileSelectInfo fileInfo) throws Exception {
        // Go only within the selected directory
        return fileInfo.getDepth() <= 0;
    }

    /**
     * Any exception from includeFile counts as no match. If getParent throws, the base folder
     * falls back to the file itself.
     */
    private boolean matchesFile(final FileObject file) {
        try {
            return includeFile(new FileSelectInfo() {

                @Override
                public final FileObject getBaseFolder() {
                    try {
                        return file.getParent();
                    } catch (Exception ex) {
                        return file;
                    }
                }

                @Override
                public final FileObject getFile() {
                    return file;
                }

                @Override
                public final int getDepth() {
                    return 0;
                }
            });
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public final boolean test(Object t) {
        // The argument must be a FileObject. The cast happens outside matchesFile's try, so any
        // other type throws ClassCastException.
        return matchesFile((FileObject) t);
    }
}
