/*
 * Converts a Java date pattern such as "dd/MM/yyyy" into a percent-style calendar format such as
 * "%d/%m/%Y". toCalendarFormat replaces each run of word characters with its entry in formatMap
 * and keeps separators as they are. Results are cached in convertedFormats, which both reads and
 * writes lock.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.Logger;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarDateConverter {

    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.CalendarDateConverter");

    public static String toCalendarFormat (String dateFormat) {
        String calFormat;
        // The lock covers only the lookup and the store, not the conversion, so two threads can
        // convert the same pattern at once; both store the same string, so this does no harm.
        synchronized (convertedFormats) {
            calFormat = (String) convertedFormats.get (dateFormat);
        }
        if (calFormat != null) return calFormat;
        Matcher matcher = WORD_PATTERN.matcher (dateFormat);
        StringBuffer result = new StringBuffer ();
        String calPattern;
        CharSequence word;
        // Each \w+ run is looked up whole. "yyyy-MM-dd HH:mm" gives yyyy, MM, dd, HH and mm, which
        // become "%Y-%m-%d %H:%M". A run with no separators, such as "ddMMyyyy", is a single
        // unknown word and stays as it is.
        while (matcher.find()) {
            word = matcher.group();
            calPattern = lookupCalendarPattern (word.toString());
            matcher.appendReplacement (result, calPattern);
        }
        matcher.appendTail (result);
        calFormat = result.toString ();
        synchronized (convertedFormats) {
            convertedFormats.put (dateFormat, calFormat);
        }
        log.debug ("CalendarDateConverter: confirm java pattern " + dateFormat + " to calendar format " + calFormat);
        return calFormat;
    }

    private static String lookupCalendarPattern (String javaPattern) {
        String calPattern = formatMap.get (javaPattern);
        if (calPattern == null) {
            log.warn ("CalendarDateConverter: unsupported date format, calendar pattern not found for java pattern " + javaPattern);
            // An unknown word is logged and returned as written, so the output keeps that text.
            return javaPattern;
        }
        return calPattern;
    }

    private static HashMap convertedFormats = new HashMap (20);

    private static CloneableStringMap formatMap = new CloneableStringMap ();
    static {
        formatMap.put ("yyyy", "%Y");
        formatMap.put ("yy", "%y");
        formatMap.put ("M", "%m");
        formatMap.put ("MM", "%m");
        formatMap.put ("MMM", "%b");
        formatMap.put ("MMMM", "%B");
        formatMap.put ("EEE", "%a");
        formatMap.put ("EEEE", "%A");
        formatMap.put ("dd", "%d");
        formatMap.put ("d", "%e");
        formatMap.put ("HH", "%H");
        formatMap.put ("hh", "%I");
        formatMap.put ("h", "%l");
        formatMap.put ("mm", "%M");
        formatMap.put ("a", "%p");
        formatMap.put ("ss", "%S");
        formatMap.put ("H", "%k");
    }

    static final String WORD_PATTERN_TEXT = "\\w+";
    static final Pattern WORD_PATTERN = Pattern.compile (WORD_PATTERN_TEXT);

}
