// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import com.quabelix.model.Model;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.tree.CategoryTree;
import com.quabelix.ui.components.tree.NodeTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A panel listing the actions of the model's context (and its parents') by their "Category" for
 * picking one. The filter chooses the actions listed; the actions that are not "actionable" are
 * shown greyed and cannot be chosen. A double click chooses and accepts the dialog.
 */
public class ActionChooser extends JPanel {
	private final Model model;
	private Predicate<Action> filter = action -> true;
	private Predicate<Action> actionable = action -> true;
	private CategoryTree<Action> tree;

	public ActionChooser(Model model) {
		super(new BorderLayout());
		this.model = model;
		setName("ActionChooser");
	}

	public void setActionFilter(Predicate<Action> filter) {
		this.filter = filter;
	}

	public void setActionActionable(Predicate<Action> actionable) {
		this.actionable = actionable;
	}

	/** Builds the tree of the actions (categories and actions sorted by name). */
	public void initUI() {
		Map<String, List<Action>> categories = new TreeMap<>();
		ActionMap map = model.getActionContext().getActionMap();
		Object[] keys = map.allKeys();
		if (keys != null) {
			for (Object key : keys) {
				Action action = map.get(key);
				if (action != null && filter.test(action)) {
					Object category = action.getValue("Category");
					categories.computeIfAbsent(category == null ? "" : category.toString(), c -> new ArrayList<>()).add(action);
				}
			}
		}
		categories.values().forEach(actions -> actions.sort((a, b) -> name(a).compareToIgnoreCase(name(b))));
		tree = new CategoryTree<>(categories, model.getRscString("ActionChooser.Root.text"));
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				JLabel label = (JLabel) super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
				Object item = ((DefaultMutableTreeNode) value).getUserObject();
				if (item instanceof Action) {
					label.setText(name((Action) item));
					label.setIcon((Icon) ((Action) item).getValue(Action.SMALL_ICON));
					label.setEnabled(actionable.test((Action) item));
				}
				return label;
			}
		});
		tree.addTreeSelectionListener(e -> {
			boolean valid = getSelectedAction() != null;
			putClientProperty("Window.FormErrors", valid ? null : List.of(""));
			firePropertyChange("Window.ValidForm", !valid, valid);
		});
		putClientProperty("Window.FormErrors", List.of(""));
		EventUtils.onDoubleClick(tree, e -> {
			if (getSelectedAction() != null) {
				WindowUtils.acceptWindow(this);
			}
		});
		removeAll();
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	private static String name(Action action) {
		Object name = action.getValue(Action.NAME);
		return name == null ? String.valueOf(action.getValue(Action.DEFAULT)) : name.toString();
	}

	/** The chosen action, or null when none (or one that is not actionable) is selected. */
	public Action getSelectedAction() {
		Action action = tree == null ? null : tree.getSelectedValue();
		return action != null && actionable.test(action) ? action : null;
	}

	/** An editor for NodeTree.enableEditing: shows this chooser in a dialog and gives the chosen action (null when cancelled). */
	public BiFunction<Boolean, Action, Action> actionEditor(NodeTree<Action> nodeTree) {
		return (isNew, old) -> WindowUtils.showDialog(model, this) ? getSelectedAction() : null;
	}
}
