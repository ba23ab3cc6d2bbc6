// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui;

import com.quabelix.io.LogManager;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/** Runs tasks in SwingWorkers; the callbacks run on the event thread. */
public final class AsyncUIUtils {

	private AsyncUIUtils() {
	}

	/** Runs {@code task} in the background, then {@code onSuccess} with its result; errors are logged. */
	public static <T> SwingWorker<T, Void> processInBackground(Callable<T> task, Consumer<T> onSuccess) {
		return start(task, onSuccess, LogManager::logError, null);
	}

	/**
	 * Like processInBackground while a small window shows {@code message} and a progress bar; its
	 * cancel button cancels the task and runs {@code onCancel}.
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
			cancel.addActionListener(e -> {
				worker.cancel(true);
				onCancel.run();
			});
			progress.setVisible(true);
		}
		return worker;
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
