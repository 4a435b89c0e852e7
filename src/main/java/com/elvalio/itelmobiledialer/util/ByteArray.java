/*
 * Provides a reusable byte buffer whose content window is given by offset and length. The backing
 * array grows on demand whenever bytes or other buffers are appended or prepended.
 */
package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;

/**
 * Growable byte buffer: the content is arr[offset .. offset + length).
 */
public final class ByteArray {
    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() {
        this(2000);
    }

    public ByteArray(int capacity) {
        arr = new byte[capacity];
    }

    /**
     * The content is the string's UTF-8 bytes, which fill the array exactly from offset 0.
     */
    public ByteArray(String s) {
        arr = s.getBytes(StandardCharsets.UTF_8);
        length = arr.length;
    }

    private void ensure(int size) {
        if (offset + size > arr.length) {
            // Grows to at least double the size, so repeated appends stay cheap; e.g. capacity
            // 2000 with 1990 bytes used and 20 more to add becomes max(2010, 4000) = 4000.
            byte[] bigger = new byte[Math.max(offset + size, arr.length * 2)];
            // Copies the whole old array, not just the window, so the current offset stays valid
            // in the new array.
            System.arraycopy(arr, 0, bigger, 0, arr.length);
            arr = bigger;
        }
    }

    /** Replaces the content with a copy of the other's content, starting at offset 0. */
    public void copy(ByteArray other) {
        offset = 0;
        length = 0;
        append(other);
    }

    /** Puts the other's content in front of this content. */
    public void prepend(ByteArray other) {
        ensure(length + other.length);
        // Shifts the existing content right by the other's length first; System.arraycopy handles
        // the overlapping ranges as if through a temporary copy.
        System.arraycopy(arr, offset, arr, offset + other.length, length);
        System.arraycopy(other.arr, other.offset, arr, offset, other.length);
        length += other.length;
    }

    public void reset() {
        offset = 0;
        length = 0;
    }

    public ByteArray appendByte(int b) {
        ensure(length + 1);
        arr[offset + length++] = (byte) b;
        return this;
    }

    public ByteArray append(ByteArray other) {
        ensure(length + other.length);
        System.arraycopy(other.arr, other.offset, arr, offset + length, other.length);
        length += other.length;
        return this;
    }

    @Override
    public String toString() {
        // Decodes only the window, as UTF-8.
        return new String(arr, offset, length, StandardCharsets.UTF_8);
    }
}
