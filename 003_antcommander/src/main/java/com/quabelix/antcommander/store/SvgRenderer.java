package com.quabelix.antcommander.store;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGUniverse;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;

import javax.swing.ImageIcon;

import org.apache.commons.vfs2.FileObject;

/**
 * Renderer for SVG files to BufferedImage format for Swing
 */
public final class SvgRenderer {

    /**
     * Renders the SVG file into a 16x16 icon, falling back to the icon from {@link IconCache} when the file can't be
     * loaded.
     */
    static ImageIcon toIcon(Path file, int maxEdgeSize) {
        // The image is always 16x16, whatever maxEdgeSize is passed.
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        SVGUniverse universe = new SVGUniverse();
        try {
            URI uri = file.toUri();
            URL url = uri.toURL();
            // A fresh SVGUniverse per call, so nothing loaded here is kept for later calls.
            SVGDiagram diagram = universe.getDiagram(universe.loadSVG(url));
            Graphics2D g = img.createGraphics();
            float edge = Math.max(diagram.getWidth(), diagram.getHeight());
            if (edge > 16) {
                double scale = 16.0 / edge;
                g.scale(scale, scale);
            }
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Without it version 1.0 draws nothing on an image's graphics, whose clip is unset.
            diagram.setIgnoringClipHeuristic(true);
            diagram.render(g);
            g.dispose();
        } catch (SVGException | MalformedURLException ex1) {
            return IconCache.iconForPath(file);
        }
        return new ImageIcon(img);
    }

    public static BufferedImage render(FileObject f) throws IOException {
        SVGUniverse universe = new SVGUniverse();
        try (InputStream in = f.getContent().getInputStream()) {
            SVGDiagram diagram;
            diagram = universe.getDiagram(universe.loadSVG(in, f.getName().getBaseName(), false));
            // The image takes the diagram's declared size, truncated to int (15.7 becomes 15). A
            // size below 1 makes the BufferedImage constructor throw IllegalArgumentException.
            BufferedImage img = new BufferedImage((int) diagram.getWidth(), (int) diagram.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Without it version 1.0 draws nothing on an image's graphics, whose clip is unset.
            diagram.setIgnoringClipHeuristic(true);
            diagram.render(g);
            g.dispose();
            return img;
        } catch (SVGException ex) {
            throw new IOException(ex);
        }
    }
}
