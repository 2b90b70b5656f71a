/*
 * Decides whether the current visitor has already completed a survey, and records or clears that
 * fact in browser cookies. Two kinds of cookie are involved: one per survey, whose name ends with
 * the survey id, and one combined cookie holding a dated entry for each completed survey.
 * checkMultiple reports completion when the per-survey cookie exists or when the combined cookie
 * holds an entry for this survey dated after a thirty-day cutoff. setStatus prunes expired entries
 * and appends a fresh one, and resetStatus removes this survey's entry and the per-survey cookie.
 * Incoming cookies are read from the request and rewritten ones go to the response, and setSurvey
 * must be called before any of these because every path reads the survey id.
 */
package com.bridalix.survey.view.survey;

import static strings.StringPool.decode;

import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the cookie that records already completed surveys. setStatus() adds an
 * entry for the survey to the cookie, resetStatus() removes it again.
 *
 * For debugging, set the logger's log level to debug
 *
 */
public class CompletedSurveyCookieCondition implements MultipleRestriction {

    protected static Logger logger = Logger.getLogger(decode(459247));

    private static final String SEPARATOR = "_";
    private static final String DASH = "-";
    private static final String DATE_PATTERN = "(\\d{8}+)";
    private static final String PREFIX_PATTERN = "(?<!\\d)(\\d+)_(\\d{8}+)-";
    private static final String COMPLETED_SURVEYS = "completed_surveys";
    private static final String DATE_FORMAT = "yyyyMMdd";
    /**
     * Max age passed each time setStatus or resetStatus writes the combined cookie.
     */
    private static final int COOKIE_AGE = 643563520;
    private static final int FIND_FLAG = 1;
    Respondent respondent;
    SurveyProxy survey;
    /**
     * Incoming cookies are read from this request by hasCookie and cookieValue, while every cookie
     * written here goes to the response below.
     */
    HttpServletRequest request;
    HttpServletResponse response;
    /**
     * When true, the three status methods work only with the per-survey cookie and never read or
     * rewrite the combined one.
     */
    private boolean ignored = false;

    /**
     * Only the servlet pair is known here, so setSurvey has to follow before any status check or
     * update.
     */
    public CompletedSurveyCookieCondition(HttpServletRequest req, HttpServletResponse resp) {
        this.request = req;
        response = resp;
    }

