/*
 * Drives the SDK's local media under Robolectric, through VideoSDK, Meeting and the local
 * Participant: device lists and audio routing, mic and webcam switching, video codec fallback,
 * frame capture and processing, activity lifecycle, phone calls, end-to-end encryption and runtime
 * permissions. setUp fakes a speaker and an earpiece plus a back camera around the base class's
 * own setup, and tearDown puts VideoSDK's static listeners, camera face, selected video device and
 * key provider back, since those outlive a test. Every listener override appends a string to
 * events, and the tests wait for sequences of those strings with await, while streams is keyed
 * like "me:video". RemotePeer objects from peer(...) play other participants, and their await
 * returns a message they received, as JSON.
 */
package live.videosdk.rtc.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import live.videosdk.rtc.android.lib.AppRTCAudioManager;
import live.videosdk.rtc.android.lib.PeerConnectionUtils;
import live.videosdk.rtc.android.lib.audio.AudioRoutingManager;
import live.videosdk.rtc.android.lib.e2ee.BaseKeyProvider;
import live.videosdk.rtc.android.lib.e2ee.E2EEState;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.ParticipantEventListener;
import live.videosdk.rtc.android.listeners.TaskCompletionListener;
import live.videosdk.rtc.android.mediaDevice.DeviceInfo;
import live.videosdk.rtc.android.permission.Permission;
import live.videosdk.rtc.android.permission.PermissionHandler;
import live.videosdk.rtc.android.permission.Permissions;
import live.videosdk.rtc.android.permission.PermissionsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

