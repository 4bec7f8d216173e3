/*
 * Static helpers for camera setup that read per-camera and per-call settings from SessionManager's
 * store, falling back to device checks on Build fields when a key is unset. Tap-to-focus goes
 * through setFocusAndMeteringAreas, which calls buildFocusAreas and computeMeteringArea to turn a
 * view point into Camera.Area rectangles. The video size helpers turn profile numbers, string keys
 * and width steps into width/height pairs. getCameraIds orders camera2 ids with back cameras
 * before front ones. The only shared state is the logger and the lookup tables filled once in the
 * static block.
 */
package org.norlevan.ngn.media.camera;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.util.AndroidException;
import android.util.SparseIntArray;
import android.view.Surface;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.ConnectionUtils.ConnectionType;
import org.norlevan.ngn.utils.ConfigDefaults;
import org.webrtc.MediaCodecVideoEncoder;

import common.Logger;
import app.engine.SessionManager;

public abstract class CameraUtils {
  private static final Logger logger = Logger.create(CameraUtils.class.getSimpleName());

  /**
   * Parallel to supportedHeights: the same index gives one width/height pair (index 2 is 640x480),
   * and getAdjacentVideoSize depends on both arrays keeping the same length and order.
   */
  private static final int[] supportedWidths = {176, 352, 640, 1280, 1920, 3840};

  private static final int[] supportedHeights = {144, 288, 480, 720, 1080, 2160};

  /**
   * Keyed by Surface.ROTATION_* constants with degree values; both maps are filled once in the
   * static block below.
   */
  private static final SparseIntArray displayToSensorRotation = new SparseIntArray();

  private static final SparseIntArray sensorToDisplayRotation = new SparseIntArray();

  static {
    displayToSensorRotation.append(Surface.ROTATION_0, 90);
    displayToSensorRotation.append(Surface.ROTATION_90, 0);
    displayToSensorRotation.append(Surface.ROTATION_180, 270);
    displayToSensorRotation.append(Surface.ROTATION_270, 180);

    sensorToDisplayRotation.append(Surface.ROTATION_0, 270);
    sensorToDisplayRotation.append(Surface.ROTATION_90, 180);
    sensorToDisplayRotation.append(Surface.ROTATION_180, 90);
    sensorToDisplayRotation.append(Surface.ROTATION_270, 0);
  }

  /**
   * isCameraMirrored reads this only for a back camera with no stored mirror setting, so back
   * cameras default to unmirrored.
   */
  public static boolean isBackMirrorDefault() {
    return false;
  }

  // Front camera is mirrored by default except on the listed glasses devices
  public static boolean isMirroredDevice() {
    // A null Build.DEVICE counts as not the excluded device, so only the brand and model checks
    // decide in that case.
    return !(Build.BRAND.toLowerCase().contains("colinktech")
        || Build.BRAND.toLowerCase().contains("rokid")
        || Build.MODEL.toLowerCase().contains("cyclops")
        || Build.MODEL.toLowerCase().contains("crown"))
        && (Build.DEVICE == null || !Build.DEVICE.equalsIgnoreCase("embt4"));
  }

  /**
   * Changes the given params in place and returns the same object: it sets focus and metering
   * areas from a tap in a viewWidth x viewHeight view, using as many areas as the hardware
   * reports, then sets auto focus mode.
   */
  public static Camera.Parameters setFocusAndMeteringAreas(
      Camera.Parameters params,
      int sensorRotation,
      PointF point,
      int viewWidth,
      int viewHeight
  ) {
    PointF p = new PointF(point.x, point.y);
    List areas = buildFocusAreas((double) p.x, (double) p.y, viewWidth, viewHeight, sensorRotation);
    // A subList view holding only the focus area (weight 1000), used when the hardware accepts a
    // single area.
    List area1 = areas.subList(0, 1);
    int maxFocusAreas = params.getMaxNumFocusAreas();
    int maxMeteringAreas = params.getMaxNumMeteringAreas();
    AppLog.log("Camera1Session calculateCameraFocusParam maxAF = " + maxFocusAreas + " maxAE = " + maxMeteringAreas + ", vW=" + viewWidth + ", vH=" + viewHeight);

    Iterator iterator = area1.iterator();
    Camera.Area area;

    while (iterator.hasNext()) {
      area = (Camera.Area) iterator.next();
      AppLog.log("Camera1Session AREA1 top=" + area.rect.top + ", left=" + area.rect.left + ", right=" + area.rect.right + ", bottom=" + area.rect.bottom + ", width=" + area.rect.width() + ", height=" + area.rect.height());
    }

    iterator = areas.iterator();

    while (iterator.hasNext()) {
      area = (Camera.Area) iterator.next();
      AppLog.log("Camera1Session AREA2 top=" + area.rect.top + ", left=" + area.rect.left + ", right=" + area.rect.right + ", bottom=" + area.rect.bottom + ", width=" + area.rect.width() + ", height=" + area.rect.height());
    }

    // A maximum of 0 means the hardware takes no areas, so nothing is set; above 1, both the
    // 150-wide focus area and the 300-wide metering area are passed.
    if (maxFocusAreas > 0) {
      params.setFocusAreas(maxFocusAreas > 1 ? areas : area1);
    }

    if (maxMeteringAreas > 0) {
      params.setMeteringAreas(maxMeteringAreas > 1 ? areas : area1);
    }

    // Auto focus is set even when neither area list was applied.
    params.setFocusMode("auto");
    return params;
  }

  /**
   * Absolute tolerance of 0.001, so 0.5 and 0.5009 match but 0.5 and 0.502 do not.
   */
  public static boolean isNearlyEqual(float a, float b) {
    double epsilon = 0.001;
    return Math.abs(a - b) < epsilon;
  }

  /**
   * Each edge is clamped to -1000..1000 separately, so near a border the rect shrinks instead of
   * shifting; focusX 980 with size 150 gives left 905 and right 1000. The int cast truncates
   * toward zero.
   */
  private static Rect computeMeteringArea(double focusX, double focusY, double areaSize) {
    int top = (int) Math.max(focusY - (areaSize / (double) 2), (double) -1000);
    int bottom = (int) Math.min(focusY + (areaSize / (double) 2), (double) 1000);
    int left = (int) Math.max(focusX - (areaSize / (double) 2), (double) -1000);
    int right = (int) Math.min(focusX + (areaSize / (double) 2), (double) 1000);
    logger.log("focus:", "computeMeteringArea:", "top:", top, "left:", left, "bottom:", bottom, "right:", right);
    return new Rect(left, top, right, bottom);
  }

  // Maps a tap in view coordinates to the camera's -1000..1000 area space, rotated to the sensor
  private static List buildFocusAreas(double xTap, double yTap, int previewWidth, int previewHeight, int sensorRotation) {
    int sensorToDisplay = sensorRotation;
    // The view point is rotated by minus sensorRotation degrees to reach sensor space.
    int displayToSensor = -sensorRotation;
    double focusSize = (double) 150;
    double focusSizeMetering = (double) 300;
    double x = xTap;
    double y = yTap;
    double pW = (double) previewWidth;
    double pH = (double) previewHeight;
    // Maps 0..width to -1000..1000. The view centre always becomes (0,0) whatever the rotation,
    // giving a focus rect of -75..75 and a metering rect of -150..150.
    double viewClickX = x / pW * (double) 2000 + (double) -1000;
    double viewClickY = y / pH * (double) 2000 + (double) -1000;
    double radDisplayToSensor = (double) displayToSensor * Math.PI / (double) 180;
    // Standard 2D rotation. A tap at the top-left corner with sensorRotation 90 gives view
    // (-1000,-1000) and sensor (-1000,1000), up to floating-point error, so the focus rect is left
    // -1000, top 925, right -925, bottom 1000.
    double sensorClickX = Math.cos(radDisplayToSensor) * viewClickX - Math.sin(radDisplayToSensor) * viewClickY;
    double sensorClickY = Math.sin(radDisplayToSensor) * viewClickX + Math.cos(radDisplayToSensor) * viewClickY;
    logger.log("focus:", "viewClickX:", viewClickX, "viewClickY:", viewClickY, "displayToSensor:", displayToSensor, "sensorToDisplay:", sensorToDisplay, "viewWidth:", previewWidth, "viewHeight:", previewHeight);
    logger.log("focus:", "sensorClickX:", sensorClickX, "sensorClickY:", sensorClickY, "sensorToDisplay:", sensorToDisplay);
    Rect focusRect = computeMeteringArea(sensorClickX, sensorClickY, focusSize);
    Rect meteringRect = computeMeteringArea(sensorClickX, sensorClickY, focusSizeMetering);
    // Order matters: index 0 must stay the focus area, because setFocusAndMeteringAreas slices it
    // out when only one area is allowed.
    List areas = new ArrayList(2);
    areas.add(new Camera.Area(focusRect, 1000));
    areas.add(new Camera.Area(meteringRect, 100));
    return areas;
  }

