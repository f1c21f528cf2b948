package com.calvodex.dsp.framework.component.table;

import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;

import java.util.Map;

/**
 *FrameWork Provide this Class to handle Util Render function
 *
 */
interface TransformerHandler {
    
    /**
     * 
     * @param rb I18N Object
     * @param heading For Column Heading
     * @param data For Data
     * @param column For Column
     */
    public void render(AdapterI18NBase rb,Map<String ,Object> heading, Map<String ,Object> data,Map<String ,Object> column);
}
