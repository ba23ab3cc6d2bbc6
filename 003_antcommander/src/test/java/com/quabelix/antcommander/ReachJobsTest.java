/*
 * Starts a commander in a temporary home and checks that every registered action is reached from
 * the menu bar, one of three right-click menus, a panel toolbar or a menu parameter tree, and that
 * none shows its bare id. Menus are walked on the event thread; toolbar and tree ids are gathered
 * as names, since they may not be registered.
 */
package com.quabelix.antcommander;

import static com.quabelix.antcommander.Commander.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.components.PopupMenu;
import com.quabelix.util.StringUtils;

import java.awt.Component;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped menus, right-click menus and panel toolbars reach every registered action, each shown in words. */
class ReachJobsTest {

	/** The breadcrumb's panel bookmarks (a menu popping up under its button) and the buttons of the editor's find dialog. */
	private static final Set<String> ELSEWHERE = Set.of("PlugInBookmark", "ShowPopUpPlugInBookmarks", "EditorFindNext", "EditorFindPrevious",
			"EditorReplace", "EditorReplaceAll");
	/**
	 * Panel types whose PanelToolbar parameter is read for the comma-separated ids of their
	 * toolbar buttons.
	 */
	private static final List<String> PANEL_TYPES = List.of("DirectoryTable", "DirectoryTree", "TextEditor", "ImageViewer", "Thumbnails",
			"HTMLViewer", "CommandLine", "RichTextEditor", "ImageProViewer", "BinaryEditor", "CommandLinePro", "Powershell", "Gitbash",
			"Wsl", "Cygwin", "TreeMap", "AppletRunner", "Bookmarks", "MegaToolbar");

	@TempDir
	static Path home;

	@Test
	void everyActionIsOnAMenuOrToolbarAndWorded() throws Exception {
		Commander commander = Commander.start(home);
		Model model = commander.model;
		Set<String> bare = new TreeSet<>();
		// Seeded with ELSEWHERE so those ids count as reached without appearing on any walked
		// menu.
		Set<String> reached = new TreeSet<>(ELSEWHERE);
		// Ids named by toolbars and parameter trees; they may be unregistered, so they are checked
		// by name only.
		List<String> named = new ArrayList<>();
		// The id each action is registered under (the clock shows the time as its DEFAULT value).
		Map<Action, String> ids = new IdentityHashMap<>();
		for (Object id : model.getActionContext().getActionMap().keys()) {
			ids.put(model.getActionContext().getAction((String) id), (String) id);
		}
		onEdt(() -> {
			List<Component> items = new ArrayList<>(List.of(commander.frame().getJMenuBar().getComponents()));
			for (String popup : List.of("Popup.File", "Popup.Directory", "Popup.Tab")) {
				// Each popup is built against a throwaway panel; an empty one fails here instead
				// of silently reaching nothing.
				List<Component> popupItems = List.of(new PopupMenu(model, new JPanel(), popup).createMenu().getComponents());
				assertFalse(popupItems.isEmpty(), popup + " is empty");
				items.addAll(popupItems);
			}
			// Indexed loop because submenu items are appended while walking, so the list grows
			// until every nested menu is flattened; an iterator would throw
			// ConcurrentModificationException.
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i) instanceof JMenu) {
					items.addAll(List.of(((JMenu) items.get(i)).getMenuComponents()));
				} else if (items.get(i) instanceof JMenuItem && ((JMenuItem) items.get(i)).getAction() != null) {
					Action action = ((JMenuItem) items.get(i)).getAction();
					// An action not found by identity falls back to its DEFAULT value as the id.
					String id = ids.getOrDefault(action, (String) action.getValue(Action.DEFAULT));
					reached.add(id);
					// Bare only when the label equals the id and Action.<id>.text is empty, e.g. a
					// label "CopyFiles" with no Action.CopyFiles.text.
					if (((JMenuItem) items.get(i)).getText().equals(id) && model.getRscString("Action." + id + ".text").isEmpty()) {
						bare.add(id);
					}
				}
			}
			for (String type : PANEL_TYPES) {
				String toolbar = new LocationModel(model, type).getParam("PanelToolbar");
				named.addAll(StringUtils.toList(toolbar, ",", false));
			}
			return null;
		});
		// Pro actions are not registered in this edition: the words of every id named are checked too.
		for (String tree : List.of("UserMenu", "Popup.File", "Popup.Directory", "Popup.Tab")) {
			named.addAll(collectIds(model.getParamNode(tree, false)));
		}
		reached.addAll(named);
		// "|" entries are skipped; any other named id with empty Action.<id>.text counts as bare.
		named.stream().filter(id -> !id.equals("|") && model.getRscString("Action." + id + ".text").isEmpty()).forEach(bare::add);
		Set<String> unreached = new TreeSet<>();
		for (Object id : model.getActionContext().getActionMap().keys()) {
			if (!reached.contains(id)) {
				unreached.add((String) id);
			}
		}
		assertEquals(Set.of(), bare, "shown by their id");
		assertEquals(Set.of(), unreached, "registered but on no menu or toolbar");
	}

	private static List<String> collectIds(Node<String> node) {
		List<String> ids = new ArrayList<>();
		// Sub-nodes handed to the first consumer are searched recursively and strings handed to
		// the second are collected, flattening nested menus into one list.
		node.forEach(sub -> ids.addAll(collectIds(sub)), ids::add);
		return ids;
	}
}