/** Local media and devices: jobs of VideoSDK, Meeting and the local Participant against the stand-in. */
public class LocalMediaTest extends StandInMeeting {
    /** A back camera and two audio outputs besides, before VideoSDK starts routing audio. */
    @Before
    @Override
    public void setUp() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        List<AudioDeviceInfo> outputs = List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build());
        // Set on both AudioManager device lists; the device test expects exactly SPEAKER_PHONE and
        // EARPIECE from them.
        shadowOf(audioManager).setOutputDevices(outputs);
        shadowOf(audioManager).setAvailableCommunicationDevices(outputs);
        super.setUp();
        // Added after super.setUp, giving a back camera "1" next to camera "0" at the front, which
        // is what the device-label and changeWebcam tests rely on.
        camera("1", CameraCharacteristics.LENS_FACING_BACK);
    }

    /** Leaves, then the SDK's process-wide state goes back to what other test classes expect. */
    @After
    @Override
    public void tearDown() throws Exception {
        super.tearDown();
        // These statics survive from test to test in one process, so the listeners are nulled, the
        // preferred face goes back to front, and the private selectedVideoDevice and keyProvider
        // fields are cleared by reflection.
        VideoSDK.audioDeviceChangeEvent = null;
        VideoSDK.audioManagerEvents = null;
        PeerConnectionUtils.setPreferCameraFace("front");
        for (String field : new String[]{"selectedVideoDevice", "keyProvider"}) {
            Field f = VideoSDK.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Override
    protected MeetingEventListener listener() {
        return new Recorder() {
            @Override
            public void onExternalCallRinging() {
                events.add("call:ringing");
            }

            @Override
            public void onExternalCallStarted() {
                events.add("call:started");
            }

            @Override
            public void onExternalCallHangup() {
                events.add("call:hangup");
            }

            @Override
            public void onCodecChanged(CodecChangeInfo info) {
                // Recorded as codec:<unsupported remote
                // codec>:<previous>><current>:<kind>:<causing peer id>, for example
                // "codec:H264:H264>VP8:video:carol".
                events.add("codec:" + info.getUnsupportedRemoteCodec() + ":" + info.getPreviousCodec() + ">" + info.getCurrentCodec()
                        + ":" + info.getKind() + ":" + (info.getCausedBy() != null ? info.getCausedBy().getId() : null));
            }
        };
    }

    @Override
    protected ParticipantEventListener listener(Participant participant) {
        return new StreamRecorder(participant) {
            @Override
            public void onE2eeStateChanged(E2EEState state, Stream stream) {
                // Recorded like "me:EncryptionSuccess:video" or "bob:DecryptionFailed:video".
                events.add(id + ":" + state + ":" + stream.getKind());
            }
        };
    }

    @Test
    public void devicesAndAudioDeviceChangesReachEveryListenerStyle() {
        assertEquals(Set.of("Camera 0 (Front Camera)", "Camera 1 (Back Camera)"),
                VideoSDK.getVideoDevices().stream().map(DeviceInfo::getLabel).collect(java.util.stream.Collectors.toSet()));
        assertEquals(Set.of("SPEAKER_PHONE", "EARPIECE"),
                VideoSDK.getAudioDevices().stream().map(DeviceInfo::getDeviceId).collect(java.util.stream.Collectors.toSet()));
        // Two cameras plus two audio outputs make four devices in all.
        assertEquals(4, VideoSDK.getDevices().size());

        VideoSDK.setAudioDeviceChangeListener((selected, all) -> events.add("sdk:" + selected.getDeviceId() + all.size()));
        // Setting the SDK listener fires it at once with the current device and the device count,
        // so "sdk:SPEAKER_PHONE2" means speaker selected out of two.
        assertEquals(List.of("sdk:SPEAKER_PHONE2"), events);
        // The meeting is built but not joined, and its listener also hears the current device at
        // once.
        meeting(false, false).setAudioDeviceChangeListener((selected, all) -> events.add("meeting:" + selected + all.size()));
        VideoSDK.audioManagerEvents = (selected, all) -> events.add("legacy:" + selected + all.size());
        VideoSDK.setSelectedAudioDevice(new live.videosdk.rtc.android.mediaDevice.AudioDeviceInfo("EARPIECE", "EARPIECE"));
        // After the earpiece is chosen, the meeting listener and the legacy audioManagerEvents
        // each record EARPIECE2, and the expected list holds no second sdk entry.
        assertEquals(List.of("sdk:SPEAKER_PHONE2", "meeting:SPEAKER_PHONE2", "meeting:EARPIECE2", "legacy:EARPIECE2"), events);
        assertEquals("EARPIECE", VideoSDK.getActiveAudioDevice().getDeviceId());
        assertEquals("EARPIECE", VideoSDK.getSelectedAudioDevice().getDeviceId());

        VideoSDK.setMediaMode(AudioRoutingManager.MEDIA_MODE_TALKING);
        // Talking mode shows up as MODE_IN_COMMUNICATION on the system AudioManager.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
    }

    @Test
    public void changeMicRoutesAudioAndReplacesTheMicTrack() throws Exception {
        Meeting meeting = join(true, false);
        // getMics reports the two outputs set up in setUp as AudioDevice values.
        assertEquals(Set.of(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE, AppRTCAudioManager.AudioDevice.EARPIECE), meeting.getMics());
        meeting.changeMic(AppRTCAudioManager.AudioDevice.EARPIECE);
        assertEquals("EARPIECE", VideoSDK.getActiveAudioDevice().getDeviceId());

        CustomStreamTrack mic = VideoSDK.createAudioTrack(null, app);
        // The form that takes a track both routes audio to the device and swaps the track; await
        // polls until the producer carries that exact track object.
        meeting.changeMic(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE, mic);
        await(() -> streams.get("me:audio").getProducer().getTrack() == mic.getTrack());
        assertEquals("SPEAKER_PHONE", VideoSDK.getActiveAudioDevice().getDeviceId());
    }

    @Test
    public void changeWebcamSwitchesTheCameraWhileTheProducerKeepsGoing() throws Exception {
        Meeting meeting = join(false, true);
        Stream video = streams.get("me:video");
        meeting.changeWebcam();
        // With no argument changeWebcam moves to the back camera "1" added in setUp.
        assertEquals("1", VideoSDK.getSelectedVideoDevice().getDeviceId());
        meeting.changeWebcam("0");
        assertEquals("0", VideoSDK.getSelectedVideoDevice().getDeviceId());
        // An id with no matching camera reports error 3007 through the meeting listener.
        meeting.changeWebcam("7");
        await("error:3007");

        List<VideoFrame> frames = new CopyOnWriteArrayList<>();
        ((VideoTrack) video.getTrack()).addSink(frames::add);
        // After all the switches the test expects frames still flowing on the same Stream object
        // and no off event for the webcam.
        await(() -> frames.size() > 1);
        assertSame(video, streams.get("me:video"));
        assertFalse(events.contains("me:off:video"));
    }

    /**
     * Reads the mime type of the first codec in a consumer message's rtpParameters, for example
     * "video/VP8".
     */
    private static String mimeType(JSONObject consumer) throws Exception {
        return consumer.getJSONObject("rtpParameters").getJSONArray("codecs").getJSONObject(0).getString("mimeType");
    }

    @Test
    public void aTracksCodecIsSentFallsBackToVp8WhenItsEncoderFailsAndCannotMultistreamIfVp9() throws Exception {
        try (RemotePeer bob = peer("bob", "Bob")) {
            Meeting meeting = join(false, false);
            assertEquals(List.of("VP8", "VP9", "H264"), meeting.getAvailableVideoCodecs());
            // A static field, reset in finally so later tests see working encoders; per the test
            // name it makes this codec's encoder fail.
            DefaultVideoEncoderFactory.failingCodec = "H264";
            meeting.enableWebcam(VideoSDK.createCameraVideoTrack("h480p_w640p", "front", CustomStreamTrack.VideoMode.MOTION,
                    false, app, null, null, null, VideoCodec.H264));
            // Expected order: the codec changes from H264 to VP8 with no unsupported remote codec
            // and no causing peer, error 3008 follows, and the webcam goes on, off and on again as
            // it is sent anew.
            await("codec:null:H264>VP8:video:null", "error:3008", "me:on:video", "me:off:video", "me:on:video");
            assertEquals("VP8", meeting.getActiveVideoCodec());
            // bob first gets an H264 consumer, which is closed and replaced by a VP8 one.
            assertEquals("video/H264", mimeType(bob.await("newConsumer")));
            bob.await("consumerClosed");
            assertEquals("video/VP8", mimeType(bob.await("newConsumer")));

            meeting.disableWebcam();
            await("me:off:video");
            // With the boolean argument now true and VP9 chosen, the test expects error 3009 and a
            // VP9 consumer whose rtpParameters hold an empty encodings array.
            meeting.enableWebcam(VideoSDK.createCameraVideoTrack("h720p_w1280p", "front", CustomStreamTrack.VideoMode.MOTION,
                    true, app, null, null, null, VideoCodec.VP9));
            await("error:3009", "me:on:video");
            JSONObject consumer = bob.await("newConsumer");
            assertEquals("video/VP9", mimeType(consumer));
            assertEquals(0, consumer.getJSONObject("rtpParameters").getJSONArray("encodings").length());
        } finally {
            DefaultVideoEncoderFactory.failingCodec = null;
        }
    }

    /**
     * An H264 front-camera track shared by the codec tests that involve a peer.
     */
    private CustomStreamTrack h264Webcam() {
        return VideoSDK.createCameraVideoTrack("h480p_w640p", "front", CustomStreamTrack.VideoMode.MOTION, false, app, null, null, null, VideoCodec.H264);
    }

    @Test
    public void aWebcamThatAPeerCannotReceiveIsSentAgainWithVp8() throws Exception {
        try (RemotePeer carol = peer("carol")) {
            carol.join("Carol", "video/H264");
            join(false, false).enableWebcam(h264Webcam());
            // The expected event names H264 as the unsupported remote codec and carol as its
            // cause, and the webcam is sent again, so carol's new consumer is VP8.
            await("codec:H264:H264>VP8:video:carol", "me:on:video", "me:off:video", "me:on:video");
            assertEquals("video/VP8", mimeType(carol.await("newConsumer")));
        }
    }

    @Test
    public void withCodecSwitchingOffAPeerThatCannotReceiveTheWebcamGoesWithoutIt() throws Exception {
        // Built directly with initMeeting rather than join, passing the H264 webcam as the custom
        // video track and the test server's port; per the test name this setup has codec switching
        // off.
        recorded(VideoSDK.initMeeting(app, meetingId, "Me", false, true, "me", null, true, Map.of("video", h264Webcam()), null,
                "localhost:" + server.port(), false)).join();
        await("joined", "me:on:video");
        try (RemotePeer carol = peer("carol")) {
            carol.join("Carol", "video/H264");
            meeting.unmuteMic();
            await("me:on:audio");
            // carol's first consumer is the audio, and the active codec stays H264, so the webcam
            // is not sent again as VP8 for her.
            assertEquals("audio", carol.await("newConsumer").getString("kind"));
            meeting.muteMic();
            await("me:off:audio");
            assertEquals("H264", meeting.getActiveVideoCodec());
        }
    }

    @Test
    public void captureImageGivesTheNextWebcamFrameAsBase64JpegOnceParticipantsChecksPass() throws Exception {
        try (RemotePeer bob = peer("bob", "Bob")) {
            Meeting meeting = join(false, false);
            await("joined:bob");
            String[] jpeg = new String[1];
            TaskCompletionListener<String, String> listener = new TaskCompletionListener<>() {
                @Override
                public void onComplete(String image) {
                    jpeg[0] = image;
                    events.add("image");
                }

                @Override
                public void onError(String error) {
                    events.add("imageError:" + error);
                }
            };
            // captureImage throws an Error for a remote participant, and for the local one while
            // its webcam is not yet enabled.
            assertThrows(Error.class, () -> meeting.getParticipants().get("bob").captureImage(listener));
            assertThrows(Error.class, () -> meeting.getLocalParticipant().captureImage(listener));

            meeting.enableWebcam();
            await("me:on:video");
            meeting.getLocalParticipant().captureImage(24, 0, listener);
            await("image");
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(jpeg[0])));
            assertEquals(24, image.getHeight());
            // The requested 24 is the height, and the width comes out as 32.
            assertEquals(32, image.getWidth());
        }
    }

    @Test
    public void aVideoProcessorSeesEveryCapturedFrameAndItsResultIsWhatIsSent() throws Exception {
        VideoFrame processed = new VideoFrame(JavaI420Buffer.allocate(8, 8), 0, 0);
        VideoSDK.applyVideoProcessor(frame -> processed);
        try {
            join(false, true);
            List<VideoFrame> sent = new CopyOnWriteArrayList<>();
            ((VideoTrack) streams.get("me:video").getProducer().getTrack()).addSink(sent::add);
            await(() -> sent.size() > 2);
            // Every frame sent while the processor is applied is the very object it returned;
            // after removal the last frame sent is a different one.
            assertTrue(sent.stream().allMatch(frame -> frame == processed));
            VideoSDK.removeVideoProcessor();
            await(() -> sent.get(sent.size() - 1) != processed);
        } finally {
            // Removed again in finally because the processor is held statically by VideoSDK and
            // would reach later tests.
            VideoSDK.removeVideoProcessor();
        }
    }

    @Test
    public void theWebcamGoesOffWhenTheLifecycleActivityStopsAndBackOnWhenItResumes() throws Exception {
        // other stays a second started activity; it is stopped before lifecycle tracking is
        // switched off, so the last stop involves no visible activity at all and the webcam must
        // still stay on.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        VideoSDK.setActivityForLifeCycle(activity.get());
        try {
            join(false, true);
            activity.pause().stop();
            // While tracking is on, stopping the registered activity turns the webcam off and
            // resuming it turns the webcam on again.
            await("me:off:video");
            activity.start().resume();
            await("me:on:video");

            other.pause().stop();
            VideoSDK.setEnableActivityLifecycle(false);
            activity.pause().stop();
            // The sleep and the main-looper idle give any delayed turn-off time to run before the
            // webcam state is checked.
            Thread.sleep(300);
            shadowOf(getMainLooper()).idle();
            assertTrue(Singleton.roomClient.isWebcamEnabled());
            assertFalse(events.contains("me:off:video"));
        } finally {
            VideoSDK.setEnableActivityLifecycle(true);
            activity.destroy();
        }
    }

    @Test
    public void withoutALifecycleActivityMovingBetweenScreensKeepsTheWebcamOnAndLeavingTheAppTurnsItOff() throws Exception {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        join(false, true);
        // another screen opens, then the user comes back: each stop follows the other screen's resume
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        first.pause();
        second.resume();
        first.stop();
        second.pause();
        first.restart().resume();
        second.stop().destroy();
        // Same settling step as above, so a delayed turn-off from the screen change would already
        // show as an off event.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(Singleton.roomClient.isWebcamEnabled());
        assertFalse(events.contains("me:off:video"));

        // Stopping the only activity counts as leaving the app: the webcam goes off, and comes
        // back when the activity resumes.
        first.pause().stop();
        await("me:off:video");
        first.restart().resume();
        await("me:on:video");
        first.pause().stop().destroy();
    }

    /**
     * Counts PhoneCallBroadcastReceiver instances registered for phone-state broadcasts; the test
     * expects one while in the meeting and none after leaving.
     */
    private long phoneCallReceivers() {
        return shadowOf(app).getReceiversForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)).stream()
                .filter(receiver -> receiver instanceof PhoneCallBroadcastReceiver).count();
    }

    @Test
    public void withoutPermissionsTheMeetingsOwnMicAndWebcamReachOnErrorAndStayOff() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        meeting(true, true).join();
        // With camera and mic permission denied, join reports 3003 and 3004, each later attempt
        // reports them again, and no stream is ever added.
        await("joined", "error:3003", "error:3004");
        meeting.unmuteMic();
        meeting.enableWebcam();
        await("error:3003", "error:3004");
        assertTrue(meeting.getLocalParticipant().getStreams().isEmpty());
    }

    @Test
    public void phoneCallsReachTheExternalCallEventsAndTheOthersWhileInTheMeeting() throws Exception {
        try (RemotePeer bob = peer("bob", "Bob")) {
            join(false, false);
            assertEquals(1, phoneCallReceivers());
            for (String state : new String[]{"RINGING", "OFFHOOK", "IDLE"}) {
                app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
            }
            await("call:ringing", "call:started", "call:hangup");
            leave();
            assertEquals(0, phoneCallReceivers());
            for (String status : new String[]{"ringing", "started", "hangup"}) {
                JSONObject call = bob.await("externalCall");
                assertEquals("me:" + status, call.getString("peerId") + ":" + call.getString("status"));
            }
        }
    }

    /**
     * The key provider is set before joining, so the meeting starts with E2EE enabled; it then
     * waits for bob's video and for the local video's encryption success.
     */
    private void encryptedMeetingWithBobsVideo(BaseKeyProvider keys, RemotePeer bob) throws Exception {
        VideoSDK.setKeyProvider(keys);
        Meeting meeting = join(false, true);
        assertTrue(meeting.isE2eeEnabled());
        bob.produce("video", new JSONObject());
        await("bob:on:video", "me:EncryptionSuccess:video");
    }

    @Test
    public void aSharedKeyMakesFrameCryptorsEncryptTheLocalStreamsAndDecryptTheOthers() throws Exception {
        BaseKeyProvider keys = new BaseKeyProvider();
        // One shared key serves every participant, so bob's video decrypts as well.
        keys.setSharedKey("secret");
        try (RemotePeer bob = peer("bob", "Bob")) {
            encryptedMeetingWithBobsVideo(keys, bob);
            await("bob:DecryptionSuccess:video");
        }
    }

    @Test
    public void withPerParticipantKeysAParticipantWithoutAKeyCannotBeDecrypted() throws Exception {
        BaseKeyProvider keys = new BaseKeyProvider();
        // Only "me" has a key, so bob's video fails to decrypt.
        keys.setKey("me", "mine");
        try (RemotePeer bob = peer("bob", "Bob")) {
            encryptedMeetingWithBobsVideo(keys, bob);
            await("bob:DecryptionFailed:video");
        }
    }

    @Test
    public void checkPermissionsAsksForTheManifestNamesOfTheListInEveryFormAndReportsTheOutcome() {
        PermissionHandler handler = new PermissionHandler() {
            @Override
            public void onGranted() {
                events.add("granted");
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                events.add("denied " + deniedPermissions);
            }
        };
        VideoSDK.checkPermissions(app, List.of(Permission.video, Permission.audio), handler);
        // In this setup only MODIFY_AUDIO_SETTINGS is missing for video and audio, so it alone
        // goes to PermissionsActivity in the "permissions" extra.
        assertEquals(List.of(Manifest.permission.MODIFY_AUDIO_SETTINGS),
                List.of(shadowOf(app).getNextStartedActivity().getStringArrayExtra("permissions")));
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        VideoSDK.checkPermissions(app, List.of(Permission.video, Permission.audio), "why", handler);
        // Once it is granted nothing is missing, so Permissions.check calls onGranted at once and
        // starts no activity, and the rationale is never used.
        assertEquals(List.of("granted"), events);

        List<Permission> bluetooth = List.of(Permission.bluetooth, Permission.video);
        VideoSDK.checkPermissions(app, bluetooth, new Permissions.Options(), handler);
        // bluetooth maps to BLUETOOTH_CONNECT, the only permission missing from this list.
        assertEquals(List.of(Manifest.permission.BLUETOOTH_CONNECT),
                List.of(shadowOf(app).getNextStartedActivity().getStringArrayExtra("permissions")));
        VideoSDK.checkPermissions(app, bluetooth, "why", new Permissions.Options(), handler);
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals("why", asked.getStringExtra("rationale"));
        // Robolectric runs onCreate with no saved state, and the request made there is read back
        // from the activity's shadow.
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, asked).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The denied result makes report check the permission again and call onDenied with the
        // still-missing BLUETOOTH_CONNECT.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("granted", "denied [" + Manifest.permission.BLUETOOTH_CONNECT + "]"), events);
    }
}
