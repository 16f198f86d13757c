/*
 * Reports augmented images from the AR engine as packed float arrays. In local mode, configure
 * builds an image database from the image library. In cloud mode it only records the library
 * order. Both paths give each image a sequential library index. update compares this frame's
 * updated images with the ones updated in the previous call, and fills lists of added, updated and
 * removed refs. Each info getter packs one list and then empties it.
 */
package com.cocos.arenginelib;

import android.graphics.Bitmap;

import com.cocos.arbase.ARFeatureImageTracking;
import com.cocos.arbase.ARFeatureImageTrackingGeneric;
import com.huawei.hiar.ARAugmentedImage;
import com.huawei.hiar.ARAugmentedImageDatabase;
import com.huawei.hiar.ARConfigBase;
import com.huawei.hiar.ARImageTrackingConfig;
import com.huawei.hiar.ARPose;
import com.huawei.hiar.ARSession;
import com.huawei.hiar.ARWorldTrackingConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AREngineFeatureImageTracking extends ARFeatureImageTrackingGeneric<CocosAREngineLib> {
  private final List<Integer> mAddedImages = new ArrayList<>();
  private final List<Integer> mRemovedImages = new ArrayList<>();
  private final List<Integer> mUpdatedImages = new ArrayList<>();
  /**
   * Images reported as updated in the previous call. If one of them is missing from this frame's
   * updated trackables, it is reported as removed.
   */
  private final List<ARAugmentedImage> mPreviousUpdatedImages = new ArrayList<>();
  /**
   * Images reported as removed and not yet seen again. If one of them reappears, it is reported as
   * added under its existing ref.
   */
  private final List<ARAugmentedImage> mPreviousRemovedImages = new ArrayList<>();
  /**
   * Maps an image path or cloud id to its position in library order, and that position is sent as
   * the library index. The counter below is never reset, so putting the same key again overwrites
   * it with a higher index.
   */
  private final Map<String, Integer> mOrderedLibIndexMap = new HashMap<>();
  private int mLibIndexTag = 0;

  public AREngineFeatureImageTracking(CocosAREngineLib lib) {
    super(lib);
  }

  public void configure(ARConfigBase config) {
    if (mUseCloud) {
      for (ARFeatureImageTracking.ImageData data : getImagesLib()) {
        addOrderedLibIndex(data.getPath());
      }
      // enable item flag for cloud image recognition
      config.setEnableItem(32L);
    } else {
      ARSession session = mLib.getSession();
      if (config instanceof ARImageTrackingConfig) {
        ((ARImageTrackingConfig) config).setAugmentedImageDatabase(loadImageDatabase(session));
      } else if (config instanceof ARWorldTrackingConfig) {
        ((ARWorldTrackingConfig) config).setAugmentedImageDatabase(loadImageDatabase(session));
      }
    }
  }

  @Override
  public void update() {
    if (!mEnable) return;
    Collection<ARAugmentedImage> images = mLib.getFrame().getUpdatedTrackables(ARAugmentedImage.class);
    mAddedImages.clear();
    mUpdatedImages.clear();
    mRemovedImages.clear();
    for (ARAugmentedImage image : mPreviousUpdatedImages) {
      Integer ref = mLib.getTrackableRef(image);
      if (!images.contains(image) && ref != null) {
        mRemovedImages.add(ref);
        mPreviousRemovedImages.add(image);
      }
    }
    mPreviousUpdatedImages.clear();

    // Newly added and re-added images are not stored in mPreviousUpdatedImages. As a result, only
    // an image that has been reported as updated can later be reported as removed.
    for (ARAugmentedImage image : images) {
      Integer ref = mLib.getTrackableRef(image);
      if (ref == null) {
        ref = mLib.addTrackableRef(image);
        mAddedImages.add(ref);
      } else if (mPreviousRemovedImages.contains(image)) {
        mAddedImages.add(ref);
        mPreviousRemovedImages.remove(image);
      } else {
        // update image
        mUpdatedImages.add(ref);
        mPreviousUpdatedImages.add(image);
      }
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

  public ARAugmentedImageDatabase loadImageDatabase(ARSession session) {
    ARAugmentedImageDatabase imageDatabase = new ARAugmentedImageDatabase(session);
    for (ARFeatureImageTracking.ImageData data : mImagesLib) {
      Bitmap augmentedImageBitmap = loadAugmentedImageBitmap(data.getPath());
      // A path whose bitmap fails to load is left out of the database and gets no library index.
      // If the second of three images fails, the third image gets index 1.
      if (augmentedImageBitmap == null) {
        continue;
      }

      float width = data.getWidth();
      // A positive width gives the engine the image's physical width. A width of zero or less adds
      // the bitmap without one.
      if (width > 0) {
        imageDatabase.addImage(data.getPath(), augmentedImageBitmap, width);
      } else {
        imageDatabase.addImage(data.getPath(), augmentedImageBitmap);
      }

      // record the order of Library Index
      addOrderedLibIndex(data.getPath());
    }

    return imageDatabase;
  }

  public void addOrderedLibIndex(String key) {
    mOrderedLibIndexMap.put(key, mLibIndexTag++);
  }

  Integer getOrderedLibIndex(String name) {
    return mOrderedLibIndexMap.get(name);
  }

  float[] getImagesInfoFromList(List<Integer> images) {
    float[] arr = new float[images.size() * 12];
    int idx = 0;
    for (int ref : images) {
      ARAugmentedImage image = (ARAugmentedImage) mLib.getTrackable(ref);
      copyImageToArray(image, ref, arr, idx);
      idx += 12;
    }
    // Clearing the list here means each list can be read once per update. A second call before the
    // next update returns an empty array.
    images.clear();
    return arr;
  }

  private void copyImageToArray(ARAugmentedImage image, int ref, float[] dst, int startIdx) {
    int count = startIdx;

    // Each 12-float record holds the ref, the library index, the tracking state, extent x and
    // extent z, followed by the pose in the remaining seven slots.
    dst[count++] = ref;

    if (!mUseCloud) {
      // By default, the index of the image in the local library is used.
      dst[count++] = getOrderedLibIndex(image.getName());
    } else {
      // With cloud recognition, use the image id returned by the cloud.
      dst[count++] = getOrderedLibIndex(image.getCloudImageId());
    }

    // tracking state
    dst[count++] = image.getTrackingState().ordinal() - 1.0f;

    // width
    dst[count++] = image.getExtentX();

    // height
    dst[count++] = image.getExtentZ();

    ARPose pose = image.getCenterPose();
    CocosAREngineLib.copyPoseToArray(pose, dst, count);
  }
}
