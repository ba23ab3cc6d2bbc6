// Stand-in (stubs/jiconfont): the Font Awesome 5 solid glyphs the commander names; code points
// come from the WebJars font-awesome css at run time.
package jiconfont.icons.font_awesome;

import jiconfont.IconCode;
import jiconfont.IconFont;

public enum FontAwesomeSolid5 implements IconCode {
    ANGLE_DOUBLE_UP, FOLDER_PLUS, LEVEL_UP_ALT, LINK, MINUS, PLAY, PLUS;

    static final String FAMILY = "FontAwesomeSolid5";

    @Override
    public char getUnicode() {
        return FontAwesome5Css.unicode(name());
    }

    @Override
    public String getFontFamily() {
        return FAMILY;
    }

    public static IconFont getIconFont() {
        return FontAwesome5Css.font(FAMILY, "fa-solid-900.ttf");
    }

    /** Any solid glyph by its constant name, as icon specs give it. */
    public static IconCode byName(String name) {
        return FontAwesome5Css.code(FAMILY, name);
    }
}
