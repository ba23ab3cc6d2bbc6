/*
 * Builds the Swing component tree that shows the application's panels from the "Panel" settings
 * node. A node with one element becomes one view, a node with several becomes a JTabbedPane with
 * one tab per child, and each child's element list becomes a chain of SplitViewPanels. The
 * constructor first adds tab nodes for files passed as "File"/"Files" arguments, then builds the
 * tree and focuses the first panel. Counting, indexing and focusing walk one tab's panels left to
 * right with stateful Predicate objects given to findPanel, where returning true ends the walk.
 * "Panel" changes rebuild the tree; saveLayout writes panels back while updatingLayout makes that
 * listener return early.
 */
package com.quabelix.antcommander.plugins;

import com.quabelix.actions.QuickAction;
import com.quabelix.antcommander.actions.FileOpenAction;
import com.quabelix.antcommander.dialogs.AppUserInterface;
import com.quabelix.antcommander.dialogs.DialogUtils2;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileTransferHandler;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.store.PropertyParser;
import com.quabelix.io.LogManager;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.model.VectorProperties;
import com.quabelix.ui.UIUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.vfs2.FileObject;

/** Panel layout to display Tabs of Split Views
 * Manage navigation between panels
 * Manage load and save of layout
 */
public final class PanelLayout implements PropertyChangeListener {

	private final Model model;
	private JPanel panelContainer;
	private JComponent rootComponent;
	/**
	 * One listener instance shared by every JTabbedPane this class creates, including tab panes
	 * nested inside split views.
	 */
	private PaneListener tabListener;
	/**
	 * True only while saveLayout runs, so propertyChange skips rebuilding for "Panel" changes made
	 * during the save.
	 */
	private boolean updatingLayout = false;
	/**
	 * Windows shell names found by findWindowsShells, filled on the first Pro call on Windows and
	 * reused afterwards, since the scan checks several files in every PATH directory.
	 */
	private List<String> shellCache;

	public PanelLayout(Model model, Node<String> rootNode) {
		this.model = model;
		// Must run before createComponent so that tabs for argument files are part of the node
		// that gets built.
		loadFileParams(rootNode);
		tabListener = new PaneListener(model);
		panelContainer = new JPanel(new BorderLayout(0, 0));
		rootComponent = createComponent(rootNode);
		panelContainer.add(rootComponent, BorderLayout.CENTER);
		// Focuses the first focus-traversable panel of the selected tab; the returned panel is not
		// needed here.
		getPanelAt(0, getSelectedIndex2());
		model.getChangeListener().addPropertyChangeListener("Panel", this);
	}

	/** Return all possible panels available with available plugins */
	public final List<String> getAvailablePanelTypes() {
		// Pro and free editions offer different panel lists; the names must match panel types that
		// LocationModel can resolve.
		if (model.getApp().isPro()) {
			// For AC Pro
			List<String> names = CollectionUtils.toList("DirectoryTable", "DirectoryTree",
					"Thumbnails", "RichTextEditor", "ImageProViewer", "BinaryEditor", "HTMLViewer", "CommandLinePro");
			// Off Windows, Powershell is offered only when pwsh exists at one of the two fixed
			// install paths.
			if (UIUtils.IS_WINDOWS) {
				if (shellCache == null) {
					shellCache = findWindowsShells();
				}
				names.addAll(shellCache);
			} else if (new File("/usr/local/bin/pwsh").exists() || new File("/usr/bin/pwsh").exists()) {
				names.add("Powershell");
			}
			// These two types always come last, after any shell entries.
			names.addAll(List.of("TreeMap", "AppletRunner"));
			return names;
		}
		// For free AC
		return CollectionUtils.toList("DirectoryTable", "DirectoryTree", "TextEditor", "ImageViewer", "Thumbnails", "HTMLViewer", "CommandLine");
	}

