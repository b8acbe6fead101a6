/*
 * Drives a ResultSetViewer through one result set: it writes a header line, then one row at a
 * time, then a row-count line. It stops early when the result set ends, the row limit runs out,
 * the stop flag is set or the HTML data cap is reached. Guru settings can hide output, restrict
 * columns to users in matching groups, fill a per-row parameter table, and feed row values into a
 * chart whose image tag is placed around the table. The writer's translation is suspended for the
 * whole call and its previous mode restored afterwards. A volatile stop flag lets another thread
 * halt the row loop. Static helpers escape text for HTML and JavaScript attributes and name chart
 * files.
 */
package com.obnotra.karmadbi.format;

import com.obnotra.guru.db.GuruResultSetMetaData;
import com.obnotra.guru.entities.guru.Field;
import com.obnotra.guru.entities.guru.Parameter;
import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiChart;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.KarmaDBiTool;
import com.obnotra.karmadbi.UserInfo;
import com.obnotra.karmadbi.db.DriverInfo;
import com.obnotra.miniserver.server.MiniHttpRequest;
import com.obnotra.miniserver.server.MiniServerConfig;
import com.obnotra.miniserver.util.Logger;
import com.obnotra.miniserver.util.PrintStreamTranslator;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ResultSetFormat extends KarmaDBiTool {
   	/**
   	 * Passed as the doRowCount title, so a viewer printing rows, "row(s)" and the title shows e.g.
   	 * "3 row(s) affected".
   	 */
   	private static final String ROWS_IMPACTED = "affected";
    private static final String ROWS_RETURNED = "retrieved";

	public ResultSetFormat(KarmaDBi karmaDBi){
		super(karmaDBi);
	}
	
	//used for stopping
    private volatile boolean _stop = false;    

    private static Logger logger = Logger.getLogger(ResultSetFormat.class);
    
    public static MiniServerConfig config = new MiniServerConfig();

    /**
     * Writes only the count line. A non-negative update count is reported as rows affected;
     * otherwise current row minus one is reported as rows retrieved. The writer's earlier suspend
     * mode is saved and put back.
     */
    public void formatUpdateCount(ResultSetViewer rv){
    	boolean translateSuspendMode = rv.getWriter().suspendTranslation(); //turn off translation while writing to stream
    	
        if (rv.getUpdateCount() >= 0){
            rv.doRowCount(rv.getUpdateCount(),ROWS_IMPACTED);
        }else{
            rv.doRowCount(rv.getCurrentRow()-1,ROWS_RETURNED);
        }

		logger.debug("formatUpdateCount:end called");
    	
    	//set translateSuspendMode to original value
    	rv.getWriter().setSuspend(translateSuspendMode);
    }

  //prints next query result set
	public void format(ResultSetViewer rv, int rsCount, MiniHttpRequest request, DriverInfo driverInfo, int guruDS) {
    	// The previous mode is put back after the try/finally, so it is restored even when the
    	// body's exception was caught and logged.
    	boolean translateSuspendMode = rv.getWriter().suspendTranslation(); //turn off translation while writing to stream    			
    			
        boolean displayOff = false;
        boolean displayNoRowCount = false;
        boolean displayNoHeaders = false;
        ResultSet rs = rv.getResultSet();
    	// Compared with the viewer's getDataWritten; a value of 0 or below turns off both
    	// data-size checks.
    	int maxData = KarmaDBiProperties.getMaxDataResults();
		logger.debug("format:maxData=" + maxData);
  
        
        // Display values are compared case-insensitively, and the combined form is accepted in
        // either order. "off" suppresses headers, fields and the row count, but rows are still
        // read and charted.
        if(rv.getGuruView() != null && rv.getGuruView().getDisplay() != null && rv.getGuruView().getDisplay().equalsIgnoreCase("off")){
            displayOff = true;
        }
        if(rv.getGuruView() != null && rv.getGuruView().getDisplay() != null && rv.getGuruView().getDisplay().equalsIgnoreCase("noRowCount")){
            displayNoRowCount = true;
        }
        if(rv.getGuruView() != null && rv.getGuruView().getDisplay() != null && rv.getGuruView().getDisplay().equalsIgnoreCase("noHeaders")){
            displayNoHeaders = true;
        }
        if(rv.getGuruView() != null && rv.getGuruView().getDisplay() != null && (rv.getGuruView().getDisplay().equalsIgnoreCase("noHeaders+noRowCount") || rv.getGuruView().getDisplay().equalsIgnoreCase("noRowCount+noHeaders"))){
        	displayNoRowCount = true;
        	displayNoHeaders = true;
        }
                
        try {            
            int numcols=0;
            // A value of -1 means no limit (see the loop's exit check).
            int rowsToDisplay = rv.getMaxResultSetDisplay();        
                
            numcols = rv.getMetaData().getColumnCount();
            
            // Named by thread id, guruDS and the request, so each request writes its own image
            // file. DBAction's paged output names the same file through chartFile.
            String outfile = chartFile(request, guruDS);
            String outfullfile = KarmaDBiProperties.getChartDir() + File.separator + outfile;
            KarmaDBiChart chart = null;
            // A chart is built only for guru HTML output with chart settings. Precision is parsed
            // with Integer.valueOf, so a non-numeric value throws and ends formatting through the
            // outer catch.
            if(rv.isGuru() && rv.isHtmlResponse() && rv.getGuruChart() != null){
                chart = new KarmaDBiChart();
                chart.setOutfile(outfullfile);       
                if(rv.getGuruChart().getPrecision() != null && !rv.getGuruChart().getPrecision().equals("")){
                	chart.setPrecision(Integer.valueOf(rv.getGuruChart().getPrecision()));     
                }
                if(rv.getGuruChart().getTitle() != null && !rv.getGuruChart().getTitle().equals("")){
                	chart.setTitle(rv.getGuruChart().getTitle());
                }
                // Each known type string maps to a numeric chart type; an unknown string leaves
                // the type unset.
                if(rv.getGuruChart().getType() != null && !rv.getGuruChart().getType().equals("")){
                	if(rv.getGuruChart().getType().equals("pie")){
                        chart.setType(3);     
                	}
                	else if(rv.getGuruChart().getType().equals("line")){
                        chart.setType(4);     
                	}
                	else if(rv.getGuruChart().getType().equals("hbar")){
                        chart.setType(2);     
                	}
                	else if(rv.getGuruChart().getType().equals("vbar")){
                        chart.setType(1);     
                	}
                }
                
                if(rv.getGuruChart().getLegend() != null && !rv.getGuruChart().getLegend().equals("")){
                	// Split on commas without trimming, so "a, b" adds the labels "a" and " b".
                	String[] legArr = rv.getGuruChart().getLegend().split(",");
                    for(int i=0;i<legArr.length;i++){
                    	chart.addLegendLabels(legArr[i]);            		
                    }
                }
                if(rv.getGuruChart().getXaxis() != null && !rv.getGuruChart().getXaxis().equals("")){
                	chart.setXAxisLabel(rv.getGuruChart().getXaxis());            		
                }
                if(rv.getGuruChart().getYaxis() != null && !rv.getGuruChart().getYaxis().equals("")){
                	chart.setYAxisLabel(rv.getGuruChart().getYaxis());            		
                }
            }
            
            // In non-paged output, a top or left chart is written before the rows inside a one-row
            // table. Bottom and right charts, and the table's closing tags, are written after
            // endResultSet.
            if(!rv.isPaging() && rv.isGuru() && rv.isHtmlResponse() && rv.getGuruChart() != null && chart != null){
                rv.prln("<table border=0><tr><td valign=top>");
                if(rv.getGuruChart().getPosition() != null && rv.getGuruChart().getPosition().equals("top")){
                    rv.prln("<img src=" + KarmaDBiProperties.getProperty("CGI") + "?action=guruimage&file=" + outfile + "><br>");       
                }
                else if(rv.getGuruChart().getPosition() != null && rv.getGuruChart().getPosition().equals("left")){
                    rv.prln("<img src=" + KarmaDBiProperties.getProperty("CGI") + "?action=guruimage&file=" + outfile + "></td><td>");	//chart first
                }
            }                
                
            rv.beginResultSet(rsCount);
            // Counters are reset before the header so counts from an earlier result set do not
            // carry into this one.
            rv.resetCurrentRow();
            rv.resetUpdateCount();
            ArrayList<?> fieldList = null;
            if(rv.isGuru() && rv.getGuruView() != null){
                fieldList = rv.getGuruView().getList();
            }
         
            UserInfo ui = karmadbi.getUserInfo();
            	
            //column headers
            rv.columnHeaderBegin();
            int printColumn = 0;
            // Columns the user may not see are skipped, and printColumn counts only printed
            // headers. With three columns and column 2 restricted, headers 1 and 3 are printed
            // with printColumn 1 and 2.
            for(int i=1;i<=numcols;i++){
              if(!displayOff && !displayNoHeaders){
                if(rv.isGuru() && fieldList != null && fieldList.size() > 0){
                    // The field list is read by position, so it needs an entry for each column; a
                    // shorter list throws and ends formatting through the outer catch.
                    Field f = (Field) fieldList.get(i-1);
                    if(f.getGrGroups() != null && f.getGrGroups().length() > 0){			//check security
                        String fieldGroups = f.getGrGroups();
                        String userGroups = ui.getGroups();
                        if(!isUserEntitledToField(fieldGroups,userGroups)) continue;	//not entitled to view field
                    }
                }
                
                printColumn++;
                rv.columnHeader(i,printColumn);     
              }
            }    
            rv.columnHeaderEnd(); 
            // The viewer holds no result set between the header and the first row; each row
            // reattaches it before calling rowBegin.
            rv.setResultSet(null);
            //if paging, mark the end of the header line
            if(rv.isPaging()){
                PrintStreamTranslator pst = rv.getWriter();
                try {
					((IndexedPrintWriter) pst.getPrintWriter()).markNewLine();
				} catch (IOException e) {
			        logger.error(e);
				}
            }
            
            //rows for result set               
            logger.debug("HERE - before while() in format()");
            int row = 0;
            while (true){
            	try{
                    // Checked before rs.next(), so reaching the row limit consumes no extra row.
                    // With a limit of 2, two rows are written, the count drops to 0, and the loop
                    // stops without fetching a third row. Any exception while checking also ends
                    // the loop.
                    if(rs == null || rs.getStatement() == null || rs.getStatement().getConnection() == null 
                    		|| rs.getStatement().getConnection().isClosed() || rowsToDisplay == 0 || isStop(rv)){		//rowsToDisplay=-1 means display all rows
                    	break;
                    }
            	}
            	catch(Exception e){
    				logger.error("Exception - in format() from while() - breaking = " + e);
                    break;
            	}
                // The normal end: the result set has no more rows.
                if(!rs.next()){
    				logger.debug("DONE - in format() from while() - breaking");
                	break;
                }
                	
                //karma check - for data size
                if(maxData > 0 && rv.isHtmlResponse() && rv.getDataWritten() >= maxData) break;
                
                rv.setResultSet(rs);
                rv.rowBegin();
                // Cleared each row so values from the previous row do not remain.
                rv.getParamHT().clear();
                if(rv.isGuru() && rv.getGuruParameters() != null){
                    ArrayList<Parameter> pl = rv.getGuruParameters();
                    for(int i=0;i<pl.size();i++){
                        Parameter p = pl.get(i);
                        // Each guru parameter is stored under its name with the request's value,
                        // or "" when the request lacks it.
                        String val = request.getParameter(p.getName());
                        if(val == null) val = "";
                        rv.getParamHT().put(p.getName(),val);
                    }                      
                    
                    // Every database column is stored under its number as a string, e.g. "2". DATE
                    // columns use the driver's date pattern, other columns are trimmed, and nulls
                    // are left out. An SQLException on one column is logged and the loop goes on.
                    int columns = ((GuruResultSetMetaData) rv.getMetaData()).getDbColumnCount();            
                    for(int rscol=1;rscol<=columns;rscol++){
                        int rsColumn = rscol;
                        try{
                        	if(rs != null && rs.getString(rsColumn) != null){
                        		//dates are formatted with the driver's date format
                        		if(((GuruResultSetMetaData) rv.getMetaData()).getDbColumnType(rscol) == Types.DATE){
                        			java.sql.Date d = rs.getDate(rsColumn);
                        			String dateFormat = driverInfo.getDate();
                        			SimpleDateFormat toDate = new SimpleDateFormat(dateFormat);
                        			rv.getParamHT().put(String.valueOf(rsColumn),toDate.format(d));
                        		}
                        		else{
                        			rv.getParamHT().put(String.valueOf(rsColumn),rs.getString(rsColumn).trim());
                        		}
                        	}
                        }
                        catch(java.sql.SQLException e){
              		        logger.debug("java.sql.SQLException - from format() = " + e);
                              e.printStackTrace();
                        }                            
                    }                        
                }
                                                
                int printDetail = 0;
                for(int i=1;i<=numcols;i++){
                    int rsColumn = i;
                    
                    // Uses the same group check as the header so the fields line up with the
                    // printed headers.
                    if(rv.isGuru() && fieldList != null && fieldList.size() > 0){
                        Field f = (Field) fieldList.get(i-1);
                        if(f.getGrGroups() != null && f.getGrGroups().length() > 0){			//check security
                            String fieldGroups = f.getGrGroups();
                            String userGroups = ui.getGroups();
                            if(!isUserEntitledToField(fieldGroups,userGroups)) continue;	//not entitled to view field
                        }
                    }
                    
                    // When guru parameters exist and getDbCol is positive, display column i reads
                    // from that database column; otherwise both indexes are the same.
                    if(rv.isGuru() && rv.getGuruParameters() != null){
                        if(((GuruResultSetMetaData) rv.getMetaData()).getDbCol(i) > 0){
                            rsColumn = ((GuruResultSetMetaData) rv.getMetaData()).getDbCol(i);	
                        }
                    }
                    
                    //chart - stage
                    if(rv.isGuru() && rv.isHtmlResponse() && rv.getGuruChart() != null && chart != null){
                    	if(rv.getGuruChart().getLabels() != null && !rv.getGuruChart().getLabels().equals("")){
                            if(Integer.valueOf(rv.getGuruChart().getLabels()).intValue() == i){
                                chart.addLegendLabels(rs.getString(Integer.valueOf(rv.getGuruChart().getLabels()).intValue()));       
                            }
                    	}
                    	if(rv.getGuruChart().getXvalues() != null && !rv.getGuruChart().getXvalues().equals("")){
                            if(Integer.valueOf(rv.getGuruChart().getXvalues()).intValue() == i){
                                chart.addXAxisValues(rs.getString(Integer.valueOf(rv.getGuruChart().getXvalues()).intValue()));       
                            }
                    	}
                    	if(rv.getGuruChart().getValues() != null && !rv.getGuruChart().getValues().equals("")){
                    		String[] valArr = rv.getGuruChart().getValues().split(",");
                            for(int j=0;j<valArr.length;j++){
                                if(Integer.valueOf(valArr[j]).intValue() == i){
                                	chart.addValues(rs.getString(Integer.valueOf(valArr[j]).intValue()));
                                }
                            }          
                    	}
                    }                 
                        
                    // printDetail counts only printed fields, matching printColumn in the header.
                    if(!displayOff){
                    	printDetail++;
                        rv.field(i,rsColumn,printDetail);
                    }
                }                
                
                rv.rowEnd();
                if(rv.isPaging()){
                    PrintStreamTranslator pst = rv.getWriter();
                    try {
						((IndexedPrintWriter) pst.getPrintWriter()).markNewLine();
					} catch (IOException e) {
				        logger.error(e);
					}
                }
                // A limit of -1 goes to -2, -3 and so on, so it does not reach 0 and the loop ends
                // only through the other exits.
                rowsToDisplay--;
                rv.incrementCurrentRow();
                // Counts rows processed in this call; the chart is generated only when this is
                // above zero.
                row++;
            }
      
			logger.debug("about to doRowCount() - rv.getUpdateCount()=" + rv.getUpdateCount() + "  or  rv.getCurrentRow()-1=" + (rv.getCurrentRow()-1));
			
            // The count line is left out when paging, when display is off, or when noRowCount is
            // set.
            if(!rv.isPaging() && !displayOff && !displayNoRowCount){
                if (rv.getUpdateCount() >= 0){
                    rv.doRowCount(rv.getUpdateCount(),ROWS_IMPACTED);
                }else{
                    rv.doRowCount(rv.getCurrentRow()-1,ROWS_RETURNED);
                }
            }
            else if(displayNoRowCount && rv.getClass() == com.obnotra.karmadbi.format.ResultSetHtmlTableViewer.class){
                prln("<tr><td colspan=100 class=\"rsrowcount\">&nbsp;</td></tr>");
            }
            
            // With no rows there is no data, so no image is generated.
            if(rv.isGuru() && rv.isHtmlResponse() && rv.getGuruChart() != null && chart != null && row > 0){
                chart.generate();            
            }
            
            rv.endResultSet();
            
            if (!rv.isPaging() && rv.isGuru() && rv.isHtmlResponse() && rv.getGuruChart() != null && chart != null){
            	if(rv.getGuruChart().getPosition() != null && rv.getGuruChart().getPosition().equals("bottom")){
                    rv.prln("<br><img src=" + KarmaDBiProperties.getProperty("CGI") + "?action=guruimage&file=" + outfile + ">");
            	}
            	else if(rv.getGuruChart().getPosition() != null && rv.getGuruChart().getPosition().equals("right")){
                    rv.prln("</td><td valign=top><img src=" + KarmaDBiProperties.getProperty("CGI") + "?action=guruimage&file=" + outfile + ">");	//chart last
            	}
                rv.prln("</td></tr></table>");
            }
        }
        catch(Exception e) {
			logger.error("Exception - from format() = " + e); 
            e.printStackTrace();
        }finally {

            // Errors while closing are ignored so that the stop and data-cap messages and the mode
            // restore still run.
            try {
                if (rs != null){
                    rs.close();
                }
            }catch(Exception e){}
            rs = null;
        }

        // The flag is not reset here, so it stays set for later calls until setStop(false).
        if(isStop(rv)){
            rv.error("");
            rv.error("Process Stopped");
        }


        //karma check - for data size
        if(maxData > 0 && rv.isHtmlResponse() && rv.getDataWritten() >= maxData){
            rv.error("");
            rv.error("<i>Process Stopped - Maximum amount of data written dw/max=" + rv.getDataWritten() + "/" + maxData + "</i>");
        }        
        
    	//set translateSuspendMode to original value
        rv.getWriter().setSuspend(translateSuspendMode);
    }
    
	/**
	 * Returns true when any group name appears in both lists, by exact case-sensitive match.
	 * "admin,sales" against "sales" is true; an empty user list is always false.
	 */
	private boolean isUserEntitledToField(String fieldGroups, String userGroups) {
		boolean rc = false;
		
		String[]fieldList = parseList(fieldGroups);
		String[]userList = parseList(userGroups);
		
		for(int f=0;f<fieldList.length;f++){
			for(int u=0;u<userList.length;u++){
				if(fieldList[f].equals(userList[u])){
					return true;		//user is entitled to field
				}
			}
		}

		return rc;
	}
    
	/**
	 * StringTokenizer drops empty tokens and keeps spaces. "a,,b" gives a and b, and "a, b" gives
	 * "a" and " b", which does not equal "b".
	 */
	private String[] parseList(String list){
		List result = new ArrayList();
	    StringTokenizer tokenizer = new StringTokenizer(list,",");
	    while( tokenizer.hasMoreTokens() ) {
	        result.add(tokenizer.nextToken());
	    }
	    return (String[]) result.toArray(new String[0]);
	}

    /**
     * checks if flag set to stop processing now.
     */
    public boolean isStop(ResultSetViewer rv){
        return _stop;
    }

    /**
     * call this method to stop processing now.
     */
    public void stop(){
    	setStop(true);	
    }
    
    /**
     * sets the flag that stops processing.
     */
    public void setStop(boolean value){
        // Volatile, so a value set by another thread is seen at the loop's next row check.
        _stop = value;
    }
    
    /**
     * The chart image of one guru data set: thread id, data set and a number of this request, so a
     * pooled thread's next request does not overwrite or serve it.
     */
    public static String chartFile(MiniHttpRequest request, int guruDS){
        return Thread.currentThread().getId() + "_" + guruDS + "_" + System.identityHashCode(request) + ".jpg";
    }

    /**
     * Null and empty input both give "".
     */
    public static String encodeHtml(String text){
    	return encodeHtmlSimple(text);
    }
    
    /** Text for a quoted JavaScript string inside an HTML attribute: escaped for the script, then for HTML. */
    public static String encodeJsAttr(String text){
    	if(text == null) return "";
    	// Backslashes are doubled first so the backslashes added for quotes and line breaks are
    	// not doubled again. Then HTML encoding turns the quote into an entity: it's becomes it\'s
    	// and then it\&#39;s.
    	return encodeHtml(text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r"));
    }
    
    public static String encodeHtmlSimple(String text){
    	if(text == null || text.length() == 0) return "";
    	// & is replaced first so the entities added afterwards are not escaped again. a<b & "c"
    	// becomes a&lt;b &amp; &quot;c&quot;. Only \n is removed; \r stays.
    	return text.replaceAll("&","&amp;").replaceAll(">","&gt;").replaceAll("<","&lt;").replaceAll("\"","&quot;").replaceAll("'","&#39;").replaceAll("\n","");
    }
    
    /**
     * Every character other than an ASCII letter or digit becomes a numeric entity: a space
     * becomes &#32; and é becomes &#233;. Characters outside the BMP become two entities, one per
     * char.
     */
    public static String encodeHtmlAll(String text){
    	StringBuffer buf = new StringBuffer();
    	if(text == null) return buf.toString();
    	
        // Null has already returned, so len is always the text length.
        int len = (text == null ? -1 : text.length());

        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if ( ((ch >= 'a') && (ch <= 'z'))
                 || ((ch >= 'A') && (ch <= 'Z'))
                 || ((ch >= '0') && (ch <= '9'))) {
                buf.append(ch);
            } else {
                buf.append("&#" + (int)ch + ";");
            }
        }
        return buf.toString();
    }
}
