/*
 * Builds a parse tree from the lexer's tokens for a boolean search language. orExpression splits
 * on OR, andExpression joins notExpression items with an optional AND, and notExpression takes any
 * number of leading NOTs. primary is a parenthesized orExpression, a field comparison, a field
 * compared with a parenthesized value list, or a bare term. Each rule method pushes its context
 * with enterRule, matches tokens or calls lower rules, and pops with exitRule in finally, so _ctx
 * stays balanced even after errors. Errors go through _errHandler, which reports to the attached
 * error listeners and resynchronizes; the contexts later fire SearchQueryListener callbacks when a
 * ParseTreeWalker visits them.
 */
package com.calvodex.ads.fw.common.antlr.searchquery.auto;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.misc.*;
import org.antlr.v4.runtime.tree.*;
import java.util.List;
import java.util.Iterator;
import java.util.ArrayList;

@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast"})
public class SearchQueryParser extends Parser {
	static { RuntimeMetaData.checkVersion("4.9.3", RuntimeMetaData.VERSION); }

	// Shared by all parser instances, with one DFA per decision of _ATN, built in the static block
	// at the end. adaptivePredict in primary and condition caches what it learns here, so later
	// parses of similar input predict faster.
	protected static final DFA[] _decisionToDFA;
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	// These must match SearchQueryLexer's numbers exactly, because the parser compares the token
	// types the lexer emits against them. All values stay below 64, which the long bit-set tests
	// in the rule methods rely on.
	public static final int
		LPAREN=1, RPAREN=2, NEQ=3, GE=4, LE=5, EQ=6, GT=7, LT=8, AND=9, OR=10, 
		NOT=11, CONTAINS=12, NOT_CONTAINS=13, QUOTED=14, WORD=15, WS=16;
	// Each value is the index of the rule's name in ruleNames. It is what the matching context's
	// getRuleIndex returns and what each rule method passes to enterRule.
	public static final int
		RULE_query = 0, RULE_orExpression = 1, RULE_andExpression = 2, RULE_notExpression = 3, 
		RULE_primary = 4, RULE_condition = 5, RULE_field = 6, RULE_comparator = 7, 
		RULE_value = 8, RULE_quotedValue = 9, RULE_unQuotedValue = 10, RULE_listValue = 11, 
		RULE_term = 12;
	private static String[] makeRuleNames() {
		return new String[] {
			"query", "orExpression", "andExpression", "notExpression", "primary", 
			"condition", "field", "comparator", "value", "quotedValue", "unQuotedValue", 
			"listValue", "term"
		};
	}
	// getRuleNames returns this array, which error messages and tree printing such as toStringTree
	// use to name a context by its getRuleIndex.
	public static final String[] ruleNames = makeRuleNames();

	private static String[] makeLiteralNames() {
		return new String[] {
			null, "'('", "')'", "'!='", "'>='", "'<='", "'='", "'>'", "'<'"
		};
	}
	private static final String[] _LITERAL_NAMES = makeLiteralNames();
	private static String[] makeSymbolicNames() {
		return new String[] {
			null, "LPAREN", "RPAREN", "NEQ", "GE", "LE", "EQ", "GT", "LT", "AND", 
			"OR", "NOT", "CONTAINS", "NOT_CONTAINS", "QUOTED", "WORD", "WS"
		};
	}
	private static final String[] _SYMBOLIC_NAMES = makeSymbolicNames();
	// The error strategy uses this to name expected and offending tokens in messages, for example
	// "'('" for LPAREN and "WORD" for type 15.
	public static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

