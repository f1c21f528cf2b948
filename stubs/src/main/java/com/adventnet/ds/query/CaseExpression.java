/* Stand-in for the platform's CASE expression: WHEN criteria THEN value branches. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CaseExpression implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String alias;
    private final List<Criteria> whens = new ArrayList<Criteria>();
    private final List<Object> thens = new ArrayList<Object>();

    public CaseExpression(String alias) {
        this.alias = alias;
    }

    public void addWhen(Criteria criteria, Object value) {
        whens.add(criteria);
        thens.add(value);
    }

    public String getAlias() {
        return alias;
    }

    public List<Criteria> getWhenCriterias() {
        return whens;
    }

    public List<Object> getThenValues() {
        return thens;
    }
}
