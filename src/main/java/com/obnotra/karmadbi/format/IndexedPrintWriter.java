package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.Logger;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.Locale;

/**
 *
 * IndexedPrintWriter Uses a binary file and an index file to hold a characters.
 * It's basic function is to apend character stream to a binary file though the
 * working functional interface of the PrintWriter class. After the stream is
 * closed, the resulting binary file can re-opened to serve as a seekable/line
 * base.
 *
 */
public class IndexedPrintWriter extends PrintWriter {

    private static Logger logger = Logger.getLogger(IndexedPrintWriter.class);
    private RandomAccessFile indexStream = null;
    private RandomAccessFile dataStream = null;
    private File indexFile = null;
    private File dataFile = null;
    private boolean openForWrite = false;
    private char readStatus;  //C = closed (fully) W - writing
    private long readRows = 0;
    private long readIndex = 0;
    private int indexAtLine = 50;
    protected long numberOfBytesWritten = 0; //Start at char 0
    protected long numberOfLinesWritten = 1; //Start at row 1
    private String baseFileName;
    private String basePath;
    private String mode;
    protected byte recordSeparator = (byte) 0X1E;
    private static final int DEFAULT_INDEX_SIZE = 50;
    private static final String INDEX_EXT = ".idx";
    private static final String DATA_EXT = ".dat";
    public static final char WRITING = 'W';
    public static final char COMPLETE = 'C';
    public static String LINE_SEPERATOR = "\n";
    public static final String CONSTRUCTOR_NOT_SUPPORTED =
            "The constructor used is not supported";
    public static final String UNSUPPORTED =
            "The method used is not supported";

    /**
     * Create an un-opened Instance
     */
    public IndexedPrintWriter() {
        // PrintWriter needs a non-null Writer. The output methods are overridden to write to the
        // data file, so this writer never receives data.
        super(new StringWriter()); // Print writer needs something ...
    }

    /**
     * Create an IndexedPrintWriter with the given parameters set; open() must
     * still be called before use.
     * basePath = the base file path where the .idx and .dat files will be
     * stored. fileName = base file name (nust not include dat or idx extension)
     * mode = Open() mode "r" = read "rw" = read and write to new empty
     * files("rw"); existing files are emptied
     *
     * @param basePath
     * @param fileName
     * @param mode "r" read-only
     */
    public IndexedPrintWriter(String basePath, String fileName, String mode) {
        super(new StringWriter()); // Print writer needs something ...
        setBasePath(basePath);
        setBaseFileName(fileName);
        setMode(mode);
    }

    /**
     * Open and initalize the IndexedPrintWriter This procedure *must* be called
     * prior to using this object to write or read lines
     *
     * @param basePath
     * @param fileName
     * @param mode "r" = read "rw" = read and write to new empty files("rw");
     * existing files are emptied
     * @throws IOException
     */
    public void open(String basePath, String fileName, String mode) throws IOException {
        setBasePath(basePath);
        setBaseFileName(fileName);
        setMode(mode);
        open();
    }

    /**
     * Open and initalize the IndexedPrintWriter This procedure *must* be called
     * prior to using this object to write or read lines
     *
     * @throws IOException
     */
    public void open() throws IOException {
        // LINE_SEPERATOR is static, so each open() resets it for every instance.
        LINE_SEPERATOR = System.getProperty("line.separator", "\n");
        // Both files use the same mode. In "r" mode they must already exist.
        this.indexStream = new RandomAccessFile(getIndexFile(), mode);
        this.dataStream = new RandomAccessFile(getDataFile(), mode);
        // Any mode containing W after upper-casing, such as "rw", counts as writing. Both files
        // are emptied first, as writing starts at offset 0. The header then says W with 0 rows,
        // and the pointer sits just past it, so entries append after the header.
        if (getMode().toUpperCase().contains(WRITING + "")) {
            this.indexStream.setLength(0);
            this.dataStream.setLength(0);
            writeIndexHeader(WRITING, 0, getIndexAtLine());
            //set a flag to mark this a open for write
            openForWrite = true;
        } else {
            //open for reading
            getIndexStream().seek(0);
            // Reading the header leaves the pointer at the first index entry.
            readHeader(); //get the record numbers
        }
    }

