/*
 * Prints the directory table through the Java print API, splitting it into column groups that fit
 * the page width and row blocks that fit the page height. perform resets laidOut and starts a
 * PrinterJob whose PagePrinter lays out the pages on its first callback. After that, each page
 * index paints one row block of one column group. Group boundaries, sizes and the page count live
 * in fields that layoutPages fills and paintPage reads, so layoutPages must run before any page is
 * painted.
 */
package com.quabelix.antcommander.plugins.directorytable.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.plugins.directorytable.DirectoryTablePanel;
import com.quabelix.model.Model;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Table printing
 */
public final class PrintAction extends DefaultAction {

	private JTable table;
	private JTableHeader tableHeader;
	/**
	 * Pixel offset in the full table where each column group starts, with one extra entry for the
	 * end of the last group.
	 */
	private int[] pageColumnStarts = null;
	private boolean laidOut = false;
	private int pageCount = 0;
	private int columnGroupIndex = 0;
	/**
	 * After layout this holds the number of groups plus one, because it counts boundaries; hence
	 * the "- 1" wherever groups are counted.
	 */
	private int columnGroupCount = 0;
	/**
	 * Height available for rows on each page, a whole number of row heights after layout.
	 */
	private double pageContentHeight;
	private double headerHeight;
	private double pageWidth;
	private double pageHeight;
	private int lineHeight;
	private double tableHeight;
	private double rowHeight;

	public PrintAction(Model model) {
		super(model, "Print");
		ActionUtils.setPanelClass(this, DirectoryTablePanel.class);
	}

	@Override
	protected final boolean perform(ActionEvent e) throws Exception {
		DirectoryTablePanel dirPanel = (DirectoryTablePanel) ActionUtils.getActionPanel(this);
		table = dirPanel.getTable();
		laidOut = false;
		PrinterJob job = PrinterJob.getPrinterJob(); 
		job.setPrintable(new PagePrinter());
		boolean ok = job.printDialog(); 
		if (!ok) {
			return false;
		}
		job.print(); 
		return true;
	}

	final class PagePrinter implements Printable {

