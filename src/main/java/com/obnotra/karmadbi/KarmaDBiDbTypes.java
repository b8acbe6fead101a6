/*
 * Maps each java.sql.Types code to a DbType built from the flags passed to create. The table is
 * filled once, by the first getTypes call, while the class lock is held. getType looks up the
 * boxed code and returns the VARCHAR entry for any code missing from the table, such as
 * Types.NCHAR.
 */
package com.obnotra.karmadbi;

import java.sql.Types;
import java.util.Hashtable;

public class KarmaDBiDbTypes
{
        /**
         * Raw Hashtable keyed by Integer, null until the first getTypes call.
         */
        public static Hashtable types=null;
        /**
         * Shares the value 1 with SUPER_TYPE_NUMBER, so a comparison against either matches the
         * numeric types, which are all registered with SUPER_TYPE_UNKNOWN.
         */
        public static final short SUPER_TYPE_UNKNOWN=1;
        public static final short SUPER_TYPE_NUMBER=1;
        public static final short SUPER_TYPE_STRING=2;
        public static final short SUPER_TYPE_DATE=3;
        public static final short SUPER_TYPE_DATETIME=4;
     public KarmaDBiDbTypes()
     {
       
     }
     public static synchronized Hashtable getTypes()
    {
        if(types==null)
            initTypes();
        return types;
    }
     public static DbType getType(int typ)
     {
        // Integer keys compare by value, so a freshly boxed code finds the entry stored by create.
        DbType dbtype=((DbType)getTypes().get(new Integer(typ)));
        // unknown JDBC types fall back to VARCHAR
        if(dbtype==null)
        	return ((DbType)getTypes().get(new Integer(Types.VARCHAR)));
        else
        	return dbtype;
     }
     private static void initTypes()
    {
       types=new Hashtable();
       
       // Only DECIMAL and NUMERIC pass true for the last flag, and only DATE, TIME and TIMESTAMP
       // carry a date pattern string.
       create(Types.ARRAY,false,null,SUPER_TYPE_UNKNOWN,true,false);
       create(Types.BIGINT,true,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.BINARY,true,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.BIT,true,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.BLOB,true,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.BOOLEAN,true,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.CHAR,true,null,SUPER_TYPE_STRING,true,false);
       create(Types.CLOB,true,null,SUPER_TYPE_STRING,true,false);
       create(Types.DATALINK,false,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.DATE,true,"MM-dd-yyyy",SUPER_TYPE_DATE,false,false);
       create(Types.DECIMAL,true,null,SUPER_TYPE_UNKNOWN,true,true);
       create(Types.DISTINCT,false,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.DOUBLE,true,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.FLOAT,true,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.INTEGER,true,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.JAVA_OBJECT,false,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.LONGVARBINARY,true,null,SUPER_TYPE_UNKNOWN,true,false);
       create(Types.LONGVARCHAR,true,null,SUPER_TYPE_STRING,true,false);
       create(Types.NULL,false,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.NUMERIC,true,null,SUPER_TYPE_UNKNOWN,true,true);
       create(Types.OTHER,false,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.REAL,true,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.REF,false,null,SUPER_TYPE_STRING,false,false);
       create(Types.SMALLINT,true,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.STRUCT,false,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.TIME,true,"HH:mm:ss",SUPER_TYPE_DATETIME,false,false);
       create(Types.TIMESTAMP,true,"yyyy-MM-dd-HH.mm.ss.SSSSSS",SUPER_TYPE_DATETIME,false,false);
       create(Types.TINYINT,true,null,SUPER_TYPE_UNKNOWN,false,false);
       create(Types.VARBINARY,true,null,SUPER_TYPE_UNKNOWN,true,false);
       create(Types.VARCHAR,true,null,SUPER_TYPE_STRING,true,false);
    }
    /**
     * Keyed by the boxed type code; a second call with the same code replaces the earlier DbType.
     */
    private static void create(int typ,boolean s,String df,short st,boolean ulid,boolean usid)
    {
        types.put(new Integer(typ), new DbType(typ,s,df,st,ulid,usid));
    }
}
