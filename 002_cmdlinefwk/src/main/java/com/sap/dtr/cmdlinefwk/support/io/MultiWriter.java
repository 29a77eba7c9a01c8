/*
 * Broadcasts every response-writer call to all registered writers. Each public output method wraps
 * its arguments in an anonymous ForAllWriters subclass whose action forwards the same call, and
 * iterate() runs that action first on unnamed writers in the order they were added, then on named
 * writers in HashMap order. Writers live in two collections, one list and one map keyed by name,
 * and both are read afresh on every call. Stream output is the one case that differs: the stream
 * is read fully into memory once and each writer gets its own copy.
 */
package com.sap.dtr.cmdlinefwk.support.io;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class is an implementation of {@link ICommandLineResponseWriter} that redirects all output to
 * a list of writers previously registered.
 */
public class MultiWriter implements ICommandLineResponseWriter {
	/**
	 * Writers added without a name. The same writer can be added more than once, and then each
	 * copy receives every call; removeWriter cannot take these writers out.
	 */
	private List nonNamedWriters = new LinkedList();
	/**
	 * Named writers. Adding a second writer under an existing name replaces the first, so only one
	 * writer per name gets output.
	 */
	private Map namedWriters = new HashMap();

	public void addWriter(ICommandLineResponseWriter writer) {
		nonNamedWriters.add(writer);
	}

	public void addNamedWriter(String writerName, ICommandLineResponseWriter writer) {
		namedWriters.put(writerName, writer);
	}

	public ICommandLineResponseWriter getWriter(String name) {
		return (ICommandLineResponseWriter)namedWriters.get(name);
	}

	/**
	 * Only affects named writers; a name that is absent leaves the map unchanged.
	 */
	public void removeWriter(String name) {
		namedWriters.remove(name);
	}

	/**
	 * Template for one broadcast step: each subclass supplies action, and iterate applies it to
	 * every writer.
	 */
	private abstract class ForAllWriters {
		void iterate() {
			// The writers are copied into a new list first, so a writer added or removed by an
			// action only takes part from the next call on. If an action throws, the loop stops
			// and writers later in the list do not receive that call.
			List allWriters = new LinkedList();
			allWriters.addAll(nonNamedWriters);
			allWriters.addAll(namedWriters.values());
			Iterator it = allWriters.iterator();
			while (it.hasNext()) {
				ICommandLineResponseWriter writer = (ICommandLineResponseWriter)it.next();
				action(writer);
			}
		}
		abstract void action(ICommandLineResponseWriter writer);
	}

	public void print(final String text) {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.print(text);
			}

		}.iterate();
	}

	public void println(final String text) {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.println(text);
			}
		}.iterate();
	}

	public void println() {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.println();
			}
		}.iterate();
	}

	public void print(final Date date) {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.print(date);
			}
		}.iterate();
	}

	public void println(final Date date) {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.println(date);
			}
		}.iterate();
	}

	public void printExceptionDetails(final Exception e) {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.printExceptionDetails(e);
			}
		}.iterate();
	}

	public void print(final ITableModel model) {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.print(model);
			}
		}.iterate();
	}


	public void print(final ITableModel model, final ITableFormatter formatter) {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.print(model, formatter);
			}
		}.iterate();
	}

	/**
	 * Copies in chunks of up to 32 KiB until read returns -1, then flushes and returns the byte
	 * count. A 70 KiB stream takes three reads of 32, 32 and 6 KiB. The input stream is not closed
	 * here.
	 */
	private long copy(InputStream in, OutputStream out)
		throws IOException {
		final int BUFFER_SIZE = 32 * 1024;
		byte[] buffer = new byte[BUFFER_SIZE];
		long totalCopied = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			totalCopied += read;
		}
		out.flush();
		return totalCopied;
	}

	/**
	 * There is no way to read the same input stream twice.
	 * To be able to print it several times "on the fly" we need to store the entire
	 * input stream into a byte array in memory, and then after the initial
	 * input has been copied to the byte array it can be easily reprinted.
	 */
	public void print(final InputStream in) {
		// The whole stream is buffered even if no writer is registered. An IOException is rethrown
		// unchecked before any writer is called, so no writer sees partial data.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
			out.close();
		} catch (IOException e) {
			throw new RuntimeException("copying of stream failed", e);
		}
		final byte[] bytes = out.toByteArray();
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				// A new ByteArrayInputStream per writer gives each one its own read position over
				// the shared bytes, so one writer consuming its stream does not leave the next
				// with nothing to read.
				writer.print(new ByteArrayInputStream(bytes));
			}
		}.iterate();
	}

	public void incrIndent() {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.incrIndent();
			}
		}.iterate();
	}

	public void decrIndent() {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.decrIndent();
			}
		}.iterate();
	}

	/**
	 * Closes writers in the same order as output calls. Both collections are kept, so later calls
	 * still go to the closed writers.
	 */
	public void close() {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.close();
			}
		}.iterate();
	}

	public void printPrompt(final String prompt) {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.printPrompt(prompt);
			}
		}.iterate();
	}

	public void printCommand(final String commandText, final boolean interactiveMode) {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.printCommand(commandText, interactiveMode);
			}
		}.iterate();
	}

	public void format(final String text, final int pageWidth) {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.format(text, pageWidth);
			}
		}.iterate();
	}

	public void formatln(final String text, final int pageWidth) {
		new ForAllWriters() {
			void action(ICommandLineResponseWriter writer) {
				writer.formatln(text, pageWidth);
			}
		}.iterate();
	}

}
