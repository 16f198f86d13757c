package com.cocos.arbase;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Three ints: a grid cell index or a triangle's vertex indices. data holds them and may be
 * written in place; x, y and z read through to it, and equality and hash go by its values.
 */
public class Integer3 implements Iterable<Integer> {
    public final Integer[] data;
    public final Number x = new Component(0);
    public final Number y = new Component(1);
    public final Number z = new Component(2);

    public Integer3(int x, int y, int z) {
        data = new Integer[] {x, y, z};
    }

    public Integer3(int v) {
        this(v, v, v);
    }

    public Vector3 multiply(float s) {
        return new Vector3(data[0] * s, data[1] * s, data[2] * s);
    }

    public static Integer3 min(Integer3 a, Integer3 b) {
        return new Integer3(Math.min(a.data[0], b.data[0]), Math.min(a.data[1], b.data[1]), Math.min(a.data[2], b.data[2]));
    }

    public static Integer3 max(Integer3 a, Integer3 b) {
        return new Integer3(Math.max(a.data[0], b.data[0]), Math.max(a.data[1], b.data[1]), Math.max(a.data[2], b.data[2]));
    }

    @Override
    public Iterator<Integer> iterator() {
        return Arrays.asList(data).iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Integer3 && Arrays.equals(data, ((Integer3) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    /**
     * One of the three values, as data holds it now.
     */
    private class Component extends Number {
        private final int mIndex;

        Component(int index) {
            mIndex = index;
        }

        @Override
        public int intValue() {
            return data[mIndex];
        }

        @Override
        public long longValue() {
            return data[mIndex];
        }

        @Override
        public float floatValue() {
            return data[mIndex];
        }

        @Override
        public double doubleValue() {
            return data[mIndex];
        }
    }
}
