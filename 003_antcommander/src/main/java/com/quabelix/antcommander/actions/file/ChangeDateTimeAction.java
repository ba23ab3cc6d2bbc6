/*
 * Sets the last-modified time of every selected file to one date and time entered in a dialog.
 * perform prefills the dialog from the first selected file's timestamp, converts the confirmed
 * value to epoch time and stores it on the queue as "NewTimestamp". archiveEntry applies that
 * stored value to each file, and finish refreshes the panel so the new dates are displayed.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.DateUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;

/**
 * Change date and time of selected files
 *
 */
public final class ChangeDateTimeAction extends FileAction {

    public ChangeDateTimeAction(Model model) {
        super(model, "ChangeDateTime", ActionTarget.SELECTION, ActionTarget.CREATE_FILE);
    }

    @Override
    protected boolean perform(ActionEvent e) throws Exception {
        if (!checkDirectoryWritable()) {
            return false;
        }
        // Only the first selected file seeds the dialog; a null result means the dialog was
        // cancelled or its fields did not parse.
        LocalDateTime dateTime = readDateTime(ActionUtils.getSelectedFiles(getModel())[0]);
        if (dateTime == null) {
            return false;
        }
        FileQueue fileQueue = new FileQueue();
        fileQueue.setSource(getTargetFile());
        fileQueue.setTarget(getTargetFile());
        fileQueue.addFiles(true, ActionUtils.getSelectedFiles(getModel()));
        // One shared timestamp for all files, passed to archiveEntry through a queue property.
        fileQueue.setProperty("NewTimestamp", DateUtils.toEpoch(dateTime));
        return execute(fileQueue);
    }

    private LocalDateTime readDateTime(FileObject file) {
        // The current time is the fallback when the file's timestamp cannot be read, so the fields
        // are always prefilled.
        LocalDateTime now = LocalDateTime.now();
        try {
            long timestamp = FileObjectUtils2.getLastModifiedTime(file);
            now = DateUtils.toDateTime(timestamp);
        } catch (IOException e) {
            LogManager.logError(e);
        }
        // Create dialog form to fill in requirements
        JPanel paramPanel = new JPanel(new MigLayout());
        JLabel dateLabel = new JLabel(getText("Date"));
        AdvancedTextField dateField = new AdvancedTextField(getModel(), "ChangeDateTimeDate");
        dateField.setText(DateUtils.SHORT_DATE_FORMATTER.format(now));
        JLabel timeLabel = new JLabel(getText("Time"));
        AdvancedTextField timeField = new AdvancedTextField(getModel(), "ChangeDateTimeTime");
        timeField.setText(DateUtils.SHORT_TIME_FORMATTER.format(now));
        // Both fields revalidate on every edit because a valid value needs both the date and the
        // time to parse.
        TextComponentUtils.link(dateField, s -> validateInput(paramPanel, dateField, timeField));
        TextComponentUtils.link(timeField, s -> validateInput(paramPanel, dateField, timeField));

        // Assemble UI
        paramPanel.add(dateLabel);
        paramPanel.add(dateField, "wrap");
        paramPanel.add(timeLabel);
        paramPanel.add(timeField, "wrap");

        if (!WindowUtils.showDialog(this, paramPanel)) {
            return null;
        }

        // The fields are parsed again after confirmation; null here makes perform stop without
        // queueing anything.
        return parseDateTime(dateField, timeField);
    }

    private void validateInput(JPanel panel, JTextField dateField, JTextField timeField) {
        boolean valid = parseDateTime(dateField, timeField) != null;
        panel.putClientProperty("Window.FormErrors", valid ? null : List.of(getText("InvalidDateTime")));
        // The opposite old value makes sure the validity change is always fired.
        panel.firePropertyChange("Window.ValidForm", !valid, valid);
    }

    /**
     * Uses the same short formatters that prefilled the fields, so untouched values parse back;
     * surrounding spaces are trimmed and any parse error yields null.
     */
    private static LocalDateTime parseDateTime(JTextField dateField, JTextField timeField) {
        try {
            LocalDate date = LocalDate.parse(dateField.getText().trim(), DateUtils.SHORT_DATE_FORMATTER);
            LocalTime time = LocalTime.parse(timeField.getText().trim(), DateUtils.SHORT_TIME_FORMATTER);
            return date.atTime(time);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    @Override
    public boolean archiveEntry(FileObject file, FileQueue queue) throws IOException {
        // Unboxes the epoch value that perform stored.
        long lastModifiedTime = (Long) queue.getProperty("NewTimestamp");
        // try-with-resources closes the file content right after the time is set.
        try (FileContent content = file.getContent()) {
            content.setLastModifiedTime(lastModifiedTime);
        }
        // Caches are cleared so later reads show the new time rather than a cached one.
        FileObjectUtils.clearCaches(file);
        return true;
    }

    @Override
    public void finish(FileQueue queue) {
        super.finish(queue);

        // Refresh to display latest date
        ActionUtils.refreshPanel(ActionUtils.getActionPanel(this));
    }
}
