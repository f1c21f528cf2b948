/*
 * Holds identifiers for a condition: a list that addToIdentifierList appends to, plus one separate
 * public Identifier field.
 */
package com.calvodex.itsf.common.sigma.antlr.data;

import java.util.ArrayList;
import java.util.List;

public class Condition {
    public List<Identifier> identifierList = new ArrayList<Identifier>();
    public Identifier identifier;

    public Condition() {
    }

    public void addToIdentifierList(Identifier identifier) {
        this.identifierList.add(identifier);
    }
}
