/*
 * Drives CocosAREngineLib inside a Robolectric activity against the HiAR session it creates. Each
 * test configures the backend with a feature mask, then places, moves or loses trackables in that
 * session. It then calls updateSession and checks the float arrays the features report. Each
 * update sorts trackables into added, updated and removed lists, and each entry is a run of floats
 * led by an integer ref that later calls (polygons, blend shapes, trackables, anchors) take back.
 * The lib and device fields are reset by every config call, so a test that calls config twice
 * works on the second backend from then on.
 */
package com.cocos.arenginelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cocos.arbase.CocosARLibBase.FeatureType.*;
import static com.huawei.hiar.ARPlane.PlaneType.*;

import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.view.SurfaceView;

import com.cocos.arbase.ARFeaturePlaneDetection.PlaneDetectionMode;
import com.cocos.arbase.CocosARLibBase.FeatureType;
import com.cocos.game.AppActivity;
import com.huawei.hiar.ARAugmentedImage;
import com.huawei.hiar.ARConfigBase;
import com.huawei.hiar.ARFace;
import com.huawei.hiar.ARFaceTrackingConfig;
import com.huawei.hiar.ARImageTrackingConfig;
import com.huawei.hiar.ARPlane;
import com.huawei.hiar.ARPose;
import com.huawei.hiar.ARSession;
import com.huawei.hiar.ARWorldTrackingConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class CocosAREngineLibTest {
    /**
     * Half-angle sine and cosine of a quarter turn: a quaternion with S in w and S or -S in one
     * axis turns 90 degrees about that axis.
     */
    private static final float S = (float) Math.sqrt(0.5);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SurfaceView surface;
    private CocosAREngineLib lib;
    private ARSession device;

    @Before
    public void start() {
        // Only the surface view is kept; the projection and raycast checks scale by its width and
        // height.
        surface = Robolectric.buildActivity(AppActivity.class).setup().get().getSurfaceView();
    }

    /** A backend configured as the engine does it; device is its session. */
    @SuppressWarnings("unchecked")
    private <T> T config(int mask, FeatureType feature) {
        lib = new CocosAREngineLib();
        lib.configSession(mask);
        device = lib.getSession();
        // Unchecked cast: the caller's variable type must be the class the backend created for
        // feature, or the assignment throws ClassCastException.
        return (T) lib.getFeature(feature);
    }

    private static ARPose pose(float x, float y, float z, float... q) {
        // With no quaternion given the rotation is identity, so pose(x, y, z) is a pure
        // translation.
        return new ARPose(new float[] {x, y, z}, q.length == 0 ? new float[] {0, 0, 0, 1} : q);
    }

    private static ARPlane plane(ARPlane.PlaneType type, float y, float extent) {
        // Centred at x 0.5, z -1 and height y, square with the given extent on both axes, and all
        // planes share one six-float polygon.
        return new ARPlane(type, pose(0.5f, y, -1), extent, extent, new float[] {-1, -1, 1, -1, 1, 1});
    }

    @Test
    public void planeDetection() {
        AREngineFeaturePlaneDetection planes = config(0x02 | 0x80, PlaneDetection);
        // Of the requested pair, only the plane bit comes back in the support mask; 0x80 is
        // dropped.
        assertEquals(0x02, lib.getSupportMask());
        planes.setPlaneDetectionMode(EnumSet.of(PlaneDetectionMode.HORIZONTAL_UPWARD));
        lib.startSession();
        // Upward-only detection maps onto the session's horizontal-only finding mode.
        assertEquals(ARConfigBase.PlaneFindingMode.HORIZONTAL_ONLY, ((ARWorldTrackingConfig) device.getConfig()).getPlaneFindingMode());

        ARPlane table = device.place(plane(HORIZONTAL_UPWARD_FACING, -0.7f, 1));
        ARPlane floor = device.place(plane(HORIZONTAL_UPWARD_FACING, -1.5f, 4));
        device.place(plane(HORIZONTAL_UPWARD_FACING, 1, 1)); // seen from below
        device.place(plane(HORIZONTAL_DOWNWARD_FACING, -0.5f, 1)); // outside the mode
        device.place(plane(UNKNOWN_FACING, -0.3f, 1));
        lib.updateSession();
        float[] added = planes.getAddedPlanesInfo();
        // Only the floor and the table pass: 24 floats is two entries of 12, while the downward
        // and unknown-facing planes and the one above the camera are left out.
        assertEquals(24, added.length);
        // farther first: ref, type bit, state, extents, pose
        assertArrayEquals(new float[] {1, 0, 4, 4, 0.5f, -1.5f, -1, 0, 0, 0, 1}, Arrays.copyOfRange(added, 1, 12), 1e-6f);
        // Index 18 is the second entry's pose y (12 + 6), so the table's entry follows the
        // floor's.
        assertEquals(-0.7f, added[18], 1e-6f);
        int floorRef = (int) added[0];
        int tableRef = (int) added[12];
        assertArrayEquals(new float[] {-1, -1, 1, -1, 1, 1}, planes.getPolygonOf(floorRef), 0);

        // A second frame with nothing changed reports both planes as updated and none as added.
        lib.updateSession();
        assertEquals(0, planes.getAddedPlanesInfo().length);
        assertEquals(24, planes.getUpdatedPlanesInfo().length);

        // Subsuming the table into the floor removes the table's ref and leaves only the floor's
        // 12 floats in the updated list.
        device.subsume(table, floor);
        lib.updateSession();
        assertEquals(tableRef, (int) planes.getRemovedPlanesInfo()[0]);
        float[] updated = planes.getUpdatedPlanesInfo();
        assertEquals(12, updated.length);
        assertEquals(floorRef, (int) updated[0]);
        // Removal is reported for one frame only.
        lib.updateSession();
        assertEquals(0, planes.getRemovedPlanesInfo().length);

        // While stopped, the feature reports no updates and no polygon even for a known ref; after
        // resuming, the floor comes back as an update, not an add.
        lib.stopTracking(0x02);
        lib.updateSession();
        assertEquals(0, planes.getUpdatedPlanesInfo().length);
        assertEquals(0, planes.getPolygonOf(floorRef).length);
        lib.resumeTracking(0x02);
        lib.updateSession();
        assertEquals(12, planes.getUpdatedPlanesInfo().length);
    }

    private String png(String name) throws Exception {
        // An 8x8 blank PNG in the rule's temporary folder, giving a path that exists, unlike
        // "unreadable.png".
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void imageTracking() throws Exception {
        AREngineFeatureImageTracking images = config(0x20, ImageTracking);
        images.addImageToLib("unreadable.png", 0.2f);
        images.addImageToLib(png("a.png"), 0.2f);
        String b = png("b.png");
        // Size 0 is accepted here; the reported size below is the detected image's 0.3 x 0.2.
        images.addImageToLib(b, 0);
        lib.startSession();
        assertTrue(device.getConfig() instanceof ARImageTrackingConfig);

        // Detected under b's path, so it matches a library entry; the "poster" image has no entry,
        // and the 12-float result shows it goes unreported.
        ARAugmentedImage image = device.place(new ARAugmentedImage(b, null, pose(0, 0, -1), 0.3f, 0.2f));
        device.place(new ARAugmentedImage("poster", "poster", pose(0, 0, -1), 1, 1));
        lib.updateSession();
        float[] added = images.getAddedImagesInfo();
        assertEquals(12, added.length);
        // After the ref come 1, 0, the detected 0.3 x 0.2 size, then the position (0, 0, -1).
        assertArrayEquals(new float[] {1, 0, 0.3f, 0.2f, 0, 0, -1}, Arrays.copyOfRange(added, 1, 8), 1e-6f);
        int ref = (int) added[0];

        device.move(image, pose(0, 0, -2));
        lib.updateSession();
        // Index 7 is the pose z, now -2.
        assertEquals(-2, images.getUpdatedImagesInfo()[7], 1e-6f);
        // The next frame, with the image not moved again, reports the ref as removed, and moving
        // it back adds it again under the same ref.
        lib.updateSession();
        assertEquals(ref, (int) images.getRemovedImagesInfo()[0]);
        device.move(image, pose(0, 0, -1));
        lib.updateSession();
        assertEquals(ref, (int) images.getAddedImagesInfo()[0]);

        // A fresh backend with mask 0x22: in cloud mode the session stays on world tracking, and
        // library entries are plain names with no files.
        AREngineFeatureImageTracking cloud = config(0x22, ImageTracking);
        cloud.setUseCloud(true);
        cloud.addImageToLib("cat", 0);
        cloud.addImageToLib("poster", 0);
        lib.startSession();
        assertTrue(device.getConfig() instanceof ARWorldTrackingConfig);
        // The image's second name, "poster", is the second name added, and the entry's second
        // float reads 1.
        device.place(new ARAugmentedImage("seen-by-cloud", "poster", pose(0, 0, -1), 1, 1));
        lib.updateSession();
        assertEquals(1, cloud.getAddedImagesInfo()[1], 0);
    }

    @Test
    public void faceTracking() {
        AREngineFeatureFaceTracking faces = config(0x40, FaceTracking);
        lib.startSession();
        assertTrue(device.getConfig() instanceof ARFaceTrackingConfig);

        // The camera turned a quarter about y: its x axis is world -z.
        device.setCameraPose(pose(0, 0, 0, 0, S, 0, S));
        ARFace face = device.place(new ARFace(pose(0.1f, 0.2f, -0.5f, 0.1f, 0.2f, 0.3f, 0.9273618f),
                new String[] {"Animoji_Jaw_Open", "Not_A_Shape", "Animoji_Eye_Blink_Left"}, new float[] {0.4f, 0.9f, 0.25f}));
        lib.updateSession();
        float[] added = faces.getAddedFacesInfo();
        int ref = (int) added[0];
        // Against the placed pose, z and the quaternion's y and z change sign while the rest keep
        // theirs, and the quarter-turned camera pose leaves no trace.
        assertArrayEquals(new float[] {ref, 0.1f, 0.2f, 0.5f, 0.1f, -0.2f, -0.3f, 0.9273618f}, added, 1e-6f);
        // The blend shapes keep input order after the leading 17: the unrecognised name's slot
        // reads 0, while the known names keep 0.4 and 0.25.
        assertArrayEquals(new float[] {17, 0.4f, 0, 0.25f}, faces.getBlendShapesOf(ref), 0);
        // An unknown ref gives null, not an empty array.
        assertNull(faces.getBlendShapesOf(ref + 1));

        device.move(face, pose(0, 0, -1));
        lib.updateSession();
        assertEquals(0, faces.getAddedFacesInfo().length);
        // (0, 0, -1) is reported as (0, 0, 1) with identity rotation, the same z sign flip.
        assertArrayEquals(new float[] {ref, 0, 0, 1, 0, 0, 0, 1}, faces.getUpdatedFacesInfo(), 1e-6f);

        // A lost face is reported once as removed, and the lib drops it, so getTrackable finds
        // nothing.
        device.lose(face);
        lib.updateSession();
        assertEquals(0, faces.getUpdatedFacesInfo().length);
        assertEquals(ref, (int) faces.getRemovedFacesInfo()[0]);
        assertNull(lib.getTrackable(ref));
    }

    @Test
    public void sessionRaycastAndAnchor() {
        AREngineFeaturePlaneDetection planes = config(0x02, PlaneDetection);
        lib.startSession();
        // The API state is -1 before the first update and 5 once a frame has been processed.
        assertEquals(-1, lib.getAPIState());

        // The camera 1.5 above the floor, looking straight down.
        device.setCameraPose(pose(0.5f, 1.5f, -1, -S, 0, 0, S));
        // A floor at height 0 and a smaller table at 0.7, both centred under the camera.
        device.place(plane(HORIZONTAL_UPWARD_FACING, 0, 1));
        ARPlane table = device.place(plane(HORIZONTAL_UPWARD_FACING, 0.7f, 0.4f));
        lib.updateSession();
        float[] added = planes.getAddedPlanesInfo();
        assertEquals(5, lib.getAPIState());
        assertArrayEquals(new float[] {0.5f, 1.5f, -1, -S, 0, 0, S}, lib.getCameraPose(), 1e-6f);
        float[] ahead = new float[4];
        // The floor point straight below the camera lands 1.5 ahead on the view's -z axis, so the
        // view matrix is the inverse of the camera pose.
        Matrix.multiplyMV(ahead, 0, lib.getCameraViewMatrix(), 0, new float[] {0.5f, 0, -1, 1}, 0);
        assertArrayEquals(new float[] {0, 0, -1.5f, 1}, ahead, 1e-5f);
        float[] proj = lib.getCameraProjectionMatrix();
        // sqrt(3) is 1 / tan(30 degrees), a 60-degree vertical field of view, and proj[0] is that
        // scaled by height over width.
        assertEquals(Math.sqrt(3), proj[5], 1e-5);
        assertEquals(proj[5] * surface.getHeight() / surface.getWidth(), proj[0], 1e-5);
        // proj[10] = -(far + near) / (far - near) with near 0.01 and far 1000, giving -1000.01 /
        // 999.99.
        assertEquals(-1000.01f / 999.99f, proj[10], 1e-5);
        assertArrayEquals(new float[] {0, 1, 1, 1, 0, 0, 1, 0}, lib.getCameraTexCoords(), 0);
        lib.setDisplayGeometry(1, surface.getWidth(), surface.getHeight());
        lib.updateSession();
        // After rotation 1 and an update, the texture corners are reordered for the turned
        // display.
        assertArrayEquals(new float[] {0, 0, 0, 1, 1, 0, 1, 1}, lib.getCameraTexCoords(), 0);

        float x = surface.getWidth() / 2f, y = surface.getHeight() / 2f;
        // The centre ray meets the table first, at height 0.7, and reports the table's ref, the
        // second added entry.
        assertTrue(lib.raycast(x, y, 0x02));
        assertArrayEquals(new float[] {0.5f, 0.7f, -1, 0, 0, 0, 1}, lib.getRaycastPose(), 1e-5f);
        assertEquals((int) added[12], lib.getRaycastTrackableId());
        int anchor = lib.hitAttachAnchor(1);
        device.lose(table);
        lib.updateSession();
        // With the table lost, the same ray falls through to the floor.
        assertTrue(lib.raycast(x, y, 0x02));
        assertEquals((int) added[0], lib.getRaycastTrackableId());
        int floorAnchor = lib.tryHitAttachAnchor(2);
        // The anchor on the lost table keeps its height of 0.7.
        assertEquals(0.7f, lib.getAnchorPose(anchor)[1], 1e-5f);
        assertEquals(0, lib.getAnchorPose(floorAnchor)[1], 1e-5f);

        // A ray from the surface's corner hits no plane, and tryHitAttachAnchor then returns -1.
        assertFalse(lib.raycast(0, 0, 0x02));
        assertEquals(-1, lib.tryHitAttachAnchor(3));

        // Pausing drops the API state back to -1 until the session is resumed and updated again.
        lib.pauseSession();
        lib.updateSession();
        assertEquals(-1, lib.getAPIState());
        lib.resumeSession();
        lib.updateSession();
        assertEquals(5, lib.getAPIState());
    }
}
