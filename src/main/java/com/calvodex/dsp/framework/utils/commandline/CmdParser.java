package com.calvodex.dsp.framework.utils.commandline;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

class CmdParser {

    private static final char ESCAPE_CHAR = '\\';
    private static final char QUOTE_CHAR = '"';
    private static final char DELIMITER = ' ';

    /**
     * Parse the given command line into tokens
     *
     * @return - The tokens, empty if the command is null or blank
     */
    public static String[] parseCmd(String cmd) {

        ArrayList<String> tokensOnThisLine = new ArrayList<String>();

        if (cmd != null && cmd.trim().length() > 0) {
            String command = cmd.trim();

            StringBuilder sb = new StringBuilder();
            Boolean inQuotes = false;
            Boolean inField = false;

            for (int i = 0; i < command.length(); i++) {

                char c = command.charAt(i);
                // ESCAPE HANDLING
                if (c == ESCAPE_CHAR && !inQuotes) {
                    if (isNextCharacterEscapable(command, inQuotes && inField, i)) {
                        i = appendNextCharacterAndAdvanceLoop(command, sb, i);
                    }
                } // QUOTING HANDLING
                else if (c == QUOTE_CHAR) {
                    if (isNextCharacterEscapedQuote(command, inQuotes && inField, i)) {
                        i = appendNextCharacterAndAdvanceLoop(command, sb, i);
                    } else {
                        inQuotes = !inQuotes;
                        if (i > 2 && command.charAt(i - 1) != ' ' && command.length() > i + 1 && command.charAt(i + 1) != ' ') {
                            if (sb.length() > 0 && StringUtils.isWhitespace(sb)) {
                                sb.setLength(0);
                            } else {
                                sb.append(c);
                            }
                        }
                    }
                    inField = !inField;
                } // DELIMETER HANDLING
                else if (c == DELIMITER && !inQuotes) {
                    String subCommand = sb.toString().trim();
                    if (subCommand.length() > 0) {
                        tokensOnThisLine.add(subCommand);
                    }
                    sb.setLength(0);
                    inField = false;
                } else {
                    inField = true;
                    sb.append(c);
                }
            }

            //INPUT IS PARSED
            if (sb.length() > 0) {
                String subCommand = sb.toString().trim();
                if (subCommand.length() > 0) {
                    tokensOnThisLine.add(subCommand);
                }
            }
        }

        return tokensOnThisLine.toArray(new String[tokensOnThisLine.size()]);
    }

    protected static boolean isNextCharacterEscapable(String nextLine, boolean inQuotes, int i) {
        return inQuotes
                && // we are in quotes, therefore there can be escaped quotes in here.
                nextLine.length() > (i + 1)
                && // there is indeed another character to check.
                isCharacterEscapable(nextLine.charAt(i + 1));
    }

    private static boolean isCharacterEscapable(char c) {
        return isCharacterQuoteCharacter(c) || isCharacterEscapeCharacter(c);
    }

    private static boolean isCharacterQuoteCharacter(char c) {
        return c == QUOTE_CHAR;
    }

    private static boolean isCharacterEscapeCharacter(char c) {
        return c == ESCAPE_CHAR;
    }

    private static boolean isNextCharacterEscapedQuote(String nextLine, boolean inQuotes, int i) {
        return inQuotes
                && // we are in quotes, therefore there can be escaped quotes in here.
                nextLine.length() > (i + 1) // there is indeed another character to check.
                && isCharacterQuoteCharacter(nextLine.charAt(i + 1));
    }

    /**
     * precondition: the current character is an escape character. postcondition: the current character is the second character of the escape sequence
     *
     * @return the current i_index incremented
     */
    private static int appendNextCharacterAndAdvanceLoop(String line, StringBuilder sb, int i) {
        sb.append(line.charAt(i + 1));
        return i + 1; // increment control parameter appropriately.
    }

    private static boolean atStartOfField(StringBuilder sb) {
        return sb.length() == 0;
    }

    public static void main(String args[]) throws Exception {
        String input3 = "  tools test";
        String[] tokens3 = CmdParser.parseCmd(input3);
    }
}
