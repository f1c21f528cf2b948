package com.calvodex.ads.fw.common.antlr.searchquery.auto;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link SearchQueryParser}.
 */
public interface SearchQueryListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#query}.
	 * @param ctx the parse tree
	 */
	void enterQuery(SearchQueryParser.QueryContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#query}.
	 * @param ctx the parse tree
	 */
	void exitQuery(SearchQueryParser.QueryContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#orExpression}.
	 * @param ctx the parse tree
	 */
	void enterOrExpression(SearchQueryParser.OrExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#orExpression}.
	 * @param ctx the parse tree
	 */
	void exitOrExpression(SearchQueryParser.OrExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#andExpression}.
	 * @param ctx the parse tree
	 */
	void enterAndExpression(SearchQueryParser.AndExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#andExpression}.
	 * @param ctx the parse tree
	 */
	void exitAndExpression(SearchQueryParser.AndExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#notExpression}.
	 * @param ctx the parse tree
	 */
	void enterNotExpression(SearchQueryParser.NotExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#notExpression}.
	 * @param ctx the parse tree
	 */
	void exitNotExpression(SearchQueryParser.NotExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#primary}.
	 * @param ctx the parse tree
	 */
	void enterPrimary(SearchQueryParser.PrimaryContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#primary}.
	 * @param ctx the parse tree
	 */
	void exitPrimary(SearchQueryParser.PrimaryContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#condition}.
	 * @param ctx the parse tree
	 */
	void enterCondition(SearchQueryParser.ConditionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#condition}.
	 * @param ctx the parse tree
	 */
	void exitCondition(SearchQueryParser.ConditionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#field}.
	 * @param ctx the parse tree
	 */
	void enterField(SearchQueryParser.FieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#field}.
	 * @param ctx the parse tree
	 */
	void exitField(SearchQueryParser.FieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#comparator}.
	 * @param ctx the parse tree
	 */
	void enterComparator(SearchQueryParser.ComparatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#comparator}.
	 * @param ctx the parse tree
	 */
	void exitComparator(SearchQueryParser.ComparatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#value}.
	 * @param ctx the parse tree
	 */
	void enterValue(SearchQueryParser.ValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#value}.
	 * @param ctx the parse tree
	 */
	void exitValue(SearchQueryParser.ValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#quotedValue}.
	 * @param ctx the parse tree
	 */
	void enterQuotedValue(SearchQueryParser.QuotedValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#quotedValue}.
	 * @param ctx the parse tree
	 */
	void exitQuotedValue(SearchQueryParser.QuotedValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#unQuotedValue}.
	 * @param ctx the parse tree
	 */
	void enterUnQuotedValue(SearchQueryParser.UnQuotedValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#unQuotedValue}.
	 * @param ctx the parse tree
	 */
	void exitUnQuotedValue(SearchQueryParser.UnQuotedValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#listValue}.
	 * @param ctx the parse tree
	 */
	void enterListValue(SearchQueryParser.ListValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#listValue}.
	 * @param ctx the parse tree
	 */
	void exitListValue(SearchQueryParser.ListValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#term}.
	 * @param ctx the parse tree
	 */
	void enterTerm(SearchQueryParser.TermContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#term}.
	 * @param ctx the parse tree
	 */
	void exitTerm(SearchQueryParser.TermContext ctx);
}