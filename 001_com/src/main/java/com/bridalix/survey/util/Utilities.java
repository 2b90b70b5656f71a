package com.bridalix.survey.util;

import com.bridalix.survey.exception.SurveyException;
import app.license.TimeSlots;
import strings.StringTable;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.LicenseInfo;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.Option;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.UploadedFile2;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportFilter;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;
import org.apache.struts.util.MessageResourcesFactory;

public class Utilities {

	private static final Logger logger = Logger.getLogger(StringTable.I(485));

	public static String getMessage(String key, Locale locale) {
		return messages.getMessage(locale, key);
	}

	public static String getMessage(String key, String lang) {
		if (lang == null)
			lang = SystemGlobals.getLanguage();
		return messages.getMessage(new Locale(lang), key);
	}

	public static String getMessage(String key, String arg0, String lang) {
		if (lang == null)
			lang = SystemGlobals.getLanguage();
		return messages.getMessage(new Locale(lang), key, arg0);
	}

	public static String getMessage(String key, String[] args, String lang) {
		// Unlike the overloads above, lang is not defaulted here, and new Locale throws
		// NullPointerException on null.
		return messages.getMessage(new Locale(lang), key, args);
	}

	/*
	 * Names under which the older callers read a message in a language.
	 */

	public static String getText(String key, String lang) {
		return getMessage(key, lang);
	}

	public static String getLocalizedText(String key, String lang) {
		return getMessage(key, lang);
	}

	public static String translate(String key, String lang) {
		return getMessage(key, lang);
	}

	public static String localize(String key, String lang) {
		return getMessage(key, lang);
	}

	public static String getString(String key, String lang) {
		return getMessage(key, lang);
	}

	public static String getLocalizedMessage(String key, String lang) {
		return getMessage(key, lang);
	}

	public static String getEditionName(int state, String lang) {
		switch (state) {
		case 0:
			return getMessage(StringTable.I(366988), lang);
		case 1:
			return getMessage(StringTable.I(367010), lang);
		case 2:
			return getMessage(StringTable.I(367037), lang);
		}
		// Any state other than 0, 1 or 2 gets this fourth message.
		return getMessage(StringTable.I(367065), lang);
	}

	public static String getDebugInfo() {
		StringBuffer buf = new StringBuffer();
		// Only the first host licence is reported, and it is checked again before its values are
		// read.
		LicenseInfo validationRule = (LicenseInfo) SystemGlobals.getHosts().get(0);
		validationRule.checkLicense();
		buf.append(getEditionName(SystemGlobals.getEdition(), StringTable.I(74851)) + StringTable.I(366850));
		buf.append(StringTable.I(366859));
		// A type outside 0..3 appends nothing for the type.
		switch (validationRule.getStatus()) {
		case 0:
			buf.append(StringTable.I(366863));
			break;
		case 1:
			buf.append(StringTable.I(366875));
			break;
		case 2:
			buf.append(StringTable.I(366894));
			break;
		case 3:
			buf.append(StringTable.I(366911));
			break;
		}

		int lic = validationRule.getMaxUsers();
		// The license count line is only written when the count is positive.
		if (lic > 0) {
			buf.append(StringTable.I(186523)).append(StringTable.I(366924) + lic + StringTable.I(366936));
		}

		buf.append(StringTable.I(186523));
		int maxr = validationRule.getDaysUntilExpiration();
		// Integer.MAX_VALUE marks an unlimited day count and gets its own text instead of the
		// number.
		if (maxr < Integer.MAX_VALUE) {
			buf.append(StringTable.I(366942) + maxr);
		} else {
			buf.append(StringTable.I(366954));
		}

		buf.append(StringTable.I(186523));
		buf.append(StringTable.I(366975) + validationRule.getOrganization());
		buf.append(StringTable.I(310171));
		return buf.toString();
	}

	/**
	 * Checks whether the path begins with a prefix of at least two characters
	 * ending in a colon, such as a URL scheme, rather than a drive letter or a
	 * leading separator.
	 * 
	 * @param path the full path.
	 * @return true if the path has such a prefix, false otherwise.
	 */
	public static boolean isAbsolutePath(String path) {
		int c = Math.max(path.indexOf(File.separatorChar), path.indexOf('/'));
		if (c == 0)
			return false;
		if (c == 2)
			return false;
		int colon = path.indexOf(':');
		if (colon <= 1)
			return false;
		if (c == -1)
			return true;
		if (colon > c)
			return false;
		// default:
		return true;
	}

	public static String toClassName(String path) {
		// The last six characters are dropped and '/' becomes '.' in the rest, so "a/b/Foo.class"
		// gives "a.b.Foo". Input shorter than six characters makes the String constructor throw.
		char ca[] = path.toCharArray();
		// replace all '/' with '.' exclude last chars
		for (int i = ca.length - 6; i >= 0; i--) {
			if (ca[i] == '/') {
				ca[i] = '.';
			}
		}
		return new String(ca, 0, ca.length - 6);
	}

	public static String toResourcePath(String className) {
		return className.replace('.', '/').concat(StringTable.I(90301));
	}

	/**
	 * The jar entry of a class: "a.b.Foo" gives "a/b/Foo.class" (the reverse of toClassName).
	 */
	public static String toClassFileName(String className) {
		return className.replace('.', '/') + ".class";
	}

	public static void sort(Object[] objects, Comparator comparator) {
		Arrays.sort(objects, comparator);
	}

	public static void sortVector(Vector objects, Comparator comparator) {
		Collections.sort(objects, comparator);
	}

	public static void sortList(List objects, Comparator comparator) {
		Collections.sort(objects, comparator);
	}

	public static void storeProperties(Properties prop, File target) throws IOException {
		FileOutputStream fout = new FileOutputStream(target);
		BufferedOutputStream bout = new BufferedOutputStream(fout);
		prop.store(bout, null);
		// Closing the buffered stream flushes it and closes the underlying file stream too.
		bout.close();
	}

	public static String joinPath(String path1, String path2) {
		File file = new File(path1, path2);
		// A relative result is resolved against the process working directory.
		return file.getAbsolutePath();
	}

	public static String joinPaths(String path1, String path2, String path3) {
		String path12 = joinPath(path1, path2);
		return joinPath(path12, path3);
	}

