/*
 * Builds a tree of every action in the model's action map, grouped under the string in each
 * action's "Category" value, and returns the action selected in the tree when the window closes.
 */
package com.quabelix.antcommander.dialogs;

import com.quabelix.antcommander.browse.BaseDialogPanel;
import com.quabelix.antcommander.browse.TreeNodeRenderer;
import com.quabelix.model.Model;
import com.quabelix.ui.components.tree.CategoryTree;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JScrollPane;

public final class ActionSelectDialog extends BaseDialogPanel {

	private CategoryTree<Action> tree;

	public ActionSelectDialog(Model model) {
		super(model, "SelectAction");
		
		ActionMap actionMap = getModel().getActionContext().getActionMap();
		
		Function<Action, String> getCategory = action -> (String) action.getValue("Category");
		// Categories keep the order in which the action map's keys first produce them.
		// Collectors.groupingBy throws a NullPointerException for a null key, so every action must
		// carry a "Category" value or construction fails.
		Map<String, List<Action>> categories = Stream.of(actionMap.allKeys())
				.map(actionMap::get)
				.collect(Collectors.groupingBy(getCategory, LinkedHashMap::new,
						Collectors.mapping(Function.identity(), Collectors.toList())));
		tree = new CategoryTree(categories, "Actions");
		tree.setCellRenderer(new TreeNodeRenderer(getModel()));
		addGlued(new JScrollPane(tree));
		addGlued(createButtonBar(null));
	}
	
	public final Action closeWindow() {
		return (Action) tree.getSelectedValue();
	}
}
