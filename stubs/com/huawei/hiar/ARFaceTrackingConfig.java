// Stand-in for AREngine's face tracking configuration (com.huawei.hiar, a device service not
// served here): the front camera, faces.
package com.huawei.hiar;

public class ARFaceTrackingConfig extends ARConfigBase {
    public ARFaceTrackingConfig(ARSession session) {
    }
}
