/*
 * Runs the queued threat actions of one server and defines three actions for TAXII servers:
 * discovery, re-discovery and feed polling. run() takes actions from the inherited serverActions
 * queue, records under serverActionsLock whether a poll is running, runs each action outside the
 * lock, and removes the server's tasks and executor through ThreatActionExecutorServiceAPI once
 * the queue is empty. startAction and the stopAction overloads share the pending-poll map and the
 * atomic flags with run(), so a stop request can drop queued polls or mark a coming thread
 * interrupt as aimed at the running poll. Each action loads ThreatServers, ThreatServices and
 * ThreatFeeds rows through DBManager persistence, calls the server through TAXIIActionAdapter,
 * writes status values into those rows and persists them, checking Thread.interrupted() between
 * steps to end early.
 */
package com.calvodex.ela.server.threat.action.taxii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.threat.action.ThreatAction;
import com.calvodex.ela.server.threat.action.ThreatActionExecutor;
import com.calvodex.ela.server.threat.action.ThreatActionExecutorServiceAPI;
import com.calvodex.ela.server.threat.action.ThreatActionPriority;
import com.calvodex.ela.server.threat.action.creator.CreatorActionExecutor;
import com.calvodex.ela.server.threat.config.taxii.TAXIIServerSettings;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatServerStatus;
import com.calvodex.ela.server.threat.constants.taxii.FeedStatus;
import com.calvodex.ela.server.threat.constants.taxii.ServerStatusException;
import com.calvodex.ela.server.threat.data.ThreatStore;
import com.calvodex.ela.server.threat.util.taxii.TAXIIActionAdapter;
import com.calvodex.ela.server.threat.util.taxii.TAXIIServerUtils;
import com.zoho.za.dae.database.DBManager;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.XMLGregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mitre.taxii.messages.xml11.ServiceTypeEnum;

/**
 * Executor for one server id: serverId, serverActions and serverActionsLock come from
 * ThreatActionExecutor, and the fields below add the bookkeeping that lets poll actions be stopped
 * by priority or by feed id.
 */
public class TAXIIActionExecutor extends ThreatActionExecutor {

    /**
     * Queued but not yet started poll actions keyed by feed id; run() removes an entry when its
     * action starts, so a key here means that feed's poll has not begun.
     */
    private final Map<Long, TAXIIPollAction> pendingPollActions = new HashMap<>();
    /**
     * Set by stopAction just before a poll is to be interrupted, so run() can tell an interrupt
     * aimed at the running poll from one meant to stop the whole executor.
     */
    private final AtomicBoolean isInterruptForPollActions = new AtomicBoolean(false);
    /**
     * True while the action being run is a TAXII poll or a CreatorPollAction, false for any other
     * action; stopAction reads it to decide whether a running poll can be interrupted.
     */
    private final AtomicBoolean isPollRunning = new AtomicBoolean(false);
    /**
     * Feed id of the TAXII poll most recently started; -1 until the first one, and not reset when
     * a different kind of action runs.
     */
    private final AtomicLong currentFeedId = new AtomicLong(-1);


    /**
     * Only passes the server id and the shared lock to the base class; all queues and flags start
     * empty or false.
     */
    public TAXIIActionExecutor(long serverId, ReentrantLock serverActionsLock) {
        super(serverId, serverActionsLock);
    }

    /**
     * Drains the queue one action per loop pass: the first action is taken before the loop and
     * each pass takes the next, so the condition tests the action that the following pass will
     * run. An interrupt not flagged as poll-only returns at once and leaves the executor
     * registered; a drained queue unregisters it.
     */
    @Override
    public void run() {
        ThreatAction threatAction = serverActions.poll();
        // An empty queue returns without touching the flags or unregistering anything.
        if (threatAction == null) {
            return;
        }
        do {
            /*
             * Every iteration of do-while loop is corresponding to each action. The
             * threatAction is already polled, so this iteration will run it. Similarly, the
             * condition of the do-while loop is corresponding to the next action.
             * */
            serverActionsLock.lock();
            try {
                // Recording the feed id and dropping it from the pending map under the same lock
                // that stopAction callers share keeps a stop-by-feed request from seeing the
                // action as both pending and running.
                if (threatAction instanceof TAXIIPollAction) {
                    currentFeedId.set(((TAXIIPollAction) threatAction).feedId);
                    pendingPollActions.remove(((TAXIIPollAction) threatAction).feedId);
                    isPollRunning.set(true);
                } else if (threatAction instanceof CreatorActionExecutor.CreatorPollAction) {
                    isPollRunning.set(true);
                } else {
                    isPollRunning.set(false);
                }
            } finally {
                serverActionsLock.unlock();
            }

            // Runs outside the lock so that startAction and stopAction are not blocked for the
            // length of a network call.
            threatAction.run();

            serverActionsLock.lock();
            try {
                // isInterrupted() reads the flag without clearing it, so the check below can still
                // choose what to do with it.
                if (Thread.currentThread().isInterrupted()) {
                    // An interrupt that no stopAction asked for ends this executor: the flag is
                    // cleared and run() returns with any remaining queued actions left in
                    // serverActions.
                    if (!isInterruptForPollActions.get()) {
                        Thread.interrupted();
                        /*
                        * Here Thread.interrupted() is added to clear the interrupted flag.
                        */
                        return;
                    }
                    // A poll-targeted interrupt only cancels the current poll, so the marker is
                    // reset and the loop goes on to the next queued action.
                    isInterruptForPollActions.set(false);
                }
                // Taken under the lock, so an action added with startAction either is seen here or
                // arrives after the executor has been unregistered below.
                threatAction = serverActions.poll();
                /*
                 * No more actions are queued, so the tasks and the executor of this
                 * server are removed.
                 * */
                if (threatAction == null) {
                    // Removes the server's tasks and then its executor; run() ends right after
                    // because the loop condition sees null.
                    ThreatActionExecutorServiceAPI.removeServerTasks(serverId);
                    ThreatActionExecutorServiceAPI.removeServerActionExecutor(serverId);
                }
            } finally {
                serverActionsLock.unlock();
            }

        } while (threatAction != null);
    }