	private static String canonicalPath(String path) {
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException ex) {
			return path;
		}
	}

	public static String buildSurveyUrl(HttpServletRequest request, long surveyId, String urlName) {
		String systemUrl = getSystemUrl(request);
		String url = systemUrl + StringTable.I(366844);
		if (urlName == null || urlName.equals("")) {
			return url + surveyId;
		} else {
			return url + urlName;
		}
	}

	public static String getSystemUrl(HttpServletRequest request) {
		String scheme = request.isSecure() ? StringTable.I(246588) : StringTable.I(246597);
		int port = request.getServerPort();
		String portStr = "";
		// Only port 80 is left out of the URL; every other port is appended, whatever the scheme.
		if (port != 80) {
			portStr = StringTable.I(506369) + port;
		}
		return scheme + request.getServerName() + portStr + request.getContextPath();
	}

	public static String resolveHostUrl(HttpServletRequest request, String path) {
		String scheme = request.isSecure() ? StringTable.I(246588) : StringTable.I(246597);
		int port = request.getServerPort();
		String portStr = "";
		if (port != 80)
			portStr = StringTable.I(1718) + port;
		// The path argument takes the place of the server name, and the port separator here is a
		// different table entry from the one in getSystemUrl.
		return scheme + path + portStr + request.getContextPath();
	}

	public static String getStackTraceAsString(Throwable t) {
		if (t == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.printStackTrace(new PrintStream(out));
		return out.toString();
	}

	public static String replaceFirst(String string, String pattern, String replaceWith) {
		if (string == null || pattern == null || replaceWith == null) {
			return string;
		}
		// pattern is matched literally, unlike replaceRegex, which treats it as a regular
		// expression.
		int pos = string.indexOf(pattern);
		if (pos < 0) {
			return string;
		}
		StringBuffer buf = new StringBuffer(string);
		buf.replace(pos, pos + pattern.length(), replaceWith);
		return buf.toString();
	}

	public static String replaceRegex(String string, String regex, String replaceWith) {
		if (string == null || regex == null || replaceWith == null) {
			return string;
		}
		return string.replaceAll(regex, replaceWith);
	}

	public static String truncate(String text, int maxChars) {
		if (text != null && text.length() > maxChars) {
			// The suffix is added after maxChars characters, so the result is longer than
			// maxChars.
			return new StringBuffer().append(text.substring(0, maxChars)).append(StringTable.I(362325)).toString();
		}
		return text;
	}

	public static StringBuffer padNumber(int text, int minChars) {
		StringBuffer buf = new StringBuffer();
		buf.append(text);
		// Padding is inserted at the front until the length, counting any sign, reaches minChars.
		int i = minChars - buf.length();
		for (int j = 0; j < i; j++) {
			buf.insert(0, StringTable.I(358459));
		}
		return buf;
	}

	public static boolean sendErrorEmail(String recipientEmail, String message, String encoding) {
		return sendMail(recipientEmail, message, encoding, false);
	}

	public static boolean sendErrorReport(User2 user, String errorMsg, boolean attachData) {
		String addr = SystemGlobals.getEmailForErrors();
		// With no report address configured, nothing is sent and false is returned.
		if (addr == null || addr.equals("")) {
			return false;
		}
		String nl = System.getProperty(StringTable.I(1565));
		StringBuffer buf = new StringBuffer(nl);
		if (user != null) {
			buf.append(StringTable.I(366791)).append(user.getLogin()).append(nl).append(StringTable.I(366809))
					.append(user.getUserName()).append(nl).append(StringTable.I(366821))
					.append(user.getPreferences().getEmail()).append(nl).append(StringTable.I(366834))
					.append(user.getUserId()).append(nl);
		}
		buf.append(nl).append(errorMsg).append(nl);
		String encoding = SystemGlobals.getCharacterEncoding();
		return Utilities.sendMail(addr, buf.toString(), encoding, attachData);
	}

	/**
	 * A null or blank recipient returns false before anything is built or logged.
	 */
	public static boolean sendMail(String recipientEmail, String message, String encoding, boolean attachData) {
		if (recipientEmail == null || recipientEmail.trim().equals("")) {
			return false;
		}
		String zipFilePath = null;
		MailSender sender = null;
		try {
			sender = new MailSender(encoding);
			RecipientAddress recipient = new RecipientAddress(recipientEmail);
			String senderAddr = StringTable.I(362810);
			StringBuffer body = new StringBuffer();
			String nl = System.getProperty(StringTable.I(1565));
			body.append(StringTable.I(362835));
			int timeSlot = TimeSlots.computeSlot(Calendar.DAY_OF_WEEK);
			body.append(nl).append(StringTable.I(362889));
			body.append(InetAddress.getLocalHost()).append(StringTable.I(186523));
			body.append(TimeSlots.toCode(timeSlot)).append(nl).append(nl);
			if (message != null) {
				body.append(StringTable.I(362904));
			}
			body.append(StringTable.I(362948));
			if (message != null) {
				body.append(nl).append(nl);
				body.append(message);
			}
			body.append(nl).append(nl);
			body.append(StringTable.I(362974)).append(nl);
			body.append(StringTable.I(363014)).append(SystemGlobals.getVersion()).append(nl);
			body.append(StringTable.I(363031)).append(SystemGlobals.getHostId()).append(nl);
			body.append(SystemGlobals.getServerInfo().toString()).append(nl);
			body.append(StringTable.I(363051)).append(System.getProperty(StringTable.I(363075))).append(nl);
			body.append(StringTable.I(363083)).append(System.getProperty(StringTable.I(363115))).append(nl);
			body.append(StringTable.I(363123)).append(System.getProperty(StringTable.I(345186))).append(nl);
			body.append(StringTable.I(363138)).append(System.getProperty(StringTable.I(363152))).append(nl);
			body.append(StringTable.I(363164)).append(System.getProperty(StringTable.I(363182))).append(nl);
			body.append(StringTable.I(362974)).append(nl);
			// The reply-to is the configured info message, falling back to the recipient address
			// when that is empty.
			String replyTo = Utilities.getSenderName(recipientEmail);
			SurveyMimeMessage msg = sender.createMessage(Utilities.getSenderAddress(StringTable.I(279277)),
					replyTo, senderAddr, body.toString(), StringTable.I(243937));
			msg.addRecipient(recipientEmail, recipientEmail);
			if (attachData) {
				String zipFileName = new StringBuffer().append(StringTable.I(363198)).append(SystemClock.getCurrentTime()).append(StringTable.I(245718)).toString();
				// zipFilePath is only set after the temp file exists, so the finally block deletes
				// exactly what this call created, whether delivery succeeded or not.
				zipFilePath = createTempFile(zipFileName);
				FileManager.zipFile(zipFilePath, Utilities.getDataFilePath(), StringTable.I(362799));
				msg.attachFile(zipFileName, zipFilePath);
			}
			sender.deliver(msg);
		} catch (Exception ex) {
			Utilities.logError(null, ex, StringTable.I(363210));
			return false;
		} finally {
			if (zipFilePath != null) {
				File file = new File(zipFilePath);
				if (file.exists()) {
					file.delete();
				}
			}
		}
		return true;
	}

	private static String createTempFile(String fName) throws IOException {

		File dir1 = new File(SystemGlobals.getSystemHome());
		File dir2 = new File(dir1, StringTable.I(1741));
		File dir3 = new File(dir2, StringTable.I(362795));
		File dir4 = new File(dir3, StringTable.I(343390));

		// mkdir creates only the last directory level. If a parent is missing, createNewFile below
		// throws IOException, which sendMail catches.
		if (!dir4.exists()) {
			dir4.mkdir();
		}
		File file = new File(dir4, fName);
		// An existing file with the same name is reused rather than replaced.
		if (!file.exists()) {
			file.createNewFile();
		}

		return file.getAbsolutePath();
	}

	public static String getDataFilePath() {
		File dir1 = new File(SystemGlobals.getSystemHome());
		File dir2 = new File(dir1, StringTable.I(1741));
		File dir3 = new File(dir2, StringTable.I(362795));
		File dirData = new File(dir3, StringTable.I(362799));
		return dirData.getAbsolutePath();
	}

	/**
	 * Static initializers run in textual order, so this field must stay above the static block
	 * that calls setReturnNull on it.
	 */
	private static MessageResources messages = MessageResourcesFactory.createFactory()
			.createResources(StringTable.I(1478));

	private static final String EMAIL_REGEX = "^.+@[^\\.].*\\.[a-zA-Z]{2,}$";
	private static final Pattern EMAIL_PATTERN = Pattern.compile(StringTable.I(1451));

	static {
		// With returnNull off, a missing key yields a placeholder text instead of null, so callers
		// can append the result without a null check.
		messages.setReturnNull(false);
	}

	public static boolean isValidEmail(String email) {
		return matchesEmail(email);
	}

	public static boolean matchesEmail(String email) {
		// This cheap check rejects most input before the regex runs. A null email throws
		// NullPointerException.
		if (email.indexOf('@') < 0) {
			return false;
		}
		return EMAIL_PATTERN.matcher(email).matches();
	}

	public static void sortList(List items, int sortType) {
		Comparator comp;
		// Sort type 1 is ascending id, 2 is descending id, and anything else is case-insensitive
		// name.
		if (sortType == 1) {
			comp = new Utilities.ListItemIdCompare();
		} else if (sortType == 2) {
			comp = new Utilities.ListItemIdReversedCompare();
		} else {
			comp = new Utilities.ListItemNameCompare();
		}
		Collections.sort(items, comp);
	}

	public static class StringCaseCompare implements Comparator {
		public int compare(Object obj1, Object obj2) {
			String items1 = obj1.toString();
			String items2 = obj2.toString();
			return items1.compareTo(items2);
		}
	}

	public static class StringIgnoreCaseCompare implements Comparator {
		public int compare(Object obj1, Object obj2) {
			String items1 = obj1.toString();
			String items2 = obj2.toString();
			return items1.compareToIgnoreCase(items2);
		}
	}

	public static class ListItemNameCompare implements Comparator {
		public int compare(Object obj1, Object obj2) {
			ListItem item1 = (ListItem) obj1;
			ListItem item2 = (ListItem) obj2;
			return item1.getListItemName().compareToIgnoreCase(item2.getListItemName());
		}
	}

	public static class ListItemIdCompare implements Comparator {
		public int compare(Object obj1, Object obj2) {
			ListItem item1 = (ListItem) obj1;
			ListItem item2 = (ListItem) obj2;
			// Ids are compared with < and == rather than subtracted, so large long ids cannot
			// overflow into a wrong sign.
			return item1.getListItemId() < item2.getListItemId() ? -1
					: item1.getListItemId() == item2.getListItemId() ? 0 : 1;
		}
	}

	public static class ListItemIdReversedCompare implements Comparator {
		public int compare(Object obj1, Object obj2) {
			ListItem item1 = (ListItem) obj1;
			ListItem item2 = (ListItem) obj2;
			// Same as ListItemIdCompare with the operands swapped, which gives descending order
			// without negating a difference.
			return item2.getListItemId() < item1.getListItemId() ? -1
					: item2.getListItemId() == item1.getListItemId() ? 0 : 1;
		}
	}

	// note: fromIndex is counted as zero-based index
	// toIndex is counted as length
	public static ArrayList copyRange(ArrayList items, int fromIndex, int toIndex) {
		int itemSize = items.size();
		// fromIndex equal to size yields an empty list, and only a larger fromIndex yields null.
		// Copying stops at the end of items, so 10 items from index 8 with count 5 give items 8
		// and 9.
		if (fromIndex > itemSize) {
			return null;
		}
		// A negative count makes the ArrayList constructor throw IllegalArgumentException.
		ArrayList newItems = new ArrayList(toIndex);
		int j = fromIndex;
		for (int i = 0; i < toIndex && j < itemSize; i++, j++) {
			newItems.add(items.get(j));
		}
		return newItems;
	}

	public static ArrayList toList(ArrayList items) {
		if (items == null) {
			return null;
		}
		ArrayList res = new ArrayList(items.size());
		ListItem item;
		for (int i = 0; i < items.size(); i++) {
			item = (ListItem) items.get(i);
			ResourceBean bean = new ResourceBean();
			bean.setResourceId(item.getListItemId());
			bean.setResourceName(item.getListItemName());
			bean.setAttribute(item.getAttribute());
			res.add(bean);
		}
		return res;
	}

	/**
	 * Returns an array with number of elements equal to entries, where each
	 * element is a unique index. The array contains each index once and ranges from
	 * 0 to entries-1, but is shuffled.
	 */
	public static int[] randomPermutation(int entries) {
		// A negative entries value throws NegativeArraySizeException here.
		int[] indices = new int[entries];
		for (int i = 0; i < entries; i++) {
			indices[i] = i;
		}
		Random rand = new Random();
		int rand1, rand2;
		// Every step swaps two slots, so the array stays a permutation of 0..entries-1. With
		// entries 0 the loop never calls nextInt(0).
		for (int i = 0; i < entries; i++) {
			rand1 = rand.nextInt(entries);
			rand2 = rand.nextInt(entries);
			int tmp = indices[rand1];
			indices[rand1] = indices[rand2];
			indices[rand2] = tmp;
		}
		return indices;
	}

	/**
	 * Deletes a file or directory as determined by <code>f.isDirectory()</code>. If
	 * <code>f</code> denotes a directory, recursively deletes all files and
	 * subdirectories. If f denotes a file, simply deletes the file. Returns true
	 * if <code>f</code> is null or does not exist.
	 *
	 * @return <code>true</code> if this file or directory is successfully deleted;
	 *         <code>false</code> otherwise.
	 */
	public static boolean deleteRecursively(File f) throws SecurityException {
		if (f == null || !f.exists()) {
			return true;
		}
		// Results of deleting the children are ignored. If one remains, the final delete of the
		// directory returns false.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				Utilities.deleteRecursively(files[i]);
			}
		}
		return f.delete();
	}

	/**
	 * Calculates a hash for the character sequence from the sum of its chars,
	 * multiplied by the given value, divided by 71 and multiplied by 3.
	 * 
	 * @param modulo   the multiplier.
	 * @param sequence character sequence to be hashed.
	 * @return the calculated value as a string.
	 */
	public static String encrypt(long modulo, String sequence) {
		char[] wordChars = sequence.toCharArray();
		long sum = 0;

		for (int i = 0; i < wordChars.length; i++) {
			sum = sum + wordChars[i];
		}
		// Integer division truncates before the multiplication by 3. For example, "ab" sums to
		// 195; with modulo 2 that gives 390 / 71 = 5, and the result is "15".
		sum = (sum * modulo) / 71L;
		sum = sum * 3L;

		return "" + sum;
	}

	/**
	 * The key of signTicket, made at random once per start.
	 */
	private static final byte[] TICKET_KEY = new byte[32];

	static {
		new SecureRandom().nextBytes(TICKET_KEY);
	}

	/**
	 * Signs the value and text with HMAC-SHA256 under a key that only this server holds, as hex
	 * digits. Unlike encrypt, a client cannot compute it; it serves as a ticket that the server
	 * writes into a page and checks when the page comes back. The key changes at each start.
	 *
	 * @param id   the value signed with the text, for example a respondent or survey id.
	 * @param text the text signed with the value.
	 * @return the signature as 64 hex digits.
	 */
	public static String signTicket(long id, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(TICKET_KEY, "HmacSHA256"));
			return HexFormat.of().formatHex(mac.doFinal((id + ":" + text).getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Checks whether the char is the byte order mark (U+FEFF).
	 * 
	 * @param ch char to be tested.
	 * @return true if char is the byte order mark.
	 */
	public static boolean isByteOrderMark(char ch) {
		if (ch == '\uFEFF') {
			return true;
		}
		return false;
	}

	/**
	 * Utility method to allow nullable objects in equals method.
	 */
	public static boolean isEqual(String str, String str2) {
		if (str == null && str2 == null) {
			return true;
		}
		if (str == null || str2 == null) {
			return false;
		}
		return str.equals(str2);
	}

	/**
	 * Utility method like java.lang.String#contains but returns false if either
	 * parameter is null.
	 */
	public static boolean containsSafe(String text, String cs1) {
		if (text == null || cs1 == null) {
			return false;
		}
		return text.indexOf(cs1) >= 0;
	}

	/**
	 * Returns the date format with long date style and short time style for the
	 * user.
	 * 
	 * @param user
	 *            a User.
	 * @return the date format.
	 */
	public static SimpleDateFormat getShortDateFormat(User user) {
		return createDateFormat(user, DateFormat.LONG, DateFormat.SHORT);
	}

	/**
	 * Returns the date format with short date style and short time style for the
	 * user.
	 * 
	 * @param user
	 *            a User.
	 * @return the date format.
	 */
	public static SimpleDateFormat getMediumDateFormat(User user) {
		return createDateFormat(user, DateFormat.SHORT, DateFormat.SHORT);
	}

	/**
	 * Formats a date long value with the format of getMediumDateFormat.
	 * 
	 * @param user,
	 *            a user.
	 * @param value,
	 *            a long representation of a date.
	 * @return formatted date string, or an empty string if value is below one.
	 */

	public static String formatDate(User user, long value) {
		// Epoch zero and negative values format as empty, matching parseDate returning 0 for empty
		// input.
		if (value < 1)
			return "";
		SimpleDateFormat dateformat = getMediumDateFormat(user);
		return dateformat.format(new Date(value));
	}

	/**
	 * Parses a date string with the format of getDateFormat.
	 * 
	 * @param user,
	 *            a user.
	 * @param date,
	 *            a string representation of a date.
	 * @return date as long, 0 for empty input or -1 if it cannot be parsed.
	 */
	public static long parseDate(User2 user, String date) {
		// The format is built before the empty check, so user must be non-null even for empty
		// input.
		SimpleDateFormat dateformat = getDateFormat(user);
		if (isNullOrEmpty(date))
			return 0;
		try {
			Date parsedDate = dateformat.parse(date);
			return parsedDate.getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	/**
	 * Creates a date format object with dateStyle and timeStyle for the given user.
	 * 
	 * @param user      a User.
	 * @param dateStyle a DateFormat style constant for the date.
	 * @param timeStyle a DateFormat style constant for the time.
	 * @return Date format.
	 */
	public static SimpleDateFormat createDateFormat(User user, int dateStyle, int timeStyle) {
		Locale userLocale = new Locale(user.getUserInfo().getLanguage());
		String userTimeZoneString = user.getUserInfo().getAttribute(StringTable.I(76396));
		TimeZone userTimeZone = TimeZone.getDefault();
		if (userTimeZoneString != null) {
			// TimeZone.getTimeZone returns GMT for an unknown id, so a bad attribute silently
			// yields GMT rather than the default zone.
			userTimeZone = TimeZone.getTimeZone(userTimeZoneString);
		}
		// The cast relies on getDateTimeInstance returning a SimpleDateFormat; another DateFormat
		// subclass would throw ClassCastException.
		SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(dateStyle, timeStyle, userLocale);
		// Non-lenient parsing rejects out-of-range fields such as day 32 instead of rolling them
		// over.
		dateFormat.setLenient(false);
		dateFormat.setTimeZone(userTimeZone);
		return dateFormat;
	}

	public static SimpleDateFormat createDateFormat(Locale userLocale, TimeZone userTimeZone, int dateStyle,
			int timeStyle) {
		SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(dateStyle, timeStyle,
				userLocale);
		dateFormat.setLenient(false);
		dateFormat.setTimeZone(userTimeZone);
		return dateFormat;
	}

	public static SimpleDateFormat createDateFormat(Locale userLocale, int dateStyle, int timeStyle) {
		SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(dateStyle, timeStyle,
				userLocale);
		dateFormat.setLenient(false);
		dateFormat.setTimeZone(TimeZone.getDefault());
		return dateFormat;
	}

	public static Locale parseLocale(String localeString) {

		// Without the separator the whole string is the language. With one separator it splits
		// into language and country. With more, the variant is everything after the last
		// separator, and the country is everything between the first and the last.
		if (localeString.indexOf(StringTable.I(340611)) == -1)
			return new Locale(localeString);
		String part1;
		String part2 = null;
		String part3 = null;
		part1 = localeString.substring(0, localeString.indexOf(StringTable.I(340611)));
		if (localeString.substring(localeString.indexOf(StringTable.I(340611)) + 1, localeString.length())
				.indexOf(StringTable.I(340611)) == -1) {
			part2 = localeString.substring(localeString.indexOf(StringTable.I(340611)) + 1, localeString.length());
			return new Locale(part1, part2);

		} else {
			part2 = localeString.substring(localeString.indexOf(StringTable.I(340611)) + 1,
					localeString.lastIndexOf(StringTable.I(340611)));
			part3 = localeString.substring(localeString.lastIndexOf(StringTable.I(340611)) + 1, localeString.length());
			return new Locale(part1, part2, part3);
		}
	}

	public static void writeString(OutputStream out, String str) throws IOException {
		if (str == null) {
			return;
		}
		String encoding = SystemGlobals.getCharacterEncoding();
		// The system character encoding is used, not the platform default. An unknown encoding
		// throws UnsupportedEncodingException, which is an IOException.
		out.write(str.getBytes(encoding));
	}

	public static String getPluginFunctionUrl(int qid, HashMap additionalData, String keyName) {
		HttpServletRequest req = (HttpServletRequest) additionalData.get(StringTable.I(244665));
		String flagParam = req.getParameter(StringTable.I(362700));
		boolean flagSet = flagParam != null && flagParam.equals(StringTable.I(71044));
		StringBuffer buf = new StringBuffer(StringTable.I(362709));
		if (!flagSet) {
			buf.append(StringTable.I(74144)).append(StringTable.I(362752)).append(StringTable.I(1646))
					.append(keyName);
			buf.append(StringTable.I(74144)).append(StringTable.I(362768)).append(StringTable.I(1646)).append(qid);
		}
		String fixedParams = req.getParameter(StringTable.I(362779));
		// When fixed parameters are supplied they are appended as given, and the request's other
		// parameters are not copied.
		if (fixedParams != null) {
			buf.append(StringTable.I(74144)).append(fixedParams);
			return buf.toString();
		}
		Enumeration paramNames = req.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String paramName = (String) paramNames.nextElement();
			// One named parameter and every parameter with the given prefix are left out of the
			// copied list.
			if (paramName.equals(StringTable.I(256486)) || paramName.startsWith(StringTable.I(245761))) {
				continue;
			}
			// getParameter returns only the first value of a multi-valued parameter.
			String value = req.getParameter(paramName);
			buf.append(StringTable.I(74144)).append(paramName).append(StringTable.I(1646)).append(value);
		}
		return buf.toString();
	}

	public static String getPropertyValue(String service, String attrib) {
		Properties prop = SystemGlobals.getProperties();
		// The property key is prefix, service, separator and attribute concatenated in that order.
		return prop.getProperty(StringTable.I(362692) + service + StringTable.I(340613) + attrib);
	}

	/**
	 * A plugin's property, as a plugin jar's .props entry gives it: the key is
	 * PluginConstants.PROPERTIES_PREFIX, the plugin's class name and the attribute, joined by dots.
	 */
	public static String getPluginProperty(String service, String attrib) {
		return SystemGlobals.getProperties().getProperty(
				com.bridalix.survey.plugin.PluginConstants.PROPERTIES_PREFIX + "." + service + "." + attrib);
	}

	public static String getSenderEmail(long surveyId, String defaultText) {
		SurveyProxy survey = null;
		try {
			survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
		} catch (Exception ex) {
			logger.error(StringTable.I(362648) + ex.getMessage());
		}
		String text = null;
		// A survey that cannot be loaded falls back to the global debug message. A blank result,
		// whitespace included, then falls back to defaultText.
		if (survey != null) {
			text = survey.getAttribute(StringTable.I(275101));
		} else {
			text = SystemGlobals.getFallbackBaseUrl();
		}
		if (Utilities.isNullOrEmpty(text)) {
			text = defaultText;
		}
		return text;
	}

	public static String getSenderName(long surveyId, String defaultText) {
		SurveyProxy survey = null;
		try {
			survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
		} catch (Exception ex) {
			Utilities.logError(null, ex, StringTable.I(362570) + ex.getMessage());
		}
		String text = null;
		// Unlike getSenderEmail, there is no global fallback here; only defaultText is
		// used.
		if (survey != null) {
			text = survey.getAttribute(StringTable.I(275125));
		}
		if (Utilities.isNullOrEmpty(text)) {
			text = defaultText;
		}
		return text;
	}

	public static String getSenderAddress(String defaultMessage) {
		String messageText = SystemGlobals.getFallbackBaseUrl();
		if (isNullOrEmpty(messageText)) {
			messageText = defaultMessage;
		}
		return messageText;
	}

	public static String getSenderName(String defaultMessage) {
		String messageText = SystemGlobals.getSupportEmail();
		if (isNullOrEmpty(messageText)) {
			messageText = defaultMessage;
		}
		return messageText;
	}

	public static boolean contains(int[] haystack, int needle) {
		if (haystack == null) {
			return false;
		}
		for (int i = 0; i < haystack.length; i++) {
			if (haystack[i] == needle) {
				return true;
			}
		}
		return false;
	}

	public static boolean contains(String[] haystack, String needle) {
		if (haystack == null) {
			return false;
		}
		for (int i = 0; i < haystack.length; i++) {
			String test = haystack[i];
			// A null needle never matches, because equals(null) is false.
			if (test != null && test.equals(needle)) {
				return true;
			}
		}
		return false;
	}

	public static double roundTo(double d, int places) {
		// A negative places value rounds left of the point. For example, places -2 gives scale
		// 0.01, and 1234 becomes 1200. If pow underflows to 0, scale falls back to 1.
		double scale = Math.pow(10, places);
		if (scale <= 0)
			scale = 1;
		// The example 3.14159 with places 2 gives 314.159, which rounds to 314, giving 3.14.
		return (double) (Math.round(d * scale)) / scale;
	}

	public static Question findQuestion(ArrayList items, long objectId) {
		for (int i = 0; i < items.size(); i++) {
			Question obj = (Question) items.get(i);
			if (obj.getQuestionId() == objectId) {
				return obj;
			}
		}
		return null;
	}

	public static int findQuestionIndex(SurveyProxy survey, long objectId) {
		ArrayList items = survey.getQuestions();
		for (int i = 0; i < items.size(); i++) {
			Question q = (Question) items.get(i);
			if (q.getQuestionId() == objectId) {
				// Zero means not found.
				return i + 1; // 1-based question index
			}
		}
		return 0;
	}

	/** The longest start of s that takes at most width bytes in charset, cut at whole characters. */
	public static String cutToBytes(String s, int width, String charset) {
		// The encoder stops before the first character that no longer fits.
		CharBuffer in = CharBuffer.wrap(s);
		Charset.forName(charset).newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE).encode(in, ByteBuffer.allocate(width), true);
		return s.substring(0, in.position());
	}

	/** Compares two labels, numerically when both are integers. */
	public static int compareLabels(String a, String b) {
		try {
			int x = Integer.parseInt(a);
			int y = Integer.parseInt(b);
			return (x < y) ? -1 : ((x == y) ? 0 : 1);
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	public static boolean isNullOrEmpty(String str) {
		return (str == null || str.trim().equals(""));
	}

	public static String getEmptyIfNull(String str) {
		return str == null ? "" : str;
	}

	public static ArrayList getSurveyLanguageList(SurveyProxy survey, User2 user) {
		String lang = user.getPreferences().getLanguage();
		ArrayList languages = survey.getSurveyLanguages();
		ArrayList options = new ArrayList(languages.size());
		for (int i = 0; i < languages.size(); i++) {
			String value = (String)languages.get(i);
			// The label is in the user's language, and the value is the language code itself.
			String name = Util.getLanguageDisplayName((String)languages.get(i), lang);
			OptionBean option = new OptionBean(name, value);
			options.add(option);
		}
		return options;
	}

	/**
	 * user is a User2, an older User or null.
	 */
	public static void logError(Object user, Throwable ex, String additional) {
		StringBuffer buf = new StringBuffer();
		if (user instanceof User2) {
			buf.append(StringTable.I(76390)).append(((User2) user).getLogin()).append(StringTable.I(-1354))
					.append(((User2) user).getUserId()).append(StringTable.I(811));
		} else if (user != null) {
			buf.append(StringTable.I(76390)).append(((User) user).getLogin()).append(StringTable.I(-1354))
					.append(((User) user).getUserId()).append(StringTable.I(811));
		}
		if (!isNullOrEmpty(additional)) {
			buf.append(additional).append(StringTable.I(811));
		}
		if (ex != null) {
			// Severity 3 logs only the exception text without a stack trace. Severities outside 1
			// to 3 produce no log entry at all.
			if (ex instanceof SurveyException) {
				SurveyException sex = (SurveyException) ex;
				buf.append(sex.getMethodCalls()).append(SurveyConstants.LINE_SEPARATOR);
				switch (sex.getLevel()) {
				case 1:
					buf.append(Utilities.getStackTraceAsString(ex));
					logger.fatal(buf.toString());
					break;
				case 2:
					buf.append(Utilities.getStackTraceAsString(ex));
					logger.error(buf.toString());
					break;
				case 3:
					buf.append(ex.toString());
					logger.warn(buf.toString());
					break;
				}
			} else {
				buf.append(Utilities.getStackTraceAsString(ex));
				logger.error(buf.toString());
			}
		} else {
			// A null exception still logs the user and the additional text, with a marker
			// appended.
			buf.append(StringTable.I(362549));
			logger.error(buf.toString());
		}
	}

	public static String repeat(String repeated, int times, String separator) {
		StringBuffer buf = new StringBuffer();
		// times of zero or less gives an empty string. For example, "?", 3 and "," give "?,?,?".
		for (int i = 0; i < times; i++) {
			if (i > 0)
				buf.append(separator);
			buf.append(repeated);
		}
		return buf.toString();
	}

	public static String getQuestionTypeName(int type, String language) {
		String message = null;
		switch (type) {
		case 0:
			message = getMessage(StringTable.I(362500), language);
			break;
		case 1:
			message = getMessage(StringTable.I(362533), language);
			break;
		case 2:
			message = getMessage(StringTable.I(362516), language);
			break;
		case 3:
			message = getMessage(StringTable.I(362482), language);
			break;
		case 4:
			message = getMessage(StringTable.I(362466), language);
			break;
		case 5:
			message = getMessage(StringTable.I(362448), language);
			break;
		}
		// A type outside 0..5 returns null.
		return message;
	}

	public static String getTagFieldTypeName(int type, String language) {
		String message = null;
		switch (type) {
		case 1:
			message = getMessage(StringTable.I(362345), language);
			break;
		case 2:
			message = getMessage(StringTable.I(362329), language);
			break;
		case 3:
			message = getMessage(StringTable.I(362397), language);
			break;
		case 4:
			message = getMessage(StringTable.I(362379), language);
			break;
		case 5:
			message = getMessage(StringTable.I(362361), language);
			break;
		}
		return message;
	}

	public static String getCellTypeName(int type, String language) {
		String message = null;
		switch (type) {
		case 5:
			message = getMessage(StringTable.I(362397), language);
			break;
		case 1:
			message = getMessage(StringTable.I(362409), language);
			break;
		case 2:
			message = getMessage(StringTable.I(362345), language);
			break;
		case 3:
			message = getMessage(StringTable.I(362329), language);
			break;
		case 4:
			message = getMessage(StringTable.I(362435), language);
			break;
		case 6:
			message = getMessage(StringTable.I(362379), language);
			break;
		case 7:
			message = getMessage(StringTable.I(362361), language);
			break;
		case 8:
			message = getMessage(StringTable.I(362422), language);
			break;
		}
		return message;
	}

	public static String getCellKey(int f1, int f2) {
		return new StringBuffer().append(f1).append(StringTable.I(340611)).append(f2).toString();
	}

	public static String getParameter(Map req, String paramName) {
		Object values = req.get(paramName);
		if (values == null) {
			return null;
		}
		try {
			// Servlet parameter maps hold String[] values. An empty array or another value type
			// ends in the catch and yields null.
			return ((String[]) values)[0];
		} catch (Exception ex) {
			return null;
		}
	}

	public static int getIntParameter(Map req, String paramName, int defaultValue) {
		try {
			String value = Utilities.getParameter(req, paramName);
			if (value == null)
				return defaultValue;
			// Non-numeric text, including surrounding spaces, falls to the catch and returns the
			// default.
			return Integer.parseInt(value);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public static boolean getBooleanParameter(Map req, String paramName, boolean defaultValue) {
		String value = Utilities.getParameter(req, paramName);
		if (value == null)
			return defaultValue;
		if (!value.trim().equalsIgnoreCase(StringTable.I(71044))
				&& !value.trim().equalsIgnoreCase(StringTable.I(247233))) {
			return false;
		}
		return true;
	}

	public static String getFirstPartOfString(String text, int maxLength) {
		if (text != null && text.length() > maxLength) {
			return new StringBuffer().append(text.substring(0, maxLength)).append(StringTable.I(362325)).toString();
		} else {
			return text;
		}
	}

	public static boolean isSupportedLanguage(String languageCode) {
		if (languageCode == null)
			return false;
		return SystemGlobals.getSupportedLanguages().contains(languageCode);
	}

	public static String formatDuration(long duration) {
		long durationInDays = 0, rest, durationInHours = 0, durationInMinutes = 0, durationInSeconds = 0,
				durationInMSeconds = 0;
		rest = duration;
		// All units are in milliseconds and the products fit in an int: a day is 86,400,000. For
		// example, 90061001 gives one day, one hour, one minute, one second and one millisecond.
		durationInDays = rest / (1000 * 60 * 60 * 24);
		// The remainder is only taken when the quotient is positive. When it is zero, rest is
		// already below that unit, so skipping the modulo changes nothing.
		if (durationInDays > 0)
			rest = rest % (1000 * 60 * 60 * 24);
		durationInHours = rest / (1000 * 60 * 60);
		if (durationInHours > 0)
			rest = rest % (1000 * 60 * 60);
		durationInMinutes = rest / (1000 * 60);
		if (durationInMinutes > 0)
			rest = rest % (1000 * 60);
		durationInSeconds = rest / 1000;
		if (durationInSeconds > 0)
			rest = rest % 1000;
		durationInMSeconds = rest;

		StringBuffer buf = new StringBuffer();
		if (durationInDays > 0) {
			if (durationInDays == 1)
				buf.append(durationInDays).append(StringTable.I(362288));
			else
				buf.append(durationInDays).append(StringTable.I(362294));
		}
		if (durationInHours > 0) {
			buf.append(durationInHours).append(StringTable.I(362301));
		}
		if (durationInMinutes > 0) {
			buf.append(durationInMinutes).append(StringTable.I(362306));
		}
		if (durationInSeconds > 0) {
			buf.append(durationInSeconds).append(StringTable.I(362312));
		}
		if (durationInMSeconds > 0) {
			buf.append(durationInMSeconds).append(StringTable.I(362318));
		}
		// Zero, negative and sub-unit durations append nothing, so they get the single fallback
		// text.
		if (buf.length() == 0)
			return StringTable.I(358459);
		return buf.toString();
	}

	/**
	 * The attributes of the respondent as label/value beans sorted by name; none for an anonymous
	 * response.
	 */
	public static ArrayList getRespondentAttributes(Respondent respondent, boolean anonymous) {
		ArrayList variables = new ArrayList();
		if (anonymous) {
			return variables;
		}
		try {
			HashMap vars = respondent.getAttributes();
			if (vars != null && vars.size() > 0) {
				ArrayList keys = new ArrayList(vars.keySet());
				Collections.sort(keys);
				Iterator iter = keys.iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					// Values are cast to String, so a non-String variable throws
					// ClassCastException, which is rethrown.
					String value = (String) vars.get(key);
					LabelValueBean bean = new LabelValueBean(key, value);
					variables.add(bean);
				}
			}
			return variables;
		} catch (Exception ex) {
			throw ex;
		}
	}

	public static ArrayList getReusableFilters(SurveyProxy survey, User2 user) {
		ArrayList options = new ArrayList();
		// Reports are listed first and then opened and checked one by one. A failed read check
		// silently leaves that report's filters out.
		ArrayList reports = ReportManager.getReportList(user, survey);
		for (int i = 0; i < reports.size(); i++) {
			long reportId = ((ListItem) reports.get(i)).getListItemId();
			// user can list the report but not necessarily read it
			Report report = ReportManager.getReport(user, reportId, 0);
			boolean userCanReadReport = false;
			try {
				AccessControl.checkAccess(user, 4, reportId, 1);
				userCanReadReport = true;
			} catch (SurveySecurityException ex) {
			}
			if (userCanReadReport) {
				ArrayList groups = report.getFilterList();
				if (groups != null) {
					for (int j = 0; j < groups.size(); j++) {
						ReportFilter rspec = (ReportFilter) groups.get(j);
						// The option value is the report id, a separator, and the filter's index
						// within the report.
						String value = new StringBuffer().append(reportId).append(StringTable.I(76405))
								.append(j).toString();

						OptionBean bean = new OptionBean(rspec.getFilterName(), value);
						options.add(bean);
					}
				}
			}
		}
		return options;
	}

	public static String getFileName(String path) {
		if (path == null)
			return null;
		// With no separator the whole path is returned as the last segment.
		int pos = path.lastIndexOf(StringTable.I(1716));
		if (pos >= 0) {
			return path.substring(pos + 1);
		} else {
			return path;
		}
	}

	public static Properties loadProperties(String filePath) {
		UploadedFile2 opt = new UploadedFile2(null, filePath, false);
		Properties prop = new Properties();
		try {
			InputStream in = FileManager.openFileInputStream(opt);
			// An IOException is logged as a warning and turns into a null result, not an empty
			// Properties.
			prop.load(in);
			in.close();
			return prop;
		} catch (IOException ex) {
			logger.warn(StringTable.I(1665) + filePath);
			return null;
		}
	}

	public static String stripSuffix(String string) {
		if (string == null)
			return null;
		int pos = string.indexOf(StringTable.I(1653));
		if (pos < 0)
			return string;
		return string.substring(0, string.length() - StringTable.I(1653).length());
	}

	public static void appendRange(String str, int startPos, int endPos, StringBuffer buf) {
		// endPos is exclusive. Indexes outside the string throw StringIndexOutOfBoundsException.
		for (int i = startPos; i < endPos; i++) {
			buf.append(str.charAt(i));
		}
	}

	public static boolean isTrue(String value) {
		return value != null && value.equalsIgnoreCase(StringTable.I(1648)) ? true : false;
	}

	public static boolean isNumeric(String value) {
		if (isNullOrEmpty(value))
			return false;
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	public static String[] appendToArray(String[] array, String s) {
		// A new array is allocated on each call, so appending n times costs n copies.
		String[] results = new String[array.length + 1];
		System.arraycopy(array, 0, results, 0, array.length);
		results[results.length - 1] = s;
		return results;
	}

	public static boolean isBetween(long interval, long min, long max) {
		// Both bounds are exclusive; interval equal to min or max is outside.
		return min < interval && interval < max;
	}

	public static int parseIntOrDefault(String string, int def) {
		if (string == null)
			return def;
		try {
			// The text is not trimmed, so " 5" returns the default.
			return (new Integer(string)).intValue();
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	public static long parseLongOrDefault(String string, long def) {
		if (string == null)
			return def;
		try {
			return (new Long(string)).longValue();
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	public static double parseDoubleOrDefault(String string, double def) {
		if (string == null)
			return def;
		try {
			return (new Double(string)).doubleValue();
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	/**
	 * Gets more than one key/value pairs from a String, one pair per line.
	 * Lines that do not split into exactly two parts are skipped.
	 */
	public static java.util.HashMap parseAttributes(String string) {
		HashMap map = new HashMap();
		BufferedReader reader = new BufferedReader(new StringReader(string));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				if (line.length() > 0) {
					// split takes a regex and drops trailing empty strings. So a line with an
					// empty value, or with more than one separator, does not give exactly two
					// parts and is skipped. A later duplicate key overwrites an earlier one.
					String[] pair = line.split(StringTable.I(1646));
					if (pair == null || pair.length != 2) {
						continue;
					}
					map.put(pair[0], pair[1]);
				}
			}
		} catch (IOException ex) {
		}
		return map;
	}

	public static String joinInts(int[] ints, String sep) {
		if (ints == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < ints.length; i++) {
			if (i > 0)
				buf.append(sep);
			buf.append(ints[i]);
		}
		return buf.toString();
	}

	public static String joinDoubles(double[] doubles, String sep) {
		if (doubles == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < doubles.length; i++) {
			if (i > 0)
				buf.append(sep);
			buf.append(doubles[i]);
		}
		return buf.toString();
	}

	public static String join(String[] strings, String sep) {
		if (strings == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < strings.length; i++) {
			if (i > 0) {
				buf.append(sep);
			}
			// A null element contributes nothing, but its separator is still written, so positions
			// stay countable.
			if (strings[i] != null) {
				buf.append(strings[i]);
			}
		}
		return buf.toString();
	}

	public static BitSet toBitSet(int length, int[] src, boolean startAtOne) {

		BitSet target = new BitSet(length);
		if (src == null)
			return target;
		int destIndex;
		for (int i = 0; i < src.length; i++) {
			if (startAtOne) {
				destIndex = src[i] - 1;
			} else {
				destIndex = src[i];
			}
			// Out-of-range values are ignored. For example, length 5 with src {1, 5, 6} and
			// startAtOne sets bits 0 and 4.
			if (destIndex >= 0 && destIndex < length) {
				target.set(destIndex);
			}
		}
		return target;
	}

	public static String trim(String string) {
		if (string == null)
			return null;
		return string.trim();
	}

	/**
	 * Applies three regular expression substitutions to the string and trims
	 * the result. Returns the original string if a pattern cannot be compiled.
	 * 
	 * @param string the original string.
	 * @return the processed string.
	 */
	public static String normalizeText(String string) {
		// Null, empty and whitespace-only input is returned unchanged, without trimming.
		if (isNullOrEmpty(string)) {
			return string;
		}
		String str = string;
		try {
			RE re;
			re = new RE(StringTable.I(1580));
			str = re.subst(str, StringTable.I(1594));

			re = new RE(StringTable.I(1596));
			str = re.subst(str, StringTable.I(1594));

			re = new RE(StringTable.I(1603));
			str = re.subst(str, StringTable.I(1594));
			str = str.trim();
		} catch (RESyntaxException e) {
			logger.error(StringTable.I(1607) + Utilities.getStackTraceAsString(e));
			// On a pattern error the untouched original is returned, not a partly substituted one.
			return string;
		}
		return str;
	}

	public static String formatDate(long value, String pattern) {
		// Zero gives null here, unlike formatDate, which returns an empty string.
		if (value == 0)
			return null;
		SimpleDateFormat dateformat = new SimpleDateFormat(pattern);
		return dateformat.format(new Date(value));
	}

	public static long parseDate(String pattern, String input) {
		SimpleDateFormat dateformat = new SimpleDateFormat(pattern);
		// Non-lenient, so for example month 13 is a parse error rather than a rollover into the
		// next year.
		dateformat.setLenient(false);
		Date d;
		try {
			d = dateformat.parse(input);
		} catch (ParseException e) {
			throw new IllegalArgumentException(StringTable.I(1527) + input + StringTable.I(1549) + pattern);
		}
		return d.getTime();
	}
	
	public static String getPluginId(String str) {
		int pos = str.lastIndexOf('.');
		if (pos < 0) 
			return str;
		return str.substring(pos + 1);
	}
	
	/**
	 * Renders map into string representation.
	 * 
	 * @param map map to be rendered.
	 * @return String representation of the map.
	 */
	public static String mapToString(Map map) {
		StringBuffer buf = new StringBuffer();
		Iterator it = map.keySet().iterator();
		buf.append(StringTable.I(1504));
		while (it.hasNext()) {
			Object key = it.next();
			Object val = map.get(key);
			buf.append(StringTable.I(1514) + key).append(StringTable.I(1520)).append(val);
		}
		buf.append(StringTable.I(1524));
		return buf.toString();
	}

	/**
	 * Finds maximum value from the double array given as parameter and returns it.
	 * @param d double array
	 * @return maximum value from the double array.
	 */
	public static double getMaxValue(double[] d) {
		// Null and empty input both give 0, which cannot be told apart from a real maximum of 0.
		if (d == null || d.length == 0) 
			return 0;
		double max = d[0];
		for (int i = 0; i < d.length; i++) {
			if (max < d[i]) {
				max = d[i];
			}
		}
		return max;
	}
	
	/**
	 * Returns the sum of all values in the double array.
	 * @param d
	 * @return the sum of all values in the double array.
	 */
	public static double sumOf(double[] d) {
		if (d == null || d.length == 0) 
			return 0;
		double sum = 0.0;
		for (int i = 0; i < d.length; i++) {
			sum += d[i];
		}
		return sum;
		
	}
	
	/**
	 * Adds given numbers of years to Calendar time added to Long.value of time and
	 * returns long value.
	 * 
	 * @param time Time as long value or if zero, the current time.
	 * @param year Number of years to be added to time.
	 * @return long value of time + years.
	 */
	public static long addYears(long time, int year) {
		Calendar calendar = Calendar.getInstance();
		// A time of zero or below keeps the current time that getInstance returned.
		if (time > 0) {
			calendar.setTimeInMillis(time);
		}
		// Calendar.set, unlike add, does not pin the day of month. So 29 February plus one year
		// rolls forward to 1 March on a lenient calendar.
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + year);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Subtracts given numbers of years from Calendar time subtracted to Long.value of time and
	 * returns long value.
	 * 
	 * @param time Time as long value or if zero, the current time.
	 * @param year Number of years to be subtracted to time.
	 * @return long value of time - years.
	 */
	public static long getPastTime(long time, int year) {
		Calendar calendar = Calendar.getInstance();
		if (time > 0) {
			calendar.setTimeInMillis(time);
		}
		// As in addYears, setting YEAR from 29 February into a non-leap year rolls forward to 1
		// March.
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - year);
		return calendar.getTimeInMillis();
	}

	/*
	 * The forms below are the ones the callers of the newer version use. Most hand over to the
	 * methods above.
	 */

	public static void logException(Object user, Throwable ex, String additional) {
		logError(user, ex, additional);
	}

	public static void handleException(Object user, Throwable ex, String additional) {
		logError(user, ex, additional);
	}

	public static void handleError(Object user, Throwable ex, String additional) {
		logError(user, ex, additional);
	}

	/**
	 * The stack of the calling thread, for debug logging.
	 */
	public static String getStackTraceString() {
		return getStackTraceAsString(new Throwable());
	}

	public static String getErrorDetail() {
		return getStackTraceString();
	}

	/**
	 * Writes the text in the given encoding; a null encoding means the system character encoding.
	 * Null text writes nothing.
	 */
	public static void writeString(OutputStream out, String str, String encoding) throws IOException {
		if (str == null) {
			return;
		}
		out.write(str.getBytes(encoding != null ? encoding : SystemGlobals.getCharacterEncoding()));
	}

	public static void write(OutputStream out, String str, String encoding) throws IOException {
		writeString(out, str, encoding);
	}

	public static void write(OutputStream out, String str) throws IOException {
		writeString(out, str);
	}

	public static void writeText(OutputStream out, String str, String encoding) throws IOException {
		writeString(out, str, encoding);
	}

	public static boolean isNotEmpty(String str) {
		return !isNullOrEmpty(str);
	}

	public static boolean isSet(String str) {
		return !isNullOrEmpty(str);
	}

	public static boolean stringEquals(String str, String str2) {
		return isEqual(str, str2);
	}

	public static boolean equalStrings(String str, String str2) {
		return isEqual(str, str2);
	}

	public static boolean equalsNullSafe(String str, String str2) {
		return isEqual(str, str2);
	}

	public static boolean stringsEqual(String str, String str2) {
		return isEqual(str, str2);
	}

	public static boolean areEqual(String str, String str2) {
		return isEqual(str, str2);
	}

	public static boolean isSameText(String str, String str2) {
		return isEqual(str, str2);
	}

	public static boolean isSameEmail(String str, String str2) {
		return isEqual(str, str2);
	}

	public static int parseInt(String string, int def) {
		return parseIntOrDefault(string, def);
	}

	public static int toInt(String string, int def) {
		return parseIntOrDefault(string, def);
	}

	public static int getIntValue(String string, int def) {
		return parseIntOrDefault(string, def);
	}

	public static long parseLong(String string, long def) {
		return parseLongOrDefault(string, def);
	}

	public static long toLong(String string, long def) {
		return parseLongOrDefault(string, def);
	}

	public static double parseDouble(String string, double def) {
		return parseDoubleOrDefault(string, def);
	}

	public static double toDouble(String string, double def) {
		return parseDoubleOrDefault(string, def);
	}

	public static boolean parseBoolean(String value) {
		return isTrue(value);
	}

	public static boolean toBoolean(String value) {
		return isTrue(value);
	}

	public static boolean isValidValue(String value) {
		return isNumeric(value);
	}

	public static double round(double d, int places) {
		return roundTo(d, places);
	}

	public static String abbreviate(String text, int maxLength) {
		return getFirstPartOfString(text, maxLength);
	}

	public static String trimText(String string) {
		return trim(string);
	}

	public static String clean(String string) {
		return trim(string);
	}

	public static String normalizeValue(String string) {
		return trim(string);
	}

	/**
	 * Form input with markup taken out by the sanitation policy of Util; null stays null.
	 */
	public static String sanitize(String string) {
		return string == null ? null : Util.sanitizeXSS(string);
	}

	public static String replacePattern(String string, String regex, String replaceWith) {
		return replaceRegex(string, regex, replaceWith);
	}

	public static String replaceAll(String string, String regex, String replaceWith) {
		return replaceRegex(string, regex, replaceWith);
	}

	/**
	 * Replaces every occurrence of pattern, matched literally. Null arguments return the string
	 * unchanged.
	 */
	public static String replace(String string, String pattern, String replaceWith) {
		if (string == null || pattern == null || replaceWith == null || pattern.length() == 0) {
			return string;
		}
		return string.replace(pattern, replaceWith);
	}

	public static String replaceString(String string, String pattern, String replaceWith) {
		return replace(string, pattern, replaceWith);
	}

	public static String repeatSeparated(String repeated, int times, String separator) {
		return repeat(repeated, times, separator);
	}

	public static String cellKey(int f1, int f2) {
		return getCellKey(f1, f2);
	}

	public static String getCursor(int f1, int f2) {
		return getCellKey(f1, f2);
	}

	public static String getVariableValue(Map req, String paramName) {
		return getParameter(req, paramName);
	}

	public static void appendSubstring(String str, int startPos, int endPos, StringBuffer buf) {
		appendRange(str, startPos, endPos, buf);
	}

	public static BitSet buildQuestionBitSet(int length, int[] src, boolean startAtOne) {
		return toBitSet(length, src, startAtOne);
	}

	public static int[] getRandomOrder(int entries) {
		return randomPermutation(entries);
	}

	public static boolean deleteDirectory(File f) {
		return deleteRecursively(f);
	}

	public static String encodeRespondentTicket(long id, String ticket) {
		return encrypt(id, ticket);
	}

	/**
	 * The key that ties an upload to its respondent: signTicket over the id and its own digits.
	 */
	public static String encryptId(long id) {
		return signTicket(id, String.valueOf(id));
	}

	public static String hashId(long id) {
		return encryptId(id);
	}

	public static String getFileNameFromUrl(String path) {
		return getFileName(path);
	}

	public static boolean isValidLanguage(String languageCode) {
		return isSupportedLanguage(languageCode);
	}

	public static boolean isValidLanguageCode(String languageCode) {
		return isSupportedLanguage(languageCode);
	}

	public static Question findQuestionById(ArrayList items, long objectId) {
		return findQuestion(items, objectId);
	}

	/**
	 * The 1-based position of the question in the survey, or 0 when it is not there.
	 */
	public static int getQuestionNo(SurveyProxy survey, long questionId) {
		ArrayList items = survey.getQuestions();
		for (int i = 0; i < items.size(); i++) {
			if (((Question) items.get(i)).getQuestionId() == questionId) {
				return i + 1;
			}
		}
		return 0;
	}

	public static int getQuestionNumber(SurveyProxy survey, long questionId) {
		return getQuestionNo(survey, questionId);
	}

	public static int getQuestionIndex(SurveyProxy survey, long questionId) {
		return getQuestionNo(survey, questionId);
	}

	public static String[] getSurveyLanguages(SurveyProxy survey, User2 user) {
		return (String[]) survey.getSurveyLanguages().toArray(new String[0]);
	}

	public static String getPluginFieldPrefix(String className) {
		return getPluginId(className);
	}

	public static String toParamPrefix(String className) {
		return getPluginId(className);
	}

	public static String getProperty(String service, String attrib) {
		return getPluginProperty(service, attrib);
	}

	public static String getPluginMessage(String service, String attrib) {
		return getPluginProperty(service, attrib);
	}

	public static void storeProps(Properties prop, File target) throws IOException {
		storeProperties(prop, target);
	}

	public static String getSurveyUrl(HttpServletRequest request, long surveyId, String urlName) {
		return buildSurveyUrl(request, surveyId, urlName);
	}

	public static String resolveHostAddress(HttpServletRequest request, String path) {
		return resolveHostUrl(request, path);
	}

	public static boolean sendMail(String recipientEmail, String message, String encoding) {
		return sendErrorEmail(recipientEmail, message, encoding);
	}

	public static String getDefaultSenderAddress(String defaultMessage) {
		return getSenderAddress(defaultMessage);
	}

	public static String toEmailAddress(String defaultMessage) {
		return getSenderAddress(defaultMessage);
	}

	public static String toEmailDisplayName(String defaultMessage) {
		return getSenderName(defaultMessage);
	}

	public static String getNameFromEmail(String defaultMessage) {
		return getSenderName(defaultMessage);
	}

	public static String getReturnAddress(long surveyId, String defaultText) {
		return getSenderEmail(surveyId, defaultText);
	}

	public static String getReturnName(long surveyId, String defaultText) {
		return getSenderName(surveyId, defaultText);
	}

	public static SimpleDateFormat createDateFormat(User2 user, int dateStyle, int timeStyle) {
		String zone = user.getPreferences().getAttribute("timezone");
		// As in the User form, an unknown zone id gives GMT.
		return createDateFormat(new Locale(user.getPreferences().getLanguage()),
				zone != null ? TimeZone.getTimeZone(zone) : TimeZone.getDefault(), dateStyle, timeStyle);
	}

	/**
	 * Short date and short time for the user; parseDate reads this format.
	 */
	public static SimpleDateFormat getDateFormat(User2 user) {
		return createDateFormat(user, DateFormat.SHORT, DateFormat.SHORT);
	}

	public static SimpleDateFormat getUserDateFormat(User2 user) {
		return getDateFormat(user);
	}

	/**
	 * Long date and short time for the user.
	 */
	public static SimpleDateFormat getDateTimeFormat(User2 user) {
		return createDateFormat(user, DateFormat.LONG, DateFormat.SHORT);
	}

	public static SimpleDateFormat getDateFormat(User2 user, int dateStyle, int timeStyle) {
		return createDateFormat(user, dateStyle, timeStyle);
	}

	public static SimpleDateFormat getUserDateFormat(User2 user, int dateStyle, int timeStyle) {
		return createDateFormat(user, dateStyle, timeStyle);
	}

	public static SimpleDateFormat getUserDateTimeFormat(User2 user, int dateStyle, int timeStyle) {
		return createDateFormat(user, dateStyle, timeStyle);
	}

	public static SimpleDateFormat getDateFormat(Locale locale, TimeZone zone, int dateStyle, int timeStyle) {
		return createDateFormat(locale, zone, dateStyle, timeStyle);
	}

	public static SimpleDateFormat getDateTimeFormat(Locale locale, TimeZone zone, int dateStyle, int timeStyle) {
		return createDateFormat(locale, zone, dateStyle, timeStyle);
	}

	public static SimpleDateFormat getDateTimeFormat(Locale locale, int dateStyle, int timeStyle) {
		return createDateFormat(locale, dateStyle, timeStyle);
	}

	public static String formatDate(User2 user, long value) {
		// As in the User form, epoch zero and negative values format as empty.
		if (value < 1)
			return "";
		return getDateFormat(user).format(new Date(value));
	}

	/**
	 * The token built from the survey id and name with signTicket, used as preview and chart ticket.
	 */
	public static String formatSurveyLabel(long surveyId, String surveyName) {
		return signTicket(surveyId, surveyName);
	}

	/**
	 * The first part of text that the regular expression matches, or null.
	 */
	public static String findFirstMatch(String text, String regex) {
		if (text == null || regex == null) {
			return null;
		}
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group() : null;
	}

	/**
	 * The index of the first match of the regular expression at or after fromIndex, or -1.
	 */
	public static int indexOfPattern(String text, String regex, int fromIndex) {
		if (text == null || regex == null || fromIndex > text.length()) {
			return -1;
		}
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find(Math.max(fromIndex, 0)) ? m.start() : -1;
	}

	/**
	 * The log folder set for log4j by InitServlet (system property log4j.log.dir).
	 */
	public static String getLogFolder() {
		return System.getProperty("log4j.log.dir");
	}

	public static String getLogFolderPath() {
		return getLogFolder();
	}

	/**
	 * The interval in seconds at which log4j checks its configuration for changes (0: no watch).
	 */
	public static String getLog4jWatchSetting() {
		org.apache.logging.log4j.core.LoggerContext ctx = (org.apache.logging.log4j.core.LoggerContext) org.apache.logging.log4j.LogManager
				.getContext(false);
		return String.valueOf(ctx.getConfiguration().getWatchManager().getIntervalSeconds());
	}

	/**
	 * The folder that FileManager.zipHomeFolder packs for the log download: the log folder, where
	 * SetupAction.downloadLogFile reads the zip back.
	 */
	public static String getHomeFolderPath() {
		return getLogFolder();
	}

	/**
	 * Compares dotted version numbers part by part, numerically where both parts are numbers:
	 * 1 when v1 is higher, -1 when lower, 0 when equal ("7.10" is higher than "7.9", "7.2" equals
	 * "7.2.0").
	 */
	public static int compareVersions(String v1, String v2) {
		String[] p1 = v1.split("\\.");
		String[] p2 = v2.split("\\.");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			String a = i < p1.length ? p1[i] : "0";
			String b = i < p2.length ? p2[i] : "0";
			int c;
			if (a.matches("\\d+") && b.matches("\\d+")) {
				c = Long.compare(Long.parseLong(a), Long.parseLong(b));
			} else {
				c = a.compareTo(b);
			}
			if (c != 0) {
				return c > 0 ? 1 : -1;
			}
		}
		return 0;
	}

	/** Number of letters in the text. */
	public static int countCharacters(String text) {
		int n = 0;
		for (int i = 0; text != null && i < text.length(); i++) {
			if (Character.isLetter(text.charAt(i)))
				n++;
		}
		return n;
	}

	public static int countDigits(String text) {
		int n = 0;
		for (int i = 0; text != null && i < text.length(); i++) {
			if (Character.isDigit(text.charAt(i)))
				n++;
		}
		return n;
	}

	/** Number of characters that are neither letters nor digits. */
	public static int countSpecialCharacters(String text) {
		int n = 0;
		for (int i = 0; text != null && i < text.length(); i++) {
			if (!Character.isLetterOrDigit(text.charAt(i)))
				n++;
		}
		return n;
	}

	public static int countUppercase(String text) {
		int n = 0;
		for (int i = 0; text != null && i < text.length(); i++) {
			if (Character.isUpperCase(text.charAt(i)))
				n++;
		}
		return n;
	}

	public static int countLowercase(String text) {
		int n = 0;
		for (int i = 0; text != null && i < text.length(); i++) {
			if (Character.isLowerCase(text.charAt(i)))
				n++;
		}
		return n;
	}

	/**
	 * The IP address of the host named in a base URL such as "http://host:8080/opinio" (the form
	 * stored as a licence owner), which the cluster compares with a server IP. A host that does
	 * not resolve is returned as named; text that is no URL is taken as the host name.
	 */
	public static String decodeValue(String url) {
		if (isNullOrEmpty(url)) {
			return url;
		}
		String host = url.trim();
		try {
			if (host.indexOf("://") > 0) {
				host = new java.net.URL(host).getHost();
			}
			return InetAddress.getByName(host).getHostAddress();
		} catch (IOException ex) {
			return host;
		}
	}

	/**
	 * Zero-based column index of spreadsheet-style column letters, any case: "A" gives 0, "Z" 25,
	 * "AA" 26.
	 */
	public static int columnLettersToIndex(String letters) {
		int index = 0;
		String s = letters.trim().toUpperCase();
		for (int i = 0; i < s.length(); i++) {
			index = index * 26 + (s.charAt(i) - 'A' + 1);
		}
		return index - 1;
	}

	/**
	 * Spreadsheet-style letters of a zero-based column index: 0 gives "A", 26 "AA"; lower case
	 * when upperCase is false.
	 */
	public static String indexToColumnLetters(int index, boolean upperCase) {
		StringBuffer buf = new StringBuffer();
		for (int n = index + 1; n > 0; n = (n - 1) / 26) {
			buf.insert(0, (char) ((upperCase ? 'A' : 'a') + (n - 1) % 26));
		}
		return buf.toString();
	}

	public static String toColumnName(int index, boolean upperCase) {
		return indexToColumnLetters(index, upperCase);
	}

	public static String getColumnName(int index, boolean upperCase) {
		return indexToColumnLetters(index, upperCase);
	}

	public static String toColumnLetters(int index, boolean upperCase) {
		return indexToColumnLetters(index, upperCase);
	}

	/**
	 * Replaces the characters from start to end (both inclusive) of text with replacement.
	 */
	public static String replaceRange(String text, String replacement, int start, int end) {
		return text.substring(0, start) + replacement + text.substring(end + 1);
	}

	/**
	 * Takes the field tags ("<<#...#>>") out of a text; null stays null.
	 */
	public static String cleanText(String text) {
		if (text == null) {
			return null;
		}
		return text.replaceAll(Pattern.quote(Question.TAG_START) + "[^<>]*" + Pattern.quote(Question.TAG_END), "");
	}

	public static String toDisplayText(String text) {
		return cleanText(text);
	}

	/**
	 * Takes the "other" field tag out of the text of the last option of a multiple choice
	 * question; null stays null.
	 */
	public static String cleanOptionText(String text) {
		return replace(text, QuestionMultipleOption.OTHER_FIELD_TAG, "");
	}

	public static String formatOtherLabel(String text) {
		return cleanOptionText(text);
	}

	public static String formatOtherText(String text) {
		return cleanOptionText(text);
	}

	public static String getOtherOptionText(String text) {
		return cleanOptionText(text);
	}

	public static String formatOptionText(String text) {
		return cleanOptionText(text);
	}

	/**
	 * The text with its HTML tags taken out (Util.removeHTMLTags); null stays null.
	 */
	public static String removeMarkup(String html) {
		return Util.removeHTMLTags(html);
	}

	public static String stripHtml(String html) {
		return removeMarkup(html);
	}

	public static String removeSGMLTags(String html) {
		return removeMarkup(html);
	}

	public static String toPlainText(String html) {
		return removeMarkup(html);
	}

	/**
	 * Report text for PDF output: tags taken out, null as an empty text.
	 */
	public static String formatText(String html) {
		return html == null ? "" : removeMarkup(html);
	}

	public static String formatLabel(String html) {
		return formatText(html);
	}

	public static String encodeHtml(String text) {
		return Util.htmlEncode(text);
	}

	/**
	 * Splits text at separator, except inside a part enclosed in quote characters; the quote
	 * characters are dropped ("a-'b-c'-d" with "-" and ' gives a, b-c, d). Null text gives no
	 * parts.
	 */
	public static String[] split(String text, String separator, char quote) {
		ArrayList parts = new ArrayList();
		if (text == null) {
			return new String[0];
		}
		StringBuffer part = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == quote) {
				quoted = !quoted;
			} else if (!quoted && text.startsWith(separator, i)) {
				parts.add(part.toString());
				part.setLength(0);
				i += separator.length() - 1;
			} else {
				part.append(c);
			}
		}
		parts.add(part.toString());
		return (String[]) parts.toArray(new String[parts.size()]);
	}

	public static String[] splitEscaped(String text, String separator, char quote) {
		return split(text, separator, quote);
	}

	/**
	 * The comma-separated values of a property, trimmed; at least minCount entries, the missing
	 * ones empty.
	 */
	public static String[] splitValues(String value, int minCount) {
		String[] parts = value == null ? new String[0] : value.split(",");
		String[] result = new String[Math.max(parts.length, minCount)];
		for (int i = 0; i < result.length; i++) {
			result[i] = i < parts.length ? parts[i].trim() : "";
		}
		return result;
	}

	/**
	 * The value of a parameter in a query string such as "a=1&b=2", or null.
	 */
	public static String getParameterValue(String query, String name) {
		if (query == null || name == null) {
			return null;
		}
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq >= 0 && pairs[i].substring(0, eq).equals(name)) {
				return pairs[i].substring(eq + 1);
			}
		}
		return null;
	}

	/**
	 * Removes the entry at index when the list has one there.
	 */
	public static void removeListItem(ArrayList list, int index) {
		if (list != null && index >= 0 && index < list.size()) {
			list.remove(index);
		}
	}

	/**
	 * A matrix cell formula as stored: trimmed and in upper case, like the cell references the
	 * formula checker builds.
	 */
	public static String normalizeFormula(String formula) {
		return formula == null ? null : formula.trim().toUpperCase();
	}

	/**
	 * True when a selection item's value adds nothing to its name: empty or the same text.
	 */
	public static boolean isNameOnly(String name, String value) {
		return isNullOrEmpty(value) || value.equals(name);
	}

	public static boolean startsWith(String text, String prefix) {
		return text != null && prefix != null && text.startsWith(prefix);
	}

	/**
	 * Free file descriptors of the process (maximum less open), or -1 where the platform does not
	 * tell.
	 */
	public static long getAvailableFileDescriptors() {
		java.lang.management.OperatingSystemMXBean os = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.UnixOperatingSystemMXBean) {
			com.sun.management.UnixOperatingSystemMXBean unix = (com.sun.management.UnixOperatingSystemMXBean) os;
			return unix.getMaxFileDescriptorCount() - unix.getOpenFileDescriptorCount();
		}
		return -1;
	}

}
