package com.quabelix.antcommander.store;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.SwingWorker;

/**
 * Icon of a local file, read in the background: it paints nothing until the system icon (or the
 * rendered SVG for .svg files) is loaded, then the callbacks given to whenIconReady run once on
 * the event thread so that the cells showing it can repaint.
 */
public final class FileIcon implements Icon {

    private static final int SIZE = 16;

    private final File file;
    private Icon icon;
    private SwingWorker<Icon, Void> worker;
    private final List<Consumer<Icon>> readyCallbacks = new ArrayList<>();
    private float alpha = 1f;

    public FileIcon(File file) {
        this.file = file;
    }

    /** Paints the icon that much transparent, 20 gives 80 % opacity. */
    public void setTransparencyPercentage(int percentage) {
        alpha = 1f - percentage / 100f;
    }

    /** Starts reading the icon unless it is loaded or being read. */
    public synchronized void createIcon() {
        if (icon != null || worker != null) {
            return;
        }
        worker = new SwingWorker<>() {
            @Override
            protected Icon doInBackground() {
                Path path = file.toPath();
                if (file.getName().toLowerCase().endsWith(".svg")) {
                    return SvgRenderer.toIcon(path, SIZE);
                }
                return IconCache.iconForPath(path);
            }

            @Override
            protected void done() {
                try {
                    applyIcon(get());
                } catch (InterruptedException | ExecutionException e) {
                    applyIcon(null);
                }
            }
        };
        worker.execute();
    }

    /** The worker reading the icon, null when none is running. */
    public synchronized SwingWorker<?, ?> getWorker() {
        return worker;
    }

    /** Keeps the loaded icon and runs the callbacks waiting for it. */
    public void applyIcon(Icon loaded) {
        List<Consumer<Icon>> callbacks;
        Icon ready;
        synchronized (this) {
            worker = null;
            if (icon != null) {
                return;
            }
            icon = loaded != null ? loaded : new EmptyIcon();
            ready = icon;
            callbacks = new ArrayList<>(readyCallbacks);
            readyCallbacks.clear();
        }
        callbacks.forEach(callback -> callback.accept(ready));
    }

    /**
     * Runs the callback once the icon is loaded. Nothing happens when it is already loaded, so
     * renderers can call this on each paint.
     */
    public void whenIconReady(Consumer<Icon> callback) {
        synchronized (this) {
            if (icon != null) {
                return;
            }
            readyCallbacks.add(callback);
        }
        createIcon();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Icon loaded = icon;
        if (loaded == null) {
            createIcon();
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        if (alpha < 1f) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        }
        loaded.paintIcon(c, g2, x, y);
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        Icon loaded = icon;
        return loaded == null ? SIZE : loaded.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        Icon loaded = icon;
        return loaded == null ? SIZE : loaded.getIconHeight();
    }

    /** Stands for a file whose icon could not be read. */
    private static final class EmptyIcon implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
