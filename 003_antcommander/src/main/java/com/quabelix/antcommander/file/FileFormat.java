/*
 * Holds the attributes read from one format line of the configuration: text or binary type, hidden
 * flag, display color, file system and category. fromMap builds an instance from the key/value
 * pairs of a parsed line. toString writes the set attributes back as ";key=value" segments in the
 * same keys fromMap reads. equals and hashCode both cover all six fields.
 */
package com.quabelix.antcommander.file;

import com.quabelix.ui.ColorUtils;
import com.quabelix.util.StringUtils;

import java.awt.Color;
import java.util.Map;
import java.util.Objects;

/**
 * File Format specified in configuration file
 */
public final class FileFormat {

    private boolean text;
    private boolean binary;
    private boolean hidden;
    private Color color;
    private String fileSystem;
    private String category;

    public final boolean getText() {
        return text;
    }

    public final void setText(boolean text) {
        this.text = text;
    }

    public final boolean getBinary() {
        return binary;
    }

    public final void setBinary(boolean binary) {
        this.binary = binary;
    }

    public final boolean getHidden() {
        return hidden;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public final Color getColor() {
        return color;
    }

    public final void setColor(Color color) {
        this.color = color;
    }

    public final String getFileSystem() {
        return fileSystem;
    }

    public final void setFileSystem(String fileSystem) {
        this.fileSystem = fileSystem;
    }

    public final String getCategory() {
        return category;
    }

    public final void setCategory(String category) {
        this.category = category;
    }

    public static FileFormat fromMap(Map<String, String> map) {
        FileFormat format = new FileFormat();
        // Only an exact "text" or "binary" sets a flag. Any other value, or a missing key, leaves
        // both false, so at most one of the two is true after this method.
        String type = map.get("type");
        format.binary = "binary".equals(type);
        format.text = "text".equals(type);
        // String.equals is case-sensitive, so "TRUE" or "yes" give false.
        format.hidden = "true".equals(map.get("hidden"));
        // Keys absent from the map leave category, fileSystem and color null.
        format.category = map.get("category");
        format.fileSystem = map.get("fileSystem");
        String colorString = map.get("color");
        if (colorString != null) {
            format.color = ColorUtils.stringToColor(colorString);
        }
        return format;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(text, binary, hidden, color, fileSystem, category);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof FileFormat)) {
            return false;
        }
        FileFormat other = (FileFormat) obj;
        if ((this.text != other.text) || (this.binary != other.binary) || (this.hidden != other.hidden)) {
            return false;
        }
        if (!Objects.equals(this.fileSystem, other.fileSystem)) {
            return false;
        }
        if (!Objects.equals(this.category, other.category)) {
            return false;
        }
        if (!Objects.equals(this.color, other.color)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        // Each segment begins with ";", so the result is empty or starts with a semicolon and can
        // be appended straight after "extension=log". For example, text plus hidden plus category
        // "doc" gives ";type=text;hidden=true;category=doc".
        StringBuilder sb = new StringBuilder();
        if (text) {
            sb.append(";type=").append("text");
        }
        // If both flags were set through the setters, both type segments are written.
        if (binary) {
            sb.append(";type=").append("binary");
        }
        if (hidden) {
            sb.append(";hidden=true");
        }
        // Blank or null category and file system are left out.
        if (StringUtils.isNotBlank(category)) {
            sb.append(";category=").append(category);
        }
        if (StringUtils.isNotBlank(fileSystem)) {
            sb.append(";fileSystem=").append(fileSystem);
        }
        if (color != null) {
            sb.append(";color=").append(ColorUtils.colorToString(color));
        }
        return sb.toString();
    }

}
