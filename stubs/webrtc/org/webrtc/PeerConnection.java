/*
 * Stand-in for WebRTC's Android API (called members only): connects only to another one in this
 * process. Its SDP carries its id (a=x-peer:<id>), which a registry of open connections maps back.
 * When two connections each hold a local and a remote description of opposite kinds, each remote
 * naming the other, both connect: channels pair and open, and each side gets the other's tracks,
 * without media. Closing one leaves the other DISCONNECTED. Callbacks run on the factory's thread.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.webrtc.SessionDescription.Type;

public class PeerConnection {
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum IceConnectionState {
    NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
  }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
  public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

  public static class IceServer {
    public final List<String> urls;
    public final String username, password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) { return new Builder(urls); }

    public static class Builder {
      private final List<String> urls;
      private String username = "", password = "";

      private Builder(List<String> urls) { this.urls = new ArrayList<>(urls); }

      public Builder setUsername(String username) { this.username = username; return this; }
      public Builder setPassword(String password) { this.password = password; return this; }
      public IceServer createIceServer() { return new IceServer(urls, username, password); }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    default void onConnectionChange(PeerConnectionState newState) {}
    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    default void onTrack(RtpTransceiver transceiver) {}
  }

  /** Guards the state of every stand-in peer connection and data channel. */
  static final Object LOCK = new Object();
  private static final Map<String, PeerConnection> OPEN = new HashMap<>();
  private static int ports = 50000;

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private final boolean relay;
  private final String id = UUID.randomUUID().toString();
  private final long session = UUID.randomUUID().getMostSignificantBits() >>> 1;
  private final int port;
  private final List<DataChannel> channels = new ArrayList<>();
  private final Map<MediaStreamTrack, List<String>> senders = new LinkedHashMap<>();
  /** The peer's tracks already announced here, each with the remote track made for it. */
  private final Map<MediaStreamTrack, MediaStreamTrack> received = new LinkedHashMap<>();
  private final List<IceCandidate> candidates = new ArrayList<>();
  private String ufrag, password, gathered, remoteId;
  private boolean closed;
  private int version;
  private SessionDescription local, remote;
  private PeerConnection peer;
  private SignalingState signaling = SignalingState.STABLE;
  private PeerConnectionState connection = PeerConnectionState.NEW;
  long bytesSent, bytesReceived;

  PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
    this.factory = factory;
    this.observer = observer;
    // Only iceTransportsType is read from the configuration: the ICE servers, SDP semantics and
    // bundle policy are ignored, whereas the library uses them to gather candidates and shape the
    // session.
    relay = configuration.iceTransportsType == IceTransportsType.RELAY;
    credentials();
    synchronized (LOCK) {
      port = ports++;
      OPEN.put(id, this);
    }
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    synchronized (LOCK) {
      if (closed) return null;
      DataChannel channel = new DataChannel(this, label, init.negotiated, init.id);
      channels.add(channel);
      if (peer != null) pairChannels(this, peer);
      return channel;
    }
  }

  /**
   * Returns nothing in this stub, whereas the library's addTrack returns an RtpSender for the
   * track.
   */
  public void addTrack(MediaStreamTrack track, List<String> streamIds) {
    synchronized (LOCK) {
      if (closed) throw new IllegalStateException("PeerConnection is closed");
      senders.put(track, new ArrayList<>(streamIds));
    }
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    create(sdpObserver, constraints, true);
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    create(sdpObserver, constraints, false);
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    apply(sdpObserver, description, true);
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    apply(sdpObserver, description, false);
  }

  /** Only records the candidate; there is no network to check it against. */
  public boolean addIceCandidate(IceCandidate candidate) {
    synchronized (LOCK) {
      if (closed || remote == null) return false;
      candidates.add(candidate);
      return true;
    }
  }

  public SignalingState signalingState() {
    synchronized (LOCK) { return signaling; }
  }

  public PeerConnectionState connectionState() {
    synchronized (LOCK) { return connection; }
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    RTCStatsReport report;
    synchronized (LOCK) { report = report(); }
    post(() -> callback.onStatsDelivered(report));
  }

  public void close() {
    synchronized (LOCK) {
      if (closed) return;
      closed = true;
      OPEN.remove(id);
      signaling = SignalingState.CLOSED;
      post(() -> observer.onSignalingChange(SignalingState.CLOSED));
      post(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
      connection(PeerConnectionState.CLOSED);
      for (DataChannel channel : channels) channel.shut();
      PeerConnection other = peer;
      peer = null;
      if (other != null && other.peer == this) {
        other.peer = null;
        other.post(() -> other.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED));
        other.connection(PeerConnectionState.DISCONNECTED);
      }
    }
  }

  /** Closes, then disposes the remote tracks this side was given. */
  public void dispose() {
    close();
    synchronized (LOCK) {
      for (MediaStreamTrack track : received.values()) {
        try { track.dispose(); } catch (IllegalStateException alreadyDisposed) {}
      }
      received.clear();
    }
  }

  void post(Runnable callback) { factory.post(callback); }

  private void create(SdpObserver sdpObserver, MediaConstraints constraints, boolean offer) {
    SessionDescription created = null;
    synchronized (LOCK) {
      if (!closed && (offer || signaling == SignalingState.HAVE_REMOTE_OFFER)) {
        if (offer && iceRestart(constraints)) credentials();
        created = new SessionDescription(offer ? Type.OFFER : Type.ANSWER, sdp(offer));
      }
    }
    SessionDescription description = created;
    post(() -> {
      if (description != null) sdpObserver.onCreateSuccess(description);
      else sdpObserver.onCreateFailure(offer ? "Closed" : "No remote offer to answer");
    });
  }

  private void apply(SdpObserver sdpObserver, SessionDescription description, boolean isLocal) {
    String error = null;
    synchronized (LOCK) {
      String owner = description == null ? null : attribute(description.description, "x-peer");
      String iceUfrag = owner == null ? null : attribute(description.description, "ice-ufrag");
      SignalingState next = description == null ? null : next(isLocal, description.type);
      if (closed) error = "PeerConnection is closed";
      else if (owner == null || iceUfrag == null || isLocal != owner.equals(id)) {
        error = "SDP is not from " + (isLocal ? "here" : "a peer");
      } else if (next == null) error = "Cannot set " + description.type + " in " + signaling;
      else {
        if (next != signaling) post(() -> observer.onSignalingChange(next));
        signaling = next;
        if (isLocal) {
          local = description;
          if (!iceUfrag.equals(gathered)) gather(gathered = iceUfrag);
        } else {
          remote = description;
          remoteId = owner;
        }
        connectIfReady();
      }
    }
    String failure = error;
    post(() -> {
      if (failure == null) sdpObserver.onSetSuccess();
      else sdpObserver.onSetFailure(failure);
    });
  }

  /** The offer/answer model; null where the description may not be set. */
  private SignalingState next(boolean isLocal, Type type) {
    if (type == Type.OFFER) {
      SignalingState offered =
          isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
      return signaling == SignalingState.STABLE || signaling == offered ? offered : null;
    }
    if (type == Type.ANSWER) {
      SignalingState answered =
          isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
      return signaling == answered ? SignalingState.STABLE : null;
    }
    return null;
  }

  private boolean ready() {
    return !closed && local != null && remote != null && local.type != remote.type;
  }

  /** Connects this and its peer once both are ready toward each other; caller holds the lock. */
  private void connectIfReady() {
    PeerConnection other = OPEN.get(remoteId);
    if (!ready() || other == null || !other.ready() || !id.equals(other.remoteId)) return;
    connectTo(other);
    other.connectTo(this);
    pairChannels(this, other);
    pairChannels(other, this);
    announceTracks(this, other);
    announceTracks(other, this);
  }

  /**
   * Reports CHECKING then CONNECTED at once, with no connectivity checks or DTLS handshake, unlike
   * the library, whose ICE agent has to reach the peer over the network first.
   */
  private void connectTo(PeerConnection other) {
    if (peer == other && connection == PeerConnectionState.CONNECTED) return;
    peer = other;
    post(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
    connection(PeerConnectionState.CONNECTING);
    post(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
    connection(PeerConnectionState.CONNECTED);
  }

  private void connection(PeerConnectionState next) {
    connection = next;
    post(() -> observer.onConnectionChange(next));
  }

  /** Opens from's waiting channels toward to: in-band ones appear there, negotiated pair by id. */
  private static void pairChannels(PeerConnection from, PeerConnection to) {
    for (DataChannel channel : new ArrayList<>(from.channels)) {
      if (channel.state != DataChannel.State.CONNECTING) continue;
      if (!channel.negotiated) {
        DataChannel mirror = new DataChannel(to, channel.label, false, channel.id);
        to.channels.add(mirror);
        channel.pair(mirror);
        to.post(() -> to.observer.onDataChannel(mirror));
        continue;
      }
      for (DataChannel other : to.channels) {
        if (other.negotiated && other.id == channel.id
            && other.state == DataChannel.State.CONNECTING) {
          channel.pair(other);
          break;
        }
      }
    }
  }

  /** Gives to a remote track, with no media, for each track from added that it has not seen. */
  private static void announceTracks(PeerConnection from, PeerConnection to) {
    for (Map.Entry<MediaStreamTrack, List<String>> sender : from.senders.entrySet()) {
      MediaStreamTrack track = sender.getKey();
      if (to.received.containsKey(track)) continue;
      MediaStreamTrack copy =
          track instanceof VideoTrack ? new VideoTrack(track.id) : new AudioTrack(track.id);
      to.received.put(track, copy);
      RtpReceiver receiver = new RtpReceiver(copy);
      MediaStream[] streams =
          sender.getValue().stream().map(s -> new MediaStream(s, copy)).toArray(MediaStream[]::new);
      to.post(() -> {
        to.observer.onAddTrack(receiver, streams);
        to.observer.onTrack(new RtpTransceiver(receiver));
      });
    }
  }

  /**
   * Gathers exactly one loopback candidate on this connection's counter-assigned port, typed relay
   * when iceTransportsType is RELAY, and never contacts a STUN or TURN server; the library gathers
   * from local interfaces and the configured ICE servers.
   */
  private void gather(String iceUfrag) {
    IceCandidate candidate = new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
        + port + " typ " + (relay ? "relay" : "host") + " generation 0 ufrag " + iceUfrag);
    post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
    post(() -> observer.onIceCandidate(candidate));
    post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
  }

  private void credentials() {
    String random = UUID.randomUUID().toString().replace("-", "");
    ufrag = random.substring(0, 8);
    password = random.substring(8);
  }

  private static boolean iceRestart(MediaConstraints constraints) {
    return Stream.concat(constraints.mandatory.stream(), constraints.optional.stream())
        .anyMatch(p -> "IceRestart".equals(p.getKey()) && "true".equalsIgnoreCase(p.getValue()));
  }

  private String sdp(boolean offer) {
    StringBuilder media = new StringBuilder();
    int mid = 0;
    for (Map.Entry<MediaStreamTrack, List<String>> sender : senders.entrySet()) {
      MediaStreamTrack track = sender.getKey();
      boolean video = track instanceof VideoTrack;
      media.append("m=").append(track.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(video ? 96 : 111)
          .append("\r\na=mid:").append(mid++).append("\r\na=sendrecv\r\na=msid:")
          .append(sender.getValue().isEmpty() ? "-" : sender.getValue().get(0)).append(' ')
          .append(track.id)
          .append(video ? "\r\na=rtpmap:96 VP8/90000\r\n" : "\r\na=rtpmap:111 opus/48000/2\r\n");
    }
    if (!channels.isEmpty()) {
      media.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:").append(mid)
          .append("\r\n");
      for (DataChannel channel : channels) {
        media.append("a=x-channel:").append(channel.negotiated ? channel.id : "-").append(' ')
            .append(channel.label).append("\r\n");
      }
    }
    return "v=0\r\no=- " + session + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
        + "c=IN IP4 0.0.0.0\r\n"
        + "a=x-peer:" + id + "\r\na=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + password
        + "\r\na=setup:" + (offer ? "actpass" : "active") + "\r\n" + media;
  }

  /** The value of the first a=name: line, or null. */
  private static String attribute(String sdp, String name) {
    if (sdp == null) return null;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("a=" + name + ":")) return line.substring(name.length() + 3).trim();
    }
    return null;
  }

  /**
   * The report is built from this stub's own state rather than measured: the transport and
   * candidate-pair byte counts are the data-channel payload bytes counted by DataChannel.send and
   * receive, and each inbound-rtp entry reports zero packets, bytes and decoded frames because no
   * media flows.
   */
  private RTCStatsReport report() {
    boolean up = connection == PeerConnectionState.CONNECTED;
    boolean fresh = connection == PeerConnectionState.NEW;
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    add(stats, "T01", "transport", "dtlsState", up ? "connected" : fresh ? "new" : "closed",
        "selectedCandidatePairId", "CP01", "bytesSent", bytesSent, "bytesReceived", bytesReceived);
    add(stats, "CP01", "candidate-pair", "nominated", up,
        "state", up ? "succeeded" : fresh ? "waiting" : "failed", "localCandidateId", "L01",
        "bytesSent", bytesSent, "bytesReceived", bytesReceived);
    add(stats, "L01", "local-candidate", "candidateType", relay ? "relay" : "host",
        "protocol", "udp", "address", "127.0.0.1", "port", port);
    for (MediaStreamTrack track : received.values()) {
      Map<String, Object> inbound = add(stats, "IT" + stats.size(), "inbound-rtp", "kind", track.kind,
          "trackIdentifier", track.id, "packetsReceived", 0L, "bytesReceived", 0L);
      if (track instanceof VideoTrack) inbound.put("framesDecoded", 0L);
    }
    return new RTCStatsReport(stats);
  }

  private static Map<String, Object> add(Map<String, RTCStats> stats, String id, String type,
      Object... members) {
    Map<String, Object> values = new LinkedHashMap<>();
    for (int i = 0; i < members.length; i += 2) values.put((String) members[i], members[i + 1]);
    stats.put(id, new RTCStats(type, id, values));
    return values;
  }
}
