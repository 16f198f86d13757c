/*
 * Drives CocosARCoreLib on a Robolectric AppActivity. Each test configures features by mask and
 * starts the session, then places the camera, planes or images through the session's helpers and
 * calls updateSession. It then reads the pose, the matrices, the texture coordinates, or what the
 * plane and image features report as added, updated and removed. The helpers build poses, create
 * planes through the library's own session, and write blank PNG files to a temporary folder for
 * the image library.
 */
package com.cocos.arcorelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.view.SurfaceView;

import com.cocos.arbase.ARFeaturePlaneDetection.PlaneDetectionMode;
import com.cocos.arbase.CocosARLibBase.FeatureType;
import com.cocos.game.AppActivity;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.GlobalObject;
import com.google.ar.core.AugmentedImage;
import com.google.ar.core.AugmentedImage.TrackingMethod;
import com.google.ar.core.Config;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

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
public class CocosARCoreLibTest {
    /**
     * The identity quaternion, as x, y, z, w.
     */
    private static final float[] NONE = {0, 0, 0, 1};
    private static final Plane.Type UP = Plane.Type.HORIZONTAL_UPWARD_FACING;
    /**
     * With S45 in the x and w slots a quaternion turns 90° about x, and with -S45 in the x slot it
     * turns -90°.
     */
    private static final float S45 = (float) Math.sqrt(0.5);

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final CocosARCoreLib mLib = new CocosARCoreLib();

    @Before
    public void start() {
        // The activity is built before each test, so configSession can fetch it from GlobalObject
        // and the tests can read its surface view size.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static Pose pose(float x, float y, float z, float[] q) {
        return new Pose(new float[] {x, y, z}, q);
    }

    private static Pose at(float x, float y, float z) {
        return pose(x, y, z, NONE);
    }

    private Plane plane(Plane.Type type, Pose center, float extent) {
        return mLib.getSession().addPlane(type, center, extent, extent);
    }

    private static SurfaceView view() {
        return ((CocosActivity) GlobalObject.getActivity()).getSurfaceView();
    }

    private ARCoreFeaturePlaneDetection planes() {
        return (ARCoreFeaturePlaneDetection) mLib.getFeature(FeatureType.PlaneDetection);
    }

