/* Stand-in for the platform's in-process messaging: delivers each published message to the topic's subscribers on one background thread, in order, as the user who published it. */
package com.adventnet.mfw.message;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger {

    private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());

    private static final Map<String, List<Subscription>> TOPICS = new ConcurrentHashMap<String, List<Subscription>>();

    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Messenger");
        thread.setDaemon(true);
        return thread;
    });

    private Messenger() {
    }

    /**
     * Subscribes the listener to the topic. Everything runs in this one process, so the
     * local flag changes nothing; a null filter lets every message through.
     */
    public static void subscribe(String topic, MessageListener listener, boolean local, MessageFilter filter) {
        TOPICS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<Subscription>()).add(new Subscription(listener, filter));
    }

    /**
     * Queues the message for the topic's subscribers and returns at once. The subscribers run
     * with the publishing thread's user credential. A failing filter or listener is logged and
     * does not stop delivery to the others.
     */
    public static void publish(String topic, Object message) {
        List<Subscription> subscriptions = TOPICS.get(topic);
        if (subscriptions == null || subscriptions.isEmpty()) {
            return;
        }
        final Credential publisher = AuthUtil.getUserCredential();
        DELIVERY.execute(() -> {
            AuthUtil.setUserCredential(publisher);
            for (Subscription subscription : subscriptions) {
                try {
                    if (subscription.filter == null || subscription.filter.matches(message)) {
                        subscription.listener.onMessage(message);
                    }
                } catch (RuntimeException e) {
                    LOGGER.log(Level.SEVERE, "Listener failed on topic " + topic, e);
                }
            }
            AuthUtil.setUserCredential(null);
        });
    }

    private static final class Subscription {
        private final MessageListener listener;
        private final MessageFilter filter;

        private Subscription(MessageListener listener, MessageFilter filter) {
            this.listener = listener;
            this.filter = filter;
        }
    }
}
