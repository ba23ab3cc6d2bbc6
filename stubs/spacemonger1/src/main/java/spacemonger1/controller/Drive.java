// Stand-in (stubs/spacemonger1): the folder a treemap starts from.
package spacemonger1.controller;

import org.apache.commons.vfs2.FileObject;

public final class Drive {

    final String name;
    final FileObject root;

    public Drive(String name, FileObject root, long totalSpace, long freeSpace) {
        this.name = name;
        this.root = root;
    }

    public FileObject root() {
        return root;
    }
}
