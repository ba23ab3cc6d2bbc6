// Stand-in (stubs/jiconfont): size and colour of the icons built for a button.
package jiconfont.swing;

import java.awt.Color;

public final class Theme {

    private final float size;
    private final Color color;

    private Theme(float size, Color color) {
        this.size = size;
        this.color = color;
    }

    public static Theme buildTheme(float size, Color color) {
        return new Theme(size, color != null ? color : IconFontSwing.defaultColor());
    }

    public float getSize() {
        return size;
    }

    public Color getColor() {
        return color;
    }
}
