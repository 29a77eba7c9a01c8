/*
 * Dumps the binary catalog tables of an export file as readable text. The file's embedded
 * checksums are first verified and stripped into a temporary copy. That copy is then scanned
 * backwards from its end to the last "<catalog" tag, and each "<segment " tag after it supplies a
 * type and a decimal offset. The record table at that offset is decoded with length-prefixed,
 * big-endian reads and printed line by line through wr. wr is either the inherited writer or a
 * file writer chosen by setOut. The byte patterns the searches use are static fields that the
 * constructor fills in.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.cmdlinefwk.support.io.FileCommandLineResponseWriter;
import com.sap.dtr.console.deltav.ResponseParsingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.zip.CRC32;

/**
 * Runs as a console command: getCommandLineSpec describes it, and runCommand analyzes the file
 * held in filename.
 */
public class AnalyzeExportFile extends JDavCommand
{
	
	private String filename = null;
	/**
	 * Captures the inherited writer as it stands when the instance is created; setOut replaces it,
	 * and runCommand reads writer again if this is still null.
	 */
	private ICommandLineResponseWriter wr = AnalyzeExportFile.this.writer;
	// export file related constants
	public static byte[] catalogBytes;
	public static byte[] xmlVersionBytes;
	public static byte[] segmentBytes;
	public static byte[] backSlashBytes;
	public static byte[] offsetBytes;
	public static byte[] typeBytes;
	public static byte[] quoteBytes;

	/**
	 * Used both as the copy buffer size and as the chunk size given to ChecksumInputStream, so a
	 * checksum is expected after every 1048576 data bytes.
	 */
	private static final int BUFFER_SIZE = 1024*1024;
	/**
	 * Seed bytes fed into the CRC after each chunk boundary; only the string's UTF-8 bytes matter
	 * here.
	 */
	private static byte[] defaultChksum;
	public AnalyzeExportFile() {
		try
		{
			// UTF-8 and US-ASCII are charsets every Java platform must support, which is why the
			// catch below is not expected to run.
			defaultChksum = "DCF68E99-B34D-47A1-8F8F-B18F2AE8E250".getBytes("UTF-8");
			catalogBytes = "<catalog".getBytes("US-ASCII");
			xmlVersionBytes = "<?xml version".getBytes("US-ASCII");
			segmentBytes = "<segment ".getBytes("US-ASCII");
			backSlashBytes = "\\".getBytes("US-ASCII");
			offsetBytes = "offset=\"".getBytes("US-ASCII");
			typeBytes = "type=\"".getBytes("US-ASCII");
			quoteBytes = "\"".getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e)
		{
			// shouldn't happen
			e.printStackTrace();
		}
	}
	
	/**
	 * set the filename to be analyzed
	 * 
	 * @param filename
	 * 
	 */
	public void setFilename(String filename)
	{
		this.filename = filename;
	}
	
	/**
	 * set the name of the output file into which the result will be written. by default the output will be
	 * written into the console
	 * 
	 * @param out
	 *           the name of the output file
	 * @throws FileNotFoundException
	 */
	public void setOut(String out) throws FileNotFoundException
	{
		// Replaces the writer captured at construction, so all later output, including search
		// progress and checksum messages, goes to the named file.
		this.wr = new FileCommandLineResponseWriter(out);
	}
	
	
	public void runCommand() throws IOException, ResponseParsingException
	{
		// Covers the case where the inherited writer was not yet set when the field initializer
		// ran.
		if (wr == null)
		{
			wr = AnalyzeExportFile.this.writer;
		}
		analyze(filename);
	}
	
	private static Messages aefMessages = new Messages("com.sap.dtr.console.commands.analyzeExportFile");
	
	public static ICommandLineSpec getCommandLineSpec()
	{
		// Registers the command under its long name and short alias, with all texts looked up in
		// the analyzeExportFile message bundle.
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("analyzeExportFile", "aef",
					AnalyzeExportFile.class);
		commandSpec.setShortDescription(aefMessages.getString("AnalyzeExportFile.shortDescription"));
		commandSpec.setDescription(aefMessages.getString("AnalyzeExportFile.Description"));
		
		// --out option
		commandSpec.addOption(new StringOptionSpec("out", "o", false, aefMessages
			.getString("AnalyzeExportFile.outOptionDescription")));
		
		commandSpec.addArgument(new ArgumentSpec("filename", true, aefMessages
			.getString("AnalyzeExportFile.fileNameArgumentDescription")));
		return commandSpec;
	}
	
