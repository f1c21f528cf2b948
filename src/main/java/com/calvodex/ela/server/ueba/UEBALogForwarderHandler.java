/*
 * Buffers log events in a bounded in-memory queue and forwards them in batches, each batch sent as
 * one JSON-array text message to an ActiveMQ queue. The broker port, credentials and queue name
 * come from a REST action, and the broker host comes from the product details, giving a tcp URL.
 * The lazily created singleton tries to connect when constructed, and the first successful
 * connection schedules pushEventsToUEBA every 500 ms on one thread. Session, producer, connection
 * and the connected flag are static and shared by all callers. When a send finds the session
 * closed, the handler reconnects, asks the remote side to start its broker, and as a last resort
 * clears the queue, stops the schedule and disables the forwarding alert profiles.
 */
package com.calvodex.ela.server.ueba;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.common.license.ProductsAndComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQMessageProducer;
import org.apache.activemq.ActiveMQSession;
import org.json.JSONObject;

public class UEBALogForwarderHandler {

    private static final Logger LOGGER = Logger.getLogger(UEBALogForwarderHandler.class.getName());
    /**
     * The capacity is 3000, and put blocks, so addToQueue stalls its caller while the queue is
     * full until a scheduled drain frees space.
     */
    private static ArrayBlockingQueue<JSONObject> queue = new ArrayBlockingQueue<>(3000);
    private static UEBALogForwarderHandler instance;
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();
    private static ScheduledFuture<?> scheduledFuture;

    public String defaultBrokerUrl;
    public int port;
    private String userName;
    private String password;
    private static ActiveMQSession session;
    private static ActiveMQMessageProducer producer;
    private static ActiveMQConnection connection;

    private static boolean isActiveMQConnected = false;
    private static String logForwardingQueueName;
    /**
     * Counts scheduled runs that found the queue non-empty but below the size threshold since the
     * last push, and is reset on every push.
     */
    private static int itrCnt = 0;

    private UEBALogForwarderHandler() {
        checkActiveMqConnection();
    }

    public static synchronized UEBALogForwarderHandler getInstance() {
        if (instance == null) {
            instance = new UEBALogForwarderHandler();
        }
        return instance;
    }

    /**
     * Each queued entry is an object holding the notification ids under UNIQUE_IDS and the raw
     * event map under event.
     */
    public static void addToQueue(Map<String, Object> log, String uebaNotifIds) {
        try {
            queue.put(new JSONObject().put("UNIQUE_IDS", uebaNotifIds).put("event", log));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while addToQueue : {0}", e);
        }
    }

