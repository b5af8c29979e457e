/*
 * Fixed-capacity first-in-first-out collection backed by a circular array. add writes at tail,
 * remove and peek read at head, and both indices wrap modulo the capacity. Adding to a full buffer
 * discards the oldest item first.
 */
package com.lorredex.push;

import java.util.AbstractCollection;
import java.util.Iterator;

public final class RingBuffer<E> extends AbstractCollection<E> {

    private Object[] items;
    private int head;
    /**
     * Example with capacity 3: after adding a, b and c, count is 3 and head and tail are 0. Adding
     * d removes a (head becomes 1) and writes d at index 0 (tail becomes 1). Iteration then reads
     * indices 1, 2 and 0, giving b, c, d.
     */
    private int count;
    private int tail;

    /**
     * Capacity must be at least one. With zero, the first add fails in remove when it reads
     * items[head].
     */
    public RingBuffer(int capacity) {
        items = new Object[capacity];
        count = 0;
        head = 0;
        tail = 0;
    }

    @Override
    public final Iterator<E> iterator() {
        return new Iterator<E>() {
            private int position = 0;

            @Override
            public final boolean hasNext() {
                if (position < count)
                    return true;

                return false;
            }

            @Override
            public final E next() {
                // Positions are offsets from head, wrapped, so iteration follows insertion order.
                int index = (head + position) % items.length;
                E e = (E) items[index];
                position++;
                return e;
            }

            @Override
            public final void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public final E remove() {
        E result = (E) items[head];
        head = (head + 1) % items.length;
        count--;
        return result;
    }

    @Override
    public final boolean add(E object) {
        // Once the buffer is full, the oldest item makes room for the new one.
        if (isFull()) remove();
        items[tail] = object;
        tail = (tail + 1) % items.length;
        count++;
        return true;
    }

    @Override
    public final int size() {
        return count;
    }

    public final boolean isFull() {
        if (count == items.length) return true;
        else return false;
    }

    public final E peek() {
        return (E) items[head];
    }

}