	private void analyze(String fileName) throws NumberFormatException, IOException
	{
		// check if export file contains checksums by analyzing the header
		String strippedFileName = checkAndStripChecksums(fileName);
		RandomAccessFile raFile = new RandomAccessFile(new File(strippedFileName), "r");

		// search for PVC-Export-Segments
		raFile.seek(raFile.length() - 1);
		searchBackwards(raFile, catalogBytes);
		// Each call handles one segment and returns the position after its "<segment " tag, or -1
		// once no tag remains, which ends the loop.
		while (analyzeNextSegment(raFile, segmentBytes) > 0)
		;
	}
	
	/**
	 * Copies the input into a temp file while ChecksumInputStream checks and drops the embedded
	 * 8-byte checksums, and returns the copy's absolute path.
	 */
	private String checkAndStripChecksums(String fpath) throws FileNotFoundException, IOException
	{
		byte[] data = new byte[BUFFER_SIZE];
		File strippedFile = File.createTempFile("PVCPropagAnalyzis", null);
		FileOutputStream fos = new FileOutputStream(strippedFile);
		FileInputStream fis = new FileInputStream(fpath);
		RandomAccessFile raFile = new RandomAccessFile(fpath, "r");
		// search last position of catalog header start in the <? atttributes SPECIAL CHECKSUM?"/> to get the position of the
		// SPECIAL CHECKSUM value
		raFile.seek(raFile.length() - 1);
		searchBackwards(raFile, catalogBytes);
		// searchBackwards returns the index of the pattern's last byte, so subtracting 13 + 7
		// lands 8 bytes before the pattern's start; e.g. "<?xml version" starting at offset 5000
		// gives 5012 - 20 = 4992, so the checksum read covers 4992 to 4999, directly ahead of the
		// header.
		long crcPos = searchBackwards(raFile, xmlVersionBytes) - (xmlVersionBytes.length + 7);
		ChecksumInputStream checksumInputStream = new ChecksumInputStream(fis, BUFFER_SIZE, crcPos, defaultChksum,
			wr);
		// InputStream's default bulk read calls the single-byte read repeatedly, so every byte
		// passes through the checksum logic and the checksum bytes never reach data.
		for (int b = checksumInputStream.read(data, 0, BUFFER_SIZE); b != -1; b = checksumInputStream.read(data, 0, BUFFER_SIZE))
		{
			fos.write(data, 0, b);
		}
		fos.close();
		return strippedFile.getAbsolutePath();
	}
	
	/** 
	 *  Look for segment after file seek position. If present analyze the current segment.
	 * @return the starting position of a segment or -1 if there is no more segment
	 */
	private long analyzeNextSegment(RandomAccessFile file, byte[] segmentStartBytes) throws IOException
	{
		// search returns the pointer just past "<segment ", so the attribute searches below start
		// inside that tag.
		long start = search(file, segmentStartBytes);
		if (start > 0)
		{
			// read the offset to the current catalogSegment
			String segmentType = readString(file, typeBytes, quoteBytes);
			String segmentOffset = readString(file, offsetBytes, quoteBytes);
			// remember the file pointer to read the next one
			long resetPos = file.getFilePointer();
			wr.println(MessageFormat.format(aefMessages.getString("AnalyzeExportFile.foundCatalogSegment"),
				segmentType, new Long(start), segmentOffset));
			// Seek the current catalog segments table
			file.seek(Long.parseLong(segmentOffset));
			// Types other than these three only get the header line printed.
			if (segmentType.equals("pvcElement"))
			{
				analyzePVCElement(file);
			}
			else if (segmentType.equals("knownDevlines"))
			{
				analyzeKnownDevlines(file);
			}
			else if (segmentType.equals("modelElement"))
			{
				analyzeModelElement(file);
			}
			file.seek(resetPos);
		}
		return start;
	}
	
	private void analyzePVCElement(RandomAccessFile file) throws IOException
	{
		// The relation table is read from where the element table ends, so these two calls cannot
		// be swapped.
		analyzeVersionSetElements(file);
		analyzeVisibleRelations(file);
	}

