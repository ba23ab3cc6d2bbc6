/*
 * Shows a list of shell commands in an internal frame over the owning ShellPanel, where a
 * double-click replaces the panel's current input line with the chosen entry. The list model is
 * either passed in (ShellPanel passes its execution history) or, when null, built from the
 * comma-separated FavoritesCommands parameter. The frame is created on the first perform and only
 * shown again on later calls.
 */
package com.quabelix.antcommander.plugins.shells;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.dialogs.DialogUtils2;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

public final class FavoritesAction extends DefaultAction {

    private JInternalFrame frame;
    private DefaultListModel favoritesModel;
    private JList favoritesList;

    public FavoritesAction(Model model, String resourceKey, DefaultListModel favoritesModel) {
        super(model, resourceKey);
        ActionUtils.setPanelClass(this, ShellPanel.class);
        // A null model means favorites: the parameter is read once here, so later changes to it
        // are not picked up by this instance.
        if (favoritesModel == null) {
            Vector favorites = StringUtils.toVector(
                    getModel().getParam(ShellPanel.FAVORITES_COMMANDS), ",");
            this.favoritesModel = new DefaultListModel();
            for (Object element : CollectionUtils.toIterable(favorites.elements())) {
                this.favoritesModel.addElement(element);
            }
        } else {
            this.favoritesModel = favoritesModel;
        }
    }

    @Override
    protected final boolean perform(ActionEvent ae) throws Exception {
        // The frame, list and double-click handler are built only once, so the ShellPanel captured
        // below stays the one found on the first call.
        if (frame == null) {
            favoritesList = new JList();
            favoritesList.setModel(favoritesModel);
            favoritesList.setRequestFocusEnabled(false);
            favoritesList.setFocusable(false);
            ShellPanel shellPanel = (ShellPanel) ActionUtils.getActionPanel(this);
            EventUtils.onDoubleClick(favoritesList, me2 -> {
                // Passing true replaces the console's last line rather than appending after it.
                shellPanel.appendText((String) favoritesList.getSelectedValue(), true);
            });
            JScrollPane scrollPane = new JScrollPane(favoritesList);
            scrollPane.putClientProperty("Window.Transparency", 80);
            frame = DialogUtils2.showInternalFrame(scrollPane, shellPanel);
        } else {
            frame.setVisible(true);
        }
        return true;
    }
}
