/*
 * Turns a character stream into tokens of fourteen types for the conditions of the "Sigma.g4"
 * grammar. The token rules live in the serialized ATN string, which is deserialized once, at class
 * load, into _ATN. A static block then builds one DFA per decision of that ATN, and every
 * SigmaLexer shares those DFAs and _sharedContextCache through the LexerATNSimulator its
 * constructor creates. Display names for each token type come from the literal and symbolic name
 * arrays, combined in VOCABULARY.
 */
package com.calvodex.itsf.common.sigma.antlr.genFiles;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.misc.*;

@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast"})
public class SigmaLexer extends Lexer {
	static { RuntimeMetaData.checkVersion("4.9.3", RuntimeMetaData.VERSION); }

	// One DFA per ATN decision, created in the static block at the end of the class and shared by
	// all instances, so what one lexer learns during prediction is reused by the next.
	protected static final DFA[] _decisionToDFA;
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	// Token types run from 1 to 14; index 0 of every name array below is left null for that
	// reason. SigmaParser declares the same numbers, and the two sets must stay equal for its
	// match calls to accept these tokens.
	public static final int
		PIPE=1, LPAREN=2, RPAREN=3, COMPARATOR=4, AND=5, OR=6, NOT=7, ONE_OF=8, 
		ALL_OF=9, COUNT=10, NUMBER=11, IDENTIFIER=12, WILDCARD=13, WS=14;
	public static String[] channelNames = {
		"DEFAULT_TOKEN_CHANNEL", "HIDDEN"
	};

	public static String[] modeNames = {
		"DEFAULT_MODE"
	};

	// Rule names in token type order, one lexer rule per token type.
	private static String[] makeRuleNames() {
		return new String[] {
			"PIPE", "LPAREN", "RPAREN", "COMPARATOR", "AND", "OR", "NOT", "ONE_OF", 
			"ALL_OF", "COUNT", "NUMBER", "IDENTIFIER", "WILDCARD", "WS"
		};
	}
	public static final String[] ruleNames = makeRuleNames();

	// Indexed by token type. Only PIPE, LPAREN, RPAREN and WILDCARD have fixed text; every other
	// type has a null literal name.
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
	// Combines both name arrays so a token type can be shown by its literal text or, failing that,
	// its symbolic name.
	public static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

