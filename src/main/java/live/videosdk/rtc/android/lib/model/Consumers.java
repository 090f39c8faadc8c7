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
        /**
         * The number of temporal layers the producer sends, as SdkCapabilities.getAdaptivePreferredLayers
         * reads it; 0 while unknown (it then takes 3). The SDK's producers don't name it.
         */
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
    }
}
