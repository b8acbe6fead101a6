/*
 * Orders Columns by name, falling back to TableTagComparator when the names are equal.
 */
package com.obnotra.karmadbi.db.entities;

import java.util.Comparator;

public class ColumnComparator implements Comparator {
	public ColumnComparator() {
	}
	
	public int compare(Object o1, Object o2) {
		Column c1 = (Column) o1;
		Column c2 = (Column) o2;
		
		// Both arguments must be Columns with non-null names.
		int diff = c1.getName().compareTo(c2.getName());
		if (diff == 0) {
			TableTagComparator ttc = new TableTagComparator();
			return ttc.compare(o1, o2);
		}
		return diff;
	}
}
