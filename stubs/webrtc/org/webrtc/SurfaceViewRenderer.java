/*
 * Stand-in for WebRTC's Android API (called members only): a video view with no GL. Tracks carry
 * no media, so no frame arrives and nothing is drawn.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) { super(context); }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}
  public void setMirror(boolean mirror) {}
  public void setEnableHardwareScaler(boolean enabled) {}
  public void release() {}
  @Override public void onFrame(VideoFrame frame) {}
}
