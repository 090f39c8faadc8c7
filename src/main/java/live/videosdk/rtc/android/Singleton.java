/*
 * Process-wide static holder for the current room store and room client, the in-meeting flag, SDK
 * metrics, room event listeners, character event handlers and one main-thread Handler.
 * Participant, Stream and the broadcast receiver all reach roomClient and the main handler through
 * here, so these fields must be set before those classes make calls.
 */
package live.videosdk.rtc.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import live.videosdk.android.lib.VideoSDKMetrics;
import live.videosdk.rtc.android.character.CharacterEventHandler;
import live.videosdk.rtc.android.lib.RoomClient;
import live.videosdk.rtc.android.lib.RoomEventListener;
import live.videosdk.rtc.android.lib.lv.RoomStore;

public class Singleton {
    private Singleton() {}
    /**
     * A copy-on-write list, so code iterating the listeners sees a snapshot and is not disturbed
     * by adds or removes made during iteration.
     */
    private static final List<RoomEventListener> listeners = new CopyOnWriteArrayList<>();

    public static RoomStore roomStore;
    public static RoomClient roomClient;
    public static boolean isUserInMeeting = false;
    private static Handler mMainHandler;
    /**
     * A plain ArrayList, unlike listeners, so it has no copy-on-write protection against changes
     * made while it is being iterated.
     */
    private static final List<CharacterEventHandler> characterEventHandlers = new ArrayList<>();
    private static VideoSDKMetrics metrics;

    public static VideoSDKMetrics getMetrics() {
        return metrics;
    }

    public static void setMetrics(VideoSDKMetrics metrics) {
        Singleton.metrics = metrics;
    }

    public static void addRoomEventListener(RoomEventListener roomEventListener) {
        listeners.add(roomEventListener);
    }

    public static void addCharacterEventHandler(CharacterEventHandler characterEventHandler) {
        characterEventHandlers.add(characterEventHandler);
    }

    public static void removeRoomEventListener(RoomEventListener roomEventListener) {
        listeners.remove(roomEventListener);
    }
    /**
     * Returns the live shared list, not a copy.
     */
    public static List<RoomEventListener> getListeners() {
        return listeners;
    }

    public static List<CharacterEventHandler> getCharacterEventHandlers()
    {
        return characterEventHandlers;
    }

    /**
     * Creates the main-looper Handler on first use and returns the same instance afterwards. Every
     * posted listener callback in Participant runs through it.
     */
    public static Handler getMainHandler() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler;
    }


}
