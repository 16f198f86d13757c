/*
 * Converts the AR engine's per-frame face trackables into flat float arrays for the shared
 * face-tracking base. Each update call sorts the faces that the frame reports as changed into
 * lists of added, updated and removed trackable refs. It also keeps a map from ref to face for the
 * faces still being tracked. The info getters pack each listed face as its ref followed by its
 * pose, which is mirrored across a plane through the camera while isMirror is set.
 * getBlendShapesOf reads the expression weights of one mapped face. Every getter reads what the
 * latest update stored, so update must run first in each frame.
 */
package com.cocos.arenginelib;

import com.cocos.arbase.ARFeatureFaceTrackingGeneric;
import com.cocos.arbase.Vector3;
import com.huawei.hiar.ARFace;
import com.huawei.hiar.ARFaceBlendShapes;
import com.huawei.hiar.ARPose;
import com.huawei.hiar.ARTrackable;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class AREngineFeatureFaceTracking extends ARFeatureFaceTrackingGeneric<CocosAREngineLib> {

  private static final int FACE_INFOS_SIZE = 8;

  /**
   * The position of a name in this table is the index that getBlendShapesOf sends for it. Names
   * that the engine reports but that are not listed here are dropped. Reordering the table
   * therefore changes the indices that consumers receive.
   */
  protected static final String[] BLEND_SHAPE_TYPE =
  {
    // Left eye
    "Animoji_Eye_Blink_Left",
    "Animoji_Eye_Look_Down_Left",
    "Animoji_Eye_Look_In_Left",
    "Animoji_Eye_Look_Out_Left",
    "Animoji_Eye_Look_Up_Left",
    "Animoji_Eye_Squint_Left",
    "Animoji_Eye_Wide_Left",

    // Right eye
    "Animoji_Eye_Blink_Right",
    "Animoji_Eye_Look_Down_Right",
    "Animoji_Eye_Look_In_Right",
    "Animoji_Eye_Look_Out_Right",
    "Animoji_Eye_Look_Up_Right",
    "Animoji_Eye_Squint_Right",
    "Animoji_Eye_Wide_Right",

    // Jaw
    "Animoji_Jaw_Forward",
    "Animoji_Jaw_Left",
    "Animoji_Jaw_Right",
    "Animoji_Jaw_Open",

    // Mouth
    "Animoji_Mouth_Funnel",
    "Animoji_Mouth_Pucker",
    "Animoji_Mouth_Left",
    "Animoji_Mouth_Right",
    "Animoji_Mouth_Smile_Left",
    "Animoji_Mouth_Smile_Right",
    "Animoji_Mouth_Frown_Left",
    "Animoji_Mouth_Frown_Right",
    "Animoji_Mouth_Dimple_Left",
    "Animoji_Mouth_Dimple_Right",
    "Animoji_Mouth_Stretch_Left",
    "Animoji_Mouth_Stretch_Right",
    "Animoji_Mouth_Roll_Lower",
    "Animoji_Mouth_Roll_Upper",
    "Animoji_Mouth_Shrug_Lower",
    "Animoji_Mouth_Shrug_Upper",
    "Animoji_Mouth_Upper_Up",
    "Animoji_Mouth_Lower_Down",
    "Animoji_Mouth_Lower_Out",

    // Eyebrow
    "Animoji_Brow_Down_Left",
    "Animoji_Brow_Down_Right",
    "Animoji_Brow_Inner_Up",
    "Animoji_Brow_Outer_Up_Left",
    "Animoji_Brow_Outer_Up_Right",

    // Nose and cheek
    "Animoji_Cheek_Puff",
    "Animoji_Cheek_Squint_Left",
    "Animoji_Cheek_Squint_Right",
    "Animoji_Frown_Nose_Mouth_Up",

    // Tongue
    "Animoji_Tongue_In",
    "Animoji_Tongue_Out_Slight",
    "Animoji_Tongue_Left",
    "Animoji_Tongue_Right",
    "Animoji_Tongue_Up",
    "Animoji_Tongue_Down",
    "Animoji_Tongue_Left_Up",
    "Animoji_Tongue_Left_Down",
    "Animoji_Tongue_Right_Up",
    "Animoji_Tongue_Right_Down",

    // Left eyeball
    "Animoji_Left_Eyeball_Left",
    "Animoji_Left_Eyeball_Right",
    "Animoji_Left_Eyeball_Up",
    "Animoji_Left_Eyeball_Down",

    // Right eyeball
    "Animoji_Right_Eyeball_Left",
    "Animoji_Right_Eyeball_Right",
    "Animoji_Right_Eyeball_Up",
    "Animoji_Right_Eyeball_Down",
  };

  private List<Integer> mAddedFaces = new ArrayList<>();
  private List<Integer> mUpdatedFaces = new ArrayList<>();
  private List<Integer> mRemovedFaces = new ArrayList<>();
  /**
   * Holds every face that has been added and not yet removed, keyed by its ref. Its containsValue
   * check decides whether a tracked face is new or an update.
   */
  private HashMap<Integer, ARFace> mfacesMap = new HashMap<Integer, ARFace>();

  /**
   * Packed inside update, before the removed refs are recycled, because packing looks each face up
   * by its ref.
   */
  private float[] mRemovedFacesInfo = null;

  /**
   * While true, the info getters reflect each face position across the camera plane and flip the
   * sign of two rotation components.
   */
  private boolean isMirror = true;

  public AREngineFeatureFaceTracking(CocosAREngineLib lib) {
    super(lib);
  }

  @Override
  public void update() {
    mAddedFaces.clear();
    mUpdatedFaces.clear();
    mRemovedFaces.clear();
    mRemovedFacesInfo = null;

    // iterate the updated faces
    Collection<ARFace> faces = mLib.getFrame().getUpdatedTrackables(ARFace.class);
    for (ARFace face : faces) {
      if (face.getTrackingState() == ARTrackable.TrackingState.TRACKING) {
        if (mfacesMap.containsValue(face)) {
          // update
          int ref = mLib.getTrackableRef(face);
          mUpdatedFaces.add(ref);
        } else {
          // add
          int ref = mLib.addTrackableRef(face);
          mfacesMap.put(ref, face);
          mAddedFaces.add(ref);
        }
      } else if (mfacesMap.containsValue(face)) {
        // remove
        int ref = mLib.getTrackableRef(face);
        mRemovedFaces.add(ref);
      }
    }

    // This must run before the loop below, which drops these faces from the map and recycles their
    // refs.
    mRemovedFacesInfo = getFacesInfoFromList(mRemovedFaces);
    for (int ref : mRemovedFaces) {
      mfacesMap.remove(ref);
      mLib.recycleTrackableRef(ref);
    }
  }

  @Override
  public float[] getAddedFacesInfo() {
    return getFacesInfoFromList(mAddedFaces);
  }

  @Override
  public float[] getUpdatedFacesInfo() {
    return getFacesInfoFromList(mUpdatedFaces);
  }

  @Override
  public float[] getRemovedFacesInfo() {
    return mRemovedFacesInfo;
  }

  public float[] getMeshVerticesOf(int faceID) {
    return null;
  }
  public float[] getMeshNormalsOf(int faceID) {
    return null;
  }
  public float[] getMeshTexCoordsOf(int faceID) {
    return null;
  }
  public float[] getMeshIndicesOf(int faceID) {
    return null;
  }

  @Override
  public float[] getBlendShapesOf(int faceID) {
    // An id that is not in the map, such as a face that has already been removed, yields null
    // rather than an empty array.
    ARFace face = mfacesMap.get(faceID);
    if ( face == null )
      return null;

    ARFaceBlendShapes faceBlendShapes = face.getFaceBlendShapes();
    String[] blendShapeTypes = faceBlendShapes.getBlendShapeType();
    FloatBuffer values = faceBlendShapes.getBlendShapeData();

    ArrayList<Float> list = new ArrayList<>();
    // Emits one (index, weight) pair for each recognised shape, so the result is twice as long as
    // the number of matches. For example, an engine entry "Animoji_Jaw_Open" with weight 0.4
    // becomes 17, 0.4.
    for (int i = 0; i < blendShapeTypes.length; ++i) {
      String type = blendShapeTypes[i];
      int index = Arrays.asList(BLEND_SHAPE_TYPE).indexOf(type);
      if (index >= 0) {
        list.add((float)index);
        list.add(values.get(i));
      }
    }
    float[] ret = new float[list.size()];
    int i = 0;
    for (Float f : list) {
      ret[i++] = f;
    }

    return ret;
  }

  private float[] getFacesInfoFromList(List<Integer> faces) {
    // Each face takes FACE_INFOS_SIZE (8) floats: its ref, then seven slots filled starting with
    // copyPoseToArray. Two faces give a 16-float array, and an empty list gives an empty array.
    float[] arr = new float[faces.size() * FACE_INFOS_SIZE];
    int idx = 0;
    for (int faceRef : faces) {
      ARFace face = (ARFace)mLib.getTrackable(faceRef);
      ARPose pose = face.getPose();
      arr[idx++] = faceRef;
      CocosAREngineLib.copyPoseToArray(pose, arr, idx);

      // mirror the pose across the plane through the camera perpendicular to its x axis
      if (isMirror) {
        float[] cameraTrans = mLib.getCameraPose();
        ARPose cameraPose = mLib.getCameraOrientedPose();
        // The camera's x axis comes from transforming the unit x vector with the camera's oriented
        // pose. This axis serves as the normal of the mirror plane.
        float[] arrNormal = cameraPose.transformPoint(new float[]{1, 0, 0});

        Vector3 camera = new Vector3(cameraTrans[0], cameraTrans[1], cameraTrans[2]);
        int tx = idx;
        int ty = idx + 1;
        int tz = idx + 2;
        Vector3 t = new Vector3(arr[tx], arr[ty], arr[tz]);
        // The face's offset from the camera is projected onto that axis, doubled and subtracted
        // from the position. With the camera at the origin and the axis (1, 0, 0), a face at (0.3,
        // 0, -1) moves to (-0.3, 0, -1).
        Vector3 AT = t.subtract(camera);
        AT = AT.project(new Vector3(arrNormal[0], arrNormal[1], arrNormal[2]));
        AT = AT.multiply(2.0f);
        t = t.subtract(AT);

        arr[tx] = t.getX().floatValue();
        arr[ty] = t.getY().floatValue();
        arr[tz] = t.getZ().floatValue();

        // Offsets 4 and 5 follow the translation at offsets 0 to 2 and offset 3. Only these two
        // change sign; offsets 3 and 6 keep theirs.
        int rx = idx + 4;
        int rz = idx + 5;
        arr[rx] = -arr[rx];
        arr[rz] = -arr[rz];
      }

      // Writing the ref already advanced idx by one, so adding seven lands on the start of the
      // next face's 8-float record.
      idx += (FACE_INFOS_SIZE - 1);
    }

    return arr;
  }

  private int mapBlendShapeType() {
    return 0;
  }
}