	/**
	 * @deprecated Use {@link #VOCABULARY} instead.
	 */
	@Deprecated
	public static final String[] tokenNames;
	static {
		// Same fallback as in the lexer: type 14 has no literal and becomes "QUOTED", while type 6
		// becomes "'='".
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
	public String getGrammarFileName() { return "SearchQuery.g4"; }

	@Override
	public String[] getRuleNames() { return ruleNames; }

	@Override
	public String getSerializedATN() { return _serializedATN; }

	@Override
	public ATN getATN() { return _ATN; }

	// The inherited parser keeps a console error listener unless the caller removes it. Adding a
	// SyntaxErrorListener lets callers collect the messages as text instead.
	public SearchQueryParser(TokenStream input) {
		super(input);
		_interp = new ParserATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	// Root of the tree. orExpression() returns null when the first token cannot begin an
	// expression, as for input holding only EOF, and EOF() returns the end-of-input node.
	public static class QueryContext extends ParserRuleContext {
		public TerminalNode EOF() { return getToken(SearchQueryParser.EOF, 0); }
		public OrExpressionContext orExpression() {
			return getRuleContext(OrExpressionContext.class,0);
		}
		public QueryContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_query; }
		/**
		 * A ParseTreeWalker calls this on the way down and exitRule on the way up. Listeners that
		 * do not implement SearchQueryListener are skipped here, so they only receive the walker's
		 * generic callbacks.
		 */
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterQuery(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitQuery(this);
		}
	}

	// Entry point that parses the whole token stream and returns the root. With the default error
	// strategy, a malformed input leaves recorded exceptions on the contexts rather than throwing.
	public final QueryContext query() throws RecognitionException {
		QueryContext _localctx = new QueryContext(_ctx, getState());
		enterRule(_localctx, 0, RULE_query);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(27);
			_errHandler.sync(this);
			_la = _input.LA(1);
			// Bit-set membership test: a type above 63 would shift out of a long, so _la & ~0x3f
			// must be zero first. For WORD (15) it is, and bit 15 of the mask is set, so
			// orExpression is parsed. EOF (-1) fails the first test, so the optional part is
			// skipped.
			if ((((_la) & ~0x3f) == 0 && ((1L << _la) & ((1L << LPAREN) | (1L << NOT) | (1L << QUOTED) | (1L << WORD))) != 0)) {
				{
				setState(26);
				orExpression();
				}
			}

			// Requiring EOF makes leftover tokens an error instead of silently ignoring them. For
			// "a )", orExpression stops before ')' and this match reports it.
			setState(29);
			match(EOF);
			}
		}
		catch (RecognitionException re) {
			// Keeps the exception on the context for code that walks the tree, sends it to the
			// error listeners, then skips tokens until one that can follow this rule, so parsing
			// goes on.
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			// Runs on every path and pops this context, so _ctx points back at the caller's
			// context.
			exitRule();
		}
		return _localctx;
	}

	// Holds the operands in source order as a flat list, not nested pairs. "a OR b OR c" yields
	// three andExpression children and two OR nodes. andExpression(i) and OR(i) return null for an
	// index past the end.
	public static class OrExpressionContext extends ParserRuleContext {
		public List<AndExpressionContext> andExpression() {
			return getRuleContexts(AndExpressionContext.class);
		}
		public AndExpressionContext andExpression(int i) {
			return getRuleContext(AndExpressionContext.class,i);
		}
		public List<TerminalNode> OR() { return getTokens(SearchQueryParser.OR); }
		public TerminalNode OR(int i) {
			return getToken(SearchQueryParser.OR, i);
		}
		public OrExpressionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_orExpression; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterOrExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitOrExpression(this);
		}
	}

	// Parses one andExpression, then keeps taking OR plus another andExpression while the next
	// token is OR. OR therefore binds loosest, so "a b OR c" groups as (a b) OR c.
	public final OrExpressionContext orExpression() throws RecognitionException {
		OrExpressionContext _localctx = new OrExpressionContext(_ctx, getState());
		enterRule(_localctx, 2, RULE_orExpression);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(31);
			andExpression();
			setState(36);
			_errHandler.sync(this);
			_la = _input.LA(1);
			while (_la==OR) {
				{
				{
				setState(32);
				match(OR);
				setState(33);
				andExpression();
				}
				}
				// Setting the state and calling sync before each re-check lets the error strategy
				// resynchronize at the loop boundary when an unexpected token appears.
				setState(38);
				_errHandler.sync(this);
				_la = _input.LA(1);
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

	// AND is optional between operands, so AND() can hold fewer nodes than notExpression() minus
	// one. "a AND b c" gives three notExpression children and one AND node, so operands cannot be
	// paired with AND nodes by index.
	public static class AndExpressionContext extends ParserRuleContext {
		public List<NotExpressionContext> notExpression() {
			return getRuleContexts(NotExpressionContext.class);
		}
		public NotExpressionContext notExpression(int i) {
			return getRuleContext(NotExpressionContext.class,i);
		}
		public List<TerminalNode> AND() { return getTokens(SearchQueryParser.AND); }
		public TerminalNode AND(int i) {
			return getToken(SearchQueryParser.AND, i);
		}
		public AndExpressionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_andExpression; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterAndExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitAndExpression(this);
		}
	}

	public final AndExpressionContext andExpression() throws RecognitionException {
		AndExpressionContext _localctx = new AndExpressionContext(_ctx, getState());
		enterRule(_localctx, 4, RULE_andExpression);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(39);
			notExpression();
			setState(46);
			_errHandler.sync(this);
			_la = _input.LA(1);
			// The loop goes on for any token that can start another operand, or for an explicit
			// AND. OR, RPAREN and EOF are not in the mask; any of them ends the AND chain and
			// hands control back to orExpression or primary.
			while ((((_la) & ~0x3f) == 0 && ((1L << _la) & ((1L << LPAREN) | (1L << AND) | (1L << NOT) | (1L << QUOTED) | (1L << WORD))) != 0)) {
				{
				{
				setState(41);
				_errHandler.sync(this);
				_la = _input.LA(1);
				// The AND token is consumed only if present; otherwise the next operand is parsed
				// at once. Adjacent operands thus land in the same andExpression as if AND had
				// been written.
				if (_la==AND) {
					{
					setState(40);
					match(AND);
					}
				}

				setState(43);
				notExpression();
				}
				}
				setState(48);
				_errHandler.sync(this);
				_la = _input.LA(1);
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

	// On a successful parse exactly one shape is present: NOT() with a nested notExpression(), or
	// primary() alone. The unused accessors return null.
	public static class NotExpressionContext extends ParserRuleContext {
		public TerminalNode NOT() { return getToken(SearchQueryParser.NOT, 0); }
		public NotExpressionContext notExpression() {
			return getRuleContext(NotExpressionContext.class,0);
		}
		public PrimaryContext primary() {
			return getRuleContext(PrimaryContext.class,0);
		}
		public NotExpressionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_notExpression; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterNotExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitNotExpression(this);
		}
	}

	public final NotExpressionContext notExpression() throws RecognitionException {
		NotExpressionContext _localctx = new NotExpressionContext(_ctx, getState());
		enterRule(_localctx, 6, RULE_notExpression);
		try {
			setState(52);
			_errHandler.sync(this);
			// One token of lookahead decides. NOT recurses, so "NOT NOT a" yields two nested
			// contexts, and any other token that can start an operand goes to primary.
			switch (_input.LA(1)) {
			case NOT:
				enterOuterAlt(_localctx, 1);
				{
				setState(49);
				match(NOT);
				setState(50);
				notExpression();
				}
				break;
			case LPAREN:
			case QUOTED:
			case WORD:
				enterOuterAlt(_localctx, 2);
				{
				setState(51);
				primary();
				}
				break;
			// Any other token, for instance ')' or a comparator, starts no alternative here. The
			// exception is caught below and reported through the error strategy.
			default:
				throw new NoViableAltException(this);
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

	// Exactly one of three forms is filled: LPAREN, orExpression and RPAREN for a group, condition
	// for a field test, or term for a bare word or quoted string.
	public static class PrimaryContext extends ParserRuleContext {
		public TerminalNode LPAREN() { return getToken(SearchQueryParser.LPAREN, 0); }
		public OrExpressionContext orExpression() {
			return getRuleContext(OrExpressionContext.class,0);
		}
		public TerminalNode RPAREN() { return getToken(SearchQueryParser.RPAREN, 0); }
		public ConditionContext condition() {
			return getRuleContext(ConditionContext.class,0);
		}
		public TermContext term() {
			return getRuleContext(TermContext.class,0);
		}
		public PrimaryContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_primary; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterPrimary(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitPrimary(this);
		}
	}

	public final PrimaryContext primary() throws RecognitionException {
		PrimaryContext _localctx = new PrimaryContext(_ctx, getState());
		enterRule(_localctx, 8, RULE_primary);
		try {
			setState(60);
			_errHandler.sync(this);
			// A single token cannot choose here, because condition and term can both begin with
			// WORD. adaptivePredict reads ahead as far as needed, so "name = bob" goes to
			// alternative 2 and "bob alice" to 3. It returns the alternative number, or throws
			// NoViableAltException when none fits.
			switch ( getInterpreter().adaptivePredict(_input,5,_ctx) ) {
			case 1:
				enterOuterAlt(_localctx, 1);
				{
				setState(54);
				match(LPAREN);
				setState(55);
				// The nested orExpression restarts precedence at the loosest level, so parentheses
				// can group an OR inside an AND chain.
				orExpression();
				setState(56);
				match(RPAREN);
				}
				break;
			case 2:
				enterOuterAlt(_localctx, 2);
				{
				setState(58);
				condition();
				}
				break;
			case 3:
				enterOuterAlt(_localctx, 3);
				{
				setState(59);
				term();
				}
				break;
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

	// Two shapes: field, comparator and value; or field, EQ or NEQ, and a parenthesized list. In
	// the first shape the operator sits inside comparator(), so EQ() and NEQ() here return null.
	// value() is null in the list shape, and listValue() is empty in the first.
	public static class ConditionContext extends ParserRuleContext {
		public FieldContext field() {
			return getRuleContext(FieldContext.class,0);
		}
		public ComparatorContext comparator() {
			return getRuleContext(ComparatorContext.class,0);
		}
		public ValueContext value() {
			return getRuleContext(ValueContext.class,0);
		}
		public TerminalNode LPAREN() { return getToken(SearchQueryParser.LPAREN, 0); }
		public TerminalNode RPAREN() { return getToken(SearchQueryParser.RPAREN, 0); }
		public TerminalNode EQ() { return getToken(SearchQueryParser.EQ, 0); }
		public TerminalNode NEQ() { return getToken(SearchQueryParser.NEQ, 0); }
		public List<ListValueContext> listValue() {
			return getRuleContexts(ListValueContext.class);
		}
		public ListValueContext listValue(int i) {
			return getRuleContext(ListValueContext.class,i);
		}
		public ConditionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_condition; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterCondition(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitCondition(this);
		}
	}

	public final ConditionContext condition() throws RecognitionException {
		ConditionContext _localctx = new ConditionContext(_ctx, getState());
		enterRule(_localctx, 10, RULE_condition);
		int _la;
		try {
			setState(77);
			_errHandler.sync(this);
			// Both shapes start with field and may go on with EQ or NEQ, so the choice depends on
			// whether '(' follows. "dept = sales" is alternative 1, and "dept = (sales hr)" is
			// alternative 2.
			switch ( getInterpreter().adaptivePredict(_input,7,_ctx) ) {
			case 1:
				enterOuterAlt(_localctx, 1);
				{
				setState(62);
				field();
				setState(63);
				comparator();
				setState(64);
				value();
				}
				break;
			case 2:
				enterOuterAlt(_localctx, 2);
				{
				setState(66);
				field();
				setState(67);
				_la = _input.LA(1);
				// recoverInline tries to delete or insert a single token to continue, and throws
				// InputMismatchException when neither works. On a match, the operator token is
				// consumed and reported to the strategy, which ends its error-recovery mode.
				if ( !(_la==NEQ || _la==EQ) ) {
				_errHandler.recoverInline(this);
				}
				else {
					if ( _input.LA(1)==Token.EOF ) matchedEOF = true;
					_errHandler.reportMatch(this);
					consume();
				}
				setState(68);
				match(LPAREN);
				setState(72);
				_errHandler.sync(this);
				_la = _input.LA(1);
				// Takes zero or more items until ')'. OR counts as an item here rather than an
				// operator, so "dept = (sales OR hr)" yields three listValue children, and "dept =
				// ()" yields none.
				while ((((_la) & ~0x3f) == 0 && ((1L << _la) & ((1L << OR) | (1L << QUOTED) | (1L << WORD))) != 0)) {
					{
					{
					setState(69);
					listValue();
					}
					}
					setState(74);
					_errHandler.sync(this);
					_la = _input.LA(1);
				}
				setState(75);
				// A missing ')' is reported here. A NOT, AND or '(' inside the list also stops the
				// loop and is reported here, since none of them is an item.
				match(RPAREN);
				}
				break;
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

	// A field is a single WORD token.
	public static class FieldContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SearchQueryParser.WORD, 0); }
		public FieldContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_field; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterField(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitField(this);
		}
	}

	public final FieldContext field() throws RecognitionException {
		FieldContext _localctx = new FieldContext(_ctx, getState());
		enterRule(_localctx, 12, RULE_field);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(79);
			// When the token is not WORD, match goes through recoverInline, which may insert or
			// delete one token to recover.
			match(WORD);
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

	// For the two-token negated form, both NOT() and CONTAINS() are filled. For the single
	// NOT_CONTAINS token only NOT_CONTAINS() is, so code that reads the operator must check both
	// forms.
	public static class ComparatorContext extends ParserRuleContext {
		public TerminalNode EQ() { return getToken(SearchQueryParser.EQ, 0); }
		public TerminalNode NEQ() { return getToken(SearchQueryParser.NEQ, 0); }
		public TerminalNode GT() { return getToken(SearchQueryParser.GT, 0); }
		public TerminalNode GE() { return getToken(SearchQueryParser.GE, 0); }
		public TerminalNode LT() { return getToken(SearchQueryParser.LT, 0); }
		public TerminalNode LE() { return getToken(SearchQueryParser.LE, 0); }
		public TerminalNode CONTAINS() { return getToken(SearchQueryParser.CONTAINS, 0); }
		public TerminalNode NOT() { return getToken(SearchQueryParser.NOT, 0); }
		public TerminalNode NOT_CONTAINS() { return getToken(SearchQueryParser.NOT_CONTAINS, 0); }
		public ComparatorContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_comparator; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterComparator(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitComparator(this);
		}
	}

	public final ComparatorContext comparator() throws RecognitionException {
		ComparatorContext _localctx = new ComparatorContext(_ctx, getState());
		enterRule(_localctx, 14, RULE_comparator);
		try {
			setState(91);
			_errHandler.sync(this);
			// Each alternative starts with a different token, so one token of lookahead picks it
			// without adaptivePredict.
			switch (_input.LA(1)) {
			case EQ:
				enterOuterAlt(_localctx, 1);
				{
				setState(81);
				match(EQ);
				}
				break;
			case NEQ:
				enterOuterAlt(_localctx, 2);
				{
				setState(82);
				match(NEQ);
				}
				break;
			case GT:
				enterOuterAlt(_localctx, 3);
				{
				setState(83);
				match(GT);
				}
				break;
			case GE:
				enterOuterAlt(_localctx, 4);
				{
				setState(84);
				match(GE);
				}
				break;
			case LT:
				enterOuterAlt(_localctx, 5);
				{
				setState(85);
				match(LT);
				}
				break;
			case LE:
				enterOuterAlt(_localctx, 6);
				{
				setState(86);
				match(LE);
				}
				break;
			case CONTAINS:
				enterOuterAlt(_localctx, 7);
				{
				setState(87);
				match(CONTAINS);
				}
				break;
			// NOT is consumed first and CONTAINS must follow. If NOT is followed by anything else,
			// match(CONTAINS) reports the error.
			case NOT:
				enterOuterAlt(_localctx, 8);
				{
				setState(88);
				match(NOT);
				setState(89);
				match(CONTAINS);
				}
				break;
			case NOT_CONTAINS:
				enterOuterAlt(_localctx, 9);
				{
				setState(90);
				match(NOT_CONTAINS);
				}
				break;
			// Reached with a token that starts no alternative. The exception is caught and
			// reported below.
			default:
				throw new NoViableAltException(this);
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

	// After a successful parse, exactly one of quotedValue() and unQuotedValue() is non-null,
	// matching the QUOTED or WORD token that was seen.
	public static class ValueContext extends ParserRuleContext {
		public QuotedValueContext quotedValue() {
			return getRuleContext(QuotedValueContext.class,0);
		}
		public UnQuotedValueContext unQuotedValue() {
			return getRuleContext(UnQuotedValueContext.class,0);
		}
		public ValueContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_value; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterValue(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitValue(this);
		}
	}

	public final ValueContext value() throws RecognitionException {
		ValueContext _localctx = new ValueContext(_ctx, getState());
		enterRule(_localctx, 16, RULE_value);
		try {
			setState(95);
			_errHandler.sync(this);
			switch (_input.LA(1)) {
			case QUOTED:
				enterOuterAlt(_localctx, 1);
				{
				setState(93);
				quotedValue();
				}
				break;
			case WORD:
				enterOuterAlt(_localctx, 2);
				{
				setState(94);
				unQuotedValue();
				}
				break;
			default:
				throw new NoViableAltException(this);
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

	public static class QuotedValueContext extends ParserRuleContext {
		public TerminalNode QUOTED() { return getToken(SearchQueryParser.QUOTED, 0); }
		public QuotedValueContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_quotedValue; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterQuotedValue(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitQuotedValue(this);
		}
	}

	// Wraps a single QUOTED token. Its text is passed on as the lexer produced it, with no
	// unquoting done here.
	public final QuotedValueContext quotedValue() throws RecognitionException {
		QuotedValueContext _localctx = new QuotedValueContext(_ctx, getState());
		enterRule(_localctx, 18, RULE_quotedValue);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(97);
			match(QUOTED);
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

	public static class UnQuotedValueContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SearchQueryParser.WORD, 0); }
		public UnQuotedValueContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_unQuotedValue; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterUnQuotedValue(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitUnQuotedValue(this);
		}
	}

	// Wraps a single WORD token, as field does.
	public final UnQuotedValueContext unQuotedValue() throws RecognitionException {
		UnQuotedValueContext _localctx = new UnQuotedValueContext(_ctx, getState());
		enterRule(_localctx, 20, RULE_unQuotedValue);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(99);
			match(WORD);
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

	// Holds one token, read through whichever of WORD(), QUOTED() or OR() is non-null; the other
	// two return null.
	public static class ListValueContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SearchQueryParser.WORD, 0); }
		public TerminalNode QUOTED() { return getToken(SearchQueryParser.QUOTED, 0); }
		public TerminalNode OR() { return getToken(SearchQueryParser.OR, 0); }
		public ListValueContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_listValue; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterListValue(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitListValue(this);
		}
	}

	public final ListValueContext listValue() throws RecognitionException {
		ListValueContext _localctx = new ListValueContext(_ctx, getState());
		enterRule(_localctx, 22, RULE_listValue);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(101);
			_la = _input.LA(1);
			// Accepts OR, QUOTED or WORD as one item. Any other token goes to recoverInline, which
			// either repairs it with a single-token change or throws.
			if ( !((((_la) & ~0x3f) == 0 && ((1L << _la) & ((1L << OR) | (1L << QUOTED) | (1L << WORD))) != 0)) ) {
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

	// A bare search term: one WORD or QUOTED token, read through whichever accessor is non-null.
	public static class TermContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SearchQueryParser.WORD, 0); }
		public TerminalNode QUOTED() { return getToken(SearchQueryParser.QUOTED, 0); }
		public TermContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_term; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterTerm(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitTerm(this);
		}
	}

	public final TermContext term() throws RecognitionException {
		TermContext _localctx = new TermContext(_ctx, getState());
		enterRule(_localctx, 24, RULE_term);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(103);
			_la = _input.LA(1);
			// Same set-match pattern as listValue, but without OR, since outside a list OR is the
			// operator handled in orExpression.
			if ( !(_la==QUOTED || _la==WORD) ) {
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

	// Serialized automaton for the grammar's states and transitions. It must stay consistent with
	// the rule methods above, whose setState numbers and adaptivePredict decision numbers refer
	// into it.
	public static final String _serializedATN =
		"\3\u608b\ua72a\u8133\ub9ed\u417c\u3be7\u7786\u5964\3\22l\4\2\t\2\4\3\t"+
		"\3\4\4\t\4\4\5\t\5\4\6\t\6\4\7\t\7\4\b\t\b\4\t\t\t\4\n\t\n\4\13\t\13\4"+
		"\f\t\f\4\r\t\r\4\16\t\16\3\2\5\2\36\n\2\3\2\3\2\3\3\3\3\3\3\7\3%\n\3\f"+
		"\3\16\3(\13\3\3\4\3\4\5\4,\n\4\3\4\7\4/\n\4\f\4\16\4\62\13\4\3\5\3\5\3"+
		"\5\5\5\67\n\5\3\6\3\6\3\6\3\6\3\6\3\6\5\6?\n\6\3\7\3\7\3\7\3\7\3\7\3\7"+
		"\3\7\3\7\7\7I\n\7\f\7\16\7L\13\7\3\7\3\7\5\7P\n\7\3\b\3\b\3\t\3\t\3\t"+
		"\3\t\3\t\3\t\3\t\3\t\3\t\3\t\5\t^\n\t\3\n\3\n\5\nb\n\n\3\13\3\13\3\f\3"+
		"\f\3\r\3\r\3\16\3\16\3\16\2\2\17\2\4\6\b\n\f\16\20\22\24\26\30\32\2\5"+
		"\4\2\5\5\b\b\4\2\f\f\20\21\3\2\20\21\2p\2\35\3\2\2\2\4!\3\2\2\2\6)\3\2"+
		"\2\2\b\66\3\2\2\2\n>\3\2\2\2\fO\3\2\2\2\16Q\3\2\2\2\20]\3\2\2\2\22a\3"+
		"\2\2\2\24c\3\2\2\2\26e\3\2\2\2\30g\3\2\2\2\32i\3\2\2\2\34\36\5\4\3\2\35"+
		"\34\3\2\2\2\35\36\3\2\2\2\36\37\3\2\2\2\37 \7\2\2\3 \3\3\2\2\2!&\5\6\4"+
		"\2\"#\7\f\2\2#%\5\6\4\2$\"\3\2\2\2%(\3\2\2\2&$\3\2\2\2&\'\3\2\2\2\'\5"+
		"\3\2\2\2(&\3\2\2\2)\60\5\b\5\2*,\7\13\2\2+*\3\2\2\2+,\3\2\2\2,-\3\2\2"+
		"\2-/\5\b\5\2.+\3\2\2\2/\62\3\2\2\2\60.\3\2\2\2\60\61\3\2\2\2\61\7\3\2"+
		"\2\2\62\60\3\2\2\2\63\64\7\r\2\2\64\67\5\b\5\2\65\67\5\n\6\2\66\63\3\2"+
		"\2\2\66\65\3\2\2\2\67\t\3\2\2\289\7\3\2\29:\5\4\3\2:;\7\4\2\2;?\3\2\2"+
		"\2<?\5\f\7\2=?\5\32\16\2>8\3\2\2\2><\3\2\2\2>=\3\2\2\2?\13\3\2\2\2@A\5"+
		"\16\b\2AB\5\20\t\2BC\5\22\n\2CP\3\2\2\2DE\5\16\b\2EF\t\2\2\2FJ\7\3\2\2"+
		"GI\5\30\r\2HG\3\2\2\2IL\3\2\2\2JH\3\2\2\2JK\3\2\2\2KM\3\2\2\2LJ\3\2\2"+
		"\2MN\7\4\2\2NP\3\2\2\2O@\3\2\2\2OD\3\2\2\2P\r\3\2\2\2QR\7\21\2\2R\17\3"+
		"\2\2\2S^\7\b\2\2T^\7\5\2\2U^\7\t\2\2V^\7\6\2\2W^\7\n\2\2X^\7\7\2\2Y^\7"+
		"\16\2\2Z[\7\r\2\2[^\7\16\2\2\\^\7\17\2\2]S\3\2\2\2]T\3\2\2\2]U\3\2\2\2"+
		"]V\3\2\2\2]W\3\2\2\2]X\3\2\2\2]Y\3\2\2\2]Z\3\2\2\2]\\\3\2\2\2^\21\3\2"+
		"\2\2_b\5\24\13\2`b\5\26\f\2a_\3\2\2\2a`\3\2\2\2b\23\3\2\2\2cd\7\20\2\2"+
		"d\25\3\2\2\2ef\7\21\2\2f\27\3\2\2\2gh\t\3\2\2h\31\3\2\2\2ij\t\4\2\2j\33"+
		"\3\2\2\2\f\35&+\60\66>JO]a";
	// Deserialized once during class initialization, before the static block below reads its
	// decision count.
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		// One empty DFA per decision. adaptivePredict fills them lazily as inputs are parsed, and
		// every parser instance shares them.
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}
