/*
 * Keeps an in-memory, process-wide registry of ExportStatusUpdater objects keyed by export id,
 * shared through the single INSTANCE. OnPremExportImpl adds an entry when it records a new export,
 * then fills in the file path and progress as the export goes. Readers filter the entries by user
 * id. Entries last until they are removed or the server stops, and the concurrent map lets
 * exporter and request threads use the registry together.
 */
package com.calvodex.ads.fw.onpremise.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The exports of this server's run, by export id, for the export history of each user.
 */
public class ExportHistory {

    private static final ExportHistory INSTANCE = new ExportHistory();

    private final Map<Long, ExportStatusUpdater> exports = new ConcurrentHashMap<>();

    private ExportHistory() {
    }

    public static ExportHistory getInstance() {
        return INSTANCE;
    }

    public void add(ExportStatusUpdater statusUpdater) {
        // Updaters without an id are ignored; a second updater with the same id replaces the
        // first.
        if (statusUpdater != null && statusUpdater.getExportId() != null) {
            exports.put(statusUpdater.getExportId(), statusUpdater);
        }
    }

    public ExportStatusUpdater get(Long exportId) {
        return exportId == null ? null : exports.get(exportId);
    }

    public boolean isEmpty() {
        return exports.isEmpty();
    }

    /**
     * Removes the export only when it belongs to the user.
     */
    public void remove(Long exportId, Long userId) {
        ExportStatusUpdater statusUpdater = get(exportId);
        // A null userId matches only exports whose user is also null, because Objects.equals is
        // used here and in removeAll and getExportsData.
        if (statusUpdater != null && Objects.equals(statusUpdater.getUserId(), userId)) {
            exports.remove(exportId);
        }
    }

    public void removeAll(Long userId) {
        exports.values().removeIf(statusUpdater -> Objects.equals(statusUpdater.getUserId(), userId));
    }

    /**
     * The user's latest exports, newest first, at most limit of them.
     */
    public Map<Long, ExportStatusUpdater> getExportsData(Long userId, long limit) {
        List<ExportStatusUpdater> userExports = new ArrayList<>();
        for (ExportStatusUpdater statusUpdater : exports.values()) {
            if (Objects.equals(statusUpdater.getUserId(), userId)) {
                userExports.add(statusUpdater);
            }
        }
        // Sorting by createdTime descending and then stopping at limit keeps the newest: times 5,
        // 9, 7 with limit 2 give 9 then 7. The LinkedHashMap keeps that order, and a limit of 0 or
        // less gives an empty map.
        userExports.sort((a, b) -> Long.compare(b.getCreatedTime(), a.getCreatedTime()));
        Map<Long, ExportStatusUpdater> latest = new LinkedHashMap<>();
        for (ExportStatusUpdater statusUpdater : userExports) {
            if (latest.size() >= limit) {
                break;
            }
            latest.put(statusUpdater.getExportId(), statusUpdater);
        }
        return latest;
    }
}
