/*
 * Turns each kind of Sigma condition subtree into an Identifier. Operand children are visited
 * first, and their results go to the matching process method of a fresh Identifier. Every method
 * passes along the one JSON map of identifier names to alert criteria that the constructor
 * received, so that map must already hold every identifier the condition names. Operators are
 * visited as their own child and come back as Identifier objects, which processOperatorExpression
 * combines with the left and right results.
 */
package com.calvodex.itsf.common.sigma.antlr.visitor;

import com.calvodex.itsf.common.sigma.antlr.data.Identifier;
import com.calvodex.itsf.common.sigma.antlr.genFiles.SigmaBaseVisitor;
import com.calvodex.itsf.common.sigma.antlr.genFiles.SigmaParser;

import java.util.logging.Logger;

import org.json.JSONObject;

public class AntlrtoIdentifier extends SigmaBaseVisitor<Identifier>{
    
    private static final Logger LOGGER = Logger.getLogger(AntlrtoIdentifier.class.getName());

    /**
     * Set once by the constructor from AntlrtoCondition and read by every visit method, so every
     * subtree resolves names against the same map.
     */
    public JSONObject alertCriteriaOfIdentifiersMap = null;
    AntlrtoIdentifier(JSONObject alertCriteriaOfIdentifiersMap) {
        this.alertCriteriaOfIdentifiersMap = alertCriteriaOfIdentifiersMap;
    }
    
    @Override
    public Identifier visitAllOfExpression(SigmaParser.AllOfExpressionContext ctx) { 
        Identifier resultObject = new Identifier();
        // Child 0 is the leading keyword token, so the operand pattern sits at child 1. Its
        // identifierName is expanded against the map into the matching identifiers before the
        // all-of rule combines them.
        Identifier operand = visit(ctx.getChild(1));
        Object[] matchingIdentifiers = resultObject.processAsteriskIdentifier(operand.identifierName, alertCriteriaOfIdentifiersMap);
        return resultObject.processAllOfExpression(matchingIdentifiers, alertCriteriaOfIdentifiersMap);
    }

    @Override
    public Identifier visitOneOfExpression(SigmaParser.OneOfExpressionContext ctx) { 
        Identifier resultObject = new Identifier();
        Identifier operand = visit(ctx.getChild(1));
        Object[] matchingIdentifiers = resultObject.processAsteriskIdentifier(operand.identifierName, alertCriteriaOfIdentifiersMap);
        return resultObject.processOneofExpression(matchingIdentifiers, alertCriteriaOfIdentifiersMap);
    }



    @Override
    public Identifier visitNotOneOfExpression(SigmaParser.NotOneOfExpressionContext ctx) { 
        Identifier resultObject = new Identifier();
        // The negated forms carry one more leading token than all-of and one-of, which moves the
        // operand to child 2.
        Identifier operand = visit(ctx.getChild(2));
        Object[] matchingIdentifiers = resultObject.processAsteriskIdentifier(operand.identifierName, alertCriteriaOfIdentifiersMap);        
        return resultObject.processNotOneofExpression(matchingIdentifiers, alertCriteriaOfIdentifiersMap);
    }

    @Override
    public Identifier visitNotAllOfExpression(SigmaParser.NotAllOfExpressionContext ctx) {
        Identifier resultObject = new Identifier();
        Identifier operand = visit(ctx.getChild(2));
        Object[] matchingIdentifiers = resultObject.processAsteriskIdentifier(operand.identifierName, alertCriteriaOfIdentifiersMap);       
        return resultObject.processNotAllOfExpression(matchingIdentifiers, alertCriteriaOfIdentifiersMap);
    }

    @Override 
    public Identifier visitBracketExpression(SigmaParser.BracketExpressionContext ctx) {
        Identifier resultObject = new Identifier();
        Identifier operand = visit(ctx.getChild(1));
        return resultObject.processBracketExpression(operand, alertCriteriaOfIdentifiersMap);
    }

    @Override 
    public Identifier visitOperatorExpression(SigmaParser.OperatorExpressionContext ctx) {
        Identifier resultObject = new Identifier();
        Identifier left = visit(ctx.getChild(0));
        Identifier operator = visit(ctx.getChild(1));
        Identifier right = visit(ctx.getChild(2));
        return resultObject.processOperatorExpression(left, operator, right, alertCriteriaOfIdentifiersMap);
    }

    @Override 
    public Identifier visitGetIdentifier(SigmaParser.GetIdentifierContext ctx) {
        Identifier resultObject = new Identifier();
        return resultObject.processGetIdentifier(ctx.getChild(0).getText(), alertCriteriaOfIdentifiersMap);
    }

    @Override 
    public Identifier visitNotExpression(SigmaParser.NotExpressionContext ctx) {
        Identifier resultObject = new Identifier();
        // The operand is not visited: the text of child 1 is resolved directly as an identifier
        // name.
        Identifier operand = new Identifier().processGetIdentifier(ctx.getChild(1).getText(), alertCriteriaOfIdentifiersMap);
        return resultObject.processNotExpression(operand, alertCriteriaOfIdentifiersMap);
    }

    @Override 
    public Identifier visitBracketNotExpression(SigmaParser.BracketNotExpressionContext ctx) {
        Identifier resultObject = new Identifier();
        // Unlike visitNotExpression, the operand at child 2 is visited, so a nested expression
        // inside the brackets is evaluated before being negated.
        Identifier operand = visit(ctx.getChild(2));
        return resultObject.processNotExpression(operand, alertCriteriaOfIdentifiersMap);
    }

    @Override 
    public Identifier visitThresholdExpression(SigmaParser.ThresholdExpressionContext ctx) { 
        // Only the text of child 2 is used. The resulting Identifier is the one whose
        // notifInterval and noOfOccurence antlrCriteria reads from the second condition entry.
        Identifier thresholdObject = new Identifier().processThreshold(ctx.getChild(2).getText(), alertCriteriaOfIdentifiersMap);

        return thresholdObject;
    }

    @Override
    public Identifier visitOperator(SigmaParser.OperatorContext ctx) { 
        // Reached through visitOperatorExpression for its middle child, so the operator token's
        // text becomes an Identifier that can be passed alongside both operands.
        return new Identifier().processOperator(ctx.getChild(0).getText(), this.alertCriteriaOfIdentifiersMap);
    }
}
