/*
 * Starter.startServices reads name=class lines, skipping comments. The test expects it to create
 * and then start each listed Service in order, to leave out any class that fails to load or to
 * start, and stopServices to stop and then destroy the rest in reverse order. The test services
 * record each call in the shared CALLS list. The last test subscribes a filtered listener through
 * Messenger and expects only matching messages on its topic to reach it.
 */
package com.adventnet.mfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.message.MessageFilter;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.persistence.DataObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ContainerTest {

    /**
     * Static, so that the service instances Starter creates from class names can record into it.
     */
    static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void stopAll() {
        // Running after every test, this leaves the next test with no started services.
        Starter.stopServices();
    }

    @Test
    public void startsListedServicesInOrderAndStopsThemInReverse() throws Exception {
        // The list is shared by all tests, so it is cleared before calls are recorded.
        CALLS.clear();
        // The comment line is ignored. The missing class gets no service, and Second still starts
        // after it.
        Starter.startServices(new StringReader("# comment\n"
                + "First=" + First.class.getName() + "\n"
                + "Missing=com.adventnet.mfw.NoSuchService\n"
                + "Second=" + Second.class.getName() + "\n"));

        assertTrue(ServiceUtil.lookup("Second") instanceof Second);
        assertNull(Starter.getService("Missing"));
        Starter.stopServices();
        // Create and start run in the listed order. Stop and destroy run in reverse, each service
        // being stopped and then destroyed before the one listed before it.
        assertEquals(Arrays.asList("First.create", "First.start", "Second.create", "Second.start",
                "Second.stop", "Second.destroy", "First.stop", "First.destroy"), CALLS);
    }

    @Test
    public void failingServiceIsLeftOutAndTheRestStart() throws Exception {
        CALLS.clear();
        // Broken throws from start, so it is not registered, while First, listed after it, still
        // runs.
        Starter.startServices(new StringReader("Broken=" + Broken.class.getName() + "\nFirst=" + First.class.getName() + "\n"));
        assertNull(Starter.getService("Broken"));
        assertTrue(Starter.getService("First") instanceof First);
    }

    @Test
    public void publishedMessageReachesOnlyMatchingSubscribers() throws Exception {
        CountDownLatch delivered = new CountDownLatch(1);
        List<Object> received = Collections.synchronizedList(new ArrayList<Object>());
        // The latch lets the test wait for the first delivery, which may arrive on another thread.
        MessageListener listener = message -> {
            received.add(message);
            delivered.countDown();
        };
        MessageFilter onlyTables = message -> message.toString().startsWith("table:");
        // The filter admits only messages whose text starts with "table:".
        Messenger.subscribe("PersistenceTopic", listener, true, onlyTables);

        // The first message fails the filter, and the second goes to another topic, so only the
        // third should arrive.
        Messenger.publish("PersistenceTopic", "other");
        Messenger.publish("OtherTopic", "table:Hosts");
        Messenger.publish("PersistenceTopic", "table:Hosts");

        assertTrue(delivered.await(5, TimeUnit.SECONDS));
        // The pause gives any message wrongly delivered after the first one time to arrive, so the
        // single-element check has meaning.
        Thread.sleep(200);
        assertEquals(Collections.singletonList("table:Hosts"), received);
    }

    public static class First implements Service {
        /**
         * Taken from the runtime class, so Second and Broken record their own names.
         */
        private final String name = getClass().getSimpleName();

        @Override
        public void create(DataObject serviceDO) {
            CALLS.add(name + ".create");
        }

        @Override
        public void start() {
            CALLS.add(name + ".start");
        }

        @Override
        public void stop() {
            CALLS.add(name + ".stop");
        }

        @Override
        public void destroy() {
            CALLS.add(name + ".destroy");
        }
    }

    public static class Second extends First {
    }

    public static class Broken extends First {
        @Override
        public void start() {
            throw new IllegalStateException("does not start");
        }
    }
}
