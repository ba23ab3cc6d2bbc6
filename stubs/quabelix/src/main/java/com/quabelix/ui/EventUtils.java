// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.quabelix.model.Model;

/** Listener and shortcut helpers. */
public final class EventUtils {

	private EventUtils() {
	}

	/**
	 * Binds the key {@code keyCode}+{@code modifiers} of {@code c} (in the input map of
	 * {@code condition}, a JComponent.WHEN_* value) to {@code action} under the name {@code name}
	 * (nothing is bound for a null action).
	 */
	public static void addShortcut(JComponent c, int condition, int keyCode, int modifiers, String name, ActionListener action) {
		if (action == null) {
			return;
		}
		c.getInputMap(condition).put(KeyStroke.getKeyStroke(keyCode, modifiers), name);
		c.getActionMap().put(name, toAction(name, action));
	}

	/** As the 6-argument form, while the component has the focus. */
	public static void addShortcut(JComponent c, int keyCode, int modifiers, String name, ActionListener action) {
		addShortcut(c, JComponent.WHEN_FOCUSED, keyCode, modifiers, name, action);
	}

	/** Binds the action's accelerator (if any) on the focused component under its id. */
	public static void addShortcut(JComponent c, Action action) {
		KeyStroke key = action == null ? null : (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
		if (key != null) {
			Object name = action.getValue(Action.DEFAULT) != null ? action.getValue(Action.DEFAULT) : action.getValue(Action.NAME);
			c.getInputMap(JComponent.WHEN_FOCUSED).put(key, name);
			c.getActionMap().put(name, action);
		}
	}

	/** Binds the model's action {@code actionName} with its accelerator on the component. */
	public static void addShortcut(Model model, JComponent c, String actionName) {
		Action action = model.getActionContext().getAction(actionName);
		if (action != null) {
			addShortcut(c, action);
		}
	}

	/** Removes the bindings named {@code names} from the component's input maps and action map. */
	public static void removeShortcuts(JComponent c, String[] names) {
		for (String name : names) {
			c.getActionMap().remove(name);
			for (int condition : new int[] {JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
					JComponent.WHEN_IN_FOCUSED_WINDOW}) {
				KeyStroke[] keys = c.getInputMap(condition).keys();
				if (keys != null) {
					for (KeyStroke key : keys) {
						if (name.equals(c.getInputMap(condition).get(key))) {
							c.getInputMap(condition).remove(key);
						}
					}
				}
			}
		}
	}

	/** Disables the key strokes ("shift DELETE", "F2" ...) on the component and its ancestors' maps it inherits. */
	public static void removeKeyStrokes(JComponent c, String... keyStrokes) {
		for (String keyStroke : keyStrokes) {
			KeyStroke key = KeyStroke.getKeyStroke(keyStroke);
			for (int condition : new int[] {JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT}) {
				c.getInputMap(condition).put(key, "none");
			}
		}
	}

	/** Binds the accelerators of the tool bar's actions on the component (for its focused children too). */
	public static void registerKeyStrokes(JComponent c, JToolBar toolBar) {
		for (Component item : toolBar.getComponents()) {
			if (item instanceof AbstractButton && ((AbstractButton) item).getAction() != null) {
				Action action = ((AbstractButton) item).getAction();
				KeyStroke key = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
				if (key != null) {
					Object name = action.getValue(Action.DEFAULT);
					c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, name);
					c.getActionMap().put(name, action);
				}
			}
		}
	}

	/** Calls {@code onChange} with the button's selected state whenever it changes. */
	public static void onSelect(AbstractButton b, Consumer<Boolean> onChange) {
		b.addItemListener(e -> onChange.accept(e.getStateChange() == ItemEvent.SELECTED));
	}

	/** Runs {@code onSelected} when the button becomes selected. */
	public static void onSelect(AbstractButton b, Runnable onSelected) {
		b.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				onSelected.run();
			}
		});
	}

	/** Calls {@code onChange} with the newly selected item. */
	@SuppressWarnings("unchecked")
	public static <T> void onSelect(JComboBox<T> box, Consumer<T> onChange) {
		box.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				onChange.accept((T) e.getItem());
			}
		});
	}

	/** Calls {@code handler} on a double click with the left button. */
	public static void onDoubleClick(Component c, Consumer<MouseEvent> handler) {
		c.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
					handler.accept(e);
				}
			}
		});
	}

	/** Performs {@code action} on a double click with the left button. */
	public static void onDoubleClick(Component c, Action action) {
		onDoubleClick(c, e -> {
			if (action != null && action.isEnabled()) {
				action.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "doubleClick"));
			}
		});
	}

	/** Calls {@code handler} on each click. */
	public static void onClick(Component c, Consumer<MouseEvent> handler) {
		c.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				handler.accept(e);
			}
		});
	}

	/** Calls {@code handler} when a mouse press or release is the platform's pop-up trigger. */
	public static void onPopupTrigger(Component c, Consumer<MouseEvent> handler) {
		c.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					handler.accept(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					handler.accept(e);
				}
			}
		});
	}

	/** Calls {@code handler} when any of the components loses the focus. */
	public static void onComponentExit(Consumer<FocusEvent> handler, JComponent... components) {
		for (JComponent c : components) {
			c.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					handler.accept(e);
				}
			});
		}
	}

	public static void onFocusGained(Component c, Runnable r) {
		c.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				r.run();
			}
		});
	}

	/** Calls {@code handler} when the key {@code keyCode} is pressed with exactly {@code modifiers}. */
	public static void onKeyTyped(JComponent c, int keyCode, int modifiers, Consumer<KeyEvent> handler) {
		c.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == keyCode && (e.getModifiersEx() & ~KeyEvent.BUTTON1_DOWN_MASK) == modifiers) {
					handler.accept(e);
				}
			}
		});
	}

	/** Runs {@code r} when the component moves to another screen. */
	public static void onMonitorChanged(Component c, Runnable r) {
		c.addPropertyChangeListener("graphicsConfiguration", evt -> {
			if (evt.getOldValue() != null && evt.getNewValue() != null && !evt.getOldValue().equals(evt.getNewValue())) {
				r.run();
			}
		});
	}

	/**
	 * Calls {@code l} once the component has not been resized for {@code delayMs}; returns the
	 * listener (to remove it from the component).
	 */
	public static ComponentListener onResizeFinished(Component c, ActionListener l, int delayMs) {
		Timer timer = new Timer(delayMs, l);
		timer.setRepeats(false);
		ComponentListener listener = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				timer.restart();
			}
		};
		c.addComponentListener(listener);
		return listener;
	}

	/** Calls {@code handler} with the new value of a spinner, combo box or button whenever it changes. */
	public static void onValueChanged(Consumer<Object> handler, JComponent... components) {
		for (JComponent c : components) {
			if (c instanceof JSpinner) {
				((JSpinner) c).addChangeListener(e -> handler.accept(((JSpinner) c).getValue()));
			} else if (c instanceof JComboBox) {
				((JComboBox<?>) c).addItemListener(e -> {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						handler.accept(e.getItem());
					}
				});
			} else if (c instanceof AbstractButton) {
				((AbstractButton) c).addItemListener(e -> handler.accept(e.getStateChange() == ItemEvent.SELECTED));
			}
		}
	}

	private static Action toAction(String name, ActionListener listener) {
		if (listener instanceof Action) {
			return (Action) listener;
		}
		return new javax.swing.AbstractAction(name) {
			@Override
			public void actionPerformed(ActionEvent e) {
				listener.actionPerformed(e);
			}
		};
	}
}
