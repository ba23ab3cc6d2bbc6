/*
 * Shows the files of one location in a sortable, filterable table, with a search field in the
 * toolbar, status bar texts, drag and drop for copying or moving files, and selection restoring
 * after navigation. initUI builds the table and its listeners, and must run before initToolbar,
 * whose search field installs its filter on the table; setNewLocation in turn uses that search
 * field. Table selection is mirrored into the LocationModel, and model updates refresh the status
 * bar and the color statistics. close() removes the listeners added here.
 */
package com.quabelix.antcommander.plugins.directorytable;

import com.quabelix.actions.QuickAction;
import com.quabelix.antcommander.actions.file.CopyFilesAction;
import com.quabelix.antcommander.actions.file.ExecuteAction;
import com.quabelix.antcommander.actions.file.MoveFilesAction;
import com.quabelix.antcommander.file.ExcludingFileSelector;
import com.quabelix.antcommander.file.FileComparators;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectTransferable;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.antcommander.plugins.PanelCreationException;
import com.quabelix.antcommander.plugins.PanelLayout;
import com.quabelix.antcommander.plugins.PanelViewUtils;
import com.quabelix.antcommander.plugins.ViewPanel;
import com.quabelix.antcommander.plugins.directorytable.actions.RenameAction;
import com.quabelix.io.LogManager;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.UIUtils;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.components.TextComponentUtils;
import com.quabelix.ui.components.table.AdvancedTable;
import com.quabelix.ui.components.table.RendererFactory;
import com.quabelix.ui.components.table.TableCellDecorator;
import com.quabelix.ui.components.table.TableFactory;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.NoObfuscationName;
import com.quabelix.util.StringUtils;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;

/**
 * UI panel showing the files of a directory in a table.
 */
@NoObfuscationName
public class DirectoryTablePanel extends ViewPanel {
    
    /**
     * Names of parameters read from the model's settings; grid visibility and directory sorting
     * are read with getBoolParam in this class.
     */
    public static final String TABLE_BACKGROUND = "TableBackground";    //NOI18N
    public static final String SUB_FOLDERS = "SubFolders";              //NOI18N
    public static final String HIDE_FILE_ICON = "HideFileIcon";         //NOI18N
    public static final String PRECISE_BYTE = "PreciseByte";            //NOI18N
    public static final String TIME_AGO = "TimeAgo";					// NOI18N
    public static final String RENAME_REGEXP = "RenameRegExp";			// NOI18N
    public static final String SHOW_HORIZONTAL_GRID = "ShowHorizontalGrid";   //NOI18N
    public static final String SHOW_VERTICAL_GRID = "ShowVerticalGrid"; //NOI18N
    public static final String DATE_TIME_FORMAT = "DateTimeFormat";     // NOI18N

    /* Custom table properties */
    public static final String KEEP_DIRECTORIES_SORTED_BY_NAME = "KeepDirectoriesSortedByName";   //NOI18N
    public static final String FIXED_SIZE_LAST_COLUMNS = "FixedSizeLastColumns";    //NOI18N
    public static final String RELOAD_KEEPS_SEARCH = "ReloadKeepsSearch";           //NOI18N
    
    private AdvancedTable<FileObject> table;
    /**
     * Serves both as a cell decorator and as a table model listener that rebuilds its coloring
     * statistics.
     */
    private ColorCellRenderer colorCellRenderer;
    /**
     * Kept in fields so close() can remove exactly these listeners.
     */
    private ListSelectionListener selectionListener;
    private DirectoryMouseHandler mouseListener;
    private AdvancedTextField atfSearch;
    /**
     * Only created in the pro edition; stays null otherwise, which the status refresh checks.
     */
    private TableSearchFilter tableSearch;
    /**
     * Created lazily on the first row update and reused for every later one.
     */
    private Runnable refreshStatusBar;
    
    public DirectoryTablePanel(LocationModel model) throws PanelCreationException {
        super(model);
    }
    
