package com.obnotra.karmadbi.format.util;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;

/**
 * A small printf style formatter.
 * The format string is composed of ordinary characters (not %), which are copied to the output,
 * and conversion specifications of the form %[flag][width][.precision]type.
 *
 *  flags
 *	  -    left aligns the value in its field
 *	  ^    centers the value in its field
 *	  + # and space are accepted but ignored
 *	  %%   outputs a single % character
 *  width and precision
 *	  a leading 0 in the width pads with zeros.
 *	  * takes the width or precision from the next argument.
 *	  values are right aligned unless a flag says otherwise; numeric fields are 15 wide when no width is given.
 *	  for strings the precision is the maximum number of characters printed.
 *  types
 *	s       string
 *	d u     decimal integer
 *	o       octal integer
 *	x X     hexadecimal integer, %x uses lower case, %X upper case
 *	c       character
 *	f e E g G   double value with precision decimals (default 6)
 */
public class Format {
    
    
    public static final short DEFAULT_PRECISION = 6;
    public static final short DEFAULT_NUMERIC_WIDTH = 15;
    public static final char   DEFAULT_FILL  = ' ';
    public static final String NULL_STRING = "null";
    
    /*** IF default with is not set, 15 is used.  -1 indicates unspecified.
     * 
     * @param unset - width which is -1
     * @return a width determines when none was specified.
     */
    private static int getDefaultWidth(int unset) {
    	// Any negative value means unset. So %d gets a 15 wide field while %3d keeps 3.
    	return unset < 0 ? DEFAULT_NUMERIC_WIDTH : unset;
    }
    
    /*** IF default precision is not set, 6 is used.  -1 indicates unspecified.
     * 
     * @param unset - precision which is -1
     * @return a precision.
     */
    private static int getDefaultPrecision(int unset) {
    	return unset < 0 ? DEFAULT_PRECISION : unset;
    }
    
    /** called when formatting to a string.
     * 	
     * @param fmt definition of the conversion
     * @param vargs arguments, the next one is consumed
     * @return the formatted value
     */
    public static String format(FormatDefinition fmt, ArgumentList vargs) {
    	// Pops one argument per typed conversion. When the type is unset, as with a format ending
    	// in a lone %, nothing is popped and the result is empty. An empty list makes pop throw
    	// NoSuchElementException, which is not caught here.
    	String result = "";
    	FormatDebug.debug("TYPE: "+fmt.getType());
    	try {
    		switch (fmt.getType()) {
    			case FormatDefinition.TYPE_CHAR:
    				// Char and string widths are not defaulted, so without a width the value comes
    				// back unpadded.
    				result = pad(vargs.pop().getChar() , fmt.getAlignment(), fmt.getWidth(), fmt.getPadChar());
    				break;
    			case FormatDefinition.TYPE_STRING:
    				result = pad(vargs.pop().getString(), fmt.getAlignment(), fmt.getWidth(), fmt.getPrecision(), fmt.getPadChar());
    				break;
    			case FormatDefinition.TYPE_FLOAT:
    				result = pad(vargs.pop().getDouble(), fmt.getAlignment(), getDefaultPrecision(fmt.getPrecision()), getDefaultWidth(fmt.getWidth()), fmt.getPadChar());
    				break;
    			case FormatDefinition.TYPE_DOUBLE:
    				result = pad(vargs.pop().getDouble(), fmt.getAlignment(), getDefaultPrecision(fmt.getPrecision()), getDefaultWidth(fmt.getWidth()), fmt.getPadChar());
    				break;
    			case FormatDefinition.TYPE_INTEGER:
    				// Integer.toString with a base keeps the sign, so -125 with %x gives "-7d".
    				result = pad(vargs.pop().getInt(), fmt.getAlignment(), getDefaultWidth(fmt.getWidth()), fmt.getBase(), fmt.getPadChar());
    				break;
    			case FormatDefinition.TYPE_LONG:
    				result = pad(vargs.pop().getLong(), fmt.getAlignment(), getDefaultWidth(fmt.getWidth()), fmt.getBase(), fmt.getPadChar());
    				break;
    		}
    	} catch (ObjectConversionException e) {
    		result = "-?-"; // invalid format for the type of argument.
    		e.printStackTrace();
    	}
    	// Case is applied after padding, so %X upper-cases the whole field. Space and zero fill
    	// are unaffected.
    	return applyCase(result, fmt.getCase());
    }
    
