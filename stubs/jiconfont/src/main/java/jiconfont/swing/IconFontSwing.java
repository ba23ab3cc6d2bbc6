// Stand-in (stubs/jiconfont) for jiconfont-swing's IconFontSwing with the extra calls the commander
// makes (buildIcon(IconCode), buildButton, decorateButton). Fonts register themselves on first use.
package jiconfont.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.UIManager;

import jiconfont.IconCode;
import jiconfont.IconFont;
import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.icons.font_awesome.FontAwesome5;
import jiconfont.icons.font_awesome.FontAwesomeSolid5;
import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;

public final class IconFontSwing {

    static final float DEFAULT_SIZE = 16f;
    private static final Map<String, Font> FONTS = new HashMap<>();

    private IconFontSwing() {
    }

    public static synchronized void register(IconFont iconFont) {
        try (InputStream in = iconFont.getFontInputStream()) {
            FONTS.put(iconFont.getFontFamily(), Font.createFont(Font.TRUETYPE_FONT, in));
        } catch (IOException | FontFormatException e) {
            throw new IllegalStateException("Cannot load icon font " + iconFont.getFontFamily(), e);
        }
    }

    /** The font of a family; the icon fonts the commander uses are registered on first use. */
    public static synchronized Font buildFont(String fontFamily) {
        if (!FONTS.containsKey(fontFamily)) {
            for (IconFont known : new IconFont[] {FontAwesome.getIconFont(), GoogleMaterialDesignIcons.getIconFont(),
                    FontAwesome5.getIconFont(), FontAwesomeSolid5.getIconFont()}) {
                if (known.getFontFamily().equals(fontFamily)) {
                    register(known);
                }
            }
        }
        Font font = FONTS.get(fontFamily);
        if (font == null) {
            throw new IllegalArgumentException("Icon font not registered: " + fontFamily);
        }
        return font;
    }

    public static Image buildImage(IconCode iconCode, float size) {
        return buildImage(iconCode, size, defaultColor());
    }

    /** The glyph centred in a size x size image. */
    public static Image buildImage(IconCode iconCode, float size, Color color) {
        return buildImage(iconCode, size, color, false);
    }

    static BufferedImage buildImage(IconCode iconCode, float size, Color color, boolean bold) {
        Font font = buildFont(iconCode.getFontFamily());
        // The regular Font Awesome 5 font holds few glyphs: the others are drawn from the solid one
        if (!font.canDisplay(iconCode.getUnicode()) && FontAwesome5.getIconFont().getFontFamily().equals(iconCode.getFontFamily())) {
            font = buildFont(FontAwesomeSolid5.getIconFont().getFontFamily());
        }
        font = font.deriveFont(bold ? Font.BOLD : Font.PLAIN, size);
        int pixels = Math.max(1, Math.round(size));
        // The image is always a square of the rounded size, with the glyph centred on its visual
        // bounds and shrunk to fit. jiconfont's IconFontSwing instead sizes the image to a label
        // showing the glyph, so there the width follows the glyph.
        BufferedImage image = new BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        GlyphVector glyph = font.createGlyphVector(g.getFontRenderContext(), String.valueOf(iconCode.getUnicode()));
        Rectangle2D bounds = glyph.getVisualBounds();
        // Glyphs wider or taller than the box are scaled down to fit
        double scale = Math.min(1, pixels / Math.max(bounds.getWidth(), bounds.getHeight()));
        g.translate(pixels / 2.0, pixels / 2.0);
        g.scale(scale, scale);
        g.setColor(color);
        g.drawGlyphVector(glyph, (float) -bounds.getCenterX(), (float) -bounds.getCenterY());
        g.dispose();
        return image;
    }

    public static Icon buildIcon(IconCode iconCode) {
        return buildIcon(iconCode, DEFAULT_SIZE);
    }

    public static Icon buildIcon(IconCode iconCode, float size) {
        return buildIcon(iconCode, size, defaultColor());
    }

    public static Icon buildIcon(IconCode iconCode, float size, Color color) {
        return new ImageIcon(buildImage(iconCode, size, color));
    }

    public static JButton buildButton(IconCode iconCode) {
        return buildButton(iconCode, Theme.buildTheme(DEFAULT_SIZE, defaultColor()));
    }

    public static JButton buildButton(IconCode iconCode, Theme theme) {
        JButton button = new JButton();
        decorateButton(button, iconCode, theme);
        return button;
    }

    public static void decorateButton(AbstractButton button, IconCode iconCode) {
        decorateButton(button, iconCode, Theme.buildTheme(DEFAULT_SIZE, button.getForeground()));
    }

    /** Sets the glyph as the button icon, and a grey one for the disabled state. */
    public static void decorateButton(AbstractButton button, IconCode iconCode, Theme theme) {
        button.setIcon(buildIcon(iconCode, theme.getSize(), theme.getColor()));
        button.setDisabledIcon(buildIcon(iconCode, theme.getSize(), Color.GRAY));
    }

    static Color defaultColor() {
        // The overloads with no colour draw in the look and feel's label colour, with black only
        // when that is not set. In jiconfont those overloads always use black.
        Color color = UIManager.getColor("Label.foreground");
        return color != null ? color : Color.BLACK;
    }
}
