/*
 * Defines the repository actions the controller runs on an Elasticsearch store, with one index per
 * repository. The outer abstract class holds the repository manager and leaves legacy migration
 * and the choice of NodeActions to subclasses. NodeActions turns tab separated files or JSON rows
 * into typed documents and bulk-indexes them. It also runs paged searches and nested terms
 * groupings for report views and console requests, and reports each repository's index as one
 * block. Repositories are looked up through DE.DR(), and the store client comes from client() on
 * every call. Archive locations are the only state shared across instances: a static list that is
 * swapped under a class lock.
 */
package com.calvodex.dataengine.controller.actions;

import com.calvodex.dataengine.commons.datarepository.DRQueryType;
import com.calvodex.dataengine.commons.utils.StatsType;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepositoryManager;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.engine.node.DENode;
import com.calvodex.dataengine.controller.view.DEParams;
import com.csvreader.CsvReader;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Repository actions of the controller. The product plugs in a subclass that says which
 * NodeActions serve the requests; NodeActions run them on the repositories' store indices.
 */
public abstract class CtlrDataRepositoryActions {

    /**
     * Uses the same logger name as the controller, so both write to one log.
     */
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /**
     * Manager given by the subclass at construction; the NodeActions methods shown here look
     * repositories up through DE.DR() rather than through this field.
     */
    protected final CtlrDataRepositoryManager dataRepositoryManager;

    /**
     * Keeps the manager for subclasses; no other work happens here.
     */
    public CtlrDataRepositoryActions(CtlrDataRepositoryManager dataRepositoryManager) {
        this.dataRepositoryManager = dataRepositoryManager;
    }

    /**
     * Subclass hook for moving legacy configuration into the current repository form.
     */
    public abstract void migrateLegacyConf() throws Exception;

    /**
     * Subclass hook for moving legacy data into the current store layout.
     */
    public abstract void migrateLegacyData() throws Exception;

    /** The actions for all nodes. */
    public abstract NodeActions nodeActions() throws Exception;

    /** The actions bound to one node. */
    public abstract NodeActions nodeActions(DENode deNode) throws Exception;

    /**
     * Data, search and block requests on the repositories, run on the store. Rows are added from
     * tab separated files or arrays of values in the repository's field order; searches take
     * Lucene query syntax.
     */
    public static class NodeActions {

        /**
         * Number of rows sent in each bulk request when adding from a file; for example, 12,000
         * rows go out as batches of 5000, 5000 and 2000.
         */
        private static final int BULK_SIZE = 5000;
        /**
         * Most buckets a single terms level may return, so one grouping yields at most this many
         * keys per column.
         */
        private static final int MAX_GROUPS = 65536;
        /**
         * State reported for every block, because each repository's index is always its one live
         * block; a search text of state LIKE 'HOT' therefore keeps every block.
         */
        private static final String BLOCK_STATE = "HOT";

        /**
         * Shared by all NodeActions instances and replaced whole by updateArchiveLocation while it
         * holds the class lock.
         */
        private static JSONArray archiveLocations = new JSONArray();

        /**
         * Holds no state; every method reaches the store through client().
         */
        public NodeActions() {
        }

        // ---------------------------------------------------------------- data

        /** Adds the rows of a tab separated file; error_count counts the rows that were refused. */
        public JSONObject addData(CtlrDataRepository dataRepository, String dataFilePath) throws Exception {
            // Fails before the file is opened when no repository is given.
            checkRepository(dataRepository);
            int errorCount = 0;
            int added = 0;
            // The reader splits each line on tabs and decodes the file as UTF-8; the finally block
            // below closes it even when indexing throws.
            CsvReader reader = new CsvReader(new InputStreamReader(new FileInputStream(dataFilePath), StandardCharsets.UTF_8), '\t');
            try {
                List<Map<String, Object>> documents = new ArrayList<Map<String, Object>>();
                while (reader.readRecord()) {
                    // A null document means a value did not fit its field type or the row had too
                    // many values, so the row is counted as refused and not sent.
                    Map<String, Object> document = toDocument(dataRepository, reader.getValues());
                    if (document == null) {
                        errorCount++;
                        continue;
                    }
                    documents.add(document);
                    // Flushes at BULK_SIZE, so memory holds at most one batch; failed bulk items
                    // are added to the same error count.
                    if (documents.size() >= BULK_SIZE) {
                        errorCount += index(dataRepository, documents);
                        added += documents.size();
                        documents.clear();
                    }
                }
                // Sends the last, partial batch; index() returns 0 at once when the list is empty.
                errorCount += index(dataRepository, documents);
                added += documents.size();
            } finally {
                reader.close();
            }
            // Refreshes the index so the new rows are visible to searches as soon as this call
            // returns.
            refresh(dataRepository);
            return new JSONObject().put("error_count", errorCount).put("added_count", added - errorCount);
        }

        /** Adds rows given as arrays of values in field order, or as objects of field values. */
        public JSONObject addData(CtlrDataRepository dataRepository, JSONArray dataList) throws Exception {
            // Rows may mix the two forms: a JSONObject is matched by field name and a JSONArray by
            // position.
            checkRepository(dataRepository);
            int errorCount = 0;
            List<Map<String, Object>> documents = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < dataList.length(); i++) {
                Object row = dataList.get(i);
                Map<String, Object> document;
                if (row instanceof JSONObject) {
                    document = toDocument(dataRepository, (JSONObject) row);
                } else {
                    JSONArray values = (JSONArray) row;
                    String[] strings = new String[values.length()];
                    for (int j = 0; j < values.length(); j++) {
                        // JSON nulls become empty strings, which convert() turns into an absent
                        // field rather than a refusal.
                        strings[j] = values.isNull(j) ? "" : values.get(j).toString();
                    }
                    document = toDocument(dataRepository, strings);
                }
                if (document == null) {
                    errorCount++;
                } else {
                    documents.add(document);
                }
            }
            // Everything is sent in one bulk request, with no BULK_SIZE batching here.
            errorCount += index(dataRepository, documents);
            refresh(dataRepository);
            return new JSONObject().put("error_count", errorCount).put("added_count", documents.size());
        }

