package com.obnotra.karmadbi.util;

import com.obnotra.guru.entities.guru.Parameter;
import com.obnotra.karmadbi.PrepStateInfo;
import com.obnotra.miniserver.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

public class QueryUtil {
    private static Logger        logger              = Logger.getLogger(QueryUtil.class);
    private static final char    VAR_FIRST_CHAR      = '$';
    private static final char    QUERY_SEPERATOR     = ';';
    private static final char    QUOTE_SINGLE        = '\'';
    private static final String  COMMENT_LINE        = "--";
    private static final String  COMMENT_BLOCK_BEGIN = "/*";
    private static final String  COMMENT_BLOCK_END   = "*/";
    private static final String  PARAM_SET           = "--KARMADBI SET ";
    public static final String   KARMA_LABEL         = "--KARMADBI LABEL ";
    public static final String   KARMA_CONNECTION    = "--KARMADBI CONNECTION ";

    /**
     * <p>
     * prepareQueryString.
     * </p>
     * 
     * @param source
     *            a {@link java.lang.String} object.
     * @param params
     *            a {@link java.util.Hashtable} object.
     * @param user
     *            a {@link java.lang.String} object.
     * @param makeNotfoundBlank
     *            a boolean.
     * @return an array of {@link java.lang.String} objects.
     */
    public static String[] prepareQueryString(String source, Hashtable<String, String> params, String user,
            boolean makeNotfoundBlank) {
        return prepareQueryString(source, params, user, false, null, null, makeNotfoundBlank);
    }

    /**
     * <p>
     * prepareQueryString.
     * </p>
     * 
     * @param source
     *            a {@link java.lang.String} object.
     * @param params
     *            a {@link java.util.Hashtable} object.
     * @param user
     *            a {@link java.lang.String} object.
     * @return an array of {@link java.lang.String} objects.
     */
    public static String[] prepareQueryString(String source, Hashtable<String, String> params, String user) {
        return prepareQueryString(source, params, user, false, null, null, false);
    }

    /**
     * <p>
     * prepareQueryString.
     * </p>
     * 
     * @param inSource
     *            a {@link java.lang.String} object.
     * @param params
     *            a {@link java.util.Hashtable} object.
     * @param user
     *            a {@link java.lang.String} object.
     * @param preparedStatement
     *            a boolean.
     * @param plist
     *            a {@link java.util.ArrayList} object.
     * @param paramList
     *            a {@link java.util.ArrayList} object.
     * @return an array of {@link java.lang.String} objects.
     */
    public static String[] prepareQueryString(String inSource, Hashtable<String, String> params, String user,
            boolean preparedStatement, ArrayList<PrepStateInfo> plist, ArrayList<Parameter> paramList) {
        return prepareQueryString(inSource, params, user, preparedStatement, plist, paramList, false);
    }

