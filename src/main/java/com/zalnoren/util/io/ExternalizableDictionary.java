package com.zalnoren.util.io;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Map;

/**
 * Dictionary that writes and reads its entries itself, so that a subclass
 * survives ObjectOutputStream / ObjectInputStream. Keys are kept as given
 * (case-sensitive). A subclass needs a public no-argument constructor.
 */
public class ExternalizableDictionary extends Hashtable<Object, Object> implements Externalizable {

    /**
     * This class has no no-argument constructor, so ObjectInputStream can read back only
     * subclasses that add one.
     */
    public ExternalizableDictionary(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Writes the number of entries, then each key and its value.
     */
    public synchronized void writeExternal(ObjectOutput out) throws IOException {
        // The count comes first so readExternal knows how many pairs follow. Holding the lock
        // keeps the count and the entries in step.
        out.writeInt(size());
        for (Map.Entry<Object, Object> entry : entrySet()) {
            out.writeObject(entry.getKey());
            out.writeObject(entry.getValue());
        }
    }

    /**
     * Reads back the entries written by writeExternal.
     */
    public synchronized void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // The key is read before the value, in the order writeExternal wrote them. A repeated
            // key keeps its last value.
            Object key = in.readObject();
            put(key, in.readObject());
        }
    }
}
