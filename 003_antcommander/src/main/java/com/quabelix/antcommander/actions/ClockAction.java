/*
 * Keeps the action's label showing the current time, refreshed each second by a Swing timer, and
 * opens a non-modal calendar window when the action is triggered. The formatters are chosen once
 * in the constructor, so a change to the WithSeconds flag only affects a newly built action. Each
 * timer tick writes the time as the Default and Name values and the long date as both
 * descriptions.
 */
package com.quabelix.antcommander.actions;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.browse.cloud.CalendarPanel;
import com.quabelix.model.Model;
import com.quabelix.ui.WindowUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import javax.swing.Timer;

public final class ClockAction extends DefaultAction {

    private DateTimeFormatter timeFormatter;
    private DateTimeFormatter dateFormatter;

    public ClockAction(Model model) {
        this(model, false);
    }

    private ClockAction(Model model, boolean cheat) {
        super(model, "Clock");
        // MEDIUM shows seconds and SHORT stops at minutes; both styles follow the default locale.
        if (isTrue("WithSeconds")) {
            timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM);
        } else {
            timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
        }
        dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG);
        ActionListener listener = e -> {
            LocalDateTime now = LocalDateTime.now();
            String formattedTime = timeFormatter.format(now);
            String formattedDate = dateFormatter.format(now);
            putValue("Default", formattedTime);
            putValue("Name", formattedTime);
            putValue("ShortDescription", formattedDate);
            putValue("LongDescription", formattedDate);
        };
        // The Swing timer fires on the event dispatch thread every 1000 ms, so the putValue calls
        // run on Swing's thread. The first update comes one second after construction.
        Timer timer = new Timer(1_000, listener);
        timer.start();
    }

    @Override
    protected boolean perform(ActionEvent e) throws Exception {
        CalendarPanel calendar = new CalendarPanel(getModel());
        // Window.* client properties set before WindowUtils.showDialog: Modal, OKCancelButtons and
        // RememberPopupsPositionAndSize are false, and the title is Calendar.
        calendar.putClientProperty("Window.Modal", Boolean.FALSE);
        calendar.putClientProperty("Window.OKCancelButtons", Boolean.FALSE);
        calendar.putClientProperty("Window.Title", "Calendar");
        calendar.putClientProperty("Window.RememberPopupsPositionAndSize", Boolean.FALSE);
        WindowUtils.showDialog(getModel(), calendar);
        return true;
    }
}