	private void analyzeVersionSetElements(RandomAccessFile file) throws IOException
	{
		// A 4-byte big-endian count precedes the records; a count of zero or less prints no
		// records.
		int nrVSEs = readInt(file);
		wr.println(" #VSEs:" + nrVSEs);
		int i = 1;
		while (nrVSEs >= 1)
		{
			wr.println("  Version #" + i++);
			// Each field carries its own length prefix, so a field with an unexpected length is
			// skipped whole and the fields after it stay aligned.
			wr.println("    ObjectID:" + readFixedLengthField(file, 0x10));
			wr.println("    ModelID:" + readFixedLengthField(file, 0x4));
			wr.println("    ModelVersion:" + readStringField(file));
			wr.println("    ObjectType:" + readFixedLengthField(file, 0x4));
			wr.println("    PropConfinement:" + readFixedLengthField(file, 0x4));
			wr.println("    VersionID:" + readFixedLengthField(file, 0x10));
			wr.println("    VersionedObjectID:" + readFixedLengthField(file, 0x10));
			wr.println("    BranchID:" + readFixedLengthField(file, 0x10));
			wr.println("    BranchSeqNo:" + readFixedLengthField(file, 0x4));
			wr.println("    ObjState:" + readFixedLengthField(file, 0x4));
			wr.println("    isDeleted:" + readFixedLengthField(file, 0x4));
			wr.println("    CreatorName:" + readStringField(file));
			wr.println("    CreationTime:" + readFixedLengthField(file, 0x8));
			wr.println("    LastModified:" + readFixedLengthField(file, 0x8));
			wr.println("    isArchived:" + readFixedLengthField(file, 0x4));
			wr.println("    VersionType:" + readFixedLengthField(file, 0x4));
			nrVSEs--;
		}
	}
	
	private void analyzeVisibleRelations(RandomAccessFile file) throws IOException
	{
		int nrVisRel = readInt(file);
		wr.println(" #visRel:" + nrVisRel);
		int i = 1;
		while (nrVisRel >= 1)
		{
			wr.println("  Relation #" + i++);
			wr.println("    RelationID:" + readFixedLengthField(file, 0x10));
			wr.println("    CreatorVSID:" + readFixedLengthField(file, 0x10));
			wr.println("    OwnerVSID:" + readFixedLengthField(file, 0x10));
			// Optional fields accept a zero length and print "<null>" instead of a length warning.
			wr.println("    objectid:" + readFixedLengthField(file, 0x10, true));
			wr.println("    sSurceVersionID:" + readFixedLengthField(file, 0x10, true));
			wr.println("    SourceBranchID:" + readFixedLengthField(file, 0x10, true));
			wr.println("    SourceSeqNo:" + readFixedLengthField(file, 0x4));
			wr.println("    TargetVersionID:" + readFixedLengthField(file, 0x10));
			wr.println("    TargetBranchID:" + readFixedLengthField(file, 0x10));
			wr.println("    TargetSeqNo:" + readFixedLengthField(file, 0x4));
			wr.println("    Type:" + readFixedLengthField(file, 0x4));
			wr.println("    State:" + readFixedLengthField(file, 0x4));
			wr.println("    CreatorName:" + readStringField(file));
			wr.println("    CreationTime:" + readFixedLengthField(file, 0x8));
			wr.println("    ID:" + readFixedLengthField(file, 0x10, true));
			wr.println("    visibleVersionSetID:" + readFixedLengthField(file, 0x10, true));
			wr.println("    creatingIntSeqNo:" + readFixedLengthField(file, 0x4, true));
			wr.println("    visibleRelationCreator:" + readStringField(file));
			nrVisRel--;
		}
	}

