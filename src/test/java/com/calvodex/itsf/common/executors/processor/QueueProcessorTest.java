/*
 * Exercises ConcurrentQueueProcessor on its own thread and under ProcessorPoolExecutorImpl, and
 * checks the ordering of a CommonQueueImpl backed by a PriorityBlockingQueue. RecordingProcessor
 * logs each item it handles, the processStatus value seen when each item arrives, and every
 * postInvoke call. It can also hold an item on a latch so a test can act while that item is in
 * hand. Each test fills the shared queue from the test thread, then waits on the processor or pool
 * and inspects the recorded lists.
 */
package com.calvodex.itsf.common.executors.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.calvodex.itsf.common.executors.queue.priority.Priority;
import com.calvodex.itsf.common.executors.queue.priority.PriorityQueueField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class QueueProcessorTest {

    /**
     * Records what it is handed; item 13 fails.
     */
    private static class RecordingProcessor extends ConcurrentQueueProcessor<Integer> {
        final List<Integer> processed = Collections.synchronizedList(new ArrayList<Integer>());
        final List<Boolean> statuses = Collections.synchronizedList(new ArrayList<Boolean>());
        final AtomicInteger exits = new AtomicInteger();
        /**
         * Volatile so a latch set by the test thread is seen by the worker thread. While it is
         * null, process never waits.
         */
        volatile CountDownLatch gate = null;

        RecordingProcessor(ConcurrentQueue<Integer> queue) {
            super(queue);
        }

        @Override
        public void process(Integer data) throws Exception {
            // The status is recorded before any wait at the gate, so it shows processStatus at the
            // moment the item arrived. The forced-shutdown test also polls this list to learn that
            // an item is in hand.
            statuses.add(processStatus());
            if (gate != null) {
                // The wait is bounded at five seconds, so a latch that is never counted down
                // cannot block the worker for good. The await result is ignored.
                gate.await(5, TimeUnit.SECONDS);
            }
            // Item 13 throws before it is recorded, so it never appears in processed. The tests
            // expect every later item to be handled anyway.
            if (data == 13) {
                throw new IllegalStateException("bad item");
            }
            processed.add(data);
        }

        @Override
        public void postInvoke() {
            // Counts postInvoke calls. The tests expect one per processor thread that ended: 1
            // after a single start, 2 after a pool of two shuts down.
            exits.incrementAndGet();
        }
    }

    /**
     * Both ends are inclusive: range(1, 5) gives [1, 2, 3, 4, 5].
     */
    private static List<Integer> range(int from, int to) {
        List<Integer> values = new ArrayList<Integer>();
        for (int value = from; value <= to; value++) {
            values.add(value);
        }
        return values;
    }

    @Test(timeout = 10000)
    public void everyItemReachesProcessInQueueOrderAndTheThreadEndsOnceTheQueueIsEmpty() throws Exception {
        CommonQueueImpl<Integer> queue = new CommonQueueImpl<Integer>();
        RecordingProcessor processor = new RecordingProcessor(queue);
        // start returns the worker thread, which is kept so the test can check later that it has
        // ended.
        Thread thread = processor.start();
        for (int value : range(1, 50)) {
            queue.add(value);
        }
        // Asking the processor to stop once the queue is empty must still let it work off all 50
        // items. The assertions below need 49 processed items, the thread ended and exactly one
        // postInvoke.
        processor.stopIfQueueIsEmpty();
        processor.waitForCompletion();

        List<Integer> expected = range(1, 50);
        // Integer.valueOf makes this remove the value 13; remove(13) with an int would drop the
        // element at index 13, which is the value 14.
        expected.remove(Integer.valueOf(13));
        assertEquals("a failing item is skipped and the rest go on in order", expected, processor.processed);
        assertFalse(thread.isAlive());
        assertEquals(1, processor.exits.get());
    }

    @Test(timeout = 10000)
    public void poolStopsAtItsMaximumAndWaitsUntilTheQueueIsWorkedOff() throws Exception {
        CommonQueueImpl<Integer> queue = new CommonQueueImpl<Integer>();
        RecordingProcessor processor = new RecordingProcessor(queue);
        // Named pool with a maximum of two processor threads, all sharing one RecordingProcessor
        // and its queue.
        ProcessorPoolExecutor pool = new ProcessorPoolExecutorImpl(processor, "test-pool", 2);
        pool.addProcessor();
        pool.addProcessor();
        try {
            // A third processor beyond the maximum must raise IllegalAccessException and leave the
            // count at 2.
            pool.addProcessor();
            fail("a third processor was added to a pool of two");
        } catch (IllegalAccessException expected) {
            assertEquals(2, pool.getCurrentProcessors());
        }
        for (int value : range(1, 200)) {
            queue.put(value);
        }
        // The pool's wait must return only once the queue is drained: 200 items minus the failing
        // item 13 leaves 199 processed.
        pool.waitForCompletion();
        assertEquals(199, processor.processed.size());
        assertEquals(0, queue.size());

        // After shutdown, both pool threads end, so the pool reports 0 processors and postInvoke
        // has run twice.
        pool.shutdown();
        processor.waitForCompletion();
        assertEquals(0, pool.getCurrentProcessors());
        assertEquals(2, processor.exits.get());
    }

    @Test(timeout = 10000)
    public void forcedShutdownHandsOnTheQueuedItemsWithProcessingSwitchedOff() throws Exception {
        CommonQueueImpl<Integer> queue = new CommonQueueImpl<Integer>();
        RecordingProcessor processor = new RecordingProcessor(queue);
        // The gate is set before the processor starts, so the first item taken blocks inside
        // process.
        processor.gate = new CountDownLatch(1);
        ProcessorPoolExecutor pool = new ProcessorPoolExecutorImpl(processor, 1);
        pool.addProcessor();
        for (int value : range(1, 5)) {
            queue.add(value);
        }
        // Spins until item 1 has recorded its status, which means the worker now holds it at the
        // gate.
        while (processor.statuses.isEmpty()) {
            Thread.sleep(10);
        }
        // forceShutdown runs on its own thread because the test thread must stay free to watch
        // processStatus and open the gate. The assertions after join need forceShutdown to return
        // only after all five queued items have gone through process.
        Thread shutdown = new Thread(() -> {
            try {
                pool.forceShutdown();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        shutdown.start();
        // The gate is released only after forceShutdown has switched processStatus off, so items 2
        // to 5 arrive with the status false.
        while (processor.processStatus()) {
            Thread.sleep(10);
        }
        processor.gate.countDown();
        shutdown.join();

        assertEquals(range(1, 5), processor.processed);
        assertTrue("the item in hand when shutdown began saw processing on", processor.statuses.get(0));
        // Items 2 to 5 arrive with processing off yet still appear in processed, so a forced
        // shutdown hands queued items on instead of dropping them.
        assertEquals(Collections.nCopies(4, Boolean.FALSE), processor.statuses.subList(1, 5));
        assertEquals(0, pool.getCurrentProcessors());
    }

    @Test
    public void priorityQueueHandsOutHigherPrioritiesFirstAndFindsEntriesByValue() throws Exception {
        // The queue wrapper is given a PriorityBlockingQueue as its backing store, so get returns
        // entries by priority, not insertion order.
        CommonQueueImpl<PriorityQueueField<String>> queue = new CommonQueueImpl<PriorityQueueField<String>>(new PriorityBlockingQueue<PriorityQueueField<String>>());
        queue.add(new PriorityQueueField<String>("low", Priority.LOW));
        // No priority is given here; the expected order places this entry between high and low,
        // alongside the MEDIUM entry.
        queue.add(new PriorityQueueField<String>("medium-1"));
        queue.add(new PriorityQueueField<String>("high", Priority.HIGH));
        queue.add(new PriorityQueueField<String>("medium-2", Priority.MEDIUM));

        // Matching is by value alone: an entry holding "low" with HIGH priority is found although
        // the queued one has LOW.
        assertTrue("an entry is found by its value whatever its priority", queue.contains(new PriorityQueueField<String>("low", Priority.HIGH)));
        List<String> order = new ArrayList<String>();
        // Drains the queue with get until it is empty, recording the order of the values.
        while (queue.size() > 0) {
            order.add(queue.get().getData());
        }
        assertEquals(java.util.Arrays.asList("high", "medium-1", "medium-2", "low"), order);
    }
}
