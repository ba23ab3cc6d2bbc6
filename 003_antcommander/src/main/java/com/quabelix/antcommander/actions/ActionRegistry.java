/*
 * Builds the application's action set: the constructor instantiates every action against the
 * shared Model, and most instances are discarded at once, so any lasting effect comes from their
 * constructors. Which actions exist depends on the pro edition flag, the operating system, the
 * AllowExperimentalCloud parameter and, for one action, a file in the application directory.
 * Bookmark menus are produced by bookmarkActions, which turns the model's bookmark tree into a
 * tree of actions and is handed to NodeAction instances as a lambda, so it is re-run on each call.
 * The static historyItemToAction supplies a matching converter for history entries.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.ChangeShortcutAction;
import com.quabelix.actions.NodeAction;
import com.quabelix.actions.RepeatAction;
import com.quabelix.actions.ShowPopUpNodeAction;
import com.quabelix.actions.TreeNodeEditorAction;
import com.quabelix.antcommander.actions.CommanderAction.CommanderActionType;
import com.quabelix.antcommander.actions.LocationAction.LocationType;
import com.quabelix.antcommander.actions.ReplacePanelAction.ReplaceMode;
import com.quabelix.antcommander.actions.file.BookmarkExecuteAction;
import com.quabelix.antcommander.actions.file.CategorizeFilesAction;
import com.quabelix.antcommander.actions.file.ChangeDateTimeAction;
import com.quabelix.antcommander.actions.file.CheckFileAction;
import com.quabelix.antcommander.actions.file.ClipboardFilesAction;
import com.quabelix.antcommander.actions.file.CopyFilesAction;
import com.quabelix.antcommander.actions.file.CopyLastModifiedAction;
import com.quabelix.antcommander.actions.file.CopyNamesAction;
import com.quabelix.antcommander.actions.file.CopyToDestinationsAction;
import com.quabelix.antcommander.actions.file.CopyWithMappingAction;
import com.quabelix.antcommander.actions.file.CreateDirectoriesAction;
import com.quabelix.antcommander.actions.file.CreateDirectoryAction;
import com.quabelix.antcommander.actions.file.CreateLinkAction;
import com.quabelix.antcommander.actions.file.CreateListTextAction;
import com.quabelix.antcommander.actions.file.DeleteAction;
import com.quabelix.antcommander.actions.file.DuplicateAction;
import com.quabelix.antcommander.actions.file.EmptyContentAction;
import com.quabelix.antcommander.actions.file.ExecuteAction;
import com.quabelix.antcommander.actions.file.ExecuteCommandAction;
import com.quabelix.antcommander.actions.file.ExecuteWithAction;
import com.quabelix.antcommander.actions.file.FileAction.ActionTarget;
import com.quabelix.antcommander.actions.file.FileChecksumsAction;
import com.quabelix.antcommander.actions.file.FileGraphAction;
import com.quabelix.antcommander.actions.file.FileListAction;
import com.quabelix.antcommander.actions.file.FileOperationAction;
import com.quabelix.antcommander.actions.file.FileStatsAction;
import com.quabelix.antcommander.actions.file.MonitorChangesAction;
import com.quabelix.antcommander.actions.file.MoveFilesAction;
import com.quabelix.antcommander.actions.file.NewFileAction;
import com.quabelix.antcommander.actions.file.NewFileFromClipboardAction;
import com.quabelix.antcommander.actions.file.NewFromTemplateAction;
import com.quabelix.antcommander.actions.file.OpenAsTemplateAction;
import com.quabelix.antcommander.actions.file.PackAction;
import com.quabelix.antcommander.actions.file.ProjectDashboardAction;
import com.quabelix.antcommander.actions.file.RenameExtensionAction;
import com.quabelix.antcommander.actions.file.RenameFileAction;
import com.quabelix.antcommander.actions.file.ReplaceInFilesAction;
import com.quabelix.antcommander.actions.file.SameLastModifiedAction;
import com.quabelix.antcommander.actions.file.ShareDirectoryAction;
import com.quabelix.antcommander.actions.file.SplitFileAction;
import com.quabelix.antcommander.actions.file.TouchFileAction;
import com.quabelix.antcommander.actions.file.TutorialAction;
import com.quabelix.antcommander.actions.file.UnpackFileAction;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.filesettings.FileSystemSettingsPanel;
import com.quabelix.antcommander.filesettings.MainSettingsPanel;
import com.quabelix.antcommander.filesettings.PluginsSettingsPanel;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.applet.AppletBookmarksAction;
import com.quabelix.antcommander.plugins.applet.StopAppletAction;
import com.quabelix.antcommander.plugins.directorytable.actions.AdjustColumnsAction;
import com.quabelix.antcommander.plugins.directorytable.actions.ColorizeNumbersAction;
import com.quabelix.antcommander.plugins.directorytable.actions.CompareFilesAction;
import com.quabelix.antcommander.plugins.directorytable.actions.PrintAction;
import com.quabelix.antcommander.plugins.directorytable.actions.RenameAction;
import com.quabelix.antcommander.plugins.directorytable.actions.SelectionAction;
import com.quabelix.antcommander.plugins.directorytable.actions.ShuffleAction;
import com.quabelix.antcommander.plugins.editor.BinaryEditorAction;
import com.quabelix.antcommander.plugins.editor.ClipboardAction;
import com.quabelix.antcommander.plugins.editor.FindInProjectAction;
import com.quabelix.antcommander.plugins.editor.FindReplaceAction;
import com.quabelix.antcommander.plugins.editor.SaveTextAction;
import com.quabelix.antcommander.plugins.editor.UndoRedoAction;
import com.quabelix.antcommander.plugins.generic.ConfigureMegaToolbarAction;
import com.quabelix.antcommander.plugins.generic.ShowBookmarkAction;
import com.quabelix.antcommander.plugins.image.actions.ImageClipboardAction;
import com.quabelix.antcommander.plugins.image.actions.ImageZoomUtils;
import com.quabelix.antcommander.plugins.image.actions.RotateFlipAction;
import com.quabelix.antcommander.plugins.image.actions.RotationUtils;
import com.quabelix.antcommander.plugins.shells.SavedCommandsAction;
import com.quabelix.antcommander.plugins.shells.TerminalCommandAction;
import com.quabelix.io.IOUtils;
import com.quabelix.model.Bookmark;
import com.quabelix.model.HistoryItem;
import com.quabelix.model.Model;
import com.quabelix.model.Node;
import com.quabelix.ui.ApplicationActions;
import com.quabelix.ui.UIUtils;
import com.quabelix.ui.components.BookmarkEditor;
import com.quabelix.util.StringUtils;

import java.awt.AWTEvent;
import java.awt.MouseInfo;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * Holds no state beyond the model, so the construction order in the constructor is the main thing
 * to keep in mind when adding actions.
 */
