package com.cocos.arcv;

import android.graphics.Bitmap;
import android.view.Surface;

import com.cocos.arbase.ARFeatureImageTrackingGeneric;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.features2d.BFMatcher;
import org.opencv.features2d.ORB;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the library images in the camera's grey frames with ORB features, a ratio-tested knn match
 * and a RANSAC homography. Each frame's added, updated and removed images are exported as 12
 * floats per image, as the other image trackers do.
 */
public class ARCVFeatureImageTracking extends ARFeatureImageTrackingGeneric<CocosARCVLib> {
    private static final int MIN_MATCHES = 12;
    /**
     * The tracking state written for found images, and for lost ones (ARCore's TRACKING and
     * STOPPED ordinals).
     */
    private static final int STATE_TRACKING = 0;
    private static final int STATE_STOPPED = 2;

    private final List<Target> mTargets = new ArrayList<>();
    private final List<float[]> mAddedImages = new ArrayList<>();
    private final List<float[]> mUpdatedImages = new ArrayList<>();
    private final List<float[]> mRemovedImages = new ArrayList<>();
    private ORB mOrb;
    private BFMatcher mMatcher;

    /**
     * A library image's features, and while it is tracked its ref (0 otherwise) and info.
     */
    private static class Target {
        int index;
        float width;
        int cols;
        int rows;
        MatOfKeyPoint keyPoints = new MatOfKeyPoint();
        Mat descriptors = new Mat();
        int ref;
        float[] info = new float[12];
    }

    public ARCVFeatureImageTracking(CocosARCVLib lib) {
        super(lib);
    }

    public void loadImageDatabase() {
        mOrb = ORB.create(1000);
        mMatcher = BFMatcher.create(Core.NORM_HAMMING);
        mTargets.clear();
        for (int i = 0; i < mImagesLib.size(); i++) {
            Bitmap image = loadAugmentedImageBitmap(mImagesLib.get(i).getPath());
            // Images whose bitmap fails to load are skipped; the others keep their library index.
            if (image == null) {
                continue;
            }
            Target target = new Target();
            target.index = i;
            target.width = mImagesLib.get(i).getWidth();
            target.cols = image.getWidth();
            target.rows = image.getHeight();
            mOrb.detectAndCompute(toMat(toGray(image), target.cols, target.rows), new Mat(),
                    target.keyPoints, target.descriptors);
            mTargets.add(target);
        }
    }

