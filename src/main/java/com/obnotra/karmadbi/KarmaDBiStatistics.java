package com.obnotra.karmadbi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * General statictics for the current state of the server
 */
public class KarmaDBiStatistics {
	
	/**
	 * Static, so every instance shares one map of per-day counts keyed by yyyyMMdd strings. The
	 * shown code never removes entries, so the map gains one point per day with activity.
	 */
	private static HashMap<String, KarmaDbiStatisticPoint> statistics = new HashMap<String, KarmaDbiStatisticPoint>();
	/**
	 * Per instance and in the default time zone, so the day a count lands on follows local time.
	 */
	private SimpleDateFormat	dtFmtDaily = new SimpleDateFormat("yyyyMMdd");
	
	
	/**
	 * Increment todays login count
	 */
	public void incrementLogins() {
		incrementLogins(new Date());
	}
	
	/**
	 * increment the counter logins for the given date
	 * @param dt
	 */
	public synchronized void incrementLogins(Date dt) {
		incrementLogins(dtFmtDaily.format(dt));
	}
	
	/** 
	 * Increment the login count for the dtStr.
	 * @param dtStr
	 */
	public void incrementLogins(String dtStr) {
		// Any string is accepted as a key; a date in another format creates a separate point.
		this.getStatisticForDate(dtStr).incrementLogins();
	}
	
	
	/**
	 * Increment todays request count
	 */
	public void incrementRequests() {
		incrementRequests(new Date());
	}
	
	/**
	 * increment the counter requests for the given date
	 * @param dt
	 */
	public synchronized void incrementRequests(Date dt) {
		incrementRequests(dtFmtDaily.format(dt));
	}
	
	/** 
	 * Increment the Request count for the dtStr.
	 * @param dtStr
	 */
	public void incrementRequests(String dtStr) {
		this.getStatisticForDate(dtStr).incrementRequests();
	}
	
	/**
	 * Increment todays Karma Query count
	 */
	public void incrementKarmaQueries() {
		incrementKarmaQueries(new Date());
	}
	
	/**
	 * increment the counter KarmaQueries for the given date
	 * @param dt
	 */
	public synchronized void incrementKarmaQueries(Date dt) {
		incrementKarmaQueries(dtFmtDaily.format(dt));
	}
	
	/** 
	 * Increment the KarmaQueries count for the dtStr.
	 * @param dtStr
	 */
	public void incrementKarmaQueries(String dtStr) {
		this.getStatisticForDate(dtStr).incrementKarmaQueries();
	}

	
	/**
	 * Increment todays Guru Query count
	 */
	public void incrementGuruQueries() {
		incrementGuruQueries(new Date());
	}
	
	/**
	 * increment the counter GuruQueries for the given date
	 * @param dt
	 */
	public synchronized void incrementGuruQueries(Date dt) {
		incrementGuruQueries(dtFmtDaily.format(dt));
	}
	
	/** 
	 * Increment the GuruQueries count for the dtStr.
	 * @param dtStr
	 */
	public void incrementGuruQueries(String dtStr) {
		this.getStatisticForDate(dtStr).incrementGuruQueries();
	}

	/**
	 * Get or create the statistic for this date.
	 * @param dtStr -- the date as a string with format yyyyMMdd
	 * @return
	 */
	private KarmaDbiStatisticPoint getStatisticForDate(String dtStr) {
		synchronized (statistics) {
		// does a point need to be created
		if(getStatistics().containsKey(dtStr) == false) {
			getStatistics().put(dtStr, new KarmaDbiStatisticPoint(dtStr));
		} 
		// point exists get it and return it.
		return getStatistics().get(dtStr);
		}
	}

	public static HashMap<String, KarmaDbiStatisticPoint> getStatistics() {
		return statistics;
	}

	
	
	/**
	 * Not static, so each point holds a reference to the KarmaDBiStatistics instance that created
	 * it. All counters start at zero.
	 */
	class KarmaDbiStatisticPoint {
		private String date;
		private int karmaQueries = 0;
		private int guruQueries = 0;
		private int karmaRequests = 0;
		private int karmaLogins = 0;
		/**
		 * @param dtStr
		 */
		public KarmaDbiStatisticPoint(String dtStr) {
			super();
			setDate(dtStr);
		}

		public String getDate() {
			return date;
		}
		/**
		 * @param date
		 */
		public void setDate(String date) {
			this.date = date;
		}

		public synchronized void incrementKarmaQueries() {
			karmaQueries++;
		}
		
		public int getKarmaQueries() {
			return karmaQueries;
		}
		/**
		 * @param karmaQueries
		 */
		public void setKarmaQueries(int karmaQueries) {
			this.karmaQueries = karmaQueries;
		}
		
		
		public synchronized void incrementGuruQueries() {
			guruQueries++;
		}
		
		public int getGuruQueries() {
			return guruQueries;
		}
		/**
		 * @param guruQueries
		 */
		public void setGuruQueries(int guruQueries) {
			this.guruQueries = guruQueries;
		}
		
		public synchronized void incrementRequests() {
			karmaRequests++;
		}

		public int getKarmaRequests() {
			return karmaRequests;
		}
		/**
		 * @param karmaRequests
		 */
		public void setKarmaRequests(int karmaRequests) {
			this.karmaRequests = karmaRequests;
		}
		
		
		public synchronized void incrementLogins() {
			karmaLogins++;
		}

		public int getKarmaLogins() {
			return karmaLogins;
		}
		/**
		 * @param karmaLogins
		 */
		public void setKarmaLogins(int karmaLogins) {
			this.karmaLogins = karmaLogins;
		}
	}

	/**
	 * Adds today's point to the shared map if it is not there yet.
	 */
	public synchronized KarmaDbiStatisticPoint getTodays() {
		Date today = new Date();
		return this.getStatisticForDate(dtFmtDaily.format(today));
	}


}
