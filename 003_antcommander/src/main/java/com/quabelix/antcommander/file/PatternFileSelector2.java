/*
 * Selects files in a VFS traversal by matching each one against a free-text filter. Terms joined
 * by & must all match, alternatives joined by | (or by newlines) need only one, and a leading !
 * negates a term. Depending on its first character, a term tests size, age, date, a keyword, a
 * path or name regex, file content, or a plain substring of the name. setPattern must run before a
 * traversal: it stores the normalized pattern, clears the interrupt flag and drops the cached
 * selection lists; includeFile then calls matchesAll for each file, and traverseDescendents
 * decides how deep the walk goes. When the new pattern only extends the previous one,
 * restrictToMatched lets includeFile reuse and prune matchedFiles from the last run instead of
 * testing every file from scratch.
 */
package com.quabelix.antcommander.file;

import com.quabelix.antcommander.file.GitUtils.GitStatus;
import com.quabelix.io.LogManager;
import com.quabelix.io.TransferableUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.Selectors;

/**
 * File selector from free patterns including regex and accent ignored names.
 */
public final class PatternFileSelector2 implements FileSelector {

    /**
     * Comparison sign, optional '=' and space, a number, then a unit. "<=10 mb" and "<10mb" both
     * give groups "<", 10, "mb"; compareSize ignores the '=' because '<' is already inclusive.
     * Units must be lowercase, which matchesAll and matchesAny ensure by lowercasing terms.
     */
    private static final Pattern SIZE_PATTERN = Pattern.compile("([<>]{1})=? ?(\\d+) ?(b|kb|mb|gb)");
    /**
     * Here "m" means months, while "min" and "mn" mean minutes. Because matches() needs the whole
     * term, "<5m" is an age term and "<5mb" is a size term, so the two patterns never accept the
     * same text.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("([<>]{1})=? ?(\\d+) ?(s|seconds?|min|mn|h|d|days?|w|weeks?|m|months?|y|years?)");
    /**
     * The first character may also be '='. A second '=' after '<' or '>' makes compareDate also
     * accept the same calendar day.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("([<>=]{1})=? ?(\\d{4}-\\d{2}-\\d{2})");
    /**
     * Requires at least one character before a stamp made of eight digits starting with 201, 202
     * or 203, a dot, six digits, a dash and a number. Group 1 is that stamp, which
     * isOldMavenSnapshot uses as the grouping key.
     */
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile(".+(20[123]\\d{5}\\.\\d{6}-\\d+).*");
    private static final Pattern PATH_PATTERN = Pattern.compile("(\\*{1,3}/)?(\\S+)?(\\[.+\\])?(.*)");

    /**
     * Static and concurrent, so all instances and threads share one memo of strings known to be
     * invalid. isInvalid clears it once it holds 100 entries, which keeps it small.
     */
    private static final Set<String> INVALID_PATTERNS = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Filled lazily by isOldMavenVersion and isOldMavenSnapshot. setPattern does not reset these
     * sets, so a name found to be old stays old for the life of this selector.
     */
    private Set<FileName> oldMavenVersions = new LinkedHashSet<>();
    private Set<FileName> oldMavenSnapshots = new LinkedHashSet<>();
    /**
     * Always holds the normalized form and is empty until the first setPattern. setPattern
     * compares the new pattern against it before overwriting it.
     */
    private String pattern = "";
    /**
     * Files accepted by the last run in which matching was not restricted. Restricted runs only
     * remove entries from it.
     */
    private Set<FileObject> matchedFiles = new HashSet<>();
    /**
     * Keyed by the full pattern or term string, so each & split or | split is computed once per
     * distinct text and reused for every file of a traversal.
     */
    private Map<String, List<String>> tokenCache = new ConcurrentHashMap<>();
    private Map<String, List<String>> termCache = new ConcurrentHashMap<>();
    /**
     * True only when the new pattern can only narrow the previous result, so that files absent
     * from matchedFiles cannot match.
     */
    private boolean restrictToMatched;
    private List<FileObject> selectedFiles = List.of();
    private FileObject baseFile;
    /**
     * Both lists are built lazily from selectedFiles by isInSelection and isUnderSelectedPrefix,
     * and set back to null by setPattern so that a new selection rebuilds them.
     */
    private List<FileName> selectedNames;
    private List<String> selectedPrefixes;
    private boolean ready;
    private boolean interrupted;

