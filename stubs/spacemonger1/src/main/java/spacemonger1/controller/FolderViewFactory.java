// Stand-in (stubs/spacemonger1): builds the treemap view; each folder is a box sized by its
// bytes, split across for even depths and down for odd ones, with its name and size.
package spacemonger1.controller;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import spacemonger1.service.CFolderTree;
import spacemonger1.service.FormatService;

public final class FolderViewFactory {

    private final FormatService formatService;

    public FolderViewFactory(FormatService formatService) {
        this.formatService = formatService;
    }

    public FolderView newInstance(FolderView.AppCommands commands, JPanel owner) {
        return new TreemapView();
    }

    private final class TreemapView extends JComponent implements FolderView {

        private CFolderTree tree;
        private CFolderTree.Folder selected;
        private final List<Rectangle> boxes = new ArrayList<>();
        private final List<CFolderTree.Folder> folders = new ArrayList<>();

        @Override
        public JComponent component() {
            return this;
        }

        @Override
        public void setDocument(CFolderTree tree) {
            this.tree = tree;
            repaint();
        }

        @Override
        public Selection selection() {
            return selected == null ? null : new Selection(selected.path);
        }

        @Override
        public void selectFolder(CFolderTree.Folder folder) {
            selected = folder;
        }

        @Override
        public CFolderTree.Folder GetDisplayFolderFromPoint(Point point) {
            // Boxes are listed parents first, so the last hit is the deepest
            CFolderTree.Folder found = null;
            for (int i = 0; i < boxes.size(); i++) {
                if (boxes.get(i).contains(point)) {
                    found = folders.get(i);
                }
            }
            return found;
        }

        @Override
        protected void paintComponent(Graphics g) {
            boxes.clear();
            folders.clear();
            if (tree == null || tree.root() == null) {
                return;
            }
            layout(g, tree.root(), new Rectangle(0, 0, getWidth() - 1, getHeight() - 1), 0);
        }

        private void layout(Graphics g, CFolderTree.Folder folder, Rectangle box, int depth) {
            if (box.width < 4 || box.height < 4) {
                return;
            }
            boxes.add(box);
            folders.add(folder);
            g.setColor(folder == selected ? new Color(255, 230, 120) : Color.getHSBColor(0.55f + depth * 0.08f, 0.25f, 0.95f));
            g.fillRect(box.x, box.y, box.width, box.height);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(box.x, box.y, box.width, box.height);
            int title = g.getFontMetrics().getHeight();
            if (box.height > title && box.width > 30) {
                g.setColor(Color.BLACK);
                g.setClip(box.x, box.y, box.width, box.height);
                g.drawString(folder.path.getName().getBaseName() + " " + formatService.formatSize(folder.size),
                        box.x + 3, box.y + title - 3);
                g.setClip(null);
            }
            // Children share the box below the title, in proportion to their sizes
            Rectangle inner = new Rectangle(box.x + 2, box.y + title, box.width - 4, box.height - title - 2);
            long total = folder.children.stream().mapToLong(c -> c.size).sum();
            double offset = 0;
            for (CFolderTree.Folder child : folder.children) {
                double share = total == 0 ? 0 : (double) child.size / total;
                Rectangle childBox = depth % 2 == 0
                        ? new Rectangle(inner.x + (int) (offset * inner.width), inner.y, (int) (share * inner.width), inner.height)
                        : new Rectangle(inner.x, inner.y + (int) (offset * inner.height), inner.width, (int) (share * inner.height));
                offset += share;
                layout(g, child, childBox, depth + 1);
            }
        }
    }
}