        /** Deletes the rows that match the Lucene query. */
        public JSONObject deleteData(CtlrDataRepository dataRepository, String query) throws Exception {
            checkRepository(dataRepository);
            // A repository with no index yet has no rows, so the call reports nothing deleted
            // instead of failing on a missing index.
            if (!exists(dataRepository.indexName())) {
                return new JSONObject().put("error_count", 0).put("deleted_count", 0);
            }
            // Deletes by query in Lucene syntax, and refresh(true) makes the removal visible to
            // searches that follow.
            BulkByScrollResponse response = DeleteByQueryAction.INSTANCE.newRequestBuilder(client())
                    .filter(QueryBuilders.queryStringQuery(query)).source(dataRepository.indexName()).refresh(true).get();
            // Failures from both the bulk and the search phases count as errors.
            int errors = response.getBulkFailures().size() + response.getSearchFailures().size();
            return new JSONObject().put("error_count", errors).put("deleted_count", response.getDeleted());
        }

        // ---------------------------------------------------------------- report search

        /**
         * Runs the view's query: a page of rows for a plain search (totalHits, hitsArr in
         * select_cols order, searchAfter), or the groups of a group query (aggrResult).
         */
        public HashMap<String, Object> executeSearchQuery(DEParams deParams) throws Exception {
            // Everything this method needs comes from the view: query definition, range bounds,
            // row table paging and sort columns.
            DRQuery drQuery = deParams.viw.query.obj;
            CtlrDataRepository repository = DE.DR().getDataRepositoryIfExists(drQuery.getRefDataRepository());
            if (repository == null) {
                throw new Exception("Data repository '" + drQuery.getRefDataRepository() + "' not found");
            }
            // The query text first goes through DE.parseQuery with the view parameters, and the
            // view's range bounds become a filter on the repository's range field.
            QueryBuilder query = buildQuery(DE.parseQuery(drQuery.getSearchQuery(), deParams), repository.getRangeField(), deParams.viw.range_from, deParams.viw.range_to);
            HashMap<String, Object> result = new HashMap<String, Object>();
            // When the index does not exist, both the search and the group result shapes are
            // returned empty, so callers of either kind find their keys.
            if (!exists(repository.indexName())) {
                result.put("totalHits", 0);
                result.put("hitsArr", new JSONArray());
                result.put("aggrResult", new JSONObject().put("total_groups", 0).put("terms", new JSONArray()));
                return result;
            }
            // row_from counts from 1, so row_from 1 with page_size 50 gives from 0 and size 50;
            // values below 1 are clamped to 0.
            int from = Math.max(deParams.viw.rtable.row_from - 1, 0);
            int size = Math.max(deParams.viw.rtable.page_size, 0);
            if (drQuery.getQueryType() == DRQueryType.SEARCH_ONLY) {
                List<String> selectFields = toList(deParams.viw.rtable.select_cols);
                // With no columns chosen, every indexed field is returned, in the repository's
                // field list order.
                if (selectFields.isEmpty()) {
                    selectFields = repository.getIndexFieldNameList();
                }
                // An empty search_after is treated as absent, so the first page uses the offset.
                JSONArray searchAfter = deParams.viw.query.search_after == null || deParams.viw.query.search_after.isEmpty() ? null : new JSONArray(deParams.viw.query.search_after);
                // When search_after is given, the page starts after those sort values, so the
                // offset is reset to 0.
                SearchResponse response = search(new String[]{repository.indexName()}, query, selectFields, deParams.viw.query.sort_col_list, deParams.viw.query.sort_col_order, searchAfter == null ? from : 0, size, searchAfter);
                JSONArray hits = new JSONArray();
                Object[] lastSortValues = null;
                for (SearchHit hit : response.getHits().getHits()) {
                    hits.put(row(hit.getSourceAsMap(), selectFields));
                    // Keeps the sort values of the last hit; they come back as searchAfter so the
                    // caller can ask for the next page.
                    lastSortValues = hit.getSortValues();
                }
                result.put("totalHits", (int) response.getHits().getTotalHits());
                result.put("hitsArr", hits);
                result.put("searchAfter", lastSortValues == null ? null : new JSONArray(lastSortValues).toString());
                return result;
            }
            // Group queries get every group in one aggregation and then page in memory, so from
            // and size slice the groups rather than the hits.
            List<Object[]> groups = group(new String[]{repository.indexName()}, query, drQuery.getGroupByColList(), drQuery.getStatsCol(), drQuery.getStatsType());
            JSONObject aggrResult = new JSONObject();
            JSONArray terms = new JSONArray();
            if (drQuery.getQueryType() == DRQueryType.AGGR_TERMS_SUMMARY) {
                // A terms summary folds the groups into one entry per value of the primary
                // columns, and total_groups counts those entries.
                List<JSONObject> summaries = summarize(groups, drQuery.getGroupByColList(), drQuery.getPrimGroupByCol());
                sortSummaries(summaries, drQuery, deParams);
                for (int i = from; i < Math.min(from + size, summaries.size()); i++) {
                    terms.put(summaries.get(i));
                }
                aggrResult.put("total_groups", summaries.size());
            } else {
                // Column names match the layout of each group row: the group columns, then COUNT,
                // then the statistic's alias when a statistic is asked for.
                List<String> columns = new ArrayList<String>(drQuery.getGroupByColList());
                columns.add("COUNT");
                if (drQuery.getStatsCol() != null) {
                    columns.add(drQuery.getStatsColAlias());
                }
                sortRows(groups, columns, deParams.viw.query.sort_col_list, deParams.viw.query.sort_col_order);
                for (int i = from; i < Math.min(from + size, groups.size()); i++) {
                    terms.put(jsonRow(groups.get(i)));
                }
                aggrResult.put("total_groups", groups.size());
            }
            aggrResult.put("terms", terms);
            result.put("aggrResult", aggrResult);
            // For group queries totalHits is the number of matching rows, counted with a separate
            // request.
            result.put("totalHits", (int) count(new String[]{repository.indexName()}, query));
            return result;
        }

