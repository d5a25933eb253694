// Stand-in for Minecraft 1.21.1's ID map (see README): entry i has ID i.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IdMapper<T> implements Iterable<T> {
    protected final List<T> idToT = new ArrayList<>();

    public void add(T value) {
        idToT.add(value);
    }

    public T byId(int id) {
        return id >= 0 && id < idToT.size() ? idToT.get(id) : null;
    }

    @Override
    public Iterator<T> iterator() {
        return idToT.iterator();
    }
}
