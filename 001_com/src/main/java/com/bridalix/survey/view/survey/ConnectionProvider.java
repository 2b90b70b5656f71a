/*
 * Records in cookies whether this browser has answered a survey, and reads them back from the
 * request. It uses two cookies. One is a per-survey flag cookie, named by a fixed string-table
 * prefix plus the survey id. The other is a shared cookie whose value holds entries, each keyed by
 * survey id and carrying a date stamp. exists checks the flag first, then this survey's entry and
 * its date; save and clear prune expired entries with removeExpired and rewrite the shared cookie.
 * When grouped is set, save and clear touch only the flag cookie.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import app.strings.StringTable;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps track, in cookies, of whether this browser has answered a survey. setSurvey must be called
 * before exists, save or clear, as each reads the survey's id.
 */
public class ConnectionProvider implements ResponseStore {

    private static final Logger logger = Logger.getLogger(StringTable.get(379059) );

    private static final String separator = "_";
    private static final String dash = "-";
    private static final String dateDigits = "(\\d{8}+)";
    private static final String entryPattern = "(?<!\\d)(\\d+)_(\\d{8}+)-";
    private static final String completedSurveys = "completed_surveys";
    private static final String dateFormatPattern = "yyyyMMdd";
    /**
     * Max age passed on every write of the shared cookie, by both save and clear, in whatever unit
     * setCookieWithMaxAge takes.
     */
    private static final int cookieAge = 643563520;
    private static final int one = 1;

    Respondent response;
    SurveyProxy survey;
    HttpServletRequest httpRequest;
    HttpServletResponse httpResponse;

    /**
     * When true, save and clear write or expire only the per-survey flag cookie and leave the
     * shared cookie alone; exists then returns false unless the flag is present.
     */
    private boolean grouped = false;

    public ConnectionProvider(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        this.httpRequest = httpRequest;
        this.httpResponse = httpResponse;        
    }

