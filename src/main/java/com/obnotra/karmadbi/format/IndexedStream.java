/*
 * Writes records as bytes to a data file plus an index file that maps every Nth line number to its
 * byte offset, then reads a range of lines back by jumping to the nearest index entry and counting
 * separators from there. open either creates or truncates both files for writing, or loads the
 * index header for reading; write and markNewLine append bytes and end each record; close rewrites
 * the header as complete. The index file is an 18-byte header (a 2-byte status char and two longs)
 * followed by 16-byte entries of line number and data offset. Line numbers start at 1.
 */
package com.obnotra.karmadbi.format;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class IndexedStream extends OutputStream {

	/**
	 * Both streams stay null until open runs, so close, getLinePosition and getRows need open
	 * first.
	 */
	private RandomAccessFile indexStream = null;
	private RandomAccessFile dataStream = null;
	private File indexFile = null;
	private File dataFile = null;
	/**
	 * Set only by a write-mode open; it tells close to rewrite the header.
	 */
	private boolean openForWrite = false;
	/**
	 * readStatus, readRows and readIndex hold the header last loaded by readHeader.
	 */
	private char readStatus;
	private long readRows = 0;
	private long readIndex = 0;

	/**
	 * An index entry is written whenever the line counter is a multiple of this, so it must be
	 * nonzero, and it must be set before open so the header stores the interval actually used.
	 */
	private int indexAtLine = 20;
	protected long numberOfBytesWritten = 0;
	/**
	 * Number of the line now being written, not of lines finished; starting at 1 is why close
	 * stores this minus one as the record count.
	 */
	protected long numberOfLinesWritten = 1;
	private String baseFileName;
	private String basePath;
	/**
	 * Byte that ends each record in the data file; getLinePosition and getRows split the data on
	 * it.
	 */
	protected byte recordSeparator = 30;

	private static final String INDEX_EXT = ".idx";
	private static final String DATA_EXT = ".dat";

	public static final char WRITING = 'W';
	public static final char COMPLETE = 'C';

	public IndexedStream() {
		super();
	}

	@Override
	public void close() throws IOException {
		if (openForWrite) {
			// writeIndexHeader seeks to offset 0, so this replaces the WRITING header without
			// touching the entries after it. Example: after 3 markNewLine calls the counter is 4
			// and the header records 3 rows.
			writeIndexHeader(COMPLETE, numberOfLinesWritten - 1, getIndexAtLine());
		}

		getIndexStream().close();
		getDataStream().close();

		super.close();
	}

	@Override
	public void flush() {
		// does nothing
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {

		getDataStream().write(b, off, len);
		// This counter is the data offset that markNewLine stores in index entries, so every data
		// write has to pass through this method to keep offsets right.
		numberOfBytesWritten = numberOfBytesWritten + len;

	}

	@Override
	public void write(int b) throws IOException {
		// The cast keeps only the low 8 bits of the int, as OutputStream.write(int) requires.
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(String str) throws IOException {
		// Encodes with the platform default charset; offsets follow the byte count, not the char
		// count.
		write(str.getBytes());
	}

	public int getIndexAtLine() {
		return indexAtLine;
	}

	public void setIndexAtLine(int indexAtLine) {
		this.indexAtLine = indexAtLine;
	}

	public String getBaseFileName() {
		return baseFileName;
	}

	public void setBaseFileName(String baseFileName) {
		this.baseFileName = baseFileName;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public File getIndexFile() {
		// Built once from the base path and name and then cached, so later setBasePath or
		// setBaseFileName calls do not change it unless setIndexFile replaces it.
		if (this.indexFile == null) {
			this.indexFile = new File(getBasePath(), getBaseFileName()
					+ INDEX_EXT);
		}
		return this.indexFile;
	}

	public File getDataFile() {
		if (this.dataFile == null) {
			this.dataFile = new File(getBasePath(), getBaseFileName()
					+ DATA_EXT);
		}
		return this.dataFile;
	}

	protected void setIndexFile(File f) {
		this.indexFile = f;
	}

	protected void setDataFile(File f) {
		this.dataFile = f;
	}

	public void open(String basePath, String baseFileName, String openMode)
			throws IOException {
		setBasePath(basePath);
		setBaseFileName(baseFileName);

		setIndexStream(new RandomAccessFile(getIndexFile(), openMode));
		setDataStream(new RandomAccessFile(getDataFile(), openMode));

		// Any mode containing W in either case counts as writing: "rw" does, "r" does not.
		if (openMode.toUpperCase().contains("W")) {
			// Truncating both files starts a fresh pair; writing the WRITING header then leaves
			// the index pointer at offset 18, where entries follow.
			getIndexStream().setLength(0);
			getDataStream().setLength(0);
			writeIndexHeader(WRITING, 0, getIndexAtLine());
			openForWrite = true;
		} else {
			// Read mode only loads the header into readStatus, readRows and readIndex.
			getIndexStream().seek(0);
			readHeader();
		}
	}

	public RandomAccessFile getIndexStream() {
		return indexStream;
	}

	public void setIndexStream(RandomAccessFile indexStream) {
		this.indexStream = indexStream;
	}

	public RandomAccessFile getDataStream() {
		return dataStream;
	}

	public void setDataStream(RandomAccessFile dataStream) {
		this.dataStream = dataStream;
	}

	/**
	 * Header: status char, number of records, and the number of records
	 * between index entries
	 */
	private void writeIndexHeader(char status, long numberOfLinesWritten,
			long numberOfLinesBetweenEntries) throws IOException {
		// set index stream to beginning of the file
		getIndexStream().seek(0);
		// write status - basically to mark the file as "being written" versus
		// written
		getIndexStream().writeChar(status);
		// write the number of "records" in the file
		getIndexStream().writeLong(numberOfLinesWritten);
		// write the indexing interval (records between index entries)
		getIndexStream().writeLong(numberOfLinesBetweenEntries);

	}

	/**
	 * Appends at the index stream's current position, which after the header write in open is the
	 * end of the entries written so far.
	 */
	private void writeCurrentIndex(long numberOfLinesWritten,
			long numberOfBytesWritten) throws IOException {
		getIndexStream().writeLong(numberOfLinesWritten); // number of lines
		getIndexStream().writeLong(numberOfBytesWritten); // position in
															// stream
	}

	public void markNewLine() throws IOException {

		getDataStream().write(recordSeparator);
		numberOfBytesWritten++;
		numberOfLinesWritten++;

		if (numberOfLinesWritten % getIndexAtLine() == 0) {
			writeCurrentIndex(numberOfLinesWritten, numberOfBytesWritten);
		}
	}

	/**
	 * Returns the data offset where line findLine starts: it walks the index to the last entry
	 * below findLine, then scans the data forward from that entry's offset counting separators.
	 * The scan moves the data stream's position, so callers must seek before reading.
	 */
	public long getLinePosition(long findLine) throws IOException {
		long cLine = 1;
		long pcLine = 1; // previous cLine (line #)
		long pos = 0;
		long ppos = 0;
		long skipToPosition = 0;

		getIndexStream().seek(0);// move to beginning of index file
		// Loading the header leaves the index pointer at the first entry and refreshes the header
		// fields.
		readHeader();

		try {
			/* walk the index to find the nearest line */

			while (findLine > cLine) {
				pcLine = cLine;
				ppos = pos; // save last position
				// reading past the last entry ends the walk with an EOFException
				cLine = getIndexStream().readLong();
				pos = getIndexStream().readLong();
			}
		} catch (EOFException eof) {
			System.out.println("getLinePosition exception = " + eof); // Just
																		// trap
																		// EOFError
		} catch (IOException ioe) {
			throw ioe;
		}
		skipToPosition = ppos;

		getDataStream().seek(ppos);
		// now we need to find the line....
		// iterate over the data file finding the line that's needed
		System.out.println(new StringBuilder("skipToPos: ").append(skipToPosition).append("  lineNeeded: ").append(findLine).append(" pcLine: ").append(pcLine).append(" ppos: ").append(ppos).toString());
		// Separators left to skip, 52 - 40 = 12 in the example; findLine 1 or less gives zero and
		// returns offset 0.
		long seekRecords = (findLine - pcLine);

		byte[] buffer = new byte[1024 * 4];
		int i = 0;
		int bytesRead = 0;

		while (seekRecords > 0) {
			bytesRead = getBuffer(buffer);
			if (bytesRead < 0) {
				break;
			}

			for (i = 0; i < bytesRead && seekRecords > 0; i++) {

				if (buffer[i] == recordSeparator) {
					seekRecords--;
				}
			}

			// When the count runs out inside a buffer, i already points one past the separator
			// that ended it, so the result is the first byte of the wanted line; if the data ends
			// first, the result is the end of the data read.
			if (seekRecords > 0) {
				skipToPosition = skipToPosition + bytesRead;
			} else {
				skipToPosition = skipToPosition + i;
			}
		}

		return skipToPosition;
	}

	public char getHeaderStatus() {
		return readStatus;
	}

	public long getHeaderRows() {
		return readRows;
	}

	public long getHeaderIndex() {
		return readIndex;
	}

	private void readHeader() throws IOException {
		// expect to be at beginning of index stream

		readStatus = getIndexStream().readChar();
		readRows = getIndexStream().readLong();
		readIndex = getIndexStream().readLong();

	}

	private int getBuffer(byte[] buffer) throws IOException {
		System.out.println("Read Buffer:");
		return getDataStream().read(buffer);
	}

	/**
	 * Returns numberOfRows strings starting at line startRow, each without its separator; if the
	 * data ends first, the remaining entries stay null, or the current one holds the unterminated
	 * tail.
	 */
	public String[] getRows(int startRow, int numberOfRows) throws IOException {
		String[] foo = new String[numberOfRows]; // contents of each row read

		// **************************************************************
		// FIND ROW
		// **************************************************************

		// find row position
		long pos = getLinePosition(startRow);

		// seek row position in data file
		getDataStream().seek(pos);

		// read each row and capture into string array foo
		// a row may span buffers, so a partial row is kept and completed on
		// the next read
		byte[] buffer = new byte[1024 * 4];

		int i = 0;
		int bytesRead = 0;
		int startPos = 0;
		int onRow = 0;

		System.out.println(new StringBuilder("onRow: ").append(onRow).append("  numberOfRows: ").append(numberOfRows).toString());

		while (onRow < numberOfRows) {

			bytesRead = getBuffer(buffer);
			if (bytesRead < 0) {
				break;
			}
			startPos = 0;
			System.out.println(new StringBuilder("First Buffer Char: ").append(new String(buffer, 0, 1)).toString());

			for (i = 0; i < bytesRead && onRow < numberOfRows; i++) {

				if (buffer[i] == recordSeparator) {

					if (foo[onRow] != null && foo[onRow].length() > 0) {
						// A row begun in the previous buffer is completed by appending this
						// buffer's part.
						foo[onRow] = foo[onRow] + new String(buffer, startPos, i - startPos);
					} else {
						foo[onRow] = new String(buffer, startPos, i - startPos);
					}

					// The next row starts just after the separator.
					startPos= i + 1;
					onRow++;
				}
			}

			// The loop reached the buffer end with rows still wanted, so the unterminated tail is
			// kept in foo[onRow] and completed on the next read.
			if (onRow < numberOfRows) {
				foo[onRow] = (foo[onRow] == null ? "" : foo[onRow]) + new String(buffer, startPos, i - startPos);
			}
		}

		return foo;
	}

	public static void main(String[] args) {
		String testRow = "This   is      a Simulated text string that needs to be writen as the record it could contain <html> tags and other <tags> but just needs to be long enought for testing...";
		String basePath = "./";

		// Writing a file...
		try (IndexedStream ilw = new IndexedStream()) {

			ilw.open(basePath, "foo", "rw");
			for (int i = 1; i < 100000; i++) {
				ilw.write(new StringBuilder("Record # ").append(i).append(" (")
						.append(testRow).append(")\n").toString());
				ilw.markNewLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reading the file back to get a particular line...

		try (IndexedStream ilr = new IndexedStream()) {

			ilr.open(basePath, "foo", "r");

			System.out.println(new StringBuilder("====================>\nFind Line 52: at ").append(ilr.getLinePosition(52)).toString());
			System.out.println("====================>\n");

			String[] rows = ilr.getRows(1, 10);
			for (int i = 0; i < rows.length; i++) {
				System.out.println(new StringBuilder("Row: ").append(i).append(" ").append(rows[i]).toString());
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
