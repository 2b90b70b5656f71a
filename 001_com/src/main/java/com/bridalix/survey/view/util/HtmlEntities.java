/*
 * Converts text to and from character references using one table of string-to-code rows, and
 * offers paired string replacement helpers that draw on the same string source. The table is
 * copied into two Hashtables, one keyed by code for escapeEntities and one keyed by string for
 * decodeEntities. populateTables fills both maps, and it runs from the constructor or on the first
 * escape or decode call that finds the code map empty. The marker and bracket helpers are regex
 * replacements that come in pairs, one direction and its counterpart. unescapeMarkup chains
 * decoding with all of the counterpart helpers.
 */
package com.bridalix.survey.view.util;

import java.util.Hashtable;

import strings.Strings;

/**
 * Table of character entity references, with helper methods to escape and unescape them in strings.
 */
public class HtmlEntities {

	/**
	 * Each row holds a reference string in column 0 and an Integer character code in column 1.
	 * populateTables, escapeEntities and decodeEntities depend on that order and on those types,
	 * since they cast map values to String and Integer. The strings come from Strings.get and are
	 * resolved when the class initializes.
	 */
	private static final Object entityTable[][] = {
		{new String(Strings.get(387002)), new Integer(193)},
		{new String(Strings.get(387011)), new Integer(225)},
		{new String(Strings.get(387020)), new Integer(194)},
		{new String(Strings.get(387028)), new Integer(226)},
		{new String(Strings.get(387036)), new Integer(180)},
		{new String(Strings.get(387044)), new Integer(198)},
		{new String(Strings.get(387052)), new Integer(230)},
		{new String(Strings.get(387060)), new Integer(192)},
		{new String(Strings.get(387069)), new Integer(224)},
		{new String(Strings.get(387078)), new Integer(8501)},
		{new String(Strings.get(387088)), new Integer(913)},
		{new String(Strings.get(387096)), new Integer(945)},
		{new String(Strings.get(317208)), new Integer(38)},
		{new String(Strings.get(387104)), new Integer(8743)},
		{new String(Strings.get(387110)), new Integer(8736)},
		{new String(Strings.get(387116)), new Integer(197)},
		{new String(Strings.get(387124)), new Integer(229)},
		{new String(Strings.get(387132)), new Integer(8776)},
		{new String(Strings.get(387140)), new Integer(195)},
		{new String(Strings.get(387149)), new Integer(227)},
		{new String(Strings.get(387158)), new Integer(196)},
		{new String(Strings.get(387165)), new Integer(228)},
		{new String(Strings.get(387172)), new Integer(8222)},
		{new String(Strings.get(387180)), new Integer(914)},
		{new String(Strings.get(387187)), new Integer(946)},
		{new String(Strings.get(387194)), new Integer(166)},
		{new String(Strings.get(387203)), new Integer(8226)},
		{new String(Strings.get(387210)), new Integer(8745)},
		{new String(Strings.get(387216)), new Integer(199)},
		{new String(Strings.get(387225)), new Integer(231)},
		{new String(Strings.get(387234)), new Integer(184)},
		{new String(Strings.get(387242)), new Integer(162)},
		{new String(Strings.get(387249)), new Integer(935)},
		{new String(Strings.get(387255)), new Integer(967)},
		{new String(Strings.get(387261)), new Integer(710)},
		{new String(Strings.get(387268)), new Integer(9827)},
		{new String(Strings.get(387276)), new Integer(8773)},
		{new String(Strings.get(387283)), new Integer(169)},
		{new String(Strings.get(387290)), new Integer(8629)},
		{new String(Strings.get(387298)), new Integer(8746)},
		{new String(Strings.get(387304)), new Integer(164)},
		{new String(Strings.get(387313)), new Integer(8224)},
		{new String(Strings.get(387322)), new Integer(8225)},
		{new String(Strings.get(387331)), new Integer(8595)},
		{new String(Strings.get(387338)), new Integer(8659)},
		{new String(Strings.get(387345)), new Integer(176)},
		{new String(Strings.get(387351)), new Integer(916)},
		{new String(Strings.get(387359)), new Integer(948)},
		{new String(Strings.get(387367)), new Integer(9830)},
		{new String(Strings.get(387375)), new Integer(247)},
		{new String(Strings.get(387384)), new Integer(201)},
		{new String(Strings.get(387393)), new Integer(233)},
		{new String(Strings.get(387402)), new Integer(202)},
		{new String(Strings.get(387410)), new Integer(234)},
		{new String(Strings.get(387418)), new Integer(200)},
		{new String(Strings.get(387427)), new Integer(232)},
		{new String(Strings.get(387436)), new Integer(8709)},
		{new String(Strings.get(387444)), new Integer(8195)},
		{new String(Strings.get(387451)), new Integer(8194)},
		{new String(Strings.get(387458)), new Integer(917)},
		{new String(Strings.get(387468)), new Integer(949)},
		{new String(Strings.get(387478)), new Integer(8801)}, 
		{new String(Strings.get(387486)), new Integer(919)},
		{new String(Strings.get(387492)), new Integer(951)},
		{new String(Strings.get(387498)), new Integer(208)},
		{new String(Strings.get(387504)), new Integer(240)},
		{new String(Strings.get(387510)), new Integer(203)},
		{new String(Strings.get(387517)), new Integer(235)},
		{new String(Strings.get(387524)), new Integer(8364)},
		{new String(Strings.get(387531)), new Integer(8707)},
		{new String(Strings.get(387539)), new Integer(402)},
		{new String(Strings.get(387546)), new Integer(8704)},
		{new String(Strings.get(387555)), new Integer(189)},
		{new String(Strings.get(387564)), new Integer(188)},
		{new String(Strings.get(387573)), new Integer(190)},
		{new String(Strings.get(387582)), new Integer(8260)},
		{new String(Strings.get(387590)), new Integer(915)},
		{new String(Strings.get(387598)), new Integer(947)},
		{new String(Strings.get(387606)), new Integer(8805)},
		{new String(Strings.get(387611)), new Integer(8596)},
		{new String(Strings.get(387618)), new Integer(8660)},
		{new String(Strings.get(387625)), new Integer(9829)},
		{new String(Strings.get(387634)), new Integer(8230)},
		{new String(Strings.get(387643)), new Integer(205)},
		{new String(Strings.get(387652)), new Integer(237)},
		{new String(Strings.get(387661)), new Integer(206)},
		{new String(Strings.get(387669)), new Integer(238)},
		{new String(Strings.get(387677)), new Integer(161)},
		{new String(Strings.get(387685)), new Integer(204)},
		{new String(Strings.get(387694)), new Integer(236)},
		{new String(Strings.get(387703)), new Integer(8465)},
		{new String(Strings.get(387711)), new Integer(8734)},
		{new String(Strings.get(387719)), new Integer(8747)},
		{new String(Strings.get(387725)), new Integer(921)},
		{new String(Strings.get(387732)), new Integer(953)},
		{new String(Strings.get(387739)), new Integer(191)},
		{new String(Strings.get(387748)), new Integer(8712)},
		{new String(Strings.get(387755)), new Integer(207)},
		{new String(Strings.get(387762)), new Integer(239)},
		{new String(Strings.get(387769)), new Integer(922)},
		{new String(Strings.get(387777)), new Integer(954)},
		{new String(Strings.get(387785)), new Integer(923)},
		{new String(Strings.get(387794)), new Integer(955)},
		{new String(Strings.get(387803)), new Integer(9001)},
		{new String(Strings.get(387810)), new Integer(171)},
		{new String(Strings.get(387818)), new Integer(8592)},
		{new String(Strings.get(387825)), new Integer(8656)},
		{new String(Strings.get(387832)), new Integer(8968)},
		{new String(Strings.get(387840)), new Integer(8220)},
		{new String(Strings.get(387848)), new Integer(8804)},
		{new String(Strings.get(387853)), new Integer(8970)},
		{new String(Strings.get(387862)), new Integer(8727)},
		{new String(Strings.get(387871)), new Integer(9674)},
		{new String(Strings.get(387877)), new Integer(8206)},
		{new String(Strings.get(387883)), new Integer(8249)},
		{new String(Strings.get(387892)), new Integer(8216)},
		{new String(Strings.get(387900)), new Integer(175)},
		{new String(Strings.get(387907)), new Integer(8212)},
		{new String(Strings.get(387915)), new Integer(181)},
		{new String(Strings.get(387923)), new Integer(183)},
		{new String(Strings.get(387932)), new Integer(8722)},
		{new String(Strings.get(387940)), new Integer(924)},
		{new String(Strings.get(387945)), new Integer(956)},
		{new String(Strings.get(387950)), new Integer(8711)},
		{new String(Strings.get(2917)), new Integer(160)},
		{new String(Strings.get(387958)), new Integer(8211)},
		{new String(Strings.get(387966)), new Integer(8800)},
		{new String(Strings.get(387971)), new Integer(8715)},
		{new String(Strings.get(387976)), new Integer(172)},
		{new String(Strings.get(387982)), new Integer(8713)},
		{new String(Strings.get(387990)), new Integer(8836)},
		{new String(Strings.get(387997)), new Integer(209)},
		{new String(Strings.get(388006)), new Integer(241)},
		{new String(Strings.get(388015)), new Integer(925)},
		{new String(Strings.get(388020)), new Integer(957)},
		{new String(Strings.get(388025)), new Integer(211)},
		{new String(Strings.get(388034)), new Integer(243)},
		{new String(Strings.get(388043)), new Integer(212)},
		{new String(Strings.get(388051)), new Integer(244)},
		{new String(Strings.get(388059)), new Integer(338)},
		{new String(Strings.get(388067)), new Integer(339)},
		{new String(Strings.get(388075)), new Integer(210)},
		{new String(Strings.get(388084)), new Integer(242)},
		{new String(Strings.get(388093)), new Integer(8254)},
		{new String(Strings.get(388101)), new Integer(937)},
		{new String(Strings.get(388109)), new Integer(969)},
		{new String(Strings.get(388117)), new Integer(927)},
		{new String(Strings.get(388127)), new Integer(959)},
		{new String(Strings.get(388137)), new Integer(8853)},
		{new String(Strings.get(388145)), new Integer(8744)},
		{new String(Strings.get(388150)), new Integer(170)},
		{new String(Strings.get(388157)), new Integer(186)},
		{new String(Strings.get(388164)), new Integer(216)},
		{new String(Strings.get(388173)), new Integer(248)},
		{new String(Strings.get(388182)), new Integer(213)},
		{new String(Strings.get(388191)), new Integer(245)},
		{new String(Strings.get(388200)), new Integer(8855)},
		{new String(Strings.get(388209)), new Integer(214)},
		{new String(Strings.get(388216)), new Integer(246)},
		{new String(Strings.get(388223)), new Integer(182)},
		{new String(Strings.get(388230)), new Integer(8706)},
		{new String(Strings.get(388237)), new Integer(8240)},
		{new String(Strings.get(388246)), new Integer(8869)},
		{new String(Strings.get(388253)), new Integer(934)},
		{new String(Strings.get(388259)), new Integer(966)},
		{new String(Strings.get(388265)), new Integer(928)},
		{new String(Strings.get(388270)), new Integer(960)},
		{new String(Strings.get(388275)), new Integer(982)},
		{new String(Strings.get(388281)), new Integer(177)},
		{new String(Strings.get(388290)), new Integer(163)},
		{new String(Strings.get(388298)), new Integer(8242)},
		{new String(Strings.get(388306)), new Integer(8243)},
		{new String(Strings.get(388314)), new Integer(8719)},
		{new String(Strings.get(388321)), new Integer(8733)},
		{new String(Strings.get(388328)), new Integer(936)},
		{new String(Strings.get(388334)), new Integer(968)},
		{new String(Strings.get(388340)), new Integer(8730)},
		{new String(Strings.get(388348)), new Integer(9002)},
		{new String(Strings.get(388355)), new Integer(187)},
		{new String(Strings.get(388363)), new Integer(8594)},
		{new String(Strings.get(388370)), new Integer(8658)},
		{new String(Strings.get(388377)), new Integer(8969)},
		{new String(Strings.get(388385)), new Integer(8221)},
		{new String(Strings.get(388393)), new Integer(8476)},
		{new String(Strings.get(388400)), new Integer(174)},
		{new String(Strings.get(388406)), new Integer(8971)},
		{new String(Strings.get(388415)), new Integer(929)},
		{new String(Strings.get(388421)), new Integer(961)},
		{new String(Strings.get(388427)), new Integer(8207)},
		{new String(Strings.get(388433)), new Integer(8250)},
		{new String(Strings.get(388442)), new Integer(8217)},
		{new String(Strings.get(388450)), new Integer(8218)},
		{new String(Strings.get(388458)), new Integer(352)},
		{new String(Strings.get(388467)), new Integer(353)},
		{new String(Strings.get(388476)), new Integer(8901)},
		{new String(Strings.get(388483)), new Integer(167)},
		{new String(Strings.get(388490)), new Integer(173)},
		{new String(Strings.get(388496)), new Integer(931)},
		{new String(Strings.get(388504)), new Integer(963)},
		{new String(Strings.get(388512)), new Integer(962)},
		{new String(Strings.get(388521)), new Integer(8764)},
		{new String(Strings.get(388527)), new Integer(9824)},
		{new String(Strings.get(388536)), new Integer(8834)},
		{new String(Strings.get(388542)), new Integer(8838)},
		{new String(Strings.get(388549)), new Integer(8721)},
		{new String(Strings.get(388555)), new Integer(185)},
		{new String(Strings.get(388562)), new Integer(178)},
		{new String(Strings.get(388569)), new Integer(179)},
		{new String(Strings.get(388576)), new Integer(8835)},
		{new String(Strings.get(388582)), new Integer(8839)},
		{new String(Strings.get(388589)), new Integer(223)},
		{new String(Strings.get(388597)), new Integer(932)},
		{new String(Strings.get(388603)), new Integer(964)},
		{new String(Strings.get(388609)), new Integer(8756)},
		{new String(Strings.get(388618)), new Integer(920)},
		{new String(Strings.get(388626)), new Integer(952)},
		{new String(Strings.get(388634)), new Integer(977)},
		{new String(Strings.get(388645)), new Integer(8201)},
		{new String(Strings.get(388654)), new Integer(222)},
		{new String(Strings.get(388662)), new Integer(254)},
		{new String(Strings.get(388670)), new Integer(732)},
		{new String(Strings.get(388678)), new Integer(215)},
		{new String(Strings.get(388686)), new Integer(8482)},
		{new String(Strings.get(388694)), new Integer(218)},
		{new String(Strings.get(388703)), new Integer(250)},
		{new String(Strings.get(388712)), new Integer(8593)},
		{new String(Strings.get(388719)), new Integer(8657)},
		{new String(Strings.get(388726)), new Integer(219)},
		{new String(Strings.get(388734)), new Integer(251)},
		{new String(Strings.get(388742)), new Integer(217)},
		{new String(Strings.get(388751)), new Integer(249)},
		{new String(Strings.get(388760)), new Integer(168)},
		{new String(Strings.get(388766)), new Integer(978)},
		{new String(Strings.get(388774)), new Integer(933)},
		{new String(Strings.get(388784)), new Integer(965)},
		{new String(Strings.get(388794)), new Integer(220)},
		{new String(Strings.get(388801)), new Integer(252)},
		{new String(Strings.get(388808)), new Integer(8472)},
		{new String(Strings.get(388817)), new Integer(926)},
		{new String(Strings.get(388822)), new Integer(958)},
		{new String(Strings.get(388827)), new Integer(221)},
		{new String(Strings.get(388836)), new Integer(253)},
		{new String(Strings.get(388845)), new Integer(165)},
		{new String(Strings.get(388851)), new Integer(255)},
		{new String(Strings.get(388858)), new Integer(376)},
		{new String(Strings.get(388865)), new Integer(918)},
		{new String(Strings.get(388872)), new Integer(950)},
		{new String(Strings.get(388879)), new Integer(8205)},
		{new String(Strings.get(388885)), new Integer(8204)}
	};
	
