// Stand-in for Minecraft's NbtList (class_2499; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A list whose elements all have one type; the first element added sets it. */
public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> elements = new ArrayList<>();
    /** Type id of the elements; 0 while the list has never held one. */
    byte elementType;

    public class_2499() {
    }

    @Override
    public byte method_10711() {
        return 9;
    }

    @Override
    public class_2520 method_10707() {
        class_2499 copy = new class_2499();
        copy.elementType = elementType;
        for (class_2520 element : elements) copy.elements.add(element.method_10707());
        return copy;
    }

    /** The compound at the index, or a new empty compound when out of range or not a compound. */
    public class_2487 method_10602(int index) {
        return index >= 0 && index < elements.size() && elements.get(index) instanceof class_2487 c ? c : new class_2487();
    }

    /** Checks the element's type against the others' (ignoring the one at skip) and takes it on. */
    private void accept(class_2520 element, int skip) {
        byte type = Objects.requireNonNull(element, "element").method_10711();
        int others = elements.size() - (skip >= 0 ? 1 : 0);
        if (others > 0 && type != elementType) {
            throw new UnsupportedOperationException("NBT list of type " + elementType + " cannot hold type " + type);
        }
        elementType = type;
    }

    @Override
    public class_2520 get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public class_2520 set(int index, class_2520 element) {
        Objects.checkIndex(index, elements.size());
        accept(element, index);
        return elements.set(index, element);
    }

    @Override
    public void add(int index, class_2520 element) {
        Objects.checkIndex(index, elements.size() + 1);
        accept(element, -1);
        elements.add(index, element);
    }

    @Override
    public class_2520 remove(int index) {
        return elements.remove(index);
    }

    void write(DataOutput out) throws IOException {
        out.writeByte(elements.isEmpty() ? 0 : elementType);
        out.writeInt(elements.size());
        for (class_2520 element : elements) class_2507.writePayload(element, out);
    }

    static class_2499 read(DataInput in) throws IOException {
        byte type = in.readByte();
        int size = in.readInt();
        if (type == 0 && size > 0) throw new IOException("NBT list of " + size + " elements without an element type");
        class_2499 list = new class_2499();
        for (int i = 0; i < size; i++) list.add(class_2507.readPayload(type, in));
        return list;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2499 && super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /** SNBT: [a,b]. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < elements.size(); i++) sb.append(i == 0 ? "" : ",").append(elements.get(i));
        return sb.append(']').toString();
    }
}
