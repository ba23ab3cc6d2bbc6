/*
 * Polls a local file at a fixed interval and, when its modification time differs from the one last
 * recorded, copies it back over a VFS file object and gives that object the local file's
 * modification time. The start method launches a single daemon thread that runs this poll loop.
 * Further calls to start while it is running do nothing.
 */
package com.quabelix.antcommander.ant;

import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.io.LogManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.VFS;

/**
 * Thread watching a local file and copying it back to the virtual file when it is modified.
 */
public final class FileSyncThread implements Runnable {
	private FileObject source;
	private File target;
	private long interval;
	/**
	 * Modification time of the local file at the last sync. The constructor seeds it, so a file
	 * that is never touched is never copied back.
	 */
	private long lastModified;
	private Thread thread;
	private boolean running = false;
	
	public FileSyncThread(FileObject source, File target, long intervalMs) {
		this.source = source;
		this.target = target;
		this.interval = intervalMs;
		lastModified = target.lastModified();
	}
	
	public final void start() {
		if (!running) {
			running = true;
			thread = new Thread(this);
			// Daemon, so the poll loop does not keep the JVM running at exit.
			thread.setDaemon(true);
			thread.start();
		}
	}
	
	@Override
	public final void run() {
		while (running) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException ex) {
			}
			long currentModified = target.lastModified();
			if (currentModified != lastModified) {
				try {
					FileObject targetObject = VFS.getManager().toFileObject(target);
					source.copyFrom(targetObject, Selectors.SELECT_SELF);
					// The time is read through VFS from the local copy and written to the virtual
					// file, so the two carry the same timestamp.
					long lastModified = FileObjectUtils2.getLastModifiedTime(targetObject);
					FileObjectUtils2.setLastModifiedTime(source, lastModified);
					// Recorded only after the copy succeeds, so a failed copy is tried again on
					// the next poll.
					this.lastModified = currentModified;
				} catch (IOException ex) {
					LogManager.logError(ex);
				}
			}
		}
	}
}
