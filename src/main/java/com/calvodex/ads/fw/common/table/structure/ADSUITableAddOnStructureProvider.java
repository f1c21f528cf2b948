package com.calvodex.ads.fw.common.table.structure;

import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Gives the structure of a table that is shown inside another view (a widget or a pop-up) rather
 * than as a page of its own.
 */
public class ADSUITableAddOnStructureProvider {

    /**
     * The structure of the UI table named by the category, with column names in the locale.
     */
    public static JSONObject getCategoryStructure(String category, Locale locale) {
        JSONObject request = new JSONObject().put(TableUniqueIdentifier.TABLE_NAME, category);
        return ClientTableStructureHandler.getTableStructure(new TableUniqueIdentifier(request, locale));
    }
}
