/*
 * Registers one native call with the system's telecom as a self-managed call, so the system knows
 * a call is running (audio focus, Bluetooth and car controls, other calls). start registers the
 * phone account and adds the call as incoming or outgoing; the system then asks Connections for
 * its Connection, which is handed back to the NativeTelecom that started it. connected sets it
 * active and close disconnects it. The system's hang-up runs hangUp, and its audio route and mute
 * state come back through speakerChanged and muteChanged. Where telecom can't run, the call simply
 * goes on without it. Everything here runs on the main thread.
 */
package store.vstrecha.pilot;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

final class NativeTelecom {
  /**
   * Calls added to the system but not yet given their Connection, by room; the system asks
   * Connections for it later (or, under Robolectric, inside addNewIncomingCall/placeCall).
   */
  private static final Map<String, NativeTelecom> waiting = new HashMap<>();
  private final Context context;
  private final Runnable hangUp;
  private final Consumer<Boolean> speakerChanged, muteChanged;
  private String room, name = "";
  private boolean video, active;
  private Call call;
  /** The last audio state the system reported; null until the first report. */
  private CallAudioState audio;

  NativeTelecom(Context context, Runnable hangUp, Consumer<Boolean> speakerChanged,
      Consumer<Boolean> muteChanged) {
    this.context = context.getApplicationContext();
    this.hangUp = hangUp;
    this.speakerChanged = speakerChanged;
    this.muteChanged = muteChanged;
  }

  /**
   * Adds the call to the system; any refusal (no telecom service, SecurityException,
   * UnsupportedOperationException on devices without telecom) is logged and the call goes on
   * without it.
   */
  void start(String room, String name, boolean video, boolean incoming) {
    this.room = room; this.name = name == null ? "" : name; this.video = video;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    try {
      TelecomManager telecom = context.getSystemService(TelecomManager.class);
      if (telecom == null) { Log.i("VstrechaNative", "telecom=unavailable"); return; }
      PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(context, Connections.class), "native");
      telecom.registerPhoneAccount(PhoneAccount.builder(handle, L10n.t("Встреча"))
        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED | PhoneAccount.CAPABILITY_VIDEO_CALLING
          | PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING)
        .addSupportedUriScheme("room").build());
      // The room travels as the address and in the extras, so Connections finds this instance.
      Uri address = Uri.fromParts("room", room, null);
      int state = video ? VideoProfile.STATE_BIDIRECTIONAL : VideoProfile.STATE_AUDIO_ONLY;
      Bundle extras = new Bundle();
      extras.putString("room", room);
      extras.putString("name", this.name);
      waiting.put(room, this);
      if (incoming) {
        extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, address);
        extras.putInt(TelecomManager.EXTRA_INCOMING_VIDEO_STATE, state);
        telecom.addNewIncomingCall(handle, extras);
      } else {
        Bundle request = new Bundle();
        request.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
        request.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, state);
        request.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras);
        telecom.placeCall(address, request);
      }
    } catch (RuntimeException refused) {
      waiting.remove(room, this);
      Log.w("VstrechaNative", "telecom=unavailable reason=" + refused.getClass().getSimpleName());
    }
  }

  /** Media connected: the system shows the call as active from now on. */
  void connected() {
    active = true;
    if (call != null) call.setActive();
  }

  /**
   * Ends the system's call; safe to call more than once and before the Connection exists, in
   * which case Connections refuses it when it arrives.
   */
  void close() {
    if (room != null) waiting.remove(room, this);
    Call value = call;
    call = null;
    if (value != null) { value.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL)); value.destroy(); }
  }

  /** For example, speaker and earpiece give true; speaker alone or earpiece alone give false. */
  boolean canSwitchSpeaker() {
    int routes = audio == null || call == null ? 0 : audio.getSupportedRouteMask();
    return (routes & CallAudioState.ROUTE_SPEAKER) != 0 && (routes & ~CallAudioState.ROUTE_SPEAKER) != 0;
  }

  /**
   * Asks the system for the speaker, or back to a wired headset, else the earpiece, else
   * Bluetooth; the new route comes back through speakerChanged.
   */
  @SuppressWarnings("deprecation")
  void speaker(boolean on) {
    if (!canSwitchSpeaker()) return;
    int routes = audio.getSupportedRouteMask();
    call.setAudioRoute(on ? CallAudioState.ROUTE_SPEAKER
      : (routes & CallAudioState.ROUTE_WIRED_HEADSET) != 0 ? CallAudioState.ROUTE_WIRED_HEADSET
      : (routes & CallAudioState.ROUTE_EARPIECE) != 0 ? CallAudioState.ROUTE_EARPIECE
      : CallAudioState.ROUTE_BLUETOOTH);
  }

  /** Builds the Connection for the system; a call that already connected starts active. */
  private Connection attach(boolean incoming) {
    Call value = new Call();
    value.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
    value.setConnectionCapabilities(Connection.CAPABILITY_MUTE);
    value.setAudioModeIsVoip(true);
    value.setAddress(Uri.fromParts("room", room, null), TelecomManager.PRESENTATION_ALLOWED);
    value.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
    value.setVideoState(video ? VideoProfile.STATE_BIDIRECTIONAL : VideoProfile.STATE_AUDIO_ONLY);
    if (active) value.setActive(); else if (incoming) value.setRinging(); else value.setDialing();
    call = value;
    return value;
  }

  /** The system's side of the call: its hang-up ends ours, its audio state is reported back. */
  private final class Call extends Connection {
    @Override public void onDisconnect() { end(); }
    @Override public void onAbort() { end(); }
    @Override public void onReject() { end(); }
    private void end() {
      // Ignored once this Connection was replaced or closed, e.g. a late onAbort after close.
      if (call != this) return;
      Log.i("VstrechaNative", "telecom=hang_up");
      hangUp.run();
      close();
    }
    @SuppressWarnings("deprecation")
    @Override public void onCallAudioStateChanged(CallAudioState state) {
      if (call != this || state == null) return;
      audio = state;
      speakerChanged.accept(state.getRoute() == CallAudioState.ROUTE_SPEAKER);
      muteChanged.accept(state.isMuted());
    }
  }

  /**
   * The ConnectionService the manifest declares for the phone account. A request whose room has
   * no waiting NativeTelecom (closed meanwhile, or left from an old process) gets a failed
   * Connection, so the system drops it.
   */
  public static final class Connections extends ConnectionService {
    @Override public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
      return create(request, true);
    }
    @Override public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
      return create(request, false);
    }
    @Override public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
      refused(request);
    }
    @Override public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
      refused(request);
    }
    private static Connection create(ConnectionRequest request, boolean incoming) {
      NativeTelecom owner = waiting.remove(room(request));
      if (owner == null) return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED));
      return owner.attach(incoming);
    }
    /** The system refused the call (for example during an emergency call); ours goes on. */
    private static void refused(ConnectionRequest request) {
      waiting.remove(room(request));
      Log.w("VstrechaNative", "telecom=refused");
    }
    private static String room(ConnectionRequest request) {
      Bundle extras = request.getExtras();
      String room = extras == null ? null : extras.getString("room");
      return room != null ? room : request.getAddress() == null ? "" : request.getAddress().getSchemeSpecificPart();
    }
  }
}