        // ---------------------------------------------------------------- console requests

        /** Runs a console request; see QueryConsoleViewActions for the actions. */
        public JSONObject executeQuery(JSONObject jQuery) throws Exception {
            // Actions are compared without regard to case; health, add and delete are handled
            // before dr_name_list is read, because those requests name a single repository or
            // none.
            String action = jQuery.getString("action");
            if (action.equalsIgnoreCase("admin:/health")) {
                return new JSONObject().put("de_health", health());
            }
            if (action.equalsIgnoreCase("dr:/dr_data_add")) {
                CtlrDataRepository repository = repositoryOf(jQuery.getString("dr_name"));
                // A data_file_path takes precedence over data_doc_list when a request carries
                // both.
                return jQuery.has("data_file_path") ? addData(repository, jQuery.getString("data_file_path")) : addData(repository, jQuery.getJSONArray("data_doc_list"));
            }
            if (action.equalsIgnoreCase("dr:/dr_data_delete")) {
                return deleteData(repositoryOf(jQuery.getString("dr_name")), jQuery.getString("query"));
            }
            List<CtlrDataRepository> repositories = new ArrayList<CtlrDataRepository>();
            JSONArray names = jQuery.getJSONArray("dr_name_list");
            for (int i = 0; i < names.length(); i++) {
                // Any unknown repository name fails the whole request before any store work is
                // done.
                repositories.add(repositoryOf(names.getString(i)));
            }
            if (action.equalsIgnoreCase("dr:/dr_blocks_meta_fetch")) {
                // The blocks meta fetch always covers the full time span; paging, sort and search
                // text come from the request with the defaults shown.
                return fetchDRBlocksMetaInfo(repositories, Long.MIN_VALUE, Long.MAX_VALUE, jQuery.optInt("offset", 0), jQuery.optInt("size", Integer.MAX_VALUE), jQuery.optString("sort_field", "range_from"), jQuery.optString("sort_order", "DESC"), jQuery.optString("search_text", null), false);
            }
            if (!action.equalsIgnoreCase("dr:/dr_search")) {
                throw new Exception("Action '" + action + "' not supported");
            }
            List<String> indices = new ArrayList<String>();
            for (CtlrDataRepository repository : repositories) {
                // Repositories without an index are skipped, and index_count in the reply tells
                // how many were searched.
                if (exists(repository.indexName())) {
                    indices.add(repository.indexName());
                }
            }
            // The range filter uses only the first repository's range field, even when several
            // repositories are searched.
            String rangeField = repositories.isEmpty() ? null : repositories.get(0).getRangeField();
            QueryBuilder query = buildQuery(jQuery.optString("query", "*:*"), rangeField, jQuery.has("range_from") ? jQuery.getLong("range_from") : null, jQuery.has("range_to") ? jQuery.getLong("range_to") : null);
            JSONObject response = new JSONObject();
            String[] indexArr = indices.toArray(new String[0]);
            if (jQuery.has("aggr")) {
                JSONObject aggr = jQuery.getJSONObject("aggr");
                // terms_stats takes precedence over terms_count; a terms_count request passes no
                // statistic field, so its rows carry only the values and the count.
                JSONObject terms = aggr.has("terms_stats") ? aggr.getJSONObject("terms_stats") : aggr.optJSONObject("terms_count");
                if (terms == null) {
                    throw new Exception("Aggregation not supported : " + aggr.keySet());
                }
                // A stats_field or stats_type inside the terms object overrides the top-level one;
                // the type defaults to sum and is matched without regard to case.
                String statsField = terms.optString("stats_field", jQuery.optString("stats_field", null));
                String statsType = terms.optString("stats_type", jQuery.optString("stats_type", "sum"));
                List<Object[]> groups = indexArr.length == 0 ? new ArrayList<Object[]>()
                        : group(indexArr, query, toList(terms.getJSONArray("fields")), aggr.has("terms_stats") ? statsField : null, StatsType.valueOf(statsType.toUpperCase(Locale.ENGLISH)));
                JSONArray rows = new JSONArray();
                int offset = jQuery.optInt("offset", 0);
                // With no size, all groups from the offset on are returned.
                int size = jQuery.optInt("size", groups.size());
                for (int i = offset; i < Math.min(offset + size, groups.size()); i++) {
                    rows.put(jsonRow(groups.get(i)));
                }
                response.put("aggr_result", new JSONObject().put("total_groups", groups.size()).put("terms", rows));
                return response;
            }
            List<String> selectFields = toList(jQuery.optJSONArray("select_fields"));
            JSONArray rows = new JSONArray();
            long total = 0;
            if (indexArr.length > 0) {
                // A plain console search returns 100 rows unless size says otherwise; sort orders
                // pair with sort fields by position.
                SearchResponse searchResponse = search(indexArr, query, selectFields, toList(jQuery.optJSONArray("sort_fields")), toList(jQuery.optJSONArray("sort_orders")), jQuery.optInt("offset", 0), jQuery.optInt("size", 100), null);
                for (SearchHit hit : searchResponse.getHits().getHits()) {
                    rows.put(row(hit.getSourceAsMap(), selectFields));
                }
                total = searchResponse.getHits().getTotalHits();
            }
            return response.put("search_result", rows).put("total_hits", total).put("index_count", indexArr.length);
        }

