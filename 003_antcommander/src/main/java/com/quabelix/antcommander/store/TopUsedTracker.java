/*
 * Counts how often files are used under a tracker name and stores the rankings in the model's
 * parameters. forName builds one tracker per name on its first request, reading that tracker's
 * limits and saved lists from the model; later calls return the same instance. recordSection and
 * recordFile add a file's encoded URI to a main list and to one section list, saving each changed
 * list back at once. toNode and toPanel present the lists as a tree, and bookmarks merges the
 * saved bookmarks with the lists of the "SetLocation" tracker.
 */
package com.quabelix.antcommander.store;

import com.quabelix.antcommander.browse.cloud.BookmarkChooser;
import com.quabelix.antcommander.file.FileFormat;
import com.quabelix.antcommander.file.FileFormatRegistry;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Bookmark;
import com.quabelix.model.Model;
import com.quabelix.model.Node;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.swing.JPanel;

import org.apache.commons.vfs2.FileObject;

/**
 * Keeps track of the most used files per name, in a main list and in lists per section.
 */
public final class TopUsedTracker {

    /**
     * Static and keyed by tracker name only, so every model shares one tracker per name.
     */
    private static Map<String, TopUsedTracker> instances = new ConcurrentHashMap<>();
    private TopList<String> mainList;
    /**
     * Insertion order is kept, and toNode lists the section nodes in this order.
     */
    private Map<String, TopList<String>> sections = new LinkedHashMap<>();
    private int sectionLimit;
    private Model model;
    private String name;

    /**
     * Only the first call for a name uses its model; later calls with another model get the
     * tracker bound to the first one. It reads "TopUsedMainLimit"+name (default 20),
     * "TopUsedSectionLimit"+name (default 10), "TopUsedMain"+name and
     * "TopUsedSections"+name+">"+section, so the "Files" main list lives under "TopUsedMainFiles".
     */
    public static TopUsedTracker forName(Model model, String name) {
        if (instances.get(name) == null) {
            TopUsedTracker instance = new TopUsedTracker();
            instance.model = model;
            instance.name = name;
            int limit = model.getIntParam("TopUsedMainLimit" + name, 20);
            instance.mainList = new TopList<>(limit);
            instance.sectionLimit = model.getIntParam("TopUsedSectionLimit" + name, 10);
            String mainListStr = model.getParam("TopUsedMain" + name);
            instance.mainList.load(mainListStr, String::toString);
            List<String> sectionNames;
            // The "Execution" tracker gets one section per distinct category of the registered
            // file formats, skipping extensions that have no format or no category; every other
            // tracker gets one section per available panel type.
            if (name.equals("Execution")) {
                sectionNames = FileFormatRegistry.getInstance().getExtensions().stream()
                        .map(FileFormatRegistry.getInstance()::getFormatByExtension)
                        .filter(Objects::nonNull)
                        .map(FileFormat::getCategory)
                        .filter(Objects::nonNull)
                        .distinct()
                        .collect(Collectors.toList());
            } else {
                PanelLayout layout = PanelLayout.forModel(instance.model);
                sectionNames = layout.getAvailablePanelTypes();
            }
            for (String sectionName : sectionNames) {
                String sectionValue = model.getParam("TopUsedSections" + name + ">" + sectionName);
                TopList<String> sectionList = new TopList<>(instance.sectionLimit);
                sectionList.load(sectionValue, String::toString);
                instance.sections.put(sectionName, sectionList);
            }
            instances.put(name, instance);
        }
        return instances.get(name);
    }

    /**
     * A null or empty key selects the main list; any other key returns that section's list, or
     * null when no section has that key.
     */
    private TopList<String> sectionFor(String key) {
        if (key != null && !key.isEmpty()) {
            return sections.get(key);
        }
        return mainList;
    }

    public void recordSection(FileObject file, ViewPanel panel) {
        if (file == null) {
            return;
        }
        // The encoded URI is the key in every list and in the saved strings.
        String filename = FileObjectNames.getEncodedUri(file);
        mainList.add(filename);
        // The main list is saved after each use, so the model holds the latest ranking even when
        // no panel is given.
        model.setParam("TopUsedMain" + name, mainList.toString());
        if (panel == null) {
            return;
        }
        // The section is named after the panel; a panel name not seen at load time gets a new list
        // with the section limit, saved under its own parameter.
        String sectionName = panel.getName();
        TopList<String> sectionList = sections.get(sectionName);
        if (sectionList == null) {
            sectionList = new TopList<>(sectionLimit);
            sections.put(sectionName, sectionList);
        }
        sectionList.add(filename);
        model.setParam("TopUsedSections" + name + ">" + sectionName, sectionList.toString());
    }

