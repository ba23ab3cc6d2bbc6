/*
 * Shows a dialog where the user picks or types a tab name and writes one panel definition per
 * line, then inserts that tab into the model's Panel parameter node. Presets are kept in model
 * parameters named TabPreset.<name>. The combo lists user presets plus built-in ones whose text is
 * produced in presetContent, and saving or removing a preset updates both the parameters and the
 * combo. Validation errors are kept in the panel's Window.FormErrors client property and
 * recomputed on each edit. The widget fields exist only after perform has created them, and every
 * helper method relies on that.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.actions.QuickAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.model.VectorProperties;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jiconfont.icons.font_awesome.FontAwesomeSolid5;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

/** Action to add a new tab with panels.
 */
public final class AddTabAction extends DefaultAction {

    /**
     * The dialog widgets are rebuilt on every perform call and kept in fields, so the preset
     * buttons, the combo listener and the validation methods can read and update them while the
     * dialog is open.
     */
    private JPanel panel;
    private JComboBox<String> presetCombo;
    private AdvancedTextField tabNameField;
    private JTextArea panelsArea;

    public AddTabAction(Model model) {
        super(model, "AddTab");
    }

    @Override
    protected boolean perform(ActionEvent evt) throws Exception {
        panel = new JPanel(new MigLayout());
        panel.setName("AddTab");
        JLabel presetLabel = new JLabel(getModel().getRscString(panel, "Presets"));
        presetCombo = new JComboBox<>(presetNames());
        // Choosing a combo entry copies its name and its stored definition into the two fields;
        // the leading empty entry clears both, because presetContent returns an empty string for a
        // blank name.
        EventUtils.onSelect(presetCombo, value -> selectPreset((String)value));
        JLabel nameLabel = new JLabel(getModel().getRscString(panel, "TabName"));
        tabNameField = new AdvancedTextField(getModel(), "AddTabName");
        // The plus and minus buttons wrap savePreset and removePreset in quick actions, so presets
        // can be edited without closing the dialog.
        JButton addButton = new JButton(new QuickAction(getModel(), "AddTabPreset", this::savePreset));
        IconFontSwing.decorateButton(addButton, FontAwesomeSolid5.PLUS);
        JButton deleteButton = new JButton(new QuickAction(getModel(), "DeleteTabPreset", this::removePreset));
        IconFontSwing.decorateButton(deleteButton, FontAwesomeSolid5.MINUS);
        JComponent panelsSeparator = ComponentFactory.createSeparator(getModel().getRscString(panel, "Panels"));
        panelsArea = new JTextArea();

        // The first row holds the label and the combo; the second splits into label, name field
        // and the two buttons; the separator and the scrollable text area span the full width and
        // the area takes the remaining space.
        panel.add(presetLabel, "split 2");
        panel.add(presetCombo, "wrap");
        panel.add(nameLabel, "split 4");
        panel.add(tabNameField);
        panel.add(addButton);
        panel.add(deleteButton, "wrap");

        panel.add(panelsSeparator, "growx, pushx, span, wrap");
        panel.add(new JScrollPane(panelsArea), "grow, push, span, wrap");
        // Dialog validation
        panel.putClientProperty("Window.FormErrors", validateForm());
        // The initial error list is stored before these listeners exist, so the dialog starts in
        // the right state; after that every edit of either field recomputes the errors.
        TextComponentUtils.link(tabNameField, value -> updateFormErrors());
        TextComponentUtils.link(panelsArea, value -> updateFormErrors());
        // The tab is added only when the dialog reports it was confirmed, and the same boolean
        // becomes the action's result.
        boolean dialogShown = WindowUtils.showDialog(this, panel);
        if (dialogShown) {
            addTab();
        }
        return dialogShown;
    }