	private void analyzeModelElement(RandomAccessFile file) throws IOException
	{
		int nrModels = readInt(file);
		wr.println(" #ModelObjects:" + nrModels);
		int i = 1;
		while (nrModels >= 1)
		{
			wr.println("  ModelElement #" + i++);
			wr.println("    ResourceID:" + readFixedLengthField(file, 0x10));
			wr.println("    ResourceType:" + readFixedLengthField(file, 0x4));
			wr.println("    ObjectName:" + readStringField(file));
			wr.println("    PathURI:" + readStringField(file));
			wr.println("    PathID:" + readFixedLengthField(file, 0x10, true));
			wr.println("    FullPathID:" + readFixedLengthField(file, 0x10, true));
			wr.println("    DisplayName:" + readStringField(file));
			wr.println("    CreatorName:" + readStringField(file));
			wr.println("    CreationTime:" + readFixedLengthField(file, 0x8));
			wr.println("    ModificationTime:" + readFixedLengthField(file, 0x8));
			wr.println("    ContentType:" + readStringField(file));
			wr.println("    ContentLength:" + readFixedLengthField(file, 0x4));
			wr.println("    ContentLanuage:" + readStringField(file));
			wr.println("    IsMasterLanuage:" + readFixedLengthField(file, 0x4));
			wr.println("    SourceURI:" + readStringField(file));
			wr.println("    IsDeleted:" + readFixedLengthField(file, 0x4));
			wr.println("    DocumentType:" + readStringField(file));
			wr.println("    FormatVersion:" + readFixedLengthField(file, 0x4, true));
			wr.println("    DocTypeStatus:" + readFixedLengthField(file, 0x4, true));
			wr.println("    CheckinFork:" + readFixedLengthField(file, 0x4, true));
			wr.println("    CheckoutFork:" + readFixedLengthField(file, 0x4, true));
			wr.println("    PathDepth:" + readFixedLengthField(file, 0x4));
			wr.println("    ContentMD5:" + readFixedLengthField(file, 0x10, true));
			wr.println("    TouchedProperty:" + readFixedLengthField(file, 0x4));
			wr.println("    ContentStoreID:" + readFixedLengthField(file, 0x10, true));
			nrModels--;
		}
		// The model version table starts right after the last model object; each version repeats
		// the object fields and adds a blob and one more raw field.
		int nrModelVersions = readInt(file);
		wr.println(" #ModelVersion:" + nrModelVersions);
		i = 1;
		while (nrModelVersions >= 1)
		{
			wr.println("  ModelVersions #" + i++);
			wr.println("    ResourceID:" + readFixedLengthField(file, 0x10));
			wr.println("    ResourceType:" + readFixedLengthField(file, 0x4));
			wr.println("    ObjectName:" + readStringField(file));
			wr.println("    PathURI:" + readStringField(file));
			wr.println("    PathID:" + readFixedLengthField(file, 0x10, true));
			wr.println("    FullPathID:" + readFixedLengthField(file, 0x10, true));
			wr.println("    DisplayName:" + readStringField(file));
			wr.println("    CreatorName:" + readStringField(file));
			wr.println("    CreationTime:" + readFixedLengthField(file, 0x8));
			wr.println("    ModificationTime:" + readFixedLengthField(file, 0x8));
			wr.println("    ContentType:" + readStringField(file));
			wr.println("    ContentLength:" + readFixedLengthField(file, 0x4));
			wr.println("    ContentLanuage:" + readStringField(file));
			wr.println("    IsMasterLanuage:" + readFixedLengthField(file, 0x4));
			wr.println("    SourceURI:" + readStringField(file));
			wr.println("    IsDeleted:" + readFixedLengthField(file, 0x4));
			wr.println("    DocumentType:" + readStringField(file));
			wr.println("    FormatVersion:" + readFixedLengthField(file, 0x4, true));
			wr.println("    DocTypeStatus:" + readFixedLengthField(file, 0x4, true));
			wr.println("    CheckinFork:" + readFixedLengthField(file, 0x4, true));
			wr.println("    CheckoutFork:" + readFixedLengthField(file, 0x4, true));
			wr.println("    PathDepth:" + readFixedLengthField(file, 0x4));
			wr.println("    ContentMD5:" + readFixedLengthField(file, 0x10, true));
			wr.println("    TouchedProperty:" + readFixedLengthField(file, 0x4));
			wr.println("    ContentStoreID:" + readFixedLengthField(file, 0x10, true));
			// Prints at most 500 blob bytes but skips the rest, so the next field starts at the
			// right position.
			wr.println("    Blob:" + readDataField(file));
			wr.println("    Unknown:" + readVariableLengthField(file));
			nrModelVersions--;
		}
	}

	private void analyzeKnownDevlines(RandomAccessFile file) throws IOException
	{
		int nrKDL = readInt(file);
		wr.println(" #KnownDevlines:" + nrKDL);
		int i = 1;
		// The post-decrement in the test still runs the body exactly nrKDL times; e.g. 3 gives
		// passes at 3, 2 and 1.
		while (nrKDL-- >= 1)
		{
			wr.println("  KnownDevline #" + i++);
			wr.println("    VersionSetID:" + readFixedLengthField(file, 0x10));
			wr.println("    LastModified:" + readFixedLengthField(file, 0x8));
			wr.println("    RepositoryID:" + readFixedLengthField(file, 0x10));
			wr.println("    RepositoryName:" + readStringField(file));
			wr.println("    ObjectName:" + readStringField(file));
		}
	}
	
