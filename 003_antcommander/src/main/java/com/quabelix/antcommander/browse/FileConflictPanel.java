/*
 * Builds the choice shown for a conflict between localFile (possibly null) and remoteFile;
 * remoteFile's name and parent decide the target. Names, dates and sizes of both files are read
 * once in the constructor. The three toggle buttons only write into nameField, and a listener on
 * nameField keeps the buttons' selection in step with its text. getTargetFile() turns that text
 * into the result, so the text alone carries the decision, and showConflictDialog() shows the
 * panel and returns that result.
 */
package com.quabelix.antcommander.browse;

import com.quabelix.actions.ActionFunction;
import com.quabelix.actions.QuickAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.plugins.IconProvider;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.TextComponentUtils;

import java.io.IOException;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import jiconfont.IconCode;
import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;
import jiconfont.swing.IconFontSwing;
import jiconfont.swing.Theme;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

/**
 * Panel displaying the choices for resolving a file conflict.
 * Contains dates and sizes of both files, as well as the name of the file to use.
 */
public final class FileConflictPanel extends JPanel {

    private Model model;
    private FileObject localFile;
    private FileObject remoteFile;
    /**
     * These hold milliseconds and bytes read in the constructor; they stay 0 when localFile is
     * null or a read fails.
     */
    private long localModified;
    private long remoteModified;
    private long localSize;
    private long remoteSize;
    private String localName;
    private String remoteName;
    private JTextField nameField;
    private JToggleButton replaceButton;
    private JToggleButton skipButton;
    private JToggleButton renameButton;

    public FileConflictPanel(Model model, FileObject localFile, FileObject remoteFile) {
        this.model = model;
        this.localFile = localFile;
        this.remoteFile = remoteFile;
        // With no local file, the remote base name is shown on the left as well.
        this.localName = this.localFile != null ? FileObjectNames.getDecodedBaseName(this.localFile) : FileObjectNames.getDecodedBaseName(this.remoteFile);
        this.remoteName = FileObjectNames.getDecodedBaseName(this.remoteFile);
        if (this.localFile != null) {
            try (FileContent content = this.localFile.getContent()) {
                localModified = content.getLastModifiedTime();
                localSize = content.getSize();
            } catch (FileSystemException e) {
                LogManager.logError(e);
            }
        }
        // remoteFile is used without a null check, so it must be set.
        try (FileContent content = this.remoteFile.getContent()) {
            remoteModified = content.getLastModifiedTime();
            remoteSize = content.getSize();
        } catch (FileSystemException e) {
            LogManager.logError(e);
        }

        setName("FileConflictPanel");
        JLabel localNameLabel = new JLabel(localName);
        IconProvider.getInstance(true).assignIconToLabel(localFile, localNameLabel);
        if (localFile != null) {
            localNameLabel.setToolTipText(FileObjectNames.getDisplayName(localFile));
        }
        String localDate = FileObjectUtils.dateTimeFormatter.format(FileObjectUtils.readLastModified(localFile));
        JLabel localDateLabel = new JLabel(localDate);
        String localSizeStr = FileObjectUtils.formatSize(FileObjectUtils.getSize2(localFile));
        JLabel localSizeLabel = new JLabel(localSizeStr);
        // The field starts on the remote name, which means replace. Its width is the local name's
        // length, capped at 20 columns.
        nameField = new JTextField(remoteName, Math.min(localName.length(), 20));
        String remoteDate = FileObjectUtils.dateTimeFormatter.format(FileObjectUtils.readLastModified(remoteFile));
        JLabel remoteDateLabel = new JLabel(remoteDate);
        String remoteSizeStr = FileObjectUtils.formatSize(FileObjectUtils.getFileSize(remoteFile));
        JLabel remoteSizeLabel = new JLabel(remoteSizeStr);
        JLabel arrowLabel = new JLabel(IconFontSwing.buildIcon(GoogleMaterialDesignIcons.ARROW_FORWARD));
        this.replaceButton = createOptionButton("ConflictReplaceFile", this::replaceFile, GoogleMaterialDesignIcons.SWAP_HORIZ);
        replaceButton.setSelected(true);
        this.skipButton = createOptionButton("ConflictSkipFile", this::skipFile, GoogleMaterialDesignIcons.HIGHLIGHT_OFF);
        this.renameButton = createOptionButton("ConflictRenameFile", this::renameFile, GoogleMaterialDesignIcons.EDIT);
        
        // The files count as the same when their FileNames are equal, or when size and millisecond
        // time both match. In that case replace is disabled and skip is preselected.
        boolean sameFile = localFile != null && (localFile.getName().equals(remoteFile.getName()) || 
                localSize == remoteSize && localModified == remoteModified);
        if (sameFile) {
            // Same file: skip rather than replace
            skipButton.setSelected(true);
            replaceButton.setEnabled(false);
            replaceButton.setToolTipText(model.getRscString("ConflictSameFile"));
        }
        // Mirrors the text into the buttons: the remote name selects replace (and also skip for a
        // same-file conflict), an empty text selects skip, and any other name selects rename. The
        // buttons are in no ButtonGroup, so this listener is what keeps them consistent.
        TextComponentUtils.link(nameField, text -> {
            replaceButton.setSelected(text.equals(remoteName));
            skipButton.setSelected(text.isEmpty() || sameFile && text.equals(remoteName));
            renameButton.setSelected(!text.isEmpty() && !text.equals(remoteName));
        });
        // Enter accepts the dialog: the accepted flag is set on this panel, and on its parent if
        // that is a JComponent, before the window closes.
        nameField.addActionListener(e -> {
            // Allow to validate with Enter
            putClientProperty("Window.Accepted", Boolean.TRUE);
            if (getParent() instanceof JComponent) {
                ((JComponent) getParent()).putClientProperty("Window.Accepted", Boolean.TRUE);
            }
            WindowUtils.closeWindow(FileConflictPanel.this);
        });

        // The second and third rows put an empty label under the arrow so the remote date and size
        // line up under the name field.
        setLayout(new MigLayout("insets n 0 0 0"));
        add(localNameLabel);
        add(arrowLabel);
        add(nameField, "wmin 20, pushx, growx");
        add(replaceButton);
        add(skipButton);
        add(renameButton, "wrap");
        add(localDateLabel);
        add(new JLabel());
        add(remoteDateLabel, "wrap");
        add(localSizeLabel);
        add(new JLabel());
        add(remoteSizeLabel, "wrap");
        if (remoteModified > localModified) {
            add(new JLabel(model.getRscString("ConflictMoreRecentFile")), "span");
        }
    }

