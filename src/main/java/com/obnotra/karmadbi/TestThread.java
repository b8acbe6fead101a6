/*
 * Tries out thread interruption. main starts a worker at priority 3 that prints 0 to 99999,
 * interrupts it at once, then interrupts it again on the second pass of a ten-step loop that
 * sleeps 500 ms per step.
 */
package com.obnotra.karmadbi;

public class TestThread implements Runnable {

    public static void main(String args[]) {
    	TestThread tt = new TestThread();
		Thread thread = new Thread(tt); 
		thread.setPriority(3);
		thread.start();		
				
		System.out.println("--- XXXXXXXXXXXXXXXXXXXXX ---");
		System.out.println("Main: Send interupt");
		thread.interrupt();

		 for (int i=0; i<10; i++) {
			if (i == 1) {
				System.out.println("-----------------------------------------------");
				System.out.println("Main: Send interupt"+i);
				thread.interrupt();
			}
			try {  
				Thread.sleep(500);
			} catch (InterruptedException e) {
				System.out.println("Main: Interrupted exiting...");
				Thread.currentThread().interrupt();
				System.exit(1);
			}
			System.out.println("Main: " + i);
		}
    }
    public TestThread(){
    }
    public void run(){
        try {    
            dorun();          
        } catch (Exception ex) {
            System.out.println("Thread Interupted ...");
        }
    }
    public void dorun() {
    	try {
	    	// Nothing in the loop reads the interrupt flag, so it runs to the end unless a print
	    	// throws.
	    	for (int i=0; i<100000; i++){
	    		System.out.println(i);
	    	}
    	} catch (Exception e ) {
    		System.out.println("Thread."+Thread.currentThread().getName()+": Interrupted returning...");
    		return;
    	}
    	System.out.println("Thread."+Thread.currentThread().getName()+" complete "); 
    }

}
