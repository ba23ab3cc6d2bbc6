/*
 * Lets the user edit the ordered list of entries in the "QuickToolBarActions" parameter node,
 * which the quick toolbar reads to build its buttons. The inner panel loads the stored entries
 * into an editable list. Adding or changing an entry opens an ActionChooser limited to categorized
 * actions. Only when the dialog is confirmed does perform build a new node from the list values
 * and store it with setParamNode.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.IconProvider;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.ActionChooser;
import com.quabelix.ui.components.AdvancedList;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

public final class QuickToolBarEditorAction extends DefaultAction {

    public QuickToolBarEditorAction(Model model) {
        super(model, "QuickToolBarEditor");
    }

    @Override
    protected boolean perform(ActionEvent ae) throws Exception {
        QuickToolBarEditorPanel editorPanel = new QuickToolBarEditorPanel();
        // On cancel, the stored node is left untouched and the action returns false.
        boolean ok = WindowUtils.showDialog(this, editorPanel);
        if (ok) {
            List<String> listValues = editorPanel.getActionNames();
            // The new node uses the same name the panel read from, and it holds the list values in
            // their displayed order.
            Node panelTypeNode = new Node("QuickToolBarActions");
            listValues.forEach(value -> panelTypeNode.addElement(value));
            getModel().setParamNode(panelTypeNode, true);
        }
        return ok;
    }

    final class QuickToolBarEditorPanel extends JPanel {

        private AdvancedList<String> list = new AdvancedList<>();

        public QuickToolBarEditorPanel() {
            setName("QuickToolBarEditor");
            setLayout(new MigLayout("fill"));
            Node panelTypeNode = getOuter().getModel().getParamNode("QuickToolBarActions", true);
            // Each stored element is a string: either an action key or a file path.
            panelTypeNode.forEachElement(element -> list.getListModel().addElement((String) element));
            list.setCellRenderer(new DefaultListCellRenderer() {

                @Override
                public final Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    String resource = (String) value;
                    Action action = getOuterEditor().getModel().getActionContext().getAction(resource);
                    if (action != null) { // action name defined
                        setText((String) action.getValue(Action.NAME));
                        setIcon((Icon) action.getValue(Action.SMALL_ICON));
                    } else if (new File(resource).exists()) {
                        FileObject file = VfsFileManager.toFileObject(new File(resource));
                        setText(file.getName().getBaseName());
                        setIcon(IconProvider.getInstance().loadIcon(file));
                    }
                    return this;
                }
            });
            // Returning null when the chooser is cancelled leaves the list unchanged. On OK, the
            // selected action's "Default" value is the string that gets stored, and the renderer
            // and toolbar later pass such strings to getAction.
            list.enableEditing((isNew, oldElement) -> {
                // Called for new items and items changed
                ActionChooser chooser = new ActionChooser(getModel());
                chooser.setActionFilter(action -> {
                    // Actions without a "Category" value are never offered.
                    if (action.getValue("Category") != null) { // do not allow non categorized actions
                        return true;
                    }
                    return false;
                });
                chooser.initUI();
                // The chooser dialog is parented to the enclosing editor action.
                boolean ok = WindowUtils.showDialog(getOuterEditor(), chooser); // parent
                return ok ? (String) chooser.getSelectedAction().getValue("Default") : null;
            });
            // The list panel is added with "grow, push" so that it takes all the space in the fill
            // layout.
            add(list.createListPanel(getOuter().getModel().getRscString("QuickToolBarEditor.SelectAction.text")), "grow, push, wrap");
        }

        final List<String> getActionNames() {
            return list.getValues();
        }

        /**
         * getOuter and getOuterEditor both return the same enclosing action instance.
         */
        private QuickToolBarEditorAction getOuter() {
            return QuickToolBarEditorAction.this;
        }

        final QuickToolBarEditorAction getOuterEditor() {
            return QuickToolBarEditorAction.this;
        }
    }
}