    /**
     * The label and handler come from a QuickAction keyed by actionName. The tooltip repeats the
     * action's name, and the icon is 16 points in the button's text colour.
     */
    private JToggleButton createOptionButton(String actionName, ActionFunction actionFunction, IconCode fontAwesomeIcon) {
        QuickAction action = new QuickAction(model, actionName, actionFunction);
        JToggleButton button = new JToggleButton(action);
        IconFontSwing.decorateButton(button, fontAwesomeIcon, Theme.buildTheme(16f, button.getForeground()));
        button.setToolTipText((String) action.getValue(Action.NAME));
        return button;
    }

    final boolean replaceFile() {
        nameField.setText(FileObjectNames.getDecodedBaseName(remoteFile)); // By default we use the same name
        return true;
    }

    /**
     * A newer local file replaces; an equal or older one is skipped. With no local file there is
     * nothing to compare, so it replaces. For example, local at 12:00:01 and remote at 12:00:00
     * give replace.
     */
    final boolean applyDefault() {
        if (localFile == null) {
            replaceFile();
        } else if (localModified > remoteModified) {
            replaceFile();
        } else {
            skipFile();
        }
        return true;
    }

    /**
     * An empty name makes getTargetFile() return null, the skip result.
     */
    final boolean skipFile() {
        nameField.setText("");
        return true;
    }

    /**
     * Proposes a free name next to remoteFile and selects it, so typing overwrites it.
     */
    final boolean renameFile() {
        String newName = FileObjectNames.getDecodedBaseName(FileObjectNames.findUniqueFile(remoteFile));
        nameField.setText(newName);
        nameField.requestFocus();
        nameField.selectAll();
        return true;
    }
    
    /**
     * Works like renameFile() but also avoids the names in filesSelected, so files renamed
     * together do not get the same new name. It returns the chosen name.
     */
    final FileName chooseName(List<FileName> filesSelected) {
        FileObject newFile = FileObjectNames.findUniqueFileExcluding(remoteFile, filesSelected);
        String newName = FileObjectNames.getDecodedBaseName(newFile);
        nameField.setText(newName);
        return newFile.getName();
    }

    public final FileObject getLocalFile() {
        return localFile;
    }

    public final FileObject getRemoteFile() {
        return remoteFile;
    }

    /**
     * Unlike the constructor's sameFile test, this ignores names and compares only time and size.
     * If both content reads failed, all four values are 0 and it returns true.
     */
    public final boolean isSameFile() {
        if (localFile == null) {
            return false;
        }
        try {
            if (localModified != remoteModified) {
                return false;
            }
            if (localSize != remoteSize) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            // ignore
        }
        return false;
    }

    /**
     * Whitespace-only text counts as skip. The unchanged remote name returns remoteFile itself;
     * any other name resolves beside it in the same parent. A resolution error is logged and also
     * returns null.
     */
    public final FileObject getTargetFile() {
        String newName = nameField.getText().trim();
        if (newName.isEmpty()) {
            return null;
        }
        if (newName.equals(FileObjectNames.getDecodedBaseName(remoteFile))) {
            return remoteFile;
        }
        try {
            return remoteFile.getParent().resolveFile(newName);
        } catch (IOException ex) {
            LogManager.logError(ex);
        }
        return null;
    }

    /**
     * Returns the file that has been chosen to be copied or null if the user has cancelled or has chosen to skip this file.
     */
    public static FileObject showConflictDialog(Model model, FileObject localFile, FileObject remoteFile) {
        FileConflictPanel panel = new FileConflictPanel(model, localFile, remoteFile);
        if (!WindowUtils.showDialog(model, panel)) {
            return null;
        }
        return panel.getTargetFile();
    }
}
