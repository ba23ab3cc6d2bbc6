/*
 * Presents a VFS directory hierarchy to a JTree, using FileObjects themselves as nodes. Every
 * child query goes through listChildren. It lists the folder, keeps entries that pass the filter
 * (plus every folder while includeFolders is false), sorts them by name and caches the array per
 * FileName. Nothing here clears that cache, so a listing stays as first read for the life of the
 * model. Nodes are matched by FileName rather than identity, and listeners hear of changes only as
 * treeNodesChanged events, for edited names and for nodes whose icon finished loading.
 */
package com.quabelix.antcommander.plugins.directorytree;

import com.quabelix.antcommander.file.FileComparators;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;

public class FileTreeModel implements TreeModel {

    private ArrayList listeners = new ArrayList();
    private FileObject root;
    private Predicate<FileObject> filter;
    /**
     * When false, folders are kept even if the filter rejects them; when true, the filter alone
     * decides.
     */
    private boolean includeFolders = false;
    /**
     * Weak keys let listings be dropped once their FileName is no longer referenced elsewhere.
     */
    private Map<FileName, FileObject[]> childCache = new WeakHashMap<>();

    public FileTreeModel(FileObject root, Predicate<FileObject> filter) {
        this.root = root;
        this.filter = filter;
    }

    public final void setIncludeFolders(boolean includeFolders) {
        this.includeFolders = includeFolders;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        // The index points into the sorted, filtered listing, the same array getChildCount and
        // getIndexOfChild use.
        return listChildren((FileObject) parent)[index];
    }

    @Override
    public int getChildCount(Object parent) {
        return listChildren((FileObject) parent).length;
    }

    @Override
    public boolean isLeaf(Object node) {
        // A non-directory is still expandable when VfsFileManager.getSchemeOf returns a scheme for
        // it.
        return !FileObjectUtils.isDirectory((FileObject) node)
                && VfsFileManager.getSchemeOf((FileObject) node) == null;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // JTree calls this when an edit is committed, with the edited text as newValue; a file of
        // that name is resolved in the same parent and announced as changed under that parent.
        try {
            Object oldValue = path.getLastPathComponent();
            if (!oldValue.equals(newValue)) {
                FileObject node = (FileObject) oldValue;
                FileObject parent = node.getParent();
                FileObject newFile = parent.resolveFile(newValue.toString());
                fireNodesChanged(parent, new FileObject[]{newFile});
            }
        } catch (FileSystemException ex) {
            LogManager.logError(ex);
        }
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        FileObject[] childs = listChildren((FileObject) parent);
        FileObject childFile = (FileObject) child;
        for (int i = 0; i < childs.length; i++) {
            // Matching by FileName lets a separately resolved FileObject, such as one from
            // DirectoryTreePanel.getPath, find its row; -1 means the child is not in the listing.
            if (childs[i].getName().equals(childFile.getName())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }

    private void fireNodesChanged(FileObject parent, FileObject[] newFile) {
        try {
            // Only FileSystemException is caught, so the IllegalArgumentException for a non-folder
            // parent reaches the caller.
            if (parent.getType() != FileType.FOLDER) {
                throw new IllegalArgumentException("Node must be a directory");
            }
            ArrayList indexes = new ArrayList();
            FileObject[] childs = listChildren(parent);
            for (int i = 0; i <= 0; i++) {
                // If the new file is not in the parent's listing, the event carries no child
                // indices.
                for (int j = 0; j < childs.length; j++) {
                    if (newFile[i].getName().equals(childs[j].getName())) {
                        indexes.add(j);
                        break;
                    }
                }
            }
            int[] ints = new int[indexes.size()];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = (Integer) indexes.get(i);
            }
            notifyListeners(new TreeModelEvent(this, getPathToRoot(parent), ints, newFile));
        } catch (FileSystemException ex) {
            LogManager.logError(ex);
        }
    }

    private void notifyListeners(TreeModelEvent event) {
        ArrayList localList;
        synchronized (this) {
            // Listeners are copied under the lock and notified outside it, so a listener may add
            // or remove listeners during dispatch.
            localList = (ArrayList) listeners.clone();
        }
        Iterator iterator = localList.iterator();
        while (iterator.hasNext()) {
            ((TreeModelListener) iterator.next()).treeNodesChanged(event);
        }
    }

    public final void nodeChanged(FileObject file) {
        Object[] path = getPathToRoot(file);
        // An event with no child indices tells listeners that the last node of the path itself
        // changed.
        TreeModelEvent event = new TreeModelEvent(this, path);
        notifyListeners(event);
    }

    /**
     * Returns [root, ..., node]; for root / and node /a/b it gives [/, /a, /a/b]. The root alone
     * yields [root], and a node outside the root collects ancestors until getParent returns null.
     */
    private Object[] getPathToRoot(FileObject node) {
        ArrayList list = new ArrayList();
        list.add(node);
        if (!node.getName().equals(root.getName())) {
            collectAncestors(node, list);
        }
        return list.toArray();
    }

    private void collectAncestors(FileObject node, List list) {
        try {
            FileObject parent = node.getParent();
            if (parent != null) {
                // Prepending keeps the list ordered from the top down.
                list.add(0, parent);
            }
            if (parent != null && !parent.getName().equals(root.getName())) {
                collectAncestors(parent, list);
            }
        } catch (FileSystemException ex) {
            LogManager.logError(ex);
        }
    }

    private FileObject[] listChildren(FileObject parent) {
        FileObject[] cached = childCache.get(parent.getName());
        // A cached listing is returned as is, the same array on every call.
        if (cached != null) {
            return cached;
        }
        try {
            FileObject fo = VfsFileManager.toArchiveLayer(parent);
            List list = new ArrayList();
            for (FileObject file : FileObjectUtils.listFolderChildren(fo)) {
                String fileName = file.getName().getBaseName();
                boolean accept = filter.test(file);
                boolean isDirectory = file.getType().hasChildren();
                boolean hidden = FileObjectUtils.isHiddenFile(file);
                // Rejected files are dropped; rejected folders survive only while includeFolders
                // is false.
                if (accept || (isDirectory && !includeFolders)) {
                    list.add(file);
                }
            }

            Collections.sort(list, FileComparators.createComparator("Name"));
            FileObject[] result = new FileObject[list.size()];
            // list.toArray(result) fills this same array because its length equals the list size,
            // so the cached array holds the sorted children.
            childCache.put(fo.getName(), result);
            return (FileObject[]) list.toArray(result);
        } catch (FileSystemException ex) {
            LogManager.logError(ex);
            // A failed listing is logged and not cached, so the next query retries it.
            return new FileObject[0];
        }
    }

}
