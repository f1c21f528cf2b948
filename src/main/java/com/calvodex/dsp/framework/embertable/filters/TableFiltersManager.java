/*
 * Lazily created process-wide singleton that hands out filter maps and turns a JSON filter list
 * into a condition string by delegating to RulesManager's singleton.
 */
package com.calvodex.dsp.framework.embertable.filters;

import com.calvodex.dsp.framework.component.rules.RulesManager;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;

public class TableFiltersManager {

  private static volatile TableFiltersManager instance = null;
  private static Logger logger = Logger.getLogger(TableFiltersManager.class.getName());

  /**
   * Double-checked locking: the volatile field lets the unlocked check see a fully built instance,
   * and the second check inside the lock stops two threads each creating one.
   */
  public static TableFiltersManager getInstance() {
    if (instance == null) {
      synchronized (TableFiltersManager.class) {
        if (instance == null) {
          instance = new TableFiltersManager();
        }
      }
    }
    return instance;
  }

  /**
   * Ignores tableID and builds a fresh empty map on every call.
   */
  public HashMap<Object, Object> getFilters(Long tableID) {
    HashMap<Object, Object> filters = new HashMap<>();
    return filters;
  }

  public String getFilterCriteriaFromList(JSONArray filterList, Boolean isSqlCondition) throws Exception {
    return RulesManager.getInstance().getCondition(filterList, isSqlCondition);
  }
}
