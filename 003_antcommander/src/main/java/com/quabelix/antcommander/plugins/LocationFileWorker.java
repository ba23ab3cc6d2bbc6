/*
 * Resolves a location string to a FileObject in a SwingWorker and hands the result back to its
 * LocationModel. doInBackground calls VfsFileManager.tryResolveFile and logs a line when it yields
 * null. done then passes the result, null included, to resolveLocation, and logs any exception
 * from get or from that call.
 */
package com.quabelix.antcommander.plugins;

import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.io.LogManager;

import javax.swing.SwingWorker;

import org.apache.commons.vfs2.FileObject;

final class LocationFileWorker extends SwingWorker {

    private LocationModel owner;
    private String location;

    LocationFileWorker(LocationModel owner, String location) {
        this.owner = owner;
        this.location = location;
    }

    @Override
    protected final void done() {
        try {
            FileObject file = (FileObject) get();
            // Resolve location
            owner.resolveLocation(file);
        } catch (Exception ex) {
            LogManager.logError(ex);
        }
    }

    @Override
    protected final Object doInBackground() throws Exception {
        FileObject file = VfsFileManager.tryResolveFile(location, owner);
        if (file == null) {
            // Failed to reach the file
            LogManager.logInfo("# Failed to create file for location: " + location);
        }
        return file;
    }

}
