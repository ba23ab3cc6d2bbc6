// Stand-in (stubs/jiconfont): the Font Awesome 5 regular glyphs the commander names; code points
// come from the WebJars font-awesome css at run time.
package jiconfont.icons.font_awesome;

import jiconfont.IconCode;
import jiconfont.IconFont;

public enum FontAwesome5 implements IconCode {
    FOLDER_OPEN;

    static final String FAMILY = "FontAwesome5";

    @Override
    public char getUnicode() {
        return FontAwesome5Css.unicode(name());
    }

    @Override
    public String getFontFamily() {
        return FAMILY;
    }

    public static IconFont getIconFont() {
        return FontAwesome5Css.font(FAMILY, "fa-regular-400.ttf");
    }

    /** Any regular glyph by its constant name, as icon specs give it. */
    public static IconCode byName(String name) {
        return FontAwesome5Css.code(FAMILY, name);
    }
}
