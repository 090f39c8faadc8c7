/*
 * Gives the app a single meeting object over the shared room client. Control methods forward to
 * Singleton.roomClient, mostly unchanged. A private RoomEventListener, registered in the
 * constructor, receives low-level room callbacks. It updates the meeting's own state (remote
 * participants and characters by id, and the current presenter id) inside the callback, then posts
 * each MeetingEventListener notification to the main handler. The inner PubSub and RealtimeStore
 * classes register their own room listeners and keep per-topic and per-key listener lists, which
 * decide when the room client is asked to subscribe, observe or stop.
 */
package live.videosdk.rtc.android;

import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import io.github.crow_misia.mediasoup.Consumer;
import io.github.crow_misia.mediasoup.Producer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import live.videosdk.rtc.android.agent.AgentParticipant;
import live.videosdk.rtc.android.agent.AgentState;
import live.videosdk.rtc.android.character.CharacterConfig;
import live.videosdk.rtc.android.character.CharacterEventHandler;
import live.videosdk.rtc.android.lib.AppRTCAudioManager;
import live.videosdk.rtc.android.lib.LeaveReason;
import live.videosdk.rtc.android.lib.MeetingMode;
import live.videosdk.rtc.android.lib.MeetingState;
import live.videosdk.rtc.android.lib.PubSubMessage;
import live.videosdk.rtc.android.lib.QualityLimitationState;
import live.videosdk.rtc.android.lib.QualityLimitationType;
import live.videosdk.rtc.android.lib.RoomEventListener;
import live.videosdk.rtc.android.lib.StreamState;
import live.videosdk.rtc.android.lib.audio.AudioDevice;
import live.videosdk.rtc.android.lib.e2ee.E2EEState;
import live.videosdk.rtc.android.lib.lv.SupplierMutableLiveData;
import live.videosdk.rtc.android.lib.model.Consumers;
import live.videosdk.rtc.android.lib.model.Peer;
import live.videosdk.rtc.android.lib.model.Peers;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.EventCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;
import live.videosdk.rtc.android.lib.tracing.SpanScope;
import live.videosdk.rtc.android.lib.transcription.PostTranscriptionConfig;
import live.videosdk.rtc.android.lib.transcription.TranscriptionConfig;
import live.videosdk.rtc.android.lib.transcription.TranscriptionText;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.MicRequestListener;
import live.videosdk.rtc.android.listeners.PubSubMessageListener;
import live.videosdk.rtc.android.listeners.RealtimeStoreCallback;
import live.videosdk.rtc.android.listeners.RealtimeStoreListener;
import live.videosdk.rtc.android.listeners.RelayRequestListener;
import live.videosdk.rtc.android.listeners.TaskCompletionListener;
import live.videosdk.rtc.android.listeners.WebcamRequestListener;
import live.videosdk.rtc.android.mediaDevice.AudioDeviceInfo;
import live.videosdk.rtc.android.model.LivestreamOutput;
import live.videosdk.rtc.android.model.PubSubMessageDropInfo;
import live.videosdk.rtc.android.model.PubSubPublishOptions;
import live.videosdk.rtc.android.model.PubSubSubscribeOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class Meeting {
  private final String meetingId;
  /**
   * Holds remote participants keyed by peer id. onPeerAdd fills it and onPeerRemove empties it,
   * and both room callbacks and app calls read it, so it is a concurrent map. The local
   * participant is kept in its own field, and callbacks that take a peer id compare against it
   * separately.
   */
  private final Map<String, Participant> participants = new ConcurrentHashMap<>();
  /**
   * Holds characters keyed by id. An entry is added both when a character initialises through
   * characterEventHandler and in onCharacterAdd. onConsumerAdd and onConsumerRemove use it as a
   * fallback for peer ids that are not participants.
   */
  private final Map<String, live.videosdk.rtc.android.character.Character> characters = new ConcurrentHashMap<>();
  /**
   * Each posted dispatch loop iterates a snapshot of this copy-on-write list. A listener added or
   * removed while events are being delivered does not disturb the loop in progress and takes
   * effect from the next event.
   */
  private final List<MeetingEventListener> eventListeners = new CopyOnWriteArrayList<>();
  private final Participant localParticipant;
  /**
   * Peer id of whoever owns the current "share" stream, or null. It is set when a share producer
   * or consumer is added. It is cleared when that stream is removed or its owner leaves, and each
   * change is followed by an onPresenterChanged dispatch.
   */
  private String activePresenterId;
  /**
   * Both pubSub and realtimeStore are created in the constructor. If an exception is thrown before
   * their assignment, they stay null.
   */
  public PubSub pubSub;
  public RealtimeStore realtimeStore;
  /**
   * Taken from the shared room store at construction and returned as the same objects by getPeers
   * and getConsumers, not copied.
   */
  private final SupplierMutableLiveData<Peers> peers;
  private final SupplierMutableLiveData<Consumers> consumers;

  public Meeting(String meetingId, Participant localParticipant) {
    this.meetingId = meetingId;
    this.localParticipant = localParticipant;
    this.peers = Singleton.roomStore.getPeers();
    this.consumers = Singleton.roomStore.getConsumers();

    try {
      // Clears the global room listener list first, which drops listeners left by any earlier
      // Meeting, including its PubSub and RealtimeStore listeners. PubSub and RealtimeStore are
      // constructed only after the clear because their constructors register listeners as well;
      // registering them before the clear would lose them.
      Singleton.getListeners().clear();
      eventListeners.clear();
      pubSub = new PubSub();
      realtimeStore = new RealtimeStore();
      // roomEventListener and characterEventHandler are field initialisers. They already exist
      // when this constructor body runs, even though they are declared below it in the source.
      Singleton.addRoomEventListener(roomEventListener);
      Singleton.addCharacterEventHandler(characterEventHandler);
    } catch (Exception e) {
      // A failure here is only traced, and the Meeting is still returned. In that case some of
      // pubSub, realtimeStore and the room listeners may never have been set up.
      SdkTracer.error("Meeting: " + e.getMessage(), ComponentCategory.MEETING);
    }
  }

  /**
   * Records every initialised character in the characters map before running the default handling.
   * A later onCharacterAdd with the same id reuses this object, and consumers for that id attach
   * their streams to it.
   */
  public final CharacterEventHandler characterEventHandler = new CharacterEventHandler() {
    @Override
    public void onInitCharacter(live.videosdk.rtc.android.character.Character character) {
      if (character != null) {
        // Keyed by the character's own id, so room callbacks that carry that id find this object.
        // A null character is skipped, but super still runs.
        characters.put(character.getCharacterId(), character);
      }
      super.onInitCharacter(character);
    }
  };

  /**
   * A null listener is logged rather than thrown. The list accepts duplicates, so adding the same
   * listener twice makes it receive every event twice.
   */
  public void addEventListener(MeetingEventListener meetingEventListener) {
    if (meetingEventListener != null) {
      eventListeners.add(meetingEventListener);
      SdkTracer.traceEvent("Listener added to Meeting", null, (SpanScope) null, ComponentCategory.MEETING,
          EventCategory.TELEMETRY);
    } else {
      SdkTracer.error("Not able to add Listener because it is null", ComponentCategory.MEETING);
    }
  }

  public void removeEventListener(MeetingEventListener meetingEventListener) {
    if (meetingEventListener != null) {
      SdkTracer.traceEvent("Listener removed from Meeting", null, (SpanScope) null, ComponentCategory.MEETING,
          EventCategory.TELEMETRY);
      // Removes one occurrence only. A listener added twice must be removed twice to stop
      // receiving events.
      eventListeners.remove(meetingEventListener);
    } else {
      SdkTracer.error("Not able to remove Listener because it is null", ComponentCategory.MEETING);
    }
  }

  public void removeAllListeners() {
    SdkTracer.traceEvent("All Listeners removed from Meeting", null, (SpanScope) null, ComponentCategory.MEETING,
        EventCategory.TELEMETRY);
    // Clears only the meeting-level listeners. PubSub subscriptions and RealtimeStore observers
    // are kept in their own maps and are unaffected.
    eventListeners.clear();
  }

  /**
   * Every override either forwards straight to the app or first updates participants, characters
   * or activePresenterId in the calling thread. Notifications are posted to the main handler, so
   * app listeners always run on the main thread, in posting order.
   */
  private final RoomEventListener roomEventListener = new RoomEventListener() {
    @Override
    public void onMeetingJoined() {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onMeetingJoined();
        }
      });
    }

    @Override
    public void onRemoveParticipantForSwitchMeeting() {
      // Works on a copy of the peer list, so the loop does not walk the live collection while
      // removal callbacks are being fired.
      List<Peer> peersList = new ArrayList<>(peers.getValue().getAllPeers());
      for (Peer peer : peersList) {
        // Fires onPeerRemove on every registered room listener, this one included. Each remote
        // participant is therefore removed from participants and announced as left with
        // LeaveReason.UNKNOWN and no span.
        for (RoomEventListener listener : Singleton.getListeners()) {
          listener.onPeerRemove(peer.getId(), null, LeaveReason.UNKNOWN);
        }
      }
    }

    @Override
    public void onMeetingJoined(String message) {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onMeetingJoined(message);
        }
      });
    }

    @Override
    public void onMeetingLeft(LeaveReason leaveReason) {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onMeetingLeft();
          // Both overloads of onMeetingLeft are called on each listener, first without and then
          // with the reason. A listener implementing both receives two calls per leave.
          listener.onMeetingLeft(leaveReason);
        }
      });
    }

    @Override
    public void onEntryRequested(String peerId, String name) {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onEntryRequested(peerId, name);
        }
      });
    }

    @Override
    public void onEntryResponded(String peerId, String decision, SpanScope parentSpanScope) {
      // Traced synchronously with the incoming span before the listener dispatch is queued.
      SdkTracer.traceEvent("Emitting ENTRY_RESPONDED Event", null, parentSpanScope, ComponentCategory.MEETING,
          EventCategory.TELEMETRY);
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onEntryResponded(peerId, decision);
        }
      });
    }

    @Override
    public void onPeerAdd(String id, JSONObject jsonObject, SpanScope parentSpanScope) {
      // The incoming JSON is modified in place. Agent bookkeeping keys are removed from metaData
      // before the participant is built, so the Participant never sees them.
      JSONObject metaData = jsonObject.optJSONObject("metaData");
      String agentId = null;
      if (metaData != null) {
        // optString with a null fallback gives null when no agent_id is present. The id is read
        // before the keys are stripped. For example, metaData {agent_id:"a1", role:"x"} leaves
        // agentId "a1" and metaData {role:"x"}.
        agentId = metaData.optString("agent_id", null);
        metaData.remove("agent_id");
        metaData.remove("enableAgentEvents");
        metaData.remove("agent_name");
        metaData.remove("is_videosdk_agent");
      }
      Participant participant;
      // A missing isAgent flag counts as false, which creates a plain Participant.
      if (jsonObject.optBoolean("isAgent", false)) {
        participant = new AgentParticipant(jsonObject, agentId);
      } else {
        participant = new Participant(jsonObject);
      }
      // A second add for the same id replaces the stored participant without sending a left event
      // for the old one.
      participants.put(id, participant);

      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onParticipantJoined(participant);
        }
      });
    }

    @Override
    public void onPeerRemove(String peerId, SpanScope parentSpanScope, LeaveReason reason) {
      // Unknown peer ids are ignored entirely: no removal, no key cleanup and no event.
      Participant participant = participants.get(peerId);
      if (participant != null) {
        participants.remove(peerId);
		   // Drops that peer's end-to-end encryption key from the per-peer key map, but only when
		   // a key provider with a non-empty map exists.
		   if(VideoSDK.getKeyProvider()!=null && VideoSDK.getKeyProvider().keyMap!=null && !VideoSDK.getKeyProvider().keyMap.isEmpty()){
          VideoSDK.getKeyProvider().keyMap.remove(peerId);
        }
        Singleton.getMainHandler().post(() -> {
          for (MeetingEventListener listener : eventListeners) {
            // Both onParticipantLeft overloads are called on each listener, the second carrying
            // the leave reason.
            listener.onParticipantLeft(participant);
            listener.onParticipantLeft(participant, reason);
          }
        });

        // If the leaving participant was presenting, the presenter is cleared and listeners
        // receive a presenter change after the left events, because that runnable is posted later.
        if (participant.getId().equals(activePresenterId)) {
          activePresenterId = null;
          SdkTracer.traceEvent("Emitting PRESENTER_CHANGED Event", null, parentSpanScope, ComponentCategory.MEETING,
              EventCategory.TELEMETRY);
          Singleton.getMainHandler().post(() -> {
            for (MeetingEventListener listener : eventListeners) {
              listener.onPresenterChanged(activePresenterId);
            }
          });
        }
      }
    }

    @Override
    public void onProducerAdd(Producer producer, SpanScope parentSpanScope) {
      // Producers are always the local participant's own media, so the new stream is attached to
      // localParticipant.
      Stream stream = new Stream(producer);
      localParticipant.addStream(stream);

      if (stream.getKind().equals("share")) {
        // A local "share" producer makes the local participant the presenter.
        activePresenterId = localParticipant.getId();
        SdkTracer.traceEvent("Emitting PRESENTER_CHANGED Event", null, parentSpanScope, ComponentCategory.MEETING,
            EventCategory.TELEMETRY);
        Singleton.getMainHandler().post(() -> {
          for (MeetingEventListener listener : eventListeners) {
            listener.onPresenterChanged(activePresenterId);
          }
        });
      }
    }

    @Override
    public void onProducerRemove(String producerId, SpanScope parentSpanScope) {
      // deleteStream returns the removed stream or null. Only a removed "share" stream clears the
      // presenter and notifies listeners.
      Stream stream = localParticipant.deleteStream(producerId);

      if (stream != null && stream.getKind().equals("share")) {
        activePresenterId = null;
        SdkTracer.traceEvent("Emitting PRESENTER_CHANGED Event", null, parentSpanScope, ComponentCategory.MEETING,
            EventCategory.TELEMETRY);
        Singleton.getMainHandler().post(() -> {
          for (MeetingEventListener listener : eventListeners) {
            listener.onPresenterChanged(activePresenterId);
          }
        });
      }

    }

    @Override
    public void onConsumerAdd(String peerId, String type, Consumer consumer, SpanScope parentSpanScope) {
      // A consumer carries remote media. The peer id is first looked up among participants, and
      // characters are tried only when no participant matches.
      Participant participant = participants.get(peerId);
      if (participant != null) {
        Stream stream = new Stream(consumer);
        participant.addStream(stream);
        // For video from non-agent participants, the participant's current quality setting is
        // applied to the new consumer on the main thread. Agent video keeps whatever quality the
        // room client chose.
        if (stream.getKind().equals("video") && !(participant instanceof AgentParticipant)) {
          Singleton.getMainHandler().post(() -> {
            Singleton.roomClient.setConsumerQuality(stream.getId(), participant.getQuality());
          });
        }
        if (stream.getKind().equals("share")) {
          // A remote "share" consumer makes its owner the presenter, replacing any previous
          // presenter id.
          activePresenterId = participant.getId();
          SdkTracer.traceEvent("Emitting PRESENTER_CHANGED Event", null, parentSpanScope, ComponentCategory.MEETING,
              EventCategory.TELEMETRY);
          Singleton.getMainHandler().post(() -> {
            for (MeetingEventListener listener : eventListeners) {
              listener.onPresenterChanged(activePresenterId);
            }
          });
        }
      } else {
        // Consumers whose peer id matches neither a participant nor a character are not attached
        // to anything.
        live.videosdk.rtc.android.character.Character character = characters.get(peerId);
        if (character != null) {
          Stream stream = new Stream(consumer);
          character.addStream(stream);
        }
      }
    }

    @Override
    public void onConsumerRemove(String peerId, String consumerId, SpanScope parentSpanScope) {
      Participant participant = participants.get(peerId);
      if (participant != null) {
        // The presenter is cleared only when the removed consumer was a "share" stream. Removing
        // audio or video leaves it unchanged.
        Stream stream = participant.deleteStream(consumerId);
        if (stream != null && stream.getKind().equals("share")) {
          activePresenterId = null;
          SdkTracer.traceEvent("Emitting PRESENTER_CHANGED Event", null, parentSpanScope, ComponentCategory.MEETING,
              EventCategory.TELEMETRY);
          Singleton.getMainHandler().post(() -> {
            for (MeetingEventListener listener : eventListeners) {
              listener.onPresenterChanged(activePresenterId);
            }
          });
        }
      } else {
        live.videosdk.rtc.android.character.Character character = characters.get(peerId);
        if (character != null) {
          // Character streams are removed without any event or presenter change.
          character.deleteStream(consumerId);
        }
      }
    }

    @Override
    public void onSpeakerChanged(String peerId) {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onSpeakerChanged(peerId);
        }
      });
    }

    @Override
    public void onRecordingStateChanged(String status) {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onRecordingStateChanged(status);
        }
      });

    }

    @Override
    public void onTranscriptionStateChanged(JSONObject data) {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onTranscriptionStateChanged(data);
        }
      });
    }

    @Override
    public void onTranscriptionText(TranscriptionText data) {
      SdkTracer.traceEvent("Emitting TRANSCRIPTION_TEXT Event", null, (SpanScope) null, ComponentCategory.MEETING,
          EventCategory.REALTIME);
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onTranscriptionText(data);
        }
      });
    }

    @Override
    public void onRecordingStarted() {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onRecordingStarted();
        }
      });
    }

    @Override
    public void onRecordingStopped() {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onRecordingStopped();
        }
      });
    }

    @Override
    public void onLivestreamStateChanged(String status) {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onLivestreamStateChanged(status);
        }
      });
    }

    @Override
    public void onLivestreamStarted() {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onLivestreamStarted();
        }
      });
    }

    @Override
    public void onLivestreamStopped() {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onLivestreamStopped();
        }
      });
    }

    @Override
    public void onHlsStarted() {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onHlsStarted();
        }
      });
    }

    @Override
    public void onHlsStopped() {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onHlsStopped();
        }
      });
    }

    @Override
    public void onHlsStateChanged(JSONObject data) {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onHlsStateChanged(data);
        }
      });
    }

    @Override
    public void onMicRequested(String peerId, SpanScope parentScope) {
      // Tracing happens in the callback thread. The request itself is delivered to listeners on
      // the main thread.
      SdkTracer.traceEvent("Emitting ENABLE_MIC_REQUESTED Event", null, parentScope, ComponentCategory.MEDIA,
          EventCategory.TELEMETRY);
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          // Each listener receives its own MicRequestListener. accept enables the microphone with
          // no custom track, under the request's span. reject only traces and sends nothing back.
          listener.onMicRequested(peerId, new MicRequestListener() {
            @Override
            public void accept() {
              SdkTracer.traceEvent("Accept Request of EnableMic", null, parentScope, ComponentCategory.MEDIA,
                  EventCategory.TELEMETRY);
              Singleton.roomClient.enableMic(null, parentScope);
            }

            @Override
            public void reject() {
              SdkTracer.traceEvent("Reject Request of EnableMic", null, parentScope, ComponentCategory.MEDIA,
                  EventCategory.WARN);

            }
          });
        }
      });
    }

    @Override
    public void onWebcamRequested(String peerId, SpanScope parentSpan) {
      SdkTracer.traceEvent("Emitting ENABLE_WEBCAM_REQUESTED Event", null, parentSpan, ComponentCategory.MEDIA,
          EventCategory.TELEMETRY);
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          // Mirrors the mic request. accept enables the camera with no custom track, and reject
          // only records a warning trace.
          listener.onWebcamRequested(peerId, new WebcamRequestListener() {
            @Override
            public void accept() {
              SdkTracer.traceEvent("Accept Request of EnableWebCam", null, parentSpan, ComponentCategory.MEDIA,
                  EventCategory.TELEMETRY);
              Singleton.roomClient.enableCam(null, parentSpan);
            }

            @Override
            public void reject() {
              SdkTracer.traceEvent("Reject Request of EnableWebCam", null, parentSpan, ComponentCategory.MEDIA,
                  EventCategory.WARN);
            }
          });
        }
      });
    }

    @Override
    public void onExternalCallStarted() {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onExternalCallStarted();
        }
      });
    }

    @Override
    public void onExternalCallRinging() {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onExternalCallRinging();
        }
      });
    }

    @Override
    public void onExternalCallHangup() {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onExternalCallHangup();
        }
      });
    }

    @Override
    public void onError(JSONObject data) {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onError(data);
        }
      });
    }

    @Override
    public void onMeetingStateChanged(MeetingState meetingState) {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onMeetingStateChanged(meetingState);
        }
      });
    }

    @Override
    public void onPeerModeChanged(JSONObject data) {
      String peerId;
      try {
        // getString throws JSONException when peerId or mode is missing. That exception is caught
        // below, and then no mode change is stored or posted.
        peerId = data.getString("peerId");
        String modeString = data.getString("mode");
        // The mode string must match a MeetingMode constant name exactly, since valueOf is
        // case-sensitive.
        MeetingMode mode = MeetingMode.valueOf(modeString);
        // The local participant is checked first because it is held in its own field. Remote ids
        // that match no participant still reach listeners.
        if (peerId.equals(localParticipant.getId())) {
          // Update local participant's mode
          localParticipant.setMode(mode.toString());
        } else {
          // Update remote participant's mode
          Participant participant = participants.get(peerId);
          if (participant != null) {
            participant.setMode(mode.toString());
          }
        }
        Singleton.getMainHandler().post(() -> {
          for (MeetingEventListener listener : eventListeners) {
            // Listeners receive the raw JSON, not the parsed MeetingMode.
            listener.onParticipantModeChanged(data);
          }
        });
      } catch (JSONException e) {
        SdkTracer.error("Error in onPeerModeChanged(): " + e.getMessage(), ComponentCategory.MEETING);
        e.printStackTrace();
      }
    }

    @Override
    public void onPinStateChanged(JSONObject data) {
      SdkTracer.traceEvent("Emitting PIN_STATE_CHANGED Event", null, (SpanScope) null, ComponentCategory.MEETING,
          EventCategory.TELEMETRY);
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onPinStateChanged(data);
        }
      });
    }

    @Override
    public void onCharacterAdd(String id, JSONObject jsonObject) {
      // An existing character, such as one recorded through characterEventHandler, is reused. Only
      // an unknown id builds a new Character from the JSON.
      live.videosdk.rtc.android.character.Character character = characters.get(id);
      if (character == null) {
        character = new live.videosdk.rtc.android.character.Character(jsonObject);
        characters.put(id, character);
      }
      live.videosdk.rtc.android.character.Character finalCharacter = character;
      // The effectively-final copy lets the lambdas capture the character chosen above.
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onCharacterJoined(finalCharacter);
        }
      });
      // Meeting listeners and global character handlers are notified in two separate posts to the
      // same handler, so meeting listeners always run first.
      Singleton.getMainHandler().post(() -> {
        for (CharacterEventHandler listener : Singleton.getCharacterEventHandlers()) {
          listener.onCharacterJoined(finalCharacter);
        }
      });
      SdkTracer.traceEvent("Emitting CHARACTER_JOINED Event", null, (SpanScope) null, ComponentCategory.MEETING,
          EventCategory.TELEMETRY);
    }

    @Override
    public void onCharacterRemove(String id) {
      live.videosdk.rtc.android.character.Character character = characters.get(id);
      if (character != null) {
        // Only ids already in the map produce removal events.
        if (characters.containsKey(id)) {
          characters.remove(id);
          Singleton.getMainHandler().post(() -> {
            for (MeetingEventListener listener : eventListeners) {
              listener.onCharacterLeft(character);
            }
          });
          Singleton.getMainHandler().post(() -> {
            for (CharacterEventHandler listener : Singleton.getCharacterEventHandlers()) {
              // Character handlers get the no-argument onCharacterLeft, while meeting listeners
              // also receive the removed Character.
              listener.onCharacterLeft();
            }
          });
          SdkTracer.traceEvent("Emitting CHARACTER_LEFT Event", null, (SpanScope) null, ComponentCategory.MEETING,
              EventCategory.TELEMETRY);
        }

      }
    }

    @Override
    public void onWhiteboardStarted(String whiteboardUrl) {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onWhiteboardStarted(whiteboardUrl);
        }
      });
      SdkTracer.traceEvent("Emitting WHITEBOARD_STARTED Event", null, (SpanScope) null, ComponentCategory.MEETING,
          EventCategory.TELEMETRY);
    }

    @Override
    public void onWhiteboardStopped() {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onWhiteboardStopped();
        }
      });
      SdkTracer.traceEvent("Emitting WHITEBOARD_STOPPED Event", null, (SpanScope) null, ComponentCategory.MEETING,
          EventCategory.TELEMETRY);
    }

    @Override
    public void onPausedAllStreams(String kind) {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onPausedAllStreams(kind);
        }
      });
      SdkTracer.traceEvent("Emitting PAUSED_ALL_STREAM Event", null, (SpanScope) null, ComponentCategory.MEETING,
          EventCategory.TELEMETRY);
    }

    @Override
    public void onResumedAllStreams(String kind) {
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onResumedAllStreams(kind);
        }
      });
      SdkTracer.traceEvent("Emitting RESUMED_ALL_STREAM Event", null, (SpanScope) null, ComponentCategory.MEETING,
          EventCategory.TELEMETRY);
    }

    @Override
    public void onMediaRelayStarted(String destinationMeetingId) {
      // The destination meeting id goes into the trace attributes so relay start and stop traces
      // can be matched up.
      Map<String, String> attr = new HashMap<>();
      attr.put("meetingId", destinationMeetingId);
      SdkTracer.traceEvent("Emitting MEDIA_RELAY_STARTED Event", attr, (SpanScope) null, ComponentCategory.MEETING,
          EventCategory.TELEMETRY);
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onMediaRelayStarted(destinationMeetingId);
        }
      });
    }

    @Override
    public void onMediaRelayStopped(String meetingId, String message) {
      Map<String, String> attr = new HashMap<>();
      attr.put("meetingId", meetingId);
      SdkTracer.traceEvent("Emitting MEDIA_RELAY_STOPPED Event", attr, (SpanScope) null, ComponentCategory.MEETING,
          EventCategory.TELEMETRY);
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onMediaRelayStopped(meetingId, message);
        }
      });
    }

    @Override
    public void onMediaRelayError(String meetingId, String errorMessage) {
      SdkTracer.traceEvent("Emitting MEDIA_RELAY_ERROR Event", null, (SpanScope) null, ComponentCategory.MEETING,
          EventCategory.ERROR);
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onMediaRelayError(meetingId, errorMessage);
        }
      });
    }

    @Override
    public void onMediaRelayRequestReceived(String relayPeerId, String relayMeetingId, String name) {
      SdkTracer.traceEvent("Emitting MEDIA_RELAY_REQUEST_RECEIVED Event", null, (SpanScope) null, ComponentCategory.MEETING,
          EventCategory.TELEMETRY);
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          // accept and reject reply to the room client with the decision strings "allowed" and
          // "denied", together with the requesting relay peer and meeting ids.
          listener.onMediaRelayRequestReceived(relayPeerId, relayMeetingId, name, new RelayRequestListener() {
            @Override
            public void accept() {
              SdkTracer.traceEvent("Accept Request of MediaRelay", null, (SpanScope) null, ComponentCategory.TRANSPORT,
                  EventCategory.TELEMETRY);
              Singleton.roomClient.handleRelayRequestResponse("allowed", relayPeerId, relayMeetingId);
            }

            @Override
            public void reject() {
              SdkTracer.traceEvent("Reject Request of MediaRelay", null, (SpanScope) null, ComponentCategory.TRANSPORT,
                  EventCategory.WARN);
              Singleton.roomClient.handleRelayRequestResponse("denied", relayPeerId, relayMeetingId);
            }
          });
        }
      });
    }

    @Override
    public void onMediaRelayRequestResponse(String decidedBy, String decision) {
      Map<String, String> attr = new HashMap<>();
      attr.put("decidedBy", decidedBy);
      attr.put("decision", decision);
      SdkTracer.traceEvent("Emitting MEDIA_RELAY_REQUEST_RESPONSE Event", attr, (SpanScope) null, ComponentCategory.MEETING,
          EventCategory.TELEMETRY);
      Singleton.getMainHandler().post(() -> {
        for (MeetingEventListener listener : eventListeners) {
          listener.onMediaRelayRequestResponse(decidedBy, decision);
        }
      });
    }

    @Override
    public void onE2eeStateChanged(E2EEState state, String kind, String peerId) {
      // Below Android N, per-participant encryption state is not delivered and only the default
      // handling runs.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        super.onE2eeStateChanged(state, kind, peerId);
        return;
      }
      // Encryption state for the local id goes to the local participant, and other known peers get
      // their own update. super runs in every case after routing.
      if (localParticipant.getId().equals(peerId)) {
        localParticipant.e2eeListener(state, kind);
      } else {
        Participant participant = participants.get(peerId);
        if (participant != null) {
          participant.e2eeListener(state, kind);
        } 
      }
      super.onE2eeStateChanged(state, kind, peerId);
    }

    @Override
    public void onQualityLimitation(QualityLimitationType kind, QualityLimitationState state) {
        Singleton.getMainHandler().post(() -> {
            for (MeetingEventListener l : eventListeners) {
                l.onQualityLimitation(kind, state);
            }
        });
    }

    @Override
    public void onStreamStateChanged(StreamState state, String peerId, String trackId) {
       // Only remote participants are looked up. The track id is matched against each stream's
       // track, and the stream's kind is what reaches the participant. States for unknown peers or
       // unmatched tracks are dropped.
       Participant peer = participants.get(peerId);
       if(peer != null){
         for (Stream stream : peer.getStreams().values()) {
           if (stream.getTrack().id().equals(trackId)) {
             peer.onStreamStateChanged(state, peerId, stream.getKind());
           }
         }
       }
    }

    @Override
    public void onAgentStateChanged(String peerId, String stateStr) {
      Participant participant = participants.get(peerId);
      // Non-agent participants and unknown ids ignore agent state changes.
      if(participant instanceof AgentParticipant) {
        AgentState state;
        try {
          // The state string is upper-cased before lookup, so "idle" becomes IDLE. Names that
          // match no AgentState constant fall back to IDLE instead of failing.
          state = AgentState.valueOf(stateStr.toUpperCase());
        } catch (IllegalArgumentException e) {
          state = AgentState.IDLE;
        }
        ((AgentParticipant) participant).handleAgentStateChanged(state);
      }
    }

    @Override
    public void onAgentTranscription(String senderId, JSONObject data) {
      // The sender is resolved to the local participant, a known remote participant, or null when
      // the id is unknown. Agents therefore may receive a null sender.
      Participant sender = localParticipant.getId().equals(senderId) ? localParticipant : participants.containsKey(senderId) ? participants.get(senderId) : null;
      // The segment is parsed once, and the same object is handed to every agent participant in
      // the meeting.
      TranscriptionSegment segment = TranscriptionSegment.fromJSON(data);
      for (Participant p : participants.values()) {
        if (p instanceof AgentParticipant) {
          ((AgentParticipant) p).handleTranscriptionReceived(segment, sender);
        }
      }
    }

    @Override
    public void onAgentMetrics(JSONObject data) {
      // Metrics carry no target id, so the same JSON goes to every agent participant.
      for(Participant p : participants.values()){
        if(p instanceof AgentParticipant) {
          ((AgentParticipant) p).handleAgentMetrics(data);
        }
      }
    }

    @Override
    public void onCodecChanged(String unsupportedCodec, String currentCodec,
                               String previousCodec, String kind, String participantId) {
      // Dispatched on the main thread; an exception thrown by an app listener
      // is logged instead of propagated.
      Singleton.getMainHandler().post(() -> {
        try {
          // causedBy is null when no participant id is given or the id is not a known remote
          // participant.
          Participant causedBy = participantId != null ? participants.get(participantId) : null;
          // Each codec name is parsed independently, so an unknown name becomes null in its own
          // slot without affecting the others.
          CodecChangeInfo info = new CodecChangeInfo(
              parseCodec(unsupportedCodec),
              parseCodec(currentCodec),
              parseCodec(previousCodec),
              kind,
              causedBy);
          for (MeetingEventListener listener : eventListeners) {
            listener.onCodecChanged(info);
          }
        } catch (Exception e) {
          SdkTracer.warn("onCodecChanged: app listener threw: " + e.getMessage(), ComponentCategory.MEDIA);
        }
      });
    }
  };

  /**
   * Map a codec name ("H264", "VP8", etc.) to [VideoCodec].
   * Returns null when no codec name is given or when the name is not
   * part of the enum.
   */
  private static VideoCodec parseCodec(String codecName) {
    if (codecName == null) return null;
    try {
      // Uppercase so that lowercase or mixed-case names still match the enum.
      return VideoCodec.valueOf(codecName.toUpperCase());
    } catch (IllegalArgumentException unknown) {
      // An unknown name is logged and mapped to null, so a CodecChangeInfo is still built and
      // delivered.
      SdkTracer.warn("onCodecChanged: unknown codec name \"" + codecName +
          "\", not in VideoCodec enum", ComponentCategory.MEDIA);
      return null;
    }
  }

  public live.videosdk.rtc.android.character.Character createCharacter(CharacterConfig characterConfig) {
    // The new character is not added to the characters map here. It enters that map only through
    // characterEventHandler or onCharacterAdd.
    return new live.videosdk.rtc.android.character.Character(characterConfig);
  }

  public boolean isE2eeEnabled() {
    // Reports true when a key provider exists and holds either a shared key or at least one
    // per-peer key.
    return VideoSDK.getKeyProvider() != null && (VideoSDK.getKeyProvider().sharedKey != null || !VideoSDK.getKeyProvider().keyMap.isEmpty());
  }

  public void join() {
    Singleton.roomClient.join();
  }

  public void leave() {
    // Closes the local room client with reason MANUAL_LEAVE_CALLED and no span. end calls
    // closeRoom instead.
    Singleton.roomClient.close(null, LeaveReason.MANUAL_LEAVE_CALLED);
  }

  public void end() {
    Singleton.roomClient.closeRoom();
  }

  public void muteMic() {
    // The null arguments mean no custom track and no parent span, for both muting and unmuting.
    Singleton.roomClient.disableMic(null, null);
  }

  public void unmuteMic() {
    Singleton.roomClient.enableMic(null, null);
  }

  public void unmuteMic(CustomStreamTrack customAudioStream) {
    // Same as unmuteMic, but the given custom audio track is handed to the room client.
    Singleton.roomClient.enableMic(customAudioStream, null);
  }

  public void disableWebcam() {
    Singleton.roomClient.disableCam(null, null);
  }

  public void enableWebcam() {
    Singleton.roomClient.enableCam(null, null);
  }

  public void enableWebcam(CustomStreamTrack customVideoStream) {
    // Same as enableWebcam, but publishes the given custom video track.
    Singleton.roomClient.enableCam(customVideoStream, null);
  }

  public void disableScreenShare() {
    Singleton.roomClient.disableShare();
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public void enableScreenShare(Intent intent, Boolean withAudio) {
    Singleton.roomClient.enableShare(intent, withAudio);
  }

  public void enableScreenShare(CustomStreamTrack customAudioStream, Boolean withAudio) {
    Singleton.roomClient.enableShare(customAudioStream, withAudio);
  }

  public void sendChatMessage() throws Exception {
    // Always throws, whatever the meeting state.
    throw new Exception("Method not implemented");
  }

  public void startRecording(String webhookUrl, String dirPath, JSONObject config,
      PostTranscriptionConfig transcription) {
    // All four arguments are forwarded unchanged, nulls included.
    Singleton.roomClient.startRecording(webhookUrl, dirPath, config, transcription);
  }

  public void stopRecording() {
    Singleton.roomClient.stopRecording();
  }

  public void startLivestream(List<LivestreamOutput> outputs, JSONObject config) {
    // The output list and config are passed through without any checks here.
    Singleton.roomClient.startLivestream(outputs, config);
  }

  public void stopLivestream() {
    Singleton.roomClient.stopLivestream();
  }

  public void startHls(JSONObject config, PostTranscriptionConfig transcription) {
    // Like startRecording, the HLS config and post-transcription settings are forwarded as given.
    Singleton.roomClient.startHls(config, transcription);
  }

  public void stopHls() {
    Singleton.roomClient.stopHls();
  }

  public void changeWebcam() {
    Singleton.roomClient.changeCam();
  }

  public void changeWebcam(String webcamId) {
    // Switches to the camera with the given id. The overload without arguments leaves the camera
    // choice to the room client.
    Singleton.roomClient.changeCam(webcamId);
  }

  public List<String> getAvailableVideoCodecs() {
    return Singleton.roomClient.getAvailableVideoCodecs();
  }

  public String getActiveVideoCodec() {
    return Singleton.roomClient.getActiveVideoCodec();
  }

  public void changeMode(String mode) {
    // The mode string is forwarded unchecked. The participants' stored modes change only when
    // onPeerModeChanged arrives.
    Singleton.roomClient.changeMode(mode);
  }

  public void respondEntry(String pId, String decision) {
    // The decision string is passed through as given. Its effect shows up later through
    // onEntryResponded.
    Singleton.roomClient.respondEntry(pId, decision);
  }

  public String getMeetingId() {
    return meetingId;
  }

  public Participant getLocalParticipant() {
    return localParticipant;
  }

  public Map<String, Participant> getParticipants() {
    // Returns a shallow snapshot. Adding or removing entries in the result does not touch the
    // meeting's map, but the Participant objects are shared.
    return new HashMap<>(this.participants);
  }

  public Map<String, live.videosdk.rtc.android.character.Character> getCharacters() {
    // Also a shallow snapshot, with the Character objects shared with the meeting.
    return new HashMap<>(this.characters);
  }

  public SupplierMutableLiveData<Peers> getPeers() {
    return peers;
  }

  public SupplierMutableLiveData<Consumers> getConsumers() {
    return consumers;
  }

  public Set<AppRTCAudioManager.AudioDevice> getMics() {
    Set<AppRTCAudioManager.AudioDevice> audioDevices = new HashSet<>();

    // Each internal device is converted to the public enum, and the set removes any duplicates the
    // conversion produces.
    for (AudioDevice audioDevice : Singleton.roomClient.getMics()) {
      audioDevices.add(AppRTCAudioManager.AudioDevice.fromInternal(audioDevice));
    }

    return audioDevices;
  }

  public void changeMic(AppRTCAudioManager.AudioDevice audioDevice, CustomStreamTrack trackProvider) {
    // audioDevice must be non-null, since it is converted with toInternal before forwarding.
    Singleton.roomClient.changeMic(audioDevice.toInternal(), trackProvider);
  }

  public void changeMic(AppRTCAudioManager.AudioDevice audioDevice) {
    Singleton.roomClient.changeMic(audioDevice.toInternal(), null);
  }

  public void setAudioDeviceChangeListener(AppRTCAudioManager.AudioManagerEvents eventListener) {
    // Registers a wrapper with VideoSDK even when eventListener is null. In that case the wrapper
    // does nothing.
    VideoSDK.setAudioDeviceChangeListener((selectedAudioDevice, audioDevices) -> {
      if (eventListener != null) {
        try {
          // The selected device's id must equal an AudioDevice constant name. If it does not,
          // valueOf throws and the whole notification is skipped.
          AppRTCAudioManager.AudioDevice selectedDevice = AppRTCAudioManager.AudioDevice
              .valueOf(selectedAudioDevice.getDeviceId());

          Set<AppRTCAudioManager.AudioDevice> devices = new HashSet<>();
          for (AudioDeviceInfo device : audioDevices) {
            try {
              // An unconvertible device is skipped on its own, so the listener still receives the
              // remaining devices.
              AppRTCAudioManager.AudioDevice streamDevice = AppRTCAudioManager.AudioDevice.valueOf(device.getDeviceId());
              devices.add(streamDevice);
            } catch (IllegalArgumentException ignored) {
              // Skip devices that can't be converted
            }
          }

          eventListener.onAudioDeviceChanged(selectedDevice, devices);
        } catch (IllegalArgumentException ignored) {
          // Skip if selected device can't be converted
        }
      }
    });
  }

  public void startTranscription(TranscriptionConfig config) {
    Singleton.roomClient.startTranscription(config);
  }

  public void stopTranscription() {
    Singleton.roomClient.stopTranscription();
  }

  public void uploadBase64File(String base64Data, String token, String fileName,
      TaskCompletionListener<String, String> listener) {

    // The checks run in order: data, token, file name. Only the first failure is reported, through
    // listener.onError, before returning. listener must be non-null because it is called directly.
    if (base64Data == null || base64Data.isEmpty()) {
      listener.onError("please provide base64Data to upload a file");
      return;
    }

    if (token == null || token.isEmpty()) {
      listener.onError("please provide token to upload a file");
      return;
    }

    if (fileName == null || fileName.isEmpty()) {
      listener.onError("please provide fileName to upload a file");
      return;
    }

    // Reached only when all three strings are non-empty. The result then comes back through the
    // same listener.
    Singleton.roomClient.uploadBase64File(base64Data, token, fileName, listener);
  }

  public void fetchBase64File(String url, String token, TaskCompletionListener<String, String> listener) {

    // The url is checked first, then the token. Each failure is reported through the listener, not
    // thrown.
    if (url == null || url.isEmpty()) {
      listener.onError("please provide url to fetch file");
      return;
    }

    if (token == null || token.isEmpty()) {
      listener.onError("please provide token to fetch file");
      return;
    }

    Singleton.roomClient.fetchBase64File(url, token, listener);
  }

  public class PubSub {

    /**
     * Topic to listeners. Each list is copy-on-write, so main-thread dispatch loops tolerate
     * subscribe and unsubscribe calls during delivery.
     */
    private final Map<String, List<PubSubMessageListener>> pubSubMessageListenersMap = new ConcurrentHashMap<>();

    private PubSub() {

      // This listener is added after the Meeting constructor's clear, so it stays registered until
      // the next Meeting is created.
      Singleton.addRoomEventListener(new RoomEventListener() {
        @Override
        public void onPubSubMessage(PubSubMessage pubSubMessage) {
          Singleton.getMainHandler().post(() -> {
            // Messages for topics with no local listener list are dropped.
            List<PubSubMessageListener> lst = pubSubMessageListenersMap.get(pubSubMessage.getTopic());
            if (lst == null)
              return;
            for (PubSubMessageListener listener : lst) {
              listener.onMessageReceived(pubSubMessage);
            }
          });
        }

        @Override
        public void onPubSubBatch(String topic, List<PubSubMessage> messages) {
          Singleton.getMainHandler().post(() -> {
            List<PubSubMessageListener> lst = pubSubMessageListenersMap.get(topic);
            if (lst == null)
              return;
            // Fire onBatchReceived for batch-aware listeners
            for (PubSubMessageListener listener : lst) {
              // Every listener first gets the whole batch at once.
              listener.onBatchReceived(messages);
            }
            // Fallback: also fire onMessageReceived for each message
            for (PubSubMessage message : messages) {
              // Each message is then also delivered one by one. For example, a batch of 3 with 2
              // listeners gives 2 onBatchReceived calls followed by 6 onMessageReceived calls,
              // grouped by message.
              for (PubSubMessageListener listener : lst) {
                listener.onMessageReceived(message);
              }
            }
          });
        }

        @Override
        public void onPubSubMessageDrop(String topic, int droppedCount) {
          Singleton.getMainHandler().post(() -> {
            List<PubSubMessageListener> lst = pubSubMessageListenersMap.get(topic);
            if (lst == null)
              return;
            // One drop-info object carrying the dropped count is shared by all listeners of the
            // topic.
            PubSubMessageDropInfo info = new PubSubMessageDropInfo(droppedCount);
            for (PubSubMessageListener listener : lst) {
              listener.onMessageDrop(info);
            }
          });
        }

        @Override
        public void onPubSubReset() {
          // Reset only empties the local map and sends no unsubscribe. Later messages for the old
          // topics are dropped until the app subscribes again.
          Singleton.getMainHandler().post(() -> {
            // Clear all local listeners on reset
            pubSubMessageListenersMap.clear();
          });
        }
      });
    }

    public void publish(String topic, String message,
        PubSubPublishOptions pubSubPublishOptions) {
      // Null options are sent as null rather than as an empty JSON object, and no payload is
      // attached.
      Singleton.roomClient.pubsubPublish(topic, message, null,
          pubSubPublishOptions != null ? pubSubPublishOptions.toJSONObject() : null);
    }

    public void publish(String topic, String message, @NonNull JSONObject payload, PubSubPublishOptions pubSubPublishOptions) {
      // Same as the other publish, but with an extra JSON payload sent alongside the message.
      Singleton.roomClient.pubsubPublish(topic, message, payload,
              pubSubPublishOptions != null ? pubSubPublishOptions.toJSONObject() : null);
    }

    public void subscribe(String topic, PubSubMessageListener listener) {
      // Subscribes with no options, so no validation runs.
      subscribe(topic, listener, null);
    }

    public void subscribe(String topic, PubSubMessageListener listener, PubSubSubscribeOptions options) {
      if (options != null) {
        // Options are validated before anything is registered locally or remotely.
        options.validate();
      }

      // Creates the topic's list on first use. Later subscribers to the same topic share it.
      List<PubSubMessageListener> listeners = pubSubMessageListenersMap.computeIfAbsent(topic,
          k -> new CopyOnWriteArrayList<>());

      if (listeners.contains(listener)) {
        // The same listener cannot be added to a topic twice. Different listeners may share a
        // topic.
        throw new IllegalArgumentException("You already subscribed to this topic with same listener.");
      }

      // A remote subscribe is requested for every listener, not only the first. The callback given
      // to the room client removes this listener from the local list when it is invoked.
      Singleton.roomClient.pubsubSubscribe(topic, listener, options, () -> {
        List<PubSubMessageListener> lst = pubSubMessageListenersMap.get(topic);
        if (lst != null) {
          lst.remove(listener);
        }
      });
      // Added locally only after the room client call returns. If that call throws, the listener
      // is not recorded.
      listeners.add(listener);
    }

    public void unsubscribe(String topic, PubSubMessageListener listener) {

      // An unknown topic or an unregistered listener is ignored silently.
      List<PubSubMessageListener> listeners = pubSubMessageListenersMap.get(topic);
      if (listeners == null) {
        return;
      }

      if (!listeners.contains(listener)) {
        return;
      }

      // The remote unsubscribe is sent only when the last local listener leaves. The topic key
      // then stays in the map with an empty list.
      if (listeners.size() == 1) {
        Singleton.roomClient.pubsubUnsubscribe(topic);
      }

      listeners.remove(listener);
    }

  }

  public class RealtimeStore{

      /**
       * Key to observers. A plain HashMap, written by observe and stopObserving on the caller's
       * thread and read in the posted change handler.
       */
      private final Map<String, List<RealtimeStoreListener>> listenersMap = new HashMap<>();

      private RealtimeStore() {
        Singleton.addRoomEventListener(new RoomEventListener() {
          @Override
          public void onRealtimeStoreDataChanged(String key, String value, String updateBy) {

            // The updater is resolved to the local participant, a known remote participant, or
            // null for an unknown id.
            Participant updatedByParticipant = null;

            if(localParticipant.getId().equals(updateBy)){
              updatedByParticipant = localParticipant;
            }else{
              if(participants.containsKey(updateBy)){
                updatedByParticipant = participants.get(updateBy);
              }
            }

            Participant finalUpdatedByParticipant = updatedByParticipant;

            Singleton.getMainHandler().post(() -> {
              List<RealtimeStoreListener> realtimeStoreListeners = listenersMap.get(key);
              if(realtimeStoreListeners !=null){
                // Iterates a copy, so an observer may call stopObserving from inside
                // onValueChanged without disturbing this loop.
                for (RealtimeStoreListener listener : new ArrayList<>(realtimeStoreListeners)) {
                  listener.onValueChanged(value, finalUpdatedByParticipant);
                }
              }
            });
          }
        });
      }

      public void set(String key, String value, RealtimeStoreCallback<String> callback) {
        // The key checks run in order: null, empty, then blank. Each failure goes to
        // callback.onError, so callback must be non-null.
        if(key == null) {
          callback.onError("The 'key' parameter is required.");
          return;
        }

        if(key.isEmpty()) {
          callback.onError("The 'key' parameter is empty.");
          return;
        }

        if(key.isBlank()) {
          callback.onError("The 'key' parameter is blank.");
          return;
        }

        if (value != null) {
          // The limit counts UTF-8 bytes, not characters. 1024 ASCII characters pass, while 342
          // three-byte characters make 1026 bytes and are rejected.
          int sizeInBytes = value.getBytes(StandardCharsets.UTF_8).length;
          if (sizeInBytes > 1024) {
            callback.onError("Payload too large: " + sizeInBytes + " bytes. Maximum allowed size is 1024 bytes (1KB).");
            return;
          }
        }
        // A null value skips the size check and is forwarded as null.
        Singleton.roomClient.realtimestoreSet(key,value , callback);
      }

      public void get(String key, RealtimeStoreCallback<String> callback) {

        // Uses the same key checks and error messages as set.
        if(key == null) {
               callback.onError("The 'key' parameter is required.");
               return;
        }

        if(key.isEmpty()) {
           callback.onError("The 'key' parameter is empty.");
           return;
        }

        if(key.isBlank()) {
          callback.onError("The 'key' parameter is blank.");
          return;
        }
        Singleton.roomClient.realtimestoreGet(key, callback);
      }

      public void observe(String key, RealtimeStoreListener listener) {
           // Null or empty keys throw here instead of being reported. Blank keys are not rejected
           // by observe.
           if(key == null || key.isEmpty()) {
                 throw new IllegalArgumentException("The 'key' parameter is required.");
             }
             if (listener == null) {
                 SdkTracer.warn("RealtimeStore: listener is null", ComponentCategory.MEETING);
                 return;
             }

             // Check if this is the first listener for this key
             boolean isFirstListenerForKey = !listenersMap.containsKey(key) || listenersMap.get(key).isEmpty();

             // Whether this is the first listener is computed before this block adds the list. A
             // key whose list was left empty also counts as first.
             if (!listenersMap.containsKey(key)) {
               listenersMap.put(key, new ArrayList<>());
             }
             if (!listenersMap.get(key).contains(listener)) {
               listenersMap.get(key).add(listener);

               // Only the first listener for a key starts a remote observe, and that listener is
               // the one passed to the room client. Later listeners receive changes only through
               // the local dispatch.
               if(isFirstListenerForKey) {
                   try {
                       Singleton.roomClient.realtimestoreObserve(key, listener);
                   } catch (Exception e) {
                       // If the remote observe throws, the listener is removed again, so a later
                       // observe call is treated as first and retries.
                       listenersMap.get(key).remove(listener);
                       SdkTracer.error("Failed to observe realtime store for key: " + key + " - " + e.getMessage(), ComponentCategory.MEETING);
                   }
               }
             }else{
               // A duplicate registration is only logged. The listener is not added twice.
               SdkTracer.warn("RealtimeStore: Listener already registered for key: " + key,ComponentCategory.MEETING);
             }
      }

      public void stopObserving(String key, RealtimeStoreListener listener) {
        // Null arguments are ignored silently.
        if (key == null || listener == null) {
           return;
        }

        if(listenersMap.containsKey(key)){
          List<RealtimeStoreListener> listeners = listenersMap.get(key);
          if(listeners != null && listeners.contains(listener)){
            listeners.remove(listener);
            // The key is removed and the remote observe stopped only when its last listener
            // leaves.
            if(listeners.isEmpty()){
              listenersMap.remove(key);
              Singleton.roomClient.realtimestoreStopObservingKey(key);
            }
          }
        }
      }
   }


  public void startWhiteboard(){
    Singleton.roomClient.startWhiteboard();
  }

  public void stopWhiteboard(){
    Singleton.roomClient.stopWhiteboard();
  }

  public void pauseAllStreams(String kind) {
    // The kind string is forwarded unchecked to the room client.
    Singleton.roomClient.pauseAllConsumers(kind);
  }

  public void resumeAllStreams(String kind) {
    Singleton.roomClient.resumeAllConsumers(kind);
  }

  public void pauseAllStreams(){
    // The overloads without arguments use the kind "all".
    Singleton.roomClient.pauseAllConsumers("all");
  }

  public void resumeAllStreams(){
    Singleton.roomClient.resumeAllConsumers("all");
  }

  /**
   * The default kinds relayed when requestMediaRelay receives a null list.
   */
  List<String> kinds = Arrays.asList("audio","video","share");

  public void requestMediaRelay(String destinationMeetingId, String token, List<String> kinds){
    if(destinationMeetingId == null || destinationMeetingId.isEmpty()){
      throw new IllegalArgumentException("Missing required parameter: destinationMeetingId. Please provide a valid destination meeting ID to request media relay.");
    }
    // A null token falls back to the SDK-wide token, and a null kinds list falls back to audio,
    // video and share. Empty lists and tokens are passed through as they are.
    Singleton.roomClient.requestMediaRelay(destinationMeetingId,
            token != null ? token : VideoSDK.getToken() ,
            kinds != null ? kinds :this.kinds);
  }

  public void stopMediaRelay(String destinationMeetingId){
     if(destinationMeetingId == null || destinationMeetingId.isEmpty()){
        throw new IllegalArgumentException("Missing required parameter: destinationMeetingId. Please provide a valid destination meeting ID to stop media relay.");
     }
     Singleton.roomClient.stopMediaRelay(destinationMeetingId);
  }

  public void enableAdaptiveSubscriptions() {
    Singleton.roomClient.enableAdaptiveSubscriptions();
  }

  public void disableAdaptiveSubscriptions() {
    Singleton.roomClient.disableAdaptiveSubscriptions();
  }

  public void switchTo(String destinationMeetingId, String token) {
      if(destinationMeetingId == null || destinationMeetingId.isEmpty()){
        throw new IllegalArgumentException("meetingId must not be null or empty. Please provide a valid meeting ID.");
      }
      // Switches using the local participant's id. A null token falls back to the SDK-wide token,
      // as in the overload without a token.
      Singleton.roomClient.switchTo(destinationMeetingId,
              localParticipant.getId(),
              token != null ? token : VideoSDK.getToken());
  }

  public void switchTo(String destinationMeetingId) {
    if(destinationMeetingId == null || destinationMeetingId.isEmpty()){
      throw new IllegalArgumentException("meetingId must not be null or empty. Please provide a valid meeting ID.");
    }
    // Always uses the SDK-wide token.
    Singleton.roomClient.switchTo(destinationMeetingId, localParticipant.getId(), VideoSDK.getToken());
  }

  public MeetingState getMeetingState(){
    // Reads the state from the room client on every call. Nothing is cached in Meeting.
    return Singleton.roomClient.getMeetingState();
  }
}
