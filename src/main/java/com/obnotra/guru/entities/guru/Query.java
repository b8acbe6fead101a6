/*
 * Holds one query definition: type, SQL text, an appended clause, an order-by and a connection id.
 * prepareQueryString passes only the base SQL text and the caller's parameter map to QueryUtil and
 * returns the resulting String array unchanged. queryAppend and orderby are stored here but are
 * not part of that call.
 */
package com.obnotra.guru.entities.guru;

import com.obnotra.karmadbi.util.QueryUtil;

import java.util.Hashtable;

public class Query
{
	private String type;
	private String queryString;	
	private String queryAppend;
	private String orderby;
	private String connectionId;
		
	public String getConnectionId() { return this.connectionId; }
	public void   setConnectionId( String cid ) { this.connectionId = cid; }

	public String getQueryAppend() { return queryAppend; }
	public void   setQueryAppend( String queryAppend ) { this.queryAppend = queryAppend; } 

	public String getType() { return type; }
	public void   setType( String type ) { this.type = type; } 

	public String getQueryString() { return queryString; } 
	public void   setQueryString( String queryString ) { this.queryString = queryString; }  

	public String getOrderby() { return orderby; } 
	public void	  setOrderBy( String orderby ) { this.orderby = orderby; } 
	
	public String toString()
	{
		return("Query: "+getType()+
			   " sql="+getQueryString()); 
	}
	
	/**
	 * The array comes straight from QueryUtil. This method adds no clause of its own and does not
	 * use queryAppend or orderby.
	 */
	public String[] prepareQueryString( Hashtable parameterMap )
	{
		return( QueryUtil.prepareQueryString( getQueryString(), parameterMap, "" ) );
	}

}
