package com.obnotra.karmadbi.format;

import java.io.EOFException;
import java.io.IOException;

public class IndexedLineReader extends IndexedFile {
	
	//Header properties
	char status;
	long rows = 0;
	long index = 0;
	
	
	/**
	 * Opens the internal files for reading the data, i.e. The index and data files.
	 * Reads the Header information for the index file and stores it.
	 * @param	basePath	The path to the location of the file
	 * @param	fileName	THe name of the file to open (without the extention)
	 * @throws IOException
	 */
	public void open (String basePath, String fileName) throws IOException{
		setBasePath(basePath);			// Set the base path and file name
		setBaseFileName(fileName);
		openForRead();
		getIndexInputStream().seek(0);	// Read the index file header
		readHeader();					//
		
	}
	/**
	 * 
	 * @param lineNeeded - line to retrieve
	 * @return number of bytes to skip to reach the start of the requested line
	 * @throws IOException
	 */
	public long getLinePosition(long lineNeeded) throws IOException{
		
		
		long cLine = 1;			// Current line
		long pcLine = 1;		// Previous line
		long  pos = 0;	   		// Current file position
		long  ppos = 0;			// previous file position
		long skipToPosition = 0;// Target data offset
		
		// Re-reading the header leaves the index pointer at the first line/offset pair, which
		// starts at byte 18.
		getIndexInputStream().seek(0);
		readHeader();

		
		try{
			// Read the index file until we find the index pair immedietly before the requested line.
			while(lineNeeded > cLine){
				pcLine = cLine;
				ppos = pos;
				cLine = getIndexInputStream().readLong();	// line no. 
				pos = getIndexInputStream().readLong();		// byte pos
			}
		}catch(EOFException eof){
			//hit eof
		}catch(IOException e){
			throw e;
		}
		
		skipToPosition = ppos;
		getDataReader().seek(ppos);
		System.out.println("skipToPos: " + skipToPosition + "  lineNeeded: " + lineNeeded +" pcLine: " + pcLine + " ppos: " + ppos);
		long seekRecords = lineNeeded - pcLine;
		byte[] buffer = new byte[4096];
		int r = 0;
		int bytesRead = 0;
		while (seekRecords > 0){	// Read bytes until we've seen the correct number of record separators.
			bytesRead = getBuffer(buffer);
			if (bytesRead < 0){ break; }
			
			
			// r ends one past the separator that completed the count, so the result is the first
			// byte of the wanted line.
			for(r = 0; (r < bytesRead && seekRecords > 0); r++){
				if(buffer[r] == this.recordSeparator){
					seekRecords--;
				}
			}
			if(seekRecords > 0){ skipToPosition += bytesRead;}
			else{skipToPosition += r;}
		}
		
		return skipToPosition;
	}

	public char getHeaderStatus(){return status;}
	public long getHeaderRows(){return rows;}
	public long getHeaderIndex(){return index;}
	
	
	/**
	 * Reads the header information for the index file
	 * @throws IOException
	 */
	private void readHeader() throws IOException{
		// Must match the order in IndexedLineWriter.writeIndexHeader: a char, then the row count,
		// then the index spacing, 18 bytes in all.
		status = getIndexInputStream().readChar();
		rows = getIndexInputStream().readLong();
		index = getIndexInputStream().readLong();
	}
	private int getBuffer(byte[] buffer) throws IOException{
		System.out.println("Read Buffer:");
		return getDataReader().read(buffer);
	}
	
	public String[] getRows(int startRow, int numberOfRows) throws IOException{
		String[] rows = new String[numberOfRows];
		
		long pos = getLinePosition(startRow);
		// getLinePosition moved the data pointer while scanning, so seek back to the line start.
		getDataReader().seek(pos);
		
		byte[] buffer = new byte[4096];
		int bytesRead = 0;
		int onRow = 0;
		int startPos = 0;
		int i = 0;
		System.out.println("onRow: " + onRow + "  numberOfRows: " + numberOfRows);
		while(onRow < numberOfRows){
			bytesRead = getBuffer(buffer);
			if (bytesRead < 0){ break; }
			startPos = 0;
			System.out.println("First Buffer Char: " + new String(buffer, 0, 1));
			
			for(i = 0; (i < bytesRead) && (onRow < numberOfRows); i++){
				if(buffer[i] == this.recordSeparator){
					if((rows[onRow] != null) && (rows[onRow].length() > 0)){
						rows[onRow] = rows[onRow] + new String(buffer, startPos, i - startPos);
					}else{
						rows[onRow] = new String(buffer, startPos, i - startPos);
					}
					startPos = i + 1;
					onRow++;
				}
			}// At the end of the buffer...
			// A row cut off at the end of the buffer is kept here and joined with its remainder at
			// the next separator.
			if (onRow < numberOfRows){
				rows[onRow] = (rows[onRow] == null ? "" : rows[onRow]) + new String(buffer, startPos, i - startPos );
			}
		}
		return rows;
	}
	
	
	
	public static void main(String[] args) {
	}

}