        // ---------------------------------------------------------------- blocks

        /** Store size in bytes of each named repository, under dr_disk_size. */
        public JSONObject fetchMainDRBlocksDiskSize(JSONArray repositoryNames) throws Exception {
            JSONObject sizes = new JSONObject();
            for (int i = 0; i < repositoryNames.length(); i++) {
                String name = repositoryNames.getString(i);
                // The index name comes from the repository name alone, and a name with no index
                // reports 0 bytes.
                String index = CtlrDataRepository.indexName(name);
                sizes.put(name, exists(index) ? client().admin().indices().prepareStats(index).setStore(true).get().getIndex(index).getTotal().getStore().getSizeInBytes() : 0L);
            }
            return new JSONObject().put("dr_disk_size", sizes);
        }

        /**
         * A repository's data stays in one live block here, so no block ever gets old enough to be
         * archived: the run succeeds with nothing to do.
         */
        public boolean archiveOldBlocks() throws Exception {
            LOGGER.info("DE archive : no old blocks to archive");
            return true;
        }

        /**
         * Always throws: no repository here has an archived block to load.
         */
        public void loadArchiveBlocks(CtlrDataRepository dataRepository, String blockName, boolean isDefrost, String location) throws Exception {
            throw new Exception("No archived block '" + blockName + "' for " + dataRepository);
        }

        /**
         * Always throws: no archive block is ever loaded, so there is none to unload.
         */
        public void unloadArchiveBlocks(CtlrDataRepository dataRepository, String blockName) throws Exception {
            throw new Exception("No loaded archive block '" + blockName + "' for " + dataRepository);
        }

        /** Keeps the archive locations; the current one is where archives would be written. */
        public JSONObject updateArchiveLocation(JSONArray locations, boolean isDelete, boolean isCurrent) throws Exception {
            // The class lock serialises updates to the shared list across all instances.
            synchronized (NodeActions.class) {
                JSONArray updated = new JSONArray();
                for (int i = 0; i < archiveLocations.length(); i++) {
                    JSONObject existing = archiveLocations.getJSONObject(i);
                    boolean replaced = false;
                    for (int j = 0; j < locations.length(); j++) {
                        // An existing location is dropped when any incoming location has the same
                        // path, so the incoming entry replaces it.
                        replaced |= locations.getJSONObject(j).optString("path").equals(existing.optString("path"));
                    }
                    if (!replaced) {
                        if (isCurrent) {
                            // Entries are changed in place; when the incoming locations become
                            // current, every other kept location is marked old.
                            existing.put("state", "old");
                        }
                        updated.put(existing);
                    }
                }
                // Delete only removes the matching paths; otherwise the incoming entries are
                // appended. For example, existing /a (current) plus incoming /b with isCurrent and
                // no delete gives /a marked old, then /b.
                if (!isDelete) {
                    for (int j = 0; j < locations.length(); j++) {
                        updated.put(locations.getJSONObject(j));
                    }
                }
                archiveLocations = updated;
                // The reply is rebuilt from text, so changing it does not change the stored list.
                return new JSONObject().put("archive_locations", new JSONArray(updated.toString()));
            }
        }

        public int fetchDRBlocksCount(ArrayList<CtlrDataRepository> repositories, long fromTime, long toTime, boolean isArchived, String searchText) throws Exception {
            // Counts the blocks after the same time and search text filtering that the meta fetch
            // applies.
            return blocks(repositories, fromTime, toTime, searchText).size();
        }

        public JSONObject fetchDRBlocksMetaInfo(CtlrDataRepository repository, long fromTime, long toTime, int startIndex, int count, String sortField, String sortOrder, String searchText, boolean isArchived) throws Exception {
            ArrayList<CtlrDataRepository> repositories = new ArrayList<CtlrDataRepository>();
            repositories.add(repository);
            // Wraps the single repository in a list so all overloads share one code path.
            return fetchDRBlocksMetaInfo(repositories, fromTime, toTime, startIndex, count, sortField, sortOrder, searchText, isArchived);
        }

        /** As for the repositories, given by name; unknown names are left out. */
        public JSONObject fetchDRBlocksMetaInfo(JSONArray repositoryNames, long fromTime, long toTime, int startIndex, int count, String sortField, String sortOrder, String searchText, boolean isArchived) throws Exception {
            ArrayList<CtlrDataRepository> repositories = new ArrayList<CtlrDataRepository>();
            for (int i = 0; i < repositoryNames.length(); i++) {
                // Names may be any JSON values; they are looked up by their string form.
                CtlrDataRepository repository = DE.DR().getDataRepositoryIfExists(repositoryNames.get(i).toString());
                if (repository != null) {
                    repositories.add(repository);
                }
            }
            return fetchDRBlocksMetaInfo(repositories, fromTime, toTime, startIndex, count, sortField, sortOrder, searchText, isArchived);
        }

