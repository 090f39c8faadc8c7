/*
 * Sends OpenTelemetry trace spans over OTLP HTTP for one room and peer, as a process-wide
 * singleton. init checks its inputs and builds the single instance. The constructor reads the
 * traces config, sets up a batching exporter and tracer, and records a root span that later spans
 * fall back to as their parent. trace starts a span the caller must later end through
 * completeSpan, while traceAutoComplete creates and ends a span in one call; both add room, peer
 * and SDK attributes from static fields the constructor sets. Each public tracing method does
 * nothing when tracesEnabled is false, and flush shuts the provider down.
 */
package live.videosdk.rtc.android.lib.openTelemetry;

import android.util.Log;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import live.videosdk.rtc.android.Singleton;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

import org.json.JSONObject;

public class VideoSDKTelemetry {
    Tracer tracer;
    Span root_span;
    static String _roomId;
    static String _peerId;
    /**
     * False when the traces config disables tracing, has no pbEndPoint, or setup throws; the
     * instance then still exists but every tracing method is a no-op. When true, the constructor
     * ran to its end, so tracer, root_span and sdkTracerProvider are set.
     */
    boolean tracesEnabled = false;
    SdkTracerProvider sdkTracerProvider;
    /**
     * Volatile so that the double-checked locking in init publishes a fully built instance to
     * other threads.
     */
    private static volatile VideoSDKTelemetry INSTANCE = null;
    static String sdkName;
    static String sdkVersion;

    private VideoSDKTelemetry(String roomId, String peerId, String observabilityJwt, JSONObject traces, JSONObject metaData) {
        try {
            // optBoolean gives false when enabled is absent, so tracing stays off unless the
            // config turns it on.
            tracesEnabled = traces.optBoolean("enabled");
            String pbEndPoint = traces.optString("pbEndPoint");
            if(!tracesEnabled){
                Log.i("VideoSDKTelemetry", "disabled - traces.enabled is false");
                return;
            }
            if (pbEndPoint == null || pbEndPoint.isEmpty()) {
                Log.w("VideoSDKTelemetry", "disabled - pbEndPoint is null or empty");
                tracesEnabled = false;
                return;
            }
            // These statics are read by every later span and are only updated when tracing is
            // enabled.
            _roomId = roomId;
            _peerId = peerId;
            // sdkName is lowercased when present, so it appears in lower case in span names and
            // attributes.
            sdkName = Singleton.roomStore.getMe().getValue().getSdkName();
            if(sdkName != null) {
                sdkName = sdkName.toLowerCase();
            }
            sdkVersion = Singleton.roomStore.getMe().getValue().getSdkVersion();

            Resource serviceNameResource = Resource.create(Attributes.of(ResourceAttributes.SERVICE_NAME, "videosdk-otel", ResourceAttributes.SERVICE_VERSION, "0.0.1"));

            Resource resource =
                    Resource.getDefault()
                            .merge(serviceNameResource);
            // The batch processor queues ended spans and exports them in the background to
            // pbEndPoint, each request carrying observabilityJwt as the Authorization header.
            BatchSpanProcessor batchSpanProcessor =
                    BatchSpanProcessor.builder(
                                    OtlpHttpSpanExporter.builder().setEndpoint(pbEndPoint)
                                            .addHeader("Authorization", observabilityJwt)
                                            .build())
                            .build();
            sdkTracerProvider =
                    SdkTracerProvider.builder()
                            .addSpanProcessor(batchSpanProcessor)
                            .setResource(resource)
                            .build();
            OpenTelemetry openTelemetry =
                    OpenTelemetrySdk.builder()
                            .setTracerProvider(sdkTracerProvider)
                            .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
                            .build();
            tracer = openTelemetry.getTracer(peerId);
            // For roomId "abc", peerId "p1" and sdkName "android", the root span is named
            // room_abc_peer_p1_sdk_android.
            root_span = tracer.spanBuilder(
                    "room_" + roomId + "_peer_" + peerId + "_sdk_" + sdkName
            ).setAttribute("roomId", roomId)
                    .setAttribute("peerId", peerId)
                    .setAttribute("sdkName", sdkName)
                    .setAttribute("sdkVersion", sdkVersion)
                    .setAttribute("userId", metaData.optString("userId"))
                    .setAttribute("email", metaData.optString("email"))
                    .startSpan();
            // The root span is ended at once, but its context stays usable as the parent of later
            // spans.
            root_span.end();
        } catch (Exception e) {
            // Any setup failure turns tracing off rather than propagating, so the caller still
            // gets an instance.
            Log.e("VideoSDKTelemetry", "Initialization failed: " + e.getMessage());
            tracesEnabled = false;
        }
    }

    /**
     * Only the first call that passes all checks creates the instance; later calls return it and
     * ignore their arguments. A call with a null roomId, peerId or observabilityJwt, or with null
     * or empty traces or metaData, returns null. It leaves INSTANCE null, so a later call can try
     * again.
     */
    public static VideoSDKTelemetry init(String roomId, String peerId, String observabilityJwt, JSONObject traces, JSONObject metaData) {
        if (INSTANCE == null) {
            synchronized (VideoSDKTelemetry.class) {
                // This second check, under the lock, stops two threads that both saw null from
                // building two instances.
                if (INSTANCE != null) {
                    return INSTANCE;
                }
                Log.d("VideoSDKTelemetry", "init() called with: roomId=" + roomId +
                        ", peerId=" + peerId + ", metaData=" + (metaData != null ? "present" : "null"));

                if (roomId == null || peerId == null) {
                    Log.w("VideoSDKTelemetry", "init() skipped - roomId or peerId is null");
                    return null;
                }

                if (observabilityJwt == null) {
                    Log.w("VideoSDKTelemetry", "init() skipped - observabilityJwt is null");
                    return null;
                }

                if (traces == null || traces.length() == 0) {
                    Log.w("VideoSDKTelemetry", "init() skipped - traces config is null or empty");
                    return null;
                }

                if (metaData == null || metaData.length() == 0) {
                    Log.w("VideoSDKTelemetry", "init() skipped - metaData is null or empty");
                    return null;
                }

                INSTANCE = new VideoSDKTelemetry(roomId, peerId, observabilityJwt, traces, metaData);

                if (INSTANCE != null && INSTANCE.tracesEnabled) {
                    SdkTracer.internal("VideoSDKTelemetry initialized and connected to SigNoz", ComponentCategory.INTERNAL);
                }
            }
        }
        return INSTANCE;
    }

