/*
 * Decides which files of a VFS search match a search expression. setPattern normalizes the
 * expression and decides whether the previous match set can be reused as a narrowing filter.
 * includeFile splits the pattern on "&" into groups that must all hold, and each group on "|" or
 * new lines into alternatives, any one of which may hold. matchTerm tests each alternative against
 * size, age, date, type, path, regex name and content matchers, then falls back to a name
 * substring. matchedFiles carries state between searches, and terms found invalid are remembered
 * in a bounded static set.
 */
package com.quabelix.filesshare.filter;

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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.Selectors;

public final class FileSearchSelector implements FileSelector {
	
	/**
	 * Comparator, optional "=", number and unit, e.g. ">= 10 mb" gives ">", 10 and "mb"; the "="
	 * is dropped, and "<" already includes equality.
	 */
	private static final Pattern SIZE_PATTERN = Pattern.compile("([<>]{1})=? ?(\\d+) ?(b|kb|mb|gb)");
	/**
	 * Same shape as the size pattern but with time units; "m" here means months, so ">5m" is an
	 * age test while ">5mb" is a size test.
	 */
	private static final Pattern TIME_PATTERN = Pattern.compile("([<>]{1})=? ?(\\d+) ?(s|seconds?|min|mn|h|d|days?|w|weeks?|m|months?|y|years?)");
	/**
	 * A comparator followed by an ISO yyyy-mm-dd date; a second "=" is checked later in
	 * compareDate.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("([<>=]{1})=? ?(\\d{4}-\\d{2}-\\d{2})"); 
	private static final Pattern PATH_PATTERN = Pattern.compile("(\\*{1,3}/)?(\\S+)?(\\[.+\\])?(.*)");
	/**
	 * Static and concurrent, so every selector instance and thread shares the same invalid-term
	 * cache.
	 */
	private static final Set<String> SEEN_NAMES = Collections.newSetFromMap(new ConcurrentHashMap<>()); // Thread safe
	
	private String pattern = "";
	/**
	 * Filled by a fresh search and pruned by a reused one, so a refined search only rechecks
	 * earlier matches.
	 */
	private Set<FileObject> matchedFiles = new HashSet<>();
	private Map<String, List<String>> groupCache = new ConcurrentHashMap<>(); // pattern split on &
	private Map<String, List<String>> alternativeCache = new ConcurrentHashMap<>(); // term split on | or new lines
	/**
	 * True when the new pattern can only narrow the previous one, so includeFile may reject
	 * anything outside matchedFiles.
	 */
	private boolean reuseMatches;
	private List<FileObject> selectedFiles = List.of();
	/**
	 * Built lazily from selectedFiles and reset by setPattern.
	 */
	private List<FileName> selectedNames;
	private List<String> selectedPaths;
	private boolean resolved;
	
	public void setPattern(String searchTerm, FileObject... selectedFiles) {
		String normalizedTerm;
		// Reuse requires a non-match-all previous pattern, a new term that extends it as a prefix,
		// and no "!", "~" or "|" that could widen results. The previous pattern must not end in
		// "m", "=h" or "=s", because extending those changes their meaning (">5m" to ">5mb", "=h"
		// to "=hf"). Star prefixes must agree, and selection-based patterns reuse only if the
		// selection is unchanged.
		reuseMatches = !StringUtils.equalsAny(pattern, "", "*", "**", "***") && (normalizedTerm = normalizePattern(searchTerm)).startsWith(pattern) && !StringUtils.containsAny(normalizedTerm, "!", "~", "|")
				&& !StringUtils.endsWithAny(pattern, "m", "=h", "=s") && pattern.startsWith("*/") == searchTerm.startsWith("*/") && pattern.startsWith("**/") == searchTerm.startsWith("**/") && pattern.startsWith("***/") == searchTerm.startsWith("***/")
				&& (!pattern.contains("=sln") && !pattern.contains("<selected_name>") && !pattern.endsWith("=s") && !this.pattern.contains("=s ") && !this.pattern.contains("=s&") && !this.pattern.contains("<selected>") || List.of(selectedFiles).equals(this.selectedFiles));
		if (!reuseMatches) {
			matchedFiles.clear();
		}
		// Normalized again because normalizedTerm is only assigned when the short-circuit chain
		// reaches it.
		this.pattern = normalizePattern(searchTerm);
		this.selectedFiles = Arrays.asList(selectedFiles);
		selectedNames = null;
		selectedPaths = null;
		resolved = false;
	}

