/*
 * Converts a boxed value or a string into an int, long, double, String, boolean or char by testing
 * its runtime type in a fixed order and applying a rule for each type. Each getter returns a
 * default for null instead of failing: 0, NaN, an empty string, false or a space. Types outside
 * the recognised set raise ObjectConversionException. A NumberFormatException from parsing a
 * string is printed and rethrown inside that same exception, with the cause attached.
 */
package com.obnotra.karmadbi.format.util;

public class ObjectConverter {

	public static int getInt(Object obj) throws ObjectConversionException {
		// Zero is both the result for null and the starting value for every branch.
		int ret = 0;
		if(obj == null)
			return ret;
		try {
			if (obj instanceof Integer) {
				ret = ((Integer) obj).intValue();
			} else if (obj instanceof String) {
				// Parses whole decimal text only, so "12.5" or " 7" throws NumberFormatException,
				// which is rewrapped below.
				ret = Integer.parseInt((String) obj);
			} else if (obj instanceof Long) {
				// The narrowing cast keeps the low 32 bits, so a Long of 4294967297 becomes 1.
				ret = (int) ((Long) obj).longValue();
			} else if (obj instanceof Float) {
				// Truncates toward zero, so 2.9f gives 2 and -2.9f gives -2; NaN gives 0.
				ret = ((Float) obj).intValue();
			} else if (obj instanceof Double) {
				ret = ((Double) obj).intValue();
			} else if (obj instanceof Character) {
				// Yields the character's digit value, not its code: '7' gives 7, 'a' gives 10, and
				// a character with no numeric value gives -1.
				ret = Character.getNumericValue(((Character) obj).charValue());
			} else if (obj instanceof Boolean) {
				if (((Boolean) obj).booleanValue())
					ret = 1;
				else
					ret = 0;
			} else {
				throw new ObjectConversionException(
						"No conversion defined for: " + obj.getClass());
			}

			return ret;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// Keeps the parse failure as the cause, so callers can still read the original
			// message.
			throw new ObjectConversionException("Conversion Error: "
					+ e.getMessage(), e);
		}
	}

	public static long getLong(Object obj) throws ObjectConversionException {
		long ret = 0;
		if(obj == null)
			return ret;
		try {
			if (obj instanceof Integer) {
				ret = ((Integer) obj).longValue();
			} else if (obj instanceof String) {
				ret = Long.parseLong((String) obj);
			} else if (obj instanceof Long) {
				ret = ((Long) obj).longValue();
			} else if (obj instanceof Float) {
				// Values beyond the long range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
				ret = ((Float) obj).longValue();
			} else if (obj instanceof Double) {
				ret = ((Double) obj).longValue();
			} else if (obj instanceof Character) {
				ret = Character.getNumericValue(((Character) obj).charValue());
			} else if (obj instanceof Boolean) {
				if (((Boolean) obj).booleanValue())
					ret = 1;
				else
					ret = 0;
			} else {
				throw new ObjectConversionException(
						"No conversion defined for: " + obj.getClass());
			}
			return ret;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new ObjectConversionException("Conversion Error: "
					+ e.getMessage(), e);
		}
	}

	public static double getDouble(Object obj) throws ObjectConversionException {
		// NaN rather than zero marks a null input, so callers can tell a missing value from 0.
		double ret = Double.NaN;
		if(obj == null)
			return ret;
		try {
			if (obj instanceof Integer) {
				ret = ((Integer) obj).doubleValue();
			} else if (obj instanceof String) {
				// Accepts any form Double.parseDouble allows, so "1e3" gives 1000.0.
				ret = Double.parseDouble((String) obj);
			} else if (obj instanceof Long) {
				ret = ((Long) obj).doubleValue();
			} else if (obj instanceof Float) {
				ret = ((Float) obj).doubleValue();
			} else if (obj instanceof Double) {
				ret = ((Double) obj).doubleValue();
			} else if (obj instanceof Character) {
				ret = Character.getNumericValue(((Character) obj).charValue());
			} else if (obj instanceof Boolean) {
				if (((Boolean) obj).booleanValue())
					ret = 1;
				else
					ret = 0;
			} else {
				throw new ObjectConversionException(
						"No conversion defined for: " + obj.getClass());
			}

			return ret;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new ObjectConversionException("Conversion Error: "
					+ e.getMessage(), e);
		}
	}
	public static String getString(Object obj)  {
		String ret = "";
		if(obj == null)
			return ret;
		// Any non-null object is turned into text by its own toString, so no type is rejected here
		// and no exception is declared.
		return obj.toString();
	}
	
	public static boolean getBoolean(Object obj) throws ObjectConversionException {
		boolean ret = false;
		if(obj == null)
			return ret;
		try {
			if (obj instanceof Integer) {
				if(((Integer)obj).intValue() == 0){
					ret = false;
				}else{
					ret = true;
				}
			} else if (obj instanceof String) {
				// Upper-casing makes the match case-insensitive, so "yes" and "t" are true; any
				// other text, including "1", stays false.
				String tmp = ((String)obj).toUpperCase();
				if(tmp.equals("Y") ||
				   tmp.equals("TRUE") ||
				   tmp.equals("YES") ||
				   tmp.equals("T")){
					ret = true;
				}
			} else if (obj instanceof Long) {
				// Any nonzero value is true; for Float and Double, NaN also compares unequal to
				// zero and so yields true.
				if(((Long)obj).doubleValue()!=0){
					ret = true;
				}
			} else if (obj instanceof Float) {
				if(((Float)obj).doubleValue()!=0){
					ret = true;
				}
			} else if (obj instanceof Double) {
				if(((Double)obj).doubleValue()!=0){
					ret = true;
				}
			} else if (obj instanceof Character) {
				// Only 'Y' or 'y' gives true; every other character is false.
				ret = (Character.toUpperCase(((Character)obj).charValue()) == 'Y');
			} else if (obj instanceof Boolean) {
				ret = ((Boolean)obj).booleanValue();
			}else {
				throw new ObjectConversionException("No conversion defined for: " + obj.getClass());
			}

			return ret;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new ObjectConversionException("Conversion Error: " + e.getMessage(),e);
		}
	}
	public static char getChar(Object obj) throws ObjectConversionException {
		char ret = ' ';
		if(obj == null)
			return ret;
		try {
			// Numeric types have no character form here and all map to a space.
			if (obj instanceof Integer) {
				ret = ' ';
			} else if (obj instanceof String) {
				// An empty string leaves the default space in place.
				if (((String)obj).length() > 0)
					ret = ((String)obj).charAt(0);
			} else if (obj instanceof Long) {
				ret = ' ';
			} else if (obj instanceof Float) {
				ret =' ';
			} else if (obj instanceof Double) {
				ret = ' ';
			} else if (obj instanceof Character) {
				ret = ((Character)obj).charValue();
			} else if (obj instanceof Boolean) {
				if(((Boolean)obj).booleanValue()) {
					ret = 'T';
				}else
					ret = 'F';
			}else {
				throw new ObjectConversionException("No conversion defined for: " + obj.getClass());
			}

			return ret;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new ObjectConversionException("Conversion Error: " + e.getMessage(),e);
		}
	}
}