  /**
   * Returns 1 unless one of the three device checks matches, in which case it returns 0.
   */
  public static int getMaxCameraCount() {
    return !NgnApplication.isNibiru() && !Build.MODEL.toLowerCase().contains("crown") && !Build.BRAND.toLowerCase().contains("moziware") ? 1 : 0;
  }

  /**
   * Finds size in supportedWidths, moves step entries along and returns that width/height pair:
   * (640, 1) gives {1280, 720} and (640, -2) gives {176, 144}. A target past either end yields
   * null, and a width not in the table throws InvalidParameterException.
   */
  public static int[] getAdjacentVideoSize(int size, int step) {
    for (int i = 0; i < supportedWidths.length; i++) {
      if (supportedWidths[i] == size) {
        int targetingIndex = i + step;
        return targetingIndex >= 0 && targetingIndex < supportedWidths.length ?
            new int[]{supportedWidths[targetingIndex], supportedHeights[targetingIndex]}
            : null;
      }
    }

    throw new InvalidParameterException("Sorry we can not match your WIDTH with supported size array! Param = " + size + ", " + step);
  }

  /**
   * A stored orientation other than -1 wins. Otherwise a chain of Build checks picks a fixed value
   * per device family, and several branches return -1 for one of the two cameras.
   */
  public static int getCameraOrientation(boolean isFrontCamera) {
    String KEY = isFrontCamera ? "QOS_FRONT_CAMERA_ORIENTATION" : "QOS_BACK_CAMERA_ORIENTATION";
    int orientation = SessionManager.getInstance().getStore().getInt(KEY, -1);
    if (orientation == -1) {
      if (!Build.MODEL.toLowerCase().equals("p500") && !Build.MANUFACTURER.equalsIgnoreCase("vuzix")) {
        if (Build.MANUFACTURER.equalsIgnoreCase("QUALCOMM") && Build.BRAND.equalsIgnoreCase("Android") && Build.DEVICE.equalsIgnoreCase("TM68")) {
          return isFrontCamera ? -1 : 270;
        } else if (Build.MANUFACTURER.equalsIgnoreCase("QUALCOMM") && Build.MODEL.equalsIgnoreCase("MVA100")) {
          return 0;
        } else if (!Build.BRAND.toLowerCase().contains("colinktech") && !Build.BRAND.toLowerCase().contains("rokid") && !Build.MODEL.toLowerCase().contains("cyclops") && !Build.MODEL.toLowerCase().contains("crown")) {
          // orientation is still -1 here, so a device matching none of the checks gets -1 back.
          return !Build.MODEL.toLowerCase().contains("mzw100g") && !Build.BRAND.toLowerCase().contains("moziware") ? (Build.MODEL.toLowerCase().contains("dreamglass") ? 0 : (Build.MODEL.toLowerCase().contains("wms1019") ? (isFrontCamera ? -1 : 180) : orientation)) : (isFrontCamera ? 0 : -1);
        } else {
          return 0;
        }
      } else {
        return isFrontCamera ? -1 : 0;
      }
    } else {
      return orientation;
    }
  }

  /**
   * A stored nonzero FPS wins. With 0 the default is 30, and 15 only when every build, chip and
   * model check is false and the last device check is true.
   */
  public static int getCameraFps() {
    int qos_fps = SessionManager.getInstance().getStore().getInt("QOS_CAMERA_FPS", 0);
    return qos_fps == 0 ? (NgnProject.isSgBuild || MediaCodecVideoEncoder.isMediatekChip() || Build.MODEL.toLowerCase().equals("p500") || MediaCodecVideoEncoder.isIntelChip() || !NgnApplication.isSony() ? 30 : 15) : qos_fps;
  }