	private static String normalizePattern(String s) {
		String t = s.replace("*\\", "*/");
		Matcher matcher = PATH_PATTERN.matcher(t);
		if (matcher.matches()) {
			String star = matcher.group(1);
			String firstPart = matcher.group(2);
			String path = matcher.group(3);
			String lastPart = matcher.group(4);
			t = star == null ? "" : star;
			if (StringUtils.isNotBlank(firstPart)) {
				if (!t.isEmpty()) {
					t += " & ";
				}
				t += firstPart;
			}
			if (StringUtils.isNotBlank(path)) {
				if (!t.isEmpty()) {
					t += " & ";
				}
				t += path;
			}
			if (StringUtils.isNotBlank(lastPart)) {
				t += lastPart;
			}
		}
		if (t.contains("<clipboard>")) {
			t = t.replace("<clipboard>", TransferableUtils.getStringClipboardContent());
		}
		return t.trim();
	}
	
	@Override
	public boolean includeFile(final FileSelectInfo fileInfo) throws Exception {
		FileObject file = fileInfo.getFile();
		// In reuse mode only files kept from the previous search can match.
		if (reuseMatches && ! matchedFiles.contains(file)) {
			return false;
		}
		if (file.getName().equals(fileInfo.getBaseFolder().getName())) {
			return false; // Do not include base file or folder
		}
		// Slash patterns test paths of folders, so first-level folders are accepted without
		// testing.
		if (pattern.startsWith("/") && fileInfo.getFile().isFolder() && fileInfo.getDepth() == 1) {
			return true;
		}
		boolean matching = true;
		String localSearchTerm = pattern;
		// Groups are cached per pattern string, so repeated calls during one traversal skip the
		// split.
		List<String> terms = groupCache.computeIfAbsent(localSearchTerm, s -> StringUtils.toList(s, "&", false));
		// Match-all patterns leave matching true for every file.
		if (!StringUtils.equalsAny(localSearchTerm, "*", "**", "***")) { // Pattern is not match all
			String term;
			for (Object termString: terms) {
				term = (String) termString;
				// Star-prefix groups only steer traversal in traverseDescendents and never
				// restrict matches.
				if (!StringUtils.equalsAny(term, "*/", "**/", "***/")) { // Do not consider star/
					// Terms containing "~" keep case and accents for regex use; others are
					// lowercased and stripped of diacritics to match the normalized names.
					if (!(term = term.trim()).contains("~")) {
						term = StringUtils.removeDiacritics(term).toLowerCase();
					}
					// An invalid group is ignored, so it never rejects a file.
					if (isKnownInvalid(term)) { // Invalid search term, ignored
						continue;
					}
					boolean orConditionSucceeded = false;
					// With no "|" the term is split on new lines instead, e.g. a pasted list of
					// names; compute overwrites the cached split.
					List<String> orTerms = alternativeCache.computeIfAbsent(term, s -> StringUtils.toList(s, "|", false));
					if (orTerms.size() == 1) {
						orTerms = alternativeCache.compute(term, (s, cached) -> StringUtils.toList(s, "\n", false));
					}
					for (String orTerm: orTerms) {
						if (isKnownInvalid(orTerm = orTerm.trim())) {
							continue;
						}
						String bareTerm = orTerm.startsWith("!") ? orTerm.substring(1) : orTerm;
						// Regex forms "~", "[~" and "/~" keep case; the bare form without "!"
						// decides this.
						if (!bareTerm.startsWith("~") && !bareTerm.startsWith("[~") && !bareTerm.startsWith("/~")) {
							orTerm = StringUtils.removeDiacritics(orTerm).toLowerCase();
						}
						// A lone "!" always succeeds; "!x" succeeds when x is invalid or does not
						// match.
						if (orTerm.charAt(0) == '!') {
							if (orTerm.length() == 1) {
								orConditionSucceeded |= true;
							} else {
								String ort = orTerm.substring(1);
								orConditionSucceeded |= isKnownInvalid(ort) || ! matchTerm(fileInfo, ort);
							}
						} else {
							orConditionSucceeded |= matchTerm(fileInfo, orTerm);
						}
						if (orConditionSucceeded) {
							break;
						}
					}
					// One failed group makes the file fail, and the loop stops early.
					matching &= orConditionSucceeded;
				}
				if (! matching) {
					break;
				}
			}
		}
		// Reuse mode only removes failures, so the set narrows; a fresh search adds matches.
		if (reuseMatches && !matching) {
			matchedFiles.remove(file);
		}
		if (!reuseMatches && matching) {
			matchedFiles.add(file);
		}
		return matching;
	}
	