	public static List<String> findWindowsShells() {
		// LinkedHashSet keeps the order in which shells are first found and drops repeats when
		// several PATH directories hold the same executable. For example, a PATH of
		// "C:\Windows\System32\WindowsPowerShell\v1.0;C:\Program Files\Git\bin" yields
		// [Powershell, Gitbash].
		Set<String> shells = new LinkedHashSet<>();
		String path = System.getenv("PATH");
		for (String dir : path.split(";")) {
			File binDir = new File(dir);
			if (new File(binDir, "powershell.exe").exists()) {
				shells.add("Powershell");
			}
			// Check for Gitbash
			if (isGitBashDir(binDir)) {
				shells.add("Gitbash");
			}
			// Check for Wsl
			if (new File(binDir, "wsl.exe").exists() && (new File("C:\\Windows\\System32\\lxss\\wslclient.dll").exists()
					|| new File(System.getenv("windir") + "\\System32\\lxss\\wslclient.dll").exists())) {
				shells.add("Wsl");
			}
			// Check for Cygwin
			if (new File(binDir, "Cygwin.bat").exists() || new File(binDir, "cygcheck.exe").exists()) {
				shells.add("Cygwin");
			}
		}
		// Check for CYGWIN_HOME
		if (!shells.contains("Cygwin") && StringUtils.isNotBlank(System.getenv("CYGWIN_HOME"))) {
			shells.add("Cygwin");
		}
		return new ArrayList<>(shells);
	}

	public static boolean isGitBashDir(File directory) {
		if (!new File(directory, "bash.exe").exists()) {
			return false;
		}
		if (directory.getParentFile() == null) {
			return false;
		}
		return directory.getParentFile().getName().toLowerCase().startsWith("git");
	}

	/**
	 * Read the parameters File and Files and add them in the Panel node
	 */
	private void loadFileParams(Node<String> node) {
		List<String> files = new ArrayList<>();
		if (!model.getArguments().getParam("File").isEmpty()) {
			files.add(model.getArguments().getParam("File"));
		}
		if (!model.getArguments().getParam("Files").isEmpty()) {
			List<String> list = StringUtils.toList(model.getArguments().getParam("Files"), ",", false);
			files.addAll(list);
		}
		// Each path becomes a new tab node named after the file's decoded base name, holding one
		// element "<viewer name> <formatted properties>" with Location set to the encoded URI. A
		// file that fails to resolve is logged and skipped.
		for (String path : files) { // Launch with this key (for a single file)
			try {
				FileObject fileObject = VfsFileManager.resolveLocation(path, model);
				String panelName = FileOpenAction.chooseViewer(model, fileObject);
				Node<String> panelNode = new Node<>(FileObjectNames.getDecodedBaseName(fileObject));
				VectorProperties vcParams = new VectorProperties();
				vcParams.put("Location", FileObjectNames.getEncodedUri(fileObject));
				model.getBoolParam("SavePasswords");
				String location = panelName + " " + PropertyParser.formatProperties(vcParams);
				panelNode.addElement(location);
				// A DirectoryTable entry is added twice, so the tab opens as a two-pane split view
				// of the same location.
				if (panelName.equals("DirectoryTable")) {
					panelNode.addElement(location);
				}
				node.addNode(panelNode);
			} catch (IOException e) {
				LogManager.logError(e);
			}
		}
		if (!files.isEmpty()) {
			// Selects the last tab of the node: with two saved tabs and one argument file, size is
			// 3 and "2" is stored. It is set whenever files were given, even if every one failed.
			model.setParam("SelectedTab", "" + (node.size() - 1)); // Select the last tab with this
		}
	}