    private static void pr(String s) {
	System.out.println(s);
    }
    
    
    
    public static void main(String[] args) {
	BigDecimal bd1 = BigDecimal.valueOf(23.456789);
	BigDecimal bd2 = bd1.setScale(2, BigDecimal.ROUND_HALF_DOWN);
	pr(bd1.toString());
	pr(bd2.toString());
    }
    /**
     * Makes a string of number of char for specified width
     */
    public static String replicate(int width, char fill) {
        // The width must not be negative, or new char[] throws NegativeArraySizeException.
        char[] filler = new char[width];
        for (int i = 0; i < width; i++) {
            filler[i] = fill;
        }
        return new String(filler);
    }
    
    public static String pad(int  val, short a, int w, int f, char b) {
    	FormatDebug.debug("pad v,a,w,f,b"+ val+", "+a+", "+w+", "+b+", "+ f);
    	// For example, 125 gives "7d" in base 16 and "175" in base 8.
    	return pad(Integer.toString(val,f), a, w, b);
    }
    
    public static String pad(int  val, short a, int len) {
	return pad(String.valueOf(val), a, len, ' ');
    }
    
    public static String pad(int  val, short a, int len, char fill) {
	return pad(String.valueOf(val), a, len, fill);
    }
    
    
    public static String pad(long  val, short a, int w, int f, char b) {
    	return pad(Long.toString(val,f), a, w, b);
    }

    public static String pad(long  val, short a, int w, int f) {
    	return pad(val, a, w, f, DEFAULT_FILL);
    }

    public static String pad(long  val, short a, int len, char fill) {
	return pad(String.valueOf(val), a, len, fill);
    }
    
    public static String pad(long  val, short a, int len) {
	return pad(val, a, len, DEFAULT_FILL);
    }
    
    public static String pad(char c, short a, int l, char fill) {
	StringBuffer sb = new StringBuffer(); 
	sb.append(Character.toString(c));
	return pad(sb.toString(), a, l, fill);
    }
    
    public static String pad(char c, short a, int l) throws IOException {
	return pad( c, a, l, DEFAULT_FILL);
    }
    
    
    public static String pad(BigDecimal val, short a, int len, char fillchar) {
	if ( val == null) {
	    return pad(NULL_STRING, a, len, fillchar);
	}
	return pad(val.toString(), a, len, fillchar);
    }
    /** Pads a numeric value with the DEFAULT fill character so string will be left, right or center aligned in field len wide.
     * 
     * @param val value to be padded
     * @param a alignment
     * @param len length of the alignment field
     * @return padded value
     */
    public static String pad(BigDecimal val, short a, int len) {
    	return pad(val, a, len, DEFAULT_FILL);
    }
    
    /** %[a]-len.precision%
     * @param val - value to be padded.
     * @param a - alignment
     * @param p - precision
     * @param len - length of field to be padded
     * @return F formatted value, rounded to p decimals.
     */
    public static String pad(double val, short a, int p, int len, char fillchar) {
	// For example, %07.2f of 14.52 prints "0014.52", and %10.3f of 12345678.21 prints "12345678.210".
	BigDecimal bd = BigDecimal.valueOf(val);
	bd = bd.setScale(p,BigDecimal.ROUND_HALF_DOWN);
	return pad(bd.toString(), a, len, fillchar);
    }
    public static String pad(double val, short a, int p, int len) {
	return pad(val, a, p, len, DEFAULT_FILL);
    }
    
    /** cuts the string to at most max characters and pads it based on alignment.
     * 
     * @param str -string to be padded.
     * @param a - alignment
     * @param len - length of field to be padded
     * @param max - maximum number of characters kept, ignored when not positive
     * @return padded string of len width.
     */
   public static String pad(String str, short a, int len, int max, char fillchar) {
	String newstr = str;
	// A max of 0 or less means no limit. A max of 10 keeps "1234567890" of a 15 character string.
	if ( max > 0 ) {
	    if ( str.length() > max)
		newstr = str.substring(0,max);
	}
	return pad(newstr, a, len, fillchar);
   }
   