        /**
         * Meta of the repositories' blocks (block_name, dr_name, state, version, range_from,
         * range_to, doc_count, size, raw_size) within the time span, filtered by the search text's
         * state LIKE '...' and block_name LIKE '%...%' conditions, sorted and paged.
         */
        public JSONObject fetchDRBlocksMetaInfo(List<CtlrDataRepository> repositories, long fromTime, long toTime, int startIndex, int count, final String sortField, String sortOrder, String searchText, boolean isArchived) throws Exception {
            List<JSONObject> blocks = blocks(repositories, fromTime, toTime, searchText);
            // Any order other than DESC, null included, sorts ascending.
            final boolean descending = "DESC".equalsIgnoreCase(sortOrder);
            Collections.sort(blocks, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject first, JSONObject second) {
                    // Blocks lacking the sort field compare as null and so come first when
                    // ascending.
                    int order = compareValues(first.opt(sortField), second.opt(sortField));
                    return descending ? -order : order;
                }
            });
            JSONArray meta = new JSONArray();
            // Skips startIndex blocks and then takes at most count; a negative start is treated as
            // 0.
            for (int i = Math.max(startIndex, 0); i < blocks.size() && meta.length() < count; i++) {
                meta.put(blocks.get(i));
            }
            return new JSONObject().put("dr_blocks_meta", meta);
        }

        private List<JSONObject> blocks(List<CtlrDataRepository> repositories, long fromTime, long toTime, String searchText) throws Exception {
            List<JSONObject> blocks = new ArrayList<JSONObject>();
            for (CtlrDataRepository repository : repositories) {
                String index = repository.indexName();
                // A repository with no index has no block and is left out.
                if (!exists(index)) {
                    continue;
                }
                JSONObject block = new JSONObject();
                // The block takes the repository's block prefix as its name, because the whole
                // index is one block.
                block.put("block_name", repository.getBlockPrefix());
                block.put("dr_name", repository.getRepositoryName());
                block.put("state", BLOCK_STATE);
                block.put("version", 2);
                long rangeFrom = 0L;
                long rangeTo = 0L;
                String rangeField = repository.getRangeField();
                if (rangeField != null) {
                    // A size-0 search with min and max aggregations reads the span of the range
                    // field without fetching any rows.
                    SearchResponse response = client().prepareSearch(index).setSize(0)
                            .addAggregation(AggregationBuilders.min("from").field(rangeField))
                            .addAggregation(AggregationBuilders.max("to").field(rangeField)).get();
                    double min = ((NumericMetricsAggregation.SingleValue) response.getAggregations().get("from")).value();
                    double max = ((NumericMetricsAggregation.SingleValue) response.getAggregations().get("to")).value();
                    // Min and max of an empty index come back infinite, and this is reported as 0.
                    rangeFrom = Double.isInfinite(min) ? 0L : (long) min;
                    rangeTo = Double.isInfinite(max) ? 0L : (long) max;
                }
                // Only blocks with a range field are filtered by time; a block spanning 300 to 400
                // is dropped for a span of 100 to 200.
                if (rangeField != null && (rangeTo < fromTime || rangeFrom > toTime)) {
                    continue;
                }
                block.put("range_from", rangeFrom);
                block.put("range_to", rangeTo);
                // Document count and store size come from the index statistics, and raw_size
                // repeats the store size.
                org.elasticsearch.action.admin.indices.stats.CommonStats stats = client().admin().indices().prepareStats(index).setStore(true).setDocs(true).get().getIndex(index).getTotal();
                block.put("doc_count", stats.getDocs().getCount());
                block.put("size", stats.getStore().getSizeInBytes());
                block.put("raw_size", stats.getStore().getSizeInBytes());
                if (matchesBlockSearch(block, searchText)) {
                    blocks.add(block);
                }
            }
            return blocks;
        }

        static boolean matchesBlockSearch(JSONObject block, String searchText) {
            // An empty or blank search text keeps every block.
            if (searchText == null || searchText.trim().isEmpty()) {
                return true;
            }
            java.util.regex.Matcher state = java.util.regex.Pattern.compile("state\\s+LIKE\\s+'([^']*)'", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(searchText);
            boolean hasState = false;
            boolean stateMatches = false;
            // Several state conditions are ORed: the block stays if any one of them names its
            // state, ignoring case.
            while (state.find()) {
                hasState = true;
                stateMatches |= state.group(1).equalsIgnoreCase(block.getString("state"));
            }
            if (hasState && !stateMatches) {
                return false;
            }
            // Allows a closing parenthesis before LIKE, as in LOWER(block_name) LIKE '%x%', and
            // reads only %...% patterns.
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("block_name\\)?\\s+LIKE\\s+'%([^%']*)%'", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(searchText);
            // Name conditions are ANDed: each substring must occur in the block name, ignoring
            // case.
            while (name.find()) {
                if (!block.getString("block_name").toLowerCase(Locale.ENGLISH).contains(name.group(1).toLowerCase(Locale.ENGLISH))) {
                    return false;
                }
            }
            return true;
        }

        // ---------------------------------------------------------------- store helpers

        protected static Client client() {
            // Asks the store node for its client on every call, so nothing here holds a client.
            return com.zoho.za.dae.elastic.Node.getClient();
        }

        private static String health() {
            // Returns the cluster health colour name for the admin health action.
            return client().admin().cluster().prepareHealth().get().getStatus().name();
        }

        private static boolean exists(String index) {
            return client().admin().indices().prepareExists(index).get().isExists();
        }

        private static void refresh(CtlrDataRepository repository) {
            // Skips the refresh when no index exists, so nothing fails when no rows were added.
            if (exists(repository.indexName())) {
                client().admin().indices().prepareRefresh(repository.indexName()).get();
            }
        }

        private static void checkRepository(CtlrDataRepository repository) throws Exception {
            if (repository == null) {
                throw new Exception("No data repository given");
            }
        }

        private static CtlrDataRepository repositoryOf(String name) throws Exception {
            CtlrDataRepository repository = DE.DR().getDataRepositoryIfExists(name);
            if (repository == null) {
                throw new Exception("Data repository '" + name + "' not found");
            }
            return repository;
        }

        private static int index(CtlrDataRepository repository, List<Map<String, Object>> documents) throws Exception {
            if (documents.isEmpty()) {
                return 0;
            }
            // Creates the repository's index if needed before writing, so the first rows of a new
            // repository can be stored.
            DE.DR().ensureIndex(repository);
            BulkRequestBuilder bulk = client().prepareBulk();
            for (Map<String, Object> document : documents) {
                // Each document becomes its own index request under the manager's fixed type, with
                // no id, so the store assigns one.
                bulk.add(client().prepareIndex(repository.indexName(), CtlrDataRepositoryManager.TYPE).setSource(document));
            }
            BulkResponse response = bulk.get();
            int failures = 0;
            if (response.hasFailures()) {
                for (BulkItemResponse item : response.getItems()) {
                    // Counts each failed item; the successful items of the same batch stay stored.
                    if (item.isFailed()) {
                        failures++;
                        LOGGER.log(Level.FINE, "DE : row not added to {0} : {1}", new Object[]{repository, item.getFailureMessage()});
                    }
                }
            }
            return failures;
        }

        /** The row's values by field name, converted to the field types; null when a value does not fit. */
        static Map<String, Object> toDocument(CtlrDataRepository repository, String[] values) {
            Map<String, String> fields = repository.getFields();
            // More values than fields, or a repository with no fields, refuses the row.
            if (values.length > fields.size() || fields.isEmpty()) {
                return null;
            }
            Map<String, Object> document = new LinkedHashMap<String, Object>();
            int i = 0;
            // Values pair with fields by position in the fields map's order; for fields {ID: long,
            // NAME: string}, "7","x" gives ID=7 and NAME="x", while "a","x" is refused.
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // Fewer values than fields leaves the remaining fields out of the document.
                if (i >= values.length) {
                    break;
                }
                String value = values[i++];
                try {
                    Object converted = convert(value, field.getValue());
                    // Empty values leave the field out instead of storing an empty string.
                    if (converted != null) {
                        document.put(field.getKey(), converted);
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return document;
        }

        private static Map<String, Object> toDocument(CtlrDataRepository repository, JSONObject row) {
            Map<String, Object> document = new LinkedHashMap<String, Object>();
            for (String key : row.keySet()) {
                // Keys are upper-cased to match the field names, and one unknown key refuses the
                // whole row.
                String field = key.toUpperCase(Locale.ENGLISH);
                String type = repository.getFields().get(field);
                if (type == null) {
                    return null;
                }
                try {
                    // A JSON null leaves the field out, and other values are converted from their
                    // text form.
                    Object converted = row.isNull(key) ? null : convert(row.get(key).toString(), type);
                    if (converted != null) {
                        document.put(field, converted);
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return document;
        }

        private static Object convert(String value, String type) {
            // Empty input gives null, which callers take as no value and not as a fault.
            if (value == null || value.isEmpty()) {
                return null;
            }
            if ("long".equals(type)) {
                // Numbers are trimmed before parsing, and a parse failure is thrown as
                // NumberFormatException so the caller refuses the row.
                return Long.valueOf(value.trim());
            }
            if ("double".equals(type)) {
                return Double.valueOf(value.trim());
            }
            if ("boolean".equals(type)) {
                String bool = value.trim();
                // Accepts true and false in any case, and 1 and 0; any other text refuses the row
                // through the same exception the number parsers throw.
                if (bool.equalsIgnoreCase("true") || bool.equals("1")) {
                    return Boolean.TRUE;
                }
                if (bool.equalsIgnoreCase("false") || bool.equals("0")) {
                    return Boolean.FALSE;
                }
                throw new NumberFormatException("Not a boolean : " + value);
            }
            // Types other than long, double and boolean keep the text exactly as given, untrimmed.
            return value;
        }

        static QueryBuilder buildQuery(String queryString, String rangeField, Long rangeFrom, Long rangeTo) {
            // A blank query matches every row.
            String text = queryString == null || queryString.trim().isEmpty() ? "*:*" : queryString;
            // Leading wildcards are allowed, so a pattern such as *abc is accepted.
            BoolQueryBuilder query = QueryBuilders.boolQuery().must(QueryBuilders.queryStringQuery(text).allowLeadingWildcard(true));
            // Long.MIN_VALUE and Long.MAX_VALUE mean no bound, so a range filter is added only
            // when at least one real bound is given and a range field exists.
            boolean bounded = (rangeFrom != null && rangeFrom != Long.MIN_VALUE) || (rangeTo != null && rangeTo != Long.MAX_VALUE);
            if (rangeField != null && bounded) {
                query.filter(QueryBuilders.rangeQuery(rangeField).gte(rangeFrom).lte(rangeTo));
            }
            return query;
        }

        private static SearchResponse search(String[] indices, QueryBuilder query, List<String> selectFields, List<String> sortFields, List<String> sortOrders, int from, int size, JSONArray searchAfter) {
            // The lenient options skip indices that are missing or closed instead of failing the
            // search.
            SearchRequestBuilder request = client().prepareSearch(indices).setIndicesOptions(IndicesOptions.lenientExpandOpen())
                    .setQuery(query).setFrom(from).setSize(size);
            if (!selectFields.isEmpty()) {
                // Only the selected fields are fetched from each document's source.
                request.setFetchSource(selectFields.toArray(new String[0]), null);
            }
            for (int i = 0; sortFields != null && i < sortFields.size(); i++) {
                String order = sortOrders != null && i < sortOrders.size() ? sortOrders.get(i) : "ASC";
                // Sort fields are upper-cased to match stored field names, and a missing order
                // sorts ascending.
                request.addSort(sortFields.get(i).toUpperCase(Locale.ENGLISH), "DESC".equalsIgnoreCase(order) ? SortOrder.DESC : SortOrder.ASC);
            }
            // _uid is always the last sort key, so rows with equal sort values keep a fixed order;
            // search_after paging needs that order to page without gaps.
            request.addSort("_uid", SortOrder.ASC);
            if (searchAfter != null) {
                Object[] values = new Object[searchAfter.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = searchAfter.get(i);
                }
                request.searchAfter(values);
            }
            return request.get();
        }

        private static long count(String[] indices, QueryBuilder query) {
            // Size 0 returns only the total number of hits, with no rows.
            return client().prepareSearch(indices).setIndicesOptions(IndicesOptions.lenientExpandOpen()).setQuery(query).setSize(0).get().getHits().getTotalHits();
        }

        /**
         * The groups of the columns' values, each as [values..., count(, statistic)], by count
         * descending. Rows lacking a group column are not grouped.
         */
        private static List<Object[]> group(String[] indices, QueryBuilder query, List<String> columns, String statsCol, StatsType statsType) {
            AggregationBuilder top = null;
            AggregationBuilder parent = null;
            for (int i = 0; i < columns.size(); i++) {
                // One terms level per column, named g0, g1 and so on, each nested under the one
                // before; collect() reads them back by these names.
                AggregationBuilder terms = AggregationBuilders.terms("g" + i).field(columns.get(i).toUpperCase(Locale.ENGLISH)).size(MAX_GROUPS);
                if (parent == null) {
                    top = terms;
                } else {
                    parent.subAggregation(terms);
                }
                parent = terms;
            }
            // The statistic sits under the innermost level, so it is computed for each full
            // combination of group values.
            if (statsCol != null && parent != null) {
                String field = statsCol.toUpperCase(Locale.ENGLISH);
                // No stats type means SUM, and any type other than AVG, MIN or MAX also gives a
                // sum.
                StatsType type = statsType == null ? StatsType.SUM : statsType;
                parent.subAggregation(type == StatsType.AVG ? AggregationBuilders.avg("stat").field(field)
                        : type == StatsType.MIN ? AggregationBuilders.min("stat").field(field)
                        : type == StatsType.MAX ? AggregationBuilders.max("stat").field(field)
                        : AggregationBuilders.sum("stat").field(field));
            }
            List<Object[]> rows = new ArrayList<Object[]>();
            // With no group columns there is nothing to aggregate, and no request is sent.
            if (top == null) {
                return rows;
            }
            SearchResponse response = client().prepareSearch(indices).setIndicesOptions(IndicesOptions.lenientExpandOpen())
                    .setQuery(query).setSize(0).addAggregation(top).get();
            // The keys array is shared through the recursion, and collect() copies it into each
            // row it emits.
            collect(response.getAggregations(), 0, columns.size(), new Object[columns.size()], statsCol != null, rows);
            Collections.sort(rows, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] first, Object[] second) {
                    // The count sits just after the group values; sorting by it descending puts
                    // the largest groups first.
                    return Long.compare(((Number) second[columns.size()]).longValue(), ((Number) first[columns.size()]).longValue());
                }
            });
            return rows;
        }

        private static void collect(Aggregations aggregations, int level, int depth, Object[] keys, boolean withStats, List<Object[]> rows) {
            // Walks one level of nesting; for columns A and B it reads g0 on A, then g1 on B under
            // each bucket, and emits rows [a, b, count, stat].
            Terms terms = aggregations.get("g" + level);
            for (Terms.Bucket bucket : terms.getBuckets()) {
                // Overwrites this level's key for every bucket, so deeper levels always see the
                // current path.
                keys[level] = jsonValue(bucket.getKey());
                if (level + 1 < depth) {
                    collect(bucket.getAggregations(), level + 1, depth, keys, withStats, rows);
                    continue;
                }
                Object[] row = new Object[depth + (withStats ? 2 : 1)];
                System.arraycopy(keys, 0, row, 0, depth);
                row[depth] = jsonValue(bucket.getDocCount());
                if (withStats) {
                    double value = ((NumericMetricsAggregation.SingleValue) bucket.getAggregations().get("stat")).value();
                    // Whole statistics become integers, so a sum of 12.0 is reported as 12, while
                    // 2.5 and infinite values stay doubles.
                    row[depth + 1] = value == Math.rint(value) && !Double.isInfinite(value) ? jsonValue((long) value) : value;
                }
                rows.add(row);
            }
        }

        /**
         * One entry per value of the primary columns: its term (a value, or an array for several
         * columns), count, and summary rows [all group values..., count].
         */
        private static List<JSONObject> summarize(List<Object[]> groups, List<String> groupColumns, List<String> primaryColumns) {
            // Keys are the primary values as JSON text, and a LinkedHashMap keeps the entries in
            // the order of their first group, which is count descending.
            Map<String, JSONObject> entries = new LinkedHashMap<String, JSONObject>();
            for (Object[] group : groups) {
                JSONArray term = new JSONArray();
                for (String primary : primaryColumns) {
                    // Picks the primary values out of the group row by their column positions.
                    term.put(group[groupColumns.indexOf(primary)]);
                }
                JSONObject entry = entries.get(term.toString());
                if (entry == null) {
                    entry = new JSONObject();
                    // One primary column gives a plain term; several give an array. With columns
                    // REGION and CITY and primary REGION, rows [EU, Paris, 5] and [EU, Rome, 3]
                    // give term EU with count 8 and two summary rows.
                    entry.put("term", primaryColumns.size() == 1 ? term.get(0) : term);
                    entry.put("count", 0);
                    entry.put("summary", new JSONArray());
                    entries.put(term.toString(), entry);
                }
                entry.put("count", entry.getInt("count") + ((Number) group[groupColumns.size()]).intValue());
                entry.getJSONArray("summary").put(jsonRow(group));
            }
            return new ArrayList<JSONObject>(entries.values());
        }

        private static void sortSummaries(List<JSONObject> summaries, DRQuery drQuery, DEParams deParams) {
            // With no sort column, entries go by total count, largest first.
            if (deParams.viw.query.sort_col_list.isEmpty()) {
                Collections.sort(summaries, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject first, JSONObject second) {
                        return Integer.compare(second.getInt("count"), first.getInt("count"));
                    }
                });
                return;
            }
            final boolean descending = !deParams.viw.query.sort_col_order.isEmpty() && "DESC".equalsIgnoreCase(deParams.viw.query.sort_col_order.get(0));
            // Only the first sort column counts: entries sort by term when it is a primary column,
            // compared as text, and otherwise by count.
            final boolean byTerm = drQuery.getPrimGroupByCol().contains(deParams.viw.query.sort_col_list.get(0).toUpperCase(Locale.ENGLISH));
            Collections.sort(summaries, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject first, JSONObject second) {
                    int order = byTerm ? compareValues(first.get("term").toString(), second.get("term").toString()) : Integer.compare(first.getInt("count"), second.getInt("count"));
                    return descending ? -order : order;
                }
            });
        }

        private static void sortRows(List<Object[]> rows, List<String> columns, List<String> sortColumns, List<String> sortOrders) {
            // With no sort columns, the rows keep their count-descending order from group().
            if (sortColumns == null || sortColumns.isEmpty()) {
                return;
            }
            final List<Integer> indexes = new ArrayList<Integer>();
            final List<Boolean> descending = new ArrayList<Boolean>();
            for (int i = 0; i < sortColumns.size(); i++) {
                int index = -1;
                for (int c = 0; c < columns.size(); c++) {
                    if (columns.get(c).equalsIgnoreCase(sortColumns.get(i))) {
                        index = c;
                    }
                }
                // Sort columns that match no column are dropped, and their order is dropped with
                // them.
                if (index >= 0) {
                    indexes.add(index);
                    descending.add(i < sortOrders.size() && "DESC".equalsIgnoreCase(sortOrders.get(i)));
                }
            }
            // Compares column by column and stops at the first difference; Collections.sort is
            // stable, so rows tied on every column keep their prior order.
            Collections.sort(rows, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] first, Object[] second) {
                    for (int i = 0; i < indexes.size(); i++) {
                        int order = compareValues(first[indexes.get(i)], second[indexes.get(i)]);
                        if (order != 0) {
                            return descending.get(i) ? -order : order;
                        }
                    }
                    return 0;
                }
            });
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static int compareValues(Object first, Object second) {
            // Nulls and JSON nulls sort before every other value and equal each other.
            if (first == null || JSONObject.NULL.equals(first)) {
                return second == null || JSONObject.NULL.equals(second) ? 0 : -1;
            }
            if (second == null || JSONObject.NULL.equals(second)) {
                return 1;
            }
            if (first instanceof Number && second instanceof Number) {
                // Numbers of different classes are compared as doubles, so 2 and 2.0 are equal.
                return Double.compare(((Number) first).doubleValue(), ((Number) second).doubleValue());
            }
            if (first instanceof Comparable && first.getClass().equals(second.getClass())) {
                return ((Comparable) first).compareTo(second);
            }
            // Values of mixed non-number types are compared by their text.
            return first.toString().compareTo(second.toString());
        }

        private static JSONArray row(Map<String, Object> source, List<String> fields) {
            JSONArray row = new JSONArray();
            for (String field : fields) {
                // Stored fields are upper-case, so the source is read by the upper-cased name;
                // missing fields give JSON null to keep columns aligned.
                Object value = source == null ? null : source.get(field.toUpperCase(Locale.ENGLISH));
                row.put(value == null ? JSONObject.NULL : jsonValue(value));
            }
            return row;
        }

        private static JSONArray jsonRow(Object[] values) {
            JSONArray row = new JSONArray();
            for (Object value : values) {
                // Nulls become JSON null so the array keeps one slot per column.
                row.put(value == null ? JSONObject.NULL : value);
            }
            return row;
        }

        /** Numbers as JSON text would give them back: whole numbers within int range as Integer. */
        private static Object jsonValue(Object value) {
            // A Long of 42 becomes the Integer 42, which keeps values comparable with numbers
            // parsed from JSON text; larger longs stay Long.
            if (value instanceof Long && (Long) value >= Integer.MIN_VALUE && (Long) value <= Integer.MAX_VALUE) {
                return ((Long) value).intValue();
            }
            return value;
        }

        private static List<String> toList(JSONArray array) {
            List<String> list = new ArrayList<String>();
            // A null array gives an empty list, so optional request arrays need no checks before
            // use.
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(array.get(i).toString());
            }
            return list;
        }
    }
}
