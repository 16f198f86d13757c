package com.cocos.arcv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.cocos.arbase.CocosARLibBase;
import com.cocos.game.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CocosARCVLibTest {
    /** 1 / tan(33.5 degrees): the projection's scale for a 67-degree field of view. */
    private static final float F = (float) (1 / Math.tan(Math.toRadians(33.5)));
    private AppActivity mActivity;
    private SensorManager mSensorManager;
    private Sensor mSensor;

    @Before
    public void start() {
        mSensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        mSensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(mSensorManager).addSensor(mSensor);
        mActivity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static CocosARCVLib startedLib(int featureMask) {
        CocosARCVLib lib = new CocosARCVLib();
        lib.configSession(featureMask);
        lib.startSession();
        return lib;
    }

    /** The camera delivers nv21, then the engine runs a frame. */
    private static void frame(CocosARCVLib lib, byte[] nv21) {
        shadowOf(lib.getSession().mCamera).invokePreviewCallback(nv21);
        lib.updateSession();
    }

    @Test
    public void configureAndStart() {
        CocosARCVLib lib = startedLib(0xff);
        assertEquals(0x25, lib.getSupportMask());
        // Portrait: 67 degrees is the vertical field of view.
        View view = mActivity.getSurfaceView();
        float[] proj = lib.getCameraProjectionMatrix();
        assertEquals(F, proj[5], 1e-4f);
        assertEquals(F * view.getHeight() / view.getWidth(), proj[0], 1e-4f);

        lib.setCameraTextureName(7);
        lib.updateSession();
        Camera.Size size = lib.getSession().mCamera.getParameters().getPreviewSize();
        assertEquals("1280x720", size.width + "x" + size.height);
        assertEquals(-1, lib.getAPIState());
        frame(lib, new byte[1280 * 720 * 3 / 2]);
        assertEquals(5, lib.getAPIState());

        // Landscape: 67 degrees is the horizontal field of view.
        RuntimeEnvironment.setQualifiers("+land");
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(F, startedLib(0x20).getCameraProjectionMatrix()[0], 1e-4f);
    }

    /** Sends count samples of a turn by degrees about the device's axis (0 x, 1 y, 2 z). */
    private void turn(int axis, double degrees, int count) {
        double half = Math.toRadians(degrees) / 2;
        float[] vector = {0, 0, 0, (float) Math.cos(half)};
        vector[axis] = (float) Math.sin(half);
        for (int i = 0; i < count; i++) {
            shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mSensor,
                    vector).build());
        }
    }

    private static void assertQuat(CocosARCVLib lib, double degrees) {
        double half = Math.toRadians(degrees) / 2;
        assertArrayEquals(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)},
                Arrays.copyOfRange(lib.getCameraPose(), 3, 7), 1e-5f);
    }

    @Test
    public void orientationIsRelativeToTheRecentredStart() {
        CocosARCVLib lib = startedLib(0x20);
        lib.updateSession();
        // The first 10 samples only fill the stability check; the 11th, stable, is the start.
        turn(2, 20, 11);
        lib.updateSession();
        assertQuat(lib, 0);
        turn(2, 80, 1);
        lib.updateSession();
        assertQuat(lib, 60);

        shadowOf(mActivity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(Looper.getMainLooper()).idle();
        lib.updateSession();
        turn(2, 80, 11);
        lib.updateSession();
        assertQuat(lib, 0);
    }

    @Test
    public void displayGeometryForEachRotation() {
        CocosARCVLib lib = startedLib(0x20);
        View view = mActivity.getSurfaceView();
        float aspect = (float) view.getWidth() / view.getHeight();
        float[][] coords = {{0, .9f, 1, .9f, 0, .1f, 1, .1f}, {0, .1f, 0, .9f, 1, .1f, 1, .9f},
                {1, .1f, 0, .1f, 1, .9f, 0, .9f}, {1, .9f, 1, .1f, 0, .9f, 0, .1f}};
        for (int rotation = 0; rotation < 4; rotation++) {
            int width = rotation % 2 == 0 ? 1080 : 2400;
            lib.setDisplayGeometry(rotation, width, 3480 - width);
            assertArrayEquals(coords[rotation], lib.getCameraTexCoords(), 1e-5f);
            // Turned sideways from the portrait start, 67 degrees spans the start's width.
            assertEquals(rotation % 2 == 0 ? F : F / aspect, lib.getCameraProjectionMatrix()[5], 1e-4f);
        }
    }

    /** A 640x400 poster of random shapes, rich in corners, written as PNG. */
    private static Bitmap poster(File file) throws Exception {
        Bitmap poster = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(poster);
        canvas.drawColor(0xffffffff);
        Paint paint = new Paint();
        Random random = new Random(4);
        for (int i = 0; i < 300; i++) {
            paint.setColor(0xff000000 | random.nextInt(0x1000000));
            float x = random.nextInt(640), y = random.nextInt(400), size = 6 + random.nextInt(40);
            if (i % 2 == 0) {
                canvas.drawRect(x, y, x + size, y + size / 2, paint);
            } else {
                canvas.drawCircle(x, y, size / 2, paint);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            poster.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return poster;
    }

    /** The nv21 frame of a 1280x720 camera image with the poster drawn into where. */
    private static byte[] seeing(Bitmap poster, RectF where) {
        Bitmap picture = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawBitmap(poster, null, where, null);
        return Arrays.copyOf(ARCVFeatureImageTracking.toGray(picture), 1280 * 720 * 3 / 2);
    }

    @Test
    public void tracksALibraryImage() throws Exception {
        File file = File.createTempFile("poster", ".png");
        Bitmap poster = poster(file);
        byte[] seen = seeing(poster, new RectF(100, 60, 580, 360));
        byte[] empty = new byte[seen.length];
        int textureId = 7;
        String path = file.getPath();

        // The README's example, with the camera played by the test.
        CocosARCVLib lib = new CocosARCVLib();
        lib.setCameraTextureName(textureId);
        lib.configSession(0x20);
        ARCVFeatureImageTracking images =
                (ARCVFeatureImageTracking) lib.getFeature(CocosARLibBase.FeatureType.ImageTracking);
        images.addImageToLib(path + ".missing", 0.1f); // not in the README: unreadable, skipped
        images.addImageToLib(path, 0.2f);
        lib.startSession();
        lib.updateSession();
        shadowOf(lib.getSession().mCamera).invokePreviewCallback(seen);
        lib.updateSession();
        float[] pose = lib.getCameraPose();
        float[] view = lib.getCameraViewMatrix();
        float[] proj = lib.getCameraProjectionMatrix();
        float[] uv = lib.getCameraTexCoords();
        float[] added = images.getAddedImagesInfo();
        float[] updated = images.getUpdatedImagesInfo();
        float[] removed = images.getRemovedImagesInfo();

        assertArrayEquals(new float[]{0, 0, 1e-4f, 0, 0, 0, 1}, pose, 0);
        assertEquals(1, view[0] * view[5] * view[10] * view[15], 0);
        assertEquals(F, proj[5], 1e-4f);
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, uv, 1e-5f); // 320x414: wider than 9:16
        assertEquals(0, updated.length + removed.length);
        // Library index 1, tracking, 0.2 x 0.125 m. At 480 of 1280 pixels wide it is 0.403 m deep.
        // Its centre (340, 210) is left of and above the frame's: in portrait the back camera's
        // frame x runs down the display and its y up runs right, so it is above and right of the
        // view's centre. It faces the camera.
        assertArrayEquals(new float[]{1, 0, .2f, .125f, .0625f, .125f, -.403f, .7071f, 0, 0, .7071f},
                Arrays.copyOfRange(added, 1, 12), 2e-3f);
        frame(lib, seen);
        assertEquals(added[0], images.getUpdatedImagesInfo()[0], 0);

        lib.stopTracking(0x20);
        frame(lib, seen);
        assertEquals(0, images.getAddedImagesInfo().length + images.getUpdatedImagesInfo().length
                + images.getRemovedImagesInfo().length);
        lib.resumeTracking(0x20);
        frame(lib, seen);
        assertEquals(added[0], images.getUpdatedImagesInfo()[0], 0);
        frame(lib, empty);
        assertEquals(added[0], images.getRemovedImagesInfo()[0], 0);
        assertEquals(0, images.getUpdatedImagesInfo().length);

        // The camera turned 10 degrees right about the display's vertical axis (the device's y in
        // portrait) sees the poster, fixed in the world at (.0625, .125, -.403), where its centre
        // and width now project: its right in the display is up the frame, its up is left.
        turn(1, 0, 11);
        turn(1, -10, 1);
        double angle = Math.toRadians(10), f = 640 * F;
        double depth = .403 * Math.cos(angle) + .0625 * Math.sin(angle);
        double right = .0625 * Math.cos(angle) - .403 * Math.sin(angle);
        float x = (float) (640 - f * .125 / depth), y = (float) (360 - f * right / depth);
        float half = (float) (f * .1 / depth);
        frame(lib, seeing(poster, new RectF(x - half, y - half * 5 / 8, x + half, y + half * 5 / 8)));
        // Added again where it was, facing the turned camera.
        assertArrayEquals(new float[]{.0625f, .125f, -.403f, .7044f, -.0616f, .0616f, .7044f},
                Arrays.copyOfRange(images.getAddedImagesInfo(), 5, 12), .01f);
    }
}