    /**
     * Stores the current panel text under TabPreset.<name>, asking before replacing an existing
     * non-empty value; returns false when a field is blank or the user declines the overwrite.
     */
    private boolean savePreset() {
        // Check name and panels areas are not empty
        if (StringUtils.isBlank(tabNameField.getText())) {
            JOptionPane.showMessageDialog(panel, getModel().getRscString(panel, "NoTabName"));
            return false;
        }
        if (StringUtils.isBlank(panelsArea.getText())) {
            JOptionPane.showMessageDialog(panel, getModel().getRscString(panel, "NoPanels"));
            return false;
        }
        String name = tabNameField.getText();
        String panels = panelsArea.getText();
        // Ask to overwrite if exists
        if (!getModel().getParam("TabPreset." + name).isEmpty()) {
            if (JOptionPane.showConfirmDialog(panel, getModel().getRscString(panel, "Overwrite")) != JOptionPane.YES_OPTION) {
                return false;
            }
        }
        getModel().setParam("TabPreset." + name, panels);
        // Update the preset combo
        if (((DefaultComboBoxModel<String>) presetCombo.getModel()).getIndexOf(name) < 0) {
            presetCombo.addItem(name);
        }
        presetCombo.setSelectedItem(name);
        return true;
    }

    /**
     * Built-in presets have their text in code, so they get the <removed> marker, which
     * presetContent treats as empty and presetNames then filters out; user presets have their
     * parameter set to null instead.
     */
    private boolean removePreset() {
        // Check name is not empty
        String name = tabNameField.getText();
        if (StringUtils.isBlank(name)) {
            JOptionPane.showMessageDialog(panel, getModel().getRscString(panel, "NoTabName"));
            return false;
        }
        // Check a preset exists for that name
        if (StringUtils.isBlank(presetContent(name))) {
            JOptionPane.showMessageDialog(panel, getModel().getRscString(panel, "NoPreset"));
            return false;
        }
        // If built-in then set a special tag, otherwise remove
        getModel().setParam("TabPreset." + name, builtInPresets().contains(name) ? "<removed>" : null);
        presetCombo.removeItem(name);
        return true;
    }

    private void selectPreset(String name) {
        tabNameField.setText(name);
        String panelsDef = presetContent(name);
        panelsArea.setText(panelsDef);
    }

    /**
     * Builds a node named after the trimmed tab name, with one element per line of the trimmed
     * panel text, and inserts it into the Panel parameter node right after the currently selected
     * tab.
     */
    private void addTab() {
        String name = tabNameField.getText().trim();
        String panelsDef = panelsArea.getText().trim();
        String[] defs = panelsDef.split("\\n");
        int tabIndex = PanelLayout.forModel(getModel()).getSelectedIndex2();
        Node panelNode = getModel().getParamNode("Panel", true);
        Node node = new Node(name);
        for (String panel : defs) {
            // The value between Location= and the following comma is resolved against the model
            // and replaced by the encoded URI of the resulting file, so a placeholder such as
            // <home> in a preset is stored as a concrete location.
            String panelDef = StringUtils.replaceInside(panel, "Location=", ",", loc -> {
                FileObject resolvedFile = VfsFileManager.resolveLocation(loc, getModel());
                return FileObjectNames.getEncodedUri(resolvedFile);
            });
            node.addElement(panelDef);
        }
        // With the selected tab at index 0, the new node goes to index 1 and SelectedTab is set to
        // "1"; the Panel node is written back after SelectedTab is set.
        panelNode.addNode(node, tabIndex + 1);
        // Select new tab
        getModel().setParam("SelectedTab", (tabIndex + 1) + "");
        getModel().setParamNode(panelNode, true);
    }

    private void updateFormErrors() {
        // Check if name already exists or name/panels are empty
        List<String> errors = validateForm();
        boolean valid = errors.isEmpty();
        // A null client property means the form has no errors; the ValidForm event passes !valid
        // as the old value, so the new validity is always reported as a change.
        panel.putClientProperty("Window.FormErrors", valid ? null : errors);
        panel.firePropertyChange("Window.ValidForm", !valid, valid);
    }

