package com.quabelix.antcommander.store;

import com.quabelix.model.VectorProperties;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and writes the panel arguments: "key=value" pairs joined by ',', where a value holding a
 * ',' or a '"' is put between double quotes (a '"' inside them is doubled), for example
 * {@code Location="file:///a,b",Name=Files}.
 */
public final class PropertyParser {

    private PropertyParser() {
    }

    /**
     * Splits the arguments into "key=value" strings with the quotes of the values removed. A null
     * or blank text gives no arguments.
     */
    public static String[] splitOptions(String text) {
        List<String> options = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return new String[0];
        }
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' && quoted && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                // A doubled quote inside quotes stands for one quote
                current.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                addOption(options, current);
            } else {
                current.append(c);
            }
        }
        addOption(options, current);
        return options.toArray(new String[0]);
    }

    private static void addOption(List<String> options, StringBuilder option) {
        String trimmed = option.toString().trim();
        if (!trimmed.isEmpty()) {
            options.add(trimmed);
        }
        option.setLength(0);
    }

    /** The arguments as properties, in their order; an argument without '=' gets an empty value. */
    public static VectorProperties parseProperties(String text) {
        VectorProperties properties = new VectorProperties();
        for (String option : splitOptions(text)) {
            int eq = option.indexOf('=');
            if (eq < 0) {
                properties.setProperty(option, "");
            } else {
                properties.setProperty(option.substring(0, eq).trim(), option.substring(eq + 1));
            }
        }
        return properties;
    }

    /** The inverse of parseProperties; null values are left out. */
    public static String formatProperties(VectorProperties properties) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            String value = entry.getValue();
            if (value.contains(",") || value.contains("\"")) {
                value = '"' + value.replace("\"", "\"\"") + '"';
            }
            sb.append(entry.getKey()).append('=').append(value);
        }
        return sb.toString();
    }

    /**
     * Splits a command line into its arguments: blanks separate them, except inside single or
     * double quotes, which are removed.
     */
    public static String[] tokenize(String commandLine) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inToken = false;
        char quote = 0;
        for (char c : commandLine.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inToken = true;
            } else if (Character.isWhitespace(c)) {
                if (inToken) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    inToken = false;
                }
            } else {
                current.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            tokens.add(current.toString());
        }
        return tokens.toArray(new String[0]);
    }

    /**
     * The parts of a URL: protocol, host, port (when given), path, query, username and password
     * (decoded, when given).
     */
    public static Properties urlToProperties(URL url) {
        Properties properties = new Properties();
        properties.setProperty("protocol", url.getProtocol());
        properties.setProperty("host", url.getHost());
        if (url.getPort() != -1) {
            properties.setProperty("port", String.valueOf(url.getPort()));
        }
        properties.setProperty("path", URLDecoder.decode(url.getPath().replace("+", "%2B"), StandardCharsets.UTF_8));
        if (url.getQuery() != null) {
            properties.setProperty("query", url.getQuery());
        }
        String userInfo = url.getUserInfo();
        if (userInfo != null) {
            int colon = userInfo.indexOf(':');
            String user = colon < 0 ? userInfo : userInfo.substring(0, colon);
            properties.setProperty("username", URLDecoder.decode(user, StandardCharsets.UTF_8));
            if (colon >= 0) {
                properties.setProperty("password", URLDecoder.decode(userInfo.substring(colon + 1), StandardCharsets.UTF_8));
            }
        }
        return properties;
    }
}
