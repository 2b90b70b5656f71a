package com.bridalix.survey.business;

import java.io.Serializable;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * This class represents the User object.
 */
public class User3 implements Serializable
{
    private long userId;
    private long createdDate;
    private long modifiedDate;
    private long lastLogin;
    private long lastActivity;
    /**
     * Language defaults to "en". The other string fields start out null.
     */
    private String language       = "en";
    private String country;
    private String fullName;
    private String email;
    private String memo;
    private HashMap extraData;
    /**
     * Never null. Every constructor stores the JVM default time zone id under "timezone".
     */
    private HashMap attributes    = new HashMap();

    /**
     * This creates a new User with the default timezone attribute.
     */
    public User3()
    {
        // Uses the JVM default time zone at construction time, not at the time of later use.
        attributes.put("timezone", TimeZone.getDefault().getID());
    }
    
    /**
     * This creates a new User.  This constructor prefills the id field.
     */
    public User3(long userId)
    {
        this();
        this.userId   = userId;
        // Sets "en" again, the same value the field initializer already gave.
        this.language = "en";
    }

    /*
     * A set a functions, for setting the values of a User object. All values of a User are set 
     * through these methods. The return value of them is void. 
     */ 
    public void setAttribute(String name, String value) {
    	// Null names are ignored. Null values are stored as given.
    	if(name!=null)
    		attributes.put(name, value);
    }
    
    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }
    
    public void setExtraData(HashMap extraData) {
        this.extraData = extraData;
    }
    
    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
    
    public void setCountry(String country) {
        this.country = country;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
    
    public void setLanguage(String language) {
        this.language = language;
    }
    
    public void setLastLogin(long lastLogin) {
        this.lastLogin = lastLogin;
    }
    
    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /*
    * Get a functions, for getting the values of a User object. All values of a User are got 
    * through these methods. The return value of them is the a String, int, long or others type. 
    */   
    public String getAttribute(String key) {
    	// A null key returns null without looking in the map.
    	if(key!=null) 
    		return (String) attributes.get(key);
    	else
    		return null;
    }
    
    public HashMap getAttributes() {
        // Returns the live map, so changes made by the caller change this user.
        return attributes;
    }

    public boolean getAttributesExist() {
        // True after construction unless the "timezone" entry is removed through getAttributes().
        return attributes.size()>0;
    }
    
    public long getCreatedDate() {
        return createdDate;
    }
    
    public HashMap getExtraData() {
        return extraData;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public String getCountry() {
        return country;
    }
    
    public String getEmail() {
        return email;
    }
    
    public String getFullName() {
        return fullName;
    }
    
    public String getLanguage() {
        return language;
    }
    
    public long getLastLogin() {
        return lastLogin;
    }
    
    public String getMemo() {
        return memo;
    }
    
    public long getUserId() {
        return userId;
    }
    
    public long getLastActivity()
    {
        return this.lastActivity;
    }

    public void setLastActivity(long lastActivity)
    {
        this.lastActivity = lastActivity;
    }    
}