	/**
	 * Create a component from a node
	 */
	private JComponent createComponent(Node<String> node) {
		JComponent component = null;
		// Create a UI with a single panel
		if (node.size() == 1) {
			@SuppressWarnings("unchecked")
			Node<String> panelNode = (Node<String>) node.getElements().get(0);
			try {
				component = createPanelAt(panelNode, 0);
			} catch (PanelCreationException e) {
				DialogUtils2.showErrorDialog("Cannot create panel: " + panelNode, e, model);
				// The failing panel is removed from the node and the settings, and the method
				// recurses to build from what remains.
				node.getElements().remove(0);
				model.getSettings().setParamNode(node, true);
				return createComponent(node);
			}
		} else {
			// Create a UI with many tabs
			component = new JTabbedPane();
			// A tab that fails is dropped from the node and saved settings; i-- makes the loop
			// revisit index i, since removal shifted the next element into it.
			for (int i = 0; i < node.size(); i++) {
				Object element = node.getElements().get(i);
				try {
					@SuppressWarnings("unchecked")
					Node<String> tabNode = (Node<String>) element;
					((JTabbedPane) component).addTab(tabNode.getName(), createPanelAt(tabNode, 0));
				} catch (Exception e) {
					LogManager.logError(e);
					node.getElements().remove(element);
					i--;
					model.getSettings().setParamNode(node, true);
				}
			}
			// Clamps a stale saved index into the valid range: 5 with three tabs becomes 2, and -1
			// becomes 0.
			int selectedIndex = model.getIntParam("SelectedTab", 0);
			if (selectedIndex < 0) {
				selectedIndex = 0;
			}
			if (selectedIndex > node.size() - 1) { // Protect the case of an incorrect value
				selectedIndex = node.size() - 1;
			}
			((JTabbedPane) component).addChangeListener(tabListener);
			((JTabbedPane) component).setSelectedIndex(selectedIndex);

			// Files dropped on the tab strip are each opened in a tab.
			FileTransferHandler handler = new FileTransferHandler(file -> FileOpenAction.openInTab(file, model), true);
			((JTabbedPane) component).setTransferHandler(handler);

			// Define tab placement & set it
			int tabPlacement = model.getIntParam("TabPlacement", 0);
			// 0 keeps JTabbedPane's default placement; positive values are passed through as the
			// JTabbedPane placement constant.
			if (tabPlacement > 0) {
				((JTabbedPane) component).setTabPlacement(tabPlacement);
			}

			boolean scrollTabs = model.getBoolParam("ScrollTabLayout");
			if (scrollTabs) {
				((JTabbedPane) component).setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
			}

			// Add popup menu
			new FilePopupMenu(model, component, "Popup.Tab");

			// Add navigation shortcut
			InputMap im = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			// Only the key bindings are added here; the "navigatePrevious"/"navigateNext" action
			// names are those the standard tabbed pane UI registers for switching tabs.
			im.put(KeyStroke.getKeyStroke("control shift T"), "navigatePrevious");
			im.put(KeyStroke.getKeyStroke("control T"), "navigateNext");
		}
		// Register alt+arrow actions
		final PanelLayout instance = this;
		ActionMap am = component.getActionMap();
		// Alt+Left/Right are registered on every component this method returns, nested ones
		// included, and move focus to the neighbouring panel in the selected tab.
		am.put("previousPanel", new QuickAction("previousPanel", (ActionListener) e -> instance.getAdjacentPanel(false)));
		am.put("nextPanel", new QuickAction("nextPanel", (ActionListener) e -> instance.getAdjacentPanel(true)));
		InputMap im = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.put(KeyStroke.getKeyStroke("alt LEFT"), "previousPanel");
		im.put(KeyStroke.getKeyStroke("alt RIGHT"), "nextPanel");
		return component;
	}

	/**
	 * Create a view component from a node at an index
	 * @param node top node panel
	 * @param pos position in the corresponding SplitViewPanel
	 */
	private JComponent createPanelAt(Node<String> node, int pos) throws PanelCreationException {
		// Builds the element at pos, recursively builds everything after it, and joins them. For
		// [A, B, C] this gives SplitViewPanel(A, SplitViewPanel(B, C)). The last element becomes
		// an opaque panel or, when it is a Node, a nested component.
		Object element = node.getElements().get(pos);
		if (pos == node.size() - 1) { // Last panel
			if (element instanceof Node) {
				@SuppressWarnings("unchecked")
				Node<String> subNode = (Node<String>) element;
				return createComponent(subNode);
			} else {
				ViewPanel panel = createPanel((String) element);
				panel.setOpaque(true); // Opaque last panel
				return panel;
			}
		}
		JComponent subComponent1 = null;
		JComponent subComponent2 = null;
		try {
			if (element instanceof Node) {
				@SuppressWarnings("unchecked")
				Node<String> subNode = (Node<String>) element;
				subComponent1 = createComponent(subNode);
			} else {
				subComponent1 = createPanel((String) element);
			}
		} catch (PanelCreationException e) {
			LogManager.logError(e);
			// Removing the failed element shifts the rest left, so the same pos now holds the next
			// element.
			node.getElements().remove(pos);
		}
		// If B fails in [A, B, C], the list becomes [A, C] and nextPos stays 1, which is now C,
		// the last element.
		int nextPos = subComponent1 == null ? pos : pos + 1;
		try {
			subComponent2 = createPanelAt(node, nextPos);
		} catch (PanelCreationException e) {
			LogManager.logError(e);
			node.getElements().remove(nextPos);
		}
		// Both sides failed; throwing lets the caller drop this whole node as well.
		if (subComponent1 == null && subComponent2 == null) {
			throw new PanelCreationException("Both panels are null.");
		}
		// Return the only panel
		if (subComponent1 == null) {
			return subComponent2;
		}
		if (subComponent2 == null) {
			return subComponent1;
		}
		// Return aggregates of at least two panels
		if (subComponent2 instanceof SplitViewPanel) {
			return new SplitViewPanel((ViewPanel) subComponent1, (SplitViewPanel) subComponent2);
		}
		return new SplitViewPanel((ViewPanel) subComponent1, (ViewPanel) subComponent2);
	}