   public static String pad(String str, short a, int len, int max) {
	return pad(str, a, len, max, DEFAULT_FILL);
   }
    /** changes case for String fmt based on case type.
     * 
     * @param text -string to change case for.
     * @param caseType case type
     * @return String converted to correct case for type 
     */
   public static String applyCase(String text, short caseType) {
	switch(caseType) {
	    case FormatDefinition.CASE_ALL_LOWER: return text.toLowerCase();
	    case FormatDefinition.CASE_ALL_UPPER: return text.toUpperCase();
	    // Title and paragraph case leave the text unchanged.
	    case FormatDefinition.CASE_PARAGRAGH: return text;
	    case FormatDefinition.CASE_TITLE: return text;
	    default: return text;
	}
   }
   
  /** Pads a string with the DEFAULT fill character so string will be left, right or center aligned in field len wide.
     * 
     * @param str string to be padded
     * @param a alignment
     * @param len length of the alignment field
     * @return space padded string of len width.
     */
    public static String pad(String str, short a, int len) {
    	return pad(str, a, len, DEFAULT_FILL);
    }
    
    
 /** Pads a string with character 'fill' so string will be left, right or center aligned in field len wide.
     * 
     * @param str string to be padded
     * @param a alignment
     * @param len length of the alignment field
     * @return padded string of len width.
     */
    public static String pad(String str, short a, int len, char fill) {
    
	// A negative width means no field, so the string is returned as is, even when null.
	if (len < 0) { 
	    return str;
	}
	
	if (str == null) 
	    return replicate(len, fill); 
	
	int needed = len - str.length();
	
	// A value as wide as the field or wider is returned whole and never cut to len.
	if (needed <= 0) 
	    return str;
	
	StringBuffer sb = new StringBuffer();
	
	// note: default alignment is center
	switch (a) {
	    case FormatDefinition.ALIGN_LEFT:  
		sb.append(str); 
		sb.append(replicate(needed, fill)); 
		break;
		    
	    case FormatDefinition.ALIGN_RIGHT: 
		if (fill == '0' && str.startsWith("-")) {
		    sb.append('-');
		    str = str.substring(1);
		}
		sb.append(replicate(needed, fill));
		sb.append(str);
		break;
	
	    // Covers ALIGN_CENTER and any unknown alignment. The left gets needed/2 fill and the right
	    // gets the rest, so "string" in 25 gets 9 on the left and 10 on the right.
	    default:                      
		sb.append(replicate(needed / 2, fill));
		sb.append(str);
		sb.append(replicate(len - sb.length(), fill));
	}
	// sb is exactly len long here, so the substring only copies it.
	return sb.substring(0,len);
    }
 
