package com.calvodex.ads.fw.common.export.itext.datasource;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;

import java.util.NoSuchElementException;

import org.json.JSONArray;

/**
 * Reads an export data list batch by batch. The first batch is read on init, so getList holds it
 * right away; the next batches are read as the rows are consumed, until the list gives null or an
 * empty batch. A source that was never bound has no rows.
 */
public class ListDataSource implements DataSource {

    private ExportDataList dataList = null;
    private JSONArray list = new JSONArray();
    private int position = 0;
    private int order = 0;
    private long exportId = -1;
    private boolean isExhausted = true;

    @Override
    public void init(int order, long exportId, ExportDataList dataList) throws Exception {
        this.order = order;
        this.exportId = exportId;
        this.dataList = dataList;
        this.isExhausted = false;
        readNextList();
    }

    private void readNextList() throws Exception {
        JSONArray next = dataList.getNextList();
        position = 0;
        if (next == null || next.length() == 0) {
            isExhausted = true;
            list = next == null ? new JSONArray() : next;
        } else {
            list = next;
        }
    }

    @Override
    public boolean hasNext() throws Exception {
        while (position >= list.length()) {
            if (isExhausted) {
                return false;
            }
            readNextList();
        }
        return true;
    }

    @Override
    public Object next() throws Exception {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return list.get(position++);
    }

    @Override
    public long getTotalCount() {
        return dataList == null ? list.length() : dataList.getTotalCount();
    }

    /**
     * The batch being read.
     */
    public JSONArray getList() {
        return list;
    }

    public int getOrder() {
        return order;
    }

    public long getExportId() {
        return exportId;
    }
}