	/**
	 * @param parsableString the full panel parameter to create the panel
	 */
	public final ViewPanel createPanel(String parsableString) throws PanelCreationException {
		try {
			// The text before the first space is the panel name; the rest is split into options
			// that LocationModel uses to resolve parameters such as "PanelClass".
			String panelName = StringUtils.stringBefore(parsableString, " ", true);
			String[] options = PropertyParser.splitOptions(StringUtils.stringAfter(parsableString, " "));
			LocationModel locationModel = new LocationModel(model, panelName);
			locationModel.init(options);
			String panelClass = locationModel.getParam("PanelClass");
			// Shell panel classes are refused when running under CheerpJ in the browser.
			if (UIUtils.IS_CHEERPJ && StringUtils.equalsAny(panelClass, "com.quabelix.antcommander.plugins.shells.JBTerminalPanel", "com.quabelix.antcommander.plugins.shells.ShellPanel")) {
				throw new UnsupportedOperationException(locationModel.getParam("Name") + " is not supported online.");
			}
			Class<?> viewClass = Class.forName(panelClass);
			// Use the Model constructor
			Object panel = viewClass.getConstructor(LocationModel.class).newInstance(locationModel);
			return (ViewPanel) panel;
		} catch (Throwable t) { // Catch any error importing the panel UI
			LogManager.logInfo("Error with " + parsableString);
			if (t instanceof Exception) {
				LogManager.logError((Exception) t);
				JPanel canvas = DialogUtils2.createErrorPanel((Exception) t, t.getMessage() + " with " + parsableString);
				JOptionPane.showMessageDialog(
						model.getApp().getMainFrame(), canvas, "Panel creation problem",
						JOptionPane.ERROR_MESSAGE);
			}
			throw new PanelCreationException("Can't create " + parsableString, t);
		}
	}

	public final int getSelectedIndex2() {
		// Single-view layouts have no tabs and are addressed as tab 0; a tabbed pane with no
		// selection reports -1.
		int selectedIndex = 0;
		if (rootComponent instanceof JTabbedPane) {
			selectedIndex = ((JTabbedPane) rootComponent).getSelectedIndex();
		}
		return selectedIndex;
	}

	public final String getSelectedTitle() {
		if (rootComponent instanceof JTabbedPane) {
			int tabSelected = ((JTabbedPane) rootComponent).getSelectedIndex();
			return ((JTabbedPane) rootComponent).getTitleAt(tabSelected);
		}
		// Empty string when the layout is a single view without tabs.
		return "";
	}

	public final List<String> getTabTitles() {
		List<String> titles = new ArrayList<>();
		if (rootComponent instanceof JTabbedPane) {
			for (int i = 0; i < ((JTabbedPane) rootComponent).getTabCount(); i++) {
				titles.add(((JTabbedPane) rootComponent).getTitleAt(i));
			}
		}
		return titles;
	}

	/** Apply an operation (as a predicate) on all panels.
	 * @param operation a predicate that if returning true stops visiting the panels of a split pane
	 */
	public final void forEachPanel(Predicate<ViewPanel> operation) {
		// Visits every panel of every tab; the predicate's result is ignored except inside split
		// panes, where true ends the search of that split pane.
		visitPanels(operation, rootComponent);
	}

	/**
	 * Browse the component tree for the panels and visit them
	 */
	private void visitPanels(Predicate<ViewPanel> operation, Component component) {
		JSplitPane splitPane = null;
		if (component instanceof JTabbedPane) {
			JTabbedPane tabPane = (JTabbedPane) component;
			for (int i = 0; i < tabPane.getTabCount(); i++) {
				visitPanels(operation, tabPane.getComponentAt(i));
			}
		} else if (component instanceof ViewPanel) {
			ViewPanel viewPanel = (ViewPanel) component;
			// The result is ignored, so a single panel or tab content never stops the visit of
			// other tabs.
			operation.test(viewPanel);
		} else if (component instanceof SplitViewPanel) {
			splitPane = ((SplitViewPanel) component).getSplitPane();
		} else if (component instanceof JSplitPane) {
			splitPane = (JSplitPane) component;
		}
		if (splitPane != null) {
			findInSplitPane(splitPane, operation);
		}
	}

