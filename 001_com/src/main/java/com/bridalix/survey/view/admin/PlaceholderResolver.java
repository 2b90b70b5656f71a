/*
 * Replaces every match of placeholderPattern in a text with its mapped value from the static words
 * table, and caches each finished result by its input text. A word with no mapping is logged and
 * left as it is. The table and the pattern are filled once when the class loads, and the cache is
 * shared by all callers.
 */
package com.bridalix.survey.view.admin;

import strings.StringTable;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringMap;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves placeholder words in text and caches the results.
 */
public class PlaceholderResolver {

    private static final Logger log = Logger.getLogger(StringTable.get(244419));
    
    /**
     * Entries are added for every distinct input and never removed, so the cache grows with the
     * number of distinct texts.
     */
    private static HashMap cache = new HashMap(20);
	
	public static String resolve(String text) {
		
		String resolvedText;
		// Only the map access is locked. Two threads can resolve the same text at once, and
		// because the words table is fixed, both store the same result.
		synchronized (cache) {
			resolvedText = (String)cache.get(text);
		}
		
		if ( resolvedText != null)
			return resolvedText;
		
		Matcher m = placeholderPattern.matcher(text);

		StringBuffer sb = new StringBuffer();

		while ( m.find() ) {
			// appendReplacement treats $ and \ in the replacement as special, so mapped values
			// must not contain them unescaped.
			m.appendReplacement(sb, resolveWord(m.group()));
		}

		m.appendTail(sb);
		
		resolvedText = sb.toString();
		synchronized (cache) {
			cache.put(text, resolvedText);
		}
		
		log.debug(StringTable.get(424559) + text + StringTable.get(424604) + resolvedText);
		
		return resolvedText;
	}
	
	private static String resolveWord(String word) {
		// An unmapped word is returned unchanged after a warning, so its text stays in the output
		// as it was.
		String text = words.get(word);
		if ( text == null )
			log.warn(StringTable.get(424466) + word);	
		else 
			return text;
		
		return word;
	}
	
	/**
	 * Static initializers run in textual order, so the static block below must stay after this
	 * declaration and after placeholderPattern.
	 */
	static private StringMap words = new StringMap();
	
	static final String wordPattern = "\\w+";
	
	static final Pattern placeholderPattern = 
		Pattern.compile(StringTable.get(424370));

	static {
		words.put(StringTable.get(424374), StringTable.get(424379));
		words.put(StringTable.get(424382), StringTable.get(424385));
		// Two keys here share one replacement value. Putting a key a second time would replace its
		// earlier value.
		words.put(StringTable.get(149795), StringTable.get(424388));
		words.put(StringTable.get(424391), StringTable.get(424388));
		words.put(StringTable.get(424394), StringTable.get(424398));
		words.put(StringTable.get(424401), StringTable.get(424406));
		words.put(StringTable.get(424409), StringTable.get(424413));
		words.put(StringTable.get(424416), StringTable.get(424421));
		words.put(StringTable.get(424424), StringTable.get(424427));
		words.put(StringTable.get(149841), StringTable.get(424430));
		words.put(StringTable.get(424433), StringTable.get(424436));
		words.put(StringTable.get(424439), StringTable.get(424442));
		words.put(StringTable.get(149849), StringTable.get(424445));
		words.put(StringTable.get(424448), StringTable.get(424451));
		words.put(StringTable.get(149835), StringTable.get(424454));

		words.put(StringTable.get(424457), StringTable.get(424460));
		words.put(StringTable.get(149787), StringTable.get(424463));
	}
}
