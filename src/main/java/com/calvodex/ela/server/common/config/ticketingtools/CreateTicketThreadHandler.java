/*
 * Lazily created singleton that owns the ticket-creation queue. It feeds the queue to one
 * CreateTicketQueue processor, which it starts on two named threads. Callers enqueue alert
 * payloads with add, which discards them once 1000 are waiting, and can ask whether an alert ID is
 * still pending.
 */
package com.calvodex.ela.server.common.config.ticketingtools;

import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CreateTicketThreadHandler {

    private final static Logger LOGGER = Logger.getLogger(CreateTicketThreadHandler.class.getName());
    private ConcurrentQueue<JSONObject> queue = null;
    private static final int MAX_THREADS = 2;
    private static CreateTicketThreadHandler instance = null;
    private static final int MAX_QUEUE_SIZE = 1000; // Maximum records to be queued.
    private static final int MAX_PRINT_COUNT = 1000;
    /**
     * Drop logging backs off. The first drop is logged, then one line per 2, 4, 8… drops, doubling
     * each time until the threshold reaches 1024, where it stays.
     */
    private int dropPrintCount = 1;
    private int drop = 0;
    private int totaldrop = 0;

    private CreateTicketThreadHandler() {

        this.queue = new CommonQueueImpl<>(new LinkedBlockingDeque<JSONObject>());
        CreateTicketQueue processor = new CreateTicketQueue(this.queue);
        // Both threads come from the same processor object, so they share its failure counters and
        // five-minute pauses.
        for (int threads = 0; threads < MAX_THREADS; threads++) {
            Thread thread = processor.start();
            thread.setName("CreateTicketQueue-"+threads);
        }
    }

    public static CreateTicketThreadHandler getInstance() {
        if(instance == null) {
            instance = new CreateTicketThreadHandler();
        }
        return instance;
    }

    public void add(JSONObject data) {
        try {
            // Payloads beyond 1000 waiting entries are discarded, not blocked, so the caller never
            // waits.
            if(queue.size() < MAX_QUEUE_SIZE) {
                LOGGER.log(Level.FINE,"Adding to Queue. Queue Size : {0}",queue.size());
                this.queue.add(data);
            }
            else {
                totaldrop++;
                drop++;

                if(drop >= this.dropPrintCount)
                {
                    LOGGER.log(Level.INFO,"{0}  Alerts are skipped for HttpPost Processing. Total Drop : {1}",new Object[]{drop, totaldrop});
                    drop = 0;
                    if(this.dropPrintCount < MAX_PRINT_COUNT)
                    {
                        dropPrintCount = dropPrintCount * 2;
                    }
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan of the payloads the queue still holds, comparing alert_id exactly. It returns
     * false as soon as nothing matches, including on an empty queue.
     */
    public boolean checkTicketExistInQueue(String uuid) {
        Iterator queueIterator = queue.getIterator();
        boolean result = false;
        while(queueIterator.hasNext()) {
            JSONObject ticket = (JSONObject) queueIterator.next();

            if(uuid.equals(ticket.optString("alert_id"))) {
                result = true;
                break;
            }
        }
        return result;
    }


}
