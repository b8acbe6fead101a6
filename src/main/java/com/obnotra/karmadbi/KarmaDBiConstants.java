/*
 * Holds the integer codes the application uses for request actions, database actions, output
 * formats, admin pages and help pages, plus file names and size limits, and maps request strings
 * to those codes. getDecode looks a string up in a table that getDecodes builds once, on first
 * use, by running initDecodes, which calls create for each string, code and decode type. Because
 * the table is keyed by the exact string, a later create with the same string replaces the earlier
 * entry, so the order of calls decides what a repeated key means. A null or empty string is looked
 * up under the key "null", and any string with no entry yields null.
 */
package com.obnotra.karmadbi;

import java.util.Hashtable;

public class KarmaDBiConstants  {
	/**
	 * Stays null until the first getDecodes call fills it, so code that reads the field directly
	 * before then sees null rather than the table.
	 */
	public static Hashtable<String,Decode> decodes = null;
	public static final String KARMADBI_COOKIE="KarmaDBi";
	public static final boolean ShowGuru=true;
	// used to fixup jdbc driver replaceis all field alias's with field names
	public static final String DB2_JDBC_FieldAlias_OverrideFix="useJDBC4ColumnNameAndLabelSemantics=false;";
	public static final String OutputFormatFile="outputFormat.xml";
	public static final String DriverInfoFile="driverInfo.xml";
	public static final String UserInfoFile="users.xml";
	public static final String GroupInfoFile="groups.xml";
	public static final String GuruListFile="InstalledGurus.xml";
	public static final String ConInfoFile="conInfo.xtm";
	public static final String SqlFile="sql.xtm";
	public static final String FncFile="fnc.xtm";
         public static final String GuruMenuFileName="guruMenu.xml";
	
	public static final int DBS_LINE_SZ=5000;
	
	public static final int SQL_LINE_SZ=100000;
	public static final int CONN_INFO_BUF_SZ=500;
	public static final String  PREFIX_PENC="_PENC_";
	public static final int SQL_DEF_LIMIT=100;  // default fetchlimit
	/**
	 * Kept as a String, unlike SQL_DEF_LIMIT, so callers must parse it before doing arithmetic
	 * with it.
	 */
	public static final String DEF_TIMEOUT="300";  // default timeout
	
	/**
	 * Output format codes 1 to 8. "ISQL" and "" both decode to 1, while NONL (6) has no string
	 * entry, so it can only be reached by using the constant directly.
	 */
	public static final int DBFORMAT_ISQL=1;
	public static final int DBFORMAT_CSV=2;
	public static final int DBFORMAT_CSV_P=3;
	public static final int DBFORMAT_BCP=4;
	public static final int DBFORMAT_BCP_P=5;
         public static final int DBFORMAT_NONL=6;
         public static final int DBFORMAT_XML=7;
         public static final int DBFORMAT_EXCEL=8;
	
	/**
	 * Registered under "", but that key is put again later in initDecodes, so a lookup of "" never
	 * yields this code.
	 */
	public static final int DBACTION_EMPTY=0;
	
	/**
	 * Database action codes are grouped by tens (run, list, lock, help, find, schema, update,
	 * procedures). Their decode strings are upper case and some contain spaces.
	 */
	public static final int DBACTION_RUN_GURU=7;
	public static final int DBACTION_RUN_GURUH=9;
	public static final int DBACTION_RUN_SQL=10;
	
	/**
	 * Each list variant has its own exact string, "LISTSQL", "LISTSQL10" and so on, so a variant
	 * with no create entry is never decoded.
	 */
	public static final int DBACTION_LIST_SQL=20;
	public static final int DBACTION_LIST_SQL10=21;
	public static final int DBACTION_LIST_SQL100=22;
	public static final int DBACTION_LIST_SQL500=23;
	public static final int DBACTION_LIST_SQLLHO=24;
	public static final int DBACTION_LIST_SQLNSQ=25;
	
	public static final int DBACTION_LOCK=30;
	public static final int DBACTION_UNLOCK=35;
	public static final int DBACTION_DELETE=38;
	
