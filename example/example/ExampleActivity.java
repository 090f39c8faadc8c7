/*
 * Runs one meeting end to end and checks itself. onCreate configures the SDK from the Intent
 * extras, registers a meeting listener, watches the local participant and joins. On join it turns
 * on the mic and webcam, subscribes to CHAT, then publishes there. The PubSub handler and every
 * watched participant's stream-enabled event both call leaveWhenDone. It leaves only once the
 * message has arrived and the local participant has two streams. onMeetingLeft then sets left,
 * which ExampleRun polls, and events keeps every logged line for ExampleRun's failure message.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import live.videosdk.rtc.android.Meeting;
import live.videosdk.rtc.android.Participant;
import live.videosdk.rtc.android.Stream;
import live.videosdk.rtc.android.VideoSDK;
import live.videosdk.rtc.android.lib.LeaveReason;
import live.videosdk.rtc.android.lib.MeetingState;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.ParticipantEventListener;
import live.videosdk.rtc.android.model.PubSubPublishOptions;

import org.json.JSONObject;

/**
 * Joins a meeting, logs every meeting and participant event, turns mic and webcam on, publishes
 * one PubSub message on a topic it subscribes to, and leaves once its own audio and video streams
 * are on and the message came back. Extras: "token", "meetingId", "signalingBaseUrl".
 */
public class ExampleActivity extends Activity {
    static final String TAG = "Example";
    final List<String> events = new ArrayList<>();
    Meeting meeting;
    boolean left;
    boolean delivered;

    void log(String event) {
        events.add(event);
        Log.i(TAG, event);
        System.out.println("[example] " + event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoSDK.config(getIntent().getStringExtra("token"));
        meeting = VideoSDK.initMeeting(this, getIntent().getStringExtra("meetingId"), "Example", false, false,
                null, null, false, null, null, getIntent().getStringExtra("signalingBaseUrl"), null, true);
        meeting.addEventListener(new MeetingEventListener() {
            @Override
            public void onMeetingStateChanged(MeetingState state) {
                log("meeting state " + state);
            }

            @Override
            public void onMeetingJoined() {
                log("joined as " + meeting.getLocalParticipant().getId());
                meeting.unmuteMic();
                meeting.enableWebcam();
                // The handler is subscribed before publishing, so it is already in place when the
                // message comes back on CHAT.
                meeting.pubSub.subscribe("CHAT", message -> {
                    log("pubsub message delivered on " + message.getTopic() + " from " + message.getSenderName()
                            + ": " + message.getMessage());
                    // This is set before leaveWhenDone so the check can see it. If both streams
                    // aren't on yet, a later stream event finishes the job.
                    delivered = true;
                    leaveWhenDone();
                });
                meeting.pubSub.publish("CHAT", "Hello from the example", new PubSubPublishOptions());
            }

            @Override
            public void onMeetingLeft(LeaveReason reason) {
                left = true;
                log("left: " + reason);
            }

            @Override
            public void onParticipantJoined(Participant participant) {
                log("participant joined: " + participant.getDisplayName());
                // Remote participants are watched too, and their stream events call leaveWhenDone,
                // but that method checks only the local participant's streams.
                watch(participant);
            }

            @Override
            public void onParticipantLeft(Participant participant, LeaveReason reason) {
                log("participant left: " + participant.getDisplayName() + " " + reason);
            }

            @Override
            public void onError(JSONObject error) {
                log("error " + error);
            }
        });
        // Registered before join so the events of the local mic and webcam streams are caught;
        // those streams start after onMeetingJoined.
        watch(meeting.getLocalParticipant());
        meeting.join();
    }

    void leaveWhenDone() {
        // Two streams means audio plus video, once unmuteMic and enableWebcam have both taken
        // effect. With one stream, or before delivery, nothing happens.
        if (delivered && meeting.getLocalParticipant().getStreams().size() == 2) meeting.leave();
    }

    void watch(Participant participant) {
        participant.addEventListener(new ParticipantEventListener() {
            @Override
            public void onStreamEnabled(Stream stream) {
                log(participant.getDisplayName() + " stream on: " + stream.getKind());
                leaveWhenDone();
            }

            @Override
            public void onStreamDisabled(Stream stream) {
                log(participant.getDisplayName() + " stream off: " + stream.getKind());
            }
        });
    }
}
