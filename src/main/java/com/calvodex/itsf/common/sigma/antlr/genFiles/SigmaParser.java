/*
 * Parses the token stream into a tree for a condition: one expression, optionally followed by PIPE
 * and a threshold of COUNT, COMPARATOR and NUMBER. The expression rule has eight prefix forms (an
 * identifier, the one-of and all-of forms, brackets and their negations) and two binary operator
 * forms. The binary forms are built in a precedence loop, so AND binds tighter than OR and chains
 * group to the left. Each labelled form has its own context subclass that dispatches to
 * SigmaListener and SigmaVisitor. Each rule method catches its own RecognitionException, reports
 * it and recovers, then returns its context with the exception stored. The prediction DFAs are
 * shared by all instances, as in SigmaLexer.
 */
package com.calvodex.itsf.common.sigma.antlr.genFiles;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.misc.*;
import org.antlr.v4.runtime.tree.*;
import java.util.List;
import java.util.Iterator;
import java.util.ArrayList;

@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast"})
public class SigmaParser extends Parser {
	static { RuntimeMetaData.checkVersion("4.9.3", RuntimeMetaData.VERSION); }

	protected static final DFA[] _decisionToDFA;
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	// Must equal SigmaLexer's token types, since match compares these numbers with the types the
	// lexer emits.
	public static final int
		PIPE=1, LPAREN=2, RPAREN=3, COMPARATOR=4, AND=5, OR=6, NOT=7, ONE_OF=8, 
		ALL_OF=9, COUNT=10, NUMBER=11, IDENTIFIER=12, WILDCARD=13, WS=14;
	// Rule indices are passed to enterRule and enterRecursionRule. Index 2 also selects
	// expression's predicates in sempred.
	public static final int
		RULE_condition = 0, RULE_thresholdExpression = 1, RULE_expression = 2, 
		RULE_operator = 3;
	private static String[] makeRuleNames() {
		return new String[] {
			"condition", "thresholdExpression", "expression", "operator"
		};
	}
	public static final String[] ruleNames = makeRuleNames();

	private static String[] makeLiteralNames() {
		return new String[] {
			null, "'|'", "'('", "')'", null, null, null, null, null, null, null, 
			null, null, "'*'"
		};
	}
	private static final String[] _LITERAL_NAMES = makeLiteralNames();
	private static String[] makeSymbolicNames() {
		return new String[] {
			null, "PIPE", "LPAREN", "RPAREN", "COMPARATOR", "AND", "OR", "NOT", "ONE_OF", 
			"ALL_OF", "COUNT", "NUMBER", "IDENTIFIER", "WILDCARD", "WS"
		};
	}
	private static final String[] _SYMBOLIC_NAMES = makeSymbolicNames();
	public static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

	/**
	 * @deprecated Use {@link #VOCABULARY} instead.
	 */
	@Deprecated
	public static final String[] tokenNames;
	static {
		tokenNames = new String[_SYMBOLIC_NAMES.length];
		for (int i = 0; i < tokenNames.length; i++) {
			tokenNames[i] = VOCABULARY.getLiteralName(i);
			if (tokenNames[i] == null) {
				tokenNames[i] = VOCABULARY.getSymbolicName(i);
			}

			if (tokenNames[i] == null) {
				tokenNames[i] = "<INVALID>";
			}
		}
	}

	@Override
	@Deprecated
	public String[] getTokenNames() {
		return tokenNames;
	}

	@Override

	public Vocabulary getVocabulary() {
		return VOCABULARY;
	}

	@Override
	public String getGrammarFileName() { return "Sigma.g4"; }

	@Override
	public String[] getRuleNames() { return ruleNames; }

	@Override
	public String getSerializedATN() { return _serializedATN; }

	@Override
	public ATN getATN() { return _ATN; }