	/**
	 * These two maps are the reverse of each other and are built from entityTable. entityByCode
	 * maps an Integer code to its string, and codeByEntity maps a string to its Integer code. Both
	 * stay empty until populateTables runs.
	 */
	private static final Hashtable entityByCode = new Hashtable();
	private static final Hashtable codeByEntity = new Hashtable();
	
	/**
	 * Creates a new instance and initializes entity tables. 
	 */
	public HtmlEntities() {
		// Fills the shared static maps. The static methods fill them on their own when the code
		// map is empty, so creating an instance is not required before calling them.
		populateTables();
	}
	
	/**
	 * Copies every row into both maps. Running it again puts the same pairs back, so repeated
	 * calls leave the maps unchanged. If two rows shared a code, the later row's string would win
	 * in entityByCode, and likewise for shared strings in codeByEntity.
	 */
	private static void populateTables() {
		for (int i = 0; i < entityTable.length; i++) {
			entityByCode.put(entityTable[i][1], entityTable[i][0]);
			codeByEntity.put(entityTable[i][0], entityTable[i][1]);
		}
	}
	
	/**
	 * Returns the list of all known entities.
	 * @return a two-dimensional array where {@code entry[i][0]} contains the entity as a string
	 * and {@code entry[i][1]} its character code
	 */
	public static Object[][] entries() {
		// Returns the array that populateTables reads, not a copy, so a change made through it
		// alters what any later fill of the maps stores.
		return entityTable;
	}
	
