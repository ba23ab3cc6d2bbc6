// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import com.quabelix.io.LogManager;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;

/** Runs tasks in SwingWorkers; the callbacks run on the event thread. */
public final class AsyncUIUtils {
	/** A progress window shows only for tasks that last longer than this. */
	private static final int PROGRESS_DELAY_MS = 400;

	private AsyncUIUtils() {
	}

	/** Runs {@code task} in the background, then {@code onSuccess} with its result; errors are logged. */
	public static <T> SwingWorker<T, Void> processInBackground(Callable<T> task, Consumer<T> onSuccess) {
		return start(task, onSuccess, LogManager::logError, null);
	}

	/** Runs {@code task} in the background, then {@code onSuccess} with its result or {@code onError} with its exception. */
	public static <T> SwingWorker<T, Void> processInBackground(Callable<T> task, Consumer<T> onSuccess, Consumer<Exception> onError) {
		return start(task, onSuccess, onError, null);
	}

	/**
	 * Like processInBackground; when the task lasts, a small window shows {@code message} and a
	 * progress bar, and its cancel button cancels the task and runs {@code onCancel}.
	 */
	public static <T> SwingWorker<T, Void> executeWithProgressBar(Callable<T> task, Consumer<T> onSuccess,
			Consumer<Exception> onError, Runnable onCancel, String message) {
		JDialog progress = null;
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		if (!GraphicsEnvironment.isHeadless()) {
			progress = new JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
			JProgressBar bar = new JProgressBar();
			bar.setIndeterminate(true);
			progress.add(new JLabel(message), BorderLayout.NORTH);
			progress.add(bar, BorderLayout.CENTER);
			progress.add(cancel, BorderLayout.EAST);
			progress.getRootPane().setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			progress.setUndecorated(true);
			progress.pack();
			progress.setLocationRelativeTo(progress.getOwner());
		}
		SwingWorker<T, Void> worker = start(task, onSuccess, onError, progress);
		if (progress != null) {
			JDialog window = progress;
			cancel.addActionListener(e -> {
				worker.cancel(true);
				window.dispose();
				onCancel.run();
			});
			Timer show = new Timer(PROGRESS_DELAY_MS, e -> {
				if (!worker.isDone()) {
					window.setVisible(true);
				}
			});
			show.setRepeats(false);
			show.start();
		}
		return worker;
	}

	/** Runs {@code then} on the event thread once {@code condition} holds (checked every 100 ms). */
	public static void waitFor(BooleanSupplier condition, Runnable then) {
		waitFor(condition, then, Long.MAX_VALUE);
	}

	/** As waitFor, giving up (without running {@code then}) after {@code timeoutMs}. */
	public static void waitFor(BooleanSupplier condition, Runnable then, long timeoutMs) {
		long start = System.currentTimeMillis();
		Runnable check = new Runnable() {
			@Override
			public void run() {
				if (condition.getAsBoolean()) {
					then.run();
				} else if (System.currentTimeMillis() - start < timeoutMs) {
					Timer timer = new Timer(100, e -> run());
					timer.setRepeats(false);
					timer.start();
				}
			}
		};
		SwingUtilities.invokeLater(check);
	}

	/** Runs {@code onDone} on the event thread with the worker's result once it is done (at once if it is). */
	public static <T> void whenDone(SwingWorker<T, ?> worker, Consumer<T> onDone) {
		Runnable deliver = () -> {
			try {
				onDone.accept(worker.get());
			} catch (ExecutionException | InterruptedException | java.util.concurrent.CancellationException e) {
				LogManager.logInfo("No result: " + e);
			}
		};
		if (worker.isDone()) {
			SwingUtilities.invokeLater(deliver);
		} else {
			worker.addPropertyChangeListener(evt -> {
				if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE) {
					SwingUtilities.invokeLater(deliver);
				}
			});
		}
	}

	private static <T> SwingWorker<T, Void> start(Callable<T> task, Consumer<T> onSuccess,
			Consumer<Exception> onError, JDialog progress) {
		SwingWorker<T, Void> worker = new SwingWorker<>() {
			@Override
			protected T doInBackground() throws Exception {
				return task.call();
			}

			@Override
			protected void done() {
				if (progress != null) {
					progress.dispose();
				}
				if (isCancelled()) {
					return;
				}
				try {
					onSuccess.accept(get());
				} catch (ExecutionException e) {
					onError.accept(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
				} catch (InterruptedException e) {
					onError.accept(e);
				}
			}
		};
		worker.execute();
		return worker;
	}
}
