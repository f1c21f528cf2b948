/*
 * Evaluates the top level of a parsed Sigma condition into a Condition whose identifier list
 * antlrCriteria reads. The first entry supplies the criteria JSON. An optional second entry
 * supplies the notification interval and occurrence count.
 */
package com.calvodex.itsf.common.sigma.antlr.visitor;

import com.calvodex.itsf.common.sigma.antlr.data.Condition;
import com.calvodex.itsf.common.sigma.antlr.data.Identifier;
import com.calvodex.itsf.common.sigma.antlr.genFiles.SigmaBaseVisitor;
import com.calvodex.itsf.common.sigma.antlr.genFiles.SigmaParser;

import org.antlr.v4.runtime.tree.ParseTree;
import org.json.JSONObject;

public class AntlrtoCondition extends SigmaBaseVisitor<Condition>{

    private JSONObject alertCriteriaOfIdentifiers = null;
    
    public AntlrtoCondition(JSONObject alertCriteriaOfIdentifiers) {
        this.alertCriteriaOfIdentifiers = alertCriteriaOfIdentifiers;
    }

    @Override 
    public Condition visitCondition(SigmaParser.ConditionContext ctx) { 
        Condition condition = new Condition();
        AntlrtoIdentifier visitor = new AntlrtoIdentifier(alertCriteriaOfIdentifiers);
        ParseTree parseTree = ctx.getChild(0);
        condition.addToIdentifierList(visitor.visit(parseTree));

        // A second part sits at child 2, after the token at child 1, and it is visited with the
        // same identifier visitor and map.
        if(ctx.getChildCount() > 1){
            condition.addToIdentifierList(visitor.visit(ctx.getChild(2)));
        }
        return condition; 
    }
}
