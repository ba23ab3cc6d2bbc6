// Stand-in (stubs/spacemonger1): a treemap view of a folder tree.
package spacemonger1.controller;

import java.awt.Point;

import javax.swing.JComponent;

import org.apache.commons.vfs2.FileObject;

import spacemonger1.service.CFolderTree;
import spacemonger1.service.Lang;
import spacemonger1.service.Settings;

public interface FolderView {

    JComponent component();

    void setDocument(CFolderTree tree);

    Selection selection();

    void selectFolder(CFolderTree.Folder folder);

    /** The deepest folder drawn at the point, null outside the treemap. */
    CFolderTree.Folder GetDisplayFolderFromPoint(Point point);

    /** The selected folder or file. */
    record Selection(FileObject path) {
    }

    /** What the view asks of the window holding it. */
    interface AppCommands {
        Lang lang();

        Settings settings();

        boolean showFreeSpace();

        void toggleFreeSpace();

        boolean isComponentOnly();

        void zoomIn();

        void zoomOut();

        void zoomFull();

        void setTitle(String title);

        void runOrOpen();

        void openDrive();

        void delete();

        void reload();

        void updated();
    }
}
