/*
 * Keeps one in-process registry of subscribers per message type and pushes each published message
 * to them on the publishing thread. A publish call reaches every subscriber registered for that
 * type, in registration order; a type with no subscribers does nothing. Both methods lock the same
 * instance, so each receiveMessage runs while that lock is held.
 */
package com.calvodex.dsp.framework.component.pubsub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class Publisher {
    private static volatile Publisher publisher = null;
    private static Logger logger = Logger.getLogger(Publisher.class.getName());
    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to threads
     * that skip the lock.
     */
    public static Publisher getInstance() {
        if(publisher == null) {
            synchronized (Publisher.class) {
                if(publisher == null) {
                    publisher = new Publisher();
                }
            }
        }
        return publisher;
    }

private HashMap<PublishMessageType, List<ISubscriber>> subscribersMap = new  HashMap<PublishMessageType, List<ISubscriber>>();

    private Publisher(){
    }

    public synchronized void publish(PublishMessageType messageType,Object message) {
        if(subscribersMap.containsKey(messageType)) {
            List<ISubscriber> subscribersList = subscribersMap.get(messageType);
            for(ISubscriber subscriber : subscribersList) {
                subscriber.receiveMessage(messageType, message);
            }
        }
    }

    public synchronized  void subscribe(PublishMessageType messageType, ISubscriber subscriber){
        List<ISubscriber> subscribersList = new ArrayList<>();
        if(subscribersMap.containsKey(messageType)) {
            subscribersList =  subscribersMap.get(messageType);
        }
        // Registering the same subscriber twice makes it receive each message twice.
        subscribersList.add(subscriber);
        subscribersMap.put(messageType,subscribersList);
    }
}
