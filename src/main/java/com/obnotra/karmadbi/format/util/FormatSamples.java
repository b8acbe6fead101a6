/*
 * Runs sample Format.printf calls, each with a fresh ArgumentList whose values the conversions
 * consume in order.
 */
package com.obnotra.karmadbi.format.util;

/**
 * Sample calls of the Format.printf method.
 *
 */
public class FormatSamples {
	
    
    public FormatSamples(){
    }

    public static void main (String[] args) {

	ArgumentList a = new ArgumentList();
	a.add(10).add(15).add(32.2);
	Format.printf("ten %d, fifteen %d 32.2 %f\n", a);
		    
	Format.printf("ten %d, string %-25s \n", new ArgumentList().add(1).add("This"));
	// %05d of 99 pads with zeros to 00099, and %^25s centers string with 9 fill characters before
	// it and 10 after.
	Format.printf("ten %3.2f%05d%5.2f%%, string %^25s \n", 
		new ArgumentList().add(123.2).add(99).add(32.34).add("string"));
	// Precision 10 cuts the 15 characters to 1234567890, while the %10s below keeps all 15 because
	// the value is wider than the field.
	Format.printf(" %10.10s\n", new ArgumentList().add("123456789012345"));	
	Format.printf(" %10s\n", new ArgumentList().add("123456789012345"));	
	Format.printf(" %s\n", new ArgumentList().add("123456789012345"));	
	Format.printf(" %07.2f%% %10.3f (%3.1f)\n" ,  new ArgumentList().add(14.52).add(12345678.21).add(123456.77));	
	Format.printf(" %d\n" , new ArgumentList().add("897"));
	Format.printf(" %x\n" , new ArgumentList().add(125));    
	Format.printf(" %X\n" , new ArgumentList().add(125));    
	Format.printf(" %o\n" , new ArgumentList().add(125));
	Format.printf(" %c\n" , new ArgumentList().add('c'));
    }

}
