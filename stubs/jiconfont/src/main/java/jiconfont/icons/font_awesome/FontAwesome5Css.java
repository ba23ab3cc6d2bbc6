// Stand-in (stubs/jiconfont): Font Awesome 5 code points and fonts, read at run time from the
// WebJars font-awesome jar (its fontawesome.css and webfonts), for FontAwesome5 and FontAwesomeSolid5.
package jiconfont.icons.font_awesome;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jiconfont.DefaultIconCode;
import jiconfont.IconCode;
import jiconfont.IconFont;

final class FontAwesome5Css {

    private static final String BASE = "/META-INF/resources/webjars/font-awesome/5.15.4/";
    private static Map<String, Character> codes;

    private FontAwesome5Css() {
    }

    /** Code point of a glyph given by its constant name (LONG_ARROW_ALT_LEFT is .fa-long-arrow-alt-left). */
    static synchronized char unicode(String constantName) {
        if (codes == null) {
            codes = new HashMap<>();
            Matcher m = Pattern.compile("\\.fa-([a-z0-9-]+):before\\s*\\{\\s*content:\\s*\"\\\\([0-9a-f]+)\"")
                    .matcher(read(BASE + "css/fontawesome.css"));
            while (m.find()) {
                codes.put(m.group(1), (char) Integer.parseInt(m.group(2), 16));
            }
        }
        Character code = codes.get(constantName.toLowerCase(Locale.ROOT).replace('_', '-'));
        if (code == null) {
            throw new IllegalArgumentException("No Font Awesome 5 glyph " + constantName);
        }
        return code;
    }

    static IconCode code(String family, String constantName) {
        return new DefaultIconCode(family, unicode(constantName));
    }

    static IconFont font(String family, String ttf) {
        return new IconFont() {
            @Override
            public String getFontFamily() {
                return family;
            }

            @Override
            public InputStream getFontInputStream() {
                return FontAwesome5Css.class.getResourceAsStream(BASE + "webfonts/" + ttf);
            }
        };
    }

    private static String read(String resource) {
        try (InputStream in = FontAwesome5Css.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(resource + " is not on the class path");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