    @Override
    public void close() {
        try {
            // Only a writer marks the header complete, storing the line count reached.
            if (openForWrite) {
                writeIndexHeader(COMPLETE,
                        this.numberOfLinesWritten,
                        getIndexAtLine());
            }
            // This requires open() to have run. On an unopened instance both streams are null.
            indexStream.close();
            dataStream.close();
        } catch (IOException e) {
            // Errors are printed, not rethrown, because PrintWriter.close() declares no
            // IOException.
            e.printStackTrace();
        }
        super.close();
    }

    public void delete() {
        getIndexFile().delete();
        getDataFile().delete();
    }

    /**
     * Writes go straight to the RandomAccessFile, so there is nothing to flush here.
     */
    @Override
    public void flush() {
        //do nothing
    }

    /**
     * Write bytes to the data stream
     *
     * @param b
     * @throws IOException
     */
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Write bytes to the data stream
     *
     * @param b
     * @throws IOException
     */
    public void write(byte[] b, int off, int len) throws IOException {
        getDataStream().write(b, off, len);
        numberOfBytesWritten += len;
    }

    /**
     * write and byte to the Data Stream
     *
     * @param b
     */
    @Override
    public void write(int b) {
        try {
            // Only the low eight bits are stored, so a char above 0xFF loses its high byte.
            getDataStream().write((byte) b);
        } catch (IOException e) {
            logger.error(e);
            return;
        }
        numberOfBytesWritten += 1;
    }

    /**
     * write and Str to the Data Stream
     *
     * @param str
     */
    @Override
    public void write(String str) {
        try {
            // String bytes use the platform default charset. getRows decodes with the same
            // default.
            write(str.getBytes());
        } catch (IOException e) {
            logger.error(e);
        }
    }

    //***  getters and setters
    //number of lines between index entries
    public int getIndexAtLine() {
        return indexAtLine;
    }

    public void setIndexAtLine(int indexAtLine) {
        // This must be non-zero, because markNewLine takes the line count modulo it. Set it before
        // open(), since it is stored in the header.
        this.indexAtLine = indexAtLine;
    }

    /**
     * Return the baseFileName string
     *
     * @return Returns the baseFileName.
     */
    public String getBaseFileName() {
        return baseFileName;
    }

    /**
     * Set the baseFileName string
     *
     * @param baseFileName The baseFileName to set.
     */
    public void setBaseFileName(String baseFileName) {
        this.baseFileName = baseFileName;
    }

    /**
     * Return the basePath string
     *
     * @return Returns the basePath.
     */
    public String getBasePath() {
        return basePath;
    }

    /**
     * set the basePath string
     *
     * @param basePath The basePath to set.
     */
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * The File is built once, so changing basePath or baseFileName after the first call has no
     * effect on it.
     */
    public File getIndexFile() {
        if (indexFile == null) {
            indexFile = new File(getBasePath(), getBaseFileName() + INDEX_EXT);
        }
        return indexFile;
    }

    public File getDataFile() {
        if (dataFile == null) {
            dataFile = new File(getBasePath(), getBaseFileName() + DATA_EXT);
        }
        return dataFile;
    }

    public String getMode() {
        return mode;
    }

    protected void setIndexFile(File indexFile) {
        this.indexFile = indexFile;
    }

