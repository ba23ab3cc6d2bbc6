/*
 * Builds a Swing form for editing one user account. The constructor fills the text fields and
 * check boxes from the given account. It can also add a combo box listing that account first and
 * then the stored accounts from UserManagerPanel.loadUsers. Picking a name in the list refills
 * only the username and password fields. getAccount then copies the trimmed field values back into
 * the same account object and returns it, so the account stays unchanged until that call.
 */
package com.quabelix.filesshare.ui;

import com.quabelix.filesshare.data.UserAccount;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.components.ComponentFactory;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public final class UserPanel extends JPanel {

    private final Model model;
    private UserAccount account;
    private boolean showAccountList;
    private JComboBox<String> accountList;
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JTextField rootField;
    private JTextField filterField;
    private JCheckBox readOnlyBox;
    private JCheckBox activeBox;

    public UserPanel(Model model, UserAccount account) {
        this(model, account, false);
    }

    public UserPanel(Model model, UserAccount account, boolean showAccountList) {
        this.model = model;
        this.account = account;
        this.showAccountList = showAccountList;
        setName("UserPanel");
        setLayout(new MigLayout("fillx"));
        add(ComponentFactory.createHeader(model.getRscString(this, "Header"), model.getRscString(this, "Description")), "span, growx, wrap");

        // The combo box is placed right under the header, but it is filled only at the end of the
        // constructor. Its selection handler writes into usernameField and passwordField, which
        // must exist by then.
        if (showAccountList) {
            accountList = new JComboBox<>();
            add(accountList, "span, growx, wrap");
        }

        add(createLabel("username"), "wrap");
        usernameField = new JTextField(this.account.getName());
        add(usernameField, "span, growx, wrap");
        add(createLabel("password"), "wrap");
        passwordField = new JPasswordField(this.account.getPassword());
        passwordField.setToolTipText(model.getRscString(this, "password"));
        add(passwordField, "span, growx, wrap");
        add(createLabel("root"), "wrap");
        rootField = new JTextField(this.account.getRoot());
        add(rootField, "grow, pushx");
        add(JFileChooserUtils.selectFileButton(model, rootField, new String[0], "directory"), "wrap");
        add(createLabel("filter"), "wrap");
        filterField = new JTextField(this.account.getFilter());
        add(filterField, "span, growx, wrap");
        readOnlyBox = new JCheckBox(model.getRscString(this, "readOnly"), this.account.isReadOnly());
        add(readOnlyBox, "wrap");
        activeBox = new JCheckBox(model.getRscString(this, "active"), this.account.isActive());
        add(activeBox, "wrap");

        if (showAccountList) {
            // The current account comes first, followed by the stored ones
            List<UserAccount> accounts = UserManagerPanel.loadUsers(model);
            // DefaultComboBoxModel selects the first element added, so the edited account's name
            // shows first. A stored account with the same name appears a second time.
            accounts.add(0, this.account);
            DefaultComboBoxModel<String> comboModel = new DefaultComboBoxModel<>();
            accounts.forEach(u -> comboModel.addElement(u.getName()));
            accountList.setModel(comboModel);
            // Selecting an entry leaves root, filter, read-only and active as they were, so those
            // settings stay with the edited account.
            EventUtils.onSelect(accountList, selected -> loadAccount((String) selected));
        }
    }

    private JLabel createLabel(String key) {
        return new JLabel(model.getRscString(this, key));
    }

    /**
     * This writes into the account passed to the constructor rather than a copy, so the caller's
     * object changes too.
     */
    public final UserAccount getAccount() {
        account.setName(usernameField.getText().trim());
        // Trimming also applies to the password, so " ab " is stored as "ab".
        account.setPassword(passwordField.getText().trim());
        account.setRoot(rootField.getText().trim());
        account.setFilter(filterField.getText().trim());
        account.setReadOnly(readOnlyBox.isSelected());
        account.setActive(activeBox.isSelected());
        return account;
    }

    /**
     * An empty name clears both fields rather than loading. A non-empty name is looked up with
     * UserAccount.load, and only its password is copied into the form.
     */
    private void loadAccount(String name) {
        if (name.isEmpty()) {
            usernameField.setText("");
            passwordField.setText("");
        } else {
            UserAccount loaded = UserAccount.load(model, name);
            usernameField.setText(name);
            passwordField.setText(loaded.getPassword());
        }
    }

}
