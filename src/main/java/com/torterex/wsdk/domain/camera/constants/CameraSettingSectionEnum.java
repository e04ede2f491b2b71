/*
 * Normalizes a camera setting section key: eight recognized group names pass through unchanged,
 * and every other string becomes UNKNOWN.
 */
package com.torterex.wsdk.domain.camera.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CameraSettingSectionEnum {

  /**
   * SOURCE retention drops this marker at compile time, so reflection cannot see it.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Value {
  }

  @Value
  public static String lookupSection(String sectionKey) {
    // Matching is exact and case-sensitive, so a lowercase key yields UNKNOWN; a null key throws
    // NullPointerException.
    switch (sectionKey) {
      case "GPCAMERA_GROUP_VIDEO":
        return "GPCAMERA_GROUP_VIDEO";
      case "GPCAMERA_GROUP_PHOTO":
        return "GPCAMERA_GROUP_PHOTO";
      case "GPCAMERA_GROUP_MULTI_SHOT":
        return "GPCAMERA_GROUP_MULTI_SHOT";
      case "GPCAMERA_GROUP_SETUP":
        return "GPCAMERA_GROUP_SETUP";
      case "GPCAMERA_GROUP_DELETE_ID":
        return "GPCAMERA_GROUP_DELETE_ID";
      case "GPCAMERA_GROUP_CAMERA_INFO":
        return "GPCAMERA_GROUP_CAMERA_INFO";
      case "GPCAMERA_GROUP_WIRELESS_CONTROLS":
        return "GPCAMERA_GROUP_WIRELESS_CONTROLS";
      case "GPCAMERA_GROUP_CAMERA_STATUS":
        return "GPCAMERA_GROUP_CAMERA_STATUS";
      default:
        return "UNKNOWN";
    }
  }
}
