/*
 * Handles mouse input on a file table. A double click, or a single click with Alt held, selects
 * the row under the pointer (adding to the selection when Control is held) and fires the action
 * named by the model's "DefaultAction" parameter. A popup trigger on press or release first
 * selects the clicked row and then shows a context menu whose actions depend on the current
 * selection. All methods share the table and location model given at construction.
 */
package com.quabelix.antcommander.plugins.directorytable;

import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.cluster.ClusterFileObject;
import com.quabelix.antcommander.plugins.FilePopupMenu;
import com.quabelix.antcommander.plugins.LocationModel;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;

/**
 * Mouse adapter for the main table
 */
public final class DirectoryMouseHandler extends MouseAdapter {
    private LocationModel model;
    private JTable table;
    private Action defaultAction;

    /**
     * Constructor
     * @param table the table
     * @param model the location model
     */
    public DirectoryMouseHandler(JTable table, LocationModel model) {
        this.table = table;
        this.model = model;
        // The default action is resolved once here, so clicks keep using it; the popup menu
        // instead reads the "DefaultAction" parameter anew each time it is built.
        defaultAction = model.getActionContext().getAction(model.getParam("DefaultAction"));
    }

    /**
     * Called when a click is done
     * @param me the mouse event
     */
    @Override
    public final void mouseClicked(MouseEvent me) {
        // Alt counts only on a single click; a double click with Alt held is treated as a plain
        // "click".
        boolean alt = me.getClickCount() == 1 && me.isAltDown();
        if (!me.isPopupTrigger() && (alt || me.getClickCount() == 2)) { // do double click or alt click
            Point point = me.getPoint();
            if (!me.isControlDown()) {
                table.getSelectionModel().clearSelection();
            }
            int row = table.rowAtPoint(point);
            table.getSelectionModel().addSelectionInterval(row, row);
            // The command string, "altClick" or "click", tells the default action which gesture
            // triggered it.
            ActionEvent ae = new ActionEvent(me.getSource(), me.getID()+1, alt ? "altClick" : "click", me.getWhen(), me.getModifiersEx());
            defaultAction.actionPerformed(ae);
            me.consume();
        }
    }

    /**
     * Called when a mouse key is pressed, display the popup menu
     * @param me the mouse event
     */
    @Override
    public final void mousePressed(MouseEvent me) {
        // The popup trigger is checked on both press and release because platforms differ on which
        // of the two events reports it.
        if (me.isPopupTrigger()) {
            showPopupMenu(me);
        }
    }

    /**
     * Called when a mouse key is released, display the popup menu
     * @param me the mouse event
     */
    @Override
    public final void mouseReleased(MouseEvent me) {
        if (me.isPopupTrigger()) {
            showPopupMenu(me);
        }
    }

    /**
     * Show the popup menu and select the clicked row if it isn't selected yet
     * @param me the mouse event
     */
    public final void showPopupMenu(MouseEvent me) {
        int row = table.rowAtPoint(me.getPoint());
        // rowAtPoint gives -1 outside any row. A row that is already selected is left alone, so a
        // multi-selection is kept and the menu applies to all of it.
        if (row >= 0 && row < table.getRowCount() && !table.getSelectionModel().isSelectedIndex(row)) {
            if (me.isControlDown()) {
                table.addRowSelectionInterval(row, row);
            } else {
                table.setRowSelectionInterval(row, row);
            }
        }
        
        JPopupMenu popupMenu = buildPopupMenu();
        model.getActionContext().repaintIcons(popupMenu);
        popupMenu.show(table, me.getX(), me.getY());
    }   

    /**
     * Build the popup menu
     * @return the popup menu
     */
    private JPopupMenu buildPopupMenu() {
        FileObject[] files = model.getSelectedFiles();
        // allMatch on an empty selection returns true, so with no files selected both allFiles and
        // allArchives are true.
        boolean allFiles = Stream.of(files).allMatch(file -> !FileObjectUtils.isDirectory(file));
        boolean allArchives = Stream.of(files).allMatch(file -> FileObjectUtils.isZip(file));
        boolean enterprise = model.getApp().isPro();
        JPopupMenu popupMenu = new JPopupMenu();
        List<String> actions = new ArrayList<>();
        // For example, two plain files get the default action, but a file selected together with a
        // folder does not.
        if (files.length == 1 || allFiles) {
            actions.add(model.getParam("DefaultAction"));
        }
        if (allFiles && model.getSelectedFiles().length == 1 && SystemUtils.IS_OS_WINDOWS) {
            actions.add("OpenAs");
        }
        if (model.getSelectedFiles().length==1) {
            FileName selectedFileName = model.getSelectedFiles()[0].getName();
            FileName parentName = model.getLocation().getName();
            // This fires when the single selected file lies outside the current location, such as
            // a file listed from a subfolder.
            if (!parentName.equals(selectedFileName.getParent())) {
                actions.add("SelectInDirectory");
            }
        }
        actions.add("CopyFileNames");
        actions.add("CopyFilePaths");
        if (allArchives && enterprise) {
            actions.add("Unpack");
        }
        if (model.getSelectedFiles().length==1) {
            FileObject selectedFile = model.getSelectedFiles()[0];
            if (selectedFile instanceof ClusterFileObject) {
                actions.add("GoToClusterFile");
            }
        }
        // With several files selected, Pack is offered unless every file is already an archive,
        // and RenameFiles only in the pro edition; otherwise a single RenameFile entry is added.
        if (model.getSelectedFiles().length>1) {
            if (!allArchives) {
                actions.add("Pack");
            }
            if (enterprise) {
                actions.add("RenameFiles");
            }
        } else {
            actions.add("RenameFile");
        }
        for (String actionId: actions) {
            popupMenu.add(model.getActionContext().getAction(actionId));
        }
        // The run-targets submenu is added only when one file is selected and runTargetsMenu
        // returns a menu for it.
        if (files.length == 1 && FilePopupMenu.runTargetsMenu(model, files[0]) != null) {
            popupMenu.add(FilePopupMenu.runTargetsMenu(model, files[0]));
        }
        return popupMenu;
    }
}
