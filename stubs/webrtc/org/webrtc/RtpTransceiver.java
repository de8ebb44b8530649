/* Stand-in for WebRTC's Android API (called members only): onTrack's transceiver. */
package org.webrtc;

public class RtpTransceiver {
  private final RtpReceiver receiver;

  RtpTransceiver(RtpReceiver receiver) { this.receiver = receiver; }

  public RtpReceiver getReceiver() { return receiver; }
}