		@Override
		public final int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
			Graphics2D g2 = (Graphics2D) g;
			// The layout needs the printer's Graphics and PageFormat, so it runs inside the first
			// callback rather than in perform.
			if (!laidOut) {
				layoutPages(g, pageFormat);
			}
			g2.setColor(Color.black);
			if (pageIndex >= pageCount) {
				return Printable.NO_SUCH_PAGE;
			} else {
				// The column group follows from the page index, cycling through the groups.
				columnGroupIndex = pageIndex % (columnGroupCount - 1);
				// Example with three column groups (columnGroupCount 4): page index 4 gives group
				// 4 % 3 = 1 on row block 4 / 3 = 1, so all groups of one row block print
				// consecutively.
				g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
				int pageRow = pageIndex / (columnGroupCount - 1);
				paintPage(g2, pageRow, columnGroupIndex);
				return Printable.PAGE_EXISTS;
			}
		}
	}

	public final void layoutPages(Graphics g, PageFormat pageFormat) {
		pageColumnStarts = null;
		columnGroupCount = 0;
		columnGroupIndex = 0;
		lineHeight = g.getFontMetrics().getHeight();
		tableHeader = table.getTableHeader();
		headerHeight = tableHeader.getHeight() + table.getRowMargin();
		pageHeight = pageFormat.getImageableHeight();
		pageWidth = pageFormat.getImageableWidth();
		tableHeight = table.getHeight();
		rowHeight = table.getRowHeight() + table.getRowMargin();

		// Subtract the header and footer heights, then round down to an integral number of rows
		pageContentHeight = (int)(pageHeight - headerHeight - (lineHeight << 1));
		// Example: imageable height 700, header 20 and line height 12 leave 700 - 20 - 24 = 656;
		// with 17-pixel rows that rounds down to 38 rows, or 646.
		pageContentHeight = Math.floor(pageContentHeight / rowHeight) * rowHeight;

		TableColumnModel colModel = tableHeader.getColumnModel();
		// find the ranges of columns to be printed on each page
		int columns = colModel.getColumnCount();
		int margin = colModel.getColumnMargin();
		// A group boundary can follow at most each column, plus the start and the end, hence
		// columns + 2.
		int[] availableStarts = new int[columns + 2];  // store the beginning of each column group on the full table
		availableStarts[0] = 0;
		int offsetSinceNewPage = 0;
		columnGroupCount = 0;
		for (int column = 0; column < columns; column++) {
			int colWidth = colModel.getColumn(column).getWidth();
			int usedWidth = colWidth + margin;
			if (offsetSinceNewPage + usedWidth > pageWidth) {
				// column doesn't fit on the page, remember where new page starts
				availableStarts[columnGroupCount + 1] = availableStarts[columnGroupCount] + offsetSinceNewPage;
				// Example: widths 300, 300 and 100 with no margin on a 500-wide page give starts
				// 0, 300 and 700, because column 1 opens a new group that column 2 then joins.
				offsetSinceNewPage = colWidth;
				columnGroupCount++;
			} else {
				offsetSinceNewPage += usedWidth;
			}
		}
		if (offsetSinceNewPage > 0) {
			availableStarts[columnGroupCount + 1] = availableStarts[columnGroupCount] + offsetSinceNewPage;
			columnGroupCount++;
		}
		columnGroupCount++;  // one more entry for the end of the last column group
		pageColumnStarts = new int[columnGroupCount];
		for (int i = 0; i < columnGroupCount; i++) {
			pageColumnStarts[i] = availableStarts[i];
		}	

		pageCount = (int)(tableHeight / pageContentHeight);
		// A remainder holding at least one full row needs one more page; smaller remainders are
		// dropped.
		if ((tableHeight % pageContentHeight) >= rowHeight) {
			pageCount++;
		}
		// Each row block prints once per column group.
		pageCount = pageCount * (columnGroupCount - 1);
		laidOut = true;
	}

	public final void paintPage(Graphics2D g2, int pageIndex, int columnGroup) {
		/* paint footer */
		String footerString = "Page: " + (pageIndex + 1);
		if (columnGroupCount > 1) {
			footerString += "-" + (columnGroup + 1);
		}
		int xmin = pageColumnStarts[columnGroup];
		int xmax = pageColumnStarts[columnGroup + 1];
		int groupWidth = xmax - xmin;
		// The footer sits near the horizontal middle of the group's width, one text line above the
		// bottom of the imageable area.
		g2.drawString(footerString, groupWidth / 2 - 35, (int) (pageHeight - lineHeight));
		// The last row block may be shorter than a full page.
		double contentHeight = Math.min(pageContentHeight, tableHeight - pageIndex * pageContentHeight);
		/* paint header */
		g2.translate(-pageColumnStarts[columnGroup], 0);
		// Shifting left by the group's start puts its first column at the page's left edge; the
		// clip, in table coordinates, keeps other groups' header cells out.
		g2.setClip(xmin, 0, groupWidth, (int)headerHeight);
		tableHeader.paint(g2);
		// move the origin to the rows of this page for table painting
		g2.translate(0.0, headerHeight);
		// Moving up by the height of earlier blocks places this block's first row right below the
		// header; the clip limits painting to this block's rows.
		g2.translate(0.0, -pageContentHeight * pageIndex);
		g2.setClip(xmin, (int)(pageContentHeight * pageIndex), groupWidth, (int)contentHeight);
		table.paint(g2);
		// Frames the header and rows of this page; the header lies above the clip origin in these
		// coordinates, hence the subtraction of headerHeight.
		g2.drawRect(xmin, (int)((pageContentHeight * pageIndex) - headerHeight), groupWidth, (int)(contentHeight + headerHeight));
	}
}
