// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.graph;

import com.quabelix.model.Node;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A chart of a Node&lt;Double&gt; tree: the current node (reached by a path of sub-node names from
 * the root) is drawn with one shape per sub-node, sized by the sum of the numbers in it. Clicking
 * a shape calls shapeClicked with its name, which by default goes into that sub-node. Above the
 * chart, {@code jlCategory} shows the path and {@code jlNumberColumn} the value label and the
 * total; setFooter sets the text below it.
 */
public abstract class Graph extends JPanel {
	private static final int MAX_SHAPES = 40;
	protected JLabel jlCategory = new JLabel();
	protected JLabel jlNumberColumn = new JLabel();
	private final JLabel footer = new JLabel();
	private final List<String> path;
	private final Node<Double> root;
	private ChartType type;
	private final Map<Shape, String> shapes = new LinkedHashMap<>();

	/** The flag of the maker's API is not used by this stand-in. */
	public Graph(List<String> path, Node<Double> root, boolean b, ChartType type) {
		super(new BorderLayout());
		this.path = new ArrayList<>(path);
		this.root = root;
		this.type = type;
		JPanel header = new JPanel(new BorderLayout());
		header.add(jlCategory, BorderLayout.WEST);
		header.add(jlNumberColumn, BorderLayout.EAST);
		add(header, BorderLayout.NORTH);
		JPanel canvas = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintChart((Graphics2D) g, getWidth(), getHeight());
			}

			@Override
			public String getToolTipText(MouseEvent e) {
				return shapeAt(e);
			}
		};
		canvas.setToolTipText("");
		canvas.setPreferredSize(new java.awt.Dimension(500, 350));
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				String name = shapeAt(e);
				if (name != null) {
					shapeClicked(name);
				}
			}
		});
		add(canvas, BorderLayout.CENTER);
		add(footer, BorderLayout.SOUTH);
		refresh();
	}

	/** The name of the values (e.g. "File Sizes"). */
	protected abstract String getValueLabel();

	/** Goes into the sub-node {@code shape} when it has sub-nodes of its own. */
	protected void shapeClicked(String shape) {
		Node<Double> sub = getNode().getSubNode(shape, false);
		if (sub != null && sub.getElements().stream().anyMatch(e -> e instanceof Node)) {
			path.add(shape);
			refresh();
		}
	}

	/** The node shown. */
	public Node<Double> getNode() {
		Node<Double> node = root;
		for (String name : path.subList(1, path.size())) {
			Node<Double> sub = node.getSubNode(name, false);
			if (sub == null) {
				break;
			}
			node = sub;
		}
		return node;
	}

	public void setFooter(String text) {
		footer.setText(text);
	}

	void setChartType(ChartType type) {
		this.type = type;
		refresh();
	}

	/** Goes back to the parent node; false at the root. */
	boolean navigateUp() {
		if (path.size() <= 1) {
			return false;
		}
		path.remove(path.size() - 1);
		refresh();
		return true;
	}

	private void refresh() {
		jlCategory.setText(String.join(" > ", path));
		jlNumberColumn.setText(getValueLabel() + ": " + format(sum(getNode())));
		repaint();
	}

	private static double sum(Node<Double> node) {
		double total = 0;
		for (Object child : node.getElements()) {
			if (child instanceof Node) {
				@SuppressWarnings("unchecked")
				Node<Double> sub = (Node<Double>) child;
				total += sum(sub);
			} else if (child instanceof Double) {
				total += (Double) child;
			}
		}
		return total;
	}

	private static String format(double value) {
		return String.format("%,.0f", value);
	}

	private String shapeAt(MouseEvent e) {
		for (Map.Entry<Shape, String> entry : shapes.entrySet()) {
			if (entry.getKey().contains(e.getPoint())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/** The sub-nodes of the shown node with their sums, the smallest merged into one when there are many. */
	private List<Object[]> items() {
		List<Object[]> items = new ArrayList<>();
		getNode().forEach(sub -> items.add(new Object[] {sub.getName(), sum(sub)}), null);
		if (items.size() > MAX_SHAPES) {
			items.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
			double rest = items.subList(MAX_SHAPES - 1, items.size()).stream().mapToDouble(i -> (Double) i[1]).sum();
			items.subList(MAX_SHAPES - 1, items.size()).clear();
			items.add(new Object[] {"...", rest});
		}
		return items;
	}

	private void paintChart(Graphics2D g, int width, int height) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		shapes.clear();
		List<Object[]> items = items();
		double total = items.stream().mapToDouble(i -> (Double) i[1]).sum();
		double max = items.stream().mapToDouble(i -> (Double) i[1]).max().orElse(0);
		if (items.isEmpty() || total <= 0) {
			return;
		}
		int n = items.size();
		double position = 0;
		for (int i = 0; i < n; i++) {
			String name = (String) items.get(i)[0];
			double value = (Double) items.get(i)[1];
			Shape shape = switch (type) {
				case VERTICAL_BAR -> {
					double h = (height - 20) * value / max;
					yield new Rectangle2D.Double(i * (double) width / n + 2, height - h, Math.max(1, (double) width / n - 4), h);
				}
				case HORIZONTAL_BAR -> {
					double w = (width - 4) * value / max;
					yield new Rectangle2D.Double(2, i * (double) height / n + 1, w, Math.max(1, (double) height / n - 2));
				}
				case DISC -> {
					double size = Math.min(width, height) - 10;
					yield new Arc2D.Double((width - size) / 2, (height - size) / 2, size, size, 90 - position * 360 / total,
							-value * 360 / total, Arc2D.PIE);
				}
				case VERTICAL_PERCENTAGE -> new Rectangle2D.Double(width / 4.0, position * height / total, width / 2.0,
						value * height / total);
				case VERTICAL_NEXT -> new Rectangle2D.Double(position * width / total, 0, value * width / total, height);
			};
			position += value;
			shapes.put(shape, name);
			g.setColor(Color.getHSBColor(i * 0.13f % 1f, 0.45f, 0.9f));
			g.fill(shape);
			g.setColor(Color.DARK_GRAY);
			g.draw(shape);
			drawLabel(g, shape, name + " (" + Math.round(value * 100 / total) + " %)");
		}
	}

	private static void drawLabel(Graphics2D g, Shape shape, String text) {
		Rectangle2D bounds = shape.getBounds2D();
		FontMetrics metrics = g.getFontMetrics();
		if (metrics.stringWidth(text) < bounds.getWidth() - 4 && metrics.getHeight() < bounds.getHeight()) {
			g.setColor(Color.BLACK);
			g.drawString(text, (float) (bounds.getCenterX() - metrics.stringWidth(text) / 2.0),
					(float) (bounds.getCenterY() + metrics.getAscent() / 2.0));
		}
	}
}
