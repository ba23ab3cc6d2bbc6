/*
 * Builds a panel of buttons from the model's "Content" param node. Each branch node becomes a
 * nested flow panel with a border, and each leaf action id becomes a button. The constructor
 * creates a ConfigureMegaToolbarAction against the model, and that action rebuilds this panel by
 * calling initUI again after the node is edited.
 */
package com.quabelix.antcommander.plugins.generic;

import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.PanelViewUtils;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Node;
import com.quabelix.util.NoObfuscationName;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

/**
 * This panel is a like a toolbar and can present other panels on the same view.
 */
@NoObfuscationName
public class MegaToolbarPanel extends ViewPanel {
	public static final String CONTENT = "Content";

	public MegaToolbarPanel(LocationModel model) throws PanelCreationException {
		super(model);
		new ConfigureMegaToolbarAction(getModel());
	}

	@Override
	public JComponent initUI() throws PanelCreationException {
		Node<String> panelsNode = getModel().getParamNode(CONTENT, false);
		JPanel content = createPanel(panelsNode);
		PanelViewUtils.applyStyle(getModel(), content);
		JScrollPane component = PanelViewUtils.wrapInScrollPane(getModel(), content);
		add(component, "center, push, grow");
		return component;
	}

	public JPanel createPanel(Node<String> node) {
		JPanel panel = new JPanel() {
			@Override
			public final Dimension getPreferredSize() {
				// Estimates how many rows the flow layout wraps into from the panel's width. For
				// example, 900 pixels of buttons in a 400 pixel wide panel gives 900/400+1 = 3
				// rows, so the result is 350 wide and three times the one-row height.
				Dimension size = super.getPreferredSize();
				// width of the toolbar panel
				int componentWidth = MegaToolbarPanel.this.getSize().width;
				int numberOfRows = 1; // at least one row
				if (componentWidth > 0) {
					numberOfRows = size.width / componentWidth + 1;
				}
				return new Dimension(componentWidth - 50, size.height * numberOfRows);
			}
		};
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

		// Recurses: branch nodes become nested panels, and non-empty leaf strings are looked up as
		// action ids in the model's action context and added as buttons.
		node.forEach(n -> {
			JPanel innerPanel = createPanel(n);
			panel.add(innerPanel);
		}, content -> {
			if (!content.isEmpty()) {
				Action action = getModel().getActionContext().getAction(content);
				JButton button = new JButton(action);
				panel.add(button);
			}
		});

		return panel;
	}
}
