/*
 * Shows a small undecorated popup toolbar whose buttons come from the entries of the
 * "QuickToolBarActions" parameter node, so the user can run one of those actions with a click or a
 * digit key. perform builds the inner toolbar and passes it to WindowUtils.showDialog with window
 * client properties. While the toolbar is displayed, it listens for "QuickToolBarActions" property
 * changes and rebuilds its buttons on each one. addNotify and removeNotify add and remove that
 * listener as the toolbar is shown and removed. Clicking an action button also closes the popup,
 * and the last button always opens the toolbar editor.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.WindowUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public final class QuickToolBarAction extends DefaultAction {

    public QuickToolBarAction(Model model) {
        super(model, "QuickToolBar");
    }

    @Override
    protected boolean perform(ActionEvent ae) throws Exception {
        // setUpToolBar must run before the dialog is shown, because it creates the buttons, the
        // change listener and the key handling.
        QuickToolBar toolBar = new QuickToolBar();
        toolBar.setUpToolBar();
        toolBar.putClientProperty("Window.RelativeComponent", ActionUtils.getActionPanel(this));
        toolBar.putClientProperty("Window.OKCancelButtons", Boolean.FALSE);
        toolBar.putClientProperty("Window.Pack", Boolean.TRUE);
        toolBar.putClientProperty("Window.Undecorated", Boolean.TRUE);
        toolBar.putClientProperty("Window.RememberPopupsPositionAndSize", Boolean.FALSE);
        WindowUtils.showDialog(this, toolBar);
        return true;
    }

    final class QuickToolBar extends JToolBar {

        /**
         * Captures the enclosing action so that the listener and the helper methods can reach the
         * model.
         */
        private QuickToolBarAction owner = QuickToolBarAction.this;

        /**
         * Kept in a field so that removeNotify removes the same listener instance that was added.
         */
        private PropertyChangeListener actionsListener;

        /**
         * True while the listener is registered, so that neither setUpToolBar nor addNotify adds
         * it a second time.
         */
        private boolean listening;

        public final void setUpToolBar() {
            setBorder(new TitledBorder(owner.getModel().getRscString("QuickToolBar.Title.text")));
            setBorderPainted(true);
            // The toolbar must be focusable so that its key listener receives the digit and E
            // keys.
            setFocusable(true);
            rebuildButtons();
            // removeAll also drops the separators and the edit button, so a full rebuild follows,
            // and the window is packed again to fit the new number of buttons.
            actionsListener = event -> {
                removeAll();
                rebuildButtons();
                doLayout();
                SwingUtilities.windowForComponent(QuickToolBar.this).pack();
            };
            owner.getModel().getChangeListener().addPropertyChangeListener("QuickToolBarActions", actionsListener);
            listening = true;
            addKeyListener(new KeyAdapter() {

                @Override
                public final void keyPressed(KeyEvent ke) {
                    int keyCode = ke.getKeyCode();
                    // Keys 1 to 9 map to child indices 0 to 8: for VK_3, VK_3 - VK_1 = 2, which is
                    // the third child. Separators count as children, so the key selects the n-th
                    // component of the toolbar.
                    if (keyCode >= KeyEvent.VK_1 && keyCode <= KeyEvent.VK_9) {
                        clickButton(keyCode - KeyEvent.VK_1);
                    }
                    if (keyCode >= KeyEvent.VK_NUMPAD1 && keyCode <= KeyEvent.VK_NUMPAD9) {
                        clickButton(keyCode - KeyEvent.VK_NUMPAD1);
                    }
                    // rebuildButtons always adds the edit button last, so E reaches it. The index
                    // is never negative, because that button is always present.
                    if (keyCode == KeyEvent.VK_E) {
                        int last = getComponentCount() - 1;
                        clickButton(last);
                    }
                }
            });
        }

        @Override
        public void addNotify() {
            super.addNotify();
            // Adds the listener again only after setUpToolBar has created it and a removeNotify
            // has cleared the flag. On the first display the flag is already set, so nothing is
            // added twice.
            if (actionsListener != null && !listening) {
                owner.getModel().getChangeListener().addPropertyChangeListener("QuickToolBarActions", actionsListener);
                listening = true;
            }
        }

        @Override
        public void removeNotify() {
            // Unregisters before the peer goes away, so that a closed popup no longer rebuilds its
            // buttons or packs a window.
            if (listening) {
                owner.getModel().getChangeListener().removePropertyChangeListener("QuickToolBarActions", actionsListener);
                listening = false;
            }
            super.removeNotify();
        }

        private void clickButton(int i) {
            // Indices past the last child are ignored, for example key 9 with five buttons.
            // Separators are not AbstractButtons, so selecting one does nothing.
            if (i >= getComponentCount()) {
                return;
            }
            Component c = getComponent(i);
            if (c instanceof AbstractButton) {
                ((AbstractButton) c).doClick();
            }
        }

        /**
         * Reads the parameter node and transforms each stored name into an Action with
         * resolveAction, where "|" entries become separator markers. It then adds one button per
         * action, followed by the edit button.
         */
        private void rebuildButtons() {
            // Resolve all actions
            Node parent = owner.getModel().getParamNode("QuickToolBarActions", true)
                    .transform(this::resolveAction);

            int i = 1;
            // The unchecked cast relies on transform having replaced each string sub-element with
            // the Action that resolveAction returned.
            for (Action action : (List<Action>) (List) parent.getSubElements()) {
                if ("|".equals(action.getValue(Action.NAME))) {
                    addSeparator();
                    continue;
                }
                JButton button = add(action);
                String actionName = (String) action.getValue(Action.NAME);
                // i counts only action buttons, not separators, so the first nine get a "[n]"
                // hint. The tenth and later buttons show the bare name, because no digit key is
                // shown for them.
                if (i < 10) {
                    button.setToolTipText(actionName + " [" + i + "]");
                } else {
                    button.setToolTipText(actionName);
                }
                // A button is disabled when its action is disabled, or when the action is tied to
                // a panel class that the active panel does not match.
                button.setEnabled(!action.isEnabled() ? false
                        : actionContainedInPanel(action));

                // This listener runs in addition to the action that add(action) wired in, so the
                // popup closes after each button is clicked.
                button.addActionListener(event -> {
                    // Close the window when the button is clicked
                    WindowUtils.closeWindow(button);
                });
                i++;
            }

            // Button to edit the quick toolbar
            Action editAction = owner.getModel().getActionContext().getAction("QuickToolBarEditor");
            JButton editButton = add(editAction);
            editButton.setToolTipText(editAction.getValue(Action.NAME) + " [E]");
            owner.getModel().getActionContext().repaintIcons(this);
        }

        /**
         * Actions without an "ActionForPanelClass" value are allowed on any panel. Otherwise the
         * active panel of this model's layout must be an instance of that class.
         */
        private boolean actionContainedInPanel(Action action) {
            Class actionForPanel = (Class) action.getValue("ActionForPanelClass");
            if (actionForPanel != null) {
                return actionForPanel.isInstance(PanelLayout.forModel(owner.getModel()).getActivePanel());
            }
            return true;
        }

        /**
         * For "|", the method returns a no-op action named "|", which rebuildButtons recognises by
         * name and turns into a separator.
         */
        private Action resolveAction(String actionName) {
            if (!actionName.equals("|")) {
                return owner.getModel().getActionContext().getAction(actionName);
            }
            return new AbstractAction("|") {

                @Override
                public final void actionPerformed(ActionEvent e) {
                    // Separator
                }
            };
        }
    }
}
