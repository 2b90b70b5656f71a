package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Defines cookie storage for multiple restriction support.
 * 
 *
 */
public class CookieMultipleRestriction implements MultipleRestriction {
	
	
	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.survey.CookieMultipleRestriction");
    
    private static final String UNDERSCORE  = "_";
    private static final String DASH        = "-";
    /**
     * The possessive {8}+ requires exactly eight digits, which is the length of a yyyyMMdd date. A
     * record with a shorter or longer date never matches.
     */
    private static final String DATE_GROUP_REGEX = "(\\d{8}+)";
    /**
     * Each record is "<surveyId>_<yyyyMMdd>-", and records are simply concatenated. The lookbehind
     * stops a match from starting in the middle of a digit run.
     */
    private static final String COOKIE_RECORD_REGEX = "(?<!\\d)(\\d+)" + UNDERSCORE + DATE_GROUP_REGEX + DASH;	// dash in the end is for separator
    private static final String COMPLETED_SURVEYS_COOKIE = "completed_surveys";
    
    
    private static final String DATE_FORMAT         = "yyyyMMdd";
    
    private static final int    COOKIE_MAX_AGE      = 643563520;
    private static final int    DEFAULT_VALUE       = 1;
	
	Respondent businessObject;
	SurveyProxy survey;
	HttpServletRequest request;
	HttpServletResponse response;
    private boolean restrictionDisabled = false;
	
