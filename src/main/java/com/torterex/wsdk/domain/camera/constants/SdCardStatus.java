/*
 * Maps integer SD card status codes to named states, falling back to Unknown.
 */
package com.torterex.wsdk.domain.camera.constants;

public enum SdCardStatus {
  Unknown(-1),
  OK(0),
  Full(1),
  Missing(2),
  Error(3),
  Busy(4);

  private final int value;

  SdCardStatus(int value) {
    this.value = value;
  }

  int getValue() {
    return value;
  }

  /**
   * Scans all constants in order; an unlisted code such as 7 returns Unknown.
   */
  public static SdCardStatus fromValue(int value) {
    for (SdCardStatus s : SdCardStatus.values()) {
      if (s.getValue() == value) {
        return s;
      }
    }
    return SdCardStatus.Unknown;
  }

}
