package com.quabelix.antcommander.file;

import com.quabelix.antcommander.actions.file.FileAction;
import com.quabelix.model.Model;

import java.lang.reflect.Field;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.SwingWorker;

import sun.misc.Unsafe;

/**
 * Runs a file action's queue as FileOperationManager.execute does, waiting for its worker:
 * conflicts confirmed (a conflict dialog counts as cancelled without a display), the transfer
 * checked, the progress panel in its window, then the worker's runActions. Left out: adding that
 * window to the main window, which the manager's constructor does (there is none without a
 * display, so the manager is made without its constructor), and the action's finish, which
 * reloads the panels.
 */
public final class HeadlessFileOperation {

	private HeadlessFileOperation() {
	}

	/** @return the errors of the files that failed, or null when nothing ran */
	public static List<?> run(Model model, FileAction action, FileQueue queue) throws Exception {
		if (!queue.confirmMappings(model) || !FileSystemUtils.checkTransferAllowed(model, queue)) {
			return null;
		}
		// The manager's progress window; the queue's timer sizes it until the worker is done
		new JInternalFrame().add(queue.createProgressPanel());
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		FileOperationManager manager = (FileOperationManager) ((Unsafe) unsafe.get(null)).allocateInstance(FileOperationManager.class);
		Field managerModel = FileOperationManager.class.getDeclaredField("model");
		managerModel.setAccessible(true);
		managerModel.set(manager, model);
		SwingWorker<Object, Object> worker = new SwingWorker<>() {
			@Override
			protected Object doInBackground() {
				queue.setProperty("SwingWorker", this);
				manager.runActions(action, queue);
				return null;
			}
		};
		worker.execute();
		worker.get();
		return (List<?>) queue.getProperty("Errors");
	}
}