	// The simulator uses the static ATN, DFAs and cache, so every parser instance shares what
	// prediction has learned.
	public SigmaParser(TokenStream input) {
		super(input);
		_interp = new ParserATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	// Its accessors return null for parts that were not parsed; PIPE() and thresholdExpression()
	// are both null when the condition has no threshold.
	public static class ConditionContext extends ParserRuleContext {
		public ExpressionContext expression() {
			return getRuleContext(ExpressionContext.class,0);
		}
		public TerminalNode PIPE() { return getToken(SigmaParser.PIPE, 0); }
		public ThresholdExpressionContext thresholdExpression() {
			return getRuleContext(ThresholdExpressionContext.class,0);
		}
		public ConditionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_condition; }
		/**
		 * Only SigmaListener instances are notified; any other listener passes through with no
		 * call.
		 */
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).enterCondition(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).exitCondition(this);
		}
		/**
		 * A visitor that is not a SigmaVisitor just visits the children.
		 */
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SigmaVisitor ) return ((SigmaVisitor<? extends T>)visitor).visitCondition(this);
			else return visitor.visitChildren(this);
		}
	}

	// Parses an expression at the lowest precedence, 0, so every binary operator is allowed at the
	// top. It then takes the threshold only if the next token is PIPE.
	public final ConditionContext condition() throws RecognitionException {
		ConditionContext _localctx = new ConditionContext(_ctx, getState());
		enterRule(_localctx, 0, RULE_condition);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			// setState records the current ATN state so the error handler can work out the
			// expected tokens when a later step fails.
			setState(8);
			expression(0);
			setState(11);
			_errHandler.sync(this);
			_la = _input.LA(1);
			// A single token of lookahead decides the optional part; any other token ends the
			// condition after the expression.
			if (_la==PIPE) {
				{
				setState(9);
				match(PIPE);
				setState(10);
				thresholdExpression();
				}
			}

			}
		}
		catch (RecognitionException re) {
			// The error is recorded on the context and recovery runs, so callers get a partial
			// tree instead of an exception.
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			// Runs on success and on error alike, so _ctx always returns to the calling rule's
			// context.
			exitRule();
		}
		return _localctx;
	}

	public static class ThresholdExpressionContext extends ParserRuleContext {
		public TerminalNode COUNT() { return getToken(SigmaParser.COUNT, 0); }
		public TerminalNode COMPARATOR() { return getToken(SigmaParser.COMPARATOR, 0); }
		public TerminalNode NUMBER() { return getToken(SigmaParser.NUMBER, 0); }
		public ThresholdExpressionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_thresholdExpression; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).enterThresholdExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).exitThresholdExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SigmaVisitor ) return ((SigmaVisitor<? extends T>)visitor).visitThresholdExpression(this);
			else return visitor.visitChildren(this);
		}
	}

	// Accepts exactly COUNT, then COMPARATOR, then NUMBER. A mismatch at any step is reported and
	// recovered in the same way as in condition.
	public final ThresholdExpressionContext thresholdExpression() throws RecognitionException {
		ThresholdExpressionContext _localctx = new ThresholdExpressionContext(_ctx, getState());
		enterRule(_localctx, 2, RULE_thresholdExpression);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(13);
			match(COUNT);
			setState(14);
			match(COMPARATOR);
			setState(15);
			match(NUMBER);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// The parser first creates a plain ExpressionContext and then replaces it with one of the
	// labelled subclasses below. copyFrom moves the parent, the invoking state and any children
	// collected so far into the subclass.
	public static class ExpressionContext extends ParserRuleContext {
		public ExpressionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_expression; }
	 
		public ExpressionContext() { }
		public void copyFrom(ExpressionContext ctx) {
			super.copyFrom(ctx);
		}
	}
	// NOT ONE_OF followed by one operand, returned by expression().
	public static class NotOneOfExpressionContext extends ExpressionContext {
		public TerminalNode NOT() { return getToken(SigmaParser.NOT, 0); }
		public TerminalNode ONE_OF() { return getToken(SigmaParser.ONE_OF, 0); }
		public ExpressionContext expression() {
			return getRuleContext(ExpressionContext.class,0);
		}
		public NotOneOfExpressionContext(ExpressionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).enterNotOneOfExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).exitNotOneOfExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SigmaVisitor ) return ((SigmaVisitor<? extends T>)visitor).visitNotOneOfExpression(this);
			else return visitor.visitChildren(this);
		}
	}
	// A binary form: expression(0) is the left operand, expression(1) the right one, and
	// operator() holds the AND or OR between them.
	public static class OperatorExpressionContext extends ExpressionContext {
		public List<ExpressionContext> expression() {
			return getRuleContexts(ExpressionContext.class);
		}
		public ExpressionContext expression(int i) {
			return getRuleContext(ExpressionContext.class,i);
		}
		public OperatorContext operator() {
			return getRuleContext(OperatorContext.class,0);
		}
		public OperatorExpressionContext(ExpressionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).enterOperatorExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).exitOperatorExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SigmaVisitor ) return ((SigmaVisitor<? extends T>)visitor).visitOperatorExpression(this);
			else return visitor.visitChildren(this);
		}
	}
	// A bare IDENTIFIER with no operator.
	public static class GetIdentifierContext extends ExpressionContext {
		public TerminalNode IDENTIFIER() { return getToken(SigmaParser.IDENTIFIER, 0); }
		public GetIdentifierContext(ExpressionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).enterGetIdentifier(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).exitGetIdentifier(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SigmaVisitor ) return ((SigmaVisitor<? extends T>)visitor).visitGetIdentifier(this);
			else return visitor.visitChildren(this);
		}
	}
	// NOT ALL_OF followed by one operand.
	public static class NotAllOfExpressionContext extends ExpressionContext {
		public TerminalNode NOT() { return getToken(SigmaParser.NOT, 0); }
		public TerminalNode ALL_OF() { return getToken(SigmaParser.ALL_OF, 0); }
		public ExpressionContext expression() {
			return getRuleContext(ExpressionContext.class,0);
		}
		public NotAllOfExpressionContext(ExpressionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).enterNotAllOfExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).exitNotAllOfExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SigmaVisitor ) return ((SigmaVisitor<? extends T>)visitor).visitNotAllOfExpression(this);
			else return visitor.visitChildren(this);
		}
	}
	// NOT applied to a bracketed expression, which is parsed again at precedence 0 inside the
	// brackets.
	public static class BracketNotExpressionContext extends ExpressionContext {
		public TerminalNode NOT() { return getToken(SigmaParser.NOT, 0); }
		public TerminalNode LPAREN() { return getToken(SigmaParser.LPAREN, 0); }
		public ExpressionContext expression() {
			return getRuleContext(ExpressionContext.class,0);
		}
		public TerminalNode RPAREN() { return getToken(SigmaParser.RPAREN, 0); }
		public BracketNotExpressionContext(ExpressionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).enterBracketNotExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).exitBracketNotExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SigmaVisitor ) return ((SigmaVisitor<? extends T>)visitor).visitBracketNotExpression(this);
			else return visitor.visitChildren(this);
		}
	}
	// ALL_OF followed by one operand.
	public static class AllOfExpressionContext extends ExpressionContext {
		public TerminalNode ALL_OF() { return getToken(SigmaParser.ALL_OF, 0); }
		public ExpressionContext expression() {
			return getRuleContext(ExpressionContext.class,0);
		}
		public AllOfExpressionContext(ExpressionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).enterAllOfExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).exitAllOfExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SigmaVisitor ) return ((SigmaVisitor<? extends T>)visitor).visitAllOfExpression(this);
			else return visitor.visitChildren(this);
		}
	}
	// ONE_OF followed by one operand.
	public static class OneOfExpressionContext extends ExpressionContext {
		public TerminalNode ONE_OF() { return getToken(SigmaParser.ONE_OF, 0); }
		public ExpressionContext expression() {
			return getRuleContext(ExpressionContext.class,0);
		}
		public OneOfExpressionContext(ExpressionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).enterOneOfExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).exitOneOfExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SigmaVisitor ) return ((SigmaVisitor<? extends T>)visitor).visitOneOfExpression(this);
			else return visitor.visitChildren(this);
		}
	}
	// NOT applied directly to an IDENTIFIER, with no nested expression.
	public static class NotExpressionContext extends ExpressionContext {
		public TerminalNode NOT() { return getToken(SigmaParser.NOT, 0); }
		public TerminalNode IDENTIFIER() { return getToken(SigmaParser.IDENTIFIER, 0); }
		public NotExpressionContext(ExpressionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).enterNotExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).exitNotExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SigmaVisitor ) return ((SigmaVisitor<? extends T>)visitor).visitNotExpression(this);
			else return visitor.visitChildren(this);
		}
	}
	// A bracketed expression, parsed at precedence 0 so that any operator may appear inside the
	// brackets.
	public static class BracketExpressionContext extends ExpressionContext {
		public TerminalNode LPAREN() { return getToken(SigmaParser.LPAREN, 0); }
		public ExpressionContext expression() {
			return getRuleContext(ExpressionContext.class,0);
		}
		public TerminalNode RPAREN() { return getToken(SigmaParser.RPAREN, 0); }
		public BracketExpressionContext(ExpressionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).enterBracketExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).exitBracketExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SigmaVisitor ) return ((SigmaVisitor<? extends T>)visitor).visitBracketExpression(this);
			else return visitor.visitChildren(this);
		}
	}

	// Public entry point, equal to parsing at the lowest precedence.
	public final ExpressionContext expression() throws RecognitionException {
		return expression(0);
	}

	// _p is the lowest operator precedence this call may absorb. Decision 1 first picks one of the
	// eight prefix forms. The loop then keeps wrapping what has been parsed so far as the left
	// operand of a binary form while decision 3 says to continue and the precedence predicate
	// allows it.
	private ExpressionContext expression(int _p) throws RecognitionException {
		ParserRuleContext _parentctx = _ctx;
		int _parentState = getState();
		ExpressionContext _localctx = new ExpressionContext(_ctx, _parentState);
		ExpressionContext _prevctx = _localctx;
		int _startState = 4;
		enterRecursionRule(_localctx, 4, RULE_expression, _p);
		try {
			int _alt;
			enterOuterAlt(_localctx, 1);
			{
			setState(40);
			_errHandler.sync(this);
			// The prefix operators parse their operand at high precedence (9, 8, 5 or 4), above
			// both binary forms (2 and 1). So the operand stops after one primary: "ONE_OF x AND
			// y" groups as (ONE_OF x) AND y.
			switch ( getInterpreter().adaptivePredict(_input,1,_ctx) ) {
			case 1:
				{
				// Both _localctx and _ctx switch to the labelled subclass, so the tokens matched
				// next attach to it as children.
				_localctx = new GetIdentifierContext(_localctx);
				_ctx = _localctx;
				_prevctx = _localctx;

				setState(18);
				match(IDENTIFIER);
				}
				break;
			case 2:
				{
				_localctx = new OneOfExpressionContext(_localctx);
				_ctx = _localctx;
				_prevctx = _localctx;
				setState(19);
				match(ONE_OF);
				setState(20);
				expression(9);
				}
				break;
			case 3:
				{
				_localctx = new AllOfExpressionContext(_localctx);
				_ctx = _localctx;
				_prevctx = _localctx;
				setState(21);
				match(ALL_OF);
				setState(22);
				expression(8);
				}
				break;
			case 4:
				{
				_localctx = new BracketExpressionContext(_localctx);
				_ctx = _localctx;
				_prevctx = _localctx;
				setState(23);
				match(LPAREN);
				setState(24);
				expression(0);
				setState(25);
				match(RPAREN);
				}
				break;
			case 5:
				{
				_localctx = new BracketNotExpressionContext(_localctx);
				_ctx = _localctx;
				_prevctx = _localctx;
				setState(27);
				match(NOT);
				setState(28);
				match(LPAREN);
				setState(29);
				expression(0);
				setState(30);
				match(RPAREN);
				}
				break;
			case 6:
				{
				_localctx = new NotOneOfExpressionContext(_localctx);
				_ctx = _localctx;
				_prevctx = _localctx;
				setState(32);
				match(NOT);
				setState(33);
				match(ONE_OF);
				setState(34);
				expression(5);
				}
				break;
			case 7:
				{
				_localctx = new NotAllOfExpressionContext(_localctx);
				_ctx = _localctx;
				_prevctx = _localctx;
				setState(35);
				match(NOT);
				setState(36);
				match(ALL_OF);
				setState(37);
				expression(4);
				}
				break;
			case 8:
				{
				_localctx = new NotExpressionContext(_localctx);
				_ctx = _localctx;
				_prevctx = _localctx;
				setState(38);
				match(NOT);
				setState(39);
				match(IDENTIFIER);
				}
				break;
			}
			// Closes the prefix node's token span before the loop may make it a left child.
			_ctx.stop = _input.LT(-1);
			setState(53);
			_errHandler.sync(this);
			// Decision 3 yields 1 to take another binary operator and 2 to stop. An invalid
			// prediction also stops the loop.
			_alt = getInterpreter().adaptivePredict(_input,3,_ctx);
			while ( _alt!=2 && _alt!=org.antlr.v4.runtime.atn.ATN.INVALID_ALT_NUMBER ) {
				if ( _alt==1 ) {
					// Listeners see the finished left operand exit before it is wrapped into a new
					// operator node.
					if ( _parseListeners!=null ) triggerExitRuleEvent();
					_prevctx = _localctx;
					{
					setState(51);
					_errHandler.sync(this);
					switch ( getInterpreter().adaptivePredict(_input,2,_ctx) ) {
					case 1:
						{
						// pushNewRecursionContext makes the tree built so far the first child of
						// the new OperatorExpressionContext, so repeated passes grow the tree to
						// the left.
						_localctx = new OperatorExpressionContext(new ExpressionContext(_parentctx, _parentState));
						pushNewRecursionContext(_localctx, _startState, RULE_expression);
						setState(42);
						// The AND form applies only when precedence 2 is at least the current
						// minimum and the next token is AND. Its right operand is parsed at 3,
						// which stops before any further operator. So "a AND b AND c" becomes ((a
						// AND b) AND c).
						if (!(precpred(_ctx, 2))) throw new FailedPredicateException(this, "precpred(_ctx, 2)");
						setState(43);
						if (!(_input.LA(1) == AND)) throw new FailedPredicateException(this, "_input.LA(1) == AND");
						setState(44);
						operator();
						setState(45);
						expression(3);
						}
						break;
					case 2:
						{
						_localctx = new OperatorExpressionContext(new ExpressionContext(_parentctx, _parentState));
						pushNewRecursionContext(_localctx, _startState, RULE_expression);
						setState(47);
						// The second form, at precedence 1, takes AND or OR through operator(),
						// with its right operand at 2. In "a OR b AND c" the right side, parsed at
						// 2, can still absorb "AND c" through the first form. The result is a OR
						// (b AND c).
						if (!(precpred(_ctx, 1))) throw new FailedPredicateException(this, "precpred(_ctx, 1)");
						setState(48);
						operator();
						setState(49);
						expression(2);
						}
						break;
					}
					} 
				}
				setState(55);
				_errHandler.sync(this);
				_alt = getInterpreter().adaptivePredict(_input,3,_ctx);
			}
			}
		}
		catch (RecognitionException re) {
			// A FailedPredicateException thrown in the loop is also a RecognitionException, so it
			// ends up here.
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			// Restores _ctx to the caller's context and fires the pending exit events for the
			// nested operator contexts.
			unrollRecursionContexts(_parentctx);
		}
		// After the loop this is the outermost operator context, or the prefix context when no
		// operator followed.
		return _localctx;
	}

	public static class OperatorContext extends ParserRuleContext {
		public TerminalNode AND() { return getToken(SigmaParser.AND, 0); }
		public TerminalNode OR() { return getToken(SigmaParser.OR, 0); }
		public OperatorContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_operator; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).enterOperator(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SigmaListener ) ((SigmaListener)listener).exitOperator(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SigmaVisitor ) return ((SigmaVisitor<? extends T>)visitor).visitOperator(this);
			else return visitor.visitChildren(this);
		}
	}

	// Consumes exactly one AND or OR. Any other token goes to recoverInline, which repairs the
	// input or throws an exception that the catch below handles.
	public final OperatorContext operator() throws RecognitionException {
		OperatorContext _localctx = new OperatorContext(_ctx, getState());
		enterRule(_localctx, 6, RULE_operator);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(56);
			_la = _input.LA(1);
			if ( !(_la==AND || _la==OR) ) {
			_errHandler.recoverInline(this);
			}
			else {
				if ( _input.LA(1)==Token.EOF ) matchedEOF = true;
				_errHandler.reportMatch(this);
				consume();
			}
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Called by the simulator during prediction to evaluate predicates. Only rule 2, expression,
	// has any; every other rule's predicates count as true.
	public boolean sempred(RuleContext _localctx, int ruleIndex, int predIndex) {
		switch (ruleIndex) {
		case 2:
			return expression_sempred((ExpressionContext)_localctx, predIndex);
		}
		return true;
	}
	// Predicate indices 0 to 2 map to the three checks in expression's loop, in the order they
	// appear there: the AND form's precedence, its AND lookahead, then the second form's
	// precedence.
	private boolean expression_sempred(ExpressionContext _localctx, int predIndex) {
		switch (predIndex) {
		case 0:
			return precpred(_ctx, 2);
		case 1:
			return _input.LA(1) == AND;
		case 2:
			return precpred(_ctx, 1);
		}
		return true;
	}

	// Serialized form of the parser's ATN, read only by ATNDeserializer below.
	public static final String _serializedATN =
		"\3\u608b\ua72a\u8133\ub9ed\u417c\u3be7\u7786\u5964\3\20=\4\2\t\2\4\3\t"+
		"\3\4\4\t\4\4\5\t\5\3\2\3\2\3\2\5\2\16\n\2\3\3\3\3\3\3\3\3\3\4\3\4\3\4"+
		"\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3"+
		"\4\3\4\3\4\5\4+\n\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\7\4\66\n\4\f\4"+
		"\16\49\13\4\3\5\3\5\3\5\2\3\6\6\2\4\6\b\2\3\3\2\7\b\2B\2\n\3\2\2\2\4\17"+
		"\3\2\2\2\6*\3\2\2\2\b:\3\2\2\2\n\r\5\6\4\2\13\f\7\3\2\2\f\16\5\4\3\2\r"+
		"\13\3\2\2\2\r\16\3\2\2\2\16\3\3\2\2\2\17\20\7\f\2\2\20\21\7\6\2\2\21\22"+
		"\7\r\2\2\22\5\3\2\2\2\23\24\b\4\1\2\24+\7\16\2\2\25\26\7\n\2\2\26+\5\6"+
		"\4\13\27\30\7\13\2\2\30+\5\6\4\n\31\32\7\4\2\2\32\33\5\6\4\2\33\34\7\5"+
		"\2\2\34+\3\2\2\2\35\36\7\t\2\2\36\37\7\4\2\2\37 \5\6\4\2 !\7\5\2\2!+\3"+
		"\2\2\2\"#\7\t\2\2#$\7\n\2\2$+\5\6\4\7%&\7\t\2\2&\'\7\13\2\2\'+\5\6\4\6"+
		"()\7\t\2\2)+\7\16\2\2*\23\3\2\2\2*\25\3\2\2\2*\27\3\2\2\2*\31\3\2\2\2"+
		"*\35\3\2\2\2*\"\3\2\2\2*%\3\2\2\2*(\3\2\2\2+\67\3\2\2\2,-\f\4\2\2-.\6"+
		"\4\3\2./\5\b\5\2/\60\5\6\4\5\60\66\3\2\2\2\61\62\f\3\2\2\62\63\5\b\5\2"+
		"\63\64\5\6\4\4\64\66\3\2\2\2\65,\3\2\2\2\65\61\3\2\2\2\669\3\2\2\2\67"+
		"\65\3\2\2\2\678\3\2\2\28\7\3\2\2\29\67\3\2\2\2:;\t\2\2\2;\t\3\2\2\2\6"+
		"\r*\65\67";
	// Deserialized once per class load and shared by every instance.
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		// Must follow the _ATN initializer, because static initializers run in textual order.
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}
