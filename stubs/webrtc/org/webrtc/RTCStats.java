/* Stand-in for WebRTC's Android API (called members only): one stats entry and its values. */
package org.webrtc;

import java.util.Map;

public class RTCStats {
  private final String type, id;
  private final Map<String, Object> members;

  RTCStats(String type, String id, Map<String, Object> members) {
    this.type = type;
    this.id = id;
    this.members = members;
  }

  public String getType() { return type; }
  public String getId() { return id; }
  public Map<String, Object> getMembers() { return members; }
  @Override public String toString() { return type + " " + id + " " + members; }
}
