/*
 * Stand-in for WebRTC's Android API (called members only): makes sources, tracks and peer
 * connections. Each factory has one "signaling" thread that runs its connections' observer and
 * SdpObserver callbacks in order, never inside the caller's call.
 */
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    /**
     * These setters ignore their argument and store nothing, unlike WebRTC, whose builder keeps
     * the module and factories for the factory it creates.
     */
    public Builder setAudioDeviceModule(JavaAudioDeviceModule module) { return this; }
    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("initialize was not called");
      return new PeerConnectionFactory();
    }
  }

  private static volatile boolean initialized;
  private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "signaling");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * Only sets the flag here, whereas WebRTC's initialize also loads and sets up its native
   * library.
   */
  public static void initialize(InitializationOptions options) { initialized = true; }
  public static Builder builder() { return new Builder(); }

  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
      PeerConnection.Observer observer) {
    return new PeerConnection(this, configuration, observer);
  }

  /** Callbacks already queued still run; later ones are dropped. */
  public void dispose() { signaling.shutdown(); }

  void post(Runnable callback) {
    try { signaling.execute(callback); } catch (RejectedExecutionException disposed) {}
  }
}
