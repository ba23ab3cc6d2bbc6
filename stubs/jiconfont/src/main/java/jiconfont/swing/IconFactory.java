// Stand-in (stubs/jiconfont): icons from the commander's icon specs.
// A spec is one or more layers separated by ',': "Font.GLYPH|option;option". Fonts: FontAwesome,
// FontAwesome5, FontAwesomeSolid5, GoogleMaterialDesignIcons. Options: a number (size in pixels), a
// colour "#rrggbb", "bold", "COMPACT" (half size), and where a later layer goes: "Middle" (centred on
// the first layer, the default), "Below" (under it) or "Suffix" (right of it).
package jiconfont.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import jiconfont.IconCode;
import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.icons.font_awesome.FontAwesome5;
import jiconfont.icons.font_awesome.FontAwesomeSolid5;
import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;

public final class IconFactory {

    private IconFactory() {
    }

    public static ImageIcon buildFontIcon(String spec) {
        return toIcon(buildImage(spec, 0, null), IconFontSwing.DEFAULT_SIZE);
    }

    public static ImageIcon buildFontIcon(String spec, int size) {
        return toIcon(buildImage(spec, size, null), size);
    }

    /** The icon is built when it is first measured or painted. */
    public static Icon buildLazyFontIcon(String spec, float size) {
        return new Icon() {
            private ImageIcon icon;

            private ImageIcon icon() {
                if (icon == null) {
                    icon = toIcon(buildImage(spec, size, null), size);
                }
                return icon;
            }

            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                icon().paintIcon(c, g, x, y);
            }

            @Override
            public int getIconWidth() {
                return icon().getIconWidth();
            }

            @Override
            public int getIconHeight() {
                return icon().getIconHeight();
            }
        };
    }

    /**
     * @param ratios size of each layer relative to the requested size (first layer first); layers
     *               past the array get half the size
     * @return null when the spec is blank or names no known glyph
     */
    public static Image buildFontImage(String spec, float size, double[] ratios) {
        return buildImage(spec, size, ratios);
    }

    private static ImageIcon toIcon(Image image, float size) {
        if (image == null) {
            int pixels = Math.max(1, Math.round(size));
            image = new BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_ARGB);
        }
        return new ImageIcon(image);
    }

    private static BufferedImage buildImage(String spec, float requestedSize, double[] ratios) {
        if (spec == null || spec.isBlank()) {
            return null;
        }
        List<Layer> layers = new ArrayList<>();
        for (String part : spec.split(",")) {
            Layer layer = Layer.parse(part.trim());
            if (layer != null) {
                layers.add(layer);
            }
        }
        if (layers.isEmpty()) {
            return null;
        }
        // The first layer gets the requested size (or its own), the others scale with it
        Layer base = layers.get(0);
        float specBase = base.size > 0 ? base.size : IconFontSwing.DEFAULT_SIZE;
        float baseSize = requestedSize > 0 ? requestedSize : specBase;
        List<BufferedImage> images = new ArrayList<>();
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            float size;
            if (ratios != null && i < ratios.length) {
                size = (float) (baseSize * ratios[i]);
            } else if (i == 0) {
                size = baseSize;
            } else if (layer.size > 0) {
                size = layer.size * baseSize / specBase;
            } else {
                size = baseSize / 2;
            }
            if (layer.compact && i > 0 && layer.size <= 0) {
                size = baseSize / 2;
            }
            Color color = layer.color != null ? layer.color : IconFontSwing.defaultColor();
            images.add(IconFontSwing.buildImage(layer.code, size, color, layer.bold));
        }
        // Canvas: the first layer, grown by the layers placed below or after it
        int baseWidth = images.get(0).getWidth();
        int baseHeight = images.get(0).getHeight();
        int width = baseWidth;
        int height = baseHeight;
        for (int i = 1; i < layers.size(); i++) {
            if ("below".equals(layers.get(i).position)) {
                height = Math.max(height, baseHeight + images.get(i).getHeight());
            } else if ("suffix".equals(layers.get(i).position)) {
                width = Math.max(width, baseWidth + images.get(i).getWidth());
            }
        }
        BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        g.drawImage(images.get(0), 0, 0, null);
        for (int i = 1; i < layers.size(); i++) {
            BufferedImage image = images.get(i);
            String position = layers.get(i).position;
            if ("below".equals(position)) {
                g.drawImage(image, (baseWidth - image.getWidth()) / 2, baseHeight, null);
            } else if ("suffix".equals(position)) {
                g.drawImage(image, baseWidth, (baseHeight - image.getHeight()) / 2, null);
            } else {
                g.drawImage(image, (baseWidth - image.getWidth()) / 2, (baseHeight - image.getHeight()) / 2, null);
            }
        }
        g.dispose();
        return canvas;
    }

    private static final class Layer {
        IconCode code;
        float size;
        Color color;
        boolean bold;
        boolean compact;
        String position = "middle";

        /** Null when the font or glyph is unknown. */
        static Layer parse(String text) {
            String glyph = text.contains("|") ? text.substring(0, text.indexOf('|')) : text;
            int dot = glyph.indexOf('.');
            if (dot < 0) {
                return null;
            }
            Layer layer = new Layer();
            try {
                String font = glyph.substring(0, dot);
                String name = glyph.substring(dot + 1).trim();
                switch (font) {
                    case "FontAwesome" -> layer.code = FontAwesome.valueOf(name);
                    case "FontAwesome5" -> layer.code = FontAwesome5.byName(name);
                    case "FontAwesomeSolid5" -> layer.code = FontAwesomeSolid5.byName(name);
                    case "GoogleMaterialDesignIcons" -> layer.code = GoogleMaterialDesignIcons.valueOf(name);
                    default -> {
                        return null;
                    }
                }
                layer.code.getUnicode();
            } catch (IllegalArgumentException e) {
                return null;
            }
            if (text.contains("|")) {
                for (String option : text.substring(text.indexOf('|') + 1).split(";")) {
                    option = option.trim();
                    if (option.matches("\\d+(\\.\\d+)?")) {
                        layer.size = Float.parseFloat(option);
                    } else if (option.startsWith("#") && option.length() == 7) {
                        layer.color = Color.decode(option);
                    } else if (option.equalsIgnoreCase("bold")) {
                        layer.bold = true;
                    } else if (option.equalsIgnoreCase("compact")) {
                        layer.compact = true;
                    } else if (option.matches("(?i)middle|below|suffix")) {
                        layer.position = option.toLowerCase();
                    }
                }
            }
            return layer;
        }
    }
}
