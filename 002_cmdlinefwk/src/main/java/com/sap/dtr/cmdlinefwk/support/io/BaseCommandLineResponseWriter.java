package com.sap.dtr.cmdlinefwk.support.io;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This abstract class is used as the base class for all response writer implementations.
 * The OutputStream used by the response writer is passed at construction
 * or via one of the initialize methods.
 */
public abstract class BaseCommandLineResponseWriter implements ICommandLineResponseWriter {

    /**
     * The literal 'Z' marks UTC. It is only correct because initialize sets the formatter's time
     * zone to GMT.
     */
    private static final String ISO_8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final TimeZone utcTimeZone = TimeZone.getTimeZone("GMT");
    
    private PrintWriter writer;
    private IndentStreamWriter indentWriter;
    private SimpleDateFormat dateFormatter;

    protected BaseCommandLineResponseWriter(OutputStream out) {
        initialize(out);
    }

    protected BaseCommandLineResponseWriter(OutputStream out, int spacesPerIndent) {
        initialize(out, spacesPerIndent);
    }    

    /**
     * A subclass using this constructor must call initialize before printing. Until then writer,
     * indentWriter and dateFormatter are null.
     */
    protected BaseCommandLineResponseWriter() {
        // nothing to do here
    }
    
    /**
     * Initialize method, using 4 spaces per indent.
     */    
    protected final void initialize(OutputStream out) {
        initialize(out, 4);
    }

    /**
     * All text passes through the IndentStreamWriter, so incrIndent and decrIndent affect
     * everything printed afterwards. The fixed English locale keeps dates independent of the
     * default locale.
     */
    protected final void initialize(OutputStream out, int spacesPerIndent) {
        indentWriter = new IndentStreamWriter(out, spacesPerIndent);
        writer = new PrintWriter(indentWriter);

        dateFormatter = new SimpleDateFormat(ISO_8601_DATE_FORMAT, Locale.ENGLISH);
        dateFormatter.setTimeZone(utcTimeZone);
    } 
    
    public void printPrompt(String prompt) {
        if (prompt != null) {
            printString(prompt);
        }
    }

    public void printCommand(String commandText, boolean interactiveMode) {
        if (commandText != null) {
            printString(commandText);
        }
        newLine();
    }
    
    public final void print(String text) {
        printString(text);
    }

    public final void println(String text) {
        printString(text);
        newLine();
    }

    public final void println() {
        newLine();
    }
    
    public void print(Date date) {
        print(dateFormatter.format(date));
    }
    
    public void println(Date date) {
        println(dateFormatter.format(date));
    }    
    
    public final void printExceptionDetails(Exception e) {
        e.printStackTrace(writer);
        writer.flush();
    }

    public final void print(ITableModel model) {
        DefaultTableFormatter formatter = new DefaultTableFormatter();
        print(model, formatter);
    }

    public final void print(ITableModel model, ITableFormatter formatter) {
        formatter.print(model, writer);
        writer.flush();
    }
    
    /**
     * Copies the stream one character at a time, decoding with the platform default charset. The
     * stream is not closed here. An IOException is rethrown unchecked.
     */
    public final void print(InputStream in) {
        // todo: do not print one char after another ...
        try {
            InputStreamReader reader = new InputStreamReader(in);
            int ch;
            while ((ch = reader.read()) != -1) {
                writer.write(ch);
            }
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closing the PrintWriter also closes the IndentStreamWriter it wraps.
     */
    public final void close() {
        writer.close();
    }

    public final void incrIndent() {
        indentWriter.incrIndent();
    }

    public final void decrIndent() {
        indentWriter.decrIndent();
    }
    
    /**
     * Every print and newline is flushed at once, so prompts and partial lines become visible
     * immediately.
     */
    private void printString(String s) {
        writer.print(s);
        writer.flush();
    }
    
    private void newLine() {
        writer.println();
        writer.flush();
    }

    private void printIndent() {
        writer.print("");
        writer.flush();
    }
    
    /**
     * Splits on LF or CRLF and wraps each line separately. No newline follows the last line;
     * formatln adds one. Trailing line breaks in text are dropped by split.
     */
    public void format(String text, int pageWidth) {
        try {
            String[] lines = text.split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                formatLine(line, pageWidth);

                // print newline if there are more lines pending
                if (i+1 < lines.length) {
                    newLine();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void formatln(String text, int pageWidth) {
        format(text, pageWidth);
        newLine();
    }
    
    /**
     * Breaks at the last space that fits and drops that space. A word with no space in reach is
     * cut hard. Example, column 0, width 10: "hello big world" prints "hello big", a newline, then
     * "world".
     */
    private void formatLine(String line, int pageWidth) throws IOException {
        printIndent();
        int currentColumn = indentWriter.getCurrentColumn();
        
        while (currentColumn + line.length() > pageWidth) {
            int maxCharsForCurrentLine = pageWidth - currentColumn;
            // If the indent alone fills the width, a new line is started and at least one
            // character is allowed, so each pass consumes input and the loop ends.
            if (maxCharsForCurrentLine <= 0) {
                newLine();
                printIndent();
                currentColumn = indentWriter.getCurrentColumn();
                maxCharsForCurrentLine = Math.max(1, pageWidth - currentColumn);
            }
            String prefix = line.substring(0, Math.min(maxCharsForCurrentLine, line.length()));
            int lastSpaceIndex = prefix.lastIndexOf(' ');

            // if we found a space, we will throw away the space and do a line break
            if (lastSpaceIndex != -1) {
                // printing substring from index 0 to lastSpaceIndex (index of last space)
                printString(line.substring(0, lastSpaceIndex));
                newLine();

                // now consuming the space, by omitting it 
                line = line.substring(lastSpaceIndex + 1);
            } 
            // there is no space before the current column->max length, 
            // therefore we print it anyway
            else {
                // printing substring from index 0 to pageWidth
                printString(prefix);
                newLine();
                
                // consumes this part
                line = line.substring(prefix.length());
            }
            printIndent();
            currentColumn = indentWriter.getCurrentColumn();
        }
        // print the rest
        if (line.length() > 0) {
            printString(line);
        }
    }   
   
}