    private String png(String name, int width, int height) throws Exception {
        File file = mFolder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void planesAreReportedAddedUpdatedAndRemovedOnce() {
        mLib.configSession(0x02);
        planes().setPlaneDetectionMode(EnumSet.of(PlaneDetectionMode.HORIZONTAL_UPWARD));
        mLib.startSession();
        assertEquals(Config.PlaneFindingMode.HORIZONTAL, mLib.getSession().getConfig().getPlaneFindingMode());
        mLib.getSession().setCamera(at(0, 1.5f, 0), 60);
        Plane table = plane(UP, at(1, 0.8f, 0), 1);
        Plane floor = plane(UP, at(0, 0, 0), 2);
        plane(UP, at(0, 2, 0), 1);
        plane(Plane.Type.VERTICAL, pose(0, 1, -3, new float[] {S45, 0, 0, S45}), 1);
        mLib.updateSession();
        // The floor 1.5 m below comes before the table 0.7 m below; the plane above the camera and
        // the wall are left out. Slots: ref, type bit, tracking state, extents, pose.
        float[] added = planes().getAddedPlanesInfo();
        // Two planes take 24 floats, 12 per plane. In the second plane's block, which starts at
        // 12, the pose position begins at 17, so slot 18 holds its height of 0.8.
        assertEquals(24, added.length);
        assertArrayEquals(new float[] {1, 0, 2, 2, 0, 0, 0, 0, 0, 0, 1}, Arrays.copyOfRange(added, 1, 12), 0);
        assertEquals(0.8f, added[18], 0);
        int floorRef = (int) added[0];
        // The 2 m floor gives its outline as x, z pairs at ±1 around its centre.
        assertArrayEquals(new float[] {-1, -1, -1, 1, 1, 1, 1, -1}, planes().getPolygonOf(floorRef), 0);

        floor.moveTo(at(0, 0.1f, 0));
        mLib.updateSession();
        assertEquals(floorRef, planes().getUpdatedPlanesInfo()[0], 0);
        // After the move the floor is reported as updated under the same ref, and nothing is
        // reported as added.
        assertEquals(0, planes().getAddedPlanesInfo().length);

        floor.subsumeInto(plane(UP, at(0, 0, 0), 4));
        table.setTrackingState(TrackingState.STOPPED);
        mLib.updateSession();
        float[] removed = planes().getRemovedPlanesInfo();
        assertEquals(12, removed.length);
        assertEquals(floorRef, removed[0], 0);
        // Only the subsumed floor is listed as removed, in one block of 12, while the new 4 m
        // plane is added.
        assertEquals(12, planes().getAddedPlanesInfo().length);
        assertEquals(0, planes().getUpdatedPlanesInfo().length);
        floor.moveTo(at(0, 0, 0));
        mLib.updateSession();
        // A plane already reported as removed is not reported again when it moves.
        assertEquals(0, planes().getRemovedPlanesInfo().length);
    }

    @Test
    public void imagesOfTheLibraryAreTrackedUpToTheMaxNumber() throws Exception {
        mLib.configSession(0x20);
        ARCoreFeatureImageTracking images = (ARCoreFeatureImageTracking) mLib.getFeature(FeatureType.ImageTracking);
        String poster = png("poster.png", 40, 20), unreadable = mFolder.newFile("broken.png").getPath();
        String logo = png("logo.png", 10, 10);
        images.addImageToLib(poster, 0.4f);
        // The empty file cannot be decoded, and placeImage at 835 gives null for it.
        images.addImageToLib(unreadable, 0.3f);
        // The logo is added with a size of 0 and later reports library index 1, so the unreadable
        // file took no index.
        images.addImageToLib(logo, 0);
        images.setMaxTrackingNumber(1);
        mLib.startSession();
        Session session = mLib.getSession();
        assertNull(session.placeImage(unreadable, at(0, 0, -1)));

        AugmentedImage posterImage = session.placeImage(poster, at(0, 0, -1));
        mLib.updateSession();
        float[] added = images.getAddedImagesInfo();
        // After the ref come index 0, a zero, a width of 0.4 m with the 0.2 m height that the 2:1
        // picture gives, and the position (0, 0, -1).
        assertArrayEquals(new float[] {0, 0, 0.4f, 0.2f, 0, 0, -1}, Arrays.copyOfRange(added, 1, 8), 0);
        int posterRef = (int) added[0];

        posterImage.moveTo(at(0, 0, -2));
        AugmentedImage logoImage = session.placeImage(logo, at(1, 0, -1));
        mLib.updateSession();
        assertEquals(posterRef, images.getUpdatedImagesInfo()[0], 0);
        // With a maximum of one, the logo placed while the poster is tracked is not added.
        assertEquals(0, images.getAddedImagesInfo().length);

        posterImage.setTrackingMethod(TrackingMethod.LAST_KNOWN_POSE);
        logoImage.moveTo(at(1, 0, -2));
        mLib.updateSession();
        assertEquals(posterRef, images.getRemovedImagesInfo()[0], 0);
        added = images.getAddedImagesInfo();
        assertEquals(12, added.length);
        // The poster falling back to its last known pose is reported as removed, which frees the
        // one slot, so the logo, index 1, is added.
        assertEquals(1, added[1], 0);

        posterImage.moveTo(at(0, 0, -1));
        mLib.updateSession();
        assertEquals(0, images.getRemovedImagesInfo().length);
        posterImage.setTrackingMethod(TrackingMethod.FULL_TRACKING);
        mLib.updateSession();
        // When full tracking returns, the poster is added again under its old ref.
        assertEquals(posterRef, images.getAddedImagesInfo()[0], 0);
        posterImage.moveTo(at(0, 0, -2));
        logoImage.moveTo(at(1, 0, -1));
        mLib.updateSession();
        // Both images moved, but only one block of 12 is reported, because the maximum is one.
        assertEquals(12, images.getUpdatedImagesInfo().length);
    }

    @Test
    public void sessionGivesTheCameraAndStopsPlaneTracking() {
        mLib.configSession(0x02 | 0x40);
        // 0x40 is dropped, so this backend supports only plane detection here.
        assertEquals(0x02, mLib.getSupportMask());
        mLib.startSession();
        // The state is -1 before any update.
        assertEquals(-1, mLib.getAPIState());
        float s = (float) Math.sin(Math.toRadians(15)), c = (float) Math.cos(Math.toRadians(15));
        mLib.getSession().setCamera(pose(0.5f, 1.5f, 2, new float[] {0, s, 0, c}), 50);
        Plane floor = plane(UP, at(0, 0, 0), 2);
        mLib.stopTracking(0x02);
        mLib.updateSession();
        assertEquals(5, mLib.getAPIState());
        // The pose is the position and then the quaternion (0, sin 15°, 0, cos 15°), which turns
        // 30° about y.
        assertArrayEquals(new float[] {0.5f, 1.5f, 2, 0, s, 0, c}, mLib.getCameraPose(), 0);

        // The camera's own position goes to the origin, a point 1 m ahead of it to (0, 0, -1).
        float[] ahead = {0.5f - 2 * s * c, 1.5f, 2 - (c * c - s * s), 1}, seen = new float[4];
        Matrix.multiplyMV(seen, 0, mLib.getCameraViewMatrix(), 0, ahead, 0);
        assertArrayEquals(new float[] {0, 0, -1, 1}, seen, 1e-5f);
        SurfaceView view = view();
        float[] proj = new float[16];
        // The expected matrix uses a 50° vertical field of view, the view's aspect, and clip
        // planes at 0.01 and 1000.
        Matrix.perspectiveM(proj, 0, 50, (float) view.getWidth() / view.getHeight(), 0.01f, 1000f);
        assertArrayEquals(proj, mLib.getCameraProjectionMatrix(), 1e-6f);
        // The 9:16 camera image fills the view and is cropped top and bottom.
        float crop = 0.5f * 0.5625f * view.getHeight() / view.getWidth();
        float[] coords = {0, 0.5f + crop, 1, 0.5f + crop, 0, 0.5f - crop, 1, 0.5f - crop};
        // The rows of the texture in view run from v = 0.5 - crop to v = 0.5 + crop, with the top
        // of the screen at 0.5 + crop.
        assertArrayEquals(coords, mLib.getCameraTexCoords(), 1e-6f);

        assertEquals(0, planes().getAddedPlanesInfo().length);
        // With tracking stopped, no plane is reported and ref 1 has an empty outline.
        assertEquals(0, planes().getPolygonOf(1).length);
        mLib.resumeTracking(0x02);
        // The floor is moved after the resume so that the next update sees it, and it is reported
        // as added.
        floor.moveTo(at(0, 0, 0));
        mLib.updateSession();
        assertEquals(12, planes().getAddedPlanesInfo().length);

        mLib.pauseSession();
        mLib.updateSession();
        // After the pause the camera is no longer tracking, so the state falls back to -1.
        assertEquals(-1, mLib.getAPIState());
    }

    @Test
    public void raycastHitsTheNearestPlaneAndAnchorsThere() {
        mLib.configSession(0x02);
        mLib.startSession();
        // Looking straight down from 1.5 m, the screen's top toward -z.
        mLib.getSession().setCamera(pose(0, 1.5f, 0, new float[] {-S45, 0, 0, S45}), 60);
        plane(UP, at(0, -1, -0.3f), 1);
        // The planes lie 2.5 m and 1.5 m below the camera, and the second one reported, at height
        // 0, is the nearer one whose ref is added[12].
        plane(UP, at(0, 0, -0.3f), 1);
        mLib.updateSession();
        float[] added = planes().getAddedPlanesInfo();
        SurfaceView view = view();

        // A quarter of the height from the top is half way to the top edge: 1.5 * tan(30°) / 2 ahead.
        assertTrue(mLib.raycast(view.getWidth() / 2f, view.getHeight() / 4f, 0x02));
        // With a 60° field of view, the top edge of the screen meets the plane 1.5 × tan 30° ≈
        // 0.866 m ahead, so the hit lies at z ≈ -0.433.
        float[] hit = {0, 0, -1.5f * (float) Math.tan(Math.toRadians(30)) / 2, 0, 0, 0, 1};
        assertArrayEquals(hit, mLib.getRaycastPose(), 1e-5f);
        assertEquals(added[12], mLib.getRaycastTrackableId(), 0);
        assertEquals(0x02, mLib.getRaycastTrackableType());
        // The anchor takes the pose of the hit, and its id comes straight from tryHitAttachAnchor.
        assertArrayEquals(hit, mLib.getAnchorPose(mLib.tryHitAttachAnchor(7)), 1e-5f);

        // The top edge's ray meets the height-0 plane at z ≈ -0.866, past its far edge at -0.8,
        // and meets the lower plane at z ≈ -1.443, also beyond it, so nothing is hit.
        assertFalse(mLib.raycast(view.getWidth() / 2f, 0, 0x02));
        // The failed raycast cleared the hit, so no anchor is made.
        assertEquals(-1, mLib.tryHitAttachAnchor(7));
    }
}
