// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.actions;

import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

/** Shows the menu of a NodeAction under the component (a button) that triggered this action. */
public class ShowPopUpNodeAction extends DefaultAction {
	private final NodeAction nodeAction;

	public ShowPopUpNodeAction(Model model, String id, NodeAction nodeAction) {
		super(model, id);
		this.nodeAction = nodeAction;
	}

	@Override
	protected boolean perform(ActionEvent e) throws Exception {
		return nodeAction.showPopup(e);
	}
}