    public synchronized void checkActiveMqConnection() {
        LOGGER.info("isActiveMQConnected: "+ isActiveMQConnected );
        // The configuration is fetched again on every call while disconnected, so changed port or
        // credentials are picked up on the next connection.
        if (isActiveMQConnected == false) {
            if(getActiveMQConfFromUEBA() == true && checkBrokerUrl() == true){
                isActiveMQConnected = connectActiveMq(false);
                // The null check stops a reconnect from starting a second schedule, and push
                // clears the field after cancelling so a later connection can schedule again.
                if (isActiveMQConnected && scheduledFuture == null) {
                    scheduledFuture = SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(this::pushEventsToUEBA, 500, 500, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    private boolean getActiveMQConfFromUEBA(){
        try {
            RestAPI restAPI = new RestAPI();
            restAPI.execute(CommonUtil.getProductId("CalvoDex Log360 UEBA"), "FETCH_ACTIVEMQ_CONF_FROM_UEBA");
            final JSONObject response = new JSONObject(restAPI.getResponseText());
            // The casts throw when the response carries other types or lacks a key, which lands in
            // the catch and returns false, possibly with some fields already overwritten.
            port = (Integer)response.get("port");
            userName = (String)response.get("userName");
            password =(String) response.get("password");
            logForwardingQueueName =(String)response.get("queueName");
            LOGGER.info("Activemq port got from ueba: "+port);
            LOGGER.info("Activemq logforwardingQueue name got from ueba: "+logForwardingQueueName);
            return true;
        } catch (Exception e) {
            LOGGER.severe("Exception while getting ActiveMq conf from Log360UEBA " + e.getMessage());
            return false;
        }
    }

    /**
     * This method is used to update broker if it is null
     *
     * @return boolean value true if broker url is not null, otherwise return false
     */
    private boolean checkBrokerUrl() {
        if (defaultBrokerUrl != null) {
            return true;
        }

        return updateBrokerUrl();
    }

    /**
     * This method is used to get Log360-UEBA product details
     *
     * @return boolean value true if broker url is not null, otherwise return false
     */
    private boolean updateBrokerUrl() {
        LOGGER.info("UEBALogForwarderHandler updateBrokerUrl, currentUrl : " + defaultBrokerUrl);

        // The URL is cleared first so that an empty host leaves it null, and the next
        // checkBrokerUrl queries the product details again.
        defaultBrokerUrl = null;

        final JSONObject uebaProductDetails = CommonUtil.getADSProductDetails(ProductsAndComponents.LOG360_UEBA.getProductName());
        // optString yields an empty string when HOST is absent, so the isEmpty test covers both a
        // missing and a blank host.
        final String host = uebaProductDetails.optString("HOST");

        if (!host.isEmpty()) {
            defaultBrokerUrl = "tcp://" + host;
            LOGGER.info("UEBALogForwarderHandler ActiveMQ Updated Broker Url : " + defaultBrokerUrl);
            return true;
        }
        return false;
    }

    private synchronized boolean connectActiveMq(boolean isRetry) {
        LOGGER.info("UEBALogForwarderHandler connectActiveMq url:" + defaultBrokerUrl + ", port:"+port+ ", isRetry:" + isRetry);
        try {
            ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory((defaultBrokerUrl+":"+port));
            connectionFactory.setUserName(userName);
            connectionFactory.setPassword(password);

            connection = (ActiveMQConnection) connectionFactory.createConnection();
            connection.start();

            session = (ActiveMQSession) connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            final Destination destination = session.createQueue(logForwardingQueueName);

            producer = (ActiveMQMessageProducer) session.createProducer(destination);
            LOGGER.info("UEBALogForwarderHandler ActiveMQ connected : " + isRetry);

            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception connectActiveMq : {0}", e);
            // Only a broker connection failure on a first attempt re-reads the host and retries,
            // and the retry passes true, so at most one extra attempt is made.
            if (e.getMessage().startsWith("Could not connect to broker URL") && !isRetry) {
                updateBrokerUrl();
                return connectActiveMq(true);
            }

        }
        return false;
    }


    /**
     * Returns true whenever the REST call and its parsing succeed, even if status is false or the
     * reconnect fails, and returns false only on an exception.
     */
    public boolean startUEBAActiveMqServerandConnect(){
        try {
            LOGGER.info("Trying to start UEBA ActiveMq Server started");
            RestAPI restAPI = new RestAPI();
            restAPI.execute(CommonUtil.getProductId("CalvoDex Log360 UEBA"), "START_UEBA_ACTIVEMQ_SERVER");
            final JSONObject response = new JSONObject(restAPI.getResponseText());
            Boolean status = (Boolean) response.get("status");
            LOGGER.info("Trying to start ActiveMq Server from UEBA : " + status);
            if(status){
                checkActiveMqConnection();
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in method startUEBAActiveMqServerandConnect {0}", e);
            return false;
        }
    }

    /**
     * Closing the session also closes its producer, and clearing the flag lets
     * checkActiveMqConnection connect again.
     */
    public static void closeActiveMQ() {
        LOGGER.info("UEBALogForwarderHandler CloseActiveMQ");
        try {
            if (session != null) {
                session.close();
            }
            if (connection != null) {
                connection.close();
            }
            isActiveMQConnected = false;
        } catch (Exception e) {
            LOGGER.severe("Exception CloseActiveMQ : " + e.getMessage());
        }
    }

    /**
     * Synchronized on the singleton, so a drain never overlaps checkActiveMqConnection or
     * connectActiveMq on the same instance.
     */
    private synchronized void pushEventsToUEBA() {
        if(!queue.isEmpty()) {
            if (queue.size() >= 2000 || ++itrCnt >= 10) { //Push once 2000 events are queued, or on every 10th run with a non-empty queue (about 5 sec)
                // Example: at 2500 queued events the size test alone triggers the push, the
                // counter is not incremented, and it is reset to 0.
                itrCnt = 0;
                final List<JSONObject> events = new ArrayList<>();
                // drainTo removes everything queued at this moment, which also releases producers
                // blocked in addToQueue.
                queue.drainTo(events);
                push(events, true);
            }
        }
    }

    /**
     * The retry flag limits recovery to one attempt, because each resend passes false.
     */
    private void push(List<JSONObject> events, boolean retry) {
        try {
            long startTime = System.nanoTime();
            TextMessage message = session.createTextMessage(events.toString());
            producer.send(message);
            LOGGER.info("pushToUEBA, cnt:" + events.size() + ", time:" + (System.nanoTime() - startTime));
        } catch (Exception e) {
            LOGGER.severe("Exception while pushToUEBA : " + e);
            // Only an exception whose message is exactly "The Session is closed" starts recovery,
            // and any other failure drops the drained batch without requeueing it.
            if (retry && e.getMessage().equals("The Session is closed")) {
                closeActiveMQ();
                if (!connectActiveMq(false)) {
                    if(!startUEBAActiveMqServerandConnect()){
                        // The schedule is cancelled without interrupting a running drain, and the
                        // field is nulled so a later successful connection can start a new one.
                        queue.clear();
                        scheduledFuture.cancel(false);
                        scheduledFuture = null;
                        UEBALogForwarderUtil.disableUEBALogForwarderProfiles();
                    }else{
                        push(events, false);
                    }
                }
                else {
                    push(events, false);
                }
            }
        }
    }
}
