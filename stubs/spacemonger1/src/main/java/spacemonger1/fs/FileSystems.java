// Stand-in (stubs/spacemonger1): the roots the treemap may show.
package spacemonger1.fs;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;

public final class FileSystems {

    private static final FileSystems INSTANCE = new FileSystems();
    private final List<FileObject> roots = new ArrayList<>();

    public static FileSystems instance() {
        return INSTANCE;
    }

    public synchronized void addRoot(FileObject root) {
        if (!roots.contains(root)) {
            roots.add(root);
        }
    }
}