    /**
     * Set new pattern to show files and folder. Pattern is not case sensitive
     * and diacritics are not taken into account
     *
     * @param pattern the pattern to match files relative to the current
     * directory, can be a regex pattern
     * @param selectedFiles selected files that can used to create pattern
     * <selected> or <selected_name>
     */
    public final void setPattern(String pattern, FileObject... selectedFiles) {
        restrictToMatched = !StringUtils.equalsAny(this.pattern, "", "*", "**", "***")
                && normalizePattern(pattern).startsWith(this.pattern)
                && !StringUtils.containsAny(normalizePattern(pattern), "!", "~", "|")
                && !StringUtils.endsWithAny(this.pattern, "m", "=h", "=s")
                && !prefixChanged(pattern)
                && selectionMatches(selectedFiles);
        // Without restriction, the next traversal rebuilds the matched set from scratch, so stale
        // entries must be removed first.
        if (!restrictToMatched) {
            matchedFiles.clear();
        }
        this.pattern = normalizePattern(pattern);
        this.selectedFiles = Arrays.asList(selectedFiles);
        // Reset so that the cached name and prefix lists follow the new selectedFiles rather than
        // the previous ones.
        this.selectedNames = null;
        this.selectedPrefixes = null;
        // A traversal stopped by interrupt would otherwise keep rejecting every file under the new
        // pattern.
        interrupted = false;
        ready = true;
    }

