/*
 * Builds the report shown after a cleanup. A bordered content panel stacks a header, a cup icon,
 * the deleted file count, the freed size and a website link. Below it sit an italic tag line and a
 * copy button. The constructor formats everything once, so the panel is a fixed snapshot of the
 * numbers passed in. The button's action calls copyDetails, which puts only the content panel on
 * the clipboard.
 */
package com.quabelix.antcommander.m2repocleaner;

import com.quabelix.actions.QuickAction;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.FontUtils;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.LinkButton;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Show how much space has been cleared after old files have been deleted.
 */
public final class ClearedSpacePanel extends JPanel {
    private Model model;
    private int fileCount;
    private String sizeText;
    private JPanel contentPanel;

    /**
     * Creates a new ClearedSpacePanel instance.
     *
     * @param model    the application UI model
     * @param fileCount number of deleted files
     * @param bytesDeleted number of bytes deleted
     */
    public ClearedSpacePanel(Model model, int fileCount, long bytesDeleted) {
        this.model = model;
        this.fileCount = fileCount;
        // The byte count is turned into display text once here, and the raw long is not kept.
        this.sizeText = RepoFileUtils.formatBytes(bytesDeleted);
        setName("ShowClearedSpacePanel");
        // flowy stacks each added component vertically, one per row, and fill lets them take the
        // panel's space.
        contentPanel = new JPanel(new MigLayout("flowy, fill"));
        JPanel header = ComponentFactory.createHeader(model.getRscString("Application.FullName"), model.getRscString("Application.Description"));
        // The icon is looked up relative to this class's package through getResource.
        JLabel label1 = new JLabel(new ImageIcon(getClass().getResource("resources/cup-small.png")));
        label1.setHorizontalAlignment(SwingConstants.CENTER);
        JLabel label2 = new JLabel(this.fileCount + " files deleted from Maven cache");
        label2.setHorizontalTextPosition(SwingConstants.CENTER);
        FontUtils.resizeFont(label2, 1.5f);
        JLabel label3 = new JLabel(this.sizeText + " cleaned up");
        label3.setHorizontalTextPosition(SwingConstants.CENTER);
        FontUtils.resizeFont(label3, 2f);
        String url = model.getRscString("Application.Website");
        LinkButton linkButton = new LinkButton(model.getActionContext().getBrowseAction(url, url));
        contentPanel.add(header, "growx, pushx");
        contentPanel.add(label1, "alignx 0.5al");
        contentPanel.add(label2);
        contentPanel.add(label3);
        contentPanel.add(linkButton);
        contentPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createRaisedSoftBevelBorder(),
                BorderFactory.createEmptyBorder(2, 5, 2, 5)));

        JLabel tagsLabel = new JLabel(model.getRscString("ShowClearedSpacePanel.Hastag.text"));
        FontUtils.makeItalic(tagsLabel);
        // The action delegates to copyDetails, whose boolean result is always true.
        QuickAction copyAction = new QuickAction(model, "CopyToClipboard", () -> copyDetails());
        JButton copyButton = new JButton(copyAction);
        // Assemble the whole panel
        setLayout(new MigLayout());
        add(contentPanel, "grow, push, wrap");
        add(tagsLabel, "wrap");
        add(copyButton, "trailing, wrap");
        putClientProperty("Window.OKCancelButtons", Boolean.FALSE);
    }

    /** Copy the details of this panel to the clipboard. */
    final boolean copyDetails() {
        // Copies contentPanel alone, so the tag label and copy button added to the outer panel are
        // left out.
        TransferableUtils.copyToClipboard(contentPanel);
        return true;
    }

}
