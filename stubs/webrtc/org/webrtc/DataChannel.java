/*
 * Stand-in for WebRTC's Android API (called members only): a data channel of a stand-in peer
 * connection. When the connections connect it pairs with the peer's channel and opens. send
 * copies the bytes and delivers them in order on the peer's signaling thread; messages that arrive
 * before an observer is registered wait for it. Closing either side closes both. State is guarded
 * by PeerConnection.LOCK.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {
  public static class Init {
    public boolean negotiated;
    public int id = -1;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);
    void onStateChange();
    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  final PeerConnection pc;
  final String label;
  final boolean negotiated;
  final int id;
  State state = State.CONNECTING;
  private DataChannel remote;
  private Observer observer;
  private boolean disposed;
  private final List<Buffer> waiting = new ArrayList<>();

  DataChannel(PeerConnection pc, String label, boolean negotiated, int id) {
    this.pc = pc;
    this.label = label;
    this.negotiated = negotiated;
    this.id = id;
  }

  public void registerObserver(Observer observer) {
    synchronized (PeerConnection.LOCK) {
      live();
      this.observer = observer;
      if (!waiting.isEmpty()) pc.post(this::flush);
    }
  }

  public void unregisterObserver() {
    synchronized (PeerConnection.LOCK) { live(); observer = null; }
  }

  public String label() {
    synchronized (PeerConnection.LOCK) { live(); return label; }
  }

  public State state() {
    synchronized (PeerConnection.LOCK) { live(); return state; }
  }

  /** False unless open; the caller's buffer is left as it was. */
  public boolean send(Buffer buffer) {
    synchronized (PeerConnection.LOCK) {
      live();
      DataChannel to = remote;
      if (state != State.OPEN || to == null) return false;
      ByteBuffer source = buffer.data.duplicate();
      byte[] bytes = new byte[source.remaining()];
      source.get(bytes);
      boolean binary = buffer.binary;
      pc.bytesSent += bytes.length;
      to.pc.post(() -> to.receive(bytes, binary));
      return true;
    }
  }

  public void close() {
    synchronized (PeerConnection.LOCK) { live(); shut(); }
  }

  public void dispose() {
    synchronized (PeerConnection.LOCK) {
      live();
      shut();
      observer = null;
      waiting.clear();
      disposed = true;
    }
  }

  /** Links two CONNECTING channels and opens both; the caller holds the lock. */
  void pair(DataChannel other) {
    remote = other;
    other.remote = this;
    change(State.OPEN);
    other.change(State.OPEN);
  }

  /** Closes this channel and the one paired with it; the caller holds the lock. */
  void shut() {
    if (state == State.CLOSED) return;
    DataChannel other = remote;
    remote = null;
    change(State.CLOSED);
    if (other != null) other.shut();
  }

  private void change(State next) {
    state = next;
    pc.post(() -> {
      Observer current;
      synchronized (PeerConnection.LOCK) { current = observer; }
      if (current != null) current.onStateChange();
    });
  }

  private void receive(byte[] bytes, boolean binary) {
    Observer current;
    Buffer buffer = new Buffer(ByteBuffer.wrap(bytes), binary);
    synchronized (PeerConnection.LOCK) {
      if (state != State.OPEN) return;
      pc.bytesReceived += bytes.length;
      current = observer;
      // Messages still waiting go first: registerObserver has queued their flush.
      if (current == null || !waiting.isEmpty()) { waiting.add(buffer); return; }
    }
    current.onMessage(buffer);
  }

  private void flush() {
    Observer current;
    List<Buffer> messages;
    synchronized (PeerConnection.LOCK) {
      current = observer;
      if (current == null) return;
      messages = new ArrayList<>(waiting);
      waiting.clear();
    }
    for (Buffer buffer : messages) current.onMessage(buffer);
  }

  private void live() {
    if (disposed) throw new IllegalStateException("DataChannel has been disposed.");
  }
}
