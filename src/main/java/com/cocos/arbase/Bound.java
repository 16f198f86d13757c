package com.cocos.arbase;

import java.nio.FloatBuffer;

/**
 * An axis-aligned box: the min and max corners of a set of points.
 */
public class Bound {
    Vector3 mMin;
    Vector3 mMax;

    /**
     * The bound of the x,y,z triples in vertices, read from index 0 to the last whole triple
     * below its limit; the position is left as it is.
     */
    public static Bound getBoundFrom(FloatBuffer vertices) {
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < vertices.limit() / 3 * 3; i++) {
            min[i % 3] = Math.min(min[i % 3], vertices.get(i));
            max[i % 3] = Math.max(max[i % 3], vertices.get(i));
        }
        Bound bound = new Bound();
        bound.mMin = new Vector3(min[0], min[1], min[2]);
        bound.mMax = new Vector3(max[0], max[1], max[2]);
        return bound;
    }
}
