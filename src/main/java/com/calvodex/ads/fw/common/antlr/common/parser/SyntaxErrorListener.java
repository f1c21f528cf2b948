package com.calvodex.ads.fw.common.antlr.common.parser;

public class SyntaxErrorListener {
}
