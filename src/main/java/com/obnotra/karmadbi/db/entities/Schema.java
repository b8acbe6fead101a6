/*
 * Adds no state of its own; each constructor simply forwards to TableTag.
 */
package com.obnotra.karmadbi.db.entities;

public class Schema extends TableTag {

    public Schema() {
    }

    public Schema(String c, String s, String t) {
        super(c, s, t);
    }

    public Schema(String tag) {
        super(tag);
    }
}