   /**
    * Walks the format once, copying plain characters and replacing each conversion with the output
    * of format. Throws FormatException for a second dot or an unknown character inside a
    * conversion.
    */
   private static String _sprintf(String ps, ArgumentList arg) throws FormatException {
	StringBuffer sb = new StringBuffer();
	int c;
	char flag = '|';
	int i = 0;
	    	  
    // run through the format string character by character
    while ( i < ps.length() ) {
	
	c = ps.charAt(i);
	
	// if we have an argument
	if ( c=='%' ) {
	    FormatDefinition fd = new FormatDefinition();
	    // Only one flag character is read. A second one, as in %-+d, reaches the type switch and
	    // is rejected.
	    if (i+1 < ps.length()) {
		switch (c = ps.charAt(i+1)) {
		    case '-' : fd.setAlignment(FormatDefinition.ALIGN_LEFT); flag = (char) c; i++; break;
		    case '+' : flag = (char) c; i++; break;
		    case ' ' : flag = (char) c; i++; break;
		    case '#' : flag = (char) c; i++; break;
		    case '^' : fd.setAlignment(FormatDefinition.ALIGN_CENTER); flag = (char) c; i++; break;
		    case '%' : // return the % character.
			    i+=2; sb.append(Character.toString('%')); continue;
		}
	    }
	    
	    boolean more = true;
	    int width = -1;
	    int prec = -1;
	    int numVal;
	    char typ = ' ';
	    // Steps past the % or the flag onto the first width, dot or type character.
	    i++;
	    boolean dotfnd = false;
	    while (more && i < ps.length()) {
		FormatDebug.debug("checking "+i+"  "+ps.charAt(i)+"  :"+sb.toString()); 
		switch( c=ps.charAt(i) ) {
		    case '0' :
		    case '1' :
		    case '2' :
		    case '3' :
		    case '4' :
		    case '5' :
		    case '6' :
		    case '7' :
		    case '8' :
		    case '9' : 
			// A 0 is the zero fill flag only while width is still unset. So %05d pads 99 to
			// "00099", while in %10d the 0 is a digit.
			if (c == '0' && width == -1) {
			    fd.setPadChar('0');
			}
			numVal = Character.getNumericValue(c);
			if (dotfnd) {
			    // Digits accumulate in decimal, so "12" gives 1 and then 12.
			    prec  = prec == -1  ? numVal : prec * 10 + numVal;
			} else {
			    width = width == -1  ? numVal : width * 10 + numVal;
			}
			    break;
			    
		    case '*' :
			// the next argument gives the width or precision; it is not range checked.
			// if it is not an integer fixed values are used.
			numVal = 6;
			try {
			    if (dotfnd) {
				// The * argument is popped before the value it applies to.
				prec  =  arg.pop().getInt();
			    } else {
				width = arg.pop().getInt();
			    }
			} catch (ObjectConversionException e) {
			    e.printStackTrace();
			    // On a failed conversion both precision 5 and width 20 are set, whichever one was
			    // being read.
			    prec = 5;
			    width = 20;
			}
			    break;
				    
			    
		    case '.':
			if (dotfnd) { throw new FormatException("Too many dots at char "+i); }
			dotfnd = true; break;
				   
		    case 'c': fd.setType(FormatDefinition.TYPE_CHAR); more = false; break;
		    case 'd': fd.setType(FormatDefinition.TYPE_INTEGER); more = false; break;
		    case 'u': fd.setType(FormatDefinition.TYPE_INTEGER); more = false; break;
		    case 'f': fd.setType(FormatDefinition.TYPE_DOUBLE);more = false; break;
		    case 'e': fd.setType(FormatDefinition.TYPE_DOUBLE); more = false; break;
		    case 'E': fd.setType(FormatDefinition.TYPE_DOUBLE); more = false; break;
		    case 'g': fd.setType(FormatDefinition.TYPE_DOUBLE); more = false; break;
		    case 'G': fd.setType(FormatDefinition.TYPE_DOUBLE); more = false; break;
		    case 's': fd.setType(FormatDefinition.TYPE_STRING); more = false; break;
		    case 'x': fd.setType(FormatDefinition.TYPE_INTEGER); fd.setBase(FormatDefinition.BASE_HEX); fd.setCase(FormatDefinition.CASE_ALL_LOWER); more = false; break;
		    case 'X': fd.setType(FormatDefinition.TYPE_INTEGER); fd.setBase(FormatDefinition.BASE_HEX); fd.setCase(FormatDefinition.CASE_ALL_UPPER); more = false; break;
		    case 'o': fd.setType(FormatDefinition.TYPE_INTEGER); fd.setBase(FormatDefinition.BASE_OCTAL); more = false; break;
		    // Length modifiers such as l are not accepted and end the whole call.
		    default:  throw new FormatException("Malformed format String at char "+i);
		}
		i++;
	    }
	    // Negative values, for example from *, leave the field unset.
	    if (width >= 0) {
		fd.setWidth(width);
	    }
	    if (prec >=  0) {
		fd.setPrecision(prec);
	    }
	    FormatDebug.debug(" Found: f,w,p,t "+flag+","+width+","+prec+","+typ);
	    sb.append(Format.format(fd, arg));
	} else {
	    sb.append(Character.toString((char)c));
	    i++;
	}
    }
    return sb.toString();

 }

  
    public static void printf(String str, ArgumentList arg) {
	Format.fprintf(System.out, str, arg);
    }
    
    /**
     * Returns null when the format is malformed.
     */
    public static String sprintf(String str, ArgumentList arg) {
	String fval = null;
	try {
	    fval =  _sprintf(str, arg);
	} catch (FormatException e) {
	    e.printStackTrace();
	}
	return fval;
    }
    
    public static void fprintf(PrintStream ps, String format, ArgumentList arg) {
	try {
	    // The string is fully built before printing, so a malformed format prints none of it.
	    ps.print(_sprintf(format, arg));
	} catch (FormatException e) {
	    e.printStackTrace();
	}
    }
}