	@Override
	public boolean traverseDescendents(final FileSelectInfo fileInfo) throws Exception {
		FileName file = fileInfo.getFile().getName();
		FileName base = fileInfo.getBaseFolder().getName();
		// The base folder is always entered; deeper folders are entered only for star-prefixed
		// patterns.
		if (file.equals(base) || file.getParent().equals(base) && fileInfo.getFile().getType() == FileType.FILE) {
			return true;
		}
		if (pattern.startsWith("*/") || pattern.startsWith("**/") || pattern.startsWith("***/")) {
			return true;
		}
		return false;
	}

	/**
	 * Special forms are tried in order. If none matches and the term begins with an operator
	 * character, it is not searched as a name, so "<5kb" never matches a file named "<5kb".
	 */
	private boolean matchTerm(FileSelectInfo fileInfo, String orTerm) throws Exception {
		boolean result = matchSize(fileInfo, orTerm) || 
				matchAge(fileInfo, orTerm) || 
				matchDate(fileInfo, orTerm) ||
				matchType(fileInfo, orTerm) ||
				matchContent(fileInfo, orTerm) ||
				matchRegexName(fileInfo, orTerm) || 
				matchBracket(fileInfo, orTerm);
		if (result || orTerm.charAt(0) == '<' || orTerm.charAt(0) == '>' || orTerm.charAt(0) == '=' || orTerm.charAt(0) == '/' || orTerm.charAt(0) == '~' || orTerm.charAt(0) == '[' ) {
			return result;
		}
		return matchPlainText(fileInfo, orTerm);
	}

	/**
	 * Example ">1kb": less is false and the limit is 1024 bytes, so a 2048-byte file matches.
	 */
	private boolean matchSize(FileSelectInfo fileInfo, String term) throws Exception {
		if (term.charAt(0) != '<' && term.charAt(0) != '>') {
			return false;
		}
		Matcher matcher = SIZE_PATTERN.matcher(term);
		if (matcher.matches()) {
			boolean less = matcher.group(1).equals("<");
			int value = Integer.parseInt(matcher.group(2));
			String unit = matcher.group(3);
			long multiplier = sizeUnitBytes(unit);
			return compareSize(fileInfo, less, value, multiplier);
		}
		return false;
	}

	private static boolean compareSize(FileSelectInfo fileInfo, boolean less, int value, long multiplier) throws Exception {
		long ls = FileObjectUtils.getSize2(fileInfo.getFile());
		// The int value is widened to long before multiplying, so "gb" limits do not wrap at int
		// range.
		long lv = value * multiplier;
		return less ? ls <= lv : ls > lv;
	}

