// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.graph;

import com.quabelix.actions.DefaultAction;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

/** "NavigateGraphUp": shows the parent node of the graph's node. */
public class NavigateGraphUpAction extends DefaultAction {
	private final Graph graph;

	public NavigateGraphUpAction(Model model, Graph graph) {
		super(model, "NavigateGraphUp");
		this.graph = graph;
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		return graph.navigateUp();
	}
}