	public static final int DBACTION_DATE_HELP=40;   // ? DATE ?
	public static final int DBACTION_CONV_HELP=45;   // ? CONVERT ?
	
	public static final int DBACTION_FIND_FIELD=50;
	public static final int DBACTION_FIND_OBJECT=51;
	public static final int DBACTION_FIND_TABLE=52;
	public static final int DBACTION_FIND_VIEW=53;
	public static final int DBACTION_FIND_PROC=54;
	
	public static final int DBACTION_SCHEMA=60;
	public static final int DBACTION_UPDATE_SQL=70;
         
         public static final int DBACTION_PROC_DEF=80;
         public static final int DBACTION_PROC_INP=81;
         public static final int DBACTION_PROC_RUN=82;
	
	/**
	 * ACTION_UNKNOWN is registered under "", but that key ends up holding the ISQL format entry,
	 * and getDecode redirects "" to "null". As a result this code appears only where the constant
	 * is used directly.
	 */
	public static final int ACTION_UNKNOWN=100;
	public static final int ACTION_SQL=101;
	public static final int ACTION_FRAME=102;
	public static final int ACTION_RUN=103;
	public static final int ACTION_KILL=104;
	public static final int ACTION_WELCOME=105;
	public static final int ACTION_PREFS=106;
	public static final int ACTION_PREFS_SAVE=107;
	public static final int ACTION_CONN=108;
	public static final int ACTION_GURUCS=109;
	/**
	 * getDecode returns this entry, via the "null" key, when it is given a null or empty string.
	 */
	public static final int ACTION_NULL=110;
	public static final int ACTION_RELNOTES=111;
	public static final int ACTION_RETRYUSER=114;
	public static final int ACTION_CRUSER=115;
	public static final int ACTION_LOGIN=116;
	public static final int ACTION_NEWUSER=117;
	public static final int ACTION_LOGOUT=118;
	public static final int ACTION_CONN_LIST=119;
	public static final int ACTION_ADMIN=120;
	public static final int ACTION_FILTER=121;
	public static final int ACTION_SNOOP=122;
	public static final int ACTION_WAIT=125;
	public static final int ACTION_HELP=126;
	
	
	public static final int ACTION_GURU=129;
	public static final int ACTION_BROWSE=130;
	public static final int ACTION_OUTFORM=131;
	public static final int ACTION_DRIVERS=132;
	public static final int ACTION_KARMADBI=133;
	
	public static final int ACTION_GURUIMAGE=138;
	public static final int ACTION_SHUTDOWN=139;
	public static final int ACTION_REST_UI=135;
	public static final int ACTION_UPRO=136;
         public static final int ACTION_GURUD=141;
         public static final int ACTION_GURUD_LIST=142;
         public static final int ACTION_GURUD_ENV=143;
         public static final int ACTION_GURUD_MENU=144;
         public static final int ACTION_GURUD_CONN=145;
         public static final int ACTION_GURUD_ITEM=146;
	public static final int ACTION_PAGED_DATA=147;
	public static final int ACTION_CALLBACK=148;
         public static final int ACTION_GURUD_HELP=149;
         /**
          * Shares 150 with ADMIN_MAIN. Their decode entries differ only in type (CODE_TYP_ACTION
          * vs CODE_TYP_ADMIN), so code that switches on the value alone treats them as one.
          */
         public static final int ACTION_GURUD_SQL=150;
    
         /**
          * The password reset codes sit in the 2000s, apart from the other actions, but they are
          * still registered with CODE_TYP_ACTION.
          */
         public static final int ACTION_REQ_PASSWD_RESET=2001;
	public static final int ACTION_RESET_PASSWD=2002;
	public static final int ACTION_SUB_PASSWD_RESET=2003;
         
          /**
           * The numbers run downward, from ADD at 1405 to LIST at 1401, and all five are decoded
           * as actions.
           */
          public static final int GURUD_GR_ADD=1405;
          public static final int GURUD_GR_SAVE=1404;
          public static final int GURUD_GR_DEL=1403;
          public static final int GURUD_GR_EDIT=1402;
          public static final int GURUD_GR_LIST=1401;
         
