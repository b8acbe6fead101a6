/*
 * Holds the account profile and session details that are sent to REST clients as JSON. Both
 * constructors set the implementation version and a key-expiry notice. The UserInfo constructor
 * also copies the profile, turns each "Yes"-style flag into a boolean, and issues a fresh random
 * token with the current time. Run-time limits start from KarmaDBiProperties and can be overridden
 * through setters, while loginStatus and loginMessage stay false and null until set.
 */
package com.obnotra.karmadbi.rest;

import com.obnotra.karmadbi.KarmaDBi;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.UserInfo;
import com.obnotra.miniserver.key.KeyReader;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

public class RestUser {
    
    private String user;
    private String name;
    private String email;
    private String groups;
    private String sqlLimit;
    private String outputPaging;
    private String defaultOutput;
    private String status;
    private String userToken;
    private boolean admin = false;
    private boolean allowConnection = false;
    private boolean allowGuru = false;
    private boolean allowGuruDesigner = false;
    private boolean displayElapsedRuntime = false;
    private GregorianCalendar timestamp;
    private boolean loginStatus = false;
    private String loginMessage = null;
    private String karmaVersion = null;
    /**
     * These limits are read when each RestUser is created, so later property changes do not reach
     * users that already exist.
     */
    private int maxQueryRunTime = KarmaDBiProperties.getMaxQueryTime();
    private int maxGuruRunTime  = KarmaDBiProperties.getMaxGuruTime();
    /**
     * Stays null unless the key has expired or expires within 30 days; when null, default Gson
     * leaves it out of the JSON.
     */
    private String keyExpiredMesg = null;

    /**
     * Both constructors read the servlet config's karmadbiKey, so that config must exist before
     * any RestUser is built.
     */
    public RestUser() {
        setKarmaVersion();
        setKeyExpiringSoon();
    }

    public RestUser( UserInfo userInfo ) {
        setKarmaVersion();
        setKeyExpiringSoon();
        setUser( userInfo.getUser() );
        setName( userInfo.getName() );
        setEmail( userInfo.getEmail() );
        setGroups( userInfo.getGroups() );
        setSqlLimit( userInfo.getSqlLimit() );
        setOutputPaging( userInfo.getOutputPaging() );
        setDefaultOutput( userInfo.getDefaultOutput() );
        setStatus( userInfo.getStatus() );
        // A flag is set only by a value equal to "Yes" ignoring case: "YES" gives true, while "Y"
        // or null leaves it false.
        if ( userInfo.getAdmin() != null && userInfo.getAdmin().equalsIgnoreCase( "Yes" ) ) {
            setAdmin( true );
        }
        if ( userInfo.getAllowConnection() != null && userInfo.getAllowConnection().equalsIgnoreCase( "Yes" ) ) {
            setAllowConnection( true );
        }
        if ( userInfo.getAllowGuru() != null && userInfo.getAllowGuru().equalsIgnoreCase( "Yes" ) ) {
            setAllowGuru( true );
        }
        if ( userInfo.getAllowGuruDesigner() != null && userInfo.getAllowGuruDesigner().equalsIgnoreCase( "Yes" ) ) {
            setAllowGuruDesigner( true );
        }
        if ( userInfo.getDisplayElapsedRuntime() != null && userInfo.getDisplayElapsedRuntime().equalsIgnoreCase( "Yes" ) ) {
            setDisplayElapsedRuntime( true );
        }
        // Every RestUser built from a UserInfo gets a new token, so two logins by the same account
        // yield two different tokens.
        setUserToken( generateToken() );
        setTimestamp( new GregorianCalendar() );
    }
    
