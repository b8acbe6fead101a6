/*
 * Holds one named query parameter: its string value, a type tag and a match mode, with the allowed
 * tags and modes given as string constants. Nothing here checks that type or matches holds one of
 * those constants.
 */
package com.obnotra.karmadbi;

public class PrepStateInfo
    {
    /**
     * Type tags for the type field.
     */
    public static final String TYPE_DEFAULT = "STRING";
    public static final String TYPE_BIGDECIMAL = "BigDecimal";
    public static final String TYPE_BOOLEAN = "Boolean";
    public static final String TYPE_DATE = "Date";
    public static final String TYPE_DOUBLE = "Double";
    public static final String TYPE_FLOAT = "Float";
    public static final String TYPE_INT = "Int";
    public static final String TYPE_LONG = "Long";
    public static final String TYPE_SHORT = "Short";
    public static final String TYPE_STRING = "String";
    public static final String TYPE_TIME = "Time";
    public static final String TYPE_TIMESTAMP = "Timestamp";

    /**
     * Match modes for the matches field.
     */
    public static final String MATCHES_DEFAULT = "EXACT";
    public static final String MATCHES_EXACT = "Exact";
    public static final String MATCHES_CONTAINS = "Contains";
    public static final String MATCHES_BEGINS_WITH = "BeginsWith";
    public static final String MATCHES_ENDS_WITH = "EndsWith";

    public static final String FORCEBLANK_DEFAULT = "N";

    public String value;
    public String name;
    public String type;
    public String matches;

    public PrepStateInfo()
        {
        }

    /**
     * Copies all four fields through the getters. Strings are immutable, so the copy shares no
     * mutable state with psi, and a null psi throws NullPointerException.
     */
    public PrepStateInfo(PrepStateInfo psi)
        {
        value = psi.getValue();
        name = psi.getName();
        type = psi.getType();
        matches = psi.getMatches();
        }

    public String getValue()
        {
        return value;
        }

    public void setValue(String value)
        {
        this.value = value;
        }

    public String getName()
        {
        return name;
        }

    public void setName(String name)
        {
        this.name = name;
        }

    public String getType()
        {
        return type;
        }

    public void setType(String type)
        {
        this.type = type;
        }

    public String getMatches()
        {
        return matches;
        }

    public void setMatches(String matches)
        {
        this.matches = matches;
        }

    /**
     * Fields that are null print as the text null.
     */
    public String toString()
        {
        return "PrepStateInfo:  name=" + getName() +
               " type=" + getType() +
               " value=" + getValue() +
               " matches=" + getMatches();
        }
    }
