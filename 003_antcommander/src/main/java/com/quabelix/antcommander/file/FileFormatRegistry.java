/*
 * Keeps file formats keyed by exact extension and by wildcard pattern, in two layers: bundled
 * formats read from a resource, and custom ("pro") formats read from a user file only when the app
 * is pro. Every lookup tries the pro maps first and falls back to the bundled ones, so a custom
 * entry overrides a bundled one. Edits change only the pro maps, and saveFormats rewrites the user
 * file from them. Until load has run, all maps are empty and lookups return null or empty.
 */
package com.quabelix.antcommander.file;

import com.quabelix.antcommander.AntCommander;
import com.quabelix.antcommander.store.WildcardFilter;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.io.URLUtils;
import com.quabelix.model.Model;
import com.quabelix.util.StringUtils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;

/**
 * Registry for the file format files
 */
public final class FileFormatRegistry {

    private static FileFormatRegistry instance;
    /**
     * LinkedHashMap keeps the order of lines in the file, and the first-match searches below
     * depend on that order.
     */
    private Map<String, FileFormat> extensionFormats = new LinkedHashMap<>();
    private Map<String, FileFormat> proExtensionFormats = new LinkedHashMap<>();
    private Map<WildcardFilter, FileFormat> patternFormats = new LinkedHashMap<>();
    private Map<WildcardFilter, FileFormat> proPatternFormats = new LinkedHashMap<>();

    /**
     * Get the singleton
     *
     * @return FileFormatRegistry
     */
    public static synchronized FileFormatRegistry getInstance() {
        if (instance == null) {
            instance = new FileFormatRegistry();
        }
        return instance;
    }

    /**
     * Load from file.
     */
    public final void load(Model model) {
        // Only the pro maps are cleared. The bundled maps are filled again by parseFormats, where
        // same keys replace earlier entries.
        proExtensionFormats.clear();
        proPatternFormats.clear();
        // Load bundled formats
        parseFormats(readBundledFormats(), false);
        // Load custom formats
        String formats = readUserFormats(model);
        // When the app is not pro, the custom file is still read, but its contents are dropped and
        // the pro maps stay empty.
        if (!formats.isEmpty() && model.getApp().isPro()) {
            parseFormats(formats, true);
        }
    }

    private static String readBundledFormats() {
        try {
            URL url = URLUtils.getURLResource("FileFormats.txt", AntCommander.class);
            return URLUtils.readUrl(url);
        } catch (IOException ex) {
            // If the resource cannot be read, the registry carries on with no bundled formats.
            LogManager.logError(ex);
            return "";
        }
    }