    /**
     * <p>
     * prepareQueryString.
     * </p>
     * 
     * @param inSource
     *            a {@link java.lang.String} object.
     * @param params
     *            a {@link java.util.Hashtable} object.
     * @param user
     *            a {@link java.lang.String} object.
     * @param preparedStatement
     *            a boolean.
     * @param plist
     *            a {@link java.util.ArrayList} object.
     * @param paramList
     *            a {@link java.util.ArrayList} object.
     * @param makeNotfoundBlank
     *            a boolean.
     * @return an array of {@link java.lang.String} objects.
     */
    public static String[] prepareQueryString(String inSource, Hashtable<String, String> params, String user,
            boolean preparedStatement, ArrayList<PrepStateInfo> plist, ArrayList<Parameter> paramList,
            boolean makeNotfoundBlank) {

        Hashtable<String, String> tmpParams = new Hashtable<String, String>();
        ArrayList<String> queries = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();
        int i = 0;
        boolean inQuote = false;
        PrepStateInfo psi = null;
        String source = inSource.replaceAll("%KARMADBI_USER%", user);
        char query_delimiter = QUERY_SEPERATOR;
        boolean onWindows = false;

        if (params.containsKey("query_delimiter") &&
                params.get("query_delimiter") != null &&
                params.get("query_delimiter").length() > 0) {
            query_delimiter = params.get("query_delimiter").charAt(0);
        }
        if (params.containsKey("onWindows") && params.get("onWindows").equalsIgnoreCase("Y")) {
            onWindows = true;
        }

        String newline = "\n";
        if (onWindows) {
            newline = "\r\n";
        }

        Hashtable<String, Parameter> pHash = new Hashtable<String, Parameter>();

        if (paramList != null) {
            for (int h = 0; h < paramList.size(); h++) {
                Parameter p = paramList.get(h);
                pHash.put(p.getName(), p);
            }
        }
        while (i < source.length()) {
            char c = source.charAt(i);
            if (c == QUOTE_SINGLE) {
                if (inQuote) {
                    inQuote = false;
                }
                else {
                    inQuote = true;
                }
                sb.append(java.lang.Character.toString(c));
            }
            else if (inQuote) {
                sb.append(java.lang.Character.toString(c));
            }
            else if (c == VAR_FIRST_CHAR) {
                if (i + 1 < source.length() && source.charAt(i + 1) == VAR_FIRST_CHAR) {
                    // escape detected, output single char and skip to next
                    sb.append(java.lang.Character.toString(VAR_FIRST_CHAR));
                    i += 2;
                    continue;
                }
                else {
                    // search end of variable name
                    int j;
                    StringBuffer varName = new StringBuffer();
                    for (j = 1; i + j < source.length() && isIdentifierChar(source.charAt(i + j)); j++) {
                        varName.append(java.lang.Character.toString(source.charAt(i + j)));
                    }
                    i += (j - 1); // skip variable name
                    // don't forget the final i++

                    // replacement found ?
                    boolean pFound = false;
                    if (preparedStatement == true) {
                        psi = new PrepStateInfo();
                        psi.setName(varName.toString());
                        if (params != null) {
                            Parameter p = pHash.get(varName.toString());
                            psi.setValue(params.get(varName.toString()));
                            // a variable that no parameter declares binds as a string, matched exactly
                            psi.setType(p == null ? PrepStateInfo.TYPE_DEFAULT : p.getDbType());
                            psi.setMatches(p == null ? PrepStateInfo.MATCHES_DEFAULT : p.getMatches());
                            if (p != null && p.getValidation() != null && p.getValidation().indexOf("commalist") != -1 && psi.getValue() != null) {
                                String[] valList = psi.getValue().split(",");
                                if (valList != null) {
                                    int added = 0;
                                    for (int v = 0; v < valList.length; v++) {
                                        if (valList[v] != null && valList[v].length() > 0) {
                                            PrepStateInfo psi2 = new PrepStateInfo(psi);
                                            psi2.setValue(valList[v]);
                                            plist.add(psi2);
                                            if (added > 0) {
                                                sb.append(",");
                                            }
                                            sb.append("?");
                                            added++;
                                        }
                                    }
                                    if (added == 0) {
                                        plist.add(psi);
                                        sb.append("?");
                                    }
                                }
                                else {
                                    sb.append("?");
                                }
                            }
                            else {
                                plist.add(psi);
                                sb.append("?");
                            }
                        }
                    }
                    else {
                        if (params != null) {
                            String value = params.get(varName.toString());
                            if (value != null) {
                                sb.append(value);
                                pFound = true;
                            }
                        }
                        // replacement found ?
                        if (!pFound)
                        {
                            String tvalue = tmpParams.get(varName.toString());
                            if (tvalue != null) {
                                sb.append(tvalue);
                                pFound = true;
                            }
                        }
                        if (!makeNotfoundBlank && pFound == false) {
                            // keep the unresolved variable reference as written
                            sb.append(VAR_FIRST_CHAR + varName.toString());
                        }
                    }
                }
            }
            else if (c == query_delimiter) {
                logger.debug("QUERY DELIM: FOUND ");
                queries.add(sb.toString());
                sb = new StringBuffer();
            }
            else if (source.substring(i).length() > KARMA_LABEL.length()
                    && source.substring(i, i+KARMA_LABEL.length()).equalsIgnoreCase(KARMA_LABEL)) {
                // we have the label to deal with
                StringBuffer kl = new StringBuffer();
                i++;
                c = source.charAt(i);
                while (i < source.length() && c != '\n' && c != '\r') // End of Line
                {
                    kl.append(c);
                    c = source.charAt(i++);
                }
                if (i >= source.length() && c != '\n' && c != '\r') {
                    kl.append(c);
                }
                queries.add(kl.toString());

                // Add a newline to the following query
                sb.append(newline);
                continue;
            }
            else if (source.substring(i).length() > KARMA_CONNECTION.length()
                    && source.substring(i, i+KARMA_CONNECTION.length()).equalsIgnoreCase(KARMA_CONNECTION)) {
                // we have the connection to deal with
                StringBuffer kc = new StringBuffer();
                i++;
                c = source.charAt(i);
                while (i < source.length() && c != '\n' && c != '\r') { // End of Line
                    kc.append(c);
                    c = source.charAt(i++);
                }
                if (i >= source.length() && c != '\n' && c != '\r') {
                    kc.append(c);
                }
                logger.debug("Karma-Connection-read: " + kc);
                queries.add(kc.toString());

                // Add a newline to the following query
                sb.append(newline);
                continue;
            }
            else if (source.substring(i).length() > PARAM_SET.length()
                    && source.substring(i, i+PARAM_SET.length()).equalsIgnoreCase(PARAM_SET)) {
                // we have a new variable setting at our hands
                StringBuffer ps = new StringBuffer();
                c = source.charAt(i);
                while (i < source.length() && c != '\n' && c != '\r') { // End of Line
                    ps.append(c);
                    c = source.charAt(i++);
                }
                if (i >= source.length() && c != '\n' && c != '\r') {
                    ps.append(c);
                }
                String[] nv = ps.substring(PARAM_SET.length() + 1).split("=", 2);
                if (nv.length == 2 && nv[0] != null && nv[1] != null) {
                    tmpParams.put(nv[0], nv[1]);
                }

                // Add a newline to the following query
                sb.append(newline);
                continue;
            }
            else if (query_delimiter == QUERY_SEPERATOR && source.substring(i).startsWith(COMMENT_BLOCK_BEGIN)) {
                // skip until comment block ends
                int end = source.substring(i).indexOf(COMMENT_BLOCK_END);
                if (end != -1) {
                    i += end + 2;
                }
                else {
                    i = source.length();
                }
                System.out.print("Comment-Block-remaining: (" + source.substring(i) + ")");

                // Add a newline to the following query
                sb.append(newline);
                continue;
            }
            else if (query_delimiter == QUERY_SEPERATOR && source.substring(i).startsWith(COMMENT_LINE)) {
                // skip until end of line appears
                // then append a newline to the query
                while (i < source.length() && c != '\n') // End of Line
                {
                    c = source.charAt(i++);
                }
                // Add a newline to the following query
                sb.append(newline);
                continue;
            }
            else {
                if (c == '\n') {
                    sb.append(newline);
                }
                else {
                    sb.append(java.lang.Character.toString(c));
                }
            }
            i++;
        }

        if (sb.length() > 0) {
            queries.add(sb.toString());
        }
        String[] s = new String[queries.size()];
        for (int k = 0; k < queries.size(); k++) {
            s[k] = queries.get(k);
        }
        return s;
    }

    private static boolean isIdentifierChar(char x) {
        if (Character.isWhitespace(x)) {
            return false;
        }
        else if (Character.isLetter(x)) {
            return true;
        }
        else if (Character.isDigit(x)) {
            return true;
        }
        else if (x == '_') {
            return true;
        }
        return false;
    }

    /**
     * <p>
     * main.
     * </p>
     * 
     * @param args
     *            an array of {@link java.lang.String} objects.
     */
    public static void main(String[] args) {
        Hashtable<String, String> ht = new Hashtable<String, String>();
        ht.put("this", "THIS");
        ht.put("is", "IS");
        String query = "$this this is not $is.;And this $$this And this -- This should also bee a commment\n-- This should be a total comment\n$this'$is' And this is more is";
        String[] strings = QueryUtil.prepareQueryString(query, ht, "");
        for (int i = 0; i < strings.length; i++) {
            logger.debug(i + ": " + strings[i]);
        }
    }
}
