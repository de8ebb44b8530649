/*
 * Stand-in for WebRTC's Android API (called members only): the microphone. A module is live from
 * createAudioDeviceModule until release. Samples come only from record, which a test or run calls
 * as the device: each live module's callback gets a copy of that PCM on the caller's thread.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JavaAudioDeviceModule {
  public interface SamplesReadyCallback {
    void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
  }

  public static class AudioSamples {
    private final int audioFormat, channelCount, sampleRate;
    private final byte[] data;

    public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
      this.audioFormat = audioFormat;
      this.channelCount = channelCount;
      this.sampleRate = sampleRate;
      this.data = data;
    }

    public int getAudioFormat() { return audioFormat; }
    public int getChannelCount() { return channelCount; }
    public int getSampleRate() { return sampleRate; }
    public byte[] getData() { return data; }
  }

  public static class Builder {
    private SamplesReadyCallback callback;

    private Builder() {}

    public Builder setUseHardwareAcousticEchoCanceler(boolean enabled) { return this; }
    public Builder setUseHardwareNoiseSuppressor(boolean enabled) { return this; }
    public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
      this.callback = callback;
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      JavaAudioDeviceModule module = new JavaAudioDeviceModule(callback);
      LIVE.add(module);
      return module;
    }
  }

  private static final List<JavaAudioDeviceModule> LIVE = new CopyOnWriteArrayList<>();
  private final SamplesReadyCallback callback;

  private JavaAudioDeviceModule(SamplesReadyCallback callback) { this.callback = callback; }

  public static Builder builder(Context context) { return new Builder(); }

  /** The device: 16-bit little-endian PCM, channels interleaved, for every live module. */
  public static void record(byte[] pcm16le, int sampleRate, int channels) {
    if (sampleRate <= 0 || channels <= 0 || pcm16le.length % (2 * channels) != 0) {
      throw new IllegalArgumentException("PCM must be whole 16-bit frames at a positive rate");
    }
    for (JavaAudioDeviceModule module : LIVE) {
      if (module.callback != null) module.callback.onWebRtcAudioRecordSamplesReady(
          new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, channels, sampleRate, pcm16le.clone()));
    }
  }

  public void release() { LIVE.remove(this); }
}
