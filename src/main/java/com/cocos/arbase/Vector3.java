package com.cocos.arbase;

/**
 * A 3D float vector: each operation returns a new one; only set writes in place.
 */
public class Vector3 {
    public static final Vector3 Up = new Vector3(0.0f, 1.0f, 0.0f);
    public static final Vector3 Down = new Vector3(0.0f, -1.0f, 0.0f);
    public static final Vector3 Left = new Vector3(-1.0f, 0.0f, 0.0f);
    public static final Vector3 Right = new Vector3(1.0f, 0.0f, 0.0f);
    public static final Vector3 Forward = new Vector3(0.0f, 0.0f, -1.0f);
    public static final Vector3 Back = new Vector3(0.0f, 0.0f, 1.0f);

    private float x;
    private float y;
    private float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(float v) {
        this(v, v, v);
    }

    /**
     * Writes v's components into this vector, for out parameters.
     */
    public void set(Vector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public Number getX() {
        return x;
    }

    public Number getY() {
        return y;
    }

    public Number getZ() {
        return z;
    }

    public Vector3 add(Vector3 v) {
        return new Vector3(x + v.x, y + v.y, z + v.z);
    }

    public Vector3 add(float v) {
        return new Vector3(x + v, y + v, z + v);
    }

    public Vector3 subtract(Vector3 v) {
        return new Vector3(x - v.x, y - v.y, z - v.z);
    }

    public Vector3 subtract(float v) {
        return new Vector3(x - v, y - v, z - v);
    }

    public Vector3 multiply(float s) {
        return new Vector3(x * s, y * s, z * s);
    }

    public Float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public Vector3 cross(Vector3 v) {
        return new Vector3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    /**
     * This vector scaled to length 1; the zero vector stays zero.
     */
    public Vector3 normalized() {
        float length = (float) Math.sqrt(dot(this));
        return length == 0.0f ? this : multiply(1.0f / length);
    }

    /**
     * This vector's projection onto v.
     */
    public Vector3 project(Vector3 v) {
        return v.multiply(dot(v) / v.dot(v));
    }

    /**
     * True where each component is at least other's.
     */
    public boolean compareTo(Vector3 other) {
        return x >= other.x && y >= other.y && z >= other.z;
    }

    /**
     * True where the segment p0-p1 reaches or crosses the plane through planePoint with normal.
     */
    public static boolean isSegmentIntersectWithPlane(Vector3 p0, Vector3 p1, Vector3 planePoint, Vector3 normal) {
        float d0 = p0.subtract(planePoint).dot(normal);
        float d1 = p1.subtract(planePoint).dot(normal);
        return d0 * d1 <= 0.0f;
    }

    /**
     * Where the line through p0 along dir meets the plane through planePoint with normal.
     */
    public static Vector3 intersetOfLineAndPlane(Vector3 p0, Vector3 dir, Vector3 planePoint, Vector3 normal) {
        float t = planePoint.subtract(p0).dot(normal) / dir.dot(normal);
        return p0.add(dir.multiply(t));
    }
}