	// Admin
	public static final int ADMIN_MAIN=150;
	public static final int ADMIN_MENU=151;
	public static final int ADMIN_CONNS=152;
	public static final int ADMIN_PREFS=153;
	public static final int ADMIN_PREFS_SAVE=154;
	public static final int ADMIN_STATUS=155;
	public static final int ADMIN_KEY=156;
	public static final int ADMIN_USERS=157;
	public static final int ADMIN_PROCESS=158;
	
	public static final int ADMIN_USERS_SAVE=160;
	
	public static final int ADMIN_AUDIT=161;
	public static final int ADMIN_AUDITVIEW=162;
	
	public static final int ADMIN_GROUPS=163;
	public static final int ADMIN_GROUPS_SAVE=164;
	
	
	public static final int ADMIN_SAUDIT=165;
	public static final int ADMIN_SAUDITVIEW=166;
	public static final int ADMIN_SGAUDIT=167;
	public static final int ADMIN_SGAUDITVIEW=168;
	public static final int ADMIN_GAUDIT=169;
	public static final int ADMIN_GAUDITVIEW=170;
	public static final int ADMIN_UPROS=171;
	
	
	public static final int ADMIN_OUTFORM=1801;
	public static final int ADMIN_OUTFORM_SAVE=1802;
	public static final int ADMIN_OUTFORM_LIST=1803;
	
	public static final int ADMIN_DRIVERS=1804;
	public static final int ADMIN_DRIVERS_SAVE=1805;
	public static final int ADMIN_DRIVERS_LIST=1806;
	
	
	public static final int ADMIN_CONNS_EDIT=1521;
	public static final int ADMIN_CONNS_TEST=1522;
	public static final int ADMIN_CONNS_ADD=1523;
	public static final int ADMIN_CONNS_UPD=1524;
	public static final int ADMIN_CONNS_DEL=1525;
	public static final int ADMIN_CONNS_DRVR_INFO=1526;
	public static final int ADMIN_CONNS_VIEW=1527;
	public static final int ADMIN_CONNS_LIST=1528;
	
	public static final int ADMIN_UPROS_EDIT=1531;
	public static final int ADMIN_UPROS_ADD=1533;
	public static final int ADMIN_UPROS_UPD=1534;
	public static final int ADMIN_UPROS_DEL=1535;
	public static final int ADMIN_UPROS_VIEW=1537;
	public static final int ADMIN_UPROS_LIST=1538;
	
	public static final int ADMIN_GURUCS=1551;
	public static final int ADMIN_GURUCS_SAVE=1553;
	public static final int ADMIN_GURUCS_TEST=1554;
	public static final int ADMIN_GURUCS_LIST=1555;
	
	public static final int ADMIN_OUTFORM_EDIT=1621;
	public static final int ADMIN_OUTFORM_TEST=1622;
	public static final int ADMIN_OUTFORM_ADD=1623;
	public static final int ADMIN_OUTFORM_UPD=1624;
	public static final int ADMIN_OUTFORM_DEL=1625;
	public static final int ADMIN_OUTFORM_VIEW=1627;
	
	public static final int ADMIN_DRIVERS_EDIT=1721;
	public static final int ADMIN_DRIVERS_TEST=1722;
	public static final int ADMIN_DRIVERS_ADD=1723;
	public static final int ADMIN_DRIVERS_UPD=1724;
	public static final int ADMIN_DRIVERS_DEL=1725;
	public static final int ADMIN_DRIVERS_VIEW=1727;
	
	public static final int ADMIN_EDITUSER_SAVE=1730;
	
	public static final int ADMIN_EDITUSER=1731;
	public static final int ADMIN_LISTUSERCONN=1732;
	