	/** Focus and return the panel at index for the tab */
	public final ViewPanel getPanelAt(int index, int tabIndex) {
		// FocusPredicate focuses the first focus-traversable panel at or after index and returns
		// it, or null if none qualifies.
		FocusPredicate matcher = new FocusPredicate(index);
		return findPanel(matcher, tabIndex);
	}

	private ViewPanel getAdjacentPanel(boolean next) {
		// When no panel in the tab reports focus, this equals getPanelCount(). Moving past the
		// last panel asks getPanelAt for an index that matches nothing, so focus stays where it
		// was.
		int index = getFocusedIndex();
		// If on the border, do not change
		if ((next && index == getPanelCount()) || (!next && index == 0)) {
			// Going back from the first panel returns it without moving focus.
			return getPanelInTab(index);
		}
		return getPanelAt(index + (next ? 1 : -1), getSelectedIndex2());
	}

	/** Apply the function to all panels in the tab index and return the first element */
	public final ViewPanel findPanel(Predicate<ViewPanel> finder, int tabIndex) {
		JSplitPane splitPane = null;
		Component component = null;
		if (rootComponent instanceof JTabbedPane) {
			// An out-of-range tab index returns null instead of letting getComponentAt throw.
			if (tabIndex >= ((JTabbedPane) rootComponent).getTabCount() || tabIndex < 0) {
				return null;
			}
			component = ((JTabbedPane) rootComponent).getComponentAt(tabIndex);
			if (component instanceof JSplitPane) {
				splitPane = (JSplitPane) component;
			}
			if (component instanceof SplitViewPanel) {
				return findInSplit((SplitViewPanel) component, finder);
			}
		}
		// The SplitViewPanel and JSplitPane root checks apply only when the layout has no tabs;
		// tabIndex is then ignored.
		if (rootComponent instanceof SplitViewPanel) {
			return findInSplit((SplitViewPanel) rootComponent, finder);
		}
		if (rootComponent instanceof JSplitPane) {
			splitPane = (JSplitPane) rootComponent;
		}
		if (splitPane != null) {
			// Split panes are searched left subtree before right, which fixes the left-to-right
			// panel order that every index here relies on.
			return findInSplitPane(splitPane, finder);
		}
		// Only one panel not in a SplitViewPanel
		if (component instanceof ViewPanel) {
			ViewPanel viewPanel = (ViewPanel) component;
			return finder.test(viewPanel) ? viewPanel : null;
		}
		// Only one panel
		if (rootComponent != null) {
			// The root itself is a single panel.
			ViewPanel viewPanel = (ViewPanel) rootComponent;
			return finder.test(viewPanel) ? viewPanel : null;
		}
		// No tabs and no panel
		return null;
	}

	private static ViewPanel findInSplit(SplitViewPanel splitViewPanel, Predicate<ViewPanel> finder) {
		// Check main panel
		ViewPanel panel = splitViewPanel.getViewPanel();
		if (finder.test(panel)) {
			return panel;
		}
		// Check side panels
		for (ViewToolBarPanel subPanel: splitViewPanel.getSubPanels()) {
			panel = subPanel.getViewPanel();
			if (finder.test(panel)) {
				return panel;
			}
		}
		// No panel found
		return null;
	}

	private ViewPanel findInSplitPane(JSplitPane splitPane, Predicate<ViewPanel> finder) {
		ViewPanel foundPanel;
		// The right side is searched only when nothing on the left matched.
		if ((foundPanel = findInComponent(splitPane.getLeftComponent(), finder)) != null) {
			return foundPanel;
		}
		return findInComponent(splitPane.getRightComponent(), finder);
	}

	private ViewPanel findInComponent(Component subComponent, Predicate<ViewPanel> finder) {
		// Split
		if (subComponent instanceof JSplitPane) {
			return findInSplitPane((JSplitPane) subComponent, finder);
		} else if (subComponent instanceof SplitViewPanel) {
			return findInSplitPane(((SplitViewPanel) subComponent).getSplitPane(), finder);
		} else if (subComponent instanceof ViewToolBarPanel) {
			// Toolbar wrappers are unwrapped so the predicate always receives the inner ViewPanel.
			ViewPanel panel = ((ViewToolBarPanel) subComponent).getViewPanel();
			return finder.test(panel) ? panel : null;
		} else {
			// Anything that is not a split or a toolbar wrapper is treated as a ViewPanel.
			ViewPanel panel = (ViewPanel) subComponent;
			return finder.test(panel) ? panel : null;
		}
	}

