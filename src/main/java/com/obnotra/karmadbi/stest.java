/*
 * Runs external commands from Java and echoes their output to the console, as a standalone check.
 * stest1 reads a fixed command's standard output on the calling thread and closes the process
 * streams afterward; stest2 starts ping and hands standard output and standard error to two
 * threads that read them at the same time. main runs only stest1.
 */
package com.obnotra.karmadbi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class stest  {
    /** Runs an external listing command and prints its output. */
    public static void stest1()
    {
        String command = "\\mks\\mksnt\\ls";
        try
        {
            // If the command cannot be started, exec throws IOException, which the outer catch
            // prints to standard error.
            Process process = Runtime.getRuntime().exec(command);
            System.out.println("Executing command: " + command);
            BufferedReader bufferreader = null;
            try
            {
                bufferreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String s;
                // readLine returns null once the process closes its output, which ends the loop.
                for(s = bufferreader.readLine(); s != null; s = bufferreader.readLine())
                {
                    System.out.println(s);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                    // Closing the reader also closes the input stream it wraps; when the reader
                    // was never built, the raw stream is closed directly.
                    if(bufferreader != null)
                        bufferreader.close();
                    else
                        process.getInputStream().close();
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }
        catch(IOException e)
        {
            System.err.println(e);
        }
    }

	public static void stest2() {

		try {
			Runtime rt = Runtime.getRuntime();
			java.lang.Process proc = rt.exec("ping 127.0.0.1");

			// Draining both streams on separate threads keeps either pipe from filling and
			// stalling the process while the other is read.
			final java.io.InputStream in = proc.getInputStream();
			final java.io.InputStream err = proc.getErrorStream();
			
			class ConsoleInputReader implements Runnable
			{
				InputStream in = null;
				ConsoleInputReader(InputStream in)
				{
					this.in=in;
				}
				public void run() 
				{
					try
					{
			            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(in));
			            String line = br.readLine();
			            while(line != null)
						{
			            		System.out.println(line);
			            		line = br.readLine();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			class ConsoleErrReader implements Runnable
			{
				InputStream in = null;
				ConsoleErrReader(InputStream in)
				{
					this.in=in;
				}
				public void run() 
				{
					try
					{
						System.out.println("err reader run");
			            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(in));
			            String line = br.readLine();
			            while(line != null)
						{
			            		System.out.println(line);
			            		line = br.readLine();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}

            ConsoleErrReader er =new ConsoleErrReader(err);
            ConsoleInputReader ir = new ConsoleInputReader(in);
			
            Thread e = new Thread(er);
            Thread i = new Thread(ir);
            // The threads are started and not joined, so stest2 returns at once while they keep
            // printing.
            e.start();
            i.start();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
    public static void main(String args[]) {
        stest1();
    }
}