public final class ActionRegistry {

	// Keeps, for each comma separated item, the text after its last '>'
	public static final Function<String, String> TRAILING_NAME_EXTRACTOR = string ->
		(String) StringUtils.toList(string, ",", true).stream()
			.map(s -> StringUtils.stringAfterLast(s, ">", true))
			.collect(Collectors.joining(","));

	/**
	 * Set once in the constructor and read again later by bookmarkActions and the bookmark factory
	 * methods, which the NodeAction lambdas call after construction has finished.
	 */
	private Model model;

	/**
	 * Every action is created here, in order; conditional blocks decide which ones exist for a
	 * given edition and platform, so a missing action usually means its condition was false.
	 */
	public ActionRegistry(Model model) {
		this.model = model;
		ApplicationActions actionContext = this.model.getActionContext();

		// The lambda runs only when it is invoked, not here, so updatePanelAndSave and the
		// creation of a new MainSettingsPanel happen each time it is called rather than once at
		// startup.
		actionContext.getShowDialogAction("Settings", () -> {
			ActionUtils.updatePanelAndSave(model, false);
			return new MainSettingsPanel(model);
		});
		// The lookup by name depends on the getShowDialogAction call above having made an action
		// named "Settings" available; moving this line above that call would break it.
		actionContext.getAction("Settings").putValue("Category", "Configuration");
		actionContext.registerDefaultActions();
		new ClockAction(model);
		// Only the pro edition gets the execute-action and share-directory actions; both are
		// skipped entirely otherwise.
		if (model.getApp().isPro()) {
			new ExecuteActionAction(model);
			new ShareDirectoryAction(model);
		}
		new CommanderAction(model, CommanderActionType.SEND_LOGS);
		new RepeatAction(model);
		new QuickToolBarAction(model);
		new QuickToolBarEditorAction(model);
		new NewFileAction(model, true);
		new NewFileAction(model, false);
		new NewFileFromClipboardAction(model);
		new NewFromTemplateAction(model);
		new OpenAsTemplateAction(model);
		new FileListAction(model);
		new SplitFileAction(model);
		new CommanderAction(model, CommanderActionType.TERMINAL);
		new CopyFilesAction(model);
		new MoveFilesAction(model);
		// The same classes as the two lines above, created again under distinct names; the
		// FlatDestinationFiles value, stored as a Boolean here, is the only thing that tells the
		// flat variants apart from the plain copy and move.
		new CopyFilesAction(model, "CopyFilesFlat").putValue("FlatDestinationFiles", true);
		new MoveFilesAction(model, "MoveFilesFlat").putValue("FlatDestinationFiles", true);
		new CopyToDestinationsAction(model);
		new CopyToDestinationsAction(model, true);
		new CopyWithMappingAction(model);
		new CopyLastModifiedAction(model);
		new CommanderAction(model, CommanderActionType.COPY_FILE_LOCATION);
		new CopyNamesAction(model, "CopyFileNames");
		new CopyNamesAction(model, "CopyFilePaths");
		new CopyNamesAction(model, "CopyNames");
		new FileOperationAction(model, FileOperationAction.Operation.COPY_CONTENT_TO_CLIPBOARD, ActionTarget.SELECTION);
		new ClipboardFilesAction(model, "CutFiles");
		new ClipboardFilesAction(model, "CopyFilesToClipboard");
		new ClipboardFilesAction(model, "PasteFiles");
		new FileStatsAction(model);
		new FileChecksumsAction(model);
		new FileGraphAction(model);
		new ProjectDashboardAction(model);
		new CreateDirectoryAction(model);
		new CreateDirectoriesAction(model);
		new DuplicateAction(model);
		new CategorizeFilesAction(model);
		new TutorialAction(model);
		new CheckFileAction(model);
		new CreateListTextAction(model);
		// Bookmark files open in the bookmarkfile: file system, which only the pro edition has.
		if (model.getApp().isPro()) {
			new FileOperationAction(model, FileOperationAction.Operation.NEW_BOOKMARK_FILE);
		}
		// Two DeleteAction instances share one class and differ only by their name and the boolean
		// flag passed with it.
		new DeleteAction(model, "DeleteFile", false);
		new DeleteAction(model, "DeleteFilePermanently", true);
		new RenameAction(model, false);
		new RenameAction(model, true);
		new RenameExtensionAction(model);
		new RenameFileAction(model);
		new ReplaceInFilesAction(model);
		new ExecuteAction(model, false);
		new ExecuteAction(model, true);
		new PackAction(model);
		new UnpackFileAction(model, true);
		new UnpackFileAction(model, false);
		new FileOperationAction(model, FileOperationAction.Operation.GIT_ADD, ActionTarget.SELECTION);
		new FileOperationAction(model, FileOperationAction.Operation.GIT_IGNORE, ActionTarget.SELECTION);
		new TouchFileAction(model);
		new ChangeDateTimeAction(model);
		new DiffDirectoriesAction(model);
		new FileOperationAction(model, FileOperationAction.Operation.TO_CREATION_DATE, ActionTarget.SELECTION);
		new SameLastModifiedAction(model);
		new EmptyContentAction(model);
		new MatchLstRootAction(model);
		new CommanderAction(model, CommanderActionType.VIEW_IN_GITHUB);
		new ExecuteWithAction(model);
		new MonitorChangesAction(model);
		// Link creation is offered only on non-Windows systems, in two variants chosen by the
		// boolean argument.
		if (!UIUtils.IS_WINDOWS) {
			new CreateLinkAction(model, true);
			new CreateLinkAction(model, false);
		}
		new TreeNodeEditorAction(model, "Panel");
		// As with Settings, the panel is built inside the lambda, so the second argument of
		// updatePanelAndSave, true here and false for Settings, takes effect only when the lambda
		// is invoked.
		model.getActionContext().getShowDialogAction("ShowPlugInSettings", () -> {
			ActionUtils.updatePanelAndSave(model, true);
			return new PluginsSettingsPanel(model);
		});
		new CommanderAction(model, CommanderActionType.SHOW_PANEL_SETTINGS);
		model.getActionContext().getShowDialogAction("ShowFileSystemSettings", () -> {
			return new FileSystemSettingsPanel(model);
		});
		// Bookmarks of type ExecutionBookmark are edited through a tree node editor whose callback
		// opens the chosen bookmark with BookmarkExecuteAction.openBookmark.
		BookmarkEditor.createTreeNodeEditorAction(model, "ExecutionBookmark", bm -> BookmarkExecuteAction.openBookmark(model, bm));
		new UserMenuAction(model);
		new ChangeShortcutAction(model);

		new FileOpenAction(model, "AddPanel");
		new RemovePanelAction(model, false);
		new RemovePanelAction(model, true);
		// The three QuickView variants share the FileOpenAction class and the UseSelectedFile flag
		// and differ only in which mode key is set; all flag values in this block are stored as
		// the string "true".
		FileOpenAction quickView = new FileOpenAction(model, "QuickView");
		quickView.putValue("WindowMode", "true");
		quickView.putValue("UseSelectedFile", "true");
		FileOpenAction quickViewTab = new FileOpenAction(model, "QuickViewTab");
		quickViewTab.putValue("TabMode", "true");
		quickViewTab.putValue("UseSelectedFile", "true");
		FileOpenAction quickViewSplit = new FileOpenAction(model, "QuickViewSplit");
		quickViewSplit.putValue("SplitMode", "true");
		quickViewSplit.putValue("UseSelectedFile", "true");
		// Only the window variant of QuickView is passed to bindEnabledState; the tab and split
		// variants are not.
		ActionUtils.bindEnabledState(model, quickView);
		// Clone and CloneTabPanel are told apart from a plain file open only by the CloneMode and
		// CloneTab keys.
		FileOpenAction clone = new FileOpenAction(model, "Clone");
		clone.putValue("CloneMode", "true");
		FileOpenAction cloneTab = new FileOpenAction(model, "CloneTabPanel");
		cloneTab.putValue("CloneTab", "true");
		// ShowClipboard combines UseClipboard with WindowMode, reusing the window mode set on
		// QuickView.
		FileOpenAction showClipboard = new FileOpenAction(model, "ShowClipboard");
		showClipboard.putValue("UseClipboard", "true");
		showClipboard.putValue("WindowMode", "true");
		new ReplacePanelAction(model, ReplaceMode.ASK_REPLACE_PANEL);
		new ReplacePanelAction(model, ReplaceMode.PREVIEW);
		new ReplacePanelAction(model, ReplaceMode.ONE_UP);
		new RenameTabPanelAction(model);
		new AddTabAction(model);
		new CommanderAction(model, CommanderActionType.SHIFT_TAB_PANEL_LEFT);
		new CommanderAction(model, CommanderActionType.SHIFT_TAB_PANEL_RIGHT);
		new CommanderAction(model, CommanderActionType.PANEL_IMAGE_TO_CLIPBOARD);
		new CommanderAction(model, CommanderActionType.VIEW_PANEL_IMAGE_TO_CLIPBOARD);
		new CommanderAction(model, CommanderActionType.VIEWPORT_IMAGE_TO_CLIPBOARD);
		new CommanderAction(model, CommanderActionType.SHOW_TOP_USED_EXECUTION);

		new LinkPanelAction(model, true);
		new LinkPanelAction(model, false);
		new CommanderAction(model, CommanderActionType.SHOW_SEARCH_HELP);
		new CommanderAction(model, CommanderActionType.HELP_ACTION);
		new CommanderAction(model, CommanderActionType.SHOW_CONSOLE_ACTION);
		new ExecuteCommandAction(model);
		new LocationAction(model, LocationType.GO_TO);
		new LocationAction(model, LocationType.GO_TO_LOCAL);
		new LocationAction(model, LocationType.GO_TO_TEXT_FIELD);
		new LocationAction(model, LocationType.GO_TO_MATCHING);
		new LocationAction(model, LocationType.GO_TO_GITHUB);
		new LocationAction(model, LocationType.GO_TO_RCLONE);
		// Cloud locations (S3, Azure, Google Drive, Google Storage, Dropbox) exist only when the
		// AllowExperimentalCloud parameter is true; the rclone and GitHub locations above are
		// always created.
		if (model.getBoolParam("AllowExperimentalCloud")) {
			new LocationAction(model, LocationType.GO_TO_S3);
			new LocationAction(model, LocationType.GO_TO_S3_HOP);
			new LocationAction(model, LocationType.GO_TO_AZURE);
			new LocationAction(model, LocationType.GO_TO_GDRIVE);
			new LocationAction(model, LocationType.GO_TO_GSTORAGE);
			new LocationAction(model, LocationType.GO_TO_DROPBOX);
		}
		new LocationAction(model, LocationType.GO_TO_CLUSTER);
		new LocationAction(model, LocationType.GO_TO_CLUSTER_FILE);
		new LocationAction(model, LocationType.GO_TO_LINK);
		new LocationAction(model, LocationType.GO_TO_PROJECT);
		new LocationAction(model, LocationType.UP);
		new LocationAction(model, LocationType.ROOT);
		new LocationAction(model, LocationType.RELOAD);
		new LocationAction(model, LocationType.LAZY_RELOAD);
		new LocationAction(model, LocationType.PASTE_LOCATION);
		new LocationAction(model, LocationType.SELECTION);
		// The third argument is the step through the history: -1 for Back and 1 for Forward; both
		// instances are kept so the mouse listener below can call them directly.
		HistoryEntryAction back = new HistoryEntryAction(model, "Back", -1);
		HistoryEntryAction forward  = new HistoryEntryAction(model, "Forward", 1);
		// Extra mouse buttons 4 and 5 go back and forward in the history
		if (Toolkit.getDefaultToolkit().areExtraMouseButtonsEnabled() && MouseInfo.getNumberOfButtons() > 3) {
			// The listener is registered with the toolkit, so it receives mouse events from every
			// window of the application, not just one panel.
			Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
				// Reacting only to releases makes one click trigger one history step; presses and
				// clicks pass through untouched.
				if (e instanceof MouseEvent && ((MouseEvent) e).getID() == MouseEvent.MOUSE_RELEASED) {
					MouseEvent ev = (MouseEvent) e;
					if (ev.getButton() > 3) {
						// The action command is the button number as text, for example "4" for the
						// back button, and the extended modifiers of the mouse event are carried
						// over into the ActionEvent.
						ActionEvent actionEvent = new ActionEvent(e.getSource(), e.getID(), ev.getButton() + "", ev.getWhen(), ((MouseEvent) e).getModifiersEx());
						// Buttons above 5 pass the earlier test but match neither branch, so they
						// are ignored.
						if (ev.getButton() == 4) {
							back.actionPerformed(actionEvent);
						} else if (ev.getButton() == 5) {
							forward.actionPerformed(actionEvent);
						}
					}
				}
			}, AWTEvent.MOUSE_EVENT_MASK);
		}
		new LocationAction(model, LocationType.HOME);
		new LocationAction(model, LocationType.ROOTS);
		// The three super bookmark locations are separate LocationType values, each created as its
		// own action.
		new LocationAction(model, LocationType.SUPER_BOOKMARK1);
		new LocationAction(model, LocationType.SUPER_BOOKMARK2);
		new LocationAction(model, LocationType.SUPER_BOOKMARK3);
		new AddBookmarkAction(model, false);
		new AddBookmarkAction(model, true);
		bookmarkActions("ExecutionBookmark");
		// Passing a lambda instead of a prebuilt tree means the bookmark tree is rebuilt from the
		// model each time the NodeAction calls it, so bookmarks added later appear without
		// re-registering the action.
		new NodeAction(model, "ExecutionBookmark", () -> bookmarkActions("ExecutionBookmark"));
		new NodeAction(model, "Bookmark", () -> bookmarkActions("Bookmark"));
		NodeAction action = new NodeAction(model, "PlugInBookmark", () -> bookmarkActions("PlugInBookmark"));
		// The pop-up shows the PlugInBookmark node action created on the line above, so it lists
		// bookmarks for whichever panel is active when bookmarkActions is called.
		new ShowPopUpNodeAction(model, "ShowPopUpPlugInBookmarks", action);
		new LocationAction(model, LocationType.OTHER_PANEL);
		new NavigationAction(model, "PreviousDirFile", -1);
		new NavigationAction(model, "NextDirFile", 1);
		new CommanderAction(model, CommanderActionType.CLOSE_CONNECTION);
		new CommanderAction(model, CommanderActionType.SHOW_TOP_USED_SET_LOCATION);
		new CommanderAction(model, CommanderActionType.SHOW_QUICK_BOOKMARKS);
		new FileOperationAction(model, FileOperationAction.Operation.OPEN_AS_ZIP, ActionTarget.SELECTION);
		// Specific to Windows
		if (UIUtils.IS_WINDOWS) {
			// These three file operations take both the SELECTION and LOCAL_FILE targets and exist
			// only on Windows.
			new FileOperationAction(model, FileOperationAction.Operation.SHOW_FILE_PROPERTIES, ActionTarget.SELECTION, ActionTarget.LOCAL_FILE);
			new FileOperationAction(model, FileOperationAction.Operation.OPEN_AS, ActionTarget.SELECTION, ActionTarget.LOCAL_FILE);
			new FileOperationAction(model, FileOperationAction.Operation.OPEN_AS_ADMINISTRATOR, ActionTarget.SELECTION, ActionTarget.LOCAL_FILE);
			// Restart as administrator requires both that the app is not running as an applet and
			// that AntCommanderPro.exe is present in the application directory returned by
			// IOUtils.getAppDirectory.
			if (!model.getApp().isApplet() && new File(IOUtils.getAppDirectory(), "AntCommanderPro.exe").exists()) {
				new FileOperationAction(model, FileOperationAction.Operation.RESTART_AS_ADMINISTRATOR);
			}
			new CommanderAction(model, CommanderActionType.CONTROL_PANEL);
			new CommanderAction(model, CommanderActionType.MAP_DRIVE);
			new CommanderAction(model, CommanderActionType.UN_MAP_DRIVE);
			new CommanderAction(model, CommanderActionType.SHUTDOWN);
			new CommanderAction(model, CommanderActionType.LOCK_STATION);
			new CommanderAction(model, CommanderActionType.TASK_MANAGER);
		}
		new CommanderAction(model, CommanderActionType.OPEN_FILE_EXPLORER);

		// Actions for the table
		new PrintAction(model);
		new SelectionAction(model, SelectionAction.SelectionMode.SELECT);
		new SelectionAction(model, SelectionAction.SelectionMode.CLEAR_SELECTION);
		new SelectionAction(model, SelectionAction.SelectionMode.INVERT_SELECTION);
		new SelectionAction(model, SelectionAction.SelectionMode.SELECT_ALL);
		new SelectionAction(model, SelectionAction.SelectionMode.SELECT_IN_DIRECTORY);
		new CompareFilesAction(model, false);
		new CompareFilesAction(model, true);
		new AdjustColumnsAction(model, true);
		new ColorizeNumbersAction(model);
		new ShuffleAction(model, ShuffleAction.ShuffleMode.SHUFFLE);

		// Actions for all editors
		new SaveTextAction(model, "SaveText");
		new SaveTextAction(model, "SaveAsText");
		new ClipboardAction(model, "CutText");
		new ClipboardAction(model, "CopyText");
		new ClipboardAction(model, "PasteText");
		// EditorFind and EditorFindNext are created here only for the non-pro edition; the other
		// find and replace actions below are created for both editions.
		if (!model.getApp().isPro()) {
			new FindReplaceAction(model, "EditorFind");
			new FindReplaceAction(model, "EditorFindNext");
		}
		new FindReplaceAction(model, "EditorFindPrevious");
		new FindReplaceAction(model, "EditorReplace");
		new FindReplaceAction(model, "EditorReplaceAll");
		new FindInProjectAction(model);
		new UndoRedoAction(model, true);
		new UndoRedoAction(model, false);
		// The binary editor actions exist only in the pro edition.
		if (model.getApp().isPro()) {
			new BinaryEditorAction(model, "Cut");
			new BinaryEditorAction(model, "Copy");
			new BinaryEditorAction(model, "Paste");
			new BinaryEditorAction(model, "Save");
			new BinaryEditorAction(model, "SaveAs");
			new BinaryEditorAction(model, "Decompile");
		}

		// Actions for image plugin
		new ImageZoomUtils(model, "ZoomOne", "1:1");
		new ImageZoomUtils(model, "ZoomTwice", "2:1");
		new ImageZoomUtils(model, "ZoomHalf", "1:2");
		new ImageZoomUtils(model, "ZoomDouble", "2/1");
		new ImageZoomUtils(model, "ZoomReduce", "1/2");
		new ImageZoomUtils(model, "ZoomFit", "Fit");
		new ImageZoomUtils(model, "ZoomFitLarge", "FitLarge");
		new ImageZoomUtils(model, "ZoomAsk", "Ask");
		new RotationUtils(model);
		new ImageClipboardAction(model);
		new RotateFlipAction(model, "Rotate90CW");
		new RotateFlipAction(model, "Rotate90CCW");
		new RotateFlipAction(model, "FlipH");
		new RotateFlipAction(model, "FlipV");

		// Actions for shell plugins
		new SavedCommandsAction(model);
		// Only the clear-screen terminal command is registered from the TerminalCommand choices.
		new TerminalCommandAction(model, TerminalCommandAction.TerminalCommand.CLEAR_SCREEN);

		// Actions added from plugins
		if (model.getApp().isPro()) {
			new AppletBookmarksAction(model);
			new StopAppletAction(model);
		}
		new ConfigureMegaToolbarAction(model);
		new ShowBookmarkAction(model, "ShowMainBookmarks");
		new ShowBookmarkAction(model, "ShowPlugInBookmarks");
		new ShowBookmarkAction(model, "ShowBookmarkTopVisited");
		new ShowBookmarkAction(model, "ShowBookmarkTopExecuted");
	}

	/**
	 * Converts the bookmarks of one type into a tree of actions. ExecutionBookmark returns early
	 * with one BookmarkExecuteAction per bookmark and no extra entries. Other types map each
	 * bookmark to a go-to LocationAction. For PlugInBookmark the tree is first narrowed to the
	 * active panel's own group, and an AddPlugInBookmark entry is put first.
	 */
	private Node<Action> bookmarkActions(String type) {
		// Names are produced with FileObjectNames.shortNamer, the same namer for every bookmark
		// type.
		Node<Bookmark> bookmarks = Bookmark.getBookmarks(model, type, FileObjectNames.shortNamer);
		if (type.equals("ExecutionBookmark")) {
			return bookmarks.transform(this::createExecutionBookmarkAction);
		}
		if (type.equals("PlugInBookmark")) {
			// The group name is the active panel model's name plus " Bookmarks"; for a panel model
			// named Image it is "Image Bookmarks". Because the active panel is read on each call,
			// the result follows whichever panel is active at that moment.
			bookmarks = bookmarks.getSubNode(PanelLayout.forModel(model).getActivePanel().getModel().getName() + " Bookmarks", true);
		}
		Node<Action> node = bookmarks.transform(this::createGoToBookmarkAction);
		if (type.equals("PlugInBookmark")) {
			// A null element goes in only when there are bookmarks, so an empty group shows just
			// the add action with nothing after it.
			if (!node.isEmpty()) {
				node.addElement(null, 0);
			}
			// Inserted at index 0 after the null, it pushes the null to index 1, giving the order
			// AddPlugInBookmark, null, then the bookmark actions.
			node.addElement(model.getActionContext().getAction("AddPlugInBookmark"), 0);
		}
		return node;
	}

	/**
	 * A null bookmark maps to a null action, so null entries in the bookmark tree stay null in the
	 * action tree instead of causing an error.
	 */
	private Action createGoToBookmarkAction(Bookmark bookmark) {
		if (bookmark == null) {
			return null;
		}
		// A new LocationAction is built for every bookmark on every call to bookmarkActions; none
		// are reused.
		LocationAction actionGoto = new LocationAction(model, LocationType.GO_TO_BOOKMARK);
		// The bookmark must be applied before openLocation, which is called on the action already
		// configured from it.
		actionGoto.applyBookmark(bookmark);
		actionGoto.openLocation();
		return actionGoto;
	}

	/**
	 * Null handling matches createGoToBookmarkAction, so both converters keep null entries of the
	 * tree as null.
	 */
	private Action createExecutionBookmarkAction(Bookmark bookmark) {
		if (bookmark == null) {
			return null;
		}
		return new BookmarkExecuteAction(model, bookmark);
	}

	/**
	 * Returns a converter rather than an action, so callers can map a whole history list; each
	 * item gets its own GO_TO_HISTORY LocationAction.
	 */
	public static Function<HistoryItem, Action> historyItemToAction(Model model) {
		return item -> {
			String location = item.getValue();
			LocationAction action = new LocationAction(model, LocationAction.LocationType.GO_TO_HISTORY);
			// The raw location is stored under Location, while Name gets the credential-masked
			// form, so the visible label can differ from the value the action uses.
			action.putValue("Location", location);
			action.putValue("Name", FileObjectNames.maskCredentials(location));
			// openLocation is called after both values are set, the same order
			// createGoToBookmarkAction uses with applyBookmark.
			action.openLocation();
			return action;
		};
	}

}
