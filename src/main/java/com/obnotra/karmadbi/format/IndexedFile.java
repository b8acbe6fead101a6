package com.obnotra.karmadbi.format;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This Class uses two files to write a simple delimted buffer and maintain an index to allow for browsing
 * the buffer. 
 * 
 *
 */

/**
 * <p>IndexedFile implements a template for reading and writing indexed files</p>
 * <p></p>
 * <p>IndexedFile has 2 files associated with it: one file is the index file and the second is the data file.
 * The index is writen as blocks to simplify reading and searching. An Index is created for every 
 * value of indexAtLine.</p>
 * <p> An inedx value contains:<ul>
 * 	<li>Line Number</li>
 * 	<li>Byte offset in the data file relative to the start of the data file.</li>
 * </ul></p>
 * <p> The base file name is used to create the 2 file names.
 * The format of the files is </p>
 * <ul><li>base file name + .idx</li>
 * 	<li>base file name + .dat </li></ul>
 * 
 * 
 *
 */
public class IndexedFile {
	/**
	 * openForRead sets only the two read handles and openForWrite only the two write handles; the
	 * other pair stays null.
	 */
	private RandomAccessFile indexInputStream = null;	// Handles to the data and index files
	private RandomAccessFile dataReader = null;			//
	private RandomAccessFile indexOutputStream = null;	//
	private BufferedWriter dataWriter = null;			//
	
	/**
	 * Must not be zero, because markNewLine takes the line count modulo this value. It is also
	 * stored in the index header.
	 */
	private int indexAtLine = 20;		//how often to write an index value
	
	protected long numberOfBytesWritten = 0;			// Count of bytes writen - current position in file
	/**
	 * Starts at 1 because the first line is open before any separator is written; each markNewLine
	 * begins the next line.
	 */
	protected long numberOfLinesWritten = 1;			// Count of data lines writen
	
	
	private String baseFileName;	// Base file name and path to where files will be created
	private String basePath;
	private File indexFile = null;	// File objects to hold the index and data 
	private File dataFile = null;	// files
	
	/**
	 * The reader compares this value byte by byte, so it must not appear inside the text written
	 * for a record.
	 */
	protected byte recordSeparator = 30;	// Value for the seperator to write to data stream
	
	
	private static final String INDEX_EXT = ".idx";	// Extentions used to create file names
	private static final String DATA_EXT = ".dat";
	
	
	/**
	 * Written as a 2-byte char at the start of the index header. WRITING is set while the writer
	 * is open and COMPLETE once it closes.
	 */
	public static final char WRITING = 'W';	// Status Codes fopr indexed file
	public static final char COMPLETE = 'C';
	
	/**
	 * Get how often an index pair is written
	 * @return the indexAtLine
	 */
	public int getIndexAtLine() {
		return indexAtLine;
	}

	/**
	 * Set how often an index pair is written.
	 * Note: if used this method needs to be called before open()
	 * @param indexAtLine the indexAtLine to set
	 */
	public void setIndexAtLine(int indexAtLine) {
		this.indexAtLine = indexAtLine;
	}

	/**
	 * @return the baseFileName
	 */
	public String getBaseFileName() {
		return baseFileName;
	}

	/**
	 * @param baseFileName the baseFileName to set
	 */
	public void setBaseFileName(String baseFileName) {
		this.baseFileName = baseFileName;
	}

	/**
	 * @return the basePath
	 */
	public String getBasePath() {
		return basePath;
	}


	/**
	 * @param basePath the basePath to set
	 */
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	/**
	 * Creates a file object to hold index for this file
	 * @return File Object used to create the index
	 */
	public File getIndexFile(){
		// Built only once, so changing the base path or name after the first call does not change
		// the returned file.
		if(this.indexFile == null){
			indexFile = new File(getBasePath(),  getBaseFileName() + INDEX_EXT);
		}
		return indexFile;
	}
	
	/**
	 * Returns the file object for the data file
	 * @return File Object used to hold the data
	 */
	public File getDataFile(){
		if(dataFile == null){
			dataFile = new File(getBasePath(),  getBaseFileName() + DATA_EXT);
		}
		return dataFile;
	}
	
	/**
	 * Allows setting the index file if the name is not based on the base file name
	 * @param idx
	 */
	protected void setIndexFile(File idx){
		indexFile = idx;
	}
	
	/**
	 * Allows setting the data file if the name is not based on the base file name
	 * @param dat
	 */
	protected void setDataFile(File dat){
		dataFile = dat;
	}


	/**
	 * Getter for the indexInputStream
	 * @return the indexInputStream
	 */
	public RandomAccessFile getIndexInputStream() {
		return indexInputStream;
	}


	/**
	 * Getter for the dataReader
	 * @return the dataReader
	 */
	public RandomAccessFile getDataReader() {
		return dataReader;
	}


	/**
	 * Getter for the indexOutputStream
	 * @return the indexOutputStream
	 */
	public RandomAccessFile getIndexOutputStream() {
		return indexOutputStream;
	}


	/**
	 * Getter for the dataWriter
	 * @return the dataWriter
	 */
	public BufferedWriter getDataWriter() {
		return dataWriter;
	}

	
	/**
	 * Opens the file for writing.
	 * @throws IOException
	 */
	public void openForWrite() throws IOException{
		// "rw" keeps an existing index file's length, so the index file is emptied here.
		// FileWriter empties the data file.
		indexOutputStream = new RandomAccessFile(getIndexFile(), "rw");
		indexOutputStream.setLength(0);
		dataWriter = new BufferedWriter(new FileWriter (getDataFile()));
	}
	
	/**
	 * Opens the file for Reading.
	 * @throws IOException
	 */	public void openForRead() throws IOException{
		indexInputStream = new RandomAccessFile(getIndexFile(), "r");
		dataReader = new RandomAccessFile (getDataFile(), "r");
	}



	/**
	 * Close the files opened. 
	 * @throws IOException 
	 */
	public void close() throws IOException{
		// Closes whichever handles were opened; handles that were never opened are null.
		if(indexOutputStream != null) indexOutputStream.close();
		if(dataWriter != null) dataWriter.close();
		if(indexInputStream != null) indexInputStream.close();
		if(dataReader != null) dataReader.close();
	}
}
