package com.calvodex.itsf.common.sigma.antlr.genFiles;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link SigmaParser}.
 */
public interface SigmaListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link SigmaParser#condition}.
	 * @param ctx the parse tree
	 */
	void enterCondition(SigmaParser.ConditionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SigmaParser#condition}.
	 * @param ctx the parse tree
	 */
	void exitCondition(SigmaParser.ConditionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SigmaParser#thresholdExpression}.
	 * @param ctx the parse tree
	 */
	void enterThresholdExpression(SigmaParser.ThresholdExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SigmaParser#thresholdExpression}.
	 * @param ctx the parse tree
	 */
	void exitThresholdExpression(SigmaParser.ThresholdExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SigmaParser#notOneOfExpression}.
	 * @param ctx the parse tree
	 */
	void enterNotOneOfExpression(SigmaParser.NotOneOfExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SigmaParser#notOneOfExpression}.
	 * @param ctx the parse tree
	 */
	void exitNotOneOfExpression(SigmaParser.NotOneOfExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SigmaParser#operatorExpression}.
	 * @param ctx the parse tree
	 */
	void enterOperatorExpression(SigmaParser.OperatorExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SigmaParser#operatorExpression}.
	 * @param ctx the parse tree
	 */
	void exitOperatorExpression(SigmaParser.OperatorExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SigmaParser#getIdentifier}.
	 * @param ctx the parse tree
	 */
	void enterGetIdentifier(SigmaParser.GetIdentifierContext ctx);
	/**
	 * Exit a parse tree produced by {@link SigmaParser#getIdentifier}.
	 * @param ctx the parse tree
	 */
	void exitGetIdentifier(SigmaParser.GetIdentifierContext ctx);
	/**
	 * Enter a parse tree produced by {@link SigmaParser#notAllOfExpression}.
	 * @param ctx the parse tree
	 */
	void enterNotAllOfExpression(SigmaParser.NotAllOfExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SigmaParser#notAllOfExpression}.
	 * @param ctx the parse tree
	 */
	void exitNotAllOfExpression(SigmaParser.NotAllOfExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SigmaParser#bracketNotExpression}.
	 * @param ctx the parse tree
	 */
	void enterBracketNotExpression(SigmaParser.BracketNotExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SigmaParser#bracketNotExpression}.
	 * @param ctx the parse tree
	 */
	void exitBracketNotExpression(SigmaParser.BracketNotExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SigmaParser#allOfExpression}.
	 * @param ctx the parse tree
	 */
	void enterAllOfExpression(SigmaParser.AllOfExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SigmaParser#allOfExpression}.
	 * @param ctx the parse tree
	 */
	void exitAllOfExpression(SigmaParser.AllOfExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SigmaParser#oneOfExpression}.
	 * @param ctx the parse tree
	 */
	void enterOneOfExpression(SigmaParser.OneOfExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SigmaParser#oneOfExpression}.
	 * @param ctx the parse tree
	 */
	void exitOneOfExpression(SigmaParser.OneOfExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SigmaParser#notExpression}.
	 * @param ctx the parse tree
	 */
	void enterNotExpression(SigmaParser.NotExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SigmaParser#notExpression}.
	 * @param ctx the parse tree
	 */
	void exitNotExpression(SigmaParser.NotExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SigmaParser#bracketExpression}.
	 * @param ctx the parse tree
	 */
	void enterBracketExpression(SigmaParser.BracketExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SigmaParser#bracketExpression}.
	 * @param ctx the parse tree
	 */
	void exitBracketExpression(SigmaParser.BracketExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SigmaParser#operator}.
	 * @param ctx the parse tree
	 */
	void enterOperator(SigmaParser.OperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link SigmaParser#operator}.
	 * @param ctx the parse tree
	 */
	void exitOperator(SigmaParser.OperatorContext ctx);
}