    public static VideoSDKTelemetry getInstance()
    {
        return INSTANCE;
    }

    /**
     * Only drops the reference; the tracer provider is not shut down here, so pending spans need
     * flush first. The next init builds a fresh instance.
     */
    public static void resetInstance() {
        INSTANCE = null;
    }

    /**
     * The parent is the given span, else the active span from the current context, else the root
     * span; with none of these the span starts with no parent. The returned span stays open until
     * passed to completeSpan, and is null when tracing is off.
     */
    public Span trace(String spanName, Map attributes, Span span) {
        if(tracesEnabled) {
            Span parentSpan;
            if (span != null) {
                parentSpan = span;
            } else {
                parentSpan = getCurrentSpan();
            }
            Span createdSpan = null;
            try {
                if (parentSpan != null) {
                    createdSpan = tracer.spanBuilder(spanName)
                            .setParent(Context.current().with(parentSpan))
                            .startSpan();
                } else {
                    createdSpan = tracer.spanBuilder(spanName).startSpan();
                }

                if (createdSpan != null) {
                    if (attributes != null) {
                        Set set = attributes.entrySet();
                        Iterator itr = set.iterator();
                        while (itr.hasNext()) {
                            Map.Entry entry = (Map.Entry) itr.next();
                            createdSpan.setAttribute(entry.getKey().toString(), entry.getValue().toString());
                        }
                    }
                    // These are set after the caller's attributes, so roomId, sdkName and
                    // sdkVersion override same-named entries, while a caller's peerId is kept.
                    createdSpan.setAttribute("roomId", _roomId);
                    if (attributes == null || !attributes.containsKey("peerId")) {
                        createdSpan.setAttribute("peerId", _peerId);
                    }
                    createdSpan.setAttribute("sdkName", sdkName);
                    createdSpan.setAttribute("sdkVersion", sdkVersion);
                }
            } catch (Exception err) {
                // Errors are reported through SdkTracer and swallowed. A span that had already
                // started is still returned, possibly without all its attributes.
                SdkTracer.internal("Error in VideoSDKTelemetry :: trace(): " + err.getMessage());
            }
            return createdSpan;
        }
        return null;
    }

    /**
     * An invalid span context means no span is active in the current context, so the root span is
     * used instead, or null when none exists.
     */
    Span getCurrentSpan(){
        Span immediateParentSpan = Span.current();
        if(immediateParentSpan == null || !immediateParentSpan.getSpanContext().isValid()){
            if (root_span == null) {
                return null;
            }
            immediateParentSpan = root_span;
        }
        return immediateParentSpan;
    }

    /**
     * Unlike trace, this ignores the active context span and falls back straight to the root span,
     * which is set whenever tracing is enabled. The status is applied only when both statusCode
     * and message are non-null, and the span is ended before returning.
     */
    public void traceAutoComplete(String spanName, Map attributes, Span span, StatusCode statusCode, String message) {
        if(tracesEnabled) {
            Span parentSpan;
            if (span != null) {
                parentSpan = span;
            } else {
                parentSpan = root_span;
            }
            try {

                Span createdSpan = tracer.spanBuilder(spanName)
                        .setParent(Context.current().with(parentSpan))
                        .startSpan();

                if (createdSpan != null) {
                    if (attributes != null) {
                        Set set = attributes.entrySet();
                        Iterator itr = set.iterator();
                        while (itr.hasNext()) {
                            Map.Entry entry = (Map.Entry) itr.next();
                            createdSpan.setAttribute(entry.getKey().toString(), entry.getValue().toString());
                        }
                    }
                    createdSpan.setAttribute("roomId", _roomId);
                    if (attributes == null || !attributes.containsKey("peerId")) {
                        createdSpan.setAttribute("peerId", _peerId);
                    }
                    createdSpan.setAttribute("sdkName", sdkName);
                    createdSpan.setAttribute("sdkVersion", sdkVersion);
                    if (statusCode != null && message != null) {
                        createdSpan.setStatus(statusCode, message);
                    }
                    createdSpan.end();
                }
            } catch (Exception err) {
                SdkTracer.internal("Error in VideoSDKTelemetry :: traceAutoComplete(): " + err.getMessage());
            }
        }
    }

    /**
     * The span must be non-null when tracing is enabled, since it is used directly. Ending a span
     * from trace here lets the batch processor export it.
     */
    public void completeSpan(Span span, StatusCode statusCode, String message) {
        if(tracesEnabled) {
            span.setStatus(statusCode, message);
            span.end();
        }
    }

    /**
     * Shutting down the provider exports spans still queued and stops the processor. The returned
     * result is not awaited, so the export may still be running when this returns, and spans made
     * afterwards are not exported.
     */
    public void flush() {
        if(tracesEnabled) {
            sdkTracerProvider.shutdown();
        }
    }
}
