// Stand-in for AREngine's face blend shapes (com.huawei.hiar, a device service not served here):
// names and their values, value i for name i.
package com.huawei.hiar;

import java.nio.FloatBuffer;

public class ARFaceBlendShapes {
    private final String[] mTypes;
    private final float[] mValues;

    ARFaceBlendShapes(String[] types, float[] values) {
        mTypes = types;
        mValues = values;
    }

    public String[] getBlendShapeType() {
        return mTypes;
    }

    public FloatBuffer getBlendShapeData() {
        return FloatBuffer.wrap(mValues);
    }
}