    /**
     * Queues an action; polls are also remembered by feed id so they can be dropped before they
     * start.
     */
    @Override
    public void startAction(ThreatAction threatAction) {
        if (threatAction instanceof TAXIIPollAction) {
            // putIfAbsent keeps the first poll for a feed id: a second poll for the same feed is
            // still queued, but only the first instance is tracked in the map.
            pendingPollActions.putIfAbsent(((TAXIIPollAction) threatAction).feedId, (TAXIIPollAction) threatAction);
        }
        serverActions.add(threatAction);
    }

    /**
     * Empties both the queue and the pending map and always reports success; an action already
     * running is not interrupted here.
     */
    @Override
    public boolean stop() {
        /*There may be some tasks waiting in the queue.
        Hence the below statement empties the queue.*/
        serverActions.clear();
        pendingPollActions.clear();
        return true;
    }

    /**
     * Stopping by POLL removes every tracked pending poll from the queue, and returns true only
     * when a poll is running, after flagging the coming interrupt as poll-only so run() keeps
     * draining the queue. Every other priority does nothing and returns false.
     */
    @Override
    public boolean stopAction(ThreatActionPriority threatActionPriority) {
        switch (threatActionPriority) {
            case POLL:
                // Removal from the queue relies on the queue's equality of ThreatAction objects;
                // the entries stay in pendingPollActions.
                for (TAXIIPollAction taxiiPollAction : pendingPollActions.values()) {
                    serverActions.remove(taxiiPollAction);
                }
                // With no running poll there is nothing to interrupt, so the method returns false.
                if (isPollRunning.get()) {
                    isInterruptForPollActions.set(true);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Casts the id to Long; any other type throws ClassCastException before anything changes.
     */
    @Override
    public boolean stopAction(ThreatActionPriority threatActionPriority, Object feedId) {
        return stopAction(threatActionPriority, (Long) feedId);
    }

    /**
     * For a feed still waiting, its entry is dropped from the pending map and false is returned;
     * for the feed whose poll is running, the interrupt is flagged as poll-only and true is
     * returned. Other priorities and unknown feeds return false.
     */
    private boolean stopAction(ThreatActionPriority threatActionPriority, Long feedId) {
        switch (threatActionPriority) {
            case POLL:
                // Only the map entry is removed here; the call still returns false because nothing
                // is running for this feed.
                if (pendingPollActions.containsKey(feedId)) {
                    pendingPollActions.remove(feedId);
                } else if (isPollRunning.get() && currentFeedId.get() == feedId) {
                    isInterruptForPollActions.set(true);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Runs a first discovery for a server: it records every service the server reports, adds feeds
     * from each available collection-management service, sets the server STATUS, and, when asked,
     * schedules polling afterwards.
     */
    public static class TAXIIDiscoveryAction extends ThreatAction {

        /**
         * Id of the ThreatServers row to discover; it is used both in the lookup and in the
         * collection-management filter.
         */
        private final Long serverId;
        /**
         * Start time written to LAST_POLL_TIME of every feed created by this discovery.
         */
        private final Long lastPollTime;
        /**
         * When true, new feeds get no FEED_STATUS, the server ends in POLLING, and a poll task is
         * scheduled for the server's SCHEDULE_ID once the action finishes without interrupt.
         */
        private final boolean shouldTriggerPoll;
        private static final java.util.logging.Logger LOGGER = Logger.getLogger(TAXIIDiscoveryAction.class.getName());

        public TAXIIDiscoveryAction(Long serverId, Long lastPollTime, boolean shouldTriggerPoll) {
            // Runs at CONFIG priority, as re-discovery does, while polls use POLL priority.
            super(ThreatActionPriority.CONFIG.ordinal());
            this.serverId = serverId;
            this.lastPollTime = lastPollTime;
            this.shouldTriggerPoll = shouldTriggerPoll;
        }

        /**
         * All updates are gathered in one DataObject and written by p.update calls, including the
         * one in the finally block; an interrupt skips that last write and the poll scheduling,
         * while discovery failures still reach both.
         */
        @Override
        public void run() {
            // Thread.interrupted() clears the flag, so a poll-targeted interrupt left over from
            // the executor also ends the action here.
            if (Thread.interrupted()) {
                LOGGER.log(Level.SEVERE, "DiscoveryAction interrupted at the start");
                return;
            }

            Long scheduleID = null;
            Persistence p = null;
            DataObject dataObject = null;
            boolean isActionInterrupted = false;
            try {
                // Loads only the ThreatServers row, so the DataObject holds no ThreatServices or
                // ThreatFeeds rows until they are added below.
                SelectQuery query = new SelectQueryImpl(Table.getTable("ThreatServers"));
                query.addSelectColumn(Column.getColumn("ThreatServers", "*"));
                Criteria criteria = new Criteria(Column.getColumn("ThreatServers", "ID"), serverId, QueryConstants.EQUAL);
                query.setCriteria(criteria);


                p = DBManager.getPersistence();
                dataObject = p.get(query);
                // An unknown server id skips all work; the finally block then persists the
                // unchanged DataObject and may still schedule polling only if scheduleID was set,
                // which it is not.
                if (!dataObject.isEmpty()) {
                    Row threatServerRow = dataObject.getFirstRow("ThreatServers");
                    String serverName = (String) threatServerRow.get("DISPLAY_NAME");

                    scheduleID = (Long) threatServerRow.get("SCHEDULE_ID");

                    // TAXII_TYPE is stored as a Float and mapped to the TAXII version enum; the
                    // server row's credentials go into the settings used for every request.
                    TAXIIServerSettings settings = new TAXIIServerSettings((String) threatServerRow.get("URL"),
                            (String) threatServerRow.get("USERNAME"),
                            (String) threatServerRow.get("PASSWORD"),
                            ThreatConstants.TAXIIType.valueOf(((Float) threatServerRow.get("TAXII_TYPE"))))
                            .setServerID((Long) threatServerRow.get("ID"))
                            .setServerName(serverName);
                    // Returning with isActionInterrupted set makes the finally block skip both
                    // persistence and poll scheduling.
                    if (Thread.interrupted()) {
                        LOGGER.log(Level.SEVERE, "DiscoveryAction interrupted before making discovery request");
                        isActionInterrupted = true;
                        return;
                    }
                    JSONArray discoveryData;
                    try {
                        // The response is a JSON array of service objects with TYPE_ENUM,
                        // IS_AVAILABLE and URL keys, read below.
                        discoveryData = TAXIIActionAdapter.getDiscoveryResponse(settings);
                    } catch (ServerStatusException exception) {
                        // Maps the status type carried by the exception to a discovery-failure
                        // STATUS; a status type with no case leaves STATUS as it was.
                        switch (ThreatConstants.ServerStatusType.lookup(exception.statusType)) {
                            case FAILURE:
                                threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_FAILURE.ordinal());
                                break;
                            case BAD_MESSAGE:
                                threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_BAD_MESSAGE.ordinal());
                                break;
                            case UNAUTHORIZED:
                                threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNAUTHORIZED.ordinal());
                                break;
                            case UNSUPPORTED_MESSAGE:
                                threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNSUPPORTED_MESSAGE.ordinal());
                                break;
                            case REQUEST_FAILURE:
                                threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                                break;
                            default:
                        }
                        // The return still runs the finally block, which persists this STATUS and,
                        // when shouldTriggerPoll and SCHEDULE_ID are set, schedules a poll.
                        dataObject.updateRow(threatServerRow);
                        return;
                    } catch (Exception exception) {
                        LOGGER.log(Level.SEVERE, "Exception: discovery request failed for {0} {1}", new Object[]{serverName, exception});
                        threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                        dataObject.updateRow(threatServerRow);
                        return;
                    }
                    // Each reported service becomes a new ThreatServices row linked by SERVER_ID;
                    // no existing rows are matched, unlike in re-discovery.
                    for (int i = 0, discoveryDataLength = discoveryData.length(); i < discoveryDataLength; i++) {
                        JSONObject discoveryObject = discoveryData.optJSONObject(i);
                        Row threatServiceRow = new Row("ThreatServices");
                        threatServiceRow.set("TYPE_ENUM", discoveryObject.optString("TYPE_ENUM"));
                        threatServiceRow.set("IS_AVAILABLE", discoveryObject.optString("IS_AVAILABLE"));
                        threatServiceRow.set("URL", discoveryObject.optString("URL"));
                        threatServiceRow.set("SERVER_ID", threatServerRow.get("ID"));
                        dataObject.addRow(threatServiceRow);
                    }

                    // Persisting here writes the new service rows before the collection-management
                    // rows are filtered from the same DataObject.
                    p.update(dataObject);
                    Iterator iterator;
                    // Picks this server's available collection-management services, the only ones
                    // asked for collection information.
                    Criteria criteria1 = new Criteria(Column.getColumn("ThreatServices", "TYPE_ENUM"), TAXIIServerUtils.getServiceTypeCollectionManagementEnumValue(), QueryConstants.EQUAL);
                    criteria1 = criteria1.and(new Criteria(Column.getColumn("ThreatServices", "IS_AVAILABLE"), true, QueryConstants.EQUAL));
                    criteria1 = criteria1.and(new Criteria(Column.getColumn("ThreatServices", "SERVER_ID"), serverId, QueryConstants.EQUAL));
                    iterator = dataObject.getRows("ThreatServices", criteria1);
                    boolean hasServiceRequestFailed = false;
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        String threatServiceURL = (String) row.get("URL");
                        URL serviceURL = null;
                        // A missing or empty URL leaves serviceURL null, and that null is passed
                        // to the collection-information request.
                        if (threatServiceURL != null && !threatServiceURL.isEmpty()) {
                            serviceURL = new URL(threatServiceURL);
                        }
                        // Breaking with both flags set sends control to the failure branch after
                        // the loop, and the finally block then skips persistence and scheduling.
                        if (Thread.interrupted()) {
                            LOGGER.log(Level.SEVERE, "DiscoveryAction interrupted before making collectionInformation request");
                            isActionInterrupted = true;
                            hasServiceRequestFailed = true;
                            break;
                        }
                        try {
                            // Each element describes one collection, with NAME, DESCRIPTION, TYPE
                            // and POLLING_SERVICES read below.
                            JSONArray feedStatuses = TAXIIActionAdapter.getCollectionInformationResponse(settings, serviceURL);
                            int feedStatusesLength = feedStatuses.length();
                            for (int j = 0; j < feedStatusesLength; j++) {
                                JSONObject feedStatus = feedStatuses.getJSONObject(j);
                                String feedName = feedStatus.optString("NAME");
                                Criteria criteria2 = new Criteria(Column.getColumn("ThreatFeeds", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                                criteria2 = criteria2.and(new Criteria(Column.getColumn("ThreatFeeds", "NAME"), feedName, QueryConstants.EQUAL));
                                // The DataObject was loaded from ThreatServers alone, so this
                                // lookup only matches feeds added earlier in this run; a
                                // collection name listed by two services is added once.
                                Row threatFeedRow = dataObject.getRow("ThreatFeeds", criteria2);
                                if (threatFeedRow == null) {
                                    // New feed rows start with the configured lastPollTime and the
                                    // collection's polling services list.
                                    threatFeedRow = new Row("ThreatFeeds");
                                    threatFeedRow.set("SERVER_ID", threatServerRow.get("ID"));
                                    threatFeedRow.set("NAME", feedName);
                                    threatFeedRow.set("DESCRIPTION", feedStatus.optString("DESCRIPTION"));
                                    threatFeedRow.set("TYPE", feedStatus.optString("TYPE"));
                                    threatFeedRow.set("LAST_POLL_TIME", lastPollTime);
                                    // POLLING_SERVICES is kept as JSON text; a collection without
                                    // that array throws here, which the generic handler below
                                    // counts as a failed service request.
                                    threatFeedRow.set("POLLING_SERVICES", feedStatus.optJSONArray("POLLING_SERVICES").toString());
                                    // Only discovery without polling marks new feeds IDLE; with
                                    // polling the FEED_STATUS column is left unset.
                                    if (!shouldTriggerPoll) {
                                        threatFeedRow.set("FEED_STATUS", FeedStatus.IDLE.getValue());
                                    }
                                    dataObject.addRow(threatFeedRow);
                                }
                            }
                        } catch (ServerStatusException exception) {
                            switch (ThreatConstants.ServerStatusType.lookup(exception.statusType)) {
                                case FAILURE:
                                    threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_FAILURE.ordinal());
                                    break;
                                case BAD_MESSAGE:
                                    threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_BAD_MESSAGE.ordinal());
                                    break;
                                case UNAUTHORIZED:
                                    threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNAUTHORIZED.ordinal());
                                    break;
                                case UNSUPPORTED_MESSAGE:
                                    threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNSUPPORTED_MESSAGE.ordinal());
                                    break;
                                case REQUEST_FAILURE:
                                    threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                                    break;
                                default:
                            }
                            dataObject.updateRow(threatServerRow);
                            continue;
                        } catch (Exception exception) {
                            LOGGER.log(Level.SEVERE, "Exception: service request for {0} {1}", new Object[]{serverName, exception});
                            hasServiceRequestFailed = true;
                            continue;
                        }
                    }
                    // A failed or interrupted service loop ends with DISCOVERY_FAILED; the finally
                    // block persists it unless interrupted.
                    if (hasServiceRequestFailed) {
                        threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                        dataObject.updateRow(threatServerRow);
                        return;
                    }
                    // The final server STATUS depends only on shouldTriggerPoll: POLLING when a
                    // poll will follow, IDLE otherwise.
                    if (shouldTriggerPoll) {
                        threatServerRow.set("STATUS", ThreatServerStatus.POLLING.ordinal());
                        dataObject.updateRow(threatServerRow);
                    } else {
                        threatServerRow.set("STATUS", ThreatServerStatus.IDLE.ordinal());
                        dataObject.updateRow(threatServerRow);
                    }
                }
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception in DiscoveryAction: ", exception);
            } finally {
                // Checking again here catches an interrupt that came during the last request and
                // clears it.
                if (Thread.interrupted()) {
                    LOGGER.log(Level.SEVERE, "DiscoveryAction interrupted");
                    isActionInterrupted = true;
                }
                // Persistence needs both a connection and a loaded DataObject, so a failure in
                // DBManager.getPersistence() or in the query writes nothing.
                if (!isActionInterrupted && p != null && dataObject != null) {
                    try {
                        p.update(dataObject);
                    } catch (DataAccessException e) {
                        LOGGER.log(Level.SEVERE, "DataAccessException in DiscoveryAction: ", e);
                    }
                }
                // A third check lets an interrupt arriving during the final update also cancel
                // poll scheduling.
                if (isActionInterrupted || Thread.interrupted()) {
                    LOGGER.log(Level.SEVERE, "DiscoveryAction interrupted");
                } else {
                    // Polling is scheduled through the server's SCHEDULE_ID, so a server row
                    // without one gets no poll even when shouldTriggerPoll is true.
                    if (scheduleID != null && shouldTriggerPoll) {
                        ThreatActionExecutorServiceAPI.addPollTaskForSchedule(scheduleID);
                    }
                }
            }
        }
    }

    /**
     * Polls one enabled feed: it picks the first available polling service, pulls time windows
     * from the feed's LAST_POLL_TIME up to the moment polling began, logs each window in
     * ThreatActivities, and sets the feed and server statuses.
     */
    public static class TAXIIPollAction extends ThreatAction {

        private static final java.util.logging.Logger LOGGER = Logger.getLogger(TAXIIPollAction.class.getName());
        /**
         * Public so that the executor can key pending polls and the running poll by feed.
         */
        public final Long feedId;

        public TAXIIPollAction(Long feedID) {
            // Runs at POLL priority, the priority that stopAction(POLL) acts on.
            super(ThreatActionPriority.POLL.ordinal());
            this.feedId = feedID;
        }

        @Override
        public void run() {
            // Every exception ends in the outer catch, so a poll failure is logged rather than
            // thrown to run(), and the executor moves to the next action.
            try {
                if (Thread.interrupted()) {
                    LOGGER.log(Level.SEVERE, "PollAction interrupted at the start");
                    return;
                }
                Persistence p = DBManager.getPersistence();

                // Only an enabled feed is polled; a disabled or unknown feed yields an empty
                // DataObject and just a log entry.
                Criteria criteria = new Criteria(Column.getColumn("ThreatFeeds", "FEEDS_ID"), feedId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ThreatFeeds", "IS_FEED_ENABLED"), true, QueryConstants.EQUAL));
                // Loads the feed together with its server and services through this criteria, so
                // the first ThreatServers row is the server owning this feed.
                DataObject dataObject = p.get(Arrays.asList("ThreatServers", "ThreatServices", "ThreatFeeds"), criteria);
                if (!dataObject.isEmpty()) {
                    Row threatServerRow = dataObject.getFirstRow("ThreatServers");
                    Long serverId = (Long) threatServerRow.get("ID");
                    String serverName = (String) threatServerRow.get("DISPLAY_NAME");
                    float taxiiType = (float) threatServerRow.get("TAXII_TYPE");
                    // taxiiType is unboxed to float, so a null TAXII_TYPE throws before any status
                    // changes; the same value is later passed to buildURL.
                    TAXIIServerSettings settings = new TAXIIServerSettings((String) threatServerRow.get("URL"), (String) threatServerRow.get("USERNAME"), (String) threatServerRow.get("PASSWORD"), ThreatConstants.TAXIIType.valueOf(taxiiType)).setServerName(serverName).setServerID(serverId);
                    Row threatFeedRow = dataObject.getFirstRow("ThreatFeeds");
                    String feedName = (String) threatFeedRow.get("NAME");
                    URL url = null;
                    // POLLING_SERVICES holds the JSON array of service ids written during
                    // discovery.
                    JSONArray pollingServices = new JSONArray((String) threatFeedRow.get("POLLING_SERVICES"));

                    // Tries services in list order and stops at the first available one with a
                    // non-empty URL; a service whose lookup or URL build throws is logged and
                    // skipped.
                    for (int i = 0, pollingServicesLength = pollingServices.length(); i < pollingServicesLength; i++) {
                        try {
                            criteria = new Criteria(Column.getColumn("ThreatServices", "SERVICE_ID"), pollingServices.getLong(i), QueryConstants.EQUAL);
                            Row serviceRow = dataObject.getRow("ThreatServices", criteria);
                            // IS_AVAILABLE is unboxed to boolean, so a null value throws and is
                            // caught below for this service only.
                            if (serviceRow != null && (boolean) serviceRow.get("IS_AVAILABLE")) {
                                String threatServiceURL = (String) serviceRow.get("URL");
                                if (threatServiceURL != null && !threatServiceURL.isEmpty()) {
                                    // The poll URL is built from the feed name, the service URL
                                    // and the TAXII type.
                                    url = TAXIIActionAdapter.buildURL(feedName, threatServiceURL, taxiiType);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception in pollAction : ", e);
                        }
                    }
                    // With no usable service the feed is set IDLE instead, in the else branch
                    // below.
                    if (url != null) {
                        LOGGER.log(Level.INFO, "Starting poll for feed {0}", feedName);

                        // endTime starts at 0 so the loop below always makes at least one request.
                        long beginTime, endTime = 0;
                        beginTime = (Long) threatFeedRow.get("LAST_POLL_TIME");
                        // A LAST_POLL_TIME of 0 returns without changing any status or writing
                        // activity.
                        if (beginTime == 0) {
                            return;
                        }
                        long currentSystemTime = System.currentTimeMillis();
                        if (Thread.interrupted()) {
                            LOGGER.log(Level.SEVERE, "PollAction interrupted before updating feed_status to polling");
                            return;
                        }

                        boolean isActionInterrupted = false;

                        try {
                            // Feed and server are marked POLLING and persisted before the first
                            // request so that the running poll shows in the database.
                            threatFeedRow.set("FEED_STATUS", FeedStatus.POLLING.getValue());
                            dataObject.updateRow(threatFeedRow);
                            // STATUS is read as a Long and compared with the enum ordinal; a null
                            // STATUS throws and goes to the generic catch, which records a failed
                            // poll.
                            long threatServerStatus = (Long) threatServerRow.get("STATUS");
                            if (threatServerStatus != ThreatServerStatus.POLLING.ordinal()) {
                                threatServerRow.set("STATUS", ThreatServerStatus.POLLING.ordinal());
                                dataObject.updateRow(threatServerRow);
                            }
                            p.update(dataObject);
                            // Each pass pulls one window starting at beginTime and continues while
                            // the returned end is before the time polling began. With
                            // LAST_POLL_TIME 1000 and now 5000: an end of 3000 logs 1000 to 3000,
                            // and a next end of 6000 logs 3000 to 5000 and stops.
                            while (currentSystemTime > endTime) {
                                if (Thread.interrupted()) {
                                    LOGGER.log(Level.SEVERE, "PollAction interrupted while updating feed_status to polling");
                                    isActionInterrupted = true;
                                    break;
                                }
                                // The previous window's end, 0 on the first pass, and the fixed
                                // poll start time are passed with every request.
                                JSONObject pollResponse = TAXIIActionAdapter.pollSTIXServer(settings, url, feedName, beginTime, endTime, currentSystemTime);
                                // The adapter can report an interruption in its response; this
                                // ends the loop and marks the feed POLL_FAILED below.
                                isActionInterrupted = pollResponse.optBoolean("isActionInterrupted");
                                if (isActionInterrupted) break;
                                XMLGregorianCalendar endTimeXML = (XMLGregorianCalendar) pollResponse.opt("endXmlGregorianCalendar");
                                // The response end time decides both the next window and the loop
                                // exit.
                                endTime = endTimeXML.toGregorianCalendar().getTimeInMillis();
                                // Capped at the poll start time so a server end time in the future
                                // never becomes LAST_POLL_TIME.
                                threatFeedRow.set("LAST_POLL_TIME", Math.min(endTime, currentSystemTime));
                                Row threatActivityRow = new Row("ThreatActivities");
                                threatActivityRow.set("FEED_TIME", System.currentTimeMillis());
                                threatActivityRow.set("FEED_ID", feedId);
                                // Successful windows are logged with MESSAGE 0; the failure
                                // handlers below use 1.
                                threatActivityRow.set("MESSAGE", 0L);
                                threatActivityRow.set("BEGIN_TIME", beginTime);
                                threatActivityRow.set("END_TIME", Math.min(endTime, currentSystemTime));
                                dataObject.addRow(threatActivityRow);
                                // The next window starts where this one ended.
                                beginTime = endTime;
                                LOGGER.log(Level.INFO, "Successfully polled feed: {0}", feedName);
                                // The feed is marked IDLE after each successful window, so a loop
                                // that ends normally leaves it IDLE.
                                threatFeedRow.set("FEED_STATUS", FeedStatus.IDLE.getValue());
                                // Looks for feeds of this server whose FEED_STATUS is 0; the inner
                                // join returns a server row only together with such a feed.
                                SelectQuery query = new SelectQueryImpl(Table.getTable("ThreatServers"));
                                query.addJoin(new Join("ThreatServers", "ThreatFeeds", new String[]{"ID"}, new String[]{"SERVER_ID"}, Join.INNER_JOIN));
                                query.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
                                query.addSelectColumn(Column.getColumn("ThreatServers", "IS_ENABLED"));
                                query.addSelectColumn(Column.getColumn("ThreatFeeds", "FEEDS_ID"));
                                query.addSelectColumn(Column.getColumn("ThreatFeeds", "FEED_STATUS"));
                                criteria = new Criteria(Column.getColumn("ThreatServers", "ID"), serverId, QueryConstants.EQUAL);
                                // This status is compared as the value 0, which is not taken from
                                // the FeedStatus constants used elsewhere.
                                criteria = criteria.and(new Criteria(Column.getColumn("ThreatFeeds", "FEED_STATUS"), 0, QueryConstants.EQUAL));
                                query.setCriteria(criteria);
                                if (Thread.interrupted()) {
                                    LOGGER.log(Level.SEVERE, "PollAction interrupted while polling");
                                    isActionInterrupted = true;
                                }
                                DataObject threatServerThreatFeedDataObject = p.get(query);
                                // When such a feed exists, the server STATUS is left as it is and
                                // the loop condition decides whether to poll again.
                                if (threatServerThreatFeedDataObject.size("ThreatFeeds") > 0) {
                                    continue;
                                }
                                // Otherwise the server STATUS is set from IS_ENABLED when the
                                // query returned a server row, and to IDLE when it did not.
                                if (threatServerThreatFeedDataObject.size("ThreatServers") > 0) {
                                    Row enabledServerRow = threatServerThreatFeedDataObject.getFirstRow("ThreatServers");
                                    if ((Boolean) enabledServerRow.get("IS_ENABLED")) {
                                        threatServerRow.set("STATUS", ThreatServerStatus.IDLE.ordinal());
                                    } else {
                                        threatServerRow.set("STATUS", ThreatServerStatus.DISABLED.ordinal());
                                    }
                                } else {
                                    threatServerRow.set("STATUS", ThreatServerStatus.IDLE.ordinal());
                                }
                            }
                            // An interrupted poll keeps the LAST_POLL_TIME of its last completed
                            // window but marks the feed POLL_FAILED.
                            if (isActionInterrupted) {
                                threatFeedRow.set("FEED_STATUS", FeedStatus.POLL_FAILED.getValue());
                            }
                        } catch (ServerStatusException e) {
                            threatFeedRow.set("FEED_STATUS", FeedStatus.POLL_FAILED.getValue());
                            threatServerRow.set("STATUS", ThreatServerStatus.POLLING_FAILED.ordinal());
                            Row threatActivityRow = new Row("ThreatActivities");
                            threatActivityRow.set("FEED_TIME", System.currentTimeMillis());
                            threatActivityRow.set("FEED_ID", feedId);
                            threatActivityRow.set("BEGIN_TIME", beginTime);
                            // The failed window runs from the last completed end to endTime capped
                            // at the poll start; a failure on the first request logs an END_TIME
                            // of 0 because endTime is still 0.
                            threatActivityRow.set("END_TIME", Math.min(currentSystemTime, endTime));
                            threatActivityRow.set("MESSAGE", 1L);
                            dataObject.addRow(threatActivityRow);
                        } catch (Exception exception) {
                            LOGGER.log(Level.SEVERE, "Exception:", exception);
                            threatFeedRow.set("FEED_STATUS", FeedStatus.POLL_FAILED.getValue());
                            threatServerRow.set("STATUS", ThreatServerStatus.POLLING_FAILED.ordinal());
                            Row threatActivityRow = new Row("ThreatActivities");
                            threatActivityRow.set("FEED_TIME", System.currentTimeMillis());
                            threatActivityRow.set("FEED_ID", feedId);
                            threatActivityRow.set("BEGIN_TIME", beginTime);
                            threatActivityRow.set("END_TIME", Math.min(currentSystemTime, endTime));
                            threatActivityRow.set("MESSAGE", 1L);
                            dataObject.addRow(threatActivityRow);
                        } finally {
                            dataObject.updateRow(threatServerRow);
                            dataObject.updateRow(threatFeedRow);
                            p.update(dataObject);
                            try {
                                // Commit and persist of the ThreatStore follow the database
                                // update; an exception from either is logged with the feed id and
                                // not rethrown.
                                if (!isActionInterrupted) {
                                    ThreatStore.getThreatStore().onCommit();
                                    ThreatStore.getThreatStore().onPersist();
                                }
                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "Interrupted by Deletion Exception for feed ", feedId);
                            }
                        }
                    } else {
                        LOGGER.log(Level.SEVERE, "Skipped poll for feed {0}, as services are unavailable", feedName);
                        threatFeedRow.set("FEED_STATUS", FeedStatus.IDLE.getValue());
                        // Reads IS_ENABLED again from the database instead of using the copy
                        // loaded at the start of the action.
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ThreatServers"));
                        query.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
                        query.addSelectColumn(Column.getColumn("ThreatServers", "IS_ENABLED"));
                        criteria = new Criteria(Column.getColumn("ThreatServers", "ID"), serverId, QueryConstants.EQUAL);
                        query.setCriteria(criteria);
                        DataObject threatServersDataObject = p.get(query);
                        if (threatServersDataObject.size("ThreatServers") > 0) {
                            Row enabledServerRow = threatServersDataObject.getFirstRow("ThreatServers");
                            if ((Boolean) enabledServerRow.get("IS_ENABLED")) {
                                threatServerRow.set("STATUS", ThreatServerStatus.IDLE.ordinal());
                            } else {
                                threatServerRow.set("STATUS", ThreatServerStatus.DISABLED.ordinal());
                            }
                        } else {
                            threatServerRow.set("STATUS", ThreatServerStatus.IDLE.ordinal());
                        }
                        dataObject.updateRow(threatServerRow);
                        dataObject.updateRow(threatFeedRow);
                        p.update(dataObject);
                    }
                } else {
                    // Reached when the feed id does not exist or the feed is disabled.
                    LOGGER.log(Level.SEVERE, "No server has feed id {0}", new Object[]{feedId});
                }
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception for feed {0} {1}", new Object[]{feedId, exception});
            }
        }
    }

    /**
     * Refreshes a known server: it marks feeds with FEED_STATUS 0 or 1 as POLL_FAILED, re-reads
     * the server's services and collections, updates matching rows or adds new ones, and sets the
     * server STATUS.
     */
    public static class TAXIIReDiscoveryAction extends ThreatAction {
        private static final java.util.logging.Logger LOGGER = Logger.getLogger(TAXIIReDiscoveryAction.class.getName());
        /**
         * Server whose rows are loaded by both queries and whose id is written into new service
         * and feed rows.
         */
        private final long serverId;

        public TAXIIReDiscoveryAction(long serverId) {
            // Runs at CONFIG priority, as first discovery does.
            super(ThreatActionPriority.CONFIG.ordinal());
            this.serverId = serverId;
        }

        /**
         * The finally block persists the DataObject even after an interrupt, and only the
         * ThreatStore persist hook is skipped then, unlike first discovery, which skips the write.
         */
        @Override
        public void run() {
            if (Thread.interrupted()) {
                LOGGER.log(Level.SEVERE, "ReDiscoveryAction interrupted at the start");
                return;
            }
            Persistence p = null;
            DataObject dataObject = null;
            boolean isActionInterrupted = false;
            try {
                p = DBManager.getPersistence();
                // Kept separately because it is reused as the only criteria of the second query.
                Criteria c = new Criteria(Column.getColumn("ThreatServers", "ID"), serverId, QueryConstants.EQUAL);
                // Feeds of this server whose FEED_STATUS is 0 or 1 are loaded with their server
                // and services.
                Criteria criteria = c.and(new Criteria(Column.getColumn("ThreatFeeds", "FEED_STATUS"), 0, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ThreatFeeds", "FEED_STATUS"), 1, QueryConstants.EQUAL)));
                dataObject = p.get(Arrays.asList("ThreatServers", "ThreatServices", "ThreatFeeds"), criteria);
                if (!dataObject.isEmpty()) {
                    // Every loaded feed is set to POLL_FAILED and written before the server is
                    // contacted, so these values stay even if re-discovery fails later.
                    Iterator feedrows = dataObject.getRows("ThreatFeeds");
                    while (feedrows.hasNext()) {
                        Row row1 = (Row) feedrows.next();
                        row1.set("FEED_STATUS", FeedStatus.POLL_FAILED.getValue());
                        dataObject.updateRow(row1);
                    }
                    p.update(dataObject);
                }
                // Reloads the server with all its feeds and services; the left joins keep the
                // server row when it has no feeds or no services.
                SelectQuery query = new SelectQueryImpl(Table.getTable("ThreatServers"));
                query.addSelectColumn(Column.getColumn("ThreatServers", "*"));
                query.addSelectColumn(Column.getColumn("ThreatServices", "*"));
                query.addSelectColumn(Column.getColumn("ThreatFeeds", "*"));
                query.setCriteria(c);
                query.addJoin(new Join("ThreatServers", "ThreatFeeds", new String[]{"ID"}, new String[]{"SERVER_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("ThreatServers", "ThreatServices", new String[]{"ID"}, new String[]{"SERVER_ID"}, Join.LEFT_JOIN));
                dataObject = p.get(query);
                if (!dataObject.isEmpty()) {
                    Row threatServerRow = dataObject.getFirstRow("ThreatServers");
                    TAXIIServerSettings settings;
                    // The settings use the fixed name TestConnection instead of the stored display
                    // name.
                    try {
                        settings = (new TAXIIServerSettings((String) threatServerRow.get("URL"), (String) threatServerRow.get("USERNAME"), (String) threatServerRow.get("PASSWORD"), ThreatConstants.TAXIIType.valueOf(((Float) threatServerRow.get("TAXII_TYPE")))))
                                .setServerName("TestConnection")
                                .setServerID((Long) threatServerRow.get("ID"));
                    } catch (Exception exception) {
                        // Rethrowing sends control to the outer catch and then the finally block,
                        // which persists the reloaded DataObject unchanged.
                        LOGGER.log(Level.SEVERE, "MalformedURLException for: ", threatServerRow.get("URL"));
                        throw exception;
                    }
                    JSONArray newServiceRows;

                    // Returning here sets isActionInterrupted, so the finally block skips the
                    // ThreatStore persist but still writes the DataObject.
                    if (Thread.interrupted()) {
                        LOGGER.log(Level.SEVERE, "ReDiscoveryAction interrupted before making rediscovery request");
                        isActionInterrupted = true;
                        return;
                    }
                    try {
                        // A failed request sets the server STATUS and returns; the finally block
                        // writes that STATUS.
                        newServiceRows = TAXIIActionAdapter.getDiscoveryResponse(settings);
                    } catch (ServerStatusException exception) {
                        switch (ThreatConstants.ServerStatusType.lookup(exception.statusType)) {
                            case FAILURE:
                                threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_FAILURE.ordinal());
                                break;
                            case BAD_MESSAGE:
                                threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_BAD_MESSAGE.ordinal());
                                break;
                            case UNAUTHORIZED:
                                threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNAUTHORIZED.ordinal());
                                break;
                            case UNSUPPORTED_MESSAGE:
                                threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNSUPPORTED_MESSAGE.ordinal());
                                break;
                            case REQUEST_FAILURE:
                                threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                                break;
                            default:
                        }
                        dataObject.updateRow(threatServerRow);
                        return;
                    } catch (Exception exception) {
                        LOGGER.log(Level.SEVERE, "Exception: discovery request failed for {0} {1}", new Object[]{threatServerRow.get("DISPLAY_NAME"), exception});
                        threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                        dataObject.updateRow(threatServerRow);
                        return;
                    }
                    // Each reported service is matched to an existing row by TYPE_ENUM and URL
                    // together; a service whose URL changed is added as a new row and the old row
                    // keeps its last IS_AVAILABLE.
                    for (int i = 0, serviceRowsLength = newServiceRows.length(); i < serviceRowsLength; i++) {
                        JSONObject newServiceRow = newServiceRows.getJSONObject(i);
                        Criteria untotalcriteria = new Criteria(Column.getColumn("ThreatServices", "TYPE_ENUM"), newServiceRow.optString("TYPE_ENUM"), QueryConstants.EQUAL);
                        untotalcriteria = untotalcriteria.and(new Criteria(Column.getColumn("ThreatServices", "URL"), newServiceRow.optString("URL"), QueryConstants.EQUAL));
                        Row serviceRow = dataObject.getRow("ThreatServices", untotalcriteria);
                        // A new service row is created with the server id of this action.
                        if (serviceRow == null) {
                            serviceRow = new Row("ThreatServices");
                            serviceRow.set("TYPE_ENUM", newServiceRow.optString("TYPE_ENUM"));
                            serviceRow.set("IS_AVAILABLE", newServiceRow.optString("IS_AVAILABLE"));
                            serviceRow.set("URL", newServiceRow.optString("URL"));
                            serviceRow.set("SERVER_ID", serverId);
                            dataObject.addRow(serviceRow);
                        } else {
                            serviceRow.set("IS_AVAILABLE", newServiceRow.optString("IS_AVAILABLE"));
                            dataObject.updateRow(serviceRow);
                        }
                        // The DataObject is written after every service, so services handled
                        // before a later failure stay stored.
                        p.update(dataObject);
                        // Only an available collection-management service is asked for
                        // collections; the check reads the JSON response, not the stored row.
                        if (ServiceTypeEnum.COLLECTION_MANAGEMENT.value().equals(newServiceRow.optString("TYPE_ENUM")) && newServiceRow.optBoolean("IS_AVAILABLE")) {
                            JSONArray collectionInformation;
                            JSONObject buffer;
                            String threatServiceURL = newServiceRow.optString("URL");
                            URL serviceURL = null;
                            if (threatServiceURL != null && !threatServiceURL.isEmpty()) {
                                serviceURL = new URL(threatServiceURL);
                            }
                            // Breaking leaves the service loop; the server STATUS is still set to
                            // IDLE after the loop and persisted by the finally block.
                            if (Thread.interrupted()) {
                                LOGGER.log(Level.SEVERE, "ReDiscoveryAction interrupted before making collectionInformation request");
                                isActionInterrupted = true;
                                break;
                            }

                            try {
                                collectionInformation = TAXIIActionAdapter.getCollectionInformationResponse(settings, serviceURL);
                                // A second check after the request drops that response if an
                                // interrupt came while it was running.
                                if (Thread.interrupted()) {
                                    LOGGER.log(Level.SEVERE, "ReDiscoveryAction interrupted while processing collectionInformation response");
                                    isActionInterrupted = true;
                                    break;
                                }
                                for (int j = 0, collectionInformationLength = collectionInformation.length(); j < collectionInformationLength; j++) {
                                    buffer = collectionInformation.optJSONObject(j);
                                    // Feeds are matched by NAME alone; the DataObject only holds
                                    // this server's feeds, so names from another server cannot
                                    // match.
                                    Criteria totalcriteria = new Criteria(Column.getColumn("ThreatFeeds", "NAME"), buffer.get("NAME"), QueryConstants.EQUAL);
                                    Row row = dataObject.getRow("ThreatFeeds", totalcriteria);
                                    if (row != null) {
                                        // Since the row was matched by this name, the NAME update
                                        // only runs when the stored value differs from the
                                        // optString result; DESCRIPTION and TYPE are copied when
                                        // they differ.
                                        if (!row.get("NAME").equals(buffer.optString("NAME"))) {
                                            row.set("NAME", buffer.optString("NAME"));
                                        }
                                        if (!row.get("DESCRIPTION").equals(buffer.optString("DESCRIPTION"))) {
                                            row.set("DESCRIPTION", buffer.optString("DESCRIPTION"));
                                        }
                                        if (!row.get("TYPE").equals(buffer.optString("TYPE"))) {
                                            row.set("TYPE", buffer.optString("TYPE"));
                                        }
                                        dataObject.updateRow(row);
                                    } else {
                                        row = new Row("ThreatFeeds");
                                        row.set("SERVER_ID", serverId);
                                        row.set("POLLING_SERVICES", buffer.optJSONArray("POLLING_SERVICES").toString());
                                        row.set("NAME", buffer.optString("NAME"));
                                        row.set("DESCRIPTION", buffer.optString("DESCRIPTION"));
                                        row.set("TYPE", buffer.optString("TYPE"));
                                        // New feeds found by re-discovery start polling from the
                                        // current time, not from a configured start time.
                                        row.set("LAST_POLL_TIME", System.currentTimeMillis());
                                        // New feeds get FEED_STATUS 2, written as a number instead
                                        // of through FeedStatus.
                                        row.set("FEED_STATUS", 2);
                                        dataObject.addRow(row);
                                    }
                                }
                            } catch (ServerStatusException exception) {
                                switch (ThreatConstants.ServerStatusType.lookup(exception.statusType)) {
                                    case FAILURE:
                                        threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_FAILURE.ordinal());
                                        break;
                                    case BAD_MESSAGE:
                                        threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_BAD_MESSAGE.ordinal());
                                        break;
                                    case UNAUTHORIZED:
                                        threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNAUTHORIZED.ordinal());
                                        break;
                                    case UNSUPPORTED_MESSAGE:
                                        threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED_UNSUPPORTED_MESSAGE.ordinal());
                                        break;
                                    case REQUEST_FAILURE:
                                        threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                                        break;
                                    default:
                                }
                                dataObject.updateRow(threatServerRow);
                                continue;
                            } catch (Exception exception) {
                                LOGGER.log(Level.SEVERE, "Exception: service request failed for {0} {1}", new Object[]{serverId, exception});
                                threatServerRow.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                                dataObject.updateRow(threatServerRow);
                                continue;
                            }
                        }
                    }

                    // Reached after the loop whether or not a service failed or an interrupt broke
                    // it, so the server ends this path with STATUS IDLE.
                    threatServerRow.set("STATUS", ThreatServerStatus.IDLE.ordinal());
                    dataObject.updateRow(threatServerRow);
                } else {
                    LOGGER.log(Level.SEVERE, "No server has server id {0}", new Object[]{serverId});
                }
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception in Rediscovery Action : ", exception);
            } finally {
                // A failed write or ThreatStore persist is only logged; nothing is retried.
                try {
                    if (p != null && dataObject != null) {
                        p.update(dataObject);
                    }
                    // The ThreatStore persist hook runs after re-discovery that was not
                    // interrupted, including one that ended with a discovery failure.
                    if (!isActionInterrupted) {
                        ThreatStore.getThreatStore().onPersist();
                    }
                } catch (Exception exception) {
                    LOGGER.log(Level.SEVERE, "Exception in PollAction: ", exception);
                }
            }
        }
    }
}