	private static long sizeUnitBytes(String unit) {
		if (unit.equalsIgnoreCase("b")) {
			return 1L;
		}
		if (unit.equalsIgnoreCase("kb")) {
			return 1024L;
		}
		if (unit.equalsIgnoreCase("mb")) {
			return 1024L * 1024;
		}
		if (unit.equalsIgnoreCase("gb")) {
			return 1024L * 1024 * 1024;
		}
		return 1L; // Should not happen with regex
	}

	private boolean matchAge(FileSelectInfo fileInfo, String term) throws Exception {
		if (term.charAt(0) != '<' && term.charAt(0) != '>') {
			return false;
		}
		Matcher matcher = TIME_PATTERN.matcher(term);
		if (matcher.matches()) {
			boolean less = matcher.group(1).equals("<");
			int value = Integer.parseInt(matcher.group(2));
			String unit = matcher.group(3);
			return compareAge(fileInfo, less, value, unit);
		}
		return false;
	}

	/**
	 * Age is measured in whole seconds from the last modification to now. Example "<2h": limit
	 * 7200, so a file modified one hour ago (3600) matches.
	 */
	private boolean compareAge(FileSelectInfo fileInfo, boolean less, int value, String unit) throws Exception {
		LocalDateTime now = LocalDateTime.now();
		long seconds = Duration.between(FileObjectUtils.getLastModified(fileInfo.getFile()), now).getSeconds();
		long multiplier = ageUnitSeconds(unit);
		long secondsValue = value * multiplier;
		return less ? seconds <= secondsValue : seconds > secondsValue;
	}

	private static long ageUnitSeconds(String unit) {
		return switch (unit) {
			case "s", "second", "seconds" -> 1L;
			case "min", "mn", "minute", "minutes" -> 60L;
			case "h", "hour", "hours" -> 60L * 60;
			// Months count as 30 days and years as 365 days.
			case "m", "month", "months" -> 60L * 60 * 24 * 30;
			case "y", "year", "years" -> 60L * 60 * 24 * 365;
			case "w", "week", "weeks" -> 60L * 60 * 24 * 7;
			case "d", "day", "days" -> 60L * 60 * 24;
			default -> 60L * 60 * 24; // Should not happen
		};
	}

	private boolean matchDate(FileSelectInfo fileInfo, String term) throws Exception {
		char ch = term.charAt(0);
		if (ch != '<' && ch != '>' && ch != '=') {
			return false;
		}
		Matcher matcher = DATE_PATTERN.matcher(term);
		if (matcher.matches()) {
			String str = matcher.group(2);
			LocalDate date = LocalDate.parse(str, DateTimeFormatter.ISO_LOCAL_DATE);
			// The date is compared from its midnight, so ">" includes files modified later on that
			// same day.
			LocalDateTime ldt = date.atStartOfDay();
			return compareDate(fileInfo, term, ldt);
		}
		return false;
	}

	private static boolean compareDate(FileSelectInfo fileInfo, String term, LocalDateTime ldt) throws Exception {
		LocalDateTime lastModified = FileObjectUtils.getLastModified(fileInfo.getFile());
		char ch = term.charAt(0);
		// "=" or a second "=" also accepts any time on the same calendar day, so "<=" covers the
		// whole given day.
		if ((ch == '=' || term.charAt(1) == '=') && ldt.toLocalDate().equals(lastModified.toLocalDate())) {
			return true;
		}
		if (ch == '<') {
			return lastModified.isBefore(ldt);
		}
		if (ch == '>') {
			return lastModified.isAfter(ldt);
		}
		return false;
	}

