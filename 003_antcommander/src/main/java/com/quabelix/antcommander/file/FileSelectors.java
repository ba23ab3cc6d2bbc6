/*
 * Builds Commons VFS FileSelectors. The standard selectors are wrapped so that a walk never
 * descends into folders FileObjectUtils.isTraversableFolder rejects, while what they include is
 * left unchanged. createSelector turns a predicate into a selector that skips the base folder and
 * either walks the whole tree or lists only direct children. allOf combines selectors with a
 * logical AND. selectInfo builds a FileSelectInfo so a single file can be tested against a
 * selector outside a VFS walk.
 */
package com.quabelix.antcommander.file;

import com.quabelix.model.Model;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.Selectors;

/**
 * Utility methods to deal with selectors
 *
 */
public final class FileSelectors {

    // Names of build output, tool and version control folders
    public static final List<String> EXCLUDED_DIRS = List.of(
            "target", ".gradle", ".gradleBuild", ".git", "build", "classes",
            "dist", "lib", "release", ".idea", "nbproject", ".svn",
            "node_modules", ".node_modules", ".DS_Store", "bin", "obj", ".vs",
            ".localhistory", ".cache", "ipch", "artifacts", "__pycache__");

    /**
     * Each constant keeps the standard include rule but prunes traversal at folders that are not
     * traversable.
     */
    public static final FileSelector CHILDREN_SELECTOR = excludeTraversal(Selectors.SELECT_CHILDREN);
    public static final FileSelector ALL_SELECTOR = excludeTraversal(Selectors.SELECT_ALL);
    public static final FileSelector FILES_SELECTOR = excludeTraversal(Selectors.SELECT_FILES);
    public static final FileSelector FOLDERS_SELECTOR = excludeTraversal(Selectors.SELECT_FOLDERS);
    public static final FileSelector EXCLUDE_SELF_SELECTOR = excludeTraversal(Selectors.EXCLUDE_SELF);

    /**
     * Creates a filter rejecting hidden files unless they should be shown
     */
    public static Predicate<FileObject> hiddenFilesFilter(Model model) {
        // The ShowHiddenFiles setting is read on every test, so changing it affects predicates
        // that already exist.
        return (FileObject file) -> {
            return model.getBoolParam("ShowHiddenFiles") || !FileObjectUtils.isHiddenFile(file);
        };
    }

    /**
     * Creates a selector including the files accepted by the filter, excluding the base folder
     */
    public static FileSelector createSelector(Predicate<FileObject> filter, boolean traverseFolders) {
        // With traverseFolders true, folders at any depth are entered; with false, only the base
        // folder (depth 0) is entered, so only its direct children are offered.
        BiFunction<FileObject, Integer, Boolean> traversalFunction = (FileObject file, Integer i) -> {
            if (traverseFolders) {
                return i >= 0;
            } else {
                return i == 0;
            }
        };
        return new FileSelector() {
            @Override
            public final boolean includeFile(FileSelectInfo fileInfo) throws Exception {
                if (fileInfo.getDepth() == 0) {
                    // Exclude root directory
                    return false;
                }
                return filter.test(fileInfo.getFile());
            }

            @Override
            public final boolean traverseDescendents(FileSelectInfo fileInfo) throws Exception {
                return traversalFunction.apply(fileInfo.getFile(), fileInfo.getDepth());
            }
        };
    }

    /**
     * Returns a FileSelect that is valid when all list of selectors passed as parameters are valid
     */
    public static FileSelector allOf(FileSelector ...selectors) {
        // Stops at the first selector that refuses; with no selectors, every file is included and
        // every folder traversed.
        return new FileSelector() {
            @Override
            public final boolean includeFile(FileSelectInfo fileInfo) throws Exception {
                boolean valid = true;
                for (FileSelector fileSelector : selectors) {
                    valid &= fileSelector.includeFile(fileInfo);
                    if (!valid) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public final boolean traverseDescendents(FileSelectInfo fileInfo) throws Exception {
                boolean traverse = true;
                for (FileSelector fileSelector : selectors) {
                    traverse &= fileSelector.traverseDescendents(fileInfo);
                    if (!traverse) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * The depth is computed once on first request via getDepthDifference and then cached, with -1
     * marking "not yet computed".
     */
    public static FileSelectInfo selectInfo(FileObject base, FileObject file) {
        FileSelectInfo fsi = new FileSelectInfo() {
            private int depth = -1;
            @Override
            public FileObject getBaseFolder() {
                return base;
            }

            @Override
            public FileObject getFile() {
                return file;
            }

            @Override
            public int getDepth() {
                if (depth == -1) {
                    depth = FileObjectNames.getDepthDifference(file, base);
                }
                return depth;
            }
        };
        return fsi;
    }

    // Only traverses the folders that can be traversed
    private static FileSelector excludeTraversal(FileSelector selector) {
        // Inclusion is passed to the wrapped selector unchanged.
        return new FileSelector() {
            @Override
            public boolean includeFile(FileSelectInfo fsi) throws Exception {
                return selector.includeFile(fsi);
            }

            @Override
            public boolean traverseDescendents(FileSelectInfo fsi) throws Exception {
                boolean traverse = selector.traverseDescendants(fsi);
                // This can only veto traversal: a folder is entered only when the wrapped selector
                // agrees and the folder is traversable.
                if (traverse) {
                    if (!FileObjectUtils.isTraversableFolder(fsi.getFile())) {
                        return false;
                    }
                }
                return traverse;
            }
        };
    }
}
