// Stand-in for the Flow 0.x library (not served by any registry): the history stack, as far as
// this app calls it.
package flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An immutable stack of screens; the last entry is the top. */
public final class History {
    private final List<Object> entries;

    private History(List<Object> entries) {
        this.entries = Collections.unmodifiableList(entries);
    }

    public static History single(Object entry) {
        List<Object> ls = new ArrayList<>(1);
        ls.add(entry);
        return new History(ls);
    }

    static History of(List<Object> entries) {
        return new History(new ArrayList<>(entries));
    }

    public Object top() {
        return entries.get(entries.size() - 1);
    }

    public int size() {
        return entries.size();
    }

    List<Object> entries() {
        return entries;
    }

    /** Pops back to an equal entry already in the history, or pushes the new one. */
    History set(Object entry) {
        int i = entries.indexOf(entry);
        List<Object> ls = new ArrayList<>(i < 0 ? entries : entries.subList(0, i + 1));
        if (i < 0) {
            ls.add(entry);
        }
        return new History(ls);
    }

    /** The history without its top, or null when only one entry is left. */
    History pop() {
        return entries.size() <= 1 ? null : new History(new ArrayList<>(entries.subList(0, entries.size() - 1)));
    }
}
