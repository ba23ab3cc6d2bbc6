// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.graph;

import com.quabelix.actions.DefaultAction;
import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;

/** "Chart&lt;Type&gt;" (e.g. ChartVerticalBar): draws the graph as {@code type} and keeps the type's name in {@code param}. */
public class ChangeGraphTypeAction extends DefaultAction {
	private final Graph graph;
	private final String param;
	private final ChartType type;

	public ChangeGraphTypeAction(Model model, Graph graph, String param, ChartType type) {
		super(model, "Chart" + StringUtils.toCamelCase(type.name(), true));
		this.graph = graph;
		this.param = param;
		this.type = type;
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		graph.setChartType(type);
		getModel().setParam(param, type.name());
		return true;
	}
}
