/*
 * Replaces tokens in a piece of text with fixed values from a static map, using a regular
 * expression to find the candidates. The map is built once in the static block. translate walks
 * each match, puts in its mapped value or keeps the match unchanged with a warning, and stores the
 * result in a shared cache keyed by the input text. A later call with the same text returns the
 * cached string without running the pattern again.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.Logger;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * When dealing with text e.g. a survey question or question answer
 * we may want the ability to present tokens that have been set.  This can be
 * useful in the case of piping for example.
 */
public class TokenTranslator {

   private final static Logger log = Logger.getLogger(Strings.StringTable.get(251522));

   /**
    * Only touched inside synchronized blocks in translate, and entries are only ever added, never
    * removed.
    */
   private static HashMap cache = new HashMap(20);
   
   /**
    * Filled once in the static initializer and only read after that; two of the keys map to the
    * same value string.
    */
   private static CloneableStringMap tokens = new CloneableStringMap();

   static {
      tokens.put(Strings.StringTable.get(439144), Strings.StringTable.get(439149));
	  tokens.put(Strings.StringTable.get(439152), Strings.StringTable.get(439155));
	  tokens.put(Strings.StringTable.get(156448), Strings.StringTable.get(439158));
	  tokens.put(Strings.StringTable.get(439161), Strings.StringTable.get(439158));
	  tokens.put(Strings.StringTable.get(439164), Strings.StringTable.get(439168));
	  tokens.put(Strings.StringTable.get(439171), Strings.StringTable.get(439176));
	  tokens.put(Strings.StringTable.get(439179), Strings.StringTable.get(439183));
	  tokens.put(Strings.StringTable.get(439186), Strings.StringTable.get(439191));
	  tokens.put(Strings.StringTable.get(439194), Strings.StringTable.get(439197));
	  tokens.put(Strings.StringTable.get(156494), Strings.StringTable.get(439200));
	  tokens.put(Strings.StringTable.get(439203), Strings.StringTable.get(439206));
	  tokens.put(Strings.StringTable.get(439209), Strings.StringTable.get(439212));
	  tokens.put(Strings.StringTable.get(156502), Strings.StringTable.get(439215));
	  tokens.put(Strings.StringTable.get(439218), Strings.StringTable.get(439221));
	  tokens.put(Strings.StringTable.get(156488), Strings.StringTable.get(439224));
	  tokens.put(Strings.StringTable.get(439227), Strings.StringTable.get(439230));
	  tokens.put(Strings.StringTable.get(156440), Strings.StringTable.get(439233));
   }

   static final String wordPattern = "\\w+";  
   /**
    * Compiled once when the class loads and shared by all calls, while each call makes its own
    * Matcher.
    */
   static final Pattern pattern = Pattern.compile(Strings.StringTable.get(439140));
	 
   /**
    * Replace all known tokens in given string with the values currently set.
    */
   public static String translate(String text) {
	  String result = null;
	  // First check the cache
	  synchronized (cache) {
		 // The lookup and the later put take the lock separately, so two threads may both
		 // translate the same text; because the map is fixed, both store the same result.
		 result = (String)cache.get(text);
	  }
	  if ( null  != result ) {
		 return result;
	  }
	  // Perform a more expensive regular expression search 
	  Matcher m = pattern.matcher(text);
	  StringBuffer sb = new StringBuffer();
	  // appendReplacement copies the text before each match and then the replacement, and
	  // appendTail adds whatever follows the last match, so text outside tokens passes through
	  // unchanged.
	  while ( m.find()) {
		 m.appendReplacement(sb, translateToken(m.group()));
	  }
	  m.appendTail(sb);
	  String finalText = sb.toString();
	  synchronized (cache) {
		 cache.put(text, finalText);
	  }
	  log.debug(Strings.StringTable.get(439329) + text + Strings.StringTable.get(439374) + finalText);
	  return finalText;
   }
   
   private static String translateToken(String token) {
      String result = tokens.get(token);
      if (result == null) {
         log.warn(Strings.StringTable.get(439236) + token);
         // An unknown token is returned as found, so it stays in the output unchanged and the
         // warning logs it.
         return token;
      } 
	  else {
         return result;
      }
   }
}