	private boolean matchType(FileSelectInfo fileInfo, String term) throws Exception {
		if (term.charAt(0) != '<' && term.charAt(0) != '=') {
			return false;
		}
		// An angle-bracket keyword must end with ">", otherwise the term is left to other
		// matchers.
		if (term.charAt(0) == '<' && term.charAt(term.length() - 1) != '>'	) {
			return false;
		}
		FileObject file = fileInfo.getFile();
		// The file keyword is written as "<file>".
		if (term.equals("<file>") || term.equals("=f")) {
			return file.getType() == FileType.FILE;
		}
		if (term.equals("<dir>") || term.equals("=d")) {
			return file.getType() == FileType.FOLDER;
		}
		if (term.equals("<hidden>") || term.equals("=h")) {
			return FileObjectUtils.isHidden(file);
		}
		if (term.equals("<link>") || term.equals("=l")) {
			return FileObjectUtils.isSymbolicLink(file);
		}
		if (term.equals("<executable>") || term.equals("=x")) {
			return file.isExecutable();
		}
		if (term.equals("<empty>") || term.equals("=e")) {
			if (file.getType() == FileType.FILE) {
				return FileObjectUtils.getSize2(file) == 0;
			}
			if (file.getType() == FileType.FOLDER) {
				return file.getChildren().length == 0;
			}
		}
		// "=hf" and "=hd" fail on non-folders here instead of falling through to the catch-all "="
		// below.
		if (StringUtils.equalsAny(term, "=hf", "=hd") && file.getType() != FileType.FOLDER) {
			return false;
		}
		if ((term.equals("<has_files>") || term.equals("=hf")) && file.getType() == FileType.FOLDER) {
			// Only files found by findFiles with this selector combination count.
			FileObject[] files = file.findFiles(FileSelectors.allOf(FileSelectors.childSelector, Selectors.SELECT_FILES));
			return files.length > 0;
		}
		if ((term.equals("<has_dir>") || term.equals("=hd")) && file.getType() == FileType.FOLDER) {
			FileObject[] dirs = file.findFiles(FileSelectors.allOf(FileSelectors.childSelector, Selectors.SELECT_FOLDERS));
			return dirs.length > 0;
		}
		if (term.equals("<selected>") || term.equals("=s")) {
			return matchSelectedName(file);
		}
		if (term.equals("<selected_name>") || term.equals("=sln")) {
			return matchSelectedPath(file);
		}
		// An unknown "=" keyword that is not a date matches everything instead of being searched
		// as text.
		if (term.startsWith("=") && !DATE_PATTERN.matcher(term).matches()) {
			return true; // Return true after so it is not treated as a plain text search
		}
		return false;
	}

	private boolean matchSelectedName(FileObject file) {
		if (selectedNames == null) {
			selectedNames = CollectionUtils.convert(selectedFiles, FileObject::getName);
		}
		return selectedNames.contains(file.getName());
	}

