/*
 * Loads a license key, either passed in or read from two files under a base directory, checks it
 * with TokenParser against an expected code, and publishes a status for each of six slots as int
 * tokens in slot0 to slot5. The token values are drawn at random on each run: baseToken means
 * unavailable, pendingToken a conditional state and validToken granted, and validToken must equal
 * the sum of the three parts. init decides the key (falling back to fallbackVersion when it is
 * rejected), loads it into the shared parser and then calls updateSlots. updateSlots reads
 * messageCount, minLevel and featureEnabled, so setMessages, setMinLevel and setFeatureEnabled
 * must run before init or the slots keep their earlier values. The public parse helpers are
 * separate: each builds its own parser for one key and leaves the shared state unchanged.
 */
package app.license;

import app.strings.StringTable;
import com.bridalix.survey.business.SystemGlobals;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.Vector;

public class LicenseManager {

	/**
	 * These three defaults are replaced in the static block, so callers must compare slots against
	 * the fields and never against fixed numbers.
	 */
	public static int baseToken = 0;
	public static int pendingToken = -1;
	public static int validToken = -2;

	/**
	 * Slots hold baseToken until updateSlots writes the result of getSlotValue for each index.
	 */
	public  static int slot0 = baseToken;
	public  static int slot1 = baseToken;
	public  static int slot2 = baseToken;
	public  static int slot3 = baseToken;
	public  static int slot4 = baseToken;
	public  static int slot5 = baseToken;

	/**
	 * This is the third part of the validToken sum, which getSlotValue and slotState check before
	 * they grant anything.
	 */
	private static int checkOffset = -3;

	/**
	 * This key is loaded into the shared parser whenever init rejects the license.
	 */
	private static String fallbackVersion;
	/**
	 * This holds a copy of the licensee name only when init accepted the key; otherwise it is
	 * null.
	 */
	private static String pendingLicense;

	private static TokenParser parser;
	private static File baseDir;
	private static String storeDirName;
	private static String dataFileName;
	private static String stateDirName;
	private static String subFileName;
	private static boolean baseDirSet;
	private static boolean enabled;
	private static boolean featureEnabled;
	private static String appTitle;
	private static Callback callback;

	/**
	 * messageCount, from 0 to 6, bounds the slot indexes that can be granted; any index at or
	 * above it yields baseToken.
	 */
	private static int messageCount;
	private static String[] messages;
	private static String[] labels;
	private static int minLevel;
	private static int checkValue;
	private static boolean initialized;
	/**
	 * expectedCode comes from TimeSlots.computeSlot(7) in init; a key code must be 0 or equal to
	 * it.
	 */
	private static int expectedCode;
	private static boolean fallbackMode;
	private static ResourceBundle bundle;

	static ResourceBundle getBundle() {
		return bundle;
	}

	static {
		{
			// Random token values; validToken must stay the sum of the three parts
			LaggedRandom rng = new LaggedRandom();
			// Each draw lies in 1..100000, and the loop redraws until pendingToken differs from
			// baseToken. Because all three parts are at least 1, validToken is larger than either,
			// so the three tokens are distinct, and the sum (at most 300000) cannot overflow.
			baseToken = (int)(rng.nextDouble() * 100000.0) + 1;
			while ((pendingToken = (int)(rng.nextDouble() * 100000.0) + 1) == baseToken);
			checkOffset = (int)(rng.nextDouble() * 100000.0) + 1;
			validToken = baseToken + pendingToken + checkOffset;
			slot0 = baseToken;
			slot1 = baseToken;
			slot2 = baseToken;
			slot3 = baseToken;
			slot4 = baseToken;
			slot5 = baseToken;
		}
		fallbackVersion = StringTable.get(363314);
		pendingLicense = null;
		parser = new TokenParser();
		baseDir = null;
		storeDirName = StringTable.get(363354);
		dataFileName = StringTable.get(363357);
		stateDirName = StringTable.get(363361);
		subFileName = StringTable.get(363365);
		baseDirSet = false;
		enabled = true;
		featureEnabled = true;
		appTitle = "";
		callback = null;
		messages = new String[]{null, null, null, null, null, null};
		messageCount = 0;
		labels = new String[]{null, null, null, null};
		minLevel = 0;
		checkValue = 0;
		initialized = false;
		expectedCode = -1;
		fallbackMode = true;
	}

