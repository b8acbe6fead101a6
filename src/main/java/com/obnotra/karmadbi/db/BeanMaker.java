/*
 * Command-line helper that loads the class named by its first argument and prints a Java setter
 * and getter for each of that class's declared fields. The printed code can then be pasted into
 * the class.
 */
package com.obnotra.karmadbi.db;

import java.lang.reflect.Field;

public class BeanMaker
{
	public static void main(String[] args)
	{
		// With no argument it prints usage and exits with status 1.
		if (args.length <= 0)
		{
			System.out.println("usage: BeanMaker <class name>");
			System.exit(1);
		}

		String className = args[0];

		try
		{
			// The class must be on the classpath, and any failure prints a stack trace and exits
			// with status 1.
			Class<?> clazz = Class.forName(className);
			Field[] fields = clazz.getDeclaredFields();

			for (int i = 0; i < fields.length; i++)
			{
				String name = fields[i].getName();
				String typeName = fields[i].getType().getName();

				// name stays in the printed body and newName loses its leading underscores for the
				// accessor name, so _Title gives setTitle and getTitle that both use _Title.
				String newName = new String(name);

				// Remove any stacked _'s in the class variable

				while (newName.startsWith("_"))
					newName = newName.substring(1);

				// Uppercase the getter & setter name
				String upperName = newName.substring(0, 1).toUpperCase() + newName.substring(1);

				System.out.println("\tpublic void set" + upperName + "( " + typeName + " v ) {");
				System.out.println("\t\t" + name + " = v; }");
				System.out.println("\tpublic " + typeName + " get" + upperName + "() {");
				System.out.println("\t\treturn " + name + "; }");
				System.out.println();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}
}