	/**
	 * Compares names without extensions by prefix, e.g. selected "report.txt" gives "report",
	 * which "report-v2.pdf" starts with.
	 */
	private boolean matchSelectedPath(FileObject file) {
		if (selectedPaths == null) {
			selectedPaths = CollectionUtils.convert(selectedFiles, FileDisplayNames::getNameWithoutExtension);
		}
		String name = FileDisplayNames.getNameWithoutExtension(file);
		for (String selected : selectedPaths) {
			if (name.startsWith(selected)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * "/text/" is looked up in the path of a folder, or of a file's parent, relative to the base
	 * folder. "/~regex/" is applied to the raw path; otherwise the normalized path must contain
	 * the text.
	 */
	private static boolean matchContent(FileSelectInfo fileInfo, String term) {
		if (term.charAt(0) == '/' && term.charAt(term.length() - 1) == '/' && term.length() >= 3) {
			try {
				String content = term.substring(1, term.length() - 1);
				String relative = FileObjectUtils.isFolder(fileInfo.getFile()) ? FileDisplayNames.getRelativePath(fileInfo.getFile(), fileInfo.getBaseFolder()) : FileDisplayNames.getRelativePath(fileInfo.getFile().getParent(), fileInfo.getBaseFolder());
				if (content.charAt(0) == '~') {
					Pattern pattern = Pattern.compile(content.substring(1));
					Matcher matcher = pattern.matcher(relative);
					return matcher.find();
				}
				return StringUtils.removeDiacritics(relative).toLowerCase().contains(content);
			} catch (PatternSyntaxException | IOException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * The regex is searched anywhere in the decoded name, not anchored; a bad regex just fails the
	 * match.
	 */
	private static boolean matchRegexName(FileSelectInfo fileInfo, String term) {
		if (term.charAt(0) != '~') {
			return false;
		}
		try {
			String name = FileDisplayNames.getDecodedBaseName(fileInfo.getFile());
			Pattern pattern = Pattern.compile(term.substring(1));
			Matcher matcher = pattern.matcher(name);
			return matcher.find();
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

	/**
	 * "[text]" looks in file contents; "[~regex]" matches contents by regex but always fails for
	 * files FileObjectUtils.isLarge reports as large.
	 */
	private static boolean matchBracket(FileSelectInfo fileInfo, String term) {
		if (term.charAt(0) == '[' && term.charAt(term.length() - 1) == ']') {
			if (term.charAt(1) == '~') {
				if (FileObjectUtils.isLarge(fileInfo.getFile())) {
					return false;
				}
				String regex = term.substring(2, term.length() - 1);
				return FileObjectUtils.matchesRegex(fileInfo.getFile(), regex);
			}
			String lookupText = term.substring(1, term.length() - 1);
			return FileObjectUtils.containsText(fileInfo.getFile(), lookupText);
		}
		return false;
	}

	private static boolean matchPlainText(FileSelectInfo fileInfo, String term) {
		String fileName = FileDisplayNames.getDecodedBaseName(fileInfo.getFile());
		// The term arrives already lowercased and stripped by includeFile, so both sides are
		// normalized alike.
		return StringUtils.removeDiacritics(fileName).toLowerCase().contains(term);
	}

	private boolean isKnownInvalid(String term) {
		if (SEEN_NAMES.contains(term)) {
			return true;
		}
		boolean isInvalid = isInvalidPattern(term);
		if (isInvalid) {
			// The shared cache is emptied when it reaches 100 entries, keeping it bounded.
			if (SEEN_NAMES.size() == 100) { // Keep the cache of invalid terms small
				SEEN_NAMES.clear();
			}
			SEEN_NAMES.add(term);
		}
		return isInvalid;
	}

	private static boolean isInvalidPattern(String term) {
		char firstChar = term.charAt(0);
		// A lone operator character has nothing to match against.
		if (term.length() == 1 && (firstChar == '~' || firstChar == '=' || firstChar == '<' || firstChar == '>' || firstChar == '/' || firstChar == '[')) {
			return true;
		}
		char lastChar = term.charAt(term.length() - 1);
		// Slash and bracket forms must be closed, e.g. "/doc" or "[abc" is invalid.
		if ((firstChar == '/' && lastChar != '/') || (firstChar == '[' && lastChar != ']')) {
			return true;
		}
		char secondChar;
		if ((firstChar == '<' || firstChar == '>')) {
			if (term.length() < 3) {
				return true;
			}
			secondChar = term.charAt(1);
			// A second character that is not "=", a space or a digit means a keyword such as
			// "<dir>", which is valid only if it ends with ">".
			if (secondChar != '=' && secondChar != ' ' && (secondChar < '0' || secondChar > '9')) {
				return (lastChar != '>');
			}
			// Comparisons must fit a size, age or date form, e.g. "<5x" fits none and is invalid.
			return !SIZE_PATTERN.matcher(term).matches() && !TIME_PATTERN.matcher(term).matches() && !DATE_PATTERN.matcher(term).matches();
		}
		if (firstChar == '~') {
			// A "~" term whose regex fails to compile is marked invalid here, so the matchers
			// never see it.
			try {
				Pattern.compile(term.substring(1));
			} catch (Exception e) {
				return true;
			}
		}
		return false;
	}
}
