/*
 * Replaces text in the selected files in place, either literally or by regular expression. perform
 * shows a find/replace dialog whose fields and toggle are mirrored live into action values, then
 * copies those values into queue properties and executes the queue with the source as target. For
 * each queued file, archiveEntry skips files whose registered format is not text. replaceRecursive
 * then descends into cluster files, detects each file's charset, applies the replacement and
 * writes back only when the content changed.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.antcommander.file.FileFormat;
import com.quabelix.antcommander.file.FileFormatRegistry;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.file.cluster.ClusterFileObject;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.ui.components.TextComponentUtils;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Replace text in files.
 */
public final class ReplaceInFilesAction extends FileAction {

    public ReplaceInFilesAction(Model model) {
        super(model, "Replace", ActionTarget.SELECTION);
    }

    protected boolean perform(ActionEvent e) throws Exception {
        if (!checkDirectoryWritable()) {
            return false;
        }
        JPanel replacePanel = new JPanel(new MigLayout());
        replacePanel.setName("FindReplaceInFiles");
        replacePanel.putClientProperty("Window.Title", "Replace in files");
        JLabel findLabel = new JLabel("Find");
        AdvancedTextField findField = new AdvancedTextField(getModel(), "ReplaceInFilesFind");
        findField.enableBookmarkAndHistory();
        findField.setUseLastValue(true);
        findField.selectAll();
        JLabel replaceLabel = new JLabel("Replace with");
        AdvancedTextField replaceField = new AdvancedTextField(getModel(), "ReplaceInFilesReplace");
        replaceField.enableBookmarkAndHistory();
        TextComponentUtils.acceptOnEnter(replaceField, replacePanel);
        JToggleButton regexButton = new JToggleButton("Reg Exp");
        JButton helpButton = new JButton("Help");
        findField.setNextFocusableComponent(replaceField);
        // Each control's current value is stored as an action value first, and the link keeps it
        // updated on every edit, so the values read after the dialog closes reflect the final
        // input.
        putValue("Find", findField.getText());
        TextComponentUtils.link(findField, value -> putValue("Find", value));
        putValue("Replace", replaceField.getText());
        TextComponentUtils.link(replaceField, value -> putValue("Replace", value));
        putValue("RegExp", regexButton.isSelected());
        regexButton.addActionListener(f -> putValue("RegExp", regexButton.isSelected()));
        helpButton.addActionListener(f -> DesktopUtils.browse("https://docs.example/replace-text-in-files.html"));
        replacePanel.add(findLabel);
        replacePanel.add(findField, "pushx, growx");
        replacePanel.add(regexButton);
        replacePanel.add(helpButton, "wrap");
        replacePanel.add(replaceLabel);
        replacePanel.add(replaceField, "pushx, growx");
        WindowUtils.showDialog(this, replacePanel);
        // A run needs an approved dialog and a non-null, non-empty find text; replaceLiteral
        // relies on find not being empty.
        boolean approved = WindowUtils.isApproved(replacePanel) && !"".equals(getValue("Find"));
        if (approved && getValue("Find") != null && !((String) getValue("Find")).isEmpty()) {
            FileQueue fileQueue = createRequest();
            // Target equals source, so each file is rewritten where it is.
            fileQueue.setTarget(fileQueue.getSource());
            fileQueue.setProperty("Find", getValue("Find"));
            fileQueue.setProperty("Replace", getValue("Replace"));
            fileQueue.setProperty("RegExp", getValue("RegExp"));
            return execute(fileQueue);
        } else {
            return false;
        }
    }

    @Override
    public boolean archiveEntry(FileObject file, FileQueue fileQueue) throws IOException {
        FileFormat format = FileFormatRegistry.getInstance().getFormat(file);
        // Files without a registered format, or whose format is not text, are left untouched and
        // count as unchanged.
        if (format == null || !format.getText()) {
            return false;
        }
        return replaceRecursive(file, (String) fileQueue.getProperty("Find"), (String) fileQueue.getProperty("Replace"), (Boolean) fileQueue.getProperty("RegExp"));
    }

    private boolean replaceRecursive(FileObject file, String find, String replace, boolean regex) throws IOException {
        if (file instanceof ClusterFileObject) {
            List<FileObject> files = ((ClusterFileObject) file).getExistingFiles();
            boolean result = false;
            for (FileObject subfile : files) {
                // The non-short-circuit |= visits every part, and the cluster counts as changed if
                // any part changed.
                result |= replaceRecursive(subfile, find, replace, regex);
            }
            return result;
        } else if (!file.isWriteable()) {
            return false;
        }
        // Content is decoded in the file's detected encoding and written back in it. UTF-8 stands
        // for none detected and for US-ASCII, a subset of it that could not hold every replacement.
        byte[] bytes = FileObjectUtils2.readBytes(file);
        String encoding = UniversalDetector.detectCharset(new ByteArrayInputStream(bytes));
        Charset charset = encoding == null || encoding.equals("US-ASCII") ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        String content = new String(bytes, charset);
        String newContent = regex ? replaceRegex(content, find, replace) : replaceLiteral(content, find, replace);
        // Identical content means nothing matched, so nothing is written and the file counts as
        // unchanged.
        if (newContent.equals(content)) {
            return false;
        }
        VfsFileManager.writeBytes(file, newContent.getBytes(charset));
        return true;
    }

    /**
     * Scans left to right and resumes after each inserted replacement, so replacement text is
     * never searched again. Example: content aaa, find a, replace aa gives matches at 0, 2 and 4
     * and the result aaaaaa, after which indexOf from 6 returns -1. find must not be empty, which
     * perform ensures.
     */
    private static String replaceLiteral(String content, String find, String replace) {
        StringBuilder builder = new StringBuilder(content);
        int index = builder.indexOf(find);
        if (index == -1) {
            return content;
        }
        do {
            builder.replace(index, index + find.length(), replace);
            index = builder.indexOf(find, index + replace.length());
        } while (index >= 0);
        return builder.toString();
    }

    /**
     * Turns the typed two-character sequences backslash-n, backslash-r and backslash-t in the
     * replacement into newline, carriage return and tab. Matcher.replaceAll still treats $ group
     * references and remaining backslashes specially, so the typed text $1\n with find (\w+)@
     * keeps each captured word followed by a line break.
     */
    private static String replaceRegex(String content, String find, String replace) {
        Pattern pattern = Pattern.compile(find);
        String replaceFormatted = replace.replaceAll("\\\\n", "\n");
        replaceFormatted = replaceFormatted.replaceAll("\\\\r", "\r");
        replaceFormatted = replaceFormatted.replaceAll("\\\\t", "\t");
        Matcher matcher = pattern.matcher(content);
        String result = matcher.replaceAll(replaceFormatted);
        return result;
    }
}