	/**
	 * @deprecated Use {@link #VOCABULARY} instead.
	 */
	@Deprecated
	public static final String[] tokenNames;
	static {
		// Prefers the literal name and falls back to the symbolic one: type 1 becomes "'|'", type
		// 4 becomes "COMPARATOR", and index 0, null in both arrays, becomes "<INVALID>".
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


	// The simulator reads the shared static ATN, DFA array and context cache, so building many
	// lexers does not rebuild the automaton.
	public SigmaLexer(CharStream input) {
		super(input);
		_interp = new LexerATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	@Override
	public String getGrammarFileName() { return "Sigma.g4"; }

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

	// Serialized form of the lexer's ATN, read only by ATNDeserializer below; it is not meant to
	// be edited by hand.
	public static final String _serializedATN =
		"\3\u608b\ua72a\u8133\ub9ed\u417c\u3be7\u7786\u5964\2\20y\b\1\4\2\t\2\4"+
		"\3\t\3\4\4\t\4\4\5\t\5\4\6\t\6\4\7\t\7\4\b\t\b\4\t\t\t\4\n\t\n\4\13\t"+
		"\13\4\f\t\f\4\r\t\r\4\16\t\16\4\17\t\17\3\2\3\2\3\3\3\3\3\4\3\4\3\5\3"+
		"\5\3\5\3\5\3\5\3\5\3\5\3\5\5\5.\n\5\3\6\3\6\3\6\3\6\3\7\3\7\3\7\3\b\3"+
		"\b\3\b\3\b\3\t\3\t\6\t=\n\t\r\t\16\t>\3\t\3\t\3\t\3\n\3\n\3\n\3\n\6\n"+
		"H\n\n\r\n\16\nI\3\n\3\n\3\n\3\13\3\13\3\13\3\13\3\13\3\13\7\13U\n\13\f"+
		"\13\16\13X\13\13\3\13\3\13\7\13\\\n\13\f\13\16\13_\13\13\3\13\3\13\3\f"+
		"\6\fd\n\f\r\f\16\fe\3\r\3\r\7\rj\n\r\f\r\16\rm\13\r\3\16\3\16\3\16\3\16"+
		"\3\17\6\17t\n\17\r\17\16\17u\3\17\3\17\2\2\20\3\3\5\4\7\5\t\6\13\7\r\b"+
		"\17\t\21\n\23\13\25\f\27\r\31\16\33\17\35\20\3\2\23\4\2>>@@\4\2CCcc\4"+
		"\2PPpp\4\2FFff\4\2QQqq\4\2TTtt\4\2VVvv\4\2\13\13\"\"\4\2HHhh\4\2NNnn\4"+
		"\2EEee\4\2WWww\3\2++\3\2\62;\5\2C\\aac|\7\2/\60\62;C\\aac|\5\2\13\f\17"+
		"\17\"\"\2\u0083\2\3\3\2\2\2\2\5\3\2\2\2\2\7\3\2\2\2\2\t\3\2\2\2\2\13\3"+
		"\2\2\2\2\r\3\2\2\2\2\17\3\2\2\2\2\21\3\2\2\2\2\23\3\2\2\2\2\25\3\2\2\2"+
		"\2\27\3\2\2\2\2\31\3\2\2\2\2\33\3\2\2\2\2\35\3\2\2\2\3\37\3\2\2\2\5!\3"+
		"\2\2\2\7#\3\2\2\2\t-\3\2\2\2\13/\3\2\2\2\r\63\3\2\2\2\17\66\3\2\2\2\21"+
		":\3\2\2\2\23C\3\2\2\2\25N\3\2\2\2\27c\3\2\2\2\31g\3\2\2\2\33n\3\2\2\2"+
		"\35s\3\2\2\2\37 \7~\2\2 \4\3\2\2\2!\"\7*\2\2\"\6\3\2\2\2#$\7+\2\2$\b\3"+
		"\2\2\2%&\7@\2\2&.\7?\2\2\'(\7>\2\2(.\7?\2\2).\t\2\2\2*+\7?\2\2+.\7?\2"+
		"\2,.\7?\2\2-%\3\2\2\2-\'\3\2\2\2-)\3\2\2\2-*\3\2\2\2-,\3\2\2\2.\n\3\2"+
		"\2\2/\60\t\3\2\2\60\61\t\4\2\2\61\62\t\5\2\2\62\f\3\2\2\2\63\64\t\6\2"+
		"\2\64\65\t\7\2\2\65\16\3\2\2\2\66\67\t\4\2\2\678\t\6\2\289\t\b\2\29\20"+
		"\3\2\2\2:<\7\63\2\2;=\t\t\2\2<;\3\2\2\2=>\3\2\2\2><\3\2\2\2>?\3\2\2\2"+
		"?@\3\2\2\2@A\t\6\2\2AB\t\n\2\2B\22\3\2\2\2CD\t\3\2\2DE\t\13\2\2EG\t\13"+
		"\2\2FH\t\t\2\2GF\3\2\2\2HI\3\2\2\2IG\3\2\2\2IJ\3\2\2\2JK\3\2\2\2KL\t\6"+
		"\2\2LM\t\n\2\2M\24\3\2\2\2NO\t\f\2\2OP\t\6\2\2PQ\t\r\2\2QR\t\4\2\2RV\t"+
		"\b\2\2SU\t\t\2\2TS\3\2\2\2UX\3\2\2\2VT\3\2\2\2VW\3\2\2\2WY\3\2\2\2XV\3"+
		"\2\2\2Y]\7*\2\2Z\\\n\16\2\2[Z\3\2\2\2\\_\3\2\2\2][\3\2\2\2]^\3\2\2\2^"+
		"`\3\2\2\2_]\3\2\2\2`a\7+\2\2a\26\3\2\2\2bd\t\17\2\2cb\3\2\2\2de\3\2\2"+
		"\2ec\3\2\2\2ef\3\2\2\2f\30\3\2\2\2gk\t\20\2\2hj\t\21\2\2ih\3\2\2\2jm\3"+
		"\2\2\2ki\3\2\2\2kl\3\2\2\2l\32\3\2\2\2mk\3\2\2\2no\7,\2\2op\3\2\2\2pq"+
		"\b\16\2\2q\34\3\2\2\2rt\t\22\2\2sr\3\2\2\2tu\3\2\2\2us\3\2\2\2uv\3\2\2"+
		"\2vw\3\2\2\2wx\b\17\2\2x\36\3\2\2\2\13\2->IV]eku\3\b\2\2";
	// Deserialized once per class load and shared by every instance through the simulator.
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		// This block must stay below the _ATN initializer, because static initializers run in
		// textual order and it reads _ATN.
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}
