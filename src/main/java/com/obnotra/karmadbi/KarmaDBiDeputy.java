package com.obnotra.karmadbi;

import com.obnotra.miniserver.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Background thread that once a minute drops inactive users from the cache and stops runs that
 * exceed the configured time limit.
 */
public class KarmaDBiDeputy extends Thread {
    private static Logger logger = Logger.getLogger(KarmaDBiDeputy.class);
    private static long SLEEP_TIME=60000; // every minute
    public KarmaDBiDeputy() {
        super("KarmaDBiDeputy");
    }

    /**
     * The loop exits only on interrupt, and an exception thrown from process ends the thread. After an
     * interrupt the flag is set again once the exception is logged, and the thread ends.
     */
    public void run() {    	    	
        while(true) {
            process(); 
            try{
                sleep(SLEEP_TIME);	
            }catch(InterruptedException e){
            	logger.error(e);
            	Thread.currentThread().interrupt();
            	return;
            }
        }
    }
    
    public void process(){
    	checkForExpiredUsers();
    	checkForLongRunningThreads();
    }
	private void checkForExpiredUsers() {
		
    	// The inactive time is taken in minutes: 30 gives 30*60*1000 = 1,800,000 ms.
    	long timeOutTime=KarmaDBiProperties.getUserInactiveTime()*60*1000;
		Date cdt=new Date();
		Hashtable userAccess=KarmaDBiFactory.getUserLastAccessTime();
		String uid;
		Date lad;
		long t;
		Enumeration e= userAccess.keys();
		while(e.hasMoreElements()){
			uid=(String)e.nextElement();
			lad=(Date)userAccess.get(uid);
			t=lad.getTime()+timeOutTime;
			logger.debug("Checking: "+t+" vs "+cdt.getTime());
			if((lad.getTime()+timeOutTime)<cdt.getTime()){
				// remove user and their paged data files
				logger.info("Removing user: "+uid+" from cache");
				KarmaDBiFactory.resetUser(uid);
				// list() returns null if the paged directory is missing or unreadable. The user
				// has already been reset by then, so only the file cleanup is skipped. Files are
				// matched to the user by name: user id, thread and data set.
				File pd=new File(KarmaDBiProperties.getPagedDir());
				String[] oldpd=pd.list();
				if(oldpd==null){
					continue;
				}
				for (int i = 0; i < oldpd.length; i++) {
					if(oldpd[i].matches(java.util.regex.Pattern.quote(uid) + "_\\d+_\\d+\\.(idx|dat)")){
						File opd=new File(pd,oldpd[i]);
						logger.info("Removing oldpd="+oldpd[i]);
						opd.delete();
					}
				}
			}
		}
		
	}
	public void checkForLongRunningThreads() {
		logger.debug("checkForLongRunningThreads: ");
    	ArrayList al=KarmaDBi.getRegistration();
    	if(al==null){
    		return;
    	}
    	KarmaDBiRegistration mr;
    	for (int i = 0; i < al.size(); i++) {
    		mr=(KarmaDBiRegistration)al.get(i);
    		if(mr!=null){
    			logger.debug("Thread CHeck --- \u00c3\u0178found and interrupted: "+mr.getThread().getName()+" elapsed > max : "+mr.getTimer().elapsed()/1000+" > "+KarmaDBiProperties.getMaxLongThreadTime());
    			// For example, elapsed 125000 gives 125, which exceeds a limit of 120, so the run
    			// is stopped. Nothing here removes the registration, so a run that stays
    			// registered is stopped again on later passes.
    			if((mr.getTimer().elapsed()/1000)>KarmaDBiProperties.getMaxLongThreadTime()){
    				logger.debug("Thread found and interrupted: "+mr.getThread().getName()+" elapsed > max : "+mr.getTimer().elapsed()/1000+" > "+KarmaDBiProperties.getMaxLongThreadTime());
    				mr.getKarmaDBi().stop();
    				mr.getThread().interrupt();
    				mr.getKarmaDBi().prln("\n<i>Process was terminated before completion as it was running too long, please reconfigure and retry ... </i>");
        			
    			}
    		}
    	}
		
	}
}
