// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A named node of an ordered tree. Its children are kept in one list that mixes elements (T) and
 * sub-nodes (Node&lt;T&gt;); sub-nodes are found by name.
 */
public class Node<T> {
	private String name;
	private final List<Object> elements = new ArrayList<>();

	public Node(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The number of children, elements and sub-nodes. */
	public int size() {
		return elements.size();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	/** The live list of children: elements and sub-nodes, in order. */
	public List<Object> getElements() {
		return elements;
	}

	/** The elements that are not sub-nodes, in order. */
	@SuppressWarnings("unchecked")
	public List<T> getSubElements() {
		List<T> result = new ArrayList<>();
		for (Object child : elements) {
			if (!(child instanceof Node)) {
				result.add((T) child);
			}
		}
		return result;
	}

	public void addElement(T element) {
		elements.add(element);
	}

	/** Inserts {@code element} at {@code index} of the children (the end when past it). */
	public void addElement(T element, int index) {
		elements.add(Math.max(0, Math.min(index, elements.size())), element);
	}

	public void removeElement(T element) {
		elements.remove(element);
	}

	/** Replaces the child at {@code index} by {@code element}. */
	public void replaceElement(T element, int index) {
		elements.set(index, element);
	}

	public void addNode(Node<T> node) {
		elements.add(node);
	}

	/** Inserts {@code node} at {@code index} of the children (the end when past it). */
	public void addNode(Node<T> node, int index) {
		elements.add(Math.max(0, Math.min(index, elements.size())), node);
	}

	/** Removes the first sub-node named {@code name}. */
	public void removeNode(String name) {
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) instanceof Node && ((Node<?>) elements.get(i)).getName().equals(name)) {
				elements.remove(i);
				return;
			}
		}
	}

	/** The first sub-node named {@code name}; when absent, a new empty one if {@code create}, else null. */
	@SuppressWarnings("unchecked")
	public Node<T> getSubNode(String name, boolean create) {
		for (Object child : elements) {
			if (child instanceof Node && ((Node<?>) child).getName().equals(name)) {
				return (Node<T>) child;
			}
		}
		if (!create) {
			return null;
		}
		Node<T> node = new Node<>(name);
		elements.add(node);
		return node;
	}

	/** The node at the path of sub-node names below this one, created where missing. */
	public Node<T> getSubNode(List<String> path) {
		Node<T> node = this;
		for (String part : path) {
			node = node.getSubNode(part, true);
		}
		return node;
	}

	/** The node at the path of sub-node names below this one (this node for an empty path). */
	public Optional<Node<T>> findSubNode(List<String> path) {
		Node<T> node = this;
		for (String part : path) {
			node = node.getSubNode(part, false);
			if (node == null) {
				return Optional.empty();
			}
		}
		return Optional.of(node);
	}

	/** The first node named {@code name} among the sub-nodes and their descendants, depth first. */
	@SuppressWarnings("unchecked")
	public Optional<Node<T>> findNode(String name) {
		for (Object child : elements) {
			if (child instanceof Node) {
				Node<T> node = (Node<T>) child;
				if (node.getName().equals(name)) {
					return Optional.of(node);
				}
				Optional<Node<T>> found = node.findNode(name);
				if (found.isPresent()) {
					return found;
				}
			}
		}
		return Optional.empty();
	}

	/** The first element of this node (not of its sub-nodes) matching {@code p}. */
	public Optional<T> findElement(Predicate<T> p) {
		return getSubElements().stream().filter(e -> e != null && p.test(e)).findFirst();
	}

	/** Moves the node at path {@code from} to path {@code to}; its name becomes the last name of {@code to}. */
	public void moveSubNode(List<String> from, List<String> to) {
		if (from.isEmpty() || to.isEmpty()) {
			return;
		}
		Optional<Node<T>> parent = findSubNode(from.subList(0, from.size() - 1));
		Node<T> node = parent.map(p -> p.getSubNode(from.get(from.size() - 1), false)).orElse(null);
		if (node == null) {
			return;
		}
		parent.get().getElements().remove(node);
		node.setName(to.get(to.size() - 1));
		getSubNode(to.subList(0, to.size() - 1)).addNode(node);
	}

	/** Calls {@code elementConsumer} for each element of this node. */
	public void forEachElement(Consumer<T> elementConsumer) {
		forEach(null, elementConsumer);
	}

	/** Visits the children of this node in order: sub-nodes to the first consumer, elements to the second (either may be null). */
	@SuppressWarnings("unchecked")
	public void forEach(Consumer<Node<T>> nodeConsumer, Consumer<T> elementConsumer) {
		for (Object child : new ArrayList<>(elements)) {
			if (child instanceof Node) {
				if (nodeConsumer != null) {
					nodeConsumer.accept((Node<T>) child);
				}
			} else if (elementConsumer != null) {
				elementConsumer.accept((T) child);
			}
		}
	}

	/** Sorts the sub-nodes among themselves (elements keep their places); in the sub-nodes too if {@code recursive}. */
	@SuppressWarnings("unchecked")
	public void sortNode(Comparator<Node<T>> cmp, boolean recursive) {
		List<Node<T>> nodes = new ArrayList<>();
		for (Object child : elements) {
			if (child instanceof Node) {
				nodes.add((Node<T>) child);
			}
		}
		nodes.sort(cmp);
		int next = 0;
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) instanceof Node) {
				elements.set(i, nodes.get(next++));
			}
		}
		if (recursive) {
			nodes.forEach(node -> node.sortNode(cmp, true));
		}
	}

	/** A copy of this tree with each element mapped by {@code f}; node names and order are kept. */
	@SuppressWarnings("unchecked")
	public <R> Node<R> transform(Function<T, R> f) {
		Node<R> copy = new Node<>(name);
		for (Object child : elements) {
			if (child instanceof Node) {
				copy.addNode(((Node<T>) child).transform(f));
			} else {
				copy.addElement(f.apply((T) child));
			}
		}
		return copy;
	}

	/** The name, as shown in trees and menus. */
	@Override
	public String toString() {
		return name;
	}
}