    @Override
    public boolean checkMultiple() throws SurveyException {
        // The per-survey cookie alone counts as completion, with no date check.
        if (hasCookie()) {
            if (logger.isDebugEnabled()) {
                logger.debug(decode(460498) + survey.getSurveyId() + decode(460542));
            }
            return true;
        } else if (ignored) {
            return false;
        } else {
            // cookieValue turns a missing combined cookie into an empty string, which then finds
            // no entry below and ends in the no-prefix branch.
            String content = cookieValue();
            if (content == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(decode(460566) + survey.getSurveyId() + decode(460616));
                }
                return false;
            } else {
                Matcher m = matchDatedPrefix(content);

                // find stops at the first entry for this survey, and setStatus leaves at most one
                // such entry in the cookie it writes.
                if (m != null && m.find()) {
                    String surveyDate = m.group(1);

                    if (Utilities.isNullOrEmpty(surveyDate)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(decode(460703) + survey.getSurveyId() +
                                    decode(460616));
                        }
                        return false;
                    } else {
                        // The cutoff is the current time minus 2,592,000,000 ms, that is thirty
                        // days, so only entries dated after it still count.
                        Date cmp = thresholdDate();
                        boolean expired = isExpired(surveyDate, cmp);

                        if (logger.isDebugEnabled()) {
                            if (expired) {
                                logger.debug(decode(460762) + surveyDate + decode(460800)
                                        + cmp +
                                        decode(460830) + survey.getSurveyId() +
                                        decode(460616));
                            } else {
                                logger.debug(decode(460762) + surveyDate + decode(460841)
                                        + cmp +
                                        decode(460830) + survey.getSurveyId() +
                                        decode(460542));
                            }
                        }
                        // isExpired uses a strict before, so an entry parsed to exactly the cutoff
                        // instant still counts as completed.
                        return !expired;
                    }
                } else { // no occurence of the prefix pattern
                    if (logger.isDebugEnabled()) {
                        logger.debug(decode(460641) + survey.getSurveyId() +
                                decode(460616));
                    }
                    return false;
                }
            }
        }
    }

    @Override
    public void setStatus() throws SurveyException {
        // In this mode only the per-survey cookie is written and the combined cookie is left as it
        // was.
        if (ignored) {
            try {
                HTMLSurveyUtils.setCookie(response, decode(85185) +
                        survey.getSurveyId(), decode(460336));
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
            return;
        }

        String oldContent = cookieValue();
        String result = "";

        if (logger.isDebugEnabled()) {
            logger.debug(decode(460341) + oldContent + decode(333343));
        }
        // Expired entries are dropped only when there is existing content, and an empty or missing
        // cookie starts from an empty list.
        if (!Utilities.isNullOrEmpty(oldContent)) {
            result = removeExpired(oldContent);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(decode(460391) + result + decode(333343));
        }
        // An earlier entry for this survey is replaced, so checkMultiple sees the newest date.
        result = matchDatedPrefix(result).replaceAll("") + survey.getSurveyId() + decode(459859) + currentDate() + decode(459870);
        if (logger.isDebugEnabled()) {
            logger.debug(decode(460441) + result + decode(333343));
        }
        try {
            // A failed write is only logged, so the caller carries on as if the entry were stored.
            HTMLSurveyUtils.setCookieWithMaxAge(response, decode(459872),
                    result, COOKIE_AGE);
        } catch (Exception e) {
            logger.warn(decode(460258) + Utilities.getStackTraceAsString(e));
        }
    }

    @Override
    public void resetStatus() throws SurveyException {
        // In this mode the per-survey cookie is rewritten with max age 0 and the combined cookie
        // is not touched.
        if (ignored) {
            try {
                HTMLSurveyUtils.setCookieWithMaxAge(response,
                        decode(85185) + survey.getSurveyId(), decode(191640),
                        0);
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
            return;
        }
        try {
            // Both records are cleared so that neither completion check in checkMultiple can pass
            // afterwards.
            if (hasCookie()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(decode(459890) + survey.getSurveyId() +
                            decode(459934));
                }
                String name = decode(85185) + survey.getSurveyId();

                HTMLSurveyUtils.setCookieWithMaxAge(response,
                        name, decode(191640), 0);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(decode(459890) + survey.getSurveyId() + decode(73653));
                }
            }
        } catch (Exception e) {
            logger.warn(decode(459961) + survey.getSurveyId() + decode(2018) + Utilities.getStackTraceAsString(
                    e));
        }

        String oldContent = cookieValue();

        if (logger.isDebugEnabled()) {
            logger.debug(decode(460042) + oldContent + decode(333343));
        }

        // Pruning first keeps the rewritten cookie from carrying stale entries of other surveys.
        String noRemoved = removeExpired(oldContent);
        if (logger.isDebugEnabled()) {
            logger.debug(decode(460087) + noRemoved + decode(333343));
        }

        Matcher m = matchDatedPrefix(noRemoved);
        String result = noRemoved;

        if (m != null && m.find()) { // we found our own prefix
            if (logger.isDebugEnabled()) {
                logger.debug(decode(460146) + survey.getSurveyId() +
                        decode(460185));
            }
            // replaceAll resets the matcher and removes every entry for this survey, not only the
            // one find located.
            result = m.replaceAll("");
        }
        if (logger.isDebugEnabled()) {
            logger.debug(decode(460207) + result + decode(333343));
        }
        try {
            HTMLSurveyUtils.setCookieWithMaxAge(response,
                    decode(459872), result, COOKIE_AGE);
        } catch (Exception e) {
            logger.warn(decode(460258) + Utilities.getStackTraceAsString(e));
        }
    }

    @Override
    public void setResponse(Respondent respondent) {
        this.respondent = respondent;
    }

    @Override
    public void setSurvey(SurveyProxy survey) {
        this.survey = survey;
    }

    /**
     * Only the presence of the cookie matters; its value is never inspected.
     */
    private boolean hasCookie() {
        String name = decode(85185) + survey.getSurveyId();
        String cookie = Util.getCookieValue(request, name);

        return cookie != null;
    }

    private Date thresholdDate() {
        // The 1000L literal makes the product a long: 1000 * 60 * 60 * 24 * 30 is 2,592,000,000,
        // which would overflow an int (max 2,147,483,647).
        long THIRTY_DAYS = 1000L * 60 * 60 * 24 * 30;
        long now = new Date().getTime();
        long min = now - THIRTY_DAYS;

        return new Date(min);
    }

    /**
     * Normalising null to an empty string lets callers pass the result straight to a Matcher,
     * which cannot take null.
     */
    private String cookieValue() {
        String c = Util.getCookieValue(request,
                decode(459872));

        return c == null ? "" : c;
    }

    /**
     * The same format key as in isExpired, so dates written here parse back there.
     */
    private String currentDate() {
        return new SimpleDateFormat(decode(459755)).format(new Date());
    }

    private Matcher matchDatedPrefix(String content) {
        // The negative lookbehind stops an id from matching inside a longer one, so for survey 12
        // an entry starting with 112 is not taken, because the character before 12 is a digit;
        // checkMultiple reads group 1 as the date.
        String regex = "(?<!\\d)" + survey.getSurveyId() + decode(459859) + decode(459861) + decode(459870);
        Matcher m = Pattern.compile(regex).matcher(content);

        return m;
    }

    private boolean isExpired(String surveyDate, Date minAllowed) {
        SimpleDateFormat sdf = new SimpleDateFormat(decode(459755));
        Date ageDate = null;

        try {
            ageDate = sdf.parse(surveyDate);
        } catch (ParseException e) {
            logger.error(decode(459764) + survey.getSurveyId() +
                    decode(459851) + surveyDate + decode(2018) + Utilities.getStackTraceAsString(e));
        }
        // A date exactly equal to the cutoff is not expired, only strictly earlier ones.
        return ageDate.before(minAllowed);
    }

    /**
     * Keeps every entry of the combined cookie whose date is on or after the clock-based cutoff
     * and cuts out the others, leaving all text between entries in place.
     */
    private String removeExpired(String content) {
        if (content == null) {
            return "";
        }

        Matcher m = Pattern.compile(decode(459309)).matcher(content);

        // groupCount reports the capture groups of the pattern, not the number of matches, so this
        // guard depends only on the pattern and returns the content unchanged when fewer than two
        // groups exist.
        if (m.groupCount() < 2) {
            if (logger.isDebugEnabled()) {
                logger.debug(decode(459332) +
                        m.groupCount());                      // cannot calculate expire date, keep whole content
            }
            return content;
        }
        // This cutoff comes from the clock thread, not from thresholdDate, so it can differ from
        // the one checkMultiple applies.
        long nowWithOffset = Utilities.getPastTime(
                SystemClock.getCurrentTime(), 1);
        Date end = new Date(nowWithOffset);

        if (logger.isDebugEnabled()) {
            logger.debug(decode(459383) + end);
            logger.debug(decode(459437));
        }

        // Matcher.appendReplacement and appendTail write into a StringBuffer.
        StringBuffer sb = new StringBuffer();

        while (m.find()) { // group(2) is the date
            String match = m.group(0);
            String candidate = m.group(1);
            String date = m.group(2);

            if (logger.isDebugEnabled()) {
                logger.debug(decode(459540) + match);
            }
            // An entry missing its id or date part is treated as expired and removed without being
            // parsed.
            boolean skip = Utilities.isNullOrEmpty(candidate) || Utilities.isNullOrEmpty(date);
            boolean expired = skip || isExpired(date, end);

            if (logger.isDebugEnabled()) {
                logger.debug(decode(459570) + skip);
                logger.debug(decode(459611) + expired);
            }
            if (expired) {
                // Copies the text since the previous append point and drops this match; kept
                // matches are not appended here but are copied along with the next replacement or
                // the tail.
                m.appendReplacement(sb, "");
                if (logger.isDebugEnabled()) {
                    logger.debug(decode(459651));
                }
            }
        }
        // Adds everything after the last removed entry, including any kept entries there.
        m.appendTail(sb);

        String result = sb.toString();

        if (logger.isDebugEnabled()) {
            logger.debug(decode(459700) + result + decode(333343));
        }

        return result;
    }
}
