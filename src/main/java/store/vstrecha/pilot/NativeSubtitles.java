/*
 * Negotiates live subtitles with the other side of a call over a WebRTC data channel and streams
 * local microphone audio to a transcription WebSocket. Peers trade JSON messages keyed by "t". The
 * methods receive, request, accept, decline, stop and tick move state through off, asking,
 * incoming and on. Entering on calls begin, which fetches a host ticket on a background thread and
 * opens the socket. onSamples then feeds 16 kHz mono PCM, and each caption the socket returns is
 * relayed to the peer.
 */
package store.vstrecha.pilot;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.audio.JavaAudioDeviceModule;

final class NativeSubtitles {
    static final String[] LANGS = {"ru","en","es"};
    /**
     * ticket must return JSON with "url" and "token" strings; changed is called after each visible
     * state change.
     */
    interface Host { JSONObject ticket(String speakerLang,String listenerLang) throws Exception; boolean micOpen(); void changed(); }
    static final class Message extends JSONObject { Message with(String key,Object value){ try{put(key,value);}catch(Exception ignored){} return this; } }
    private final Host host; private final OkHttpClient http=new OkHttpClient.Builder().pingInterval(15,TimeUnit.SECONDS).connectTimeout(8,TimeUnit.SECONDS).build();
    private volatile DataChannel channel; private volatile WebSocket socket; private volatile boolean helloSent,ready,sending; private volatile int session; volatile boolean peerReady; private volatile boolean configured; volatile String operator="";
    volatile String mine,peer,state="off",incomingMine,incomingPeer,notice="",caption="",partial=""; private long requestedAt,speaking,lastCaption;
    volatile long noticeAt,captionAt;
    /**
     * An unsupported language falls back to "ru". For example, "en" gives mine "en" and peer "ru",
     * while "ru" gives peer "es".
     */
    NativeSubtitles(Host host,String language){ this.host=host; mine=valid(language)?language:"ru"; peer=mine.equals("ru")?"es":"ru"; }
    static boolean valid(String l){return l!=null&&Arrays.asList(LANGS).contains(l);} 
    void configure(boolean on,String op){ configured=on; operator=op==null?"":op; host.changed(); } boolean available(){return configured&&channel!=null&&channel.state()==DataChannel.State.OPEN;}
    /**
     * The first OPEN sends hello, and CLOSED drops the session. Binary frames and text over 4000
     * bytes are ignored before parsing.
     */
    void attach(DataChannel dc){ channel=dc; dc.registerObserver(new DataChannel.Observer(){ public void onStateChange(){ if(dc.state()==DataChannel.State.OPEN) hello(); else if(dc.state()==DataChannel.State.CLOSED) reset(""); host.changed(); } public void onMessage(DataChannel.Buffer b){ if(!b.binary&&b.data.remaining()<=4000){byte[] a=new byte[b.data.remaining()];b.data.get(a);receive(new String(a,StandardCharsets.UTF_8));}} public void onBufferedAmountChange(long n){} }); }
    private void hello(){ if(!helloSent){helloSent=true;send(json("t","hello").with("v",1));}} private void send(Message m){DataChannel dc=channel;if(dc!=null&&dc.state()==DataChannel.State.OPEN)try{dc.send(new DataChannel.Buffer(ByteBuffer.wrap(m.toString().getBytes(StandardCharsets.UTF_8)),false));}catch(Exception ignored){}}
    /**
     * Only a hello without ack is answered, so the handshake ends after one round. A request
     * stores the sender's languages swapped into incomingMine and incomingPeer; it is refused
     * while on or when both languages match. Unhandled messages leave changed false so the host is
     * not notified.
     */
    synchronized void receive(String raw){ JSONObject o; try{o=new JSONObject(raw);}catch(Exception e){return;} boolean changed=true; String t=o.optString("t"); switch(t){case "hello"->{peerReady=true;if(!o.optBoolean("ack"))send(json("t","hello").with("v",1).with("ack",true));} case "request"->{String m=o.optString("mine"),y=o.optString("yours");if(valid(m)&&valid(y)&&!m.equals(y)&&!state.equals("on")){incomingMine=y;incomingPeer=m;state="incoming";notice="";}else changed=false;} case "accept"->{String m=o.optString("mine");if(state.equals("asking")&&valid(m)){peer=m;state="on";notice="";begin();}else changed=false;} case "decline"->{if(state.equals("asking"))reset("declined");} case "cap"->{if(state.equals("on")){caption=last(o.optString("text"),400);partial=last(o.optString("partial"),200);captionAt=System.currentTimeMillis();}} case "stop"->{if(!state.equals("off"))reset("stopped");} case "status"->{if(state.equals("on"))note("slow".equals(o.optString("code"))?"slow":"peer-unavailable");} default->changed=false;} if(changed)host.changed(); }
    /**
     * Without a hello from the peer, the request ends with notice "outdated"; requestedAt starts
     * the timeout that tick checks.
     */
    synchronized void request(String m,String p){ if(!peerReady){note("outdated");host.changed();return;} mine=m;peer=p;state="asking";note("waiting");requestedAt=System.currentTimeMillis();send(json("t","request").with("mine",m).with("yours",p));host.changed(); }
    /**
     * tick must be called periodically: a request left unanswered for over 30000 ms is withdrawn
     * with a stop and notice "no-answer".
     */
    synchronized void accept(String listen){ if(!state.equals("incoming")||!valid(listen))return;mine=listen;peer=incomingPeer;state="on";notice="";send(json("t","accept").with("mine",listen));begin();host.changed(); } synchronized void decline(){send(json("t","decline"));reset("");host.changed();} synchronized void stop(){send(json("t","stop"));reset("");host.changed();} synchronized void tick(){if(state.equals("asking")&&System.currentTimeMillis()-requestedAt>30000){send(json("t","stop"));reset("no-answer");host.changed();}}
    private void note(String n){notice=n;noticeAt=System.currentTimeMillis();} private synchronized void reset(String n){closeSocket();state="off";incomingMine=null;incomingPeer=null;caption="";partial="";if(n.isEmpty())notice="";else note(n);} 
    /**
     * Checking sending makes fail act once per session, since closeSocket clears it; the status
     * message and host notification happen outside the lock.
     */
    private void fail(String code){synchronized(this){if(!sending)return;closeSocket();note(code.equals("slow")?"slow":"unavailable");}send(json("t","status").with("code",code));host.changed();}
    /**
     * Flags are cleared before closing so the listener's onClosed sees sending false and does not
     * report a failure.
     */
    private void closeSocket(){sending=false;ready=false;WebSocket ws=socket;socket=null;if(ws!=null)try{ws.send("{\"type\":\"stop\"}");ws.close(1000,null);}catch(Exception ignored){}}
    /**
     * The thread quits if its session stopped or was replaced during the ticket fetch, and fails
     * only its own session; the token is the first message sent on the socket.
     */
    private void begin(){ String m=mine,p=peer;closeSocket();sending=true;int s=++session;lastCaption=System.currentTimeMillis();new Thread(()->{try{JSONObject t=host.ticket(m,p);Request r=new Request.Builder().url(t.getString("url")).build();String token=t.getString("token");synchronized(NativeSubtitles.this){if(!sending||s!=session)return;socket=http.newWebSocket(r,new WebSocketListener(){public void onOpen(WebSocket ws,Response resp){ws.send(json("token",token).toString());}
    public void onMessage(WebSocket ws,String text){try{JSONObject a=new JSONObject(text);String ty=a.optString("type");if(ty.equals("ready"))ready=true;else if(ty.equals("error"))fail("unavailable");else if(ty.equals("caption")){lastCaption=System.currentTimeMillis();send(json("t","cap").with("text",a.optString("text")).with("partial",a.optString("partial")).with("final",a.optBoolean("final")));}}catch(Exception ignored){}}
    // The ws==socket checks ignore events from a socket that was already replaced or closed.
    public void onFailure(WebSocket ws,Throwable th,Response resp){if(ws==socket)fail("unavailable");} public void onClosed(WebSocket ws,int code,String reason){if(ws==socket&&sending)fail("unavailable");}});}
    // A socket not ready 15 seconds after it was requested counts as unavailable, as does any
    // exception on this thread.
    Thread.sleep(15000);if(s==session&&sending&&!ready&&socket!=null)fail("unavailable");}catch(Exception e){if(s==session)fail("unavailable");}},"vstrecha-subtitles").start();}
    /**
     * Audio needs a ready socket, and a muted mic still sends zeros. A peak above 1500 among every
     * eighth sample marks speech. Over 96000 queued bytes the chunk is dropped, and speech in the
     * last second with no caption for 6 s fails as slow; otherwise the limit is 12 s. For example,
     * 10 ms of 48 kHz stereo (1920 bytes) gives 480 frames, step 3.0, 160 samples and 320 bytes
     * sent.
     */
    void onSamples(JavaAudioDeviceModule.AudioSamples samples){ WebSocket ws=socket;if(!sending||!ready||ws==null)return;short[] p=toMono16k(samples.getData(),samples.getChannelCount(),samples.getSampleRate());if(!host.micOpen())Arrays.fill(p,(short)0);int peak=0;for(int i=0;i<p.length;i+=8)peak=Math.max(peak,Math.abs(p[i]));long now=System.currentTimeMillis();if(peak>1500)speaking=now;if(ws.queueSize()>96_000){if(speaking>0&&now-speaking<1000&&now-lastCaption>6000)fail("slow");return;}ByteBuffer b=ByteBuffer.allocate(p.length*2).order(ByteOrder.LITTLE_ENDIAN);for(short s:p)b.putShort(s);ws.send(ByteString.of(b.array()));if(speaking>0&&now-speaking<1000&&now-lastCaption>12000)fail("slow");}
    // Downmixes 16-bit PCM to mono and resamples it linearly to 16 kHz.
    static short[] toMono16k(byte[] data,int channels,int rate){int frames=data.length/2/Math.max(1,channels);ByteBuffer b=ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);float[] mono=new float[frames];for(int i=0;i<frames;i++){int total=0;for(int c=0;c<channels;c++)total+=b.getShort((i*channels+c)*2);mono[i]=total/(float)channels;}double step=rate/16000.0;int output=(int)Math.floor(frames/step);short[] result=new short[output];for(int i=0;i<output;i++){double source=i*step;int left=(int)source,right=Math.min(left+1,frames-1);double value=mono[Math.min(left,frames-1)]+(mono[right]-mono[Math.min(left,frames-1)])*(source-left);result[i]=(short)Math.max(Short.MIN_VALUE,Math.min(Short.MAX_VALUE,Math.round(value)));}return result;}
    /**
     * Unlike reset, close also shuts down the HTTP client's dispatcher executor.
     */
    void close(){reset("");channel=null;http.dispatcher().executorService().shutdown();}
    private static String last(String s,int n){if(s==null)return"";return s.length()>n?s.substring(s.length()-n):s;} private static Message json(String t,Object v){return new Message().with(t,v);}
}