    private String readUserFormats(Model model) {
        File formatsFile = getFormatsFile(model);
        if (formatsFile.exists()) {
            try {
                return IOUtils.readFile(formatsFile);
            } catch (IOException ex) {
                LogManager.logError(ex);
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * With the FileFormatsFile parameter empty, this returns FileFormats.txt in the data
     * directory. Otherwise it uses the path as given, and falls back to resolving it under the
     * data directory when that path does not exist, e.g. "my.txt" becomes dataDir/my.txt. The
     * returned file may not exist.
     */
    private static File getFormatsFile(Model model) {
        String configFile = model.getParam("FileFormatsFile");
        File formatsFile;
        if (configFile.isEmpty()) {
            formatsFile = new File(IOUtils.getDataDirectory(model), "FileFormats.txt");
        } else {
            formatsFile = new File(configFile);
        }
        if (!configFile.isEmpty() && !formatsFile.exists()) {
            formatsFile = new File(IOUtils.getDataDirectory(model), configFile);
        }
        return formatsFile;
    }

    private void parseFormats(String contents, boolean pro) {
        Map<String, FileFormat> extensions = pro ? proExtensionFormats : extensionFormats;
        Map<WildcardFilter, FileFormat> patterns = pro ? proPatternFormats : patternFormats;
        // Normalising CRLF keeps a trailing '\r' out of extension names and other values.
        contents = contents.replace("\r\n", "\n");
        String[] lines = contents.split("\n");
        for (String line : lines) {
            // A line is a comment only when '#' is its first character.
            if (StringUtils.isBlank(line) || line.startsWith("#")) {
                // Skip comments and blank lines
                continue;
            }
            Map<String, String> map = StringUtils.toMap(line, ';');
            if (map.isEmpty()) {
                continue;
            }
            FileFormat format = FileFormat.fromMap(map);
            // A line with both keys is stored by extension only. A line with neither is dropped. A
            // later line for the same extension replaces the earlier one.
            if (map.containsKey("extension")) {
                extensions.put(map.get("extension"), format);
            } else if (map.containsKey("pattern")) {
                String pattern = map.get("pattern");
                WildcardFilter filter = new WildcardFilter(pattern);
                patterns.put(filter, format);
            }
        }
    }

    /**
     * Finds a pattern based on the pattern format
     *
     * @param formatPredicate A predicate to filter on format attributes
     * @return A WildcardFilter to use as a pattern
     */
    public final Optional<WildcardFilter> findPatternMatching(Predicate<FileFormat> formatPredicate) {
        // Only pattern formats are searched, never extension formats. A pro match wins even when a
        // bundled pattern comes earlier.
        Optional<WildcardFilter> filter = proPatternFormats.entrySet().stream()
                .filter(entry -> formatPredicate.test(entry.getValue()))
                .map(entry -> entry.getKey())
                .findFirst();
        if (filter.isEmpty()) {
            filter = patternFormats.entrySet().stream()
                    .filter(entry -> formatPredicate.test(entry.getValue()))
                    .map(entry -> entry.getKey())
                    .findFirst();
        }
        return filter;
    }

    /**
     * Finds a format among the pattern formats
     *
     * @param formatPredicate A predicate to filter on format attributes
     * @return A FileFormat
     */
    public final Optional<FileFormat> findFormatMatching(Predicate<FileFormat> formatPredicate) {
        Optional<FileFormat> format = proPatternFormats.values().stream()
                .filter(formatPredicate)
                .findFirst();
        if (format.isEmpty()) {
            format = patternFormats.values().stream()
                    .filter(formatPredicate)
                    .findFirst();
        }
        return format;
    }

    /**
     * Get the file format for the file object
     *
     * @param file The file
     * @return FileFormat
     */
    public final FileFormat getFormat(FileObject file) {
        return findFormatByName(file.getName());
    }

    /**
     * The name is lowercased, so keys must be lower case to match. Starting at index 1 means a
     * leading dot does not count, so ".bashrc" has no extension. Each suffix after a dot is tried
     * from longest to shortest: "a.tar.gz" tries "tar.gz", then "gz". All pro suffixes are tried
     * before any bundled one, so a pro "gz" beats a bundled "tar.gz". Patterns come last, pro
     * before bundled, and null means nothing matched.
     */
    private FileFormat findFormatByName(FileName fileName) {
        String name = fileName.getBaseName().toLowerCase();
        FileFormat format = null;
        int pos = name.indexOf('.', 1);
        while (pos != -1) {
            String extension = name.substring(pos + 1);
            if (proExtensionFormats.containsKey(extension)) {
                format = getFormatByExtension(extension);
                break;
            }
            pos = name.indexOf('.', pos + 1);
        }
        if (format == null) {
            pos = name.indexOf('.', 1);
            while (pos != -1) {
                String extension = name.substring(pos + 1);
                if (extensionFormats.containsKey(extension)) {
                    // The pro loop already found no suffix, so this call returns the bundled
                    // entry.
                    format = getFormatByExtension(extension);
                    break;
                }
                pos = name.indexOf('.', pos + 1);
            }
        }
        if (format == null) {
            for (WildcardFilter filter : proPatternFormats.keySet()) {
                if (filter.matchesName(name)) {
                    format = proPatternFormats.get(filter);
                    break;
                }
            }
        }
        if (format == null) {
            for (WildcardFilter filter : patternFormats.keySet()) {
                if (filter.matchesName(name)) {
                    format = patternFormats.get(filter);
                    break;
                }
            }
        }
        return format;
    }

    /**
     * Get the file format for the extension.
     * The extension should not contain the dot.
     *
     * @param extension The file extension
     * @return FileFormat
     */
    public final FileFormat getFormatByExtension(String extension) {
        // The key is used as given: no lowercasing and no dot stripping. Returns null when neither
        // map has it.
        FileFormat format = proExtensionFormats.get(extension);
        if (format == null) {
            format = extensionFormats.get(extension);
        }
        return format;
    }

    /**
     * Get the list of registered extensions
     *
     * @return The list of extensions
     */
    public final Set<String> getExtensions() {
        // Pro keys come first. The set keeps an overridden extension once, in its pro position.
        Set<String> extensions = new LinkedHashSet<>(proExtensionFormats.keySet());
        extensions.addAll(extensionFormats.keySet());
        return extensions;
    }

    public final void removeExtensionFormat(Model model, String extension) {
        // Only the custom override is removed. A bundled entry for the same extension then becomes
        // the result of lookups again.
        proExtensionFormats.remove(extension);
        saveFormats(model);
    }

    public final void addHiddenPattern(String pattern, Color color) {
        // Remove any existing pattern
        findPatternMatching(FileFormat::getHidden).ifPresent(filter -> proPatternFormats.remove(filter));
        // Add new pattern filter
        FileFormat format = new FileFormat();
        format.setHidden(true);
        format.setColor(color);
        WildcardFilter filter = new WildcardFilter(pattern);
        proPatternFormats.put(filter, format);
    }

    /**
     * Check if the file matches the hidden files pattern.
     *
     * @return true if the file is hidden
     */
    public final boolean isHiddenFile(FileObject file) {
        // Uses the first hidden pattern, pro before bundled, and gives false when there is none.
        return findPatternMatching(FileFormat::getHidden).map(filter -> filter.accepts(file)).orElse(Boolean.FALSE);
    }

    public final void setExtensionFormat(Model model, String extension, FileFormat format) {
        // If the format equals the current override, nothing changes and nothing is saved.
        if (format.equals(proExtensionFormats.get(extension))) {
            return;
        }
        // equals compares all six fields. For example, setting a plain text format for "txt" when
        // the bundled "txt" is the same drops the custom line instead of duplicating it.
        if (format.equals(extensionFormats.get(extension))) {
            // Same as the bundled settings so remove custom one
            proExtensionFormats.remove(extension);
        } else {
            proExtensionFormats.put(extension, format);
        }
        saveFormats(model);
    }

    /**
     * Save to custom formats file
     *
     * @param model The model to save the formats
     */
    public final void saveFormats(Model model) {
        File file = getFormatsFile(model);
        // Each line is "extension=" plus the key plus toString, e.g. "extension=log;type=text".
        // Pattern lines follow the extension lines. Bundled formats are never written.
        List<String> lines = proExtensionFormats.entrySet().stream()
                .map(entry -> "extension=" + entry.getKey() + entry.getValue().toString())
                .collect(Collectors.toList());
        List<String> allLines = new ArrayList<>(lines);
        List<String> patternLines = proPatternFormats.entrySet().stream()
                .map(entry -> "pattern=" + entry.getKey().getPattern() + entry.getValue().toString())
                .collect(Collectors.toList());
        allLines.addAll(patternLines);
        try {
            // CREATE with TRUNCATE_EXISTING replaces the whole file, so comment lines in it are
            // lost. A failed write is only logged.
            Files.write(file.toPath(), allLines, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ex) {
            LogManager.logError(ex);
        }
    }
}
