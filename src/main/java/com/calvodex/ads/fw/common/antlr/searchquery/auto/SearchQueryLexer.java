/*
 * Splits search-query text into tokens of sixteen types, from parentheses and comparison operators
 * to QUOTED, WORD and WS. Matching is driven by an automaton rebuilt once per class load from
 * _serializedATN into _ATN. Every instance shares _ATN, the per-decision DFA array and the
 * prediction cache, while a LexerATNSimulator made per instance walks the CharStream. WORD has the
 * one semantic predicate, checked through sempred. The token numbers and names here must agree
 * with SearchQueryParser, which declares the same constants and consumes these tokens.
 */
package com.calvodex.ads.fw.common.antlr.searchquery.auto;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.misc.*;

@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast"})
public class SearchQueryLexer extends Lexer {
	static { RuntimeMetaData.checkVersion("4.9.3", RuntimeMetaData.VERSION); }

	// One DFA per ATN decision, filled in the static block at the end of the class. Because the
	// array is static, states learned while lexing one input speed up every later lexer.
	protected static final DFA[] _decisionToDFA;
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	// Token types. Index i of _LITERAL_NAMES and _SYMBOLIC_NAMES describes type i, and
	// SearchQueryParser must use the same numbers for each type.
	public static final int
		LPAREN=1, RPAREN=2, NEQ=3, GE=4, LE=5, EQ=6, GT=7, LT=8, AND=9, OR=10, 
		NOT=11, CONTAINS=12, NOT_CONTAINS=13, QUOTED=14, WORD=15, WS=16;
	public static String[] channelNames = {
		"DEFAULT_TOKEN_CHANNEL", "HIDDEN"
	};

	public static String[] modeNames = {
		"DEFAULT_MODE"
	};

	private static String[] makeRuleNames() {
		return new String[] {
			"LPAREN", "RPAREN", "NEQ", "GE", "LE", "EQ", "GT", "LT", "AND", "OR", 
			"NOT", "CONTAINS", "NOT_CONTAINS", "QUOTED", "WORD", "WS"
		};
	}
	public static final String[] ruleNames = makeRuleNames();

	private static String[] makeLiteralNames() {
		return new String[] {
			null, "'('", "')'", "'!='", "'>='", "'<='", "'='", "'>'", "'<'"
		};
	}
	// Only types 1 to 8 have a literal spelling. Index 0 and types 9 to 16 have none, so the
	// vocabulary gives null as their literal name.
	private static final String[] _LITERAL_NAMES = makeLiteralNames();
	private static String[] makeSymbolicNames() {
		return new String[] {
			null, "LPAREN", "RPAREN", "NEQ", "GE", "LE", "EQ", "GT", "LT", "AND", 
			"OR", "NOT", "CONTAINS", "NOT_CONTAINS", "QUOTED", "WORD", "WS"
		};
	}
	private static final String[] _SYMBOLIC_NAMES = makeSymbolicNames();
	// Gives error messages and token dumps a readable name for each type number, taken from the
	// two arrays above.
	public static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

