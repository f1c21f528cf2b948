/*
 * Adapts the IOHandler calls onto a JLine ConsoleReader. Reads come straight from the reader, and
 * prints go through a PrintWriter over the reader's output. That writer has no auto-flush, so text
 * can stay buffered until flush() is called. printProgress redraws a one-line progress bar in
 * place.
 */
package com.calvodex.dsp.framework.utils.commandline;

import com.adventnet.mfw.ConsoleOut;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Logger;

import jline.console.ConsoleReader;
import jline.console.completer.Completer;

public class JLineIOHandler extends IOHandler {

    private ConsoleReader reader;
    private PrintWriter writer;
    private static int maxStringSizePrinted = 0;
    private static final String FORMAT = "%s[%-50s] %3d%% %s %5d/%-5d\r";

    public JLineIOHandler() throws IOException {
        reader = new ConsoleReader(System.in, ConsoleOut.out);
        // Wrapping the reader's own output keeps printed text on the stream the reader edits lines
        // on.
        writer = new PrintWriter(reader.getOutput());
        // Disable '!' history event expansion so input is taken literally
        reader.setExpandEvents(false);
    }

    @Override
    public int read() throws IOException {
        return reader.readCharacter();
    }

    @Override
    public String readLine() throws IOException {
        return reader.readLine();
    }

    @Override
    public String readLine(String prompt) throws IOException {
        // ConsoleReader.readLine(prompt) leaves the given prompt installed, so the previous prompt
        // is saved and put back after the read.
        String currentPrompt = reader.getPrompt();
        String input = reader.readLine(prompt);
        reader.setPrompt(currentPrompt);
        return input;
    }

    @Override
    public String readLine(String prompt, Character mask) throws IOException {
        String currentPrompt = reader.getPrompt();
        String input = reader.readLine(prompt, mask);
        reader.setPrompt(currentPrompt);
        return input;
    }

    @Override
    public void print(CharSequence s) {
        writer.print(s);
    }

    @Override
    public void println(CharSequence s) {
        writer.println(s);
    }

    @Override
    public void print(Logger logger, CharSequence s) {
        // The text is logged at INFO before it is written, and it is written whatever the logger
        // does with it.
        logger.info(s.toString());
        writer.print(s);
    }

    @Override
    public void println(Logger logger, CharSequence s) {
        logger.info(s.toString());
        writer.println(s);
    }

    @Override
    public void println() {
        writer.println();
    }

    @Override
    public void flush() {
        writer.flush();
    }

    @Override
    public String getPrompt() throws IOException {
        return reader.getPrompt();
    }

    @Override
    public void setPrompt(String prompt) throws IOException {
        reader.setPrompt(prompt);
    }

    @Override
    public void clearScreen() throws IOException {
        reader.clearScreen();
    }

    @Override
    public void addCompleter(Object completer) {
        reader.addCompleter((Completer)completer);
    }

    @Override
    public void clearCompleters() {
        List<Completer> list = (List<Completer>)reader.getCompleters();
        if (list != null) {
            for(Completer completer : list){
                reader.removeCompleter(completer);
            }
        }
    }

    @Override
    public void printProgress(String message, int total, int processed) {
        // Backspaces over the previous bar, then draws a 50-column bar with one '=' for every 2
        // percent. total must be non-zero because it is the divisor. For example, 37 of 200 gives
        // pers 18 and nine '=' characters.
        String position=new String(new char[maxStringSizePrinted]).replace("\0", "\b");
        int pers = (processed * 100) / total;
        String completed = "";
        if (pers != 0) {
            completed = new String(new char[(pers / 2)]).replace("\0", "=");
        }
        String msgToBePrinted = String.format(FORMAT,position,completed, pers,message,processed,total);
        // A shorter line is padded with spaces to the previous length so no old characters remain.
        // A longer line sets the new length, capped at 1000. The field is static, so the length
        // carries over between bars and instances.
        if (msgToBePrinted.length() < maxStringSizePrinted) {
            msgToBePrinted += new String(new char[maxStringSizePrinted - msgToBePrinted.length()]).replace("\0", " ");
        } else {
            if(msgToBePrinted.length() > 1000) {
                maxStringSizePrinted = 1000;
            } else 
            maxStringSizePrinted=msgToBePrinted.length();
        }
        print(msgToBePrinted);
        // Each line ends in a carriage return, so at 100 percent a newline keeps later output from
        // overwriting the finished bar.
        if (pers == 100) println("");
        flush();
    }
}
