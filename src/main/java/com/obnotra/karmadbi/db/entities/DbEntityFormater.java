/*
 * Renders database metadata (table columns, primary keys, indexes, triggers, procedures and their
 * parameters) as SQL-like DDL text. Each column or parameter line is built with Format.sprintf
 * into fixed-width padded fields. Its type text gets a length or length,scale suffix, depending on
 * the DbType looked up from the JDBC type code. describeTable and describeProcedure assemble whole
 * CREATE statements by calling the per-line describers, telling each one whether it is the final
 * entry so the trailing comma can be dropped.
 */
package com.obnotra.karmadbi.db.entities;

import com.obnotra.karmadbi.DbType;
import com.obnotra.karmadbi.KarmaDBiDbTypes;
import com.obnotra.karmadbi.format.util.ArgumentList;
import com.obnotra.karmadbi.format.util.Format;
import com.obnotra.miniserver.util.Logger;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class DbEntityFormater {
    private static Logger logger = Logger.getLogger(DbEntityFormater.class);

    public static String describeColumn(Column column, boolean isLast) {
        // Padding the name to 30, the type to 20 and the nullability to 10 characters keeps
        // consecutive column lines aligned; the separator character sits right after the null text
        // and is a comma unless isLast.
        return Format.sprintf("%-30s %-20s %-10s%c %-20s",
                new ArgumentList().add(column.getName()).add(describeColumnType(column))
                        .add(describeColumnNull(column)).add((isLast ? ' ' : ','))
                        .add(describeColumnRemarks(column)));
    }

    public static String describeColumnType(Column column) {
        DbType dbType = KarmaDBiDbTypes.getType(column.getDataType());
        // The text starts from the driver's type name. For example, a DECIMAL column of size 10
        // with 2 decimal digits gives "DECIMAL(10,2)" when its DbType uses both length and scale,
        // and "DECIMAL(10)" when it uses only length. Scale is only consulted when length is used.
        StringBuffer typ = new StringBuffer(column.getTypeName());
        if (dbType.isUseLengthInDescription()) {
            typ.append("(");
            if (dbType.isUseScaleInDescription()) {
                typ.append(column.getColumnSize() + "," + column.getDecimalDigits());
            } else {
                typ.append(column.getColumnSize());
            }
            typ.append(")");
        }
        return typ.toString();
    }

    public static String describeColumnNull(Column column) {
        if (column.allowsNulls()) {
            return "NULL";
        } else {
            return "NOT NULL";
        }
    }

    public static String describeColumnRemarks(Column column) {
        // Null or empty remarks give an empty string, so the padded field stays blank instead of
        // showing a bare "//" marker.
        if (column.getRemarks() == null || column.getRemarks().length() == 0) {
            return "";
        } else {
            return "// " + column.getRemarks();
        }
    }

    public static String describePrimaryKey(List pKeys) {
        StringBuffer txt = new StringBuffer();
        PrimaryKey p = null;
        // A null or empty list returns an empty string. Otherwise column names are joined with ",
        // " in list order, so keys a and b give "PRIMARY KEY (a, b)".
        if (pKeys != null && pKeys.size() > 0) {
            txt.append("PRIMARY KEY (");
            for (ListIterator j = pKeys.listIterator(); j.hasNext();) {
                p = (PrimaryKey) j.next();
                txt.append(p.getColumnName());
                if (j.hasNext()) {
                    txt.append(", ");
                }
            }  /* end of loop processing the columns */
            txt.append(")");
        }
        return txt.toString();
    }

    public static String describeTriggers(ArrayList<Trigger> triggers) {
        StringBuffer txt = new StringBuffer();

        if (triggers != null && triggers.size() > 0) {
            txt.append("TRIGGERS: \n");
            for (Trigger trigger : triggers) {
                txt.append("        " + trigger.getName() + "\n");
            }
        }
        return txt.toString();
    }

    public static String describeIndex(Table table, List indexs) {
        return describeIndex(table.getTableName(), indexs);
    }

    /**
     * Expects one row per indexed column, with the rows of each index adjacent. A change of index
     * name closes the previous statement and opens a new CREATE, so non-adjacent rows with the
     * same name would produce two statements.
     */
    public static String describeIndex(String tableName, List indexs) {
        StringBuffer txt = new StringBuffer();
        if (indexs == null) {
            return txt.toString();
        }
        String oldIndName = "";
        boolean firstField = false;
        for (ListIterator j = indexs.listIterator(); j.hasNext();) {
            Index index = (Index) j.next();
            // Null rows, unnamed rows and the index named "PRIMARY" are skipped; the primary key
            // is printed by describePrimaryKey instead.
            if (index == null || index.getIndexName() == null ||
                    index.getIndexName().equals("PRIMARY")) {
                continue;
            }
            if (!oldIndName.equals(index.getIndexName())) {
                firstField = true;
                // The buffer is non-empty only after an earlier CREATE has been written, so this
                // closes that index before the next one begins.
                if (txt.length() > 0) {
                    txt.append(");\n");
                }
                txt.append("CREATE ");
                if (!index.getNonUnique()) {
                    txt.append("UNIQUE ");
                }
                txt.append("INDEX " + index.getIndexName() + " ON " + tableName + "( ");
                oldIndName = index.getIndexName();
            }
            // firstField is true only for the first column after a new CREATE, so each later
            // column of the same index is preceded by a comma. Example: index ix on t with columns
            // a (ascending) and b (no order) gives "CREATE INDEX ix ON t(  a Ascending, b);".
            if (!firstField) {
                txt.append(",");
            }
            txt.append(" " + index.getColumnName());
            // A null sort order adds nothing. Any value starting with A, in any case, counts as
            // ascending, and every other value as descending.
            if (index.getAscDesc() == null) {
            } else if (index.getAscDesc().toUpperCase().startsWith("A")) {
                txt.append(" Ascending");
            } else {
                txt.append(" Descending");
            }
            firstField = false;
        }
        // Closes the last open statement; if every row was skipped, the result stays empty.
        if (txt.length() > 0) {
            txt.append(");");
        }
        return txt.toString();
    }

    public static String describeProcedureColumn(ProcedureColumn pc, boolean isLast) {
        StringBuffer txt = new StringBuffer();
        if (pc == null) {
            return txt.toString();
        }
        DbType dbType = KarmaDBiDbTypes.getType(pc.getDataType());
        String nulls = "";
        String remarks = "";
        String inOut = "";
        // Maps the JDBC parameter kind to a short label; codes other than the listed constants
        // fall back to "UNK", the same as procedureColumnUnknown.
        switch (pc.getColumnType()) {
            case DatabaseMetaData.procedureColumnUnknown:
                inOut = "UNK";
                break;
            case DatabaseMetaData.procedureColumnIn:
                inOut = "IN";
                break;
            case DatabaseMetaData.procedureColumnInOut:
                inOut = "IN/OUT";
                break;
            case DatabaseMetaData.procedureColumnResult:
                inOut = "RESULT";
                break;
            case DatabaseMetaData.procedureColumnOut:
                inOut = "OUT";
                break;
            case DatabaseMetaData.procedureColumnReturn:
                inOut = "RETURN";
                break;
            default:
                inOut = "UNK";
                break;
        }
        // Follows the same suffix rule as describeColumnType, but takes its numbers from the
        // parameter's length and precision.
        StringBuffer typ = new StringBuffer(pc.getDataTypeName());
        if (dbType.isUseLengthInDescription()) {
            typ.append("(");
            if (dbType.isUseScaleInDescription()) {
                typ.append(pc.getLength() + "," + pc.getPrecision());
            } else {
                typ.append(pc.getLength());
            }
            typ.append(")");
        }

        // Any value other than the no-nulls and nullable constants, such as
        // procedureNullableUnknown, is shown as "NULL UNK".
        if (pc.getNullable() == DatabaseMetaData.procedureNoNulls) {
            nulls = "NOT NULL";
        } else if (pc.getNullable() == DatabaseMetaData.procedureNullable) {
            nulls = "NULL";
        } else {
            nulls = "NULL UNK";
        }
        if (!(pc.getRemarks() == null || pc.getRemarks().length() == 0)) {
            remarks = "// " + pc.getRemarks();
        }
        return Format.sprintf("%-30s %-10s %-20s %-10s%c %-20s",
                new ArgumentList().add(pc.getColumnName()).add(inOut).add(typ.toString())
                        .add(nulls).add((isLast ? ' ' : ',')).add(remarks));

    }

    public static String describeProcedure(Procedure procedure, List procedureColumns,
                                           boolean dups) {
        StringBuffer txt = new StringBuffer();
        if (procedure == null) {
            return txt.toString();
        }
        if (procedureColumns == null) {
            return txt.toString();
        }
        String dupComment = "";
        // When dups is set, the schema name is appended as a "--" comment after the opening
        // parenthesis, so the output shows which schema the procedure came from.
        if (dups == true) {
            dupComment = " --" + procedure.getSchema();
        }

        txt.append("CREATE PROCEDURE " + procedure.getName() + " (" + dupComment + "\n");
        for (ListIterator j = procedureColumns.listIterator(); j.hasNext();) {
            ProcedureColumn pc = (ProcedureColumn) j.next();
            // After next(), !j.hasNext() is true only for the final parameter, so only that line
            // omits the trailing comma.
            txt.append("  " + describeProcedureColumn(pc, !j.hasNext()) + "\n");
        }

        txt.append(");");

        return txt.toString();
    }

    public static String describeTable(Table table, List columns, List primaryKeys,
                                       boolean dups) {
        StringBuffer txt = new StringBuffer();
        if (table == null) {
            return txt.toString();
        }
        if (columns == null) {
            return txt.toString();
        }
        String dupComment = "";
        if (dups == true) {
            dupComment = " --" + table.getSchema();
        }
        txt.append("CREATE TABLE " + table.getTableName() + " (" + dupComment + "\n");
        for (ListIterator j = columns.listIterator(); j.hasNext();) {
            Column c = (Column) j.next();
            // The last column still gets a comma when primary keys exist, because the PRIMARY KEY
            // clause then becomes the final entry.
            boolean isLast = (!j.hasNext()) && (primaryKeys == null || primaryKeys.size() <= 0);
            // trim strips the padding left after the last field, so lines without remarks carry no
            // trailing spaces.
            txt.append("  " + describeColumn(c, isLast).trim() + "\n");
        }

        // With no primary keys, this writes a line of just two spaces before the closing ");".
        txt.append("  " + describePrimaryKey(primaryKeys).trim() + "\n);");
        return txt.toString();
    }

}
