/* Stand-in for WebRTC's Android API (called members only): a remote stream id and its track. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();
  public final List<VideoTrack> videoTracks = new ArrayList<>();
  private final String id;

  MediaStream(String id, MediaStreamTrack track) {
    this.id = id;
    if (track instanceof VideoTrack) videoTracks.add((VideoTrack) track);
    else audioTracks.add((AudioTrack) track);
  }

  public String getId() { return id; }
}
