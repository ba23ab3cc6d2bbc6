/*
 * Keeps a use count for each object and holds the objects in a list sorted from most to least
 * used. add raises an element's count and moves it ahead of every element whose count it now
 * exceeds. The list keeps one spare slot past the limit, where newcomers compete, and only the
 * entries up to the limit are exposed through size, iteration and toString. toString and load turn
 * the list into and back from an "item|count;" string.
 */
package com.quabelix.antcommander.store;

import com.quabelix.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A collection of the most used objects, ordered by use count
 */
public final class TopList<E> implements Collection<E> {

    private int limit;
    /**
     * Holds up to limit + 1 elements; the last slot, at index limit, is a hidden candidate that
     * topItems never shows.
     */
    private List<E> items;
    private Map<E, Integer> counts;

    public TopList(int limit) {
        this.limit = limit;
        items = new ArrayList<>(limit + 1);
        counts = new HashMap<>(limit + 1);
    }

    @Override
    public int size() {
        // Capped at limit so the spare slot stays hidden.
        return Math.min(items.size(), limit);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    public List<E> topItems() {
        return items.subList(0, size());
    }

    @Override
    public boolean contains(Object o) {
        return topItems().contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return topItems().iterator();
    }

    @Override
    public Object[] toArray() {
        return topItems().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return topItems().toArray(a);
    }

    @Override
    public boolean add(E elem) {
        int index;
        // A new element takes a free slot with count 1 and goes to the end, behind every element
        // with a higher count.
        if ((index = items.indexOf(elem)) == -1 && items.size() < limit + 1) { // new element
            items.add(elem);
            counts.put(elem, 1);
            return true;
        } else if (index == -1) { // full
            // When every slot is taken, the newcomer contends with the spare slot's holder: that
            // holder's count drops by one per miss, and once it is at 1 it is replaced. With limit
            // 2 and [a:3, b:2, c:2], adding d lowers c to 1, and adding d again puts d:1 in c's
            // place; false is returned either way.
            E lastElem = items.get(limit);
            int lastCount = counts.get(lastElem);
            if (lastCount == 1) {
                counts.remove(lastElem);
                items.set(limit, elem);
                counts.put(elem, 1);
            } else {
                counts.put(lastElem, lastCount - 1);
            }
            return false;
        } else { // increase count by 1 and move up
            // For a known element, the loop finds the first element whose count is not above the
            // new count. It stops at the element's own index at the latest, because that element's
            // old count is lower, so newIndex never exceeds index. [a:3, b:1, c:1] plus c gives c
            // a count of 2, stops at b, and yields [a, c, b] with true.
            int areadyCount = counts.get(elem);
            int newIndex = 0;
            while (counts.get(items.get(newIndex)) > (areadyCount + 1)) { // skip elements with a higher count
                newIndex++;
            }
            counts.put(elem, areadyCount + 1);
            // Removing before inserting leaves newIndex valid, since newIndex <= index and nothing
            // before it shifts.
            items.remove(elem);
            items.add(newIndex, elem);
            if (newIndex != index) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException("Not relevant for top used objects");
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return topItems().containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        c.forEach(o -> add(o));
        return true;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean res = items.removeAll(c);
        c.forEach(counts::remove);
        return res;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not relevant for top used objects");
    }

    @Override
    public void clear() {
        items.clear();
        counts.clear();
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // Writes only the visible entries and drops the final ';', giving for example "a|3;b|1";
        // the spare slot is not saved.
        topItems().forEach(o -> str.append(o.toString()).append('|').append(counts.get(o)).append(';'));
        StringUtils.deleteLastChar(str);
        return str.toString();
    }

    /**
     * Appends entries in the string's order, without limit checks or re-sorting, so the saved
     * ranking comes back unchanged; a blank key is skipped and a blank count reads as 0.
     */
    public void load(String str, Function<String, E> mapper) {
        List<String> elems = StringUtils.split(str, ';');
        elems.forEach(elem -> {
            String key = StringUtils.stringBeforeLast(elem, "|");
            if (StringUtils.isBlank(key)) {
                return;
            }
            String value = StringUtils.stringAfterLast(elem, "|");
            if (StringUtils.isBlank(value)) {
                value = "0";
            }
            E file = mapper.apply(key);
            int count = Integer.parseInt(value);
            items.add(file);
            counts.put(file, count);
        });
    }
    
}
