// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.graph;

import com.quabelix.actions.DefaultAction;
import com.quabelix.io.TransferableUtils;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

/** "GraphScreenshot": copies a picture of the graph to the clipboard. */
public class GraphScreenshotAction extends DefaultAction {
	private final Graph graph;

	public GraphScreenshotAction(Model model, Graph graph) {
		super(model, "GraphScreenshot");
		this.graph = graph;
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		TransferableUtils.copyToClipboard(graph);
		return true;
	}
}