    /**
     * Collects localized messages for a blank name, blank panel text, and a trimmed name already
     * used by a child of the Panel parameter node; an empty list means the form may be submitted.
     */
    private List<String> validateForm() {
        List<String> errors = new ArrayList<>();
        if (StringUtils.isBlank(tabNameField.getText())) {
            errors.add(getModel().getRscString(panel, "NoTabName"));
        }
        if (StringUtils.isBlank(panelsArea.getText())) {
            errors.add(getModel().getRscString(panel, "NoPanels"));
        }
        Node tabPanelNode = getModel().getParamNode("Panel", true);
        if (tabPanelNode.findNode(tabNameField.getText().trim()).isPresent()) {
            errors.add(getModel().getRscString(panel, "ExistingTabName"));
        }
        return errors;
    }

    /**
     * Builds the combo entries: an empty first entry, every settings key with the TabPreset.
     * prefix stripped, then the built-in names; any non-empty name whose presetContent is blank,
     * such as a removed preset, is dropped.
     */
    private String[] presetNames() {
        List panels = new ArrayList();
        // Empty preset for no selection
        panels.add("");
        // User presets
        VectorProperties settings = getModel().getSettings();
        for (String name : (Set<String>) (Set) settings.keySet()) {
            if (name.startsWith("TabPreset.")) {
                panels.add(name.substring("TabPreset.".length()));
            }
        }
        // Built-in presets
        panels.addAll(builtInPresets());
        // Check if presets (and removed) are not empty
        Iterator iter = panels.iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            String presetContent = presetContent(name);
            if (StringUtils.isBlank(presetContent) && (!name.isEmpty())) {
                iter.remove();
            }
        }
        return (String[]) panels.toArray(String[]::new);
    }

    /**
     * The three fixed presets are always offered; 3 Shells is added only when both the Powershell
     * and Gitbash panel types are available.
     */
    private List<String> builtInPresets() {
        List presets = new ArrayList();
        presets.addAll(List.of("Dual Tables", "Explorer", "Shell and Tables"));
        // Add 3 Shells if the Powershell and Gitbash panels are available
        List<String> plugins = PanelLayout.forModel(getModel()).getAvailablePanelTypes();
        if (plugins.containsAll(List.of("Powershell", "Gitbash"))) {
            presets.add("3 Shells");
        }
        return presets;
    }

    /**
     * Returns the stored definition, or an empty string for a blank name or the <removed> marker.
     * For the four built-in names the stored text is replaced by the definition written here,
     * which is why the marker is checked before that replacement.
     */
    private String presetContent(String name) {
        if (StringUtils.isBlank(name)) {
            return "";
        }
        String content = getModel().getParam("TabPreset." + name);
        if (content.equals("<removed>")) {
            return "";
        }
        if (name.equals("Dual Tables")) {
            content = "DirectoryTable Location=<selected.file>,SplitPos=0.5\n"
                    + "DirectoryTable Location=<selected.file>,SortedColumn=-4";
        }
        if (name.equals("Explorer")) {
            content = "DirectoryTree Location=<home>,UseLocationAsRoot=false,NotFocusable=true,SplitPos=0.25\n"
                    + "DirectoryTable Location=<home>";
        }
        if (name.equals("Shell and Tables")) {
            // The edition's command line: CommandLinePro, in the free edition CommandLine.
            content = (getModel().getApp().isPro() ? "CommandLinePro" : "CommandLine") + " Location=<current.location>,SplitVertical=true,SplitPos=0.5\n"
                    + "DirectoryTable Location=<current.location>\n"
                    + "DirectoryTable Location=<current.location>";
        }
        if (name.equals("3 Shells")) {
            content = "CommandLinePro Location=<current.location>,SplitVertical=true,SplitPos=0.3\n"
                    + "Powershell Location=<current.location>,SplitVertical=true,SplitPos=0.5\n"
                    + "Gitbash Location=<current.location>";
        }
        return content;
    }
}