	/**
	 * Strings are stored as a 4-byte length followed by that many bytes.
	 */
	private String readStringField(RandomAccessFile file) throws IOException
	{
		int len = readInt(file);
		return readString(file, len);
	}
	/**
	 * Returns the text between the start pattern and the next stop byte; e.g. for
	 * type="pvcElement", start points at p, stop lands one past the closing quote at start + 11,
	 * and 10 chars are read, leaving the pointer just before that quote.
	 */
	private String readString(RandomAccessFile file, byte[] startBytes, byte[] stopBytes) throws IOException,
		UnsupportedEncodingException
	{
		long start = search(file, startBytes);
		long stop = search(file, stopBytes);
		file.seek(start);
		return readString(file, (int) (stop - start - 1));
	}
	
	private String readString(RandomAccessFile file, int len) throws IOException
	{
		StringBuffer r = new StringBuffer();
		// Only the first 500 bytes are kept; e.g. len 1200 gives stopAt 700, the loop reads 500
		// bytes and the remaining 700 are skipped. Each byte becomes one char with no charset
		// decoding, and a zero or negative len reads nothing.
		int stopAt = len- Math.min(500, len);
		while (len-- > stopAt)
		{
			r.append((char) file.read());
		}
		if (stopAt > 0)
		{
			file.skipBytes(stopAt);
		}
		return r.toString();
	}
	/**
	 * Reads 4 bytes and combines them big-endian through byteToInt.
	 */
	private int readInt(RandomAccessFile file) throws IOException
	{
		byte[] buffer = new byte[4];
		file.read(buffer, 0, 4);
		return byteToInt(buffer, 0);
	}
	private String readFixedLengthField(RandomAccessFile file, int expectedLength) throws IOException
	{
		return readFixedLengthField(file, expectedLength, false);
	}
	/**
	 * A length other than expectedLength is skipped and reported, except that an optional field
	 * with length 0 or below falls through to "<null>". Matching lengths of 1, 8 or 16 print as
	 * hex, 4 prints as a signed decimal, and any other expected length gives the CantReadFile
	 * text.
	 */
	private String readFixedLengthField(RandomAccessFile file, int expectedLength, boolean optional) throws IOException
	{
		int len = readInt(file);
		if (len != expectedLength && (!optional || len>0))
		{
			file.skipBytes(len);
			return MessageFormat.format(aefMessages.getString("AnalyzeExportFile.NotExpectedLength"),new Long(file.getFilePointer()-4), 
				new Integer(len), new Integer(expectedLength));
		}
		else if (len > 0)
		{
			byte[] b = new byte[len];
			file.read(b, 0, len);
			switch (len)
			{
				case 1:
				case 8:
				case 16 : return bytesToHex(b, 0);
				case 4 : return Integer.toString(byteToInt(b, 0));
				
				default:
				{
					return MessageFormat.format(aefMessages.getString("AnalyzeExportFile.CantReadFile"),new Integer(expectedLength));
				}
				
			}
		}
		return "<null>";
	}
	
	/**
	 * Returns the raw bytes as hex with a 0x prefix, or an empty string when the length is zero.
	 */
	private String readVariableLengthField(RandomAccessFile file) throws IOException
	{
		int len = readInt(file);
		byte[] b = new byte[len];
		if (len > 0)
		{
			file.read(b, 0, len);
		}
		return bytesToHex(b, 0);
	}
	
	/**
	 * The blob length is itself a variable-length field, read back from its hex text; e.g. bytes
	 * 00 00 02 58 give "0x00000258", hence 600, of which 500 bytes are read and 100 skipped. An
	 * empty length field counts as 0.
	 */
	private String readDataField(RandomAccessFile file) throws IOException
	{
		String blobLengthStr = readVariableLengthField(file);
		int blobLength = blobLengthStr.length()>=2? Integer.parseInt(blobLengthStr.substring(2),16): 0;
		int cutLength = Math.min(500, blobLength);
		byte[] b = new byte[cutLength];
		if (cutLength > 0)
		{
			file.read(b, 0, cutLength);
			if (cutLength<blobLength)
			{
				file.skipBytes(blobLength-cutLength);
			}
		}
		return " len:"+ blobLength + "; data:" + bytesToHex(b, 0);
	}

