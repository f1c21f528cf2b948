package com.calvodex.ela.server.dataenrichment.uem.constants;

import com.calvodex.ela.server.dataenrichment.uem.store.SetOfLongSerializer;
import com.calvodex.itsf.common.data.collection.uem.UEMPersistenceManager;

import java.io.File;

import org.mapdb.Serializer;

/**
 * Constants of the data enrichment from the endpoint management server (UEM).
 */
public final class UEMELAConstants {

    /**
     * Directory of the UEM store.
     */
    public static final String PATH_FOR_EC_DATA = System.getProperty("server.dir") + File.separator + "data" + File.separator + "uem" + File.separator;

    private UEMELAConstants() {
    }

    /**
     * The maps of the UEM store, with their key and value serializers.
     */
    @SuppressWarnings("rawtypes")
    public enum UEM_TREE {
        HOST_TO_RESOURCE(Serializer.LONG, Serializer.LONG),
        HOSTNAME_TO_RESOURCE(Serializer.STRING, Serializer.LONG),
        IP_TO_RESOURCE(Serializer.LONG, Serializer.LONG),
        HOST_TO_DEPLOYING_VULNERABILITIES(Serializer.LONG, Serializer.JAVA),
        CVE_TO_VULNERABILITY(Serializer.STRING, new SetOfLongSerializer()),
        HOST_TO_VULNERABILITY(Serializer.LONG, new SetOfLongSerializer()),
        RESOURCE_TO_SYSTEM_HEALTH(Serializer.LONG, Serializer.INTEGER),
        DEPLOYMENT_POLICIES(Serializer.LONG, Serializer.STRING),
        MISCONFIGURATIONS(Serializer.STRING, Serializer.LONG),
        HOST_TO_MISCONFIGURATION(Serializer.LONG, new SetOfLongSerializer());

        private final Serializer keySerializer;
        private final Serializer valueSerializer;

        UEM_TREE(Serializer keySerializer, Serializer valueSerializer) {
            this.keySerializer = keySerializer;
            this.valueSerializer = valueSerializer;
        }

        public String getTreeName() {
            return name();
        }

        public Serializer getKeySerializer() {
            return keySerializer;
        }

        public Serializer getValueSerializer() {
            return valueSerializer;
        }
    }

    /**
     * The sets of the UEM store.
     */
    @SuppressWarnings("rawtypes")
    public enum UEM_SET_TREE {
        DUPLICATE_HOST_NAMES(Serializer.STRING);

        private final Serializer serializer;

        UEM_SET_TREE(Serializer serializer) {
            this.serializer = serializer;
        }

        public String getTreeName() {
            return name();
        }

        public Serializer getSerializer() {
            return serializer;
        }
    }

    /**
     * The parts of a sync. Each is run by a persistence manager that fetches its data from the
     * UEM server and writes it into the store; the managers are not part of this code base, so a
     * part without one fails the sync.
     */
    public enum UEM_TASK {
        RESOURCES,
        VULNERABILITIES,
        SYSTEM_HEALTH,
        DEPLOYMENT_POLICIES,
        MISCONFIGURATIONS;

        public String getTaskName() {
            return name();
        }

        public Class<? extends UEMPersistenceManager> getPersistenceManagerClass() {
            return null;
        }
    }
}
