/*
 * Holds one database setting as source, name and value, and doubles as its own Comparator so an
 * instance can be handed to a sort. Ordering and matching both go through compareIt, which places
 * null fields after non-null ones; keyEquals matches on source and setting only, while compareTo
 * also weighs the value.
 */
package com.obnotra.karmadbi.db.entities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public class DBSetting implements Comparator {
    private String source;
    private String setting;
    private String value;

    /**
     * Empty instance, used as the comparator when sorting settings.
     */
    public DBSetting() {

    }

    public DBSetting(String _source, String _setting, String _value) {
        setSource(_source);
        setSetting(_setting);
        setValue(_value);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Linear search returning the first element whose source and setting match, whatever its
     * value; null for a null list or target, or when nothing matches.
     */
    public static DBSetting findByKey(ArrayList<DBSetting> list, DBSetting settingToFind) {
        if (settingToFind != null && list != null) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                DBSetting settingItem = (DBSetting) iterator.next();
                if (settingToFind.keyEquals(settingItem)) {
                    return settingItem;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Array form of the search above, with the same first-match and null results.
     */
    public static DBSetting findByKey(DBSetting[] list, DBSetting settingToFind) {
        if (settingToFind != null && list != null) {
            for (DBSetting settingItem : list) {
                if (settingToFind.keyEquals(settingItem)) {
                    return settingItem;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public boolean keyEquals(DBSetting s2) {
        if (compareIt(getSource(), s2.getSource()) == 0 &&
                compareIt(getSetting(), s2.getSetting()) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Unlike keyEquals, this also requires equal values, because it goes through compareTo.
     */
    public boolean compareEquals(DBSetting s2) {
        if (this.compareTo(s2) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first non-zero comparison of source, then setting, then value.
     */
    public int compareTo(DBSetting s2) {
        int c = 0;
        if ((c = compareIt(getSource(), s2.getSource())) != 0) {
            return c;
        }
        if ((c = compareIt(getSetting(), s2.getSetting())) != 0) {
            return c;
        }
        return compareIt(getValue(), s2.getValue());
    }

    /**
     * Two nulls are equal and a null sorts after any string; e.g. compareIt(null, "a") is 1, so
     * settings with no source end up last.
     */
    private static int compareIt(String a, String b) {
        if (a == null && b == null) {
            return 0;
        } else if (a == null && b != null) {
            return 1;
        } else if (a != null && b == null) {
            return -1;
        } else {
            return a.compareTo(b);
        }
    }

    /**
     * Casts both arguments, so sorting a list holding anything other than DBSetting throws
     * ClassCastException.
     */
    @Override
    public int compare(Object obj1, Object obj2) {
        return ((DBSetting) obj1).compareTo((DBSetting) obj2);
    }

    @Override
    public String toString() {
        return getSource() + "." + getSetting() + " = " + getValue();
    }
}