  /**
   * Keeps camera2 ids whose capabilities include 0 (BACKWARD_COMPATIBLE), split by lens facing.
   * With both facings present the result is exactly [first back, first front]; otherwise every
   * kept id is returned, back ones first. An AndroidException, such as CameraAccessException,
   * yields an empty array.
   */
  public static String[] getCameraIds() {
    CameraManager manager = (CameraManager) NgnApplication.getContext().getSystemService("camera");
    ArrayList frontList = new ArrayList();
    ArrayList backList = new ArrayList();
    String[] result = new String[0];

    try {
      String[] ids = manager.getCameraIdList();
      int count = ids.length;

      for (int index = 0; index < count; ++index) {
        String id = ids[index];
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities != null && ArraysKt.contains(capabilities, 0)) {
          Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
          // Any facing other than front, external included, lands in the back list.
          if (facing == CameraMetadata.LENS_FACING_FRONT) {
            frontList.add(id);
          } else {
            backList.add(id);
          }
        }
      }
    } catch (AndroidException e) {
      result = new String[0];
      return result;
    }

    if (frontList.size() > 0 && backList.size() > 0) {
      result = new String[]{(String) backList.get(0), (String) frontList.get(0)};
    } else {
      backList.addAll(frontList);
      result = (String[]) backList.toArray(new String[backList.size()]);
    }
    return result;
  }

  /**
   * Maps a size key to {width, height}. "hd"/"720" and "fhd"/"1080" are aliases, and any other
   * key, null included, reaches the throw.
   */
  public static int[] getVideoSizeForKey(String key) {
    if ("qcif".equals(key)) {
      return new int[]{VideoGraphicSize.QCIF.width, VideoGraphicSize.QCIF.height};
    } else if ("cif".equals(key)) {
      return new int[]{VideoGraphicSize.CIF.width, VideoGraphicSize.CIF.height};
    } else if ("vga".equals(key)) {
      return new int[]{VideoGraphicSize.VGA.width, VideoGraphicSize.VGA.height};
    } else if ("hd".equals(key) || "720".equals(key)) {
      return new int[]{VideoGraphicSize.HD.width, VideoGraphicSize.HD.height};
    } else if ("fhd".equals(key) || "1080".equals(key)) {
      return new int[]{VideoGraphicSize.FULLHD.width, VideoGraphicSize.FULLHD.height};
    } else if ("2k".equals(key)) {
      return new int[]{VideoGraphicSize.V2K.width, VideoGraphicSize.V2K.height};
    } else if ("4k".equals(key)) {
      return new int[]{VideoGraphicSize.V4K.width, VideoGraphicSize.V4K.height};
    } else if ("8k".equals(key)) {
      return new int[]{VideoGraphicSize.V8K.width, VideoGraphicSize.V8K.height};
    } else {
      throw new InvalidParameterException("Invalid video size key! Param = " + key);
    }
  }

  /**
   * Reads the stored profile for P2P or meeting calls, with the ConfigDefaults value as the
   * default, and maps it to a width/height pair. Profiles 1 to 7 are fixed sizes, any other
   * nonzero value gives {0, 0}, and 0 picks a size automatically.
   */
  public static int[] getVideoResolution(boolean isP2p) {
    int profileDefault = isP2p ? ConfigDefaults.DEFAULT_P2P : ConfigDefaults.DEFAULT_MEETING;
    String KEY = isP2p ? "QOS_VIDEOSIZE_P2P" : "QOS_VIDEOSIZE_MEETING";
    int profile = SessionManager.getInstance().getStore().getInt(KEY, profileDefault);

    int width;
    int height;
    // Automatic profile: with neither annotation flag set, CIF is returned at once; otherwise the
    // size follows the connection type.
    if (profile == 0) {
      boolean hasAnnotation = SessionManager.hasAnnotation();
      boolean annotationByComment = SessionManager.isAnnotationByComment();
      width = !hasAnnotation && !annotationByComment ? VideoGraphicSize.CIF.width : 0;
      height = !hasAnnotation && !annotationByComment ? VideoGraphicSize.CIF.height : 0;
      if (width != 0 || height != 0) {
        return new int[]{width, height};
      }

      ConnectionType connectionType = NgnApplication.getConnectionType();
      // Only Wifi or Wimax in a P2P call reaches HD. Profile 0 with annotation on, Wifi and P2P
      // gives {1280, 720}, while 4G, an unknown connection or a meeting gives {640, 480}.
      if (connectionType != null) {
        if (connectionType != ConnectionType.Wifi && connectionType != ConnectionType.Wimax) {
          if (connectionType == ConnectionType.Mobile4G) {
            width = VideoGraphicSize.VGA.width;
            height = VideoGraphicSize.VGA.height;
          } else {
            width = VideoGraphicSize.VGA.width;
            height = VideoGraphicSize.VGA.height;
          }
        } else if (isP2p) {
          width = VideoGraphicSize.HD.width;
          height = VideoGraphicSize.HD.height;
        } else {
          width = VideoGraphicSize.VGA.width;
          height = VideoGraphicSize.VGA.height;
        }
      } else {
        width = VideoGraphicSize.VGA.width;
        height = VideoGraphicSize.VGA.height;
      }
    } else if (profile == 1) {
      width = VideoGraphicSize.QCIF.width;
      height = VideoGraphicSize.QCIF.height;
    } else if (profile == 2) {
      width = VideoGraphicSize.CIF.width;
      height = VideoGraphicSize.CIF.height;
    } else if (profile == 3) {
      width = VideoGraphicSize.VGA.width;
      height = VideoGraphicSize.VGA.height;
    } else if (profile == 4) {
      width = VideoGraphicSize.HD.width;
      height = VideoGraphicSize.HD.height;
    } else if (profile == 5) {
      width = VideoGraphicSize.FULLHD.width;
      height = VideoGraphicSize.FULLHD.height;
    } else if (profile == 6) {
      width = VideoGraphicSize.V4K.width;
      height = VideoGraphicSize.V4K.height;
    } else if (profile == 7) {
      width = VideoGraphicSize.V8K.width;
      height = VideoGraphicSize.V8K.height;
    } else {
      width = 0;
      height = 0;
    }

    return new int[]{width, height};
  }

  /**
   * True only when the stored flag is exactly 1; unset (-1) or any other value means not flipped.
   */
  public static boolean isCameraFlipped(boolean isFrontCamera) {
    String FLIP_KEY = isFrontCamera ? "QOS_FRONT_CAMERA_FLIP" : "QOS_BACK_CAMERA_FLIP";
    int flip = SessionManager.getInstance().getStore().getInt(FLIP_KEY, -1);
    return flip != -1 ? flip == 1 : false;
  }

  /**
   * An unset value uses the device defaults above. A stored 1 means mirrored, and any other stored
   * value, 0 included, means not mirrored.
   */
  public static boolean isCameraMirrored(boolean isFrontCamera) {
    String MIRROR_KEY = isFrontCamera ? "QOS_FRONT_CAMERA_MIRROR" : "QOS_BACK_CAMERA_MIRROR";
    int mirror = SessionManager.getInstance().getStore().getInt(MIRROR_KEY, -1);
    if (mirror == -1) {
      if (isFrontCamera && isMirroredDevice()) {
        return true;
      }

      if (!isFrontCamera && isBackMirrorDefault()) {
        return true;
      }
    }

    return mirror == 1;
  }

  /**
   * Named resolutions used by the size helpers; NotAcceptable (0x0) marks a size with no match.
   */
  public enum VideoGraphicSize {
    NotAcceptable(0, 0),
    QCIF(176, 144),
    QVGA(320, 240),
    CIF(352, 288),
    VGA(640, 480),
    HD(1280, 720),
    FULLHD(1920, 1080),
    V2K(2048, 1080),
    V4K(3840, 2160),
    V8K(7680, 4320);

    public final int width;
    public final int height;

    VideoGraphicSize(int w, int h) {
      this.width = w;
      this.height = h;
    }

    /**
     * QCIF matches on width alone, so create(176, 100) gives QCIF. Every other size needs an exact
     * width and height: (352, 288) gives CIF and (640, 360) gives NotAcceptable.
     */
    public static VideoGraphicSize create(int w, int h) {
      return w == QCIF.width ? QCIF
          : (w == QVGA.width && h == QVGA.height ? QVGA
          : (w == CIF.width && h == CIF.height ? CIF
          : (w == VGA.width && h == VGA.height ? VGA
          : (w == HD.width && h == HD.height ? HD
          : (w == FULLHD.width && h == FULLHD.height ? FULLHD
          : (w == V2K.width && h == V2K.height ? V2K
          : (w == V4K.width && h == V4K.height ? V4K
          : (w == V8K.width && h == V8K.height ? V8K
          : NotAcceptable))))))));
    }
  }
}
