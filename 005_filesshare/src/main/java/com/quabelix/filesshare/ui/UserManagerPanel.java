/*
 * Dialog panel for editing FTP user accounts, plus static load and save routines that
 * FilesSharePanel also uses. Account names live in the Users parameter as a semicolon-separated
 * list, and UserAccount loads and saves each account's settings under its name. Table edits stay
 * in memory until the window is accepted, and then the whole list is written back through
 * saveUsers.
 */
package com.quabelix.filesshare.ui;

import com.quabelix.filesshare.data.UserAccount;
import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.table.AdvancedTable;
import com.quabelix.ui.components.table.AdvancedTableModel;
import com.quabelix.ui.components.table.TableFactory;
import com.quabelix.ui.components.table.TableUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public final class UserManagerPanel extends JPanel {

	private final Model model;
	private AdvancedTable<UserAccount> usersTable;

	public UserManagerPanel(Model model) {
		this.model = model;
		setName("UserManager");
		setLayout(new MigLayout());
		JPanel headerPn = ComponentFactory.createHeader(model.getRscString(this, "Header"), model.getRscString(this, "Description"));
		List<UserAccount> users = loadUsers(model);
		AdvancedTableModel<UserAccount> tableModel = new AdvancedTableModel<UserAccount>(users) {
			@Override
			protected Object getValue(UserAccount user, int columnIndex) {
				switch (columnIndex) {
				case 0: return user.getName();
				case 1: return user.getRoot();
				case 2: return user.isReadOnly();
				case 3: return user.isActive();
				}
				return null;
			}
		};
		tableModel.setColumnNames(new String[] {model.getRscString(this, "Username"), model.getRscString(this, "Root"),
				model.getRscString(this, "ReadOnly"), model.getRscString(this, "Active")});
		usersTable = TableFactory.createAdvancedTable(tableModel, this.model, "UsersTable");
		TableUtils.enableEditing(usersTable, this::editUser);
		JPanel buttonsPn = ComponentFactory.createManagementButtons(usersTable);

		add(headerPn, "pushx, growx, wrap");
		add(new JScrollPane(usersTable), "push, grow, wrap");
		add(buttonsPn, "pushx, growx, wrap");
		addPropertyChangeListener("Window.Accepted", event -> {
			// Only an accepted window saves; closing it any other way discards the edits.
			if (event.getNewValue().equals(Boolean.TRUE)) {
				saveUsers(model, usersTable.getTableModel().getElements());
			}
		});
		EventUtils.onDoubleClick(usersTable, usersTable.getActionMap().get("edit"));
	}

	/**
	 * Returns null when the dialog is cancelled; a new account starts with the DefaultRoot
	 * parameter as its root.
	 */
	private UserAccount editUser(boolean creating, UserAccount selected) {
		if (creating) {
			selected = new UserAccount();
			selected.setRoot(model.getParam("DefaultRoot"));
		}
		UserPanel panel = new UserPanel(model, selected);
		if (WindowUtils.showDialog(model, panel)) {
			return panel.getAccount();
		}
		return null;
	}

	public static List<UserAccount> loadUsers(Model model) {
		// Blank entries are dropped, e.g. "a;;b;" yields accounts a and b, and an empty parameter
		// yields an empty list.
		return Stream.of(model.getParam("Users").split(";")).filter(StringUtils::isNotBlank)
				.map(username -> UserAccount.load(model, username)).collect(Collectors.toList());
	}

	public static void saveUsers(Model model, List<UserAccount> users) {
		List<String> oldUsers = StringUtils.split(model.getParam("Users"), ';');
		// Every previously listed account is deleted before the new list is saved. Removed or
		// renamed accounts therefore leave no stored settings, and an account that keeps its name
		// is rewritten afterward rather than lost.
		for (String username : oldUsers) {
			UserAccount.delete(model, username);
		}
		model.setParam("Users", StringUtils.join(CollectionUtils.convert(users, UserAccount::getName), ';'));
		for (UserAccount user : users) {
			user.save(model);
		}
	}
}