    /**
     * Check the match of a file with the given pattern
     *
     * @param pattern the pattern to match files
     * @param file the file to match
     * @return true if matches, false otherwise
     */
    public final boolean matchesFile(String pattern, FileObject file) {
        // Checks a single file without touching restrictToMatched or matchedFiles. The file is
        // passed as its own base folder, and any exception thrown while matching, for example from
        // I/O, counts as no match.
        pattern = normalizePattern(pattern);
        FileSelectInfo fileInfo = FileSelectors.selectInfo(file, file);
        try {
            return matchesAll(fileInfo, pattern);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Normalize a pattern with & or | instead of spaces, lowercase and no
     * diacritic characters
     *
     * @param pattern the pattern to use for the file selector
     * @return a normalize pattern
     */
    public static String normalizePattern(String pattern) {
        StringBuilder result = new StringBuilder(pattern.replace("*\\", "*/"));
        Matcher m = PATH_PATTERN.matcher(result.toString());
        if (m.matches()) {
            String start = m.group(1);
            String path = m.group(2);
            String regex = m.group(3);
            String end = m.group(4);
            result = new StringBuilder(start == null ? "" : start);
            if (StringUtils.isNotBlank(path)) {
                if (!result.isEmpty()) {
                    result.append(" & ");
                }
                result.append(path);
            }
            if (StringUtils.isNotBlank(regex)) {
                if (!result.isEmpty()) {
                    result.append(" & ");
                }
                result.append(regex);
            }
            if (StringUtils.isNotBlank(end)) {
                result.append(end);
            }
        }
        // The substitution runs after the split, so clipboard text is inserted as it is, and a
        // multi-line value later acts as a list of alternatives in matchesAny.
        if (result.indexOf("<clipboard>") >= 0) {
            result = new StringBuilder(result.toString().replace("<clipboard>", TransferableUtils.getStringClipboardContent()));
        }
        return result.toString().trim();
    }

    /**
     * Check if files if already selected for the same pattern.
     *
     * @param pattern the new pattern to select files
     * @param selectedFiles selected files that can be in the file selection
     * @return true if the same pattern and the same commands, false otherwise
     */
    public final boolean isSamePattern(String pattern, FileObject... selectedFiles) {
        String newPattern = normalizePattern(pattern);
        // Splits on & or | only to inspect the last piece; the pieces are not trimmed.
        String[] splittedPattern = newPattern.split("&|\\|");
        // if is invalid, remove last part
        if (splittedPattern.length > 1 && isInvalid(splittedPattern[splittedPattern.length - 1])) {
            newPattern = newPattern.substring(0, newPattern.length() - splittedPattern[splittedPattern.length - 1].length()).trim();
        }
        // remove potential & or |
        if (StringUtils.endsWithAny(newPattern, " &", " |")) {
            newPattern = newPattern.substring(0, newPattern.lastIndexOf(" "));
        }
        // must be equals
        if (this.pattern.isEmpty() && (StringUtils.equalsAny(newPattern, "", "*", "**", "***") || splittedPattern.length == 1 && isInvalid(splittedPattern[0]))) {
            return true;
        } else {
            return newPattern.equals(this.pattern) && selectionMatches(selectedFiles);
        }
    }

    /**
     * Only patterns that use a selection keyword depend on the selected files; for every other
     * pattern a different selection changes nothing. It reads the stored pattern, so in setPattern
     * it judges the old one. List.of rejects null elements, and List.equals compares elements in
     * order across list types.
     */
    private boolean selectionMatches(FileObject... selectedFiles) {
        // Tested separately because "=sln" is not caught by the "=s" checks below, which look only
        // for "=s" at the end or followed by a space or &.
        if (pattern.contains("=sln") || pattern.contains("<selected_name>")) {
            return List.of(selectedFiles).equals(this.selectedFiles);
        } else if (pattern.endsWith("=s") || pattern.contains("=s ") || pattern.contains("=s&") || pattern.contains("<selected>")) {
            return List.of(selectedFiles).equals(this.selectedFiles);
        } else {
            return true;
        }
    }

    /**
     * Return the pattern.
     *
     * @return the pattern
     */
    public final String getPattern() {
        return pattern;
    }

    /**
     * Check if the prefix of the path changed
     *
     * @param pattern the pattern to check
     * @return true the prefix changed (and then ask to rescan the file system),
     * false otherwise
     */
    public final boolean prefixChanged(String pattern) {
        return pattern.startsWith("*/") != this.pattern.startsWith("*/")
                || pattern.startsWith("**/") != this.pattern.startsWith("**/")
                || pattern.startsWith("***/") != this.pattern.startsWith("***/");
    }

    /**
     * Method to check if the file selector is ready
     *
     * @return true it is, false otherwise
     */
    public final boolean isReady() {
        return ready;
    }

    /**
     * Reset readiness for a new pattern, the matched files are kept
     *
     * @param resetMatches not used
     */
    public final void resetReady(boolean resetMatches) {
        // Only the flag changes; pattern, matchedFiles and the selection are left as they are, and
        // setPattern is the only shown code that sets the flag back to true.
        this.ready = false;
    }

    /**
     * Interrupt the selection when called
     */
    public final void interrupt() {
        // From now on includeFile rejects every remaining file, until setPattern clears the flag.
        interrupted = true;
    }

    /**
     * Only the <same_file>, <same_name> and <more_recent> keywords (and their short forms) use
     * this file; while it is null those keywords never reach their comparison branch.
     */
    public final void setBaseFile(FileObject baseFile) {
        this.baseFile = baseFile;
    }

    /**
     * Called by VFS for each visited file. It keeps matchedFiles in step with the result, so the
     * next restricted run can start from it.
     */
    @Override
    public final boolean includeFile(FileSelectInfo fileInfo) throws Exception {
        if (interrupted) {
            return false;
        }
        FileObject fileObject = fileInfo.getFile();
        // In restricted mode a file missing from the last result cannot match a narrower pattern,
        // so it is rejected without evaluating any term.
        if (restrictToMatched && !matchedFiles.contains(fileObject)) {
            return false;
        }
        // do not show the base folder because only children are allowed
        if (fileObject.getName().equals(fileInfo.getBaseFolder().getName())) {
            return false;
        }
        boolean match = matchesAll(fileInfo, pattern);
        // when deleting pattern, remove the file that would not match
        if (restrictToMatched && !match) {
            matchedFiles.remove(fileObject);
        }
        // when adding pattern, add new matched files
        if (!restrictToMatched && match) {
            matchedFiles.add(fileObject);
        }
        return match;
    }

    @Override
    public final boolean traverseDescendents(FileSelectInfo fileInfo) throws Exception {
        FileName fileName = fileInfo.getFile().getName();
        FileName baseName = fileInfo.getBaseFolder().getName();
        return fileName.equals(baseName)
                || (fileName.getParent().equals(baseName) && fileInfo.getFile().getType() == FileType.FILE)
                || pattern.startsWith("*/") || pattern.startsWith("**/") || pattern.startsWith("***/");
    }

    /**
     * All pattern must match except pattern that starts with ! (Logic AND)
     */
    private boolean matchesAll(FileSelectInfo fileInfo, String selectionPattern) throws Exception {
        // The & split is cached per pattern. Wildcards return before the loop, so an empty token
        // list (if any) leaves match true.
        List<String> tokens = tokenCache.computeIfAbsent(selectionPattern, p -> StringUtils.toList(p, "&", false));
        boolean match = true;
        if (StringUtils.equalsAny(selectionPattern, "*", "**", "***")) {
            return true;
        }
        for (String token : tokens) {
            // path is already matched
            if (StringUtils.equalsAny(token, "*/", "**/", "***/")) {
                continue;
            }
            token = token.trim();
            // Terms holding a regex keep their case and accents here; matchesAny lowercases their
            // other alternatives. All other terms are lowercased and stripped of accents to match
            // the normalized names.
            if (!token.contains("~")) {
                token = StringUtils.removeDiacritics(token).toLowerCase(); // ignore accents and case if not regex
            }
            // An invalid token, such as a lone "<" still being typed, is skipped rather than
            // failing, so "foo & <" filters on foo alone.
            if (!isInvalid(token)) {
                match = match && matchesAny(fileInfo, token);
            }
            // if no match, stop to be faster
            if (!match) {
                break;
            }
        }
        return match;
    }

    /**
     * One pattern must match
     */
    private boolean matchesAny(FileSelectInfo fileInfo, String term) throws Exception {
        // Unlike in matchesAll, an invalid alternative adds nothing here, so for "foo|~" only foo
        // decides.
        List<String> pipedPatterns = termCache.computeIfAbsent(term, t -> StringUtils.toList(t, "|", false));
        // The newline split is not cached and runs for each file, so one name per line behaves
        // like names joined by |.
        if (pipedPatterns.size() == 1) {
            // if only one pattern, try with newline
            pipedPatterns = StringUtils.toList(term, "\n", false);
        }
        boolean match = false;
        for (String token : pipedPatterns) {
            String trimmedToken = token.trim();
            // The check ignores a leading ! so that "!~Regex" keeps its case, just like "~Regex",
            // "[~...]" and "/~...".
            String bareToken = trimmedToken.startsWith("!") ? trimmedToken.substring(1) : trimmedToken;
            if (!(bareToken.startsWith("~") || bareToken.startsWith("[~") || bareToken.startsWith("/~"))) {
                trimmedToken = StringUtils.removeDiacritics(trimmedToken).toLowerCase();
            }
            if (!isInvalid(trimmedToken)) {
                match = match || matchesToken(fileInfo, trimmedToken);
            }
            if (match) { // no need to continue
                break;
            }
        }
        return match;
    }

    /**
     * Match everything except patterns starting with ! (negative statement)
     */
    private boolean matchesToken(FileSelectInfo fileInfo, String token) throws Exception {
        if (token.charAt(0) == '!') {
            // A bare "!" or a "!" followed by an invalid term matches every file, so typing the
            // negation sign alone does not empty the listing.
            return token.length() == 1 || isInvalid(token.substring(1)) || !matchesTerm(fileInfo, token.substring(1));
        } else {
            return matchesTerm(fileInfo, token);
        }
    }

    /**
     * Basic match
     */
    private boolean matchesTerm(FileSelectInfo fileInfo, String term) throws Exception {
        // The special tests are tried in this order and the first true one wins. Size comes before
        // age; their units never overlap, so the order between them does not change the result.
        boolean matchSpecial = matchesSize(fileInfo, term)
                || matchesAge(fileInfo, term)
                || matchesDate(fileInfo, term)
                || matchesKeyword(fileInfo, term)
                || matchesPathRegex(fileInfo, term)
                || matchesNameRegex(fileInfo, term)
                || matchesAttribute(fileInfo, term);
        // A term that starts with an operator character never falls back to a name-substring test.
        // For example, "<foo>" is no keyword and so matches nothing, rather than matching names
        // that contain "<foo>".
        if (matchSpecial || term.charAt(0) == '<' || term.charAt(0) == '>' || term.charAt(0) == '='
                || term.charAt(0) == '/' || term.charAt(0) == '~' || term.charAt(0) == '[') {
            return matchSpecial;
        } else {
            return containsName(fileInfo, term);
        }
    }

    /**
     * Match file size, not folder. <b>example: &lt;10mb</b>
     */
    private boolean matchesSize(FileSelectInfo fileInfo, String filterPattern) throws Exception {
        // Example "<10mb": the groups are "<", 10 and "mb", the unit is 1048576, and compareSize
        // keeps files of at most 10485760 bytes.
        if (filterPattern.charAt(0) == '<' || filterPattern.charAt(0) == '>') {
            Matcher m = SIZE_PATTERN.matcher(filterPattern);
            if (m.matches()) {
                boolean lowerThan = m.group(1).equals("<");
                int amount = Integer.parseInt(m.group(2));
                String unit = m.group(3);
                return compareSize(fileInfo, lowerThan, amount, sizeUnit(unit));
            }
        }
        return false;
    }

    /**
     * Returns true for folders only if FileObjectUtils.getSize2 gives them a size that passes the
     * test.
     */
    private static boolean compareSize(FileSelectInfo fileInfo, boolean lowerThan, int amount, long modifierValue) throws Exception {
        long fileSize = FileObjectUtils.getSize2(fileInfo.getFile());
        // The product is computed as a long because of larger values: 3gb gives 3 × 1073741824 =
        // 3221225472, which is beyond int range. '<' is inclusive and '>' is strict.
        long limitSize = (long) amount * modifierValue;
        if (lowerThan) {
            return fileSize <= limitSize;
        } else {
            return fileSize > limitSize;
        }
    }

    /**
     * 1024 × 1024 × 1024 = 1073741824 still fits in an int; an unknown unit counts as bytes.
     */
    private static long sizeUnit(String unit) {
        if (unit.equalsIgnoreCase("b")) {
            return 1;
        } else if (unit.equalsIgnoreCase("kb")) {
            return 1024;
        } else if (unit.equalsIgnoreCase("mb")) {
            return 1024 * 1024;
        } else if (unit.equalsIgnoreCase("gb")) {
            return 1024 * 1024 * 1024;
        } else {
            return 1;
        }
    }

    /**
     * Match age of a file or folder. <b>example: &lt;20mn</b>
     */
    private boolean matchesAge(FileSelectInfo fileInfo, String term) throws Exception {
        // Example "<20mn": 20 × 60 = 1200 seconds, so a file modified ten minutes ago (age 600)
        // matches.
        if (term.charAt(0) == '<' || term.charAt(0) == '>') {
            Matcher m = TIME_PATTERN.matcher(term);
            if (m.matches()) {
                boolean lowerThan = m.group(1).equals("<");
                int amount = Integer.parseInt(m.group(2));
                String unit = m.group(3);
                return compareAge(fileInfo, lowerThan, amount, unit);
            }
        }
        return false;
    }

    /**
     * older than now
     */
    private boolean compareAge(FileSelectInfo fileInfo, boolean lowerThan, int amount, String unit) throws Exception {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime fileDate = FileObjectUtils.readLastModified(fileInfo.getFile());
        // A modification time in the future gives a negative age, so such a file counts as younger
        // than any limit.
        long ageSeconds = Duration.between(fileDate, now).getSeconds();
        long limitSeconds = (long) amount * timeUnitSeconds(unit);
        if (lowerThan) { // younger
            return ageSeconds <= limitSeconds;
        } else { // older
            return ageSeconds > limitSeconds;
        }
    }

    /**
     * A month is taken as 30 days and a year as 365. Any unit not listed falls back to one day.
     */
    private static long timeUnitSeconds(String unit) {
        return switch (unit) {
            case "s", "second", "seconds" ->
                1;
            case "min", "mn", "minute", "minutes" ->
                60;
            case "h", "hour", "hours" ->
                60 * 60;
            case "d", "day", "days" ->
                60 * 60 * 24;
            case "w", "week", "weeks" ->
                60 * 60 * 24 * 7;
            case "m", "month", "months" ->
                60 * 60 * 24 * 30;
            case "y", "year", "years" ->
                60 * 60 * 24 * 365;
            default ->
                60 * 60 * 24;
        };
    }

    /**
     * Match date of a file or folder. <b>example: &lt;2023-05-26</b>
     */
    private boolean matchesDate(FileSelectInfo fileInfo, String term) throws Exception {
        char firstChar = term.charAt(0);
        if (firstChar == '<' || firstChar == '>' || firstChar == '=') {
            Matcher m = DATE_PATTERN.matcher(term);
            if (m.matches()) {
                String dateString = m.group(2);
                // The limit is midnight at the start of the given day. A file modified during that
                // day is therefore after it and matches ">" but not "<", unless the term also
                // allows equality.
                LocalDateTime dateTime = LocalDate.parse(dateString, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay();
                return compareDate(fileInfo, term, dateTime);
            }
        }
        return false;
    }

    private static boolean compareDate(FileSelectInfo fileInfo, String term, LocalDateTime dateTime) throws Exception {
        LocalDateTime fileDate = FileObjectUtils.readLastModified(fileInfo.getFile());
        char firstChar = term.charAt(0);
        // DATE_PATTERN guarantees that the term is at least eleven characters, so charAt(1)
        // exists. "=D", "<=D" and ">=D" accept the same calendar day first; a plain "=D" on
        // another day falls through to false.
        if ((firstChar == '=' || term.charAt(1) == '=') && dateTime.toLocalDate().equals(fileDate.toLocalDate())) { // at the same date
            return true;
        } else if (firstChar == '<') { // older
            return fileDate.isBefore(dateTime);
        } else if (firstChar == '>') { // younger
            return fileDate.isAfter(dateTime);
        }
        return false;
    }

    /**
     * Match character if filter pattern is a keyword, example: <b>&lt;empty></b>
     */
    private boolean matchesKeyword(FileSelectInfo fileInfo, String filterPattern) throws Exception {
        // A term starting with '<' must end with '>', so size, age and date terms such as "<10mb"
        // leave here early with false.
        if (filterPattern.charAt(0) == '<' || filterPattern.charAt(0) == '=') {
            if (filterPattern.charAt(0) == '<' && filterPattern.charAt(filterPattern.length() - 1) != '>') {
                return false;
            }
            FileObject file = fileInfo.getFile();
            if (filterPattern.equals("<file>") || filterPattern.equals("=f")) {
                return file.getType() == FileType.FILE;
            } else if (filterPattern.equals("<dir>") || filterPattern.equals("=d")) {
                return file.getType() == FileType.FOLDER;
            } else if (filterPattern.equals("<hidden>") || filterPattern.equals("=h")) {
                return FileObjectUtils.isHiddenFile(file);
            } else if (filterPattern.equals("<link>") || filterPattern.equals("=l")) {
                return FileObjectUtils.isSymbolicLink(file);
            } else if (filterPattern.equals("<executable>") || filterPattern.equals("=x")) {
                return file.isExecutable();
            } else if ((filterPattern.equals("<empty>") || filterPattern.equals("=e"))
                    && (file.getType() == FileType.FILE || file.getType() == FileType.FOLDER)) {
                if (file.getType() == FileType.FILE) {
                    return FileObjectUtils.getSize2(file) == 0;
                } else {
                    return file.getChildren().length == 0;
                }
            } else if (filterPattern.equals("<has_files>") || filterPattern.equals("=hf")) {
                // The folder qualifies when the combined selector with Selectors.SELECT_FILES (or
                // SELECT_FOLDERS below) returns at least one entry.
                return file.getType() == FileType.FOLDER && file.findFiles(FileSelectors.allOf(FileSelectors.CHILDREN_SELECTOR,
                        Selectors.SELECT_FILES)).length > 0;
            } else if (filterPattern.equals("<has_dir>") || filterPattern.equals("=hd")) {
                return file.getType() == FileType.FOLDER && file.findFiles(FileSelectors.allOf(FileSelectors.CHILDREN_SELECTOR,
                        Selectors.SELECT_FOLDERS)).length > 0;
            } else if (filterPattern.equals("<selected>") || filterPattern.equals("=s")) {
                return isInSelection(file);
            } else if (filterPattern.equals("<selected_name>") || filterPattern.equals("=sln")) {
                return isUnderSelectedPrefix(file);
            } else if (filterPattern.equals("<old_maven_versions>")) {
                return isOldMavenVersion(file);
            } else if (filterPattern.equals("<old_maven_snapshots>")) {
                return isOldMavenSnapshot(file);
            } else if (filterPattern.equals("<git>") || filterPattern.equals("=git")) {
                // any changed status
                return GitUtils.hasStatus(file, GitStatus.ADDED, GitStatus.CHANGED, GitStatus.MODIFIED, GitStatus.CONFLITING, GitStatus.UNCOMMITED);
            } else if (filterPattern.equals("<git_added>") || filterPattern.equals("=gita")) {
                return GitUtils.hasStatus(file, GitStatus.ADDED);
            } else if (filterPattern.equals("<git_changed>") || filterPattern.equals("=gitc")) {
                return GitUtils.hasStatus(file, GitStatus.CHANGED);
            } else if (filterPattern.equals("<git_modified>") || filterPattern.equals("=gitm")) {
                return GitUtils.hasStatus(file, GitStatus.MODIFIED);
            } else if (filterPattern.equals("<git_conflict>") || filterPattern.equals("=gitcf")) {
                return GitUtils.hasStatus(file, GitStatus.CONFLITING);
            } else if (filterPattern.equals("<git_uncommited>") || filterPattern.equals("=gituc")) {
                return GitUtils.hasStatus(file, GitStatus.UNCOMMITED);
            } else if (filterPattern.equals("<git_untracked>") || filterPattern.equals("=gitut")) {
                return GitUtils.hasStatus(file, GitStatus.UNTRACKED);
            } else if (filterPattern.equals("<git_ignore>") || filterPattern.equals("=giti")) {
                return GitUtils.hasStatus(file, GitStatus.IGNORED);
            } else if (baseFile != null && (filterPattern.equals("<same_file>") || filterPattern.equals("=sf")
                    || filterPattern.equals("<same_name>") || filterPattern.equals("=sn")
                    || filterPattern.equals("<more_recent>") || filterPattern.equals("=mr"))) {
                String relativePath = FileObjectNames.getRelativePath(file, fileInfo.getBaseFolder());
                FileObject baseFileObject = baseFile.resolveFile(relativePath);
                boolean baseFileExists = baseFileObject.exists();
                if (filterPattern.equals("<same_name>") || filterPattern.equals("=sn")) {
                    return baseFileExists;
                } else if (filterPattern.equals("<more_recent>") || filterPattern.equals("=mr")) {
                    // compare lastModified of the 2 files
                    return baseFileExists && FileObjectUtils.readLastModified(file).isAfter(FileObjectUtils.readLastModified(baseFileObject));
                } else {
                    return baseFileExists && FileObjectUtils.getSize2(file) == FileObjectUtils.getSize2(baseFileObject)
                            && FileObjectUtils.readLastModified(file).equals(FileObjectUtils.readLastModified(baseFileObject));
                }
            } else {
                // Any other '=' term, such as a short form still being typed, matches every file.
                // Date terms are excluded because matchesDate has already returned false for them,
                // and they must stay false.
                return filterPattern.startsWith("=") && !DATE_PATTERN.matcher(filterPattern).matches();
            }
        }
        return false;
    }

    /**
     * Treats a folder whose name starts with a digit as a version. Among its sibling folders the
     * most recently modified one is current, and every other sibling folder is recorded as old. A
     * file counts as old when its parent folder was recorded.
     */
    private boolean isOldMavenVersion(FileObject object) {
        if (oldMavenVersions.contains(object.getName())) {
            return true;
        }
        String objectName = object.getName().getBaseName();
        if (FileObjectUtils.isDirectory(object) && (objectName.charAt(0) >= '0' && objectName.charAt(0) <= '9')) {
            // Version name candidate like "2.0"
            FileObject[] children = new FileObject[0];
            try {
                children = object.getParent().findFiles(FileSelectors.CHILDREN_SELECTOR);
            } catch (IOException ex) {
                LogManager.logError(ex);
            }
            // The current version is chosen by modification time, not by the version number in the
            // name. If no sibling could be listed, the folder itself is taken as current and is
            // therefore not old.
            FileObject mostRecent = Stream.of(children).filter(FileObjectUtils::isDirectory).max(FileObjectUtils.byModifiedTime()).orElse(null);
            if (mostRecent == null) {
                mostRecent = object;
            }
            var mostRecentName = mostRecent.getName();
            // Every other sibling folder is recorded, including folders whose names do not start
            // with a digit, so later checks of those siblings are answered from the cache.
            for (FileObject sibling : children) {
                var siblingName = sibling.getName();
                if (FileObjectUtils.isDirectory(sibling) && !mostRecentName.equals(siblingName)) {
                    oldMavenVersions.add(siblingName);
                }
            }
            return !mostRecentName.equals(object.getName());
        } else if (!FileObjectUtils.isDirectory(object)) {
            // if not a directory, check only the parent folder name
            try {
                // This only succeeds if the parent folder was checked earlier, since a parent is
                // only in the cache after such a check.
                return oldMavenVersions.contains(object.getParent().getName());
            } catch (Exception ex) {
                LogManager.logError(ex);
            }
        }
        return false;
    }

    /**
     * Groups the timestamped files in the same folder by their stamp, so that files sharing one
     * stamp stay together. Every file outside the newest group is recorded as old.
     */
    private boolean isOldMavenSnapshot(FileObject object) {
        if (oldMavenSnapshots.contains(object.getName())) {
            return true;
        }
        if (FileObjectUtils.isDirectory(object)) {
            return false;
        }
        String baseName = object.getName().getBaseName();
        Matcher m = TIMESTAMP_PATTERN.matcher(baseName);
        if (m.matches()) {
            FileObject[] children = new FileObject[0];
            try {
                children = object.getParent().getChildren();
            } catch (IOException ex) {
                // A folder that cannot be listed makes the file count as not old, and nothing is
                // cached.
                return false;
            }
            var groups = Stream.of(children)
                    .filter(f -> !FileObjectUtils.isDirectory(f))
                    .filter(f -> TIMESTAMP_PATTERN.matcher(f.getName().getBaseName()).matches())
                    .collect(Collectors.groupingBy(f -> {
                        var m1 = TIMESTAMP_PATTERN.matcher(f.getName().getBaseName());
                        if (m1.find()) {
                            return m1.group(1);
                        } else {
                            return f.getName().getBaseName();
                        }
                    }));
            // The keys are compared as strings; the fixed-width digits before the dash put later
            // stamps after earlier ones. If there are no groups, "" matches no key.
            var mostRecent = groups.keySet().stream().max(String::compareTo).orElse("");
            // all others are old snapshots
            groups.forEach((version, list) -> {
                if (!version.equals(mostRecent)) {
                    for (FileObject oldFile : list) {
                        oldMavenSnapshots.add(oldFile.getName());
                    }
                }
            });
            // Answered from the set, since the loop above has just recorded every old sibling,
            // this file included if it is old.
            return oldMavenSnapshots.contains(object.getName());
        } else {
            return false;
        }
    }

    /**
     * Check if the file is one of the selected files
     */
    private boolean isInSelection(FileObject file) {
        // Compares by FileName instead of by FileObject.
        if (selectedNames == null) {
            selectedNames = CollectionUtils.convert(selectedFiles, FileObject::getName);
        }
        return selectedNames.contains(file.getName());
    }

    /**
     * Check if name is under a selected element in case of directory
     */
    private boolean isUnderSelectedPrefix(FileObject object) {
        if (selectedPrefixes == null) {
            // A file matches when the value FileObjectNames.getNameWithoutExtension gives for it
            // starts with that value for any selected file. The comparison is case- and
            // accent-sensitive, unlike name terms.
            selectedPrefixes = CollectionUtils.convert(selectedFiles, FileObjectNames::getNameWithoutExtension);
        }
        String objectName = FileObjectNames.getNameWithoutExtension(object);
        for (String s : selectedPrefixes) {
            if (objectName.startsWith(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filter on file and directory paths with
     * {@link java.util.regex.Pattern Pattern} <br><b>example: /test/dev/ | /\*\/.ts/</b>
     */
    private static boolean matchesPathRegex(FileSelectInfo fileInfo, String filterPattern) {
        // The path must be at least three characters, such as "/x/". For files the parent folder's
        // path is tested, so a path term filters by folder and never by the file's own name.
        if (filterPattern.charAt(0) == '/' && filterPattern.charAt(filterPattern.length() - 1) == '/' && filterPattern.length() >= 3) {
            try {
                String filter = filterPattern.substring(1, filterPattern.length() - 1);
                String relativeFilePath = FileObjectUtils.isDirectory(fileInfo.getFile()) ? FileObjectNames.getRelativePath(fileInfo.getFile(), fileInfo.getBaseFolder())
                        : FileObjectNames.getRelativePath(fileInfo.getFile().getParent(), fileInfo.getBaseFolder());
                // "/~regex/" runs an unanchored find on the raw relative path. Any other text is a
                // substring test on the lowercased, accent-free path, and the term itself was
                // already lowercased by matchesAny.
                if (filter.charAt(0) == '~') {
                    Pattern p = Pattern.compile(filter.substring(1));
                    Matcher m = p.matcher(relativeFilePath);
                    return m.find();
                } else {
                    relativeFilePath = StringUtils.removeDiacritics(relativeFilePath).toLowerCase();
                    return relativeFilePath.contains(filter);
                }
            } catch (PatternSyntaxException | IOException ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Filter on file names with {@link java.util.regex.Pattern Pattern}. <br><b>example:
     * ~^test.+\.jsp$</b>
     */
    private static boolean matchesNameRegex(FileSelectInfo fileInfo, String filterPattern) {
        // find() matches anywhere in the name, so ^ and $ are needed for full-name matches. The
        // regex keeps the case it was typed in.
        if (filterPattern.charAt(0) == '~') {
            try {
                String fileName = FileObjectNames.getDecodedBaseName(fileInfo.getFile());
                Pattern p = Pattern.compile(filterPattern.substring(1));
                Matcher m = p.matcher(fileName);
                return m.find();
            } catch (PatternSyntaxException ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Given file must contain the given pattern<br>
     * <b>Example:</b>  [finally] or [~finall.*] for regex
     */
    private static boolean matchesAttribute(FileSelectInfo fileInfo, String filterPattern) {
        // Searches file content. The "[~regex]" form applies only when the registry marks the
        // file's format as text, otherwise it returns false; plain "[text]" calls containsText for
        // any file.
        if (filterPattern.charAt(0) == '[' && filterPattern.charAt(filterPattern.length() - 1) == ']') {
            if (filterPattern.charAt(1) == '~') {
                FileFormat format = FileFormatRegistry.getInstance().getFormat(fileInfo.getFile());
                if (format != null && format.getText()) {
                    String textToMatch = filterPattern.substring(2, filterPattern.length() - 1);
                    return FileObjectUtils.matchesRegex(fileInfo.getFile(), textToMatch);
                }
            } else {
                String textToMatch = filterPattern.substring(1, filterPattern.length() - 1);
                return FileObjectUtils.containsText(fileInfo.getFile(),textToMatch);
            }
        }
        return false;
    }

    /**
     * Find files with name containing the given pattern
     */
    private static boolean containsName(FileSelectInfo fileInfo, String filterPattern) {
        // The term was already lowercased and stripped of accents by matchesAny, so both sides are
        // compared in the same form.
        String name = FileObjectNames.getDecodedBaseName(fileInfo.getFile());
        name = StringUtils.removeDiacritics(name).toLowerCase();
        return name.contains(filterPattern);
    }

    /**
     * Only invalid strings are remembered; valid ones go through isInvalidPattern again on each
     * call.
     */
    private boolean isInvalid(String pattern) {
        if (INVALID_PATTERNS.contains(pattern)) {
            return true;
        }
        boolean invalid = isInvalidPattern(pattern);
        if (invalid) {
            if (INVALID_PATTERNS.size() == 100) {
                INVALID_PATTERNS.clear();
            }
            INVALID_PATTERNS.add(pattern);
        }
        return invalid;
    }

    private static boolean isInvalidPattern(String pattern) {
        char firstChar = pattern.charAt(0);
        // A lone operator character is a term still being typed.
        if (pattern.length() == 1 && (firstChar == '~' || firstChar == '=' || firstChar == '<' || firstChar == '>' || firstChar == '/' || firstChar == '[')) {
            return true;
        }
        char lastChar = pattern.charAt(pattern.length() - 1);
        // An unclosed "/path" or "[text" is incomplete.
        if (firstChar == '/' && lastChar != '/' || firstChar == '[' && lastChar != ']') {
            return true;
        } else if (firstChar == '<' || firstChar == '>') {
            // "<5" is too short to be any term.
            if (pattern.length() < 3) {
                return true;
            }
            char secondChar = pattern.charAt(1);
            // After a sign, an '=', a space or a digit means a size, age or date term, which must
            // fully match one of those patterns: "<10" is invalid and "<10mb" is valid. Otherwise
            // it is a keyword and needs the closing '>', so "<dir" is invalid until "<dir>".
            if (secondChar == '=' || secondChar == ' ' || (secondChar >= '0' && secondChar <= '9')) {
                if (SIZE_PATTERN.matcher(pattern).matches() || TIME_PATTERN.matcher(pattern).matches()
                        || DATE_PATTERN.matcher(pattern).matches()) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return lastChar != '>';
            }
        } else if (firstChar == '~') {
            // Only a regex that compiles makes a "~" term valid. '=' terms and plain text are
            // always valid here.
            try { // check for valid regex
                Pattern.compile(pattern.substring(1));
            } catch (Exception ex) {
                return true;
            }
        }
        return false;
    }
}
