/* Stand-in for WebRTC's Android API (called members only): fake "front" and "back" cameras. */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
  public Camera2Enumerator(Context context) {}

  @Override public String[] getDeviceNames() { return new String[] {"front", "back"}; }
  @Override public boolean isFrontFacing(String deviceName) { return "front".equals(deviceName); }
  @Override public boolean isBackFacing(String deviceName) { return "back".equals(deviceName); }

  /** Null for an unknown camera. */
  @Override public CameraVideoCapturer createCapturer(String deviceName,
      CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return isFrontFacing(deviceName) || isBackFacing(deviceName) ? new CameraVideoCapturer() : null;
  }
}
