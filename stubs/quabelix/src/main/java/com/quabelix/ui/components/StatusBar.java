// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Shows the texts of the suppliers side by side; refreshContent re-reads them. */
public class StatusBar extends JPanel {
	private final List<Supplier<String>> infoSuppliers;
	private final List<JLabel> labels = new ArrayList<>();

	public StatusBar(List<Supplier<String>> infoSuppliers) {
		super(new FlowLayout(FlowLayout.LEADING, 12, 2));
		this.infoSuppliers = infoSuppliers;
		for (int i = 0; i < infoSuppliers.size(); i++) {
			JLabel label = new JLabel();
			labels.add(label);
			add(label);
		}
	}

	public void refreshContent() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::refreshContent);
			return;
		}
		for (int i = 0; i < labels.size(); i++) {
			labels.get(i).setText(infoSuppliers.get(i).get());
		}
	}
}
