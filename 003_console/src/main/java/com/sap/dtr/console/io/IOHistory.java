/*
 * Keeps a fixed-size history of connection bytes, each tagged with its event kind, and writes that
 * history to a numbered text file on request. Each byte is packed into a short, with the tag in
 * the high bits and the data in the low eight, and stored in a ring buffer that overwrites the
 * oldest entries once full. All append methods end in the single-byte append. dump reads the ring
 * oldest first and inserts a marker line whenever the event kind changes.
 */
package com.sap.dtr.console.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class IOHistory {

	/**
	 * Tags sit above bit 7 so they never overlap the data byte; OUTPUT is zero.
	 */
	private static int OUTPUT = 0x000;
	private static int INPUT = 0x100;
	private static int ERROR = 0x200;
	private static int CONNECT = 0x400;
	private static int DISCONNECT = 0x800;

	/**
	 * Markers are wrapped in CRLF so each stands on its own line.
	 */
	private static byte[] INPUT_LINE;
	private static byte[] OUTPUT_LINE;
	private static byte[] ERROR_LINE;
	private static byte[] CONNECT_LINE;
	private static byte[] DISCONNECT_LINE;

	static {
		try {
			INPUT_LINE = "\r\n<<<INPUT<<<\r\n".getBytes("ASCII");
			OUTPUT_LINE = "\r\n>>>OUTPUT>>>\r\n".getBytes("ASCII");
			ERROR_LINE = "\r\n<<<ERROR>>>\r\n".getBytes("ASCII");
			CONNECT_LINE = "\r\n<<<CONNECTING>>>\r\n".getBytes("ASCII");
			DISCONNECT_LINE = "\r\n<<<DISCONNECTING>>>\r\n".getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * begin is the slot of the oldest entry and len the count of filled slots; begin stays 0 until
	 * the buffer is full.
	 */
	private short[] historyBuffer;
	private int begin;
	private int len;

	private File dumpRootFolder;

	public IOHistory(int maxHistorySize, File dumpRootFolder) {
		this.historyBuffer = new short[maxHistorySize];
		this.dumpRootFolder = dumpRootFolder;
	}

	public void appendInput(byte b) {
		append(INPUT, b);
	}

	public void appendInput(byte[] buf, int off, int len) {
		append(INPUT, buf, off, len);
	}

	public void appendOutput(byte b) {
		append(OUTPUT, b);
	}

	public void appendOutput(byte[] buf, int off, int len) {
		append(OUTPUT, buf, off, len);
	}

	/**
	 * Flushing moves the writer's buffered characters into the byte stream before toByteArray.
	 */
	public void appendError(Exception e) {
		try {
			ByteArrayOutputStream streamOfBytes = new ByteArrayOutputStream();
			PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(streamOfBytes, "ASCII"));
			e.printStackTrace(printWriter);
			printWriter.flush();
			byte[] bytes = streamOfBytes.toByteArray();
			append(ERROR, bytes);
		} catch (UnsupportedEncodingException x) {
			throw new RuntimeException(x);
		}
	}

	public void appendConnect(String host, int port) {
		try {
			String s = "Host = " + host + ", port = " + port;
			byte[] bytes = s.getBytes("ASCII");
			append(CONNECT, bytes);
		} catch (UnsupportedEncodingException x) {
			throw new RuntimeException(x);
		}
	}

	public void appendDisconnect(String host, int port) {
		try {
			String s = "Host = " + host + ", port = " + port;
			byte[] bytes = s.getBytes("ASCII");
			append(DISCONNECT, bytes);
		} catch (UnsupportedEncodingException x) {
			throw new RuntimeException(x);
		}
	}

	public File getDumpRootFolder() {
		return dumpRootFolder;
	}

	public int getHistoryBufferSize() {
		return historyBuffer.length;
	}
	
	/**
	 * prevOperation starts at -1 so the first entry always gets a marker: input a, input b, output
	 * c write INPUT_LINE, ab, OUTPUT_LINE, c. The buffer is not cleared, so a later dump repeats
	 * whatever it still holds.
	 */
	public File dump() throws IOException {
		File dumpFile = createDumpFile();
		OutputStream out = new FileOutputStream(dumpFile);
		try {
			int prevOperation = -1;
			for (int i = 0; i < len; i++) {
				// With capacity 4, begin 2 and len 4, this visits slots 2, 3, 0, 1.
				int currentIndex = (begin + i) % historyBuffer.length;
				int e = historyBuffer[currentIndex];
				int currentOperation = (e & 0xFF00);
				if (currentOperation != prevOperation) {
					if (currentOperation == OUTPUT) {
						out.write(OUTPUT_LINE);
					} else if (currentOperation == INPUT) {
						out.write(INPUT_LINE);
					} else if (currentOperation == ERROR) {
						out.write(ERROR_LINE);
					} else if (currentOperation == CONNECT) {
						out.write(CONNECT_LINE);
					} else if (currentOperation == DISCONNECT) {
						out.write(DISCONNECT_LINE);
					} else {
						out.write(("\r\n<<<"+currentOperation+">>>\r\n").getBytes("ASCII"));
					}
				}
				out.write(0xFF & e);
				prevOperation = currentOperation;
			}
			return dumpFile;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} finally {
			out.flush();
			out.close();
		}
	}

	/**
	 * Picks one above the highest N among dump_N.txt names: dump_3.txt and dump_10.txt give
	 * dump_11.txt, and an empty folder gives dump_1.txt. Other names are skipped.
	 */
	private File createDumpFile() throws FileNotFoundException {
		if (!dumpRootFolder.exists()) {
			dumpRootFolder.mkdirs();
		}
		String[] fileNames = dumpRootFolder.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("dump_");
			}
		});
		int lastFileNo = 0;
		for (int i = 0; i < fileNames.length; i++) {
			int extIndex = fileNames[i].indexOf(".txt");
			if (extIndex < 0) {
				continue;
			}
			String fn = fileNames[i].substring("dump_".length(), extIndex);
			try {
				int fileNo = Integer.parseInt(fn);
				if (fileNo > lastFileNo) {
					lastFileNo = fileNo;
				}
			} catch (NumberFormatException e) {}
		}
		File dumpFile = new File(dumpRootFolder, "dump_"+(lastFileNo+1)+".txt");
		return dumpFile;
	}

	private void append(int operationType, byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			append(operationType, bytes[i]);	
		}
	}
	
	private void append(int operationType, byte[] buf, int off, int len) {
		for (int i = 0; i < len; i++) {
			append(operationType, buf[off+i]);	
		}
	}
	
	/**
	 * Masking stops sign extension, so byte -1 with INPUT packs to 0x1FF. When the buffer is full,
	 * the oldest slot is overwritten and begin advances: capacity 3 after a, b, c, d holds d, b, c
	 * with begin 1.
	 */
	private void append(int operationType, byte b) {
		short e = (short)(operationType | (b & 0x00FF));
		if (len < historyBuffer.length) {
			historyBuffer[len] = e;
			len++;
		} else {
			historyBuffer[begin] = e;
			begin = (begin + 1) % historyBuffer.length;
		}
	}

}