	/**
	 * @deprecated Use {@link #VOCABULARY} instead.
	 */
	@Deprecated
	public static final String[] tokenNames;
	static {
		// Each name prefers the literal, then the symbolic name, then "<INVALID>". Type 1 gives
		// "'('", type 9 has no literal and gives "AND", and type 0 has neither and gives
		// "<INVALID>".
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


	public SearchQueryLexer(CharStream input) {
		super(input);
		// The simulator is created per instance but reads the shared static _ATN, DFA array and
		// cache, so creating many lexers does not deserialize the ATN again.
		_interp = new LexerATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	@Override
	public String getGrammarFileName() { return "SearchQuery.g4"; }

	@Override
	public String[] getRuleNames() { return ruleNames; }

	@Override
	public String getSerializedATN() { return _serializedATN; }

	@Override
	public String[] getChannelNames() { return channelNames; }

	@Override
	public String[] getModeNames() { return modeNames; }

	@Override
	public ATN getATN() { return _ATN; }

	// The simulator calls this when it reaches a predicate. Rule index 14 is WORD in ruleNames,
	// and any other rule is treated as having no predicate and passes.
	@Override
	public boolean sempred(RuleContext _localctx, int ruleIndex, int predIndex) {
		switch (ruleIndex) {
		case 14:
			return WORD_sempred((RuleContext)_localctx, predIndex);
		}
		return true;
	}
	private boolean WORD_sempred(RuleContext _localctx, int predIndex) {
		switch (predIndex) {
		case 0:
			// LA(1) is the character not yet consumed. The predicate fails when that character is
			// '=', so the WORD path that checks it cannot continue at that point.
			return _input.LA(1) != '=';
		}
		return true;
	}

	public static final String _serializedATN =
		"\3\u608b\ua72a\u8133\ub9ed\u417c\u3be7\u7786\u5964\2\22m\b\1\4\2\t\2\4"+
		"\3\t\3\4\4\t\4\4\5\t\5\4\6\t\6\4\7\t\7\4\b\t\b\4\t\t\t\4\n\t\n\4\13\t"+
		"\13\4\f\t\f\4\r\t\r\4\16\t\16\4\17\t\17\4\20\t\20\4\21\t\21\3\2\3\2\3"+
		"\3\3\3\3\4\3\4\3\4\3\5\3\5\3\5\3\6\3\6\3\6\3\7\3\7\3\b\3\b\3\t\3\t\3\n"+
		"\3\n\3\n\3\n\3\13\3\13\3\13\3\f\3\f\3\f\3\f\3\r\3\r\3\r\3\r\3\r\3\r\3"+
		"\r\3\r\3\r\3\16\3\16\3\16\3\16\3\16\3\16\3\16\3\16\3\16\3\16\3\17\3\17"+
		"\3\17\3\17\7\17Y\n\17\f\17\16\17\\\13\17\3\17\3\17\3\20\3\20\3\20\6\20"+
		"c\n\20\r\20\16\20d\3\21\6\21h\n\21\r\21\16\21i\3\21\3\21\2\2\22\3\3\5"+
		"\4\7\5\t\6\13\7\r\b\17\t\21\n\23\13\25\f\27\r\31\16\33\17\35\20\37\21"+
		"!\22\3\2\16\4\2CCcc\4\2PPpp\4\2FFff\4\2QQqq\4\2TTtt\4\2VVvv\4\2EEee\4"+
		"\2KKkk\4\2UUuu\4\2$$^^\7\2\13\f\16\17\"$*+>@\5\2\13\f\16\17\"\"\2q\2\3"+
		"\3\2\2\2\2\5\3\2\2\2\2\7\3\2\2\2\2\t\3\2\2\2\2\13\3\2\2\2\2\r\3\2\2\2"+
		"\2\17\3\2\2\2\2\21\3\2\2\2\2\23\3\2\2\2\2\25\3\2\2\2\2\27\3\2\2\2\2\31"+
		"\3\2\2\2\2\33\3\2\2\2\2\35\3\2\2\2\2\37\3\2\2\2\2!\3\2\2\2\3#\3\2\2\2"+
		"\5%\3\2\2\2\7\'\3\2\2\2\t*\3\2\2\2\13-\3\2\2\2\r\60\3\2\2\2\17\62\3\2"+
		"\2\2\21\64\3\2\2\2\23\66\3\2\2\2\25:\3\2\2\2\27=\3\2\2\2\31A\3\2\2\2\33"+
		"J\3\2\2\2\35T\3\2\2\2\37b\3\2\2\2!g\3\2\2\2#$\7*\2\2$\4\3\2\2\2%&\7+\2"+
		"\2&\6\3\2\2\2\'(\7#\2\2()\7?\2\2)\b\3\2\2\2*+\7@\2\2+,\7?\2\2,\n\3\2\2"+
		"\2-.\7>\2\2./\7?\2\2/\f\3\2\2\2\60\61\7?\2\2\61\16\3\2\2\2\62\63\7@\2"+
		"\2\63\20\3\2\2\2\64\65\7>\2\2\65\22\3\2\2\2\66\67\t\2\2\2\678\t\3\2\2"+
		"89\t\4\2\29\24\3\2\2\2:;\t\5\2\2;<\t\6\2\2<\26\3\2\2\2=>\t\3\2\2>?\t\5"+
		"\2\2?@\t\7\2\2@\30\3\2\2\2AB\t\b\2\2BC\t\5\2\2CD\t\3\2\2DE\t\7\2\2EF\t"+
		"\2\2\2FG\t\t\2\2GH\t\3\2\2HI\t\n\2\2I\32\3\2\2\2JK\7#\2\2KL\t\b\2\2LM"+
		"\t\5\2\2MN\t\3\2\2NO\t\7\2\2OP\t\2\2\2PQ\t\t\2\2QR\t\3\2\2RS\t\n\2\2S"+
		"\34\3\2\2\2TZ\7$\2\2UV\7^\2\2VY\13\2\2\2WY\n\13\2\2XU\3\2\2\2XW\3\2\2"+
		"\2Y\\\3\2\2\2ZX\3\2\2\2Z[\3\2\2\2[]\3\2\2\2\\Z\3\2\2\2]^\7$\2\2^\36\3"+
		"\2\2\2_c\n\f\2\2`a\7#\2\2ac\6\20\2\2b_\3\2\2\2b`\3\2\2\2cd\3\2\2\2db\3"+
		"\2\2\2de\3\2\2\2e \3\2\2\2fh\t\r\2\2gf\3\2\2\2hi\3\2\2\2ig\3\2\2\2ij\3"+
		"\2\2\2jk\3\2\2\2kl\b\21\2\2l\"\3\2\2\2\b\2XZbdi\3\b\2\2";
	// Deserialized once during class initialization. It must come before the static block below,
	// which reads its decisions, and Java runs static initializers in textual order.
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		// Every DFA starts empty and is filled lazily as decisions are met during lexing.
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}
