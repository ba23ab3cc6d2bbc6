// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A named location. Bookmarks of a kind ("Bookmark", "PlugInBookmark", "ExecutionBookmark") are
 * kept as a tree in the parameter node of that name, one element per bookmark in the save format
 * {@code name<TAB>value[<TAB>#count][<TAB>key=value]...}; a plain value (no tab) is read as a
 * bookmark named by the namer. Two bookmarks are equal when their values are.
 */
public class Bookmark {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");
	private String name;
	private String value;
	private Map<String, String> attributes = new LinkedHashMap<>();
	private int accessCount;

	public Bookmark(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/** A bookmark of {@code uri} named by {@code namer}. */
	public Bookmark(String uri, Function<String, String> namer) {
		this(namer.apply(uri), uri);
	}

	/** The bookmarks tree of the kind {@code type} ("N>S" gives the sub-folder S of N); empty when there is none. */
	public static Node<Bookmark> getBookmarks(Model model, String type, Function<String, String> namer) {
		Node<String> node = model.getParamNode(type, true);
		return node.transform(s -> fromSaveFormat(s, namer));
	}

	/** Saves the tree in the parameter node of its name. */
	public static void saveBookmarks(Model model, Node<Bookmark> root) {
		model.setParamNode(root.transform(b -> b == null ? "" : b.toSaveFormat()), true);
	}

	/** Reads one saved bookmark; a bookmark without a name is named by {@code namer} from its value. */
	public static Bookmark fromSaveFormat(String s, Function<String, String> namer) {
		List<String> parts = List.of(s.split("\t", -1));
		String value = parts.size() == 1 ? parts.get(0) : parts.get(1);
		String name = parts.size() == 1 || parts.get(0).isEmpty() ? namer.apply(value) : parts.get(0);
		Bookmark bookmark = new Bookmark(name, value);
		for (String part : parts.subList(Math.min(2, parts.size()), parts.size())) {
			if (part.matches("#\\d+")) {
				bookmark.accessCount = Integer.parseInt(part.substring(1));
			} else if (part.contains("=")) {
				bookmark.attributes.put(part.substring(0, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
			}
		}
		return bookmark;
	}

	/** The inverse of fromSaveFormat. */
	public String toSaveFormat() {
		StringBuilder sb = new StringBuilder(clean(name)).append('\t').append(clean(value));
		if (accessCount > 0) {
			sb.append("\t#").append(accessCount);
		}
		attributes.forEach((key, attribute) -> sb.append('\t').append(clean(key)).append('=').append(clean(attribute)));
		return sb.toString();
	}

	private static String clean(String s) {
		return s == null ? "" : s.replace('\t', ' ');
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The value with its ${name} placeholders replaced by system properties or environment variables. */
	public String getValue() {
		Matcher matcher = PLACEHOLDER.matcher(value);
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			String key = matcher.group(1);
			String replacement = System.getProperty(key, System.getenv(key));
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement == null ? matcher.group() : replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/** The value as stored. */
	public String getRawValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** Extra values kept with the bookmark (sorting, filter, caret ...). */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = new LinkedHashMap<>(attributes);
	}

	/** Counts one more use (kept with the bookmark when it is saved). */
	public void countAccess() {
		accessCount++;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Bookmark && Objects.equals(value, ((Bookmark) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return name;
	}
}
