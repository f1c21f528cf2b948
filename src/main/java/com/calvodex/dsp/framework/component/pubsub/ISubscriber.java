/*
 * Callback contract through which Publisher delivers each published message to a subscriber.
 */
package com.calvodex.dsp.framework.component.pubsub;

public interface ISubscriber {
    public void receiveMessage(PublishMessageType messageType, Object message);
}
