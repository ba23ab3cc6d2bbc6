/*
 * Builds a tree of file sizes for the selection and shows it as a chart in a dialog. If a tree is
 * already stored under the action's FileSizes value, it is shown at once. Otherwise perform queues
 * the selected files with an empty root Node named after the current location, and archiveEntry
 * adds one child per entry: a leaf holding the file size, or a recursively collected subtree for a
 * directory. finish then shows the completed tree, in the chart type saved in the
 * FileSizesChartType parameter.
 */
package com.quabelix.antcommander.actions.file;

import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.FileQueue;
import com.quabelix.antcommander.file.FileSelectors;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.ComponentFactory;
import com.quabelix.ui.components.graph.ChangeGraphTypeAction;
import com.quabelix.ui.components.graph.ChartType;
import com.quabelix.ui.components.graph.Graph;
import com.quabelix.ui.components.graph.GraphScreenshotAction;
import com.quabelix.ui.components.graph.NavigateGraphUpAction;
import com.quabelix.util.CollectionUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.vfs2.FileObject;

/**
 * Display a graph of file sizes
 */
@Deprecated
public final class FileGraphAction extends FileAction {

	/**
	 * Constructor
	 */
	public FileGraphAction(Model model) {
		super(model, "FileGraph", ActionTarget.SELECTION);
	}

	@Override
	protected boolean perform(ActionEvent ae) throws Exception {
		Node<Double> root = (Node<Double>) getValue("FileSizes");
		if (root != null) {
			showGraph(root);
			return true;
		}
		FileQueue fileQueue = new FileQueue();
		ViewPanel panel = ActionUtils.getActionPanel(this);
		fileQueue.setSource(panel.getModel().getLocation());
		// An unreadable location ends the action with false before anything is queued.
		if (!fileQueue.getSource().isReadable()) {
			return false;
		}
		fileQueue.setOperationName((String) getValue(Action.NAME));
		FileObject[] selectedFiles = panel.getModel().getSelectedFiles();
		fileQueue.addFiles(true, selectedFiles);
		// This root is shared through the queue property; every archiveEntry call adds to it, and
		// finish displays it.
		fileQueue.setProperty("FileSizes", new Node<Double>(FileObjectNames.getDecodedBaseName(fileQueue.getSource())));
		return execute(fileQueue);
	}

	@Override
	public boolean archiveEntry(FileObject file, FileQueue fileQueue) throws IOException {
		@SuppressWarnings("unchecked")
		Node<Double> root = (Node<Double>) fileQueue.getProperty("FileSizes");
		if (FileObjectUtils.isDirectory(file)) {
			// A directory entry's whole subtree is collected in this single call.
			root.addNode(collectSizes(file));
		} else {
			Node<Double> childSizes = new Node<>(FileObjectNames.getDecodedBaseName(file));
			// Each file leaf holds exactly one Double, which is what FileSizeGraph.shapeClicked
			// checks.
			childSizes.addElement(Double.valueOf(FileObjectUtils.getSize2(file)));
			root.addNode(childSizes);
		}
		return true;
	}

	/**
	 * Depth-first over direct children; symbolic links are skipped, so linked directories are not
	 * followed and linked files are not counted. A non-browsable directory yields an empty node.
	 */
	private static Node<Double> collectSizes(FileObject file) throws IOException {
		Node<Double> dirSizes = new Node<>(FileObjectNames.getDecodedBaseName(file));
		if (!FileObjectUtils.isBrowsable(file)) {
			return dirSizes;
		}
		FileObject[] children = file.findFiles(FileSelectors.CHILDREN_SELECTOR);
		for (FileObject child : children) {
			if (child.isSymbolicLink()) {
				continue;
			}
			if (FileObjectUtils.isDirectory(child)) {
				Node<Double> subDir = collectSizes(child);
				dirSizes.addNode(subDir);
			} else {
				Node<Double> childSizes = new Node<>(FileObjectNames.getDecodedBaseName(child));
				childSizes.addElement(Double.valueOf(FileObjectUtils.getSize2(child)));
				dirSizes.addNode(childSizes);
			}
		}
		return dirSizes;
	}

	@Override
	public void finish(FileQueue fileQueue) {
		@SuppressWarnings("unchecked")
		Node<Double> root = (Node<Double>) fileQueue.getProperty("FileSizes");
		showGraph(root);
	}

	private void showGraph(Node<Double> root) {
		JPanel panel = new JPanel(new MigLayout());
		panel.setName("FileSizeGraph");
		// DISC is used when no chart type has been saved.
		final String defaultChartTypeName = getModel().getParamOrDefault("FileSizesChartType", ChartType.DISC.name());
		FileSizeGraph graph = new FileSizeGraph(root, ChartType.valueOf(defaultChartTypeName));
		Action backAction = new NavigateGraphUpAction(getModel(), graph);
		JButton navButton = new JButton(backAction);
		navButton.setHideActionText(true);
		List<Action> chartTypeActions = createChartTypeActions(graph, "FileSizesChartType", false);
		JComponent buttonComponent = ComponentFactory.createButtonWithDropdown(chartTypeActions);
		Action screenshotAction = new GraphScreenshotAction(getModel(), graph);
		JButton screenshotButton = new JButton(screenshotAction);
		screenshotButton.setHideActionText(true);
		panel.add(navButton, "split 3");
		panel.add(buttonComponent);
		panel.add(screenshotButton, "wrap");
		panel.add(graph, "span, grow, push");
		// OK and Cancel are hidden, so the dialog only displays the graph.
		panel.putClientProperty("Window.OKCancelButtons", Boolean.FALSE);
		WindowUtils.showDialog(this, panel);
	}

	private List<Action> createChartTypeActions(Graph graph, String paramName, boolean set) {
		Action verticalBarChartAction = new ChangeGraphTypeAction(getModel(), graph, paramName, ChartType.VERTICAL_BAR);
		Action horizontalBarChartAction = new ChangeGraphTypeAction(getModel(), graph, paramName, ChartType.HORIZONTAL_BAR);
		Action diskChartAction = new ChangeGraphTypeAction(getModel(), graph, paramName, ChartType.DISC);
		new ChangeGraphTypeAction(getModel(), graph, paramName, ChartType.VERTICAL_PERCENTAGE);
		new ChangeGraphTypeAction(getModel(), graph, paramName, ChartType.VERTICAL_NEXT);
		// The dropdown gets the vertical bar, horizontal bar and disc actions, in that order.
		List<Action> actions = CollectionUtils.toList(verticalBarChartAction, horizontalBarChartAction);
		actions.add(diskChartAction);
		return actions;
	}

	final class FileSizeGraph extends Graph {

		FileSizeGraph(Node<Double> root, ChartType chartType) {
			// The path list starts with the root's name, and the root node is the data shown.
			super(CollectionUtils.toList(root.getName()), root, false, chartType);
		}

		@Override
		protected String getValueLabel() {
			return "File Sizes";
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void shapeClicked(String shape) {
			Node<Double> sizeNode = (Node<Double>) getNode().findSubNode(List.of(shape)).orElse(null);
			// A shape whose node holds exactly one Double, as file leaves do, is not navigated;
			// any other shape, including one not found, goes to Graph's own handling.
			if (sizeNode == null || sizeNode.size() != 1 || !(sizeNode.getElements().get(0) instanceof Double)) { // let's navigate
				super.shapeClicked(shape);
			}
		}

	}

}
