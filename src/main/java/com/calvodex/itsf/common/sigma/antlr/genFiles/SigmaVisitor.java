package com.calvodex.itsf.common.sigma.antlr.genFiles;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link SigmaParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface SigmaVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link SigmaParser#condition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCondition(SigmaParser.ConditionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SigmaParser#thresholdExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitThresholdExpression(SigmaParser.ThresholdExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SigmaParser#notOneOfExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNotOneOfExpression(SigmaParser.NotOneOfExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SigmaParser#operatorExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOperatorExpression(SigmaParser.OperatorExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SigmaParser#getIdentifier}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGetIdentifier(SigmaParser.GetIdentifierContext ctx);
	/**
	 * Visit a parse tree produced by {@link SigmaParser#notAllOfExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNotAllOfExpression(SigmaParser.NotAllOfExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SigmaParser#bracketNotExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBracketNotExpression(SigmaParser.BracketNotExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SigmaParser#allOfExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAllOfExpression(SigmaParser.AllOfExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SigmaParser#oneOfExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOneOfExpression(SigmaParser.OneOfExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SigmaParser#notExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNotExpression(SigmaParser.NotExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SigmaParser#bracketExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBracketExpression(SigmaParser.BracketExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SigmaParser#operator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOperator(SigmaParser.OperatorContext ctx);
}