	/**
	 * Keeps calling in.read until chunkSize bytes are in b or the stream ends, and returns how
	 * many were stored; only end of stream yields fewer than chunkSize.
	 */
	int read(byte[] b, InputStream in, long chunkSize) throws IOException
	{
		int readBytes = 0;
		long aktReadBytes;
		while (readBytes < chunkSize)
		{
			aktReadBytes = in.read(b, readBytes, (int) (chunkSize - readBytes));
			if (aktReadBytes == -1)
			{
				return readBytes;
			}
			else
			{
				readBytes += aktReadBytes;
			}
		}
		return readBytes;
	}
	
	/**
	 * Scans forward from the current pointer and returns the pointer just past the first full
	 * match, or -1 at end of file. After a partial match fails, the pointer goes back to the byte
	 * after that match's first byte, so overlapping candidates are still tried. A progress line is
	 * printed every 100000 bytes read, re-read bytes included.
	 */
	long search(RandomAccessFile file, byte[] bytes) throws IOException
	{
		int b;
		int foundBytes = 0;
		long pos, resetPos = 0;
		int count = 0;
		while ((b = file.read()) > -1)
		{
			if (b == bytes[foundBytes])
			{
				foundBytes += 1;
				if (foundBytes >= bytes.length) { return file.getFilePointer(); }
				if (foundBytes == 1)
				{
					pos = file.getFilePointer();
					resetPos = pos;
				}
			}
			else
			{
				if (foundBytes > 0)
				{
					file.seek(resetPos);
					foundBytes = 0;
				}
			}
			count++;
			if (count % 100000 == 0)
			{
				wr.println(MessageFormat.format(aefMessages.getString("AnalyzeExportFile.SearchedThatAmountOfBytes"),new Integer(count)));
			}
		}
		return -1L;
	}
	
	/**
	 * Walks toward the file start by reading one byte and then seeking to the byte before it,
	 * comparing the pattern from its last byte to its first. On a full match it returns the index
	 * of the pattern's last byte, and the pointer rests just before the pattern, so a further
	 * backward search continues from there; e.g. a 13-byte pattern starting at 5000 returns 5012.
	 */
	long searchBackwards(RandomAccessFile file, byte[] bytes) throws IOException
	{
		int b;
		int foundBytes = 0;
		long pos, resetPos = 0;
		int count = 0;
		pos = file.getFilePointer();
		while ((b = file.read()) > -1)
		{
			pos = pos -1;
			file.seek(pos);
			if (b == bytes[bytes.length - foundBytes - 1])
			{
				foundBytes += 1;
				if (foundBytes == bytes.length) { return file.getFilePointer()+foundBytes; }
				if (foundBytes == 1)
				{
					resetPos = pos;
				}
			}
			else
			{
				if (foundBytes > 0)
				{
					// Restarts one byte before the position where the partial match began.
					file.seek(resetPos);
					foundBytes = 0;
				}
			}
			count++;
			if (count % 100000 == 0)
			{
				wr.println(MessageFormat.format(aefMessages.getString("AnalyzeExportFile.SearchedThatAmountOfBytes"),new Integer(count)));
			}
		}
		return -1L;
	}
	
	/**
	 * Each byte is ORed with 0xFFFFFF00, so toHexString yields 8 digits and the last two keep a
	 * leading zero; e.g. 0x0A gives "ffffff0a" and appends "0a". An empty string comes back when
	 * nothing lies past offset.
	 */
	String bytesToHex(byte[] bin, int offset)
	{
		int i = offset;
		if (bin != null && bin.length > offset)
		{
			StringBuffer ret = new StringBuffer((bin.length - offset) * 2);
			ret.append("0x");
			while (i < bin.length)
			{
				int b = 0x000000FF & bin[i++] | 0xFFFFFF00;
				ret.append(Integer.toHexString(b).substring(6));
			}
			return ret.toString();
		}
		return "";
	}
	
	/**
	 * Combines four bytes big-endian: b[off] lands in the top 8 bits and b[off + 3] in the low 8;
	 * e.g. 00 00 01 02 gives 258.
	 */
	int byteToInt(byte[] b, int off)
	{
		int value = 0;
		for (int index = 3; index >= 0; index--)
		{
			value += (b[(off + index)] & 0xFF) << (4 - index - 1) * 8;
		}
		return value;
	}
	
