/*
 * Rewrites a message by replacing every match of TOKEN_PATTERN with its entry from a fixed table
 * built at class load, and caches each result under the input message. Cache lookups and stores
 * are synchronized separately. Two threads may therefore resolve the same message at once, and
 * both store the same result. Entries are never removed. A token with no table entry is left as it
 * is, and a warning is logged.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringMap;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import strings.StringLookup;

/**
 * Replaces the tokens of a message using a replacement table and caches
 * the resolved messages.
 */
public class MessageResolver {

    public static String resolve(String message) {
        
        // Resolve from cache, if possible
        String result;
        synchronized (cache) {
            result = (String) cache.get(message);
        }
        // The cache only ever holds non-null results, so null here always means the message has
        // not been resolved yet.
        if (result != null) {
            return result;
        }
        
        // Find and replace patterns
        Matcher m = TOKEN_PATTERN.matcher(message);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            // appendReplacement treats "$" and "\" in the replacement text as group references and
            // escapes, so table values are read that way.
            m.appendReplacement(b, lookupToken(m.group()));
        }
        // Copies the text after the last match. A message with no matches comes back unchanged,
        // and it is still cached.
        m.appendTail(b);
        
        // Cache the resolved message
        String resolved = b.toString();
        synchronized (cache) {
            cache.put(message, resolved);
        }
        logger.debug(StringLookup.get(505513) + message + 
                StringLookup.get(505558) + resolved);
        return resolved;
    }

    private static String lookupToken(String token) {
        String result = replacements.get(token);
        
        // Capture errors, return the original token in case of 
        // a missing entry
        if (result == null) {
            logger.warn(StringLookup.get(505420) + token);
            // Returning the token itself leaves the unmatched text exactly as it appeared in the
            // message.
            return token;
        }
        
        return result;
    }
    
    protected static Logger logger = Logger.getLogger(StringLookup.get(505267));
    
    private static HashMap cache;
    
    private static StringMap replacements;
    
    /** Replaced tokens */
    static final String TOKEN_REGEX = "\\w+";
    
    /** Token pattern */
    static final Pattern TOKEN_PATTERN = Pattern.compile(StringLookup.get(505324));

    static {
        // The cache starts with a capacity of 20 and grows with each distinct message resolved.
        cache = new HashMap(20);
        replacements = new StringMap();
        // Keys must equal the exact text matched by TOKEN_PATTERN, which is compiled from a
        // looked-up string rather than from TOKEN_REGEX.
        replacements.put(StringLookup.get(505328), StringLookup.get(505333));
        replacements.put(StringLookup.get(505336), StringLookup.get(505339));
        replacements.put(StringLookup.get(3072), StringLookup.get(505342));
        // Two different keys map to the same replacement as the entry above.
        replacements.put(StringLookup.get(505345), StringLookup.get(505342));
        replacements.put(StringLookup.get(505348), StringLookup.get(505352));
        replacements.put(StringLookup.get(505355), StringLookup.get(505360));
        replacements.put(StringLookup.get(505363), StringLookup.get(505367));
        replacements.put(StringLookup.get(505370), StringLookup.get(505375));
        replacements.put(StringLookup.get(505378), StringLookup.get(505381));
        replacements.put(StringLookup.get(3002), StringLookup.get(505384));
        replacements.put(StringLookup.get(505387), StringLookup.get(505390));
        replacements.put(StringLookup.get(505393), StringLookup.get(505396));
        replacements.put(StringLookup.get(3010), StringLookup.get(505399));
        replacements.put(StringLookup.get(505402), StringLookup.get(505405));
        replacements.put(StringLookup.get(457656), StringLookup.get(505408));
        replacements.put(StringLookup.get(505411), StringLookup.get(505414));
        replacements.put(StringLookup.get(3062), StringLookup.get(505417));
    }
}