	/**	Return the panel at the index position in the selected tab (like getNthPanel(index, getSelectedIndex2()) */
	public final ViewPanel getPanelInTab(int index) {
		return getNthPanel(index, getSelectedIndex2());
	}

	/** Return the panel number at index */
	public final ViewPanel getNthPanel(int index, int tabIndex) {
		// Returns null when index is not below the number of panels in that tab.
		return findPanel(new IndexMatcher(index), tabIndex);
	}

	/** Calculate the number of panels in the current tab */
	public final int getPanelCount() {
		// PanelCounter never returns true, so every panel in the tab is visited and counted.
		return countPanelsInTab(getSelectedIndex2());
	}

	private int countPanelsInTab(int tabIndex) {
		PanelCounter panelCounter = new PanelCounter();
		findPanel(panelCounter, tabIndex);
		return panelCounter.getCount();
	}

	/**
	 * Return the index in the current tab of the focused panel
	 */
	public final int getFocusedIndex() {
		// The count stops at the first focused panel, giving its zero-based position; it equals
		// the panel count when no panel is focused.
		FocusedPanelCounter panelCounter = new FocusedPanelCounter();
		findPanel(panelCounter, getSelectedIndex2());
		return panelCounter.getCount();
	}

	public final int indexOf(ViewPanel viewPanel) {
		// Matches by identity; the result equals the panel count when the panel is not in the
		// selected tab.
		PanelIndexFinder indexFinder = new PanelIndexFinder(viewPanel);
		findPanel(indexFinder, getSelectedIndex2());
		return indexFinder.getCount();
	}

	/** Find the panel to select instead of the given panel.
	 * Look for the next panel on the right or the previous one on the left.
	 */
	public final ViewPanel getNeighbourPanel(ViewPanel panel) {
		// With three panels, index 2 is last, so index 1 is returned; with one panel, the panel
		// itself is returned.
		int index = indexOf(panel);
		if (index < getPanelCount() - 1) {
			return getPanelInTab(index + 1);
		}
		if (index > 0) {
			return getPanelInTab(index - 1);
		}
		return getPanelInTab(index);
	}

	/** Return the Layout instance for this model. */
	public static PanelLayout forModel(Model model) {
		// The application's user interface must be an AppUserInterface for this cast to hold.
		return ((AppUserInterface) model.getApp().getUserInterface()).getPanelLayout();
	}

	/** Return the active panel that owns the keyboard focus.
	 * If no panel has the focus, return the first available.
	 * Return null if no panel at all are present
	 */
	public final ViewPanel getActivePanel() {
		// The panel held by FocusTracker, else panel 0 of the selected tab, which may be null.
		ViewPanel activePanel = FocusTracker.getInstance().getFocusedPanel();
		if (activePanel == null) {
			activePanel = getPanelInTab(0);
		}
		return activePanel;
	}

	public final JComponent getContainer() {
		return panelContainer;
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt) {
		// Set by saveLayout, so its own writes to "Panel" do not rebuild the tree.
		if (updatingLayout) { 			// If we are updating the layout
			return; 					// do nothing
		}
		final PanelLayout instance = this;
		Node<String> layoutNode = model.getParamNode("Panel", true);
		// Close all existing panels and add new ones
		closeAllPanels();
		panelContainer.remove(rootComponent);
		rootComponent.removeAll();
		rootComponent = createComponent(layoutNode);
		panelContainer.add(rootComponent, BorderLayout.CENTER);
		// Update the UI
		SwingUtilities.invokeLater(() -> {
			panelContainer.revalidate();
			panelContainer.repaint(100);
			// Restore focus
			int position = instance.model.getIntParam("SelectedPosition", 0);
			int tabIndex = instance.model.getIntParam("SelectedTab", 0);
			getPanelAt(position, tabIndex);
		});
	}

	public final void dispose() {
		// The listener is removed first so the save below cannot start a rebuild; panels are
		// closed before the layout is written.
		model.getChangeListener().removePropertyChangeListener(this);
		closeAllPanels();
		saveLayout();
	}

	private void closeAllPanels() {
		forEachPanel(new PanelCloser());
	}

