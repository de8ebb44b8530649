/* Stand-in for WebRTC's Android API (called members only): nothing is decoded (no media). */
package org.webrtc;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
