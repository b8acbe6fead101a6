/*
 * Turns result rows into SQL INSERT statements, either wrapped in <pre> with HTML-encoded text or,
 * in file-output mode, as a plain-text attachment. The column-header callbacks build the "insert
 * into T ( cols ) values " prefix in insertColumnNames, so columnHeaderBegin must run before any
 * columnHeader or rowBegin. In normal mode, every row prints that prefix and ends with ");". In
 * compact mode, only the first row after beginResultSet prints it, and later rows add
 * comma-separated value tuples. The createInsertStatement flag drives this: beginResultSet sets it
 * and rowEnd clears it.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class ResultSetInsertMaker extends AbstractResultSetViewer implements ResultSetViewer {

	private static Logger logger = Logger.getLogger (ResultSetInsertMaker.class);
	/**
	 * The statement prefix; it is null until columnHeaderBegin and is reprinted by rowBegin.
	 */
	private StringBuffer insertColumnNames = null;
	/**
	 * Indentation of 16 spaces used for columns and values in non-compact layout.
	 */
	private static String LEADING_SPACE = "                ";
	/**
	 * True until the first row of a result set ends; in compact mode it decides whether rowBegin
	 * prints the prefix or a comma.
	 */
	private boolean createInsertStatement = true;
	private boolean compactMode = false;
	private boolean fileOutput = false;
	
	public ResultSetInsertMaker() {
		super ();
	}

	/**
	 * Instantiates an instance of the viewer provide a constructor that sets compact to true/false
	 * @param compact
	 */
	public ResultSetInsertMaker(boolean compact) {
		super ();
		compactMode = compact;
	}

	/**
	 * Instantiates an instance of the viewer provide a constructor that sets compact and file outputs
	 * @param compact
	 * @param fileout if true, then generates file output instead of html 
	 */
	public ResultSetInsertMaker(boolean compact, boolean fileout) {
		super ();
		compactMode = compact;
		fileOutput = fileout;
	}
	
	public ResultSetInsertMaker(PrintStreamTranslator writer, ResultSet resultSet, ResultSetMetaData metaData) {
		super(writer, resultSet, metaData);
	}

	public ResultSetInsertMaker(PrintStreamTranslator writer, ResultSet resultSet, ResultSetMetaData metaData, boolean compact) {
		super(writer, resultSet, metaData);
		compactMode = compact;
	}

	/**
	 * Same as ResultSetInsertMaker (writer, resultSet, metadata, compact) except it has the fileOutput value dictated
	 */
	public ResultSetInsertMaker(PrintStreamTranslator writer, ResultSet resultSet, ResultSetMetaData metaData, boolean compact, boolean fileout) {
		super(writer, resultSet, metaData);
		compactMode = compact;
		fileOutput = fileout;
	}

	public void output() {
		if (fileOutput) {
			pr("");
		} else {
			pr ("<pre>");
		}
	}

	@Override
	public boolean isHtmlResponse() {
		// File output is plain text served as an attachment; otherwise output is HTML.
		if (fileOutput) {
			return false;
		}
		
		return true;
	}
	
	public String getContentType() {
		if (fileOutput) {
			return "text/plain";
		}
		
		return "text/html";
	}

	public String getContentDisposition() {
		if (fileOutput) {
			return "attachment;filename=karmadbidata.txt";
		}
		
		return "";
	}

	public void begin () {
	}

	public void end() {
	}

	/**
	 * Starts a resultSet; the next row begins a new insert statement
	 * 
	 * @param i resultSet index
	 */
	public void beginResultSet(int i) {
		// Resets so the first row of this result set starts a fresh insert statement.
		createInsertStatement = true;

		if (!fileOutput) {
		prln("<pre>");
		}
	}

	public void endResultSet() {
		if (!fileOutput) {
		// In compact mode rowEnd prints no semicolon, so this line terminates the multi-row insert
		// on HTML output.
		prln(";");
		}
		
		if (!fileOutput) {
		prln("</pre>");
		}
	}

	public void columnHeaderBegin() {
		// The table name comes from the first column's metadata; a blank name or an SQLException
		// leaves the placeholder INSERT_TABLE.
		String tableName = "INSERT_TABLE";
		try {
			tableName = getMetaData().getTableName (1);
			if (tableName.equals("")) {
				tableName = "INSERT_TABLE";
			}
		} catch (SQLException e) {
			logger.error (e);
		}
		
		insertColumnNames = new StringBuffer ("insert into " + markup (tableName) + " ( " );

	}

	public void columnHeaderEnd() {
		// Non-compact layout puts the closing parenthesis on its own indented line.
		if (!compactMode) { insertColumnNames.append("\n        "); }
		insertColumnNames.append(") values ");
	}

	// column is the canonical column, pColumn is the printed column number
	public void columnHeader(int column, int pColumn) {
		try {
			// A comma precedes every column after the first, so compact output reads "insert into
			// T ( a, b) values ".
			if (column > 1) {
				insertColumnNames.append(", ");
			}
			if (!compactMode) { insertColumnNames.append("\n" + LEADING_SPACE); }
			insertColumnNames.append (markup (getMetaData().getColumnName (column)));
		} catch (SQLException e) {
			logger.error (e);
		}
	}

	/**
	 * Text is HTML-encoded only for HTML output; a null passes through unchanged.
	 */
	private String markup(String s) {
		return (fileOutput || s == null) ? s : ResultSetFormat.encodeHtml (s);
	}

	public void rowBegin() {
		// In compact mode, rows after the first become extra tuples: ",\n( ... )".
		if (!compactMode || createInsertStatement) {
			prln (insertColumnNames.toString());
		} else {
			// Print a comma
			prln (",");
		}
		pr(LEADING_SPACE);
		pr("( ");
	}

	public void rowEnd() {
		if (compactMode) {
			pr (")");
		} else {
			prln (");");
		}
		createInsertStatement = false;
	}

	public void field(int displayColumn, int rsColumn, int printColumn) {
		String fval = null;
		
		try {
		// The type comes from displayColumn's metadata while the value is read through rsColumn.
		switch (getMetaData().getColumnType(displayColumn))
        {
            case Types.VARBINARY: 
            case Types.LONGVARCHAR: 
            case Types.CHAR:
            case Types.VARCHAR: 
            case Types.CLOB: 
                
                // SQL NULL is written as the bare keyword null, without quotes.
                if (getResultSet().getString(rsColumn) == null) {
                	fval = "null";
                } else {
					
					// Don't put the single quotes around unicode data
					if (getMetaData().getColumnTypeName(rsColumn).equalsIgnoreCase("unichar") ||
							getMetaData().getColumnTypeName(rsColumn).equalsIgnoreCase("univarchar") ) {
						fval = AbstractResultSetViewer.formatUnicodeString (getResultSet().getString (rsColumn));
					} else {
						// Quotes are doubled before HTML encoding, so O'Brien becomes 'O''Brien'.
						fval = singleQuote (markup (getResultSet().getString(rsColumn).replaceAll ("'", "''")));
					}
                
                }
            break;    

            case Types.DATE: 
                if (getResultSet().getDate(rsColumn)== null) {
                	fval = "null";
                } else {
                	fval = singleQuote(dateFormat (getResultSet().getDate(rsColumn), getDateFormat()));
                }
            break;    
            case Types.TIME: 
                // TIME values are quoted exactly as the driver returns them as a string.
                if (getResultSet().getString(rsColumn) == null) {
                	fval = "null";
                } else {
                	fval = singleQuote(getResultSet().getString(rsColumn));
                }
            break;    
            case Types.TIMESTAMP: 
                if (getResultSet().getTimestamp(rsColumn) == null) {
                	fval = "null";
                } else {
                	fval = singleQuote(dateFormat (getResultSet().getTimestamp(rsColumn), getTimeStampFormat()));
                }
            break;    
            // Other types, such as numerics, are written unquoted.
            default:
                if (getResultSet().getString(rsColumn) == null) {
                	fval = "null";
                } else {
                	fval = markup (getResultSet().getString(rsColumn));
                }
            break;    
        }
	} catch (SQLException e) {
		logger.error (e);
	}
        // Add the comma
        if (displayColumn > 1) {
        	pr(", ");
        }
        
        if (!compactMode) { pr("\n" + LEADING_SPACE); }
        
        // TODO: Auto add identifier mangling
        pr (fval);
        
	}
	

	public void doRowCount(int rowCount, String title) {
		// Terminates the last statement before printing the title and count.
		prln (";");
		prln (title + " " + rowCount);
	}

	// TODO: Finish error formatting - space before and after in shell?
	public void error(String msg) {
		prln("");
		prln(msg);
	}
}