	/**
	 * Escapes a String into entities. Characters with a table entry are replaced by their entity;
	 * other characters above 0x80 are written as their numeric code between two fixed strings.
	 * @param text a string
	 * @return a string with entities escaped, or an empty string for null input
	 */
	public static String escapeEntities(String text) {
		
		// Null gives an empty string here, while unescapeMarkup gives null for null.
		if (text == null) {
			return "";
		}
		
		// Only the code map is tested because populateTables fills both maps in the same loop.
		if (entityByCode.isEmpty()) {
			populateTables();
		}
			        
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// The char is boxed as an Integer so it can equal the Integer keys taken from the
			// table. The table lookup comes before the range test, so a character with a row is
			// replaced even when its code is below 0x80, as with the row for code 38.
			String entity = (String) entityByCode.get(new Integer(c));
			if (entity == null) {
				// A character above 0x80 with no row gets a numeric form. For example, code 0x81
				// (129) has no row, so it becomes the first fixed string, then 129, then the
				// second fixed string. Each char of a surrogate pair is handled on its own, so a
				// character outside the 16-bit range yields two numeric forms.
				if (c > 0x80) {
					buffer.append(Strings.get(388935) + (int) c + Strings.get(92835));
				}
				else {
					// Characters without a row whose code is 0x80 or below, including 0x80 itself,
					// are copied literally.
					buffer.append(c);
				}
			}
			else {
				buffer.append(entity);
			}
		}
		
			        
		return buffer.toString();
	}
	
	 	
	/**
	 * Transforms a string containing entity references to normal text.
	 * Returns a string with all recognized character references resolved.
	 * Handles both named and numeric (decimal or hexadecimal) references.
	 * A reference starts with '&' and must end with a semicolon at most
	 * seven characters later; anything else is copied unchanged.
	 * 
	 * @param text a string containing entity references
	 * @return a string with recognized references resolved to literal characters.
	 */
	public static String decodeEntities(String text) {
		
		// decodeEntities reads codeByEntity, but testing entityByCode is enough because both maps
		// are filled in the same loop.
		if (entityByCode.isEmpty()) {
			populateTables();
		}
		
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') {
				// The search starts at i + 1, so a reference always ends at the first ';' after
				// this '&'.
				int semicolon = text.indexOf(';', i + 1);
				// With "&#x41;" at i=0, semicolon is 5 and 5-0=5, so the reference is kept. If the
				// semicolon is eight or more characters after the '&', only the '&' is copied and
				// scanning resumes at the next character.
				if (semicolon == -1 || semicolon - i > 7) {
					buffer.append(c);
				}
				else {
					// The substring includes both the '&' and the ';', so given the distance check
					// above it is at most eight characters long.
					String entity = text.substring(i, semicolon + 1);
					// A space right after the '&' means no reference. Only the '&' is copied and
					// scanning resumes at the next character, so "& x;" comes out unchanged.
					if (entity.charAt(1) ==  ' ') {
						buffer.append(c);
					}
					else {
						Integer code;
						// Numeric references start with '#'. Empty or malformed digits throw
						// NumberFormatException and leave code null. For example, in "&#;" the
						// call substring(2, 2) is empty, so the text is copied unchanged.
						if (entity.charAt(1) == '#') {
							// Only a lowercase 'x' selects hexadecimal. For "&#x41;", substring(3,
							// 5) is "41", which parses to 65.
							try {
								// charAt(2) is always in range here: with '#' at index 1, the
								// semicolon sits at index 2 or later.
								if (entity.charAt(2) == 'x') {
									code = new Integer(Integer.parseInt(entity.substring(3, entity.length() - 1), 16));
								}
								else {
									// For "&#65;", substring(2, 4) is "65".
									code = new Integer(entity.substring(2, entity.length() - 1));
								}
							}
							catch (NumberFormatException e) {
								code = null;
							}
						}
						else {
							// The key is the whole substring from '&' through ';'. A table string
							// matches only when it is stored in exactly that form, and the match
							// is case-sensitive.
							code = (Integer) codeByEntity.get(entity);
						}
						// An unresolved reference is copied unchanged, including any '&' inside
						// it. For "&a&b;" the semicolon is at 4; if "&a&b;" has no row, the whole
						// run is appended and the inner '&' is never examined.
						if (code == null) {
							buffer.append(entity);
						}
						else {
							buffer.append((char)code.intValue());
						}
						// Moves i onto the semicolon so the loop's i++ resumes right after the
						// reference, for resolved and unresolved references alike.
						i = semicolon;
					}
				}
			}
			else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Replaces four patterns with one common replacement.
	 */
	public static String normalizeMarkers(String s) {
		// replaceAll treats each first argument as a regular expression and the second as a
		// replacement pattern, in which '$' and '\' are special. The common replacement is the
		// same string that entityTable holds for code 8217. The four passes run in order, so each
		// later pattern sees the output of the earlier ones.
		return s.replaceAll(Strings.get(388910), Strings.get(388442))
				.replaceAll(Strings.get(388914), Strings.get(388442))
				.replaceAll(Strings.get(388921), Strings.get(388442))
				.replaceAll(Strings.get(388928), Strings.get(388442));
	}

	/**
	 * Replaces the common replacement of {@link #normalizeMarkers(String)} with another string.
	 */
	public static String restoreMarkers(String s) {
		// Every occurrence of the common replacement is rewritten, including any that were in the
		// input before normalizeMarkers ran. Because of this, the two calls together can change
		// text that neither pattern matched.
		return s.replaceAll(Strings.get(388442), Strings.get(333370));
	}
	
	/**
	 * Replaces three patterns with one common replacement.
	 */
	public static String collapseMarkers(String s) {
		// The three passes run in sequence onto one replacement and follow the same regex rules as
		// normalizeMarkers.
		return s.replaceAll(Strings.get(388892), Strings.get(317214))
				.replaceAll(Strings.get(388896), Strings.get(317214))
				.replaceAll(Strings.get(388903), Strings.get(317214));
	}
	
	/**
	 * Replaces the common replacement of {@link #collapseMarkers(String)} with another string.
	 */
	public static String expandMarkers(String s) {
		// As with restoreMarkers, every occurrence of the common replacement is rewritten,
		// wherever it came from.
		return s.replaceAll(Strings.get(317214), Strings.get(333343));
	}
	
	/**
	 * Applies {@link #collapseMarkers(String)}, then {@link #normalizeMarkers(String)}.
	 */
	public static String cleanMarkers(String s) {
		// collapseMarkers runs first, so the normalizeMarkers patterns also see any text that
		// collapsing produced.
		return normalizeMarkers(collapseMarkers(s));
	}	
	
	/**
	 * Applies {@link #expandMarkers(String)}, then {@link #restoreMarkers(String)}.
	 */
	public static String restoreAll(String s) {
		// The order here is the reverse of cleanMarkers: expanding comes first, then restoring.
		return restoreMarkers(expandMarkers(s));
	}

	
	/**
	 * Replaces two patterns with their encoded forms.
	 */
	public static String encodeBrackets(String s) {
		// The second pass runs on the output of the first, so text produced by the first
		// replacement can be matched by the second pattern.
		return s.replaceAll(Strings.get(3209), Strings.get(317198))
				.replaceAll(Strings.get(3211), Strings.get(317203));
	}
	
	/**
	 * Applies the replacements of {@link #encodeBrackets(String)} in the opposite direction.
	 */
	public static String decodeBrackets(String s) {
		// Encoded forms that were already in the input are also turned into the plain patterns. As
		// a result, decodeBrackets(encodeBrackets(s)) can differ from s.
		return s.replaceAll(Strings.get(317198), Strings.get(3209))
				.replaceAll(Strings.get(317203), Strings.get(3211));
	}
	
	/**
	 * Replaces the marker pattern with the same string that the entity table holds for code 38.
	 */
	public static String encodeMarker(String s) {
		return s.replaceAll(Strings.get(3692), Strings.get(317208));
	}
	
	/**
	 * Applies the replacement of {@link #encodeMarker(String)} in the opposite direction.
	 */ 
	public static String decodeMarker(String s) {
		// Every occurrence of the encoded string is decoded, including any that were in the input
		// before encodeMarker ran, so a round trip can differ from the original.
		return s.replaceAll(Strings.get(317208), Strings.get(3692));
	}
	
	/**
	 * Decodes entities, then applies {@link #restoreAll(String)}, {@link #decodeBrackets(String)}
	 * and {@link #decodeMarker(String)}.
	 * Returns null if input was null.
	 */
	public static String unescapeMarkup(String s) {
		// The null test matters because decodeEntities calls length() on its argument. Entity
		// decoding runs first, so the later replacements act on text whose references are already
		// resolved. After that come restoreAll, decodeBrackets and decodeMarker, in that order.
		return (s==null) ? null : decodeMarker(decodeBrackets(restoreAll(decodeEntities(s))));
	}
	
}
