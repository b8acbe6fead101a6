package com.obnotra.karmadbi.format;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * <p>IndexedLineWriter writes the data and index files of an IndexedFile</p>
 * <p></p>
 * <p>IndexedFile has 2 files associated with it: one file is the index file and the second is the data file.
 * The index is writen as blocks to simplify reading and searching. An Index is created for every 
 * value of indexAtLine.</p>
 * <p> An inedx value contains:<ul>
 * 	<li>Line Number</li>
 * 	<li>Byte offset in the data file relative to the start of the data file.</li>
 * </ul></p>
 * <p> The fileName parameter given to open() is a base name used to create the 2 file names.
 * The format of the files is </p>
 * <ul><li>file name + .idx</li>
 * 	<li>file name + .dat </li></ul>
 * 
 *
 */

public class IndexedLineWriter extends IndexedFile {
	
	
	/**
	 * Opens the internal files for writing the data, i.e. The index and data files.
	 * Writes an empty Header in the index file.
	 * @param	basePath	The path to the location of the file
	 * @param	fileName	THe name of the file to open (without the extention)
	 * @throws IOException
	 */
	public void open (String basePath, String fileName) throws IOException{
		setBasePath(basePath);
		setBaseFileName(fileName);
		openForWrite();
		// Reserves the 18-byte header so the index pairs written later come after it. close
		// rewrites the header in place.
		writeIndexHeader(WRITING, 0, getIndexAtLine());// Start with header cleared
	}
	/**
	 * Close the files opened.  Updates the index header. This only message that needs 
	 * to be called to create index files correctly.
	 * @throws IOException 
	 */
	@Override
	public void close() throws IOException{
		// Must run before super.close releases the index handle. The row count is the number of
		// lines begun, so a file with nothing written still records 1.
		writeIndexHeader(COMPLETE, numberOfLinesWritten, getIndexAtLine());
		super.close();
	}
	/**
	 * Writes the index header for the Index file
	 * @param status	The status for the index Process
	 * @param rows	The number of rows in the data file
	 * @param indexSize How often an index pair is written
	 * @throws IOException
	 */
	private void writeIndexHeader(char status, long rows, long indexSize) throws IOException{
		// Leaves the pointer just after the header, so a call between pair writes would overwrite
		// the first pairs. Only open and close call it.
		getIndexOutputStream().seek(0);
		getIndexOutputStream().writeChar(status);						// Status 2
		getIndexOutputStream().writeLong(rows);							// Number of records 8
		getIndexOutputStream().writeLong(indexSize);					// Rows per block 8
	}
	/**
	 * Writes the current values of numberOfLinesWritten and numberOfBytesWritten to the index
	 * this effactively creates a block.
	 * @throws IOException
	 */
	private void writeCurrentIndex() throws IOException{
		getIndexOutputStream().writeLong(numberOfLinesWritten);	// line number
		getIndexOutputStream().writeLong(numberOfBytesWritten);	// Byte position
	}
	/**
	 * to be called when a new line is starting in the data file.  If the current line number is a multiple
	 * of indexAtLine the index positions are written.
	 * 
	 * @throws IOException
	 */
	public void markNewLine() throws IOException{

		// The separator is counted as a byte before the counters advance, so the stored offset is
		// where the new line starts. Example: with indexAtLine 20, the 19th call brings the count
		// to 20 and writes the pair (20, offset).
		getDataWriter().write(this.recordSeparator);
		numberOfBytesWritten++;
		numberOfLinesWritten++;
		if((numberOfLinesWritten % getIndexAtLine()) == 0){	// Should we be indexing now?
			writeCurrentIndex();							// write index position
		}
	}
	
	/**
	 * Sort of a pass though write from to the underlying writer.  It keeps track of the number of
	 * bytes written (unlike a normal file writer.)
	 * @param str -String to write
	 * @throws IOException
	 */
	public void write(String str) throws IOException{
		int len = str.length();
		getDataWriter().write(str, 0, len);
		// Counts the bytes the string encodes to in the default charset.
		numberOfBytesWritten += str.getBytes().length;
	}
	
	public static void main(String[] args) {
		
		String data = "This   is      a Simulated text string that needs to be writen as the record it could contain <html> tags and other <tags> but just needs to be long enought for testing...";
		System.out.println("data=" + data);
		
		IndexedLineWriter ilw = new IndexedLineWriter();
		
		String basePath = "C:/Documents and Settings/jdoe/My Documents/workspace-karmadbi";
		String infile = "KarmaDBi/test/holding.txt";
		String pageId = "hold";
		
		try {
			ilw.open(basePath, pageId);
			
			File inf = new File(basePath, infile);
			try (BufferedReader in = new BufferedReader(new FileReader(inf))) {
				int lines = 0;
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					// Separators go only between lines. Because the line counter starts at 1, the
					// header row count equals the number of input lines.
					if (lines++ > 0) {
						ilw.markNewLine();
					}
					ilw.write(inputLine + "\n");
				}
			}
			ilw.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		try{
			
			IndexedLineReader ilr = new IndexedLineReader();
			ilr.open(basePath, pageId);
			
			System.out.println("====================>\nFind Line 52: at " + ilr.getLinePosition(52) );
			System.out.println("====================>\n");
			
			String[] rows = ilr.getRows(1, 10);
			
			for(int i = 0; i < rows.length; i++){
				System.out.println("Row: " + i + " " + rows[i]);
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}

}
