// Stand-in for the host (Minecraft), not its code: a dense two-way map between values and int ids.
package net.minecraft.core;

import com.google.common.collect.Iterators;

import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class IdMapper<T> implements Iterable<T> {
    private int nextId;
    private final Reference2IntMap<T> tToId;
    private final List<T> idToT;

    public IdMapper() {
        this(512);
    }

    /** Sizes both directions for the expected number of values. */
    public IdMapper(int expectedSize) {
        this.idToT = new ArrayList<>(expectedSize);
        this.tToId = new Reference2IntOpenHashMap<>(expectedSize);
        this.tToId.defaultReturnValue(-1);
    }

    public void addMapping(T value, int id) {
        tToId.put(value, id);
        while (idToT.size() <= id) {
            idToT.add(null);
        }
        idToT.set(id, value);
        if (nextId <= id) {
            nextId = id + 1;
        }
    }

    public void add(T value) {
        addMapping(value, nextId);
    }

    /** -1 when the value has no id. */
    public int getId(T value) {
        return tToId.getInt(value);
    }

    public T byId(int id) {
        return id >= 0 && id < idToT.size() ? idToT.get(id) : null;
    }

    public int size() {
        return tToId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return Iterators.filter(idToT.iterator(), Objects::nonNull);
    }
}
