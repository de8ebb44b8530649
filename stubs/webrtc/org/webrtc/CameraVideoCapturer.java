/*
 * Stand-in for WebRTC's Android API (called members only): a camera capturer with no frames. It
 * records whether it is capturing and tells its observer when capture starts and stops.
 */
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer {
  public interface CameraEventsHandler {}

  private CapturerObserver observer;
  private boolean capturing, disposed;

  CameraVideoCapturer() {}

  public synchronized void initialize(SurfaceTextureHelper helper, Context context,
      CapturerObserver observer) {
    this.observer = observer;
  }

  public synchronized void startCapture(int width, int height, int framerate) {
    if (observer == null || disposed) throw new IllegalStateException("Not initialized");
    if (capturing) return;
    capturing = true;
    observer.onCapturerStarted(true);
  }

  public synchronized void stopCapture() throws InterruptedException { stop(); }
  public synchronized void dispose() { stop(); disposed = true; }
  public synchronized boolean isCapturing() { return capturing; }

  private void stop() {
    if (!capturing) return;
    capturing = false;
    observer.onCapturerStopped();
  }
}
