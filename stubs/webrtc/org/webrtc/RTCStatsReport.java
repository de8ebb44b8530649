/* Stand-in for WebRTC's Android API (called members only): a connection's stats by id. */
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final Map<String, RTCStats> stats;

  RTCStatsReport(Map<String, RTCStats> stats) { this.stats = stats; }

  public Map<String, RTCStats> getStatsMap() { return stats; }
  @Override public String toString() { return stats.values().toString(); }
}
