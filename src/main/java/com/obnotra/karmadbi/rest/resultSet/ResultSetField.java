/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.obnotra.karmadbi.rest.resultSet;

public class ResultSetField {

}