	public CookieMultipleRestriction(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * Returns true to deny a response. The old per-survey cookie is checked first, so it denies
	 * even when the restriction is disabled.
	 */
	@Override
	public boolean checkMultiple() {
	    if (hasOldCookie() ) {
	        if (log.isDebugEnabled()) {
	            log.debug("Cookie check: old cookie is set for survey " + survey.getSurveyId() + " - deny survey response");
	        }
	        return true;
	    }
	    // With the restriction disabled, only the old per-survey cookie can deny.
	    if (restrictionDisabled) {
	        return false;
	    }
        String globalCookie = getGlobalCookie();
        if (globalCookie == null) {
            if (log.isDebugEnabled()) {
                log.debug("Cookie check: global cookie not found for survey " + survey.getSurveyId() + " - allow survey response");
            }
            return false;
        }
        Matcher m = findSurveyMatcher(globalCookie);
		if (m != null && m.find()) {
		    String completedDate = m.group(1);
		    if (Utilities.isNullOrEmpty(completedDate)) {
                if (log.isDebugEnabled()) {
                    log.debug("Cookie check: match, but completed date not found, survey " + survey.getSurveyId() + " - allow survey response");
                }
                return false;
		    } else {
		        // 2592000000 ms is 30 × 86,400,000. A record blocks only while its completed date
		        // is inside that window.
		        Date expireDate = getExpireDate();
		        boolean expired = isExpired(completedDate, expireDate);
		        if (log.isDebugEnabled()) {
		            if (expired) {
		                log.debug("Cookie check: match, completed date (" + completedDate + ") is older than expire date (" + expireDate + "), survey " + survey.getSurveyId() + " - allow survey response");
		            } else {
		                log.debug("Cookie check: match, completed date (" + completedDate + ") is newer than expire date (" + expireDate + "), survey " + survey.getSurveyId() + " - deny survey response");
		            }
		        }
		        return !expired; // not expired means do block
		    }
		} else {
            if (log.isDebugEnabled()) {
                log.debug("Cookie check: no match, the survey not yet completed, survey " + survey.getSurveyId() + " - allow survey response");
            }
		    return false;
		}
	}

	@Override
	public void setStatus() {
	    if (restrictionDisabled) {
	        try {
	            HTMLSurveyUtils.setCookie(response, "survey" + survey.getSurveyId(), "done");
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        return;
	    }
	    String globalCookie = getGlobalCookie();
	    String globalCookieNew = "";
        if (log.isDebugEnabled()) {
            log.debug("Cookie set status: current global cookie value: \"" + globalCookie + "\"");
        }
        if (!Utilities.isNullOrEmpty(globalCookie)) {
            // make sure not to store expired records in the cookie
            globalCookieNew = removeExpiredRecords(globalCookie);
        }
        if (log.isDebugEnabled()) {
            log.debug("Cookie set status: global cookie after cleanup: \"" + globalCookieNew + "\"");
        }
        // append new record
        globalCookieNew = findSurveyMatcher(globalCookieNew).replaceAll("") + survey.getSurveyId() + UNDERSCORE  + getCompletedDate() + DASH;
		if (log.isDebugEnabled()) {
            log.debug("Cookie set status: global cookie with new cookie data: \"" + globalCookieNew + "\"");
        }
        // set global cookie
		try { 
			HTMLSurveyUtils.setCookieWithMaxAge(response, COMPLETED_SURVEYS_COOKIE, globalCookieNew, COOKIE_MAX_AGE);
		} catch (Exception e) { 
			// Log exception with warning level.
			log.warn("CookieMultipleRestriction.setData(): unable to set cookie completed_surveys: " + Utilities.getStackTraceAsString(e));
		}		
	}

	@Override
	public void resetStatus() {
        if (restrictionDisabled) {
            try {
                // A max age of zero makes the browser delete the cookie, so the value does not
                // matter.
                HTMLSurveyUtils.setCookieWithMaxAge(response, "survey" + survey.getSurveyId(), "value", 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // remove possible old cookie since it can block entire operation
        try {
            // check if old cookie must be reset
            if (hasOldCookie() ) {
                if (log.isDebugEnabled()) {
                    log.debug("Cookie reset status: old cookie for survey " + survey.getSurveyId() + " found. Remove the cookie.");
                }
                String cookieName = "survey" + survey.getSurveyId();
                // remove cookie by setting max age zero
                HTMLSurveyUtils.setCookieWithMaxAge(response, cookieName, "value", 0);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Cookie reset status: old cookie for survey " + survey.getSurveyId() + " not found.");
                }
            }
        } catch (Exception e) { 
            // Log exception with warning level.
            log.warn("CookieMultipleRestriction.resetStatus(): unable to remove old cookie for survey " + survey.getSurveyId() + ": " + Utilities.getStackTraceAsString(e));
        }		
        // RESET the survey cookie, no other method needed for resetting the cookies
        String globalCookie = getGlobalCookie();
        if (log.isDebugEnabled()) {
            log.debug("Cookie reset status: global cookie value: \" " + globalCookie + "\"");
        }
        String globalCookieNew = globalCookie;
        // remove expired records
        globalCookieNew = removeExpiredRecords(globalCookieNew);
        if (log.isDebugEnabled()) {
            log.debug("Cookie reset status: global cookie value after cleanup: \" " + globalCookieNew + "\"");
        }
        Matcher m = findSurveyMatcher(globalCookieNew);
        // replaceAll resets the matcher and removes every record for this survey, not just the one
        // find located.
        if (m != null && m.find()) {
            if (log.isDebugEnabled()) {
                log.debug("Cookie reset status: match for survey " + survey.getSurveyId() + " - remove the matches");
            }
            // remove all matched records
            globalCookieNew = m.replaceAll("");
        }
        if (log.isDebugEnabled()) {
            log.debug("Cookie reset status: new global cookie value is: \"" + globalCookieNew + "\"");
        }
        // set new global cookie value
        try { 
			HTMLSurveyUtils.setCookieWithMaxAge(response, COMPLETED_SURVEYS_COOKIE, globalCookieNew, COOKIE_MAX_AGE);
		} catch (Exception e) { 
			// Log exception with warning level.
			log.warn("CookieMultipleRestriction.setData(): unable to set cookie completed_surveys: " + Utilities.getStackTraceAsString(e));
		}		
	}

	@Override
	public void setResponse(Respondent response) {
		businessObject = response;
	}

	@Override
	public void setSurvey(SurveyProxy survey) {
		this.survey = survey;		
	}

	
	/**
	 * Checks if old surveyId-cookie exists.
	 * @return	true if cookie exists
	 */
	private boolean hasOldCookie() {
			// Any value counts, including an empty one. Only a missing cookie means it is absent.
			String cookieName = "survey" +	survey.getSurveyId();
    		String cookieValue = Util.getCookieValue(request, cookieName);
			return (cookieValue != null);
	}
	
	
	/**
	 * The cutoff is the current time minus 30 days. Completions dated before it no longer block.
	 */
	private Date getExpireDate() {
	    long currentTimeLong = new Date().getTime();
	    long expireTimeLong = currentTimeLong - 2592000000L; 	// 30 days in milliseconds
        return new Date(expireTimeLong);
	}
	
	/**
	 * Returns completed_surveys cookie value as string.
	 * @return	cookie value as string, an empty string if cookie is not found
	 */
	private String getGlobalCookie() {
	    String cookieValue = Util.getCookieValue(request, COMPLETED_SURVEYS_COOKIE); 
	    if (cookieValue == null) {
	        cookieValue = "";
	    }
	    return cookieValue;
	}

	/**
	 * Returns current date in yyyyMMdd format.
	 * @return
	 */
	private String getCompletedDate() {
	    // Formats in the default time zone, so a record carries only the day and not the time.
	    return (new SimpleDateFormat(DATE_FORMAT)).format(new Date()); 
	}
	
	/**
	 * Returns cookie Matcher object with cookie data matched
	 * 
	 * @param globalCookie
	 * @return
	 */
    private Matcher findSurveyMatcher(String globalCookie) {
        Pattern p = Pattern.compile("(?<!\\d)" + survey.getSurveyId() + UNDERSCORE + DATE_GROUP_REGEX + DASH); 
        Matcher m = p.matcher(globalCookie);        // ASSUMPTION: if cookie parsing goes ok then for CURRENT SURVEY THERE IS ONLY ONE DATA CHUNK, THUS NO NEED FOR LOOPING!
        return m;
    }

    /**
     * Checks if completed date given as string, is older than expire date
     * @param completedDate
     * @param expireDate
     * @return
     */
    private boolean isExpired(String completedDate, Date expireDate) {
        // The parsed date is midnight at the start of that day. For example, a completion on day D
        // stops blocking once the current time passes D 00:00 plus 30 days, which is at the start
        // of day D+30.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT); 
        Date completedDateDate = null;
        try {
            completedDateDate = sdf.parse(completedDate);
        } catch (ParseException ex) {
            log.error("CookieMultipleRestriction.checkMultiple() - unable to parse completed date for survey " + survey.getSurveyId() + ", date " + completedDate + ": " + Utilities.getStackTraceAsString(ex));
        }
        return completedDateDate.before(expireDate);
    }

    /**
     * Removes all chunks in the global cookie that are expired, i.e. the completed date is older than expire date. 
     * If cookie is not found, an empty string is returned.
     * 
     * @param globalCookie
     * @return value of new global cookie that has the expired records removed
     */
    private String removeExpiredRecords(String globalCookie) {
        // A null cookie is treated as empty, so the caller always gets a string back.
        if (globalCookie == null) {
            return "";
        }
        Pattern p = Pattern.compile(COOKIE_RECORD_REGEX);
        Matcher m = p.matcher(globalCookie);
        if (m.groupCount() < 2) {   // expecting survey id and chosen inner regex group (== completed dates)
            if (log.isDebugEnabled()) {
                log.debug("    removeExpiredRecords(): matcher group count = " + m.groupCount());
            }
            // invalid regex, the value is returned unchanged
            return globalCookie; 
        }
        
        // The cleanup cutoff comes from Utilities.getPastTime, not from getExpireDate, so removal
        // and blocking use separate windows.
        long globalCookieExpireTimeLong = Utilities.getPastTime(TimeUtil.getLongTime(), DEFAULT_VALUE);
        Date globalCookieExpireDate = new Date(globalCookieExpireTimeLong);
        
        if (log.isDebugEnabled()) {
            log.debug("    removeExpiredRecords(): globalCookieExpireDate = " + globalCookieExpireDate);
            log.debug("    removeExpiredRecords(): check all survey completed dates in the global cookie for expiration date ");

        }
      
        // appendReplacement and appendTail are used with a StringBuffer here.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // check for expiration here
            String dataChunk = m.group(0);
            String surveyId = m.group(1);                    
            String completedDate = m.group(2);
            if (log.isDebugEnabled()) {
                log.debug("          survey data found: " + dataChunk);

            }
            
            boolean isSurveyDataEmpty = (Utilities.isNullOrEmpty(surveyId) || Utilities.isNullOrEmpty(completedDate));
            boolean shouldRemoveSurveyData = isSurveyDataEmpty || isExpired(completedDate, globalCookieExpireDate);
            
            if (log.isDebugEnabled()) {
                log.debug("                    isSurveyDataEmpty = " + isSurveyDataEmpty);
                log.debug("                    removeSurveyData = " + shouldRemoveSurveyData);

            }
            // Kept records are not copied inside the loop. The next appendReplacement or
            // appendTail copies all text since the previous append position, so the kept records
            // survive. Text that matches no record is kept the same way.
            if (shouldRemoveSurveyData) {
                // remove the chunk from global cookie by just appending the part before
                m.appendReplacement(sb, "");
                if (log.isDebugEnabled()) {
                    log.debug("                    survey data expired: remove!");

                }
            }
        } 
        m.appendTail(sb); // add last chars
        
        
        String globalCookieNew = sb.toString();
        if (log.isDebugEnabled()) {
            log.debug("    removeExpiredRecords(): new global cookie value: \"" + globalCookieNew + "\"");

        }
        // new cookie will be returned, without any expired surveys
        return globalCookieNew;
    }
    
    
    
    
    
    
}
