/*
 * Shows a month grid with buttons for moving between months, and lets the user pick a day. A
 * single GregorianCalendar holds the month on display. The two buttons step it by one month,
 * clicks on day cells set its date, and each change ends in refresh, which rewrites the month
 * label and the 42 day cells from it. Today's year, month and day are captured once at
 * construction so today can be shown in red, while selectedDay tracks the grey-highlighted choice
 * across month changes.
 */
package com.quabelix.antcommander.browse.cloud;

import com.quabelix.antcommander.browse.BaseDialogPanel;
import com.quabelix.model.Model;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel for a calendar
 */
public final class CalendarPanel extends BaseDialogPanel {

	private static final String[] dayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

	private static final String[] monthNames = {"JANUARY ", "FEBRUARY ", "MARCH ", "APRIL ", "MAY ", "JUNE ", "JULY ", "AUGUST ", "SEPTEMBER ",
			"OCTOBER ", "NOVEMBER ", "DECEMBER "};

	/**
	 * refresh rewrites February's entry to 28 or 29 for the displayed year, so this array is
	 * per-instance state rather than a constant.
	 */
	private int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

	private GregorianCalendar calendar;
	private int currentYear;
	private int currentMonth;
	private int todayDay;
	private int selectedDay;

	private JButton previousButton;
	private JButton nextButton;

	private JLabel[] dayHeaders = new JLabel[7];
	/**
	 * Six weeks of seven cells is enough for any month, e.g. a 31-day month starting on Saturday
	 * fills cells 6 to 36.
	 */
	private JLabel[] dayCells = new JLabel[42];
	private JLabel monthLabel;

	public CalendarPanel(Model model) {
		super(model, "Calendar");
		calendar = new GregorianCalendar();
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH);
		selectedDay = calendar.get(Calendar.DATE);
		// todayDay stays fixed from here on, while selectedDay changes with clicks and month
		// navigation.
		todayDay = selectedDay;
		createComponents();
	}

	private void createComponents() {
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.insets = new Insets(2, 2, 2, 2);
		constraints.weightx = 1.0;
		constraints.anchor = GridBagConstraints.WEST;
		previousButton = new JButton("<");
		previousButton.setOpaque(false);
		previousButton.addActionListener(e -> {
			calendar.add(Calendar.MONTH, -1);
			int newMonth = calendar.get(Calendar.MONTH);
			// If the selected day does not exist in the new month, for example 31 after moving to
			// April, the selection falls back to the 1st.
			if (selectedDay > daysInMonth[newMonth]) {
				selectedDay = 1;
			}
			refresh();
		});
		add(previousButton, constraints);
		constraints.gridx++;
		constraints.anchor = GridBagConstraints.CENTER;
		monthLabel = new JLabel("           ", JLabel.CENTER);
		monthLabel.setForeground(Color.BLACK);
		add(monthLabel, constraints);
		constraints.gridx++;
		constraints.anchor = GridBagConstraints.EAST;
		nextButton = new JButton(">");
		nextButton.setOpaque(false);
		nextButton.addActionListener(e -> {
			calendar.add(Calendar.MONTH, 1);
			int newMonth = calendar.get(Calendar.MONTH);
			if (selectedDay > daysInMonth[newMonth]) {
				selectedDay = 1;
			}
			refresh();
		});
		add(nextButton, constraints);
		MouseAdapter dayListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				// Empty cells hold two spaces, so parsing fails and the click is ignored; only
				// numbered cells change the date.
				JLabel day = (JLabel) me.getSource();
				String dayNumber = day.getText();
				try {
					int newSelectedDay = Integer.parseInt(dayNumber);
					calendar.set(Calendar.DATE, newSelectedDay);
					selectedDay = newSelectedDay;
					refresh();
				}
				catch (NumberFormatException ex) {
					// not a day
				}
			}
		};
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.gridwidth = 3;
		constraints.anchor = GridBagConstraints.CENTER;
		// Seven rows: one row of weekday headers followed by six rows of day cells, filled left to
		// right in the order they are added.
		JPanel datePanel = new JPanel(new GridLayout(7, 7, 1, 1));
		for (int i = 0; i < dayHeaders.length; i++) {
			dayHeaders[i] = new JLabel(dayNames[i], JLabel.CENTER);
			datePanel.add(dayHeaders[i]);
		}
		for (int i = 0; i < dayCells.length; i++) {
			dayCells[i] = new JLabel("  ", JLabel.CENTER);
			dayCells[i].setOpaque(true);
			dayCells[i].addMouseListener(dayListener);
			datePanel.add(dayCells[i]);
		}
		// Runs before the grid is added so the label and cells already show the current month when
		// the panel first appears.
		refresh();
		add(datePanel, constraints);
	}

	private void refresh() {
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		if (calendar.isLeapYear(year)) {
			daysInMonth[1] = 29;
		}
		else {
			daysInMonth[1] = 28;
		}
		monthLabel.setText(monthNames[month] + Integer.toString(year));
		// Moves to the 1st only to read which weekday the month starts on (Sunday is 1), then
		// restores the selected day so later navigation keeps it.
		calendar.set(Calendar.DATE, 1);
		int firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		calendar.set(Calendar.DATE, selectedDay);
		int dayNumber = 1;
		for (int i = 0; i < 42; i++) {
			// Cells from index firstDayOfWeek-1 onward hold day numbers; e.g. a 31-day month
			// starting Wednesday (4) fills cells 3 through 33 with 1 to 31, and all other cells
			// are blanked and greyed.
			if (i >= firstDayOfWeek - 1 && i < (daysInMonth[month] + firstDayOfWeek - 1)) {
				dayCells[i].setText(Integer.toString(dayNumber));
				// Red marks today only when the displayed month and year match those captured at
				// construction.
				if (dayNumber == todayDay && month == currentMonth && year == currentYear) {
					dayCells[i].setForeground(Color.RED);
				}
				else {
					dayCells[i].setForeground(Color.BLACK);
				}
				if (dayNumber == selectedDay) {
					dayCells[i].setBackground(new Color(0xa0a0a0));
				}
				else {
					dayCells[i].setBackground(Color.WHITE);
				}
				dayNumber++;
			}
			else {
				dayCells[i].setText("  ");
				dayCells[i].setBackground(new Color(0xe0e0e0));
			}
		}
	}

}