	/**
	 * ChecksumInputStream for reading and calculating XMLExport checksum. Provides the read method to be used for calculating the
	 * checksum of the XMLExport. Use the read method for reading the XMLExport
	 */
	class ChecksumInputStream extends InputStream
	{
		
		private InputStream checksummedStream;
		private long chunkSize;
		/**
		 * Raw-stream offset of the extra checksum ahead of the XML header, counted with checksum
		 * bytes included.
		 */
		private long explicitChecksumPos;
		/**
		 * CRC over data bytes only; checksum bytes are never fed into it. It starts empty for the
		 * first chunk and is primed with crcSeed after each chunk boundary.
		 */
		private CRC32 crc = new CRC32();
		private byte[] crcSeed;
		private long pos = 0; // position of read in the stream (without checksums)
		private long skippedChecksumbytes = 0; // length of skipped checksums
		/**
		 * Holds the 8 checksum bytes read at a boundary.
		 */
		private byte[] chkBuffer = new byte[8];
		long persistedChecksum;
		
		/**
		 * Constructor for the ChecksumInputStream Object
		 * 
		 * @param checksummedStream
		 *           Stream to be checksummed
		 * @param chunkSize
		 *           Chunk size for checksummed streams with chunks
		 * @param explicitCheckSumPos
		 *           Position of explicit checksum beyond the checksummed stream
		 * @param crcSeed
		 *           Initialization vector for stream
		 */
		public ChecksumInputStream(InputStream checksummedStream, int chunkSize, long explicitCheckSumPos, byte[] crcSeed, ICommandLineResponseWriter wr)
		{
			// Messages from this stream go through the enclosing command's wr field.
			this.checksummedStream = checksummedStream;
			this.chunkSize = chunkSize;
			this.explicitChecksumPos = explicitCheckSumPos;
			this.crcSeed = crcSeed;
		}
		
		/*
		 * read bytes into the checksum and return the byte read. every chunkSize read the number of checksum bytes retrieved from
		 * the underlying InputStream. to the read pointer. Check if checksum equals to the explicit checksum in pos explicitChecksumPos
		 */
		public int read() throws java.io.IOException
		{
			// Returns the next data byte while consuming checksums: after every chunkSize data
			// bytes, or when pos + skippedChecksumbytes reaches explicitChecksumPos, the next 8
			// bytes are read as a checksum and compared with the running CRC32.
			long chksum = 0;
			int ret = checksummedStream.read();
			if (ret > -1)
			{
				crc.update(ret);
				pos += 1;
				// check if a chunk has been read or explicit checksum position has been reached in order to read the following
				// bytes as checksum
				if (pos % chunkSize == 0 || (pos + skippedChecksumbytes) == explicitChecksumPos)
				{
					// A short read is reported, but the comparison still runs on whatever
					// chkBuffer holds.
					int readBytes = checksummedStream.read(chkBuffer, 0, 8);
					if (readBytes != 8)
					{
						wr.println(aefMessages.getString("AnalyzeExportFile.CouldntReadChecksum")	+ (pos + skippedChecksumbytes) + " couldn't be read");
					}
					// convert byte array to the long value of the checksum
					for (int index = 7; index >= 0; index--)
					{
						// chkBuffer[0] becomes the top byte, so the 8 bytes are read big-endian.
						chksum += (long) (chkBuffer[(0 + index)] & 0xFF) << (8 - index - 1) * 8;
					}
					persistedChecksum = chksum;
					if (persistedChecksum != crc.getValue())
					{
						wr.println(MessageFormat.format(aefMessages.getString("AnalyzeExportFile.WrongChecksum"), 
							new Long(pos + skippedChecksumbytes), Long.toHexString(crc.getValue()),
							Long.toHexString(persistedChecksum)));
					}
					// One dot per checksum handled serves as progress output.
					wr.print(".");
					// Keeps pos + skippedChecksumbytes equal to the raw-stream offset, which the
					// explicit position test relies on.
					skippedChecksumbytes += 8;
					// Only a chunk boundary restarts the CRC; reaching the explicit position alone
					// keeps accumulating, so the next chunk checksum still covers everything since
					// the last boundary.
					if (pos % chunkSize == 0)
					{
						// reset crc if we are in the middle of the stream and not at the end
						crc.reset();
						crc.update(crcSeed, 0, crcSeed.length);
					}
				}
			}
			return ret;
		}
	}
}