	/**
	 * The key counts as valid only when loading it and reading its size code and code throw
	 * nothing. The values read are discarded, and the code is not compared with expectedCode here;
	 * init does that comparison later.
	 */
	private static boolean isValidLicense(String input) {
		try {
			TokenParser p = new TokenParser();
			p.load(input);
			p.getSizeCode();
			p.getCode();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * An empty string counts as blank; a null input throws from length().
	 */
	private static boolean isBlank(String input) {
		int len = input.length();
		for (int i = 0; i < len; i++) {
			if (!Character.isWhitespace(input.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Calendar months start at 0, hence the minus one. The end is midnight at the start of the
	 * given day, so the key counts as expired from the first moment of that day.
	 */
	private static boolean isExpired(SimpleDate d) {
		Calendar now = Calendar.getInstance();
		Calendar end = new GregorianCalendar(d.getYear(), d.getMonth() - 1, d.getDay());
		return now.after(end);
	}

	/**
	 * Returns a two-element Vector of key and name, or null if any read fails or the stamp does
	 * not match. Lines are read as two-byte chars up to a newline; reaching the end of the file
	 * first throws and ends in null. A key that fails to unscramble is kept as read.
	 */
	private static Vector readStoredLicense() {
		try {
			File storeDir = new File(baseDir, storeDirName);
			File storeFile = new File(storeDir, dataFileName);
			File stateDir = new File(baseDir, stateDirName);
			File stateFile = new File(stateDir, subFileName);

			Vector result = new Vector(2);

			RandomAccessFile raf = new RandomAccessFile(storeFile, StringTable.get(149865));

			char c;
			String encoded = "";
			while ((c = raf.readChar()) != '\n') {
				encoded = new StringBuffer().append(encoded).append(c).toString();
			}
			try {
				encoded = TokenParser.unscramble(encoded);
			} catch (Exception ex) {
			}
			result.addElement(encoded);

			String name = "";
			while ((c = raf.readChar()) != '\n') {
				name = new StringBuffer().append(name).append(c).toString();
			}
			result.addElement(name);
			raf.close();

			raf = new RandomAccessFile(stateFile, StringTable.get(149865));
			String rawTimestamp = "";
			while ((c = raf.readChar()) != '\n') {
				rawTimestamp = new StringBuffer().append(rawTimestamp).append(c).toString();
			}
			raf.close();

			int stored = TimeSlots.fromCode(rawTimestamp);

			long fileMod = TimeSlots.fileTimestamp(storeFile);
			long dirMod = TimeSlots.fileTimestamp(storeDir);

			// The stored stamp must match the modification times of the license file and its folder
			if ((int)((fileMod / 1000L + dirMod / 1000L) % 1023L) + 1 != stored) {
				String[] btns = new String[]{bundle.getString(StringTable.get(366348))};
				ChoiceDialog.choose(appTitle, bundle.getString(StringTable.get(366579)), 2, btns);
			} else {
				return result;
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Writes the scrambled key and the name as two-byte-char lines, then the stamp, and returns
	 * false after showing a message if any step throws. If scrambling throws, the plain key is
	 * written.
	 */
	private static boolean storeLicense(String encoded, String name) {
		try {
			File storeDir = new File(baseDir, storeDirName);
			File storeFile = new File(storeDir, dataFileName);
			File stateDir = new File(baseDir, stateDirName);
			File stateFile = new File(stateDir, subFileName);

			storeDir.mkdirs();

			RandomAccessFile raf = new RandomAccessFile(storeFile, StringTable.get(363311));
			try {
				encoded = TokenParser.scramble(encoded);
			} catch (Exception ex) {
			}
			raf.writeChars(encoded);
			raf.writeChar('\n');
			raf.writeChars(name);
			raf.writeChar('\n');
			raf.close();

			// The times are read only after the store file is closed, so the stamp reflects this
			// write and matches what readStoredLicense recomputes.
			long fileMod = TimeSlots.fileTimestamp(storeFile);
			long dirMod = TimeSlots.fileTimestamp(storeDir);
			int stamp = (int)((fileMod / 1000L + dirMod / 1000L) % 1023L) + 1;

			stateDir.mkdirs();
			RandomAccessFile sf = new RandomAccessFile(stateFile, StringTable.get(363311));
			sf.writeChars(TimeSlots.toCode(stamp));
			sf.writeChar('\n');
			sf.close();
			return true;
		} catch (Exception ex) {
			Object[] args = new Object[]{ex.toString()};
			String[] btns = new String[]{bundle.getString(StringTable.get(366348))};
			ChoiceDialog.choose(appTitle, MessageFormat.format(bundle.getString(StringTable.get(366569)), args), 2, btns);
			return false;
		}
	}

	/**
	 * Shows the input dialog repeatedly until a key passes or isConfirmed reports true, in which
	 * case it returns null. Each failure shows one message and loops again. A saving error is
	 * reported by storeLicense, but the entered key is still returned.
	 */
	private static Vector promptForLicense() {
		InputDialog dlg = new InputDialog();
		dlg.setTitle(appTitle);
		dlg.setInput("");
		dlg.setName("");
		while (true) {
			dlg.showCentered();
			if (dlg.isConfirmed()) {
				dlg.dispose();
				return null;
			}

			String encoded = "";
			String name = "";
			boolean abort;
			int code = -2;
			try {
				// Input shorter than 39 chars makes substring throw, which is reported as an
				// unreadable key.
				encoded = dlg.getInput().substring(0, 39);
				name = dlg.getName();
				TokenParser p = new TokenParser();
				p.load(encoded);
				p.getSizeCode();
				code = p.getCode();
				abort = false;
			} catch (Exception ex) {
				abort = true;
			}
			String error = null;
			if (abort) {
				error = bundle.getString(StringTable.get(366301));
			} else if (code != 0 && code != expectedCode) {
				Object[] args = new Object[]{TimeSlots.toCode(code), TimeSlots.toCode(expectedCode)};
				error = MessageFormat.format(bundle.getString(StringTable.get(366318)), args);
			} else if (isBlank(name)) {
				error = bundle.getString(StringTable.get(366330));
			}

			if (error == null) {
				storeLicense(encoded, name);
				Vector result = new Vector(2);
				result.addElement(encoded);
				result.addElement(name);
				dlg.dispose();
				return result;
			}

			String[] btns = new String[]{bundle.getString(StringTable.get(366348))};
			ChoiceDialog.choose(appTitle, error, 2, btns);
		}
	}

	/**
	 * Runs Verifier.check and, when it returns a negative value or one at least expectedSlots,
	 * shows an explanation and then runs the callback. It returns false only when a dialog was
	 * shown and was not scrolled to the bottom; with enabled off there is no dialog, so the
	 * callback runs and the result is true.
	 */
	private static boolean confirmSlotCount(int expectedSlots) {
		String errorMsg = StringTable.get(365786);
		int verified = -1;
		MessageDialog md = null;
		String info;
		if (enabled) {
			md = new MessageDialog();
			md.setTitle(appTitle);
			md.display();
		}
		try {
			verified = Verifier.check(appTitle, expectedSlots, md);
		} catch (Exception ex) {
			verified = -1;
			errorMsg = ex.toString();
		}

		// A negative value also covers an exception from Verifier.check, whose text replaces the
		// default error message.
		if (verified < 0 || verified >= expectedSlots) {
			boolean pass = true;
			if (md != null) {
				if (verified < 0) {
					Object[] args = new Object[]{errorMsg};
					String msg = MessageFormat.format(bundle.getString(StringTable.get(365800)), args);
					info = msg;
				} else if (expectedSlots == 1) {
					info = bundle.getString(StringTable.get(365812));
				} else {
					Object[] args = new Object[]{new Integer(expectedSlots)};
					String msg = MessageFormat.format(bundle.getString(StringTable.get(365832)), args);
					info = msg;
				}
				md.showInNewDialog(info);
				pass = md.isScrolledToBottom();
				md.setVisible(false);
				md.dispose();
			}
			if (!pass) {
				return false;
			} else {
				try {
					if (callback != null) {
						callback.run();
					}
				} catch (Exception ignored) {
				}
			}
		}
		if (md != null) {
			md.setVisible(false);
			md.dispose();
		}
		return true;
	}

	public static boolean isBaseDirSet() {
		return baseDirSet;
	}

	public static void setEnabled(boolean flag) {
		enabled = flag;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setFeatureEnabled(boolean flag) {
		featureEnabled = flag;
	}

	public static boolean isFeatureEnabled() {
		return featureEnabled;
	}

	public static void setAppTitle(String title) {
		if (title != null) {
			appTitle = title;
		}
	}

	public static String getAppTitle() {
		return appTitle;
	}

	public static File getBaseDir() {
		return baseDir;
	}

	public static void setCallback(Callback cb) {
		callback = cb;
	}

	public static Callback getCallback() {
		return callback;
	}

	public static void setMinLevel(int level) {
		minLevel = level;
	}

	/**
	 * With null, bundle keys built as prefix + 0, prefix + 1, and so on are read until the first
	 * one that is missing or empty. A custom array is copied up to six entries; for example, eight
	 * entries give messageCount 6.
	 */
	public static void setMessages(String[] custom) {
		if (custom == null) {
			int i = 0;
			while (i < 6) {
				try {
					String key = StringTable.get(365778) + i;
					String msg = bundle.getString(key);
					if (msg.length() > 0) {
						messages[i] = msg;
						i++;
						continue;
					}
				} catch (Exception ignored) {
				}
				break;
			}
			messageCount = i;
		} else {
			messageCount = custom.length <= 6 ? custom.length : 6;
			for (int i = 0; i < messageCount; i++) {
				messages[i] = new String(custom[i]);
			}
		}
	}

	public static void initWithBaseDir(File dir) {
		init(dir, null, null);
	}

	public static void initWithKey(String key) {
		init(null, key, null);
	}

	public static void initWithKeyValue(String key, String name) {
		init(null, key, name);
	}

	/**
	 * A key that is passed in skips both the files and the prompt. Stored data is used when valid;
	 * the dialog appears only when stored data exists but is unusable, and missing or mismatched
	 * stored data counts as bad without a prompt. Any accepted key is parsed again so that its
	 * code can be checked against expectedCode.
	 */
	private static void init(File dir, String key, String keyName) {
		String encoded = null;
		String name = null;
		baseDir = dir;
		baseDirSet = baseDir != null;
		expectedCode = TimeSlots.computeSlot(7);
		boolean bad;
		if (key != null) {
			if (isValidLicense(key)) {
				encoded = key;
				name = keyName;
				bad = false;
			} else {
				bad = true;
			}
		} else {
			Vector stored = readStoredLicense();
			if (stored == null) {
				bad = true;
			} else {
				encoded = (String)stored.elementAt(0);
				name = (String)stored.elementAt(1);
				if (isValidLicense(encoded) && !isBlank(name)) {
					bad = false;
				} else {
					Vector prompted = promptForLicense();
					if (prompted == null) {
						bad = true;
					} else {
						encoded = (String)prompted.elementAt(0);
						name = (String)prompted.elementAt(1);
						bad = false;
					}
				}
			}
		}

		if (!bad) {
			try {
				int parsed = -2;
				TokenParser p = new TokenParser();
				p.load(encoded);
				// checkValue is assigned before the code check, so it keeps a key's size code even
				// when that key is then rejected.
				checkValue = p.getSizeCode();
				parsed = p.getCode();
				if (parsed != 0 && parsed != expectedCode) {
					bad = true;
				}
			} catch (Exception ex) {
				bad = true;
			}
		}

		pendingLicense = !bad && name != null ? new String(name) : null;
		// The shared parser always holds a key after init, so getSlotValue reads either the
		// license or the fallback key.
		parser.load(bad ? fallbackVersion : encoded);

		fallbackMode = bad;
		updateSlots();
	}

	private static void updateSlots() {
		slot0 = getSlotValue(0);
		slot1 = getSlotValue(1);
		slot2 = getSlotValue(2);
		slot3 = getSlotValue(3);
		slot4 = getSlotValue(4);
		slot5 = getSlotValue(5);
	}

	/**
	 * The checks run in order: index within messageCount, level at least minLevel, expiry not
	 * reached, token sum intact, then feature state. States 1 and 2 give validToken; state 3 gives
	 * pendingToken only while featureEnabled is true. Every other outcome, including any
	 * Throwable, gives baseToken.
	 */
	public static int getSlotValue(int idx) {
		try {
			if (idx < 0 || idx >= messageCount) {
				return baseToken;
			}
			if (parser == null || parser.getLevel() < minLevel) {
				return baseToken;
			}
			// A negative expiry index means the slot has no expiry date to check.
			int ts = parser.getExpiryIndex(idx);
			if (ts >= 0 && isExpired(parser.getExpiryDate(ts))) {
				return baseToken;
			}
			if (validToken != baseToken + pendingToken + checkOffset) {
				return baseToken;
			}
			switch (parser.getFeatureState(idx)) {
				case 1:
				case 2:
					return validToken;
				case 3:
					if (featureEnabled) {
						return pendingToken;
					}
					break;
				default:
					break;
			}
			return baseToken;
		} catch (Throwable t) {
			return baseToken;
		}
	}

	/**
	 * Returns the requested field only when slot 0 has expiry index 0; any other index, or any
	 * exception, gives 0.
	 */
	public static int parseField(String encoded, int field) {
		try {
			TokenParser p = new TokenParser();
			p.load(encoded);
			return p.getExpiryIndex(0) == 0 ? p.getField(field) : 0;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Maps size codes 1..100 to counts in growing steps, for example 6 to 10, 35 to 225 and 100 to
	 * Integer.MAX_VALUE; unknown codes give 0. load sits outside the try, so its exceptions reach
	 * the caller, while those from getSizeCode give 0.
	 */
	public static int parseCount(String encoded) {
		TokenParser p = new TokenParser();
		p.load(encoded);
		try {
			switch (p.getSizeCode()) {
				case 1: return 1;
				case 2: return 2;
				case 3: return 3;
				case 4: return 4;
				case 5: return 5;
				case 6: return 10;
				case 7: return 15;
				case 8: return 20;
				case 9: return 25;
				case 10: return 30;
				case 11: return 35;
				case 12: return 40;
				case 13: return 45;
				case 14: return 50;
				case 15: return 55;
				case 16: return 60;
				case 17: return 65;
				case 18: return 70;
				case 19: return 75;
				case 20: return 80;
				case 21: return 85;
				case 22: return 90;
				case 23: return 95;
				case 24: return 100;
				case 25: return 110;
				case 26: return 120;
				case 27: return 130;
				case 28: return 140;
				case 29: return 150;
				case 30: return 160;
				case 31: return 170;
				case 32: return 180;
				case 33: return 190;
				case 34: return 200;
				case 35: return 225;
				case 36: return 250;
				case 37: return 275;
				case 38: return 300;
				case 39: return 325;
				case 40: return 350;
				case 41: return 375;
				case 42: return 400;
				case 43: return 425;
				case 44: return 450;
				case 45: return 475;
				case 46: return 500;
				case 47: return 550;
				case 48: return 600;
				case 49: return 650;
				case 50: return 700;
				case 51: return 750;
				case 52: return 800;
				case 53: return 850;
				case 54: return 900;
				case 55: return 950;
				case 56: return 1000;
				case 57: return 1050;
				case 58: return 1100;
				case 59: return 1150;
				case 60: return 1200;
				case 61: return 1250;
				case 62: return 1300;
				case 63: return 1350;
				case 64: return 1400;
				case 65: return 1450;
				case 66: return 1500;
				case 67: return 1600;
				case 68: return 1700;
				case 69: return 1800;
				case 70: return 1900;
				case 71: return 2000;
				case 72: return 2100;
				case 73: return 2200;
				case 74: return 2300;
				case 75: return 2400;
				case 76: return 2500;
				case 77: return 2600;
				case 78: return 2700;
				case 79: return 2800;
				case 80: return 2900;
				case 81: return 3000;
				case 82: return 3500;
				case 83: return 4000;
				case 84: return 4500;
				case 85: return 5000;
				case 86: return 6000;
				case 87: return 7000;
				case 88: return 8000;
				case 89: return 9000;
				case 90: return 10000;
				case 91: return 15000;
				case 92: return 20000;
				case 93: return 25000;
				case 94: return 30000;
				case 95: return 40000;
				case 96: return 50000;
				case 97: return 100000;
				case 98: return 250000;
				case 99: return 500000;
				case 100: return Integer.MAX_VALUE;
				default: return 0;
			}
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Returns the key's level, not its code, and lets parser exceptions reach the caller.
	 */
	public static int parseCode(String encoded) {
		TokenParser p = new TokenParser();
		p.load(encoded);
		return p.getLevel();
	}

	public static String slotCode(int val) {
		return TimeSlots.toCode(val);
	}

	public static int parseType(String encoded) {
		TokenParser p = new TokenParser();
		p.load(encoded);
		return p.getCode();
	}

	public static int parseFieldAt(String encoded, int field) {
		TokenParser p = new TokenParser();
		p.load(encoded);
		return p.getField(field);
	}

	/**
	 * The key is loaded before the range check, so a bad key throws even for an index outside
	 * 0..5. A slot is active when its expiry index is 0, 1 or 2.
	 */
	public static boolean isSlotActive(String encoded, int idx) {
		TokenParser p = new TokenParser();
		p.load(encoded);
		if (idx < 0 || idx > 5) {
			return false;
		}
		int s = p.getExpiryIndex(idx);
		return s >= 0 && s <= 2;
	}

	public static boolean isSlotValid(String encoded, int idx) {
		return slotState(encoded, idx) == validToken;
	}

	/**
	 * Mirrors getSlotValue for any key without touching the shared parser, but it ignores minLevel
	 * and featureEnabled, so state 3 always yields pendingToken. It still depends on messageCount,
	 * and load runs outside the try.
	 */
	private static int slotState(String encoded, int idx) {
		TokenParser p = new TokenParser();
		p.load(encoded);
		try {
			if (idx < 0 || idx >= messageCount) {
				return baseToken;
			}
			if (p == null) {
				return baseToken;
			}
			int ts = p.getExpiryIndex(idx);
			if (ts >= 0 && isExpired(p.getExpiryDate(ts))) {
				return baseToken;
			}
			if (validToken != baseToken + pendingToken + checkOffset) {
				return baseToken;
			}
			switch (p.getFeatureState(idx)) {
				case 1:
				case 2:
					return validToken;
				case 3:
					return pendingToken;
				default:
					return baseToken;
			}
		} catch (Throwable t) {
			return baseToken;
		}
	}

	/**
	 * Reloads the key, overwrites only its code and then serializes it with toKey, so every other
	 * field stays as it was loaded.
	 */
	public static String encodeToken(String encoded, String name) {
		TokenParser p = new TokenParser();
		p.load(encoded);
		// Only the code is replaced, taken from the host id via TimeSlots.fromCode.
		p.setCode(TimeSlots.fromCode(SystemGlobals.getHostId()));
		return p.toKey();
	}
}
