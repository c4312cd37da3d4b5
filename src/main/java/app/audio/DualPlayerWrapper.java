/*
 * Plays one audio file through two MediaPlayer instances loaded from the same path and hands
 * playback from one to the other with a crossfade near the end of the track. The constructor loads
 * player A at once and player B after a delay on the host's handler. startFader then launches a
 * Looper thread (MessageLoop) and, once its Handler exists, a polling thread (VolumeChecker). The
 * checker sends integer codes in Message.arg1 to that Handler, which starts fades on the
 * FadingPlayer wrappers. stopFader sends a stop code, ends polling, and later quits the loop and
 * releases both players.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belritia.common.MyApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import com.belritia.common.util.Logger;

public class DualPlayerWrapper {

    /**
     * Raw players, public and nulled by release(); playerA and playerB wrap them and are what the
     * fade logic drives.
     */
    public MediaPlayer primaryPlayer ;
    public MediaPlayer secondaryPlayer;

    private FadingPlayer playerA;
    private FadingPlayer playerB;
    private String trackName;

    private MessageLoop messageLoop;
    private VolumeChecker checker;
    private MainPlayerController host;
    private AudioManager audioManager;

    /**
     * Distinct Message.arg1 codes compared in MessageLoop's handler: startCode fades A in,
     * crossToB and crossToA hand over between players, and the two stop codes choose a short or a
     * long fade-out.
     */
    private  int startCode = 1;
    private  int crossToB = 12;
    private  int crossToA = 21;
    private  int stopCode = 0;
    private  int stopSlowCode = -1;

    /**
     * Fade lengths in milliseconds, read once in the constructor, so changing a preference later
     * does not affect an existing wrapper.
     */
    private int fadeInMs;
    private int crossFadeInMs;
    private int fadeOutMs;
    private int crossFadeOutMs;
    private int stopFadeOutMs;

    public DualPlayerWrapper(MainPlayerController host, AudioManager audioManager, String trackName) {
        this.host = host;
        this.audioManager = audioManager;
        this.trackName = trackName;

        // Defaults are 250 ms fade in and out, 300 ms crossfade in, 500 ms crossfade out and 600
        // ms for a UI stop; crossFadeOutMs also becomes the checker's threshold.
        fadeInMs = MyApplication.getInstance().getPreferences().getInt("fin", 250);
        fadeOutMs = MyApplication.getInstance().getPreferences().getInt("fout", 250);
        crossFadeInMs = MyApplication.getInstance().getPreferences().getInt("finC", 300);
        crossFadeOutMs = MyApplication.getInstance().getPreferences().getInt("foutC", 500);
        stopFadeOutMs = MyApplication.getInstance().getPreferences().getInt("foutStop", 600);

        // Player B is loaded crossFadeInMs later on host.handler, so getPlayerB() returns null
        // until that runnable has run; an IOException from either load is only printed, leaving
        // the matching wrapper null.
        try {
            loadPlayerA(trackName);
            host.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadPlayerB(trackName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, crossFadeInMs);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a MediaPlayer on STREAM_MUSIC and, on KitKat and later, uses reflection on hidden
     * framework classes to give it a SubtitleController whose Handler is built on the calling
     * thread. new Handler() needs a Looper on that thread; if anything in the reflective chain
     * throws, the exception is logged and the plain player is still returned.
     */
    static MediaPlayer createPlayer(Context context) {
        MediaPlayer player = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // Attach a SubtitleController with its own Handler to the player via reflection
                Class mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
                Class subtitleControllerClass = Class.forName("android.media.SubtitleController");
                Class anchorClass = Class.forName("android.media.SubtitleController$Anchor");
                Class listenerClass = Class.forName("android.media.SubtitleController$Listener");

                Object subtitleController = subtitleControllerClass.getConstructor(Context.class,
                        mediaTimeProviderClass, listenerClass).newInstance(context, null, null);

                Field mHandlerField = subtitleControllerClass.getDeclaredField("mHandler");

                // Accessibility is reset in finally; an IllegalAccessException returns the player
                // without calling setSubtitleAnchor.
                mHandlerField.setAccessible(true);
                try {
                    mHandlerField.set(subtitleController, new Handler());
                } catch (IllegalAccessException e) {
                    return player;
                } finally {
                    mHandlerField.setAccessible(false);
                }

                player.getClass().getMethod("setSubtitleAnchor",
                        subtitleControllerClass, anchorClass).invoke(player, subtitleController, null);
            } catch (Exception e) {
                Logger.info("MediaPlayer", "MediaPlayer: " + e);
            }
        }
        return player;
    }

    public FadingPlayer getPlayerA() {
        return playerA;
    }

    public FadingPlayer getPlayerB() {
        return playerB;
    }

    /**
     * Each FadingPlayer is marked RELEASED before its MediaPlayer is stopped and released, and
     * both raw fields end null, so a second call does nothing. MediaPlayer.stop() throws
     * IllegalStateException in a state that does not allow it, which stopFader's runnable catches.
     */
    public void release(){
        if(primaryPlayer!=null){
            if(playerA != null)
                playerA.setState(FadingPlayer.PlayerState.RELEASED);
            primaryPlayer.stop();
            primaryPlayer.release();
        }
        primaryPlayer = null;

        if(secondaryPlayer!=null){
            if(playerB != null)
                playerB.setState(FadingPlayer.PlayerState.RELEASED);
            secondaryPlayer.stop();
            secondaryPlayer.release();
        }
        secondaryPlayer = null;
    }

    /**
     * Opens the file descriptor only long enough for setDataSource, then prepares synchronously.
     * If the file is missing, primaryPlayer is still replaced by a fresh unprepared player, but
     * playerA keeps its previous value (null on first load) and only a log line is written.
     */
    public void loadPlayerA(String trackName) throws IOException {
        primaryPlayer  = createPlayer(host.context);
        File f = new File(trackName);
        if (f.exists()){
            FileInputStream mediaStream = new FileInputStream(f);

            try {
                primaryPlayer.setDataSource(mediaStream.getFD());
            } finally {
                mediaStream.close();
            }
            primaryPlayer.prepare();
            primaryPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setVolume(0, 0);
                }
            });

            // Marks the wrapper ERROR; returning false lets MediaPlayer also call its completion
            // listener, if one is set.
            primaryPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.info("MpWrap","mp1 error @ "+DualPlayerWrapper.this.trackName+" : "+what+" "+extra);
                    playerA.setState(FadingPlayer.PlayerState.ERROR);
                    return false;
                }
            });
            playerA = new FadingPlayer(primaryPlayer,audioManager);
        }else{
            Logger.info("err","err");
        }

    }

    /**
     * Same steps as loadPlayerA but with no existence check: a missing file surfaces as
     * FileNotFoundException from the FileInputStream constructor.
     */
    public void loadPlayerB(String trackName) throws IOException {
        secondaryPlayer = createPlayer(host.context);
        FileInputStream mediaStream = new FileInputStream(trackName);
        try {
            secondaryPlayer.setDataSource(mediaStream.getFD());
        } finally {
            mediaStream.close();
        }
        secondaryPlayer.prepare();
        secondaryPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setVolume(0, 0);
            }
        });

        secondaryPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.info("MpWrap","mp2 error @ "+DualPlayerWrapper.this.trackName+" : "+what+" "+extra);
                playerB.setState(FadingPlayer.PlayerState.ERROR);
                return false;
            }
        });
        playerB = new FadingPlayer(secondaryPlayer,audioManager);
    }

    /**
     * The new VolumeChecker reads playerA's duration immediately, so player A must already be
     * loaded. The checker thread starts in the ready callback, which MessageLoop calls only after
     * its Handler is assigned; a NullPointerException there is recorded rather than thrown.
     */
    public void startFader(){

        checker = new VolumeChecker(crossFadeOutMs);
        messageLoop = new MessageLoop(new ReadyCallback() {
            @Override
            public void onReady() {
                try {
                    checker.startChecking();
                }catch (NullPointerException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        });
        messageLoop.start();
    }

    /**
     * Returns at once when no checker exists, so a second call does nothing. Quitting the loop and
     * releasing the players waits twice stopFadeOutMs (1200 ms with defaults), leaving time for
     * the fade started by the stop message. The runnable is posted to the loop's own handler
     * because quitLooper uses Looper.myLooper(), which finds that loop only on its own thread.
     */
    public void stopFader(Boolean uiStop){

        if(checker==null)
            return;

        checker.stopChecking(uiStop);
        checker = null;

        try {
                messageLoop.handler.postDelayed(new Runnable() {
                    public void run() {
                        messageLoop.quitLooper();
                        try {
                            release();
                        }catch (IllegalStateException is){
                            Logger.error("TwoMpWrapper", "stopCheckerThread run: ",is);
                        }
                    }
                }, stopFadeOutMs*2);
            }catch(Exception e){
                Logger.error("TwoMpWrapper", "stopCheckerThread: ",e);
            }
    }

    /**
     * Pauses whichever wrappers exist; it does not stop the checker or the message loop.
     */
    public void pauseAll(){
        if(playerA!=null)
            playerA.pause();
        if(playerB!=null)
            playerB.pause();
    }

    /**
     * Polls every 10 ms while running, checks how much of the track remains on whichever player is
     * PLAYING, and posts a crossfade code when that falls in a window just above crossThreshold.
     */
    class VolumeChecker extends Thread {

        private int totalDuration;
        private int crossThreshold;
        /**
         * Volatile because stopChecking clears it from another thread while run() reads it on
         * every pass.
         */
        private volatile boolean running = true;

        public VolumeChecker(int crossThreshold) {
            this.crossThreshold = crossThreshold;
            // Both players load the same file, so A's duration serves for B as well.
            this.totalDuration = playerA.getDuration();
        }

        /**
         * Thread.start() may be called only once per instance, so each startFader creates a new
         * checker. The startCode message fades player A in over fadeInMs.
         */
        public void startChecking() {
            try {
                running = true;
                start();

                Message msg = Message.obtain();
                msg.arg1 = startCode;
                messageLoop.handler.sendMessage(msg);
            }catch (NullPointerException e){
                FirebaseCrashlytics.getInstance().recordException(e);
                running = false;
            }
        }

        /**
         * uiStop picks stopSlowCode (stopFadeOutMs) over stopCode (fadeOutMs); running is cleared
         * even if sending the message fails.
         */
        public void stopChecking(Boolean uiStop) {

            try {
                Message msg = Message.obtain();
                msg.arg1 = uiStop?stopSlowCode:stopCode;
                messageLoop.handler.sendMessage(msg);
            }catch (NullPointerException e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            running = false;
        }

        @Override
        public void run() {

            while (running) {

                try {
                    if ((playerA!=null && playerA.isPlaying()) || (playerB!=null && playerB.isPlaying())) {
                        // Player B is checked only when A is not PLAYING, so at most one crossfade
                        // code is sent per poll.
                        if(playerA!=null && playerA.getState() == FadingPlayer.PlayerState.PLAYING) {
                            //check if playerA needs to fade out
                            int remaining = totalDuration - playerA.getCurrentPosition();
                            // The window is strictly between crossThreshold+30 and
                            // crossThreshold+250 ms remaining; with the default 500 ms threshold
                            // that is 531 to 749 ms before the end. Polls are 10 ms apart, so
                            // several can land in it, each posting crossToB while A still reports
                            // PLAYING.
                            if (remaining < crossThreshold + 250 && remaining > crossThreshold + 30) {
                                //begin crossfading to playerB and fadeout playerA
                                Message msg = Message.obtain();
                                msg.arg1 = crossToB;
                                messageLoop.handler.sendMessage(msg);
                            }
                        } else if(playerB!=null && playerB.getState() == FadingPlayer.PlayerState.PLAYING){
                            //check if playerB needs to fade out
                            int remaining = totalDuration - playerB.getCurrentPosition();
                            if (remaining < crossThreshold + 250 && remaining > crossThreshold + 30) {
                                //begin crossfading to playerA and fadeout playerB
                                Message msg = Message.obtain();
                                msg.arg1 = crossToA;
                                messageLoop.handler.sendMessage(msg);
                            }
                        }
                    }
                    //check every 10 ms
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Exceptions are logged and the loop continues; only clearing running ends it.
                    Logger.info("TwoMpWrapper", "InterruptedException: " + e);
                } catch (Exception e){
                    Logger.info("TwoMpWrapper", "Exception: " + e);
                }
            }
        }
    }

    /**
     * Owns a Looper thread whose Handler applies every fade, so all startFade calls run on this
     * one thread in message order.
     */
    class MessageLoop extends Thread {

        public ReadyCallback readyCallback;
        public Handler handler;

        public MessageLoop(ReadyCallback readyCallback) {
            this.readyCallback = readyCallback;
        }

        /**
         * Quits the calling thread's looper, so it must run on this thread.
         */
        public void quitLooper() {
            Looper.myLooper().quit();
        }

        @Override
        public void run() {
            Looper.prepare();
            // The no-argument Handler binds to the Looper just prepared on this thread.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // Codes are compared with the outer fields; any other arg1 value is
                        // ignored.
                        if (msg.arg1 == startCode) {
                            getPlayerA().startFade(FadingPlayer.PlayerState.FADE_IN, fadeInMs);
                        } else if (msg.arg1 == crossToB) {
                            // The incoming player starts fading in before the outgoing one starts
                            // fading out.
                            getPlayerB().startFade(FadingPlayer.PlayerState.FADE_IN, crossFadeInMs);
                            getPlayerA().startFade(FadingPlayer.PlayerState.FADE_OUT, crossFadeOutMs);

                        } else if (msg.arg1 == crossToA) {
                            getPlayerA().startFade(FadingPlayer.PlayerState.FADE_IN, crossFadeInMs);
                            getPlayerB().startFade(FadingPlayer.PlayerState.FADE_OUT, crossFadeOutMs);
                        } else if (msg.arg1 == stopCode) {
                            // Only players currently playing are faded; checker is cleared here
                            // too, from the loop thread.
                            if (getPlayerA().isPlaying())
                                getPlayerA().startFade(FadingPlayer.PlayerState.FADE_OUT, fadeOutMs);
                            if (getPlayerB().isPlaying())
                                getPlayerB().startFade(FadingPlayer.PlayerState.FADE_OUT, fadeOutMs);
                            checker = null;
                        }else if (msg.arg1 == stopSlowCode){
                            if (getPlayerA().isPlaying())
                                getPlayerA().startFade(FadingPlayer.PlayerState.FADE_OUT, stopFadeOutMs);
                            if (getPlayerB().isPlaying())
                                getPlayerB().startFade(FadingPlayer.PlayerState.FADE_OUT, stopFadeOutMs);
                            checker = null;
                        }

                    }catch(Exception e){
                        Logger.error("TwoMpWrapper", "handleMessage: ",e);
                    }
                }
            };
            // Called after handler is assigned and before the loop starts, so messages sent from
            // the callback are queued and handled once Looper.loop() runs.
            readyCallback.onReady();
            Looper.loop();
        }
    }

    /**
     * Signals that MessageLoop's handler exists and can accept messages.
     */
    public interface ReadyCallback {
        public void onReady();
    }
}
