/*
 * Reports ARCore augmented-image tracking to the engine as three lists of trackable refs: added,
 * updated and removed. The lists are capped by mMaxTrackingNumber. configure must run first so the
 * session gets the image database that loadImageDatabase builds from mImagesLib. Each update
 * rebuilds the lists from the frame's updated images. Each get...Info call packs one list into 12
 * floats per image and then empties it. mPreviousRemovedImages lives across updates, so a lost
 * image is reported removed once and is reported added again when it is tracked again.
 */
package com.cocos.arcorelib;

import android.graphics.Bitmap;

import com.cocos.arbase.ARFeatureImageTracking;
import com.cocos.arbase.ARFeatureImageTrackingGeneric;
import com.google.ar.core.AugmentedImage;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Config;
import com.google.ar.core.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ARCoreFeatureImageTracking extends ARFeatureImageTrackingGeneric<CocosARCoreLib> {
    private final List<Integer> mAddedImages = new ArrayList<>();
    private final List<Integer> mRemovedImages = new ArrayList<>();
    private final List<Integer> mUpdatedImages = new ArrayList<>();
    /**
     * Images already reported removed, kept across updates so a removal is sent only once and a
     * re-tracked image is re-added rather than updated.
     */
    private final List<AugmentedImage> mPreviousRemovedImages = new ArrayList<>();
    /**
     * Per-update candidates for mAddedImages: images with no ref yet, or previously removed images
     * that are tracked again.
     */
    private final List<AugmentedImage> mPreparedAddedImages = new ArrayList<>();

    public ARCoreFeatureImageTracking(CocosARCoreLib arcLibInstance) {
        super(arcLibInstance);
    }

    public void configure(Config config) {
        config.setAugmentedImageDatabase(loadImageDatabase(mLib.getSession()));
    }

    @Override
    public void update() {
        if (!mEnable) {
            return;
        }

        Collection<AugmentedImage> updatedAugmentedImages = mLib.getFrame().getUpdatedTrackables(AugmentedImage.class);

        int newImageCnt = 0;
        int updatedImageCnt = 0;

        // Look through current AugmentedImages for any that is updated / detected
        mAddedImages.clear();
        mUpdatedImages.clear();
        mRemovedImages.clear();
        mPreparedAddedImages.clear();
        for (AugmentedImage augmentedImage : updatedAugmentedImages) {
            Integer ref = mLib.getTrackableRef(augmentedImage);

            // An image held only at its last known pose counts as lost. It is reported removed
            // only if it has a ref and only the first time, and it never counts toward the cap.
            if (augmentedImage.getTrackingMethod() == AugmentedImage.TrackingMethod.LAST_KNOWN_POSE) {
                if (ref != null && !mPreviousRemovedImages.contains(augmentedImage)) {
                    mRemovedImages.add(ref);
                    mPreviousRemovedImages.add(augmentedImage);
                }
                continue;
            }

            // This check counts only images already classed as updated; new candidates are capped
            // in the second loop.
            if (updatedImageCnt >= mMaxTrackingNumber) {
                continue;
            }

            boolean isTracking = false;
            if (ref == null) {
                mPreparedAddedImages.add(augmentedImage);
            } else if (!mPreviousRemovedImages.contains(augmentedImage)) {
                // filter the case where the previousRemovedImages re-appears
                // which requires its node to be recreated
                mUpdatedImages.add(ref);
                isTracking = true;
            } else {
                mPreparedAddedImages.add(augmentedImage);
            }

            if (isTracking) {
                updatedImageCnt++;
            }
        }

        // New images fill whatever cap is left after updates. For example, with a cap of 2 and one
        // updated image, only the first prepared candidate is added.
        for (AugmentedImage augmentedImage : mPreparedAddedImages) {
            if (updatedImageCnt + newImageCnt >= mMaxTrackingNumber) {
                break;
            }
            Integer ref = mLib.getTrackableRef(augmentedImage);
            if (ref == null) {
                ref = mLib.addTrackableRef(augmentedImage);
                mAddedImages.add(ref);
            } else if (mPreviousRemovedImages.contains(augmentedImage)) {
                mAddedImages.add(ref);
                mPreviousRemovedImages.remove(augmentedImage);
            } else {
                continue;
            }
            newImageCnt++;
        }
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

    /**
     * Images whose bitmap fails to load are skipped, so the database index later read by getIndex
     * can differ from the image's position in mImagesLib. A width above zero gives ARCore the
     * physical size in meters; otherwise ARCore must estimate it.
     */
    public AugmentedImageDatabase loadImageDatabase(Session session) {
        AugmentedImageDatabase database = new AugmentedImageDatabase(session);
        for (ARFeatureImageTracking.ImageData imageData : mImagesLib) {
            Bitmap image = loadAugmentedImageBitmap(imageData.getPath());
            if (image == null) {
                continue;
            }
            float width = imageData.getWidth();
            if (width > 0) {
                database.addImage(imageData.getPath(), image, width);
            } else {
                database.addImage(imageData.getPath(), image);
            }
        }
        return database;
    }

    /**
     * Each image takes 12 floats starting at a multiple of 12. Because the list is cleared
     * afterwards, a second call before the next update returns an empty array.
     */
    private float[] getImagesInfoFromList(List<Integer> images) {
        float[] imagesInfoArray = new float[images.size() * 12];
        int index = 0;
        for (Integer ref : images) {
            AugmentedImage augmentedImage = (AugmentedImage) mLib.getTrackable(ref);
            copyImageToArray(augmentedImage, ref, imagesInfoArray, index);
            index += 12;
        }
        images.clear();
        return imagesInfoArray;
    }

    /**
     * Slots 0 to 4 hold the ref, database index, tracking state ordinal, extent X and extent Z;
     * copyPoseToArray fills the center pose from slot 5 on.
     */
    private void copyImageToArray(AugmentedImage image, int ref, float[] array, int index) {
        array[index++] = ref;
        array[index++] = image.getIndex();
        array[index++] = image.getTrackingState().ordinal();
        array[index++] = image.getExtentX();
        array[index++] = image.getExtentZ();
        CocosARCoreLib.copyPoseToArray(image.getCenterPose(), array, index);
    }
}