    /**
     * Returns true when the flag cookie is present, or when the shared cookie has an entry for
     * this survey dated within the last thirty days. Every other outcome gives false, including an
     * empty cookie value, where find fails on "".
     */
    public boolean exists() throws SurveyException {

        if (hasCompletedFlag()) {
            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(516743) + survey.getSurveyId() + StringTable.get(516787)) ;
            }
            return true;
        }

        if (grouped) {   // no duplicate check when grouped
            return false;
        }

        String entries = getCookieValue();
        if (entries == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(516811) + survey.getSurveyId() + StringTable.get(516861));
            }
            return false;
        }

        Matcher m = entryMatcher(entries);
        if (m == null || m.find() == false) {
            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(516886) + survey.getSurveyId() + StringTable.get(516861));
            }
            return false;
        }

        // Group 1 of the survey-specific pattern holds the entry's date text, which isBefore
        // parses with the string-table date format.
        String dateString = m.group(1);
        if (Utilities.isNullOrEmpty(dateString)) {
            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(516948) + survey.getSurveyId() + StringTable.get(516861) );
            }
            return false;
        }

        // Provide a grace period of 30 days
        Date thirtyDaysAgo = thirtyDaysAgo();        
        // Example: with the current time at T ms, the cutoff is T − 2,592,000,000. An entry dated
        // before that counts as not responded, so the browser may answer again.
        boolean assumeHasNotResponded = isBefore(dateString, thirtyDaysAgo);
        if (logger.isDebugEnabled()) {
            if (assumeHasNotResponded) {
                logger.debug(StringTable.get(517007) + dateString + StringTable.get(517045) + thirtyDaysAgo + StringTable.get(517075) + survey.getSurveyId() + StringTable.get(516861) );
            } else {
                logger.debug(StringTable.get(517007) + dateString + StringTable.get(517086) + thirtyDaysAgo + StringTable.get(517075) + survey.getSurveyId() + StringTable.get(516787) );
            }
        }
        return !assumeHasNotResponded;
    }

    /**
     * Writes the survey's record. In grouped mode it sets only the flag cookie and returns.
     * Otherwise it prunes the shared value, removes any existing entry for this survey and appends
     * a fresh one stamped with today's date.
     */
    public void save() throws SurveyException {

        if (grouped) {
            try {
                String cookieName = StringTable.get(75652) + survey.getSurveyId();
                HTMLSurveyUtils.setCookie(httpResponse, cookieName, StringTable.get(499160));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        
        String entries = getCookieValue();
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(516586) + entries + StringTable.get(185709) );
        }
        // getCookieValue never returns null, so this branch only turns an empty value into the
        // empty base the new entry is appended to, skipping removeExpired.
        if (!Utilities.isNullOrEmpty(entries)) {
            entries = removeExpired(entries);
        } else {
            entries = "";
        }
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(516636) + entries + StringTable.get(185709) );
        }
        // Removing every old match before appending keeps repeated saves from leaving two entries
        // for the same survey. The new entry is the survey id, string-table text, the current date
        // stamp and more string-table text.
        entries = entryMatcher(entries).replaceAll("") + survey.getSurveyId() + StringTable.get(516109) + currentDateStamp() + StringTable.get(516120);  
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(516686) + entries + StringTable.get(185709) );
        }

        // Try and set the cookie on the client
        try {
            // A failure to set the cookie is only logged, so save does not throw for it.
            HTMLSurveyUtils.setCookieWithMaxAge(httpResponse, StringTable.get(516122), entries, cookieAge);
        } catch (Exception ex) {
            // The cookie could not be set
            logger.warn(StringTable.get(516508) + Utilities.getStackTraceAsString(ex) );
        }
    }

    /**
     * Reverses save. It expires the flag cookie with max age 0, then strips this survey's entry
     * and any expired ones from the shared cookie before rewriting it.
     */
    public void clear() throws SurveyException {

        if (grouped) {
            try {
                String cookieName = StringTable.get(75652) + survey.getSurveyId();
                HTMLSurveyUtils.setCookieWithMaxAge(httpResponse, cookieName, StringTable.get(404348), 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        
        // Clear the completed flag cookie, if there is one 
        try {
            if (hasCompletedFlag()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(516140) + survey.getSurveyId() + StringTable.get(516184) );
                }
                final String cookieName = StringTable.get(75652) + survey.getSurveyId();                

                HTMLSurveyUtils.setCookieWithMaxAge(httpResponse, cookieName, StringTable.get(404348), 0);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(516140) + survey.getSurveyId() + StringTable.get(-679) );
                }                
            }
        } catch (Exception ex) {
            // The cookie could not be set; the entry is still removed below
            logger.warn(StringTable.get(516211) + survey.getSurveyId() + StringTable.get(811) + Utilities.getStackTraceAsString(ex) );            
        }
        
        // Remove this survey's entry from the cookie value
        String entries = getCookieValue();
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(516292) + entries + StringTable.get(185709));
        }
        // Unlike save, removeExpired runs even on an empty value, which it returns as "".
        entries = removeExpired(entries);        
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(516337) + entries + StringTable.get(185709));
        }
        Matcher m = entryMatcher(entries);
        // replaceAll resets the matcher, so this find only decides whether to rewrite; every match
        // is removed, not just the first.
        if (m != null && m.find()) {
            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(516396) + survey.getSurveyId() + StringTable.get(516435) );
            }
            entries = m.replaceAll("");
        }
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(516457) + entries + StringTable.get(185709) );
        }

        // Try and set the cookie on the client
        try {
            HTMLSurveyUtils.setCookieWithMaxAge(httpResponse, StringTable.get(516122), entries, cookieAge);
        } catch (Exception ex) {
            // The cookie could not be set
            logger.warn(StringTable.get(516508) + Utilities.getStackTraceAsString(ex) );
        }
    }

    public void setResponse(Respondent r) {
        response = r;
    }
    
    public void setSurvey(SurveyProxy s) {
        survey = s;
    }

    /**
     * True when the request carries the flag cookie for this survey, whatever its value.
     */
    private boolean hasCompletedFlag() {
        String cookieName = StringTable.get(75652) + survey.getSurveyId();
        return Util.getCookieValue(httpRequest , cookieName ) != null;
    }

    private Date thirtyDaysAgo() {
        // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, which exceeds the int range, so the long
        // literal 30L is needed to keep the product from overflowing.
        long thirtyDays = 30L * 24 * 60 * 60 * 1000;
        long thirtyDaysAgo = new Date().getTime() - thirtyDays;
        return new Date(thirtyDaysAgo);
    }

    /**
     * A missing shared cookie comes back as "", so callers always get a non-null string.
     */
    private String getCookieValue() {
        String cookieName = StringTable.get(516122);
        String cookieValue = Util.getCookieValue(httpRequest, cookieName);
        if (cookieValue == null) {
            return "";
        }
        return cookieValue;
    }

    private String currentDateStamp() {
        // Uses the same string-table pattern as isBefore, so stamps written by save parse back in
        // exists and removeExpired.
        SimpleDateFormat formatter = new SimpleDateFormat(StringTable.get(516005));
        return formatter.format(new Date());
    }

    private Matcher entryMatcher(String entries) {
        // The negative lookbehind stops survey id 12 from matching at the "12" inside an entry for
        // 112. The regex is rebuilt on every call from the current survey id.
        String pattern = "(?<!\\d)" + survey.getSurveyId() + StringTable.get(516109) + StringTable.get(516111) + StringTable.get(516120);
        Pattern p = Pattern.compile(pattern);
        return p.matcher(entries);
    }

    /**
     * Parses dateString with the string-table format and reports whether it falls before date; a
     * parse failure is logged with the survey id and the text.
     */
    private boolean isBefore(String dateString, Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(StringTable.get(516005));
        Date previousDate = null;
        try {
            previousDate = formatter.parse(dateString);
        } catch (ParseException ex) {
            logger.error(StringTable.get(516014) + survey.getSurveyId() + StringTable.get(516101) + dateString + StringTable.get(811) + Utilities.getStackTraceAsString(ex));
        }
        return previousDate.before(date);
    }


    /**
     * Returns connections with expired entries removed, and null gives "". An entry is expired
     * when either group is empty or its date is before a cutoff one year before the current
     * SystemClock time.
     */
    private String removeExpired(String connections) {
        if (connections == null) {
            return "";
        }
        final String regex = StringTable.get(515559);
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(connections);
        // The entry regex must expose at least two groups to be checked; with fewer, the value is
        // returned as it came.
        if (matcher.groupCount() < 2) {
            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(515582) + matcher.groupCount() );
            }
            return connections;
        }
        // The cutoff is based on SystemClock time, while the thirty-day check in exists uses new
        // Date().
        long cutOff = Utilities.getPastTime(SystemClock.getCurrentTime(), one);
        final Date cutOffDate = new Date(cutOff);
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(515633) + cutOffDate);
            logger.debug(StringTable.get(515687) );
        }
        StringBuffer buffer = new StringBuffer();        
        while (matcher.find()) {
            String all = matcher.group(0);
            String first = matcher.group(1);
            String second = matcher.group(2);

            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(515790) + all);
            }

            boolean invalidFormat = Utilities.isNullOrEmpty(first) || Utilities.isNullOrEmpty(second);
            // Short-circuit: an empty group marks the entry expired without trying to parse its
            // date.
            boolean expired = invalidFormat || isBefore(second, cutOffDate);

            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(515820) + invalidFormat);
                logger.debug(StringTable.get(515861) + expired);
            }

            if (expired) {
                // appendReplacement copies the text from the last removal up to this match and
                // drops the match. Kept matches are never appended here; they are carried along by
                // the next appendReplacement or by appendTail, which copy from that same position.
                matcher.appendReplacement(buffer, "");
                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(515901) );
                }
            }
        }
        // Copies everything after the last removed match, including any kept entries after it.
        matcher.appendTail(buffer);
        String validEntries = buffer.toString();
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(515950) + validEntries + StringTable.get(185709) );
        }
        return validEntries;
    }

}