    public String getUser() {
        return user;
    }
    public void setUser(String user) {
        this.user = user;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getGroups() {
        return groups;
    }
    public void setGroups(String groups) {
        this.groups = groups;
    }
    public String getSqlLimit() {
        return sqlLimit;
    }
    public void setSqlLimit(String sqlLimit) {
        this.sqlLimit = sqlLimit;
    }
    public String getOutputPaging() {
        return outputPaging;
    }
    public void setOutputPaging(String outputPaging) {
        this.outputPaging = outputPaging;
    }
    public String getDefaultOutput() {
        return defaultOutput;
    }
    public void setDefaultOutput(String defaultOutput) {
        this.defaultOutput = defaultOutput;
    }
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public String getUserToken() {
        return userToken;
    }
    public void setUserToken(String token) {
        this.userToken = token;
    }
    public boolean isAdmin() {
        return admin;
    }
    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
    public boolean isAllowConnection() {
        return allowConnection;
    }
    public void setAllowConnection(boolean allowConnection) {
        this.allowConnection = allowConnection;
    }
    public boolean isAllowGuru() {
        return allowGuru;
    }
    public void setAllowGuru(boolean allowGuru) {
        this.allowGuru = allowGuru;
    }
    public boolean isAllowGuruDesigner() {
        return allowGuruDesigner;
    }
    public void setAllowGuruDesigner(boolean allowGuruDesigner) {
        this.allowGuruDesigner = allowGuruDesigner;
    }
    public boolean isDisplayElapsedRuntime() {
        return displayElapsedRuntime;
    }
    public void setDisplayElapsedRuntime(boolean displayElapsedRuntime) {
        this.displayElapsedRuntime = displayElapsedRuntime;
    }

    public GregorianCalendar getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(GregorianCalendar timestamp) {
        this.timestamp = timestamp;
    }
    
    public boolean isLoginStatus() {
        return loginStatus;
    }
    
    public void setLoginStatus(boolean loginStatus) {
        this.loginStatus = loginStatus;
    }

    public String getLoginMessage() {
        return loginMessage;
    }

    public void setLoginMessage(String loginMessage) {
        this.loginMessage = loginMessage;
    }
    
    public String generateToken() {
        
        // Returns a random type-4 UUID in its 36-character text form.
        return( UUID.randomUUID().toString() );
        
    }
    
    public String getKarmaVersion() {
        return karmaVersion;
    }

    public void setKarmaVersion() {
        
        // The version comes from the jar manifest; without one, as when running from loose
        // classes, it is null and an empty string is stored instead.
        String v = RestUser.class.getPackage().getImplementationVersion();
        if ( v == null ) {
            this.karmaVersion = "";
        } else {
            this.karmaVersion = v;
        }
    }
    
    public String getKeyExpiringSoon() {
        return keyExpiredMesg;
    }
    
    public void setKeyExpiringSoon() {
        // Reads the expiry date from the servlet's key and compares it with the current time in
        // milliseconds.
        KeyReader kr = new KeyReader( KarmaDBi.getServletConfig().getInitParameter( "karmadbiKey" ) );

        long curTm = new Date().getTime();
        long expTm = kr.getRealDate().getTime();
        // Integer division by the milliseconds in a day truncates: 10.5 days left (907200000 ms)
        // gives 10, and less than a day left gives 0.
        long days = (expTm-curTm)/86400000;
        // The past-date check comes before the 30-day window, so an expired key reads "Key
        // Expired" instead of a negative day count; with 45 days left, the message stays unset.
        if ( expTm < curTm ) {
            // Key Expired
            keyExpiredMesg = "Key Expired";
        } else if ( days < 30 ) {
            // Expiring soon
            keyExpiredMesg = "Key expires in " + days + " days";
        }
        
    }

    public int getMaxQueryRunTime() {
        return maxQueryRunTime;
    }

    /**
     * Overrides the limit taken from KarmaDBiProperties for this user only.
     */
    public void setMaxQueryRunTime(int maxQueryRunTime) {
        this.maxQueryRunTime = maxQueryRunTime;
    }

    public int getMaxGuruRunTime() {
        return maxGuruRunTime;
    }

    /**
     * Overrides the guru limit taken from KarmaDBiProperties for this user only.
     */
    public void setMaxGuruRunTime(int maxGuruRunTime) {
        this.maxGuruRunTime = maxGuruRunTime;
    }
}
