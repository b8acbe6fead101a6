package com.obnotra.miniserver.util;

/**
 * This class holds a buffer of data that will be parsed for EL expressions ( ${ ...} )
 */
public class InputBuffer {
	
	//Local variables
	private char[] buffer;
	private int index = 0;
	private int bufferLen = 0;

	public class Position {
		int start = 0;
		int len = 0;
		Position(int start, int len) {
			this.start = start;
			this.len = len;
		}
	}

	public InputBuffer(String input){ 
		loadInput(input);
	} 
	public InputBuffer(char[] chars){ 
		loadInput(chars);
	} 

	/**
	 * Returns the plain-text span before the next "${", or null when nothing is left. For "ab${x}"
	 * from index 0 it returns start 0, len 2 and leaves the index on '{'. readExpression then
	 * yields "x".
	 */
	public Position readToNextExpression() {
		if (!isMore())
			return null;
		//loop forward until we hit a $ followed by "{"
		int st = getIndex();
		int len = 0;
		char c;
		// A '\0' char inside the buffer ends the scan as if at the end. A '$' not followed by '{'
		// counts as plain text.
		while( (c = getNextChar()) != '\0' ) {
			if( c == '$')
				if( (c = lookAhead()) == '{')
					return new Position(st,len);
			len++;
		}
		return new Position(st,len);
	}
	public String readExpression() {
		//read past the "{"
		getNextChar();
		int st = getIndex();
		int len = 0;
		char c;
		// Without a closing '}', the rest of the buffer is returned.
		while( ( c = getNextChar()) != '}' && c != '\0' ) {
			len++;
		}
		
		return new String(buffer,st,len);
	}

	/**
	 * @return buffer
	 */
	public char[] getBuffer() {
	    return buffer;
	}

	/**
	 * @return index
	 */
	public int getIndex() {
	    return index;
	}

	/**
	 * @return bufferLen
	 */
	public int getLen() {
	    return bufferLen;
	}

	public char charAt( int pos ) { return buffer[pos]; }

	//methods...
	/**
	 * Get a char at a location
	 * @return The next char, or '\0' at the end of the buffer
	 */
	public char getNextChar() {
		if(isMore())
			return charAt(index++);
		return '\0';
	}
	/**
	 * look ahead one
	 * @return The next char, or '\0' at the end of the buffer
	 */
	public char lookAhead() {
		if( isMore() )
			return charAt(index);
		return '\0';
	}

	/**
	 * @return true id more data in buffer
	 */
	public boolean isMore() {
		if(index<bufferLen)
			return true;
		return false;
	}

	/**
	 * @return the buffer length
	 */
	public int len() {
		return bufferLen;
	}

	/**
	 * @param input the text to parse
	 */
	public char[] loadInput(String input) {
		buffer = input.toCharArray();
		init();
		return buffer;
	}
	public char[] loadInput(char[] chars) {
		buffer = chars;
		init();
		return buffer;
	}
	private void init() {
		index = 0;
		bufferLen = 0;
		// A null buffer gives length 0, so isMore is false at once.
		if( buffer != null )
			bufferLen = buffer.length;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return new String(buffer);
	}
	/**
	 * @return the buffer length
	 */
	public int getBufferLen() {
	    return bufferLen;
	}
	/**
	 * @param ss
	 */
	public void setBuffer(char[] ss) {
		buffer = ss;
	}
	/**
	 * @param l
	 */
	public void setBufferLen(int l) {
		// This is not tied to the buffer; a length past buffer.length makes charAt throw
		// ArrayIndexOutOfBoundsException.
		bufferLen = l;
	}
	/**
	 * @param i
	 */
	public void setIndex(int i) {
		index = i;
	}

}
