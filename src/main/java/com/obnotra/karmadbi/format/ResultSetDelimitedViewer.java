/*
 * Writes a result set as delimited text through the base viewer's pr/prln output. The header is
 * one line and each row is one line, with fields separated by the configured delimiter. The caller
 * drives it in order: beginResultSet, columnHeader for each column between columnHeaderBegin and
 * columnHeaderEnd, then rowBegin, field for each column and rowEnd for each row, then doRowCount
 * and endResultSet. The delimiter, the quoting flag and the end-of-line flag are read by every
 * line-writing method. A subclass whose isHtmlResponse returns true gets the block wrapped in PRE
 * tags and the row count in HTML.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public abstract class ResultSetDelimitedViewer extends AbstractResultSetViewer implements ResultSetViewer {
    private static Logger logger = Logger.getLogger(ResultSetDelimitedViewer.class);

    /**
     * Both constructors overwrite this default with their delimiter argument.
     */
    private char delimiter = '|';
    private boolean quoteSpecialCharacters = false;
    private boolean delimitEndOfLine = false;

	/**
	 * Sets only the formatting options; the writer, result set and metadata stay as the base class
	 * leaves them.
	 */
	public ResultSetDelimitedViewer(char delimiter, boolean quoteSpecialCharacters, boolean delimitEndOfLine){
		this.setDelimiter(delimiter);
		this.setQuoteSpecialCharacters(quoteSpecialCharacters);
		this.setDelimitEndOfLine(delimitEndOfLine);
	}

	public ResultSetDelimitedViewer(PrintStreamTranslator writer,ResultSet resultSet, ResultSetMetaData metaData,char delimiter, boolean quoteSpecialCharacters, boolean delimitEndOfLine) {
		super(writer,resultSet,metaData);
		this.setDelimiter(delimiter);
		this.setQuoteSpecialCharacters(quoteSpecialCharacters);
		this.setDelimitEndOfLine(delimitEndOfLine);
	}
	
	public void output(){
	}	

	public String getContentType(){
		return "text/html";
	}

	public String getContentDisposition(){
		return "";
	}				
	
	public void begin(){
		pr("");
	}		
	
	public void end(){
	}

	public void beginResultSet(int rsCount){
		if(this.isHtmlResponse()){
			prln("<PRE>");
		}
	}

	public void endResultSet(){
		if(this.isHtmlResponse()){
			prln("</PRE>");
		}
	}
	
	public boolean isHtmlResponse(){		//default
		return false;
	}

	public void columnHeaderBegin(){
	}

	/**
	 * With delimitEndOfLine set, a two-column header ends as "a|b|"; otherwise it ends as "a|b".
	 */
	public void columnHeaderEnd(){
		if(this.isDelimitEndOfLine()){
			prln(this.getDelimiter());
		}
		else{
			prln("");		//no delimiter at end of line
		}
	}

	/**
	 * The delimiter is written after every column except the last by metadata count, so the line
	 * has no trailing delimiter here. If the metadata throws, the error is logged and that header
	 * is skipped.
	 */
	public void columnHeader(int column, int printColumn){
		try{
			pr(quote(this.getMetaData().getColumnName(column)));
			if(column < this.getMetaData().getColumnCount()){
				pr(this.getDelimiter());
			}
		}
		catch(SQLException e){
	        logger.error(e);
		}
	}
		
	public void rowBegin(){
	}

	public void rowEnd(){
		if(this.isDelimitEndOfLine()){
			prln(this.getDelimiter());
		}
		else{
			prln("");		//no delimiter at end of line
		}
	}


	/**
	 * A null value writes nothing, but the delimiter is still written, so the row reads "a||c".
	 * The value is HTML-encoded before quoting, so x,"y" becomes x,&quot;y&quot; and is then
	 * wrapped as "x,&quot;y&quot;".
	 */
	public void field(int displayColumn, int rsColumn, int printColumn){
		try{
			if(this.getResultSet().getString(rsColumn) != null){
				pr(quote(com.obnotra.karmadbi.format.ResultSetFormat.encodeHtml(this.getResultSet().getString(rsColumn))));	//quote string if it contains a comma and escape quotes
			}
			if(displayColumn < this.getMetaData().getColumnCount()){
				pr(this.getDelimiter());
			}
		}
		catch(SQLException e){
	        logger.error(e);
		}
	}	
		
	public void doRowCount(int rows, String title){
			if(this.isHtmlResponse()){
				prln("<b>" + rows + " row(s) " + title + "</b>" + getMaxResultSetDisplayMessage(rows,true));
				prln("<i> Elapsed Runtime:" + this.getElapsedInfo() + "</i><br>");
			}
			else{
				prln(rows + " row(s) " + title + getMaxResultSetDisplayMessage(rows,false));
				prln("Elapsed Runtime: " + this.getElapsedInfo());
			}
	}
	
	public void error(String msg){
		prln("");
		prln(msg);
	}
	
	/**
	 * A comma or the delimiter character triggers wrapping in double quotes. With '|' as the
	 * delimiter, a|b becomes "a|b"; a,b becomes "a,b".
	 */
	public String quote(String text)
	{
		// Nothing is changed unless quoting is on. The delimiter is searched only when no comma
		// was found; either match causes the text to be wrapped.
		if(!this.isQuoteSpecialCharacters()) return text;
       if(text==null) return text;
       int ind = text.indexOf(',');
       if(ind < 0) ind = text.indexOf(this.getDelimiter());
       
       if(ind >= 0) return '"' + cleanQuote(text) + '"';
       return cleanQuote(text);
	}

	/**
	 * Doubles each double quote, so a"b becomes a""b. Text without quotes, or any text when
	 * quoting is off, is returned as it is.
	 */
	public String cleanQuote(String text)
	{
		if(!this.isQuoteSpecialCharacters()) return text;
       if(text==null) return text;
       int ind = text.indexOf('"');
       
       if(ind < 0) return text;
       StringBuffer sb = new StringBuffer();
       for(int i = 0; i < text.length(); i++)
        {
           char c = text.charAt(i);
           if(c =='"') sb.append(Character.toString('"'));
           sb.append(Character.toString(c));
        }

        return sb.toString();
	}			
	
	public boolean isDelimitEndOfLine() {
		return delimitEndOfLine;
	}

	public char getDelimiter() {
		return delimiter;
	}

	public boolean isQuoteSpecialCharacters() {
		return quoteSpecialCharacters;
	}

	public void setDelimitEndOfLine(boolean value) {
		this.delimitEndOfLine = value;
	}

	public void setDelimiter(char value) {
		delimiter = value;
	}

	public void setQuoteSpecialCharacters(boolean value) {
		this.quoteSpecialCharacters = value;
	}	
}