    /**
     * Same steps as recordSection, except that the section is the file's format category; a file
     * with no known format or no category is counted only in the main list.
     */
    public void recordFile(FileObject file) {
        String filename = FileObjectNames.getEncodedUri(file);
        mainList.add(filename);
        model.setParam("TopUsedMain" + name, mainList.toString());
        FileFormat format = FileFormatRegistry.getInstance().getFormat(file);
        if (format == null || format.getCategory() == null) {
            return;
        }
        String sectionName = format.getCategory();
        TopList<String> sectionList = sections.get(format.getCategory());
        if (sectionList == null) {
            sectionList = new TopList<>(sectionLimit);
            sections.put(sectionName, sectionList);
        }
        sectionList.add(filename);
        model.setParam("TopUsedSections" + name + ">" + sectionName, sectionList.toString());
    }

    public Node<String> toNode() {
        // The root is labelled by the resource "TopUsedFiles.<name>.label". It holds the main
        // list's visible entries, then one child node per section, empty sections included.
        Node<String> root = new Node<>(model.getRscString("TopUsedFiles." + name + ".label"));
        for (String filename : mainList) {
            root.addElement(filename);
        }
        for (Map.Entry<String, TopList<String>> entry : sections.entrySet()) {
            String key = entry.getKey();
            Node node = new Node(key);
            TopList list = entry.getValue();
            for (Object filename : list) {
                node.addElement(filename);
            }
            root.addNode(node);
        }
        return root;
    }

    public JPanel toPanel() {
        // Each filename becomes a bookmark whose caption is found by resolving the filename to a
        // file and taking its decoded base name.
        Node<Bookmark> root = toNode().transform(filename -> {
            return new Bookmark(filename, f -> {
                FileObject file = VfsFileManager.tryResolveFile(f, model);
                String caption = FileObjectNames.getDecodedBaseName(file);
                return caption;
            });
        });
        BookmarkChooser panel = new BookmarkChooser(model, "TopUsed" + name, root);
        // Only the "Execution" tracker shows the chooser in dialog mode.
        panel.setDialogMode(name.equals("Execution"));
        return panel;
    }

    /**
     * Builds the bookmark tree from the saved "Bookmark" entries, then the active location's
     * plug-in bookmarks when there are any, then a node with the "SetLocation" tracker's main
     * list. When the section named after the active location model is not empty, that list is
     * added below it as well.
     */
    public static Node<Bookmark> bookmarks(Model model) {
        Node<Bookmark> bookmarks = Bookmark.getBookmarks(model, "Bookmark", FileObjectNames.shortNamer);
        LocationModel locationModel = PanelLayout.forModel(model).getActivePanel().getModel();
        Node<Bookmark> plugInBookmarks = Bookmark.getBookmarks(model, "PlugInBookmark>" + locationModel.getName() + " Bookmarks", FileObjectNames.shortNamer);
        if (plugInBookmarks != null && !plugInBookmarks.getSubElements().isEmpty()) {
            bookmarks.addNode(plugInBookmarks);
        }
        Node<Bookmark> topFileLists = new Node(model.getRscString("TopUsedFiles.SetLocation.label"));
        TopUsedTracker topFilesSessionTracker = forName(model, "SetLocation");
        // A null key picks the main list.
        TopList<String> sessionTopFiles = topFilesSessionTracker.sectionFor(null);
        for (String filename : sessionTopFiles) {
            FileObject topFile = VfsFileManager.tryResolveFile(filename, model);
            String caption = FileObjectNames.getDecodedBaseName(topFile);
            // The bookmark shows the readable base name but stores the encoded URI.
            String storeName = filename;
            topFileLists.addElement(new Bookmark(caption, storeName));
        }
        TopList<String> topLocationFiles = topFilesSessionTracker.sectionFor(locationModel.getName());
        if (!topLocationFiles.isEmpty()) {
            // The node is titled by the location's "Name" parameter, not by the section key.
            Node<Bookmark> locationTopFiles = new Node<>(locationModel.getParam("Name"));
            for (String filename : topLocationFiles) {
                FileObject topFile = VfsFileManager.tryResolveFile(filename, model);
                String caption = FileObjectNames.getDecodedBaseName(topFile);
                String storeName = filename;
                locationTopFiles.addElement(new Bookmark(caption, storeName));
            }
            topFileLists.addNode(locationTopFiles);
        }
        bookmarks.addNode(topFileLists);
        return bookmarks;
    }

}