	public final void saveLayout() {
		// Builds a fresh "Panel" node with the same tabs and nesting as the stored one, where each
		// panel string is rebuilt from the live panel's name and properties.
		updatingLayout = true;
		// Get node
		Node<String> existingNode = model.getParamNode("Panel", true);
		Node<String> rootNode = new Node<>("Panel");
		saveNode(existingNode, rootNode, 0);
		// Save node
		model.setParamNode(rootNode, true);
		// Save current panel
		model.setParam("SelectedPosition", "" + getFocusedIndex());
		updatingLayout = false;
	}

	private void saveNode(Node<String> inputNode, Node<String> outputNode, int baseIndex) {
		for (int i = 0; i < inputNode.size(); i++) {
			Object element = inputNode.getElements().get(i);
			// For the root node, i is the tab index passed down as baseIndex, so a tab holding [X,
			// Y] at position 1 is saved through getNthPanel(0, 1) and getNthPanel(1, 1).
			if (element instanceof Node) { // Next nodes
				@SuppressWarnings("unchecked")
				Node<String> subNode = (Node<String>) element;
				// First create a new node
				Node<String> currentNode = new Node<>(subNode.getName());
				// Add it to the tree node
				saveNode(subNode, currentNode, i);
				outputNode.addNode(currentNode);
			} else { // Panel
				ViewPanel panel = getNthPanel(i, baseIndex);
				// A position with no live panel is left out of the saved node.
				if (panel != null) {
					String panelInfos = panel.getModel().getName();
					VectorProperties props = panel.getModel().getProperties();
					model.getBoolParam("SavePasswords");
					String params = PropertyParser.formatProperties(props);
					// A panel without properties is saved as its bare name.
					if (params != null && !params.equals("")) {
						panelInfos += " " + params;
					}
					outputNode.addElement(panelInfos);
				}
			}
	 	}
	}

	/**
	 * For target 1 over [A, B (not focus-traversable), C]: A fails because 1 > 0, B fails the
	 * traversable check, and C passes, gets focus and is recorded in FocusTracker.
	 */
	final class FocusPredicate implements Predicate {
		private int targetIndex;
		private int visited = 0;
		FocusPredicate(int targetIndex) {
			this.targetIndex = targetIndex;
		}
		@Override
		public final boolean test(Object o) {
			ViewPanel panel = (ViewPanel) o;
			if (targetIndex <= visited && panel.isFocusTraversable()) {
				Component viewComponent = PanelViewUtils.getViewComponent(panel);
				viewComponent.requestFocus();
				FocusTracker.getInstance().setFocusedPanel(panel);
				visited ++;
				return true;
			} else {
				visited ++;
				return false;
			}
		}
	}

	static final class IndexMatcher implements Predicate {
		private int target;
		/**
		 * seen stops growing once target is reached, so the match is the panel at zero-based
		 * position target.
		 */
		private int seen = 0;
		IndexMatcher(int target) {
			this.target = target;
		}
		@Override
		public final boolean test(Object o) {
			if (target == seen) {
				return true;
			}
			seen ++;
			return false;
		}
	}

	static final class PanelCounter implements Predicate {
		private int count = 0;

		public final int getCount() {
			return count;
		}

		@Override
		public final boolean test(Object o) {
			count ++;
			return false;
		}

	}

	/**
	 * Counts panels until the first one whose isFocused() is true.
	 */
	static final class FocusedPanelCounter implements Predicate {
		private int count = 0;

		public final int getCount() {
			return count;
		}

		@Override
		public final boolean test(Object o) {
			ViewPanel panel = (ViewPanel) o;
			if (panel.isFocused()) {
				return true;
			}
			count++;
			return false;
		}

	}

	static final class PanelIndexFinder implements Predicate {
		private int count = 0;
		private ViewPanel panel;
		PanelIndexFinder(ViewPanel panel) {
			this.panel = panel;
		}

		public final int getCount() {
			return count;
		}

		@Override
		public final boolean test(Object o) {
			// Compares by reference, not equals, so only that exact panel instance matches.
			if (panel == (ViewPanel) o) {
				return true;
			}
			count ++;
			return false;
		}
	}

	static final class PanelCloser implements Predicate {
		@Override
		public final boolean test(Object o) {
			((ViewPanel) o).close();
			// Returning false keeps the walk going so every panel in a split is closed.
			return false;
		}
	}

}