    protected void setDataFile(File dataFile) {
        this.dataFile = dataFile;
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

    //** write the head and state of the Index object 
    private void writeIndexHeader(char status, long rows, long indexSize) throws IOException {
        // A second close() finds the channel closed and returns here. So closing twice, as
        // try-with-resources after an explicit close() does, does not throw.
        if (!getIndexStream().getChannel().isOpen()) {
            return;  //protect from Hidden Shut off.
        }
        // The header is a 2-byte status char and two 8-byte longs, 18 bytes in all. Index entries
        // of two longs (16 bytes each) follow it.
        getIndexStream().seek(0);
        getIndexStream().writeChar(status);
        getIndexStream().writeLong(rows);
        getIndexStream().writeLong(indexSize);
    }

    /**
     * Append an index entry at the current index position: the line number
     * followed by the byte offset in the data file.
     */
    private void writeCurrentIndex(long nolw, long nobw) throws IOException {
        getIndexStream().writeLong(nolw);
        getIndexStream().writeLong(nobw);
    }

    //*** 
    public void markNewLine() throws IOException {
        // Records are split only by this 0x1E byte, not by println's line separator. Row numbers
        // count separators from 1.
        getDataStream().write(recordSeparator);
        numberOfBytesWritten += 1;
        numberOfLinesWritten += 1;
        //every indexAtLine lines, add an index entry and update the header
        if ((numberOfLinesWritten % getIndexAtLine()) == 0) {
            // Entries land on lines that are multiples of indexAtLine. With the default 50, the
            // first entry is written on the 49th call, when the count reaches 50.
            writeCurrentIndex(numberOfLinesWritten, numberOfBytesWritten);
            Long curPos = getIndexStream().getFilePointer();
            // writeIndexHeader leaves the pointer just past the header, so the saved position must
            // be restored, or the next entry would overwrite the first one.
            writeIndexHeader(WRITING, numberOfLinesWritten, getIndexAtLine());
            getIndexStream().seek(curPos);
        }
    }

    /**
     * By calling this method, the IndexedPrintWriter will update the header
     * information it has stored for the total number of lines. This has to be
     * called before getLeinPosition is used, in order to return the right
     * values. (In many cases = Calling getLinePosition method will do the
     * job...)
     *
     * @return
     * @throws IOException
     */
    public long getRereadHeaderRows() throws IOException {
        // The header is rewritten every indexAtLine lines while writing and again at close. This
        // returns the count as of the last rewrite.
        getIndexStream().seek(0);
        readHeader(); //get the record numbers
        return getHeaderRows();
    }

    /**
     * returns the offset in the data file where line line beings base 1
     *
     * @param lineNeeded
     * @return
     */
    public long getLinePosition(long lineNeeded) throws IOException {
        // This reads index entries until one reaches lineNeeded, keeping the one before it, or
        // line 1 at offset 0. It then counts separators in the data from that offset. Example:
        // lineNeeded 3 with no usable entry scans from 0 and returns the offset just past the
        // second separator. lineNeeded of 1 or less returns 0.
        long cLine = 1;
        long pcLine = 1;
        long pos = 0;
        long ppos = 0;
        long skipToPosition = 0;
        getIndexStream().seek(0);
        readHeader(); //get the record numbers

        try {
            // The loop ends when an entry reaches lineNeeded, or at the end of the index file,
            // which surfaces as EOFException.
            while (lineNeeded > cLine) {
                pcLine = cLine;
                ppos = pos;
                cLine = getIndexStream().readLong();
                pos = getIndexStream().readLong();
            }

        } catch (EOFException eof) {
            // do nothing = this is normal exit for reading ...
            System.out.println("getLinePosition exception =" + eof);
        } catch (IOException e) {
            throw e;
        }

        // The start is the last indexed line strictly before lineNeeded.
        skipToPosition = ppos;//account for the way we loose pos ....==> i > p 

        //Using the ppos we can now search foeward by reading line records
        getDataStream().seek(ppos);

        System.out.println("skipToPos: " + skipToPosition
                + "  lineNeeded: " + lineNeeded
                + " pcLine: " + pcLine
                + " ppos: " + ppos);
        //from here, seek lines
        long seekRecords = lineNeeded - pcLine;
        // A record may span several 4096-byte reads. The loop stops once the needed separators are
        // found or the data ends.
        byte[] buffer = new byte[4096];
        int bytesRead = 1;
        while (seekRecords > 0 && bytesRead > 0) {
            //read a portion of the file, 
            //check each byte to see if it is a separator

            bytesRead = getBuffer(buffer);
            int i;
            for (i = 0; i < bytesRead && seekRecords > 0; i++) {
                if (buffer[i] == this.recordSeparator) {
                    seekRecords -= 1;
                }
            }
            if (seekRecords > 0 && bytesRead > 0) {
                skipToPosition += bytesRead;
            } else {
                // i is one past the last separator counted, so the result points at the first byte
                // of lineNeeded.
                skipToPosition += i;
            }
        }

        return skipToPosition;
    }

    /**
     * Returns the status of the index file. IPW.COPMLETE or IPW.WRITING
     *
     * @return char status
     */
    public char getHeaderStatus() {
        return readStatus;
    }

    public long getHeaderRows() {
        return readRows;
    }

    public long getHeaderIndex() {
        return readIndex;
    }

    /**
     * After the file is loaded and read....
     */
    private void readHeader() throws IOException {
        readStatus = getIndexStream().readChar();
        readRows = getIndexStream().readLong();
        readIndex = getIndexStream().readLong();
    }

    private int getBuffer(byte[] buffer) throws IOException {
        System.out.println("Read Buffer:");
        return getDataStream().read(buffer);
    }

    /**
     * Reads number of records starting at start record inclusive
     *
     * @param startRow
     * @param numberOfRows
     * @throws IOException
     */
    public String[] getRows(int startRow, int numberOfRows) throws IOException {
        System.out.println(
                "getRows: "
                + " numberOfRows: " + numberOfRows
                + " getHeaderRows: " + (int) getHeaderRows());
        // numberOfRows sizes the result exactly. It is not limited by the header's row count.
        String[] rows = new String[numberOfRows];

        // startRow is base 1, as in getLinePosition.
        long pos = getLinePosition(startRow);
        getDataStream().seek(pos);

        //read blocks till we have the number of row boundries
        byte[] buffer = new byte[4096];
        int bytesRead = 1;
        int onRow = 0;
        int startPos = 0;
        int i = 0;
        System.out.println("onRow: " + onRow + "  numberOfRows: " + numberOfRows);
        while (onRow < numberOfRows && bytesRead > 0) {
            //read a portion of the file, 
            //check each byte to see if it is a separator

            bytesRead = getBuffer(buffer);
            startPos = 0;
            System.out.println("First Buffer Char: " + new String(buffer, 0, 1));

            // Each separator ends one row. Bytes before it in this buffer are appended to any part
            // carried over from the previous buffer.
            for (i = 0; i < bytesRead && onRow < numberOfRows; i++) {
                if (buffer[i] == this.recordSeparator) {
                    //update the row ... 
                    if (rows[onRow] != null && rows[onRow].length() > 0) {
                        //if we already started building the line 
                        rows[onRow] = rows[onRow]
                                + new String(buffer, startPos, i - startPos);
                    } else {
                        rows[onRow] = new String(buffer, startPos, i - startPos);
                    }
                    startPos = i + 1;
                    onRow += 1;
                }
            } //end for

            // A row still open at the buffer end keeps its partial text for the next read. Rows
            // never reached stay null.
            if (onRow < numberOfRows) {
                if (rows[onRow] != null && rows[onRow].length() > 0) {
                    rows[onRow] = rows[onRow]
                            + new String(buffer, startPos, i - startPos);
                } else {
                    rows[onRow] = new String(buffer, startPos, i - startPos);
                }
            }
        } //end while

        return rows;
    }

    @Override
    public PrintWriter append(char c) {
        logger.error("append(char c):" + UNSUPPORTED);
        // Returns null, so a caller chaining on the result gets a NullPointerException.
        return null;
    }

    @Override
    public PrintWriter append(CharSequence csq, int start, int end) {
        logger.error("append(CharSequence csq, int start, int end):"
                + UNSUPPORTED);
        return null;
    }

    @Override
    public PrintWriter append(CharSequence csq) {
        logger.error("append(CharSequence csq):" + UNSUPPORTED);
        return null;
    }

    //errors are never reported through this method
    @Override
    public boolean checkError() {
        // Write failures are only logged, so this always reports false.
        return false;
    }

    @Override
    public PrintWriter format(Locale l, String format, Object... args) {
        logger.error("format(Locale l, String format, Object... args):"
                + UNSUPPORTED);
        return null;
    }

    @Override
    public PrintWriter format(String format, Object... args) {
        logger.error("format(String format, Object... args):"
                + UNSUPPORTED);
        return null;
    }

    @Override
    public void print(boolean b) {
        // Booleans are stored as '1' or '0', not as "true" or "false".
        byte bty = (byte) (b ? '1' : '0');
        write(bty);
    }

    @Override
    public void print(char c) {
        // The cast keeps only the low eight bits of the char.
        write((byte) c);
    }

    @Override
    public void print(char[] s) {
        print(new String(s));
    }

    @Override
    public void print(double d) {
        print(Double.toString(d));
    }

    @Override
    public void print(float f) {
        print(Float.toString(f));
    }

    @Override
    public void print(int i) {
        print(Integer.toString(i));
    }

    @Override
    public void print(long l) {
        print(Long.toString(l));
    }

    @Override
    public void print(Object obj) {
        // obj must not be null. A null here throws instead of printing "null".
        print(obj.toString());
    }

    @Override
    public void print(String s) {
        try {
            write(s.getBytes());
        } catch (IOException e) {
            logger.error(e);
        }
    }

    @Override
    public PrintWriter printf(Locale l, String format, Object... args) {
        logger.error("printf(Locale l, String format, Object... args):"
                + UNSUPPORTED);
        return null;
    }

    @Override
    public PrintWriter printf(String format, Object... args) {
        logger.error("printf(String format, Object... args):"
                + UNSUPPORTED);
        return null;
    }

    @Override
    public void println() {
        // This writes the platform line separator as data. It does not start a new record.
        print(LINE_SEPERATOR);
    }

    @Override
    public void println(boolean x) {
        print(x);
        println();
    }

    @Override
    public void println(char x) {
        print(x);
        println();
    }

    @Override
    public void println(char[] x) {
        print(x);
        println();
    }

    @Override
    public void println(double x) {
        print(x);
        println();
    }

    @Override
    public void println(float x) {
        print(x);
        println();
    }

    @Override
    public void println(int x) {
        print(x);
        println();
    }

    @Override
    public void println(long x) {
        print(x);
        println();
    }

    @Override
    public void println(Object x) {
        print(x);
        println();
    }

    @Override
    public void println(String x) {
        print(x);
        println();
    }

    @Override
    public void write(char[] buf, int off, int len) {
        print(new String(buf, off, len));
    }

    @Override
    public void write(char[] buf) {
        print(new String(buf));
    }

    @Override
    public void write(String s, int off, int len) {
        // off and len follow String.substring bounds. Out-of-range values throw
        // StringIndexOutOfBoundsException.
        print(s.substring(off, off + len));
    }

    // * DEBUG ---------------------------------
    public static void main(String[] args) {

        String data =
                "This   is      a Simulated text string that needs to be writen as the record it could contain <html> tags and other <tags> but just needs to be long enought for testing...";

        System.out.println("data=" + data);

        String basePath =
                "C:/Documents and Settings/demo/My Documents/workspace-karmadbi";
        String infile = "KarmaDBi/test/holding.txt";
        String pageId = "hold";

        //Write the input file lines as records
        try (IndexedPrintWriter ilw = new IndexedPrintWriter()) {
            ilw.open(basePath, pageId, "rw");

            File inf = new File(basePath, infile);
            try (BufferedReader in = new BufferedReader(new FileReader(inf))) {
                String inputLine;
                int lines = 0;
                while ((inputLine = in.readLine()) != null) {
                    // markNewLine goes between records, so the first line has no separator before
                    // it.
                    if (lines++ > 0) {
                        ilw.markNewLine();
                    }
                    ilw.write(inputLine + "\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Read the records back
        try (IndexedPrintWriter ilr = new IndexedPrintWriter()) {
            ilr.open(basePath, pageId, "r");
            System.out.println("====================>\nFind Line 52: at "
                    + ilr.getLinePosition(52));
            System.out.println("====================>\n");
            //IMPORTANT: Reads in a new array of rows 
            String[] rows = ilr.getRows(1, 10);
            for (int i = 0; i < rows.length; i++) {
                System.out.println("Row: " + i + " " + rows[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.out.println("Print Writer test");

        try (IndexedPrintWriter pw = new IndexedPrintWriter()) {
            pw.open(basePath, "pw", "rw");
            pw.println("hello world");
            pw.println(100);
            pw.markNewLine();
            pw.println("hello world");
            pw.println(100);
            pw.markNewLine();
            // The later automatic close is harmless, because writeIndexHeader skips a closed
            // channel.
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