	// Help 
	public static final int HELP_GSTART=1601;
	public static final int HELP_SQL=1602;
	public static final int HELP_CONN=1603;
	public static final int HELP_PREFS=1604;
	public static final int HELP_ADMIN=1605;
	public static final int HELP_MENU=1606;
	public static final int HELP_MAIN=1607;
	public static final int HELP_GURU_INTERFACE=1608;
	public static final int HELP_GURU_DESIGNER=1609;
	
	
	// Helper - Decode Types
	public static final int CODE_TYP_ACTION=200;
	public static final int CODE_TYP_DBACTION=201;
	public static final int CODE_TYP_FORMAT=202;
	public static final int CODE_TYP_ADMIN=203;
	public static final int CODE_TYP_HELP=204;
	
	
	public static final int DB_TYPE_STRING=1;
	public static final int DB_TYPE_FLOAT=2;
	public static final int DB_TYPE_INT=3;
	
	
	/**
	 * Synchronized on the class, so concurrent first calls build the table only once. Every later
	 * call returns the same Hashtable instance, which all callers share.
	 */
	public static synchronized Hashtable<String,Decode> getDecodes(){
		if(decodes==null)
			initDecodes();
		return decodes;
		
	}
	/**
	 * The empty table is assigned before it is filled. Since put replaces an existing key, "" is
	 * put three times and keeps the last entry, which is DBFORMAT_ISQL with CODE_TYP_FORMAT.
	 */
	private static void initDecodes(){
		decodes =new Hashtable<String,Decode>();
		// Decode for ACTIONS
		create("karmadbi",ACTION_KARMADBI,CODE_TYP_ACTION);
		create("guru",ACTION_GURU,CODE_TYP_ACTION);
		create("callback",ACTION_CALLBACK,CODE_TYP_ACTION);
		create("pagedData",ACTION_PAGED_DATA,CODE_TYP_ACTION);
         	create("gurud",ACTION_GURUD,CODE_TYP_ACTION);
         	create("list",ACTION_GURUD_LIST,CODE_TYP_ACTION);
		create("guruimage",ACTION_GURUIMAGE,CODE_TYP_ACTION);
		create("sql",ACTION_SQL,CODE_TYP_ACTION);
		create("frame",ACTION_FRAME,CODE_TYP_ACTION);
		create("run",ACTION_RUN,CODE_TYP_ACTION);
		create("kill",ACTION_KILL,CODE_TYP_ACTION);
		
		create("relnotes",ACTION_RELNOTES,CODE_TYP_ACTION);
		
		create("welcome",ACTION_WELCOME,CODE_TYP_ACTION);
		create("prefs",ACTION_PREFS,CODE_TYP_ACTION);
		
		
		create("prefs_save",ACTION_PREFS_SAVE,CODE_TYP_ACTION);
		create("conn",ACTION_CONN,CODE_TYP_ACTION);
		create("gurucs",ACTION_GURUCS,CODE_TYP_ACTION);
		
		create("logout",ACTION_LOGOUT,CODE_TYP_ACTION);
		
		// Keys are case-sensitive, so only "ShutDown" decodes to ACTION_SHUTDOWN, and "shutdown"
		// yields null.
		create("ShutDown",ACTION_SHUTDOWN,CODE_TYP_ACTION);
		create("newuser",ACTION_NEWUSER,CODE_TYP_ACTION);
		create("login",ACTION_LOGIN,CODE_TYP_ACTION);
		create("cruser",ACTION_CRUSER,CODE_TYP_ACTION);
		create("retryuser",ACTION_RETRYUSER,CODE_TYP_ACTION);
		create("admin",ACTION_ADMIN,CODE_TYP_ACTION);
		create("filter",ACTION_FILTER,CODE_TYP_ACTION);
		
		
		create("snoop",ACTION_SNOOP,CODE_TYP_ACTION);
		
		create("wait",ACTION_WAIT,CODE_TYP_ACTION);
		create("help",ACTION_HELP,CODE_TYP_ACTION);
		create("browse",ACTION_BROWSE,CODE_TYP_ACTION);
         	create("restui",ACTION_REST_UI,CODE_TYP_ACTION);
		
		
		
		create("req_passwd_reset",ACTION_REQ_PASSWD_RESET,CODE_TYP_ACTION);
		create("reset_passwd",ACTION_RESET_PASSWD,CODE_TYP_ACTION);
		create("sub_passwd_reset",ACTION_SUB_PASSWD_RESET,CODE_TYP_ACTION);
         	create("upro",ACTION_UPRO,CODE_TYP_ACTION);
          	
          	
          	
    		create("gurud_item",ACTION_GURUD_ITEM,CODE_TYP_ACTION);
         	create("gurud_menu",ACTION_GURUD_MENU,CODE_TYP_ACTION);
         	create("gurud_listsql",ACTION_GURUD_SQL,CODE_TYP_ACTION);
         	create("gurud_env",ACTION_GURUD_ENV,CODE_TYP_ACTION);
         	create("gurud_conn",ACTION_GURUD_CONN,CODE_TYP_ACTION);
         	create("gurud_help",ACTION_GURUD_HELP,CODE_TYP_ACTION);
         	
         	create("gurud_gr_add",GURUD_GR_ADD,CODE_TYP_ACTION);
         	create("gurud_gr_save",GURUD_GR_SAVE,CODE_TYP_ACTION);
         	create("gurud_gr_del",GURUD_GR_DEL,CODE_TYP_ACTION);
         	create("gurud_gr_edit",GURUD_GR_EDIT,CODE_TYP_ACTION);
         	create("gurud_gr_list",GURUD_GR_LIST,CODE_TYP_ACTION);
         	
     		// Admin Actions
         	
         		
		create("aconns",ADMIN_CONNS,CODE_TYP_ACTION);
		create("aconns_list",ADMIN_CONNS_LIST,CODE_TYP_ACTION);
		create("aconn_edit",ADMIN_CONNS_EDIT,CODE_TYP_ACTION);
		create("aconn_test",ADMIN_CONNS_TEST,CODE_TYP_ACTION);
		create("aconn_add",ADMIN_CONNS_ADD,CODE_TYP_ACTION);
		create("aconn_upd",ADMIN_CONNS_UPD,CODE_TYP_ACTION);
		create("aconn_del",ADMIN_CONNS_DEL,CODE_TYP_ACTION);
		create("aconn_drvr_info",ADMIN_CONNS_DRVR_INFO,CODE_TYP_ACTION);
		create("aconn_view",ADMIN_CONNS_VIEW,CODE_TYP_ACTION);
		
		create("aupros",ADMIN_UPROS,CODE_TYP_ACTION);
		create("aupros_list",ADMIN_UPROS_LIST,CODE_TYP_ACTION);
		create("aupro_edit",ADMIN_UPROS_EDIT,CODE_TYP_ACTION);
		create("aupro_add",ADMIN_UPROS_ADD,CODE_TYP_ACTION);
		create("aupro_upd",ADMIN_UPROS_UPD,CODE_TYP_ACTION);
		create("aupro_del",ADMIN_UPROS_DEL,CODE_TYP_ACTION);
		create("aupro_view",ADMIN_UPROS_VIEW,CODE_TYP_ACTION);
		
		
		create("aguruconns",ADMIN_GURUCS,CODE_TYP_ACTION);
		create("aguruconns_save",ADMIN_GURUCS_SAVE,CODE_TYP_ACTION);
		create("aguruconns_test",ADMIN_GURUCS_TEST,CODE_TYP_ACTION);
		create("aguruconns_list",ADMIN_GURUCS_LIST,CODE_TYP_ACTION);
		
		
		create("aprefs",ADMIN_PREFS,CODE_TYP_ADMIN);
		
		create("aprefs_save",ADMIN_PREFS_SAVE,CODE_TYP_ADMIN);
		// The reverse case: an ACTION_ constant registered with CODE_TYP_ADMIN.
		create("outform",ACTION_OUTFORM,CODE_TYP_ADMIN);
		
		create("aoutform",ADMIN_OUTFORM,CODE_TYP_ADMIN);
		create("aoutform_save",ADMIN_OUTFORM_SAVE,CODE_TYP_ADMIN);
		create("aoutform_list",ADMIN_OUTFORM_LIST,CODE_TYP_ADMIN);
		
		create("aoutform_edit",ADMIN_OUTFORM_EDIT,CODE_TYP_ACTION);
		
		create("aoutform_add",ADMIN_OUTFORM_ADD,CODE_TYP_ACTION);
		create("aoutform_upd",ADMIN_OUTFORM_UPD,CODE_TYP_ACTION);
		create("aoutform_del",ADMIN_OUTFORM_DEL,CODE_TYP_ACTION);
		create("aoutform_view",ADMIN_OUTFORM_VIEW,CODE_TYP_ACTION);
		
		create("adrivers",ADMIN_DRIVERS,CODE_TYP_ADMIN);
		create("adrivers_save",ADMIN_DRIVERS_SAVE,CODE_TYP_ADMIN);
		create("adrivers_list",ADMIN_DRIVERS_LIST,CODE_TYP_ADMIN);
		
		// Repeats the two entries above with the same values. Each put replaces an entry with an
		// equal one, so the table ends up the same.
		create("adrivers_save",ADMIN_DRIVERS_SAVE,CODE_TYP_ADMIN);
		create("adrivers_list",ADMIN_DRIVERS_LIST,CODE_TYP_ADMIN);
		
		create("adrivers_edit",ADMIN_DRIVERS_EDIT,CODE_TYP_ACTION);
		create("adrivers_add",ADMIN_DRIVERS_ADD,CODE_TYP_ACTION);
		
		create("adrivers_upd",ADMIN_DRIVERS_UPD,CODE_TYP_ACTION);
		create("adrivers_del",ADMIN_DRIVERS_DEL,CODE_TYP_ACTION);
		create("adrivers_view",ADMIN_DRIVERS_VIEW,CODE_TYP_ACTION);
		
		create("edituser",ADMIN_EDITUSER,CODE_TYP_ACTION);
		create("edituserSave",ADMIN_EDITUSER_SAVE,CODE_TYP_ACTION);
		
		create("listuserconn",ADMIN_LISTUSERCONN,CODE_TYP_ACTION);
		
		
		
		create("stat",ADMIN_STATUS,CODE_TYP_ADMIN);
		create("key",ADMIN_KEY,CODE_TYP_ADMIN);
		create("users",ADMIN_USERS,CODE_TYP_ADMIN);
		create("grouplist",ADMIN_GROUPS,CODE_TYP_ADMIN);
		create("groups_save",ADMIN_GROUPS_SAVE,CODE_TYP_ADMIN);
		
		create("users_save",ADMIN_USERS_SAVE,CODE_TYP_ADMIN);
		create("procs",ADMIN_PROCESS,CODE_TYP_ADMIN);
		create("admmenu",ADMIN_MENU,CODE_TYP_ADMIN);
		create("admmain",ADMIN_MAIN,CODE_TYP_ADMIN);
		
		create("audit",ADMIN_AUDIT,CODE_TYP_ADMIN);
		create("saudit",ADMIN_SAUDIT,CODE_TYP_ADMIN);
		create("auditView",ADMIN_AUDITVIEW,CODE_TYP_ADMIN);
		create("sauditView",ADMIN_SAUDITVIEW,CODE_TYP_ADMIN);
		
		create("gaudit",ADMIN_GAUDIT,CODE_TYP_ADMIN);
		create("sgaudit",ADMIN_SGAUDIT,CODE_TYP_ADMIN);
		
		create("gauditView",ADMIN_GAUDITVIEW,CODE_TYP_ADMIN);
		create("sgauditView",ADMIN_SGAUDITVIEW,CODE_TYP_ADMIN);
		
		// Help Codes
		create("hsql",HELP_SQL,CODE_TYP_HELP);
		create("hpaci",HELP_GURU_INTERFACE,CODE_TYP_HELP);
		create("hpacd",HELP_GURU_DESIGNER,CODE_TYP_HELP);
		create("hedt",HELP_CONN,CODE_TYP_HELP);
		create("hprf",HELP_PREFS,CODE_TYP_HELP);
		create("hadm",HELP_ADMIN,CODE_TYP_HELP);
		create("helpmenu",HELP_MENU,CODE_TYP_HELP);
		create("helpmain",HELP_MAIN,CODE_TYP_HELP);
		create("gstart",HELP_GSTART,CODE_TYP_HELP);
		
		// Overwritten by the "" entries further down; only the last one, for the ISQL format,
		// remains.
		create("",ACTION_UNKNOWN,CODE_TYP_ACTION);
		create("null",ACTION_NULL,CODE_TYP_ACTION);

		// Matched exactly, spaces included, so "RUN SQL" decodes to 10 but "run sql" or "RUN  SQL"
		// gives null.
		create("RUN GURU",DBACTION_RUN_GURU,CODE_TYP_DBACTION);
		
		create("RUN GURUH",DBACTION_RUN_GURUH,CODE_TYP_DBACTION);
		create("RUN SQL",DBACTION_RUN_SQL,CODE_TYP_DBACTION);
		
		create("LISTSQL10",DBACTION_LIST_SQL10,CODE_TYP_DBACTION);
		create("LISTSQL100",DBACTION_LIST_SQL100,CODE_TYP_DBACTION);
		create("LISTSQL500",DBACTION_LIST_SQL500,CODE_TYP_DBACTION);
		create("LISTSQL",DBACTION_LIST_SQL,CODE_TYP_DBACTION);
		create("LISTSQLLHO",DBACTION_LIST_SQLLHO,CODE_TYP_DBACTION);
		create("LISTSQLNSQ",DBACTION_LIST_SQLNSQ,CODE_TYP_DBACTION);
		
		
		create("LOCK",DBACTION_LOCK,CODE_TYP_DBACTION);
		create("UNLOCK",DBACTION_UNLOCK,CODE_TYP_DBACTION);
		create("DELETE",DBACTION_DELETE,CODE_TYP_DBACTION);
		
		// The question marks and surrounding spaces are part of the key.
		create("? DATE ?",DBACTION_DATE_HELP,CODE_TYP_DBACTION);
		create("? CONVERT ?",DBACTION_CONV_HELP,CODE_TYP_DBACTION);
		
		create("FIND FIELD",DBACTION_FIND_FIELD,CODE_TYP_DBACTION);
		create("FIND OBJECT",DBACTION_FIND_OBJECT,CODE_TYP_DBACTION);
		create("FIND TABLE",DBACTION_FIND_TABLE,CODE_TYP_DBACTION);
		create("FIND VIEW",DBACTION_FIND_VIEW,CODE_TYP_DBACTION);
		create("FIND PROC",DBACTION_FIND_PROC,CODE_TYP_DBACTION);
		create("PROCDEF",DBACTION_PROC_DEF,CODE_TYP_DBACTION);
		create("PROCINP",DBACTION_PROC_INP,CODE_TYP_DBACTION);
		create("PROCRUN",DBACTION_PROC_RUN,CODE_TYP_DBACTION);
		
		create("SCHEMA",DBACTION_SCHEMA,CODE_TYP_DBACTION);
		create("UPDATE SQL",DBACTION_UPDATE_SQL,CODE_TYP_DBACTION);
		
		create("",DBACTION_EMPTY,CODE_TYP_DBACTION);
		
		create("CSV",DBFORMAT_CSV,CODE_TYP_FORMAT);
		create("CSV+",DBFORMAT_CSV_P,CODE_TYP_FORMAT);
		create("BCP",DBFORMAT_BCP,CODE_TYP_FORMAT);
		create("BCP+",DBFORMAT_BCP_P,CODE_TYP_FORMAT);
		create("XML",DBFORMAT_XML,CODE_TYP_FORMAT);
		create("EXCEL",DBFORMAT_EXCEL,CODE_TYP_FORMAT);
		create("ISQL",DBFORMAT_ISQL,CODE_TYP_FORMAT);
		// Last put for "", so this is the entry getDecodes().get("") returns. getDecode itself
		// never looks "" up, because it redirects empty input.
		create("",DBFORMAT_ISQL,CODE_TYP_FORMAT);
	}
	/**
	 * Keyed by the exact string c. Put replaces any earlier Decode under the same key instead of
	 * rejecting the duplicate.
	 */
	private static void create(String c,int v,int t){
		decodes.put(c, new Decode(c,v,t));
	}
	/**
	 * The null check is needed because Hashtable.get(null) throws NullPointerException. For
	 * example, getDecode(null) and getDecode("") both give the ACTION_NULL entry (110),
	 * getDecode("sql") gives 101, and getDecode("SQL") gives null.
	 */
	public static Decode getDecode(String c){
		if(c==null || c.length()==0)
			return getDecodes().get("null");
		return getDecodes().get(c);
	}
	
}