    /**
     * The luma of each pixel, as the Y plane of a camera frame holds it.
     */
    static byte[] toGray(Bitmap image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        byte[] gray = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            gray[i] = (byte) ((((p >> 16) & 0xff) * 77 + ((p >> 8) & 0xff) * 150 + (p & 0xff) * 29) >> 8);
        }
        return gray;
    }

    private static Mat toMat(byte[] gray, int cols, int rows) {
        Mat mat = new Mat(rows, cols, CvType.CV_8UC1);
        mat.put(0, 0, gray);
        return mat;
    }

    @Override
    public void update() {
        mAddedImages.clear();
        mUpdatedImages.clear();
        mRemovedImages.clear();
        if (!mEnable || mTargets.isEmpty()) {
            return;
        }
        CocosARCVSession session = mLib.getSession();
        byte[] gray = session.takeGrayFrame();
        if (gray == null) {
            return;
        }
        int width = session.getFrameWidth();
        int height = session.getFrameHeight();
        MatOfKeyPoint keyPoints = new MatOfKeyPoint();
        Mat descriptors = new Mat();
        Mat frame = toMat(gray, width, height);
        mOrb.detectAndCompute(frame, new Mat(), keyPoints, descriptors);
        frame.release();

        int trackedCnt = 0;
        for (Target target : mTargets) {
            // Past mMaxTrackingNumber found images, the rest count as not found.
            Point[] outline = trackedCnt < mMaxTrackingNumber ? findOutline(target, keyPoints, descriptors) : null;
            if (outline != null) {
                trackedCnt++;
                if (target.ref == 0) {
                    target.ref = mLib.addTrackableRef(target);
                    mAddedImages.add(target.info);
                } else {
                    mUpdatedImages.add(target.info);
                }
                computeInfo(target, outline, width, height);
            } else if (target.ref != 0) {
                // A lost image is reported once with its last pose, and gets a new ref if found again.
                target.info[2] = STATE_STOPPED;
                mRemovedImages.add(target.info);
                mLib.recycleTrackableRef(target.ref);
                target.ref = 0;
                target.info = new float[12];
            }
        }
    }

    /**
     * The frame positions of the target's four corners, or null when it is not in the frame.
     */
    private Point[] findOutline(Target target, MatOfKeyPoint keyPoints, Mat descriptors) {
        if (descriptors.empty() || target.descriptors.empty()) {
            return null;
        }
        List<MatOfDMatch> matches = new ArrayList<>();
        mMatcher.knnMatch(target.descriptors, descriptors, matches, 2);
        KeyPoint[] targetPoints = target.keyPoints.toArray();
        KeyPoint[] framePoints = keyPoints.toArray();
        List<Point> src = new ArrayList<>();
        List<Point> dst = new ArrayList<>();
        for (MatOfDMatch match : matches) {
            DMatch[] best = match.toArray();
            // Lowe's ratio test: the best match must be clearly closer than the second best.
            if (best.length == 2 && best[0].distance < 0.75f * best[1].distance) {
                src.add(targetPoints[best[0].queryIdx].pt);
                dst.add(framePoints[best[0].trainIdx].pt);
            }
        }
        if (src.size() < MIN_MATCHES) {
            return null;
        }
        Mat inliers = new Mat();
        Mat homography = Calib3d.findHomography(new MatOfPoint2f(src.toArray(new Point[0])),
                new MatOfPoint2f(dst.toArray(new Point[0])), Calib3d.RANSAC, 5.0, inliers);
        if (homography.empty() || Core.countNonZero(inliers) < MIN_MATCHES) {
            return null;
        }
        MatOfPoint2f outline = new MatOfPoint2f();
        Core.perspectiveTransform(new MatOfPoint2f(new Point(0, 0), new Point(target.cols, 0),
                new Point(target.cols, target.rows), new Point(0, target.rows)), outline, homography);
        return outline.toArray();
    }

    /**
     * The image stands facing the camera at the depth where its physical width fills as much of
     * the frame's width as it does in the frame (depth 1 when the width is unknown), offset from
     * the view's centre in the display's axes for the sensor's display rotation; that pose is then
     * turned by the camera pose.
     */
    private void computeInfo(Target target, Point[] outline, int width, int height) {
        double share = (Math.hypot(outline[1].x - outline[0].x, outline[1].y - outline[0].y)
                + Math.hypot(outline[2].x - outline[3].x, outline[2].y - outline[3].y)) / 2.0 / width;
        double centerX = (outline[0].x + outline[1].x + outline[2].x + outline[3].x) / 4.0;
        double centerY = (outline[0].y + outline[1].y + outline[2].y + outline[3].y) / 4.0;
        float depth = target.width > 0 ? (float) (target.width / (share * 2 * mLib.getCenterSize(1)[0])) : 1;
        float[] half = mLib.getCenterSize(depth);
        float extentX = (float) (share * 2 * half[0]);

        float[] camera = mLib.getCameraPose();
        float[] cameraQuat = {camera[3], camera[4], camera[5], camera[6]};
        float[] conjugate = {-camera[3], -camera[4], -camera[5], camera[6]};
        float x = (float) ((centerX / width * 2 - 1) * half[0]);
        float y = (float) ((1 - centerY / height * 2) * half[1] * height / width);
        // The frame's axes (x along its long side, y up) are the display's at ROTATION_90 only;
        // at the others the offset is turned as setDisplayGeometry turns the image onto the screen.
        int displayRotation = mLib.sensor.currentDisplayRotation;
        float[] position = displayRotation == Surface.ROTATION_0 ? new float[]{y, -x, -depth, 0}
                : displayRotation == Surface.ROTATION_180 ? new float[]{-y, x, -depth, 0}
                : displayRotation == Surface.ROTATION_270 ? new float[]{-x, -y, -depth, 0}
                : new float[]{x, y, -depth, 0};
        position = mLib.sensor.multiplyQuat(mLib.sensor.multiplyQuat(cameraQuat, position), conjugate);
        // Turned 90 degrees about X, the image's normal (its Y axis) points back at the camera.
        float[] rotation = mLib.sensor.multiplyQuat(cameraQuat, new float[]{0.70710678f, 0, 0, 0.70710678f});

        float[] info = target.info;
        info[0] = target.ref;
        info[1] = target.index;
        info[2] = STATE_TRACKING;
        info[3] = extentX;
        info[4] = extentX * target.rows / target.cols;
        for (int i = 0; i < 3; i++) {
            info[5 + i] = camera[i] + position[i];
        }
        System.arraycopy(rotation, 0, info, 8, 4);
    }

    @Override
    public float[] getAddedImagesInfo() {
        return getImagesInfoFromList(mAddedImages);
    }

    @Override
    public float[] getUpdatedImagesInfo() {
        return getImagesInfoFromList(mUpdatedImages);
    }

    @Override
    public float[] getRemovedImagesInfo() {
        return getImagesInfoFromList(mRemovedImages);
    }

    private float[] getImagesInfoFromList(List<float[]> images) {
        float[] imagesInfoArray = new float[images.size() * 12];
        for (int i = 0; i < images.size(); i++) {
            System.arraycopy(images.get(i), 0, imagesInfoArray, i * 12, 12);
        }
        // Each list is handed out once, as the other image trackers do.
        images.clear();
        return imagesInfoArray;
    }
}
