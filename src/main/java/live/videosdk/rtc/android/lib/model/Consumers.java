package live.videosdk.rtc.android.lib.model;

import io.github.crow_misia.mediasoup.Consumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The consumers of remote media, by consumer id. */
public class Consumers {
    private final Map<String, ConsumerWrapper> consumers = new ConcurrentHashMap<>();

    public void addConsumer(Consumer consumer) {
        consumers.put(consumer.getId(), new ConsumerWrapper(consumer));
    }

    public void removeConsumer(String consumerId) {
        consumers.remove(consumerId);
    }

    public ConsumerWrapper getConsumer(String consumerId) {
        return consumers.get(consumerId);
    }

    public static class ConsumerWrapper {
        private final Consumer consumer;
        /** The preferred temporal layer last asked of the server; 0 while none was asked. */
        private int temporalLayer;

        ConsumerWrapper(Consumer consumer) {
            this.consumer = consumer;
        }

        public Consumer getConsumer() {
            return consumer;
        }

        public int getTemporalLayer() {
            return temporalLayer;
        }

        public void setTemporalLayer(int temporalLayer) {
            this.temporalLayer = temporalLayer;
        }
    }
}
