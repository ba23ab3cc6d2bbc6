// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.model;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Ordered string properties, read and written in the java.util.Properties text format (files are
 * read as UTF-8, written with \\u escapes, so both forms load); the order of the lines is kept.
 * <p>
 * A tree (Node&lt;String&gt;) named N is stored flat, one line per element, in tree order:
 * element i of N is {@code N>i=value}, elements of its sub-node S are {@code N>S>i=value}, and an
 * empty node is marked by {@code N>S>=} (key ending with '>'). Reading rebuilds the tree from the
 * lines in file order, so the numbers only keep keys apart; sibling sub-nodes are told apart by
 * name. For instance a "Panel" layout with one tab "Files" of two directory tables is
 * <pre>
 * Panel>Files>0=DirectoryTable Location\=file:///home
 * Panel>Files>1=DirectoryTable Location\=file:///tmp
 * </pre>
 * and getParam("Panel>Files>0") reads the first element directly.</p>
 */
public class VectorProperties extends LinkedHashMap<String, String> {

	public VectorProperties() {
	}

	public VectorProperties(Map<String, String> values) {
		super(values);
	}

	/** The value, or "" when absent. */
	public String getParam(String key) {
		String value = get(key);
		return value == null ? "" : value;
	}

	/** Sets the value; null removes it. */
	public void setParam(String key, String value) {
		if (value == null) {
			remove(key);
		} else {
			put(key, value);
		}
	}

	/** The value, or null when absent. */
	public String getProperty(String key) {
		return get(key);
	}

	public Object setProperty(String key, String value) {
		return put(key, value);
	}

	/**
	 * The tree stored under {@code key}; when there is none, a new empty node named {@code key} if
	 * {@code create}, else null. A key "N>S" reads the sub-node S of the tree N.
	 */
	public Node<String> getParamNode(String key, boolean create) {
		Node<String> node = readNode(this, key);
		if (node == null && key.contains(">")) {
			Node<String> root = readNode(this, key.substring(0, key.indexOf('>')));
			List<String> path = List.of(key.substring(key.indexOf('>') + 1).split(">"));
			node = root == null ? null : root.findSubNode(path).orElse(null);
		}
		if (node == null && create) {
			node = new Node<>(key.contains(">") ? key.substring(key.lastIndexOf('>') + 1) : key);
		}
		return node;
	}

	/** Stores the tree under its name, replacing the lines of the tree stored there before. */
	public void setParamNode(Node<String> node, boolean replace) {
		removeNode(this, node.getName());
		writeNode(this, node.getName(), node);
	}

	/** True when lines of a tree named {@code key} are present. */
	static boolean hasNode(Map<String, String> map, String key) {
		String prefix = key + ">";
		return map.keySet().stream().anyMatch(k -> k.startsWith(prefix));
	}

	static Node<String> readNode(Map<String, String> map, String key) {
		String prefix = key + ">";
		Node<String> root = null;
		for (Map.Entry<String, String> entry : new ArrayList<>(map.entrySet())) {
			if (!entry.getKey().startsWith(prefix)) {
				continue;
			}
			if (root == null) {
				root = new Node<>(key);
			}
			List<String> path = new ArrayList<>(List.of(entry.getKey().substring(prefix.length()).split(">", -1)));
			String last = path.remove(path.size() - 1);
			Node<String> node = root.getSubNode(path);
			if (!last.isEmpty()) {
				node.addElement(entry.getValue());
			}
		}
		return root;
	}

	static void removeNode(Map<String, String> map, String key) {
		String prefix = key + ">";
		map.keySet().removeIf(k -> k.startsWith(prefix));
	}

	static void writeNode(Map<String, String> map, String path, Node<String> node) {
		if (node.isEmpty()) {
			map.put(path + ">", "");
		}
		List<Object> children = node.getElements();
		for (int i = 0; i < children.size(); i++) {
			Object child = children.get(i);
			if (child instanceof Node) {
				@SuppressWarnings("unchecked")
				Node<String> subNode = (Node<String>) child;
				writeNode(map, path + ">" + subNode.getName(), subNode);
			} else {
				map.put(path + ">" + i, child == null ? "" : child.toString());
			}
		}
	}

	/** Adds the lines of a properties text, in order. */
	public void load(InputStream in) throws IOException {
		Properties reader = new Properties() {
			@Override
			public synchronized Object put(Object key, Object value) {
				return VectorProperties.this.put((String) key, (String) value);
			}
		};
		reader.load(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	public void load(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			load(in);
		}
	}

	public void save(File f) throws IOException {
		File parent = f.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(f)) {
			store(out, null);
		}
	}

	/** Writes the lines in order, non-ASCII characters as \\u escapes. */
	public void store(OutputStream out, String comment) throws IOException {
		Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.ISO_8859_1));
		if (comment != null && !comment.isEmpty()) {
			writer.write("#" + comment.replace("\n", "\n#") + "\n");
		}
		for (Map.Entry<String, String> entry : entrySet()) {
			writer.write(escape(entry.getKey(), true) + "=" + escape(entry.getValue(), false) + "\n");
		}
		writer.flush();
	}

	private static String escape(String s, boolean key) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\' -> sb.append("\\\\");
				case '\t' -> sb.append("\\t");
				case '\n' -> sb.append("\\n");
				case '\r' -> sb.append("\\r");
				case '\f' -> sb.append("\\f");
				case '=', ':', '#', '!' -> sb.append('\\').append(c);
				case ' ' -> sb.append(key || i == 0 ? "\\ " : " ");
				default -> {
					if (c < 0x20 || c > 0x7e) {
						sb.append(String.format("\\u%04X", (int) c));
					} else {
						sb.append(c);
					}
				}
			}
		}
		return sb.toString();
	}

	@Override
	public VectorProperties clone() {
		return new VectorProperties(this);
	}

	/**
	 * The values as "key=value" joined with commas, in order (the argument text of a panel); a
	 * value holding ',' or '"' is put in double quotes, with each inner '"' doubled.
	 */
	@Override
	public String toString() {
		return entrySet().stream().map(e -> e.getKey() + "=" + quote(e.getValue())).collect(Collectors.joining(","));
	}

	private static String quote(String value) {
		return value.contains(",") || value.contains("\"") ? '"' + value.replace("\"", "\"\"") + '"' : value;
	}
}