    @Override
    public JComponent initUI() {
        table = TableFactory.createAdvancedTable(new DirectoryTableModel(), getModel());
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        registerTableActions();
        addTableListeners();
        colorCellRenderer = new ColorCellRenderer(getModel());
        // Registered on the model so each change in rows rebuilds the size and date statistics the
        // color decorator reads.
        table.getTableModel().addTableModelListener(colorCellRenderer);
        // Both decorators are combined into one renderer, with the color decorator listed before
        // DirectoryCellRenderer.
        TableCellRenderer cellRenderer = RendererFactory.createBiColorTableCellRenderer(new TableCellDecorator[]{ 
                colorCellRenderer, new DirectoryCellRenderer(getModel())});
        table.setCellRenderer(cellRenderer);
        table.setShowHorizontalLines(getModel().getBoolParam(DirectoryTablePanel.SHOW_HORIZONTAL_GRID));
        table.setShowVerticalLines(getModel().getBoolParam(DirectoryTablePanel.SHOW_VERTICAL_GRID));
        // Drops the built-in cut action from the table's action map.
        table.getActionMap().remove("cut");
        addTableComparators();
        PanelViewUtils.applyStyle(getModel(), table);
        // The scroll pane, not the table, is added to the panel and returned as the view
        // component.
        JScrollPane scrollPane = PanelViewUtils.wrapInScrollPane(getModel(), table);
        add(scrollPane, "center, grow, push"); //$NON-NLS-1$
        return scrollPane;
    }

    @Override
	public JToolBar initToolbar() {
		JToolBar toolbar = super.initToolbar();
		// The return value is ignored; createSearchField stores the field in atfSearch.
		createSearchField();
		toolbar.add(atfSearch);
		return toolbar;
	}

