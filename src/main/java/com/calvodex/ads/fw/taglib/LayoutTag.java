package com.calvodex.ads.fw.taglib;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.jsp.tagext.TagSupport;

import org.json.JSONObject;

/**
 * Settings of one rendered dashboard layout (layout type, menu page, resource bundle, request
 * parameters). The page that renders the containers puts the tag in the request as "layoutTag";
 * later requests that load single components find the same tag again by its layoutTagId with
 * {@link #getLayoutTag(Long)}.
 * <p>
 * A tag is registered under its id when the id is handed out or the configuration is loaded. The
 * registry keeps the most recent {@value #MAX_REGISTERED_TAGS} tags.
 */
public class LayoutTag extends TagSupport {

    private static final long serialVersionUID = 1L;

    static final int MAX_REGISTERED_TAGS = 500;

    private static final AtomicLong TAG_ID_SEQUENCE = new AtomicLong(1L);

    private static final Map<Long, LayoutTag> TAGS = Collections.synchronizedMap(new LinkedHashMap<Long, LayoutTag>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, LayoutTag> eldest) {
            return size() > MAX_REGISTERED_TAGS;
        }
    });

    private Long layoutTagId;
    private String layoutType;
    private String containerMenusSrc;
    private String resourceBundleBaseName;
    private JSONObject params = new JSONObject();
    private boolean configurationLoaded;

    /**
     * The tag registered under {@code layoutTagId}; a new tag is registered under that id when none
     * is known (for example after a restart).
     */
    public static LayoutTag getLayoutTag(Long layoutTagId) {
        synchronized (TAGS) {
            LayoutTag tag = TAGS.get(layoutTagId);
            if (tag == null) {
                tag = new LayoutTag();
                tag.layoutTagId = layoutTagId;
                TAGS.put(layoutTagId, tag);
            }
            return tag;
        }
    }

    /**
     * The id of this tag, handed out on first call and unique within the server run.
     */
    public synchronized Long getUniqueLayoutTagId() {
        if (layoutTagId == null) {
            Long id = TAG_ID_SEQUENCE.incrementAndGet();
            while (TAGS.containsKey(id)) {
                id = TAG_ID_SEQUENCE.incrementAndGet();
            }
            layoutTagId = id;
            TAGS.put(id, this);
        }
        return layoutTagId;
    }

    /**
     * Marks the configuration as loaded so the page does not load it again, and registers the tag.
     */
    public void loadConfiguration() {
        getUniqueLayoutTagId();
        configurationLoaded = true;
    }

    public boolean isConfigurationLoaded() {
        return configurationLoaded;
    }

    public String getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    public String getContainerMenusSrc() {
        return containerMenusSrc;
    }

    public void setContainerMenusSrc(String containerMenusSrc) {
        this.containerMenusSrc = containerMenusSrc;
    }

    public String getResourceBundleBaseName() {
        return resourceBundleBaseName;
    }

    public void setResourceBundleBaseName(String resourceBundleBaseName) {
        this.resourceBundleBaseName = resourceBundleBaseName;
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params == null ? new JSONObject() : params;
    }
}