	private AdvancedTextField createSearchField() {
		// History is removed in close()
		atfSearch = new AdvancedTextField(getModel(), getModel().getApp().isPro() ? "SearchTable" : "SearchTableBasic"); //NOI18N
		atfSearch.setAlignmentY(0.5f);
		KeyStroke ksFocus = KeyStroke.getKeyStroke(KeyEvent.VK_F, UIUtils.CTRL);
		// Ctrl+F focuses the search field whenever any component inside this panel has focus.
		registerKeyboardAction(ae -> atfSearch.grabFocus(), ksFocus, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		atfSearch.setResizable(false);
		// Pressing Enter in the search field opens the first visible file.
		atfSearch.addActionListener(ae -> openFirstFile(ae));
		QuickAction actionSelectAll = new QuickAction("SelectAllInTable", (ActionListener) ae -> selectAllTable());
		// Alt+A selects every table row; selectAllTable also strips the character macOS types for
		// that key.
		EventUtils.addShortcut(atfSearch, KeyEvent.VK_A, KeyEvent.ALT_DOWN_MASK, "SelectAllInTable", actionSelectAll);
		// Add search shortcut just selecting in directory
		EventUtils.addShortcut(atfSearch, KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK, "SelectInDirectory", getModel().getParent().getActionContext().getAction("SelectInDirectory"));
		// Basic edition: a file matches when its decoded base name, lowercased and passed through
		// removeDiacritics, contains the search text treated the same way.
		if (!getModel().getApp().isPro()) {
		    BiFunction<FileObject, String, Boolean> filter = (file, s) -> {
                String searchItem = StringUtils.removeDiacritics(s.toLowerCase());
                String name = FileObjectNames.getDecodedBaseName(file);
                return StringUtils.removeDiacritics(name.toLowerCase()).contains(searchItem);
		    };
			table.setFilter(filter);
        	// Every text change reapplies the filter with the new text.
        	TextComponentUtils.link(atfSearch, (s) -> table.filter(s, true));
        	return atfSearch;
		}
		this.tableSearch = new TableSearchFilter(this);
		// The string argument is ignored; matching uses the state that tableSearch.search keeps
		// from the linked text field.
		BiFunction<FileObject, String, Boolean> filter = (file, s) -> {
            return tableSearch.matches(file);
        };
		table.setFilter(filter);
    	TextComponentUtils.link(atfSearch, tableSearch::search);
		atfSearch.enableBookmarkAndHistory();	// done in close()
    	TextComponentUtils.addUndoRedoCapability(atfSearch);
		// Show Search help if available
		EventUtils.addShortcut(atfSearch, KeyEvent.VK_H, KeyEvent.CTRL_DOWN_MASK, "ShowSearchHelp",
				getModel().getParent().getActionContext().getAction("ShowSearchHelp"));
		// Set search location relative to neighbour
		EventUtils.onFocusGained(atfSearch, () -> {
			// Each time the field gains focus, the neighbour panel's location is handed to the
			// search, or null when there is no neighbour.
			ViewPanel neighbour = PanelLayout.forModel(getModel().getParent()).getNeighbourPanel(this);
			if (neighbour == null) {
				tableSearch.setNeighbourFolder(null);
			} else {
				tableSearch.setNeighbourFolder(neighbour.getModel().getLocation());
			}
		});
		return atfSearch;
	}

    private void openFirstFile(ActionEvent e) {
    	// Uses visible rows, so the first file after sorting and filtering is the one opened; an
    	// empty result does nothing.
    	List<FileObject> files = table.getVisibleElements();
		if (files.isEmpty()) {
			return;
		}
		// Select the first visible element just in case
		table.clearSelection();
		// Row 0 is a view index, so after clearing, the first visible row becomes the selection
		// that ExecuteAction works on.
		table.getSelectionModel().addSelectionInterval(0, 0);
		ExecuteAction action = new ExecuteAction(getModel(), true);
		action.actionPerformed(e);
	}
    
    private void registerTableActions() {
    	// Popup listing the four selection actions, shown by the "PopupSelection" action under the
    	// component that fired it.
    	JPopupMenu popup = new JPopupMenu();
		Stream.of("Select", "ClearSelection", "InvertSelection", "SelectAll") //NOI18N
			.forEach(name -> popup.add(getModel().getActionContext().getAction(name)));
        new QuickAction(getModel(), "PopupSelection", (ActionListener) ae -> {
            JComponent comp = (JComponent) ae.getSource();
            popup.show(comp, 0, comp.getY() + comp.getHeight());
        });
        // Ctrl+Enter on the table runs the parent context's SelectInDirectory action.
        EventUtils.addShortcut(getTable(), KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK, "SelectInDirectory",		// NOI18N
				getModel().getParent().getActionContext().getAction("SelectInDirectory"));
	}
    
	@Override
	protected List<Supplier<String>> getStatusBarInfosSuppliers() {
		Supplier<String> fileCount = () -> getStatusFileCount();
		Supplier<String> fileSize = () -> getStatusFileSize();
		Supplier<String> totalSelected = () -> getStatusSelected();
		Supplier<String> freeSpace = () -> StringUtils.appendNotEmpty(FileObjectUtils.getFreeSpace(getModel().getLocation()), " Free"); //$NON-NLS-1$
		Supplier<String> usedSpace = () -> StringUtils.appendNotEmpty(FileObjectUtils.getUsedSpacePercent(getModel().getLocation()), " Used"); //$NON-NLS-1$
		// The basic edition gets five suppliers; the pro edition adds the folder state as a sixth.
		if (!getModel().getApp().isPro()) {
			return List.of(fileCount, fileSize, totalSelected, freeSpace, usedSpace);
		}
		Supplier<String> folderState = () -> getStatusFolderState();
		return List.of(fileCount, fileSize, totalSelected, freeSpace, usedSpace, folderState);
	}

	private String getStatusFileCount() {
		// Example: in the pro edition with 12 of 40 rows visible this gives "12 / 40 Files"; the
		// basic edition always shows "40 Files".
		int displayedFiles = table.getVisibleElements().size();
		int totalFiles = table.getTableModel().getRowCount();
		if (displayedFiles != totalFiles && getModel().getApp().isPro()) {
			return displayedFiles + " / " + totalFiles + " Files"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return totalFiles + " Files"; //$NON-NLS-1$
	}
	
	private String getStatusFileSize() {
		int displayedFiles = table.getVisibleElements().size();
		int totalFiles = table.getTableModel().getRowCount();
		// The total always covers all rows; in the pro edition with a filter active, the visible
		// rows' total is shown before it.
		String totalSize = FileObjectUtils.formatTotalSize(table.getTableModel().getAllElements());
		if (displayedFiles != totalFiles && getModel().getApp().isPro()) {
			return FileObjectUtils.formatTotalSize(table.getVisibleElements()) + " / " + totalSize;
		}
		return totalSize;
	}
	
	private String getStatusSelected() {
		List<FileObject> selectedFiles = table.getSelectedElements();
		// An empty string hides this entry when nothing is selected.
		if (selectedFiles.isEmpty()) {
			return ""; // Not shown when nothing is selected //$NON-NLS-1$
		}
		String size = FileObjectUtils.formatTotalSize(selectedFiles);
		// The size is left out when it starts with "0"; if formatTotalSize returned "2 KB" for
		// three files the text would be "3 (2 KB) Selected".
		return selectedFiles.size() + (size.startsWith("0") ? "" : " (" + size + ")") + " Selected"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private String getStatusFolderState() {
		FileObject folder = getModel().getLocation();
		String branch = ""; //$NON-NLS-1$
		try {
			// A missing folder reports only the not-exists text, without a branch.
			if (!folder.exists()) {
				return getModel().getRscString("Status.NotExists.text");	// NOI18N
			}
			branch = FileObjectUtils.getBranchName(folder);
			String state = ""; //$NON-NLS-1$
			if (!FileObjectUtils.isBrowsable(folder)) {
				state = getModel().getRscString("Status.AccessDenied.text");	// NOI18N
			}
			// Checked after the browsable test, so a read-only folder shows ReadOnly even when
			// AccessDenied was also set.
			if (FileObjectUtils.isReadOnly(folder)) {
				state = getModel().getRscString("Status.ReadOnly.text");	// NOI18N
			}
			// With both a state and a branch the result is "state | branch"; otherwise whichever
			// is not empty.
			if (!branch.isEmpty() && !state.isEmpty()) {
				return state + " | " + branch; //$NON-NLS-1$
			}
			if (state.isEmpty()) {
				return branch;
			}
			return state;
		} catch (IOException e) {
			// Returns the branch found before the failure, which is still empty if the exception
			// came earlier.
			return branch;
		}
	}

	private void addTableListeners() {
    	// Deferred to a later event-dispatch turn; drags export the current location with the
    	// model's selected files, and drops go to drop(Transferable, boolean).
    	SwingUtilities.invokeLater(() -> {
    		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(table, DnDConstants.ACTION_COPY, dge -> {} );
    		table.enableDragAndDrop(() -> new FileObjectTransferable(getModel().getLocation(), getModel().getSelectedFiles(), false), this::drop);
    	});
    	selectionListener = e -> {
    		// Skipping adjusting events means the model gets one list per finished selection
    		// change.
    		if (e.getValueIsAdjusting()) {
    			return; // to avoid receiving two events and a wrong selected file list.
    		}
    		List<FileObject> selectedFiles = table.getSelectedElements();
    		// Copies the table selection into the LocationModel, which drag export and other
    		// actions read.
    		getModel().setSelectedFiles(selectedFiles.toArray(FileObject[]::new));
    		if (statusBar != null) {
    			statusBar.refreshContent();
    		}
    	};
    	table.getSelectionModel().addListSelectionListener(selectionListener);
    	mouseListener = new DirectoryMouseHandler(table, getModel());
    	table.addMouseListener(mouseListener);
    	
    	// When the table is created, some default key shortcuts are created
    	EventUtils.removeKeyStrokes(table, "shift DELETE", "F2", "F8", "ENTER", "shift ENTER", "ESCAPE");
    	// Add the default action for table but as customizable shortcuts
    	Action action = getModel().getActionContext().getAction(getModel().getParam("DefaultAction"));
        EventUtils.addShortcut(table, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyEvent.VK_ENTER, 0, "DefaultAction", action);
        // Show the context menu with the proper location when using the context menu key
        EventUtils.addShortcut(table, JComponent.WHEN_FOCUSED, KeyEvent.VK_CONTEXT_MENU, 0, "ContextMenu", ae -> {
        	// Builds a synthetic mouse event at the lead selected row's cell in column 1 so the
        	// popup appears beside that row.
        	Rectangle rect = table.getCellRect(table.getSelectionModel().getLeadSelectionIndex(), 1, true);
        	MouseEvent me = new MouseEvent((Component) ae.getSource(), ae.getID(), ae.getWhen(), ae.getModifiers(), rect.x, rect.y, 1, true);
        	mouseListener.showPopupMenu(me);
        });
        // Store the name and size of the columns when they are changed in UI by the user
        table.getTableHeader().addMouseListener(new MouseAdapter() {
      		@Override
      		public final void mouseReleased(MouseEvent e) {
      			// Saves column names and widths after the user drags or resizes a header column.
      			TableFactory.recordColumns(getModel(), table);
      		}
        });
        table.getModel().addTableModelListener(e -> {
			// Refresh the status bar when rows are updated
			if (statusBar != null && e.getType() == TableModelEvent.UPDATE) {
				if (refreshStatusBar == null) {
					refreshStatusBar = () -> {
						if (tableSearch != null) {
							// In the pro edition the search is reapplied with the current text
							// before the status bar is redrawn.
							tableSearch.refresh(atfSearch.getText());
						}
						statusBar.refreshContent();
					};
				}
    			// Posted with invokeLater rather than run inside the model event.
    			SwingUtilities.invokeLater(refreshStatusBar);
			}
		});
    }

	private void addTableComparators() {
		// Clears the table-level comparator so the per-column comparators set below decide the
		// order.
		table.setComparator(null);
		TableRowSorter<?> sorter = table.getTableRowSorter();
		boolean keepDirectoriesSorted = getModel().getBoolParam(KEEP_DIRECTORIES_SORTED_BY_NAME);
		// Columns 0 to 3 each get a file comparator that honours the
		// keep-directories-sorted-by-name setting.
		for (int i = 0; i < 4; i++) {
			sorter.setComparator(i, FileComparators.forColumn(i, sorter, keepDirectoriesSorted));
		}
		sorter.sort(); // because the comparators changed
	}

	@Override
	public void setNewLocation(FileObject location) {
		try {
			// The search text and selection are captured before being cleared, so a reload of the
			// same folder can restore them.
			atfSearch.addTextToHistory();
			String searchText = atfSearch.getText();
			atfSearch.setText(""); // clear search for new location //$NON-NLS-1$
			FileObject[] selectedFiles = getModel().getSelectedFiles();
			table.clearSelection();
			DirectoryTableModel tableModel = (DirectoryTableModel) table.getTableModel();
			FileObject oldFolder = tableModel.getCurrentFolder();
			// The loading runs while the search is empty, so the new folder's rows are not
			// filtered by the old text.
			tableModel.loadFiles(location, new ExcludingFileSelector(getModel(), ""), false); //$NON-NLS-1$
			// No selection is restored on the first load, when there was no previous folder.
			if (oldFolder != null) {
				selectFiles(oldFolder, location, selectedFiles, searchText);
			}
		} catch (Exception e) {
			LogManager.logError(e);
			// On any failure the error is logged and the table emptied; super.setNewLocation still
			// runs in both cases.
			table.getTableModel().setElements(Collections.emptyList()); // To clear old content when having error
		}
		super.setNewLocation(location);
	}

	public AdvancedTable<FileObject> getTable() {
    	return table;
    }

	public AdvancedTextField getSearchField() {
		return atfSearch;
	}

	private boolean drop(Transferable t, boolean copy) {
    	try {
    		@SuppressWarnings("unchecked")
			List<FileObject> files = (List<FileObject>) t.getTransferData(FileObjectTransferable.objectsFlavor);
            // For a FileObjectTransferable the flag is taken from its isMove() value.
            if (t instanceof FileObjectTransferable) {
            	copy = ((FileObjectTransferable)t).isMove();
            } else if (files instanceof ArrayList) {
            	// File lists coming from outside are moved
            	copy = false;
            }
            // Any failure while reading either flavor or performing the drop returns false.
            FileObject source = (FileObject) t.getTransferData(FileObjectTransferable.directoryFlavor);
            drop(source, files, copy);
			return true;
		} catch (Exception e) {
			return false;
		}
    }

    @Override
	public void drop(FileObject source, List<FileObject> files, boolean copy) throws IOException {
    	Action action;
        // The action is created first but is only run after the same-directory check.
        if (copy) {
        	action = new CopyFilesAction(getModel());
        } else {
        	action = new MoveFilesAction(getModel());
        }
    	// Compares FileName values, so a drop into the folder already shown is ignored.
    	if (source != null && source.getName().equals(getModel().getLocation().getName())) {
    		return; // dropping into the same directory does nothing
    	}
    	if (source == null) {
    		// No source directory given: use the parent of the first file
    		source = files.get(0).getParent();
    	}
        action.putValue("SourceDirectory", source);
        action.putValue("Files", files);
        action.putValue("DestinationPanel", this);
        // The action reads its source, file list and destination panel from these stored values.
        action.actionPerformed(null);
    }
    
	public void selectFiles(FileObject oldFolder, FileObject newFolder, FileObject[] selectedFiles, String searchText) {
    	// Runs once isScanning turns false, so selection works on the fully loaded rows.
    	AsyncUIUtils.waitFor(() -> !isScanning(), () -> {
			// First choice: select the entry that leads back to the previous folder.
			if (selectFileFromParent(oldFolder, newFolder)) {
				return;
			}
			if (!newFolder.getName().equals(oldFolder.getName())) {
				// Another, unrelated folder is shown from the top with no selection.
				table.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
				return;
			}
			selectFiles(selectedFiles, true);
			// Restore the search text when reloading the same folder
			if (!searchText.startsWith("*")) {
				atfSearch.setText(searchText);
			}
		});
    }
    
    public boolean selectFileFromParent(FileObject oldFolder, FileObject newFolder) {
    	Optional<String> parentOfOldFolder = FileObjectNames.findChildSegment(newFolder, oldFolder);
		parentOfOldFolder.ifPresent(fileName -> {
			// Selects the row whose base name equals the segment, and moves focus to the table
			// unless the search field has it.
			table.select(false, f -> f.getName().getBaseName().equals(fileName));
			if (!atfSearch.isFocusOwner()) {
				table.requestFocus();
			}
		});
		return parentOfOldFolder.isPresent();
	}

    public void selectFiles(FileObject[] files, boolean add) {
        if (!add) {
            table.clearSelection();
        }
        // Use names which should be present in the table
        List<FileName> selectedNames = CollectionUtils.convert(FileObject::getName, files);
        // An empty array only clears the selection when add is false.
        if (files.length > 0) {
        	table.select(add, f -> selectedNames.contains(f.getName()));
            if (!atfSearch.isFocusOwner()) {
                table.requestFocus();
            }
        }
    }
    
	private void selectAllTable() {
		table.selectAll();
		if (UIUtils.IS_MAC_OS) {
			// Runs after the key event has been handled, when the typed character is already in
			// the field.
			SwingUtilities.invokeLater(() -> {
				// On Mac, Alt-A inserts a 'å' in the search field
				String text = atfSearch.getText();
				if (text.endsWith("\u00e5")) {
					atfSearch.setText(text.substring(0, text.length() - 1));
				}
			});
		}
	}
    
    private boolean isScanning() {
		// Scanning counts as active until the "LastUpdateTime" client property is set or while the
		// model is still loading.
		return getClientProperty("LastUpdateTime") == null || ((DirectoryTableModel)table.getTableModel()).isLoading();
	}
    
    @Override
    public boolean accept(FileObject file) {
    	// This panel only accepts directories as locations.
    	return FileObjectUtils.isDirectory(file);
    }
    
    @Override
    public EnumSet<ViewPanel.ViewCapability> getCapabilities() {
    	return EnumSet.of(ViewCapability.ViewDirectory, ViewCapability.CopyTo, ViewCapability.SelectFiles);
    }
    
    @Override
    public void close() {
    	// Clean listeners
    	table.getSelectionModel().removeListSelectionListener(selectionListener);
    	table.removeMouseListener(mouseListener);
		// An open rename panel stored under "ReplacePanel" is closed along with this panel.
		if (getClientProperty("ReplacePanel") != null) {
	    	RenameAction.closePanel(this, (JPanel) getClientProperty("ReplacePanel"), null);
		}
		// Drops the search history argument created for the pro search field.
		getModel().getArguments().remove("TextField.History>SearchTable");
		super.close();
    }
}
