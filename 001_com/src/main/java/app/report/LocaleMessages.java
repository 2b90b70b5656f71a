/*
 * Keeps a set of message texts for one locale, each held twice: in its own private field and in
 * messageMap under a fixed key constant. The constructor fills both for a given Locale by passing
 * StringTable ids to Utilities.getMessage. Every setter writes the map first and then the field,
 * so a getter and the map agree as long as values change only through setters. The key constants
 * are static and come from StringTable when the class is initialized. getMessageMap hands out the
 * live map, so callers can read all messages by key in one place.
 */
package app.report;

import app.strings.StringTable;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;
import java.util.Locale;

/**
 * Implements Cloneable so that clone below can rely on Object.clone. That copy is shallow: a clone
 * shares the very same messageMap object with its source, so a setter called on either object
 * changes the map that both of them return.
 */
public class LocaleMessages implements Cloneable {
	/**
	 * Like every message field here, it holds the same value that messageMap stores under its
	 * matching key constant. It is filled in the constructor and changed afterwards by its setter.
	 */
	private String messageI2;

	private String messageX2;

	private String messageW2;

	/**
	 * Not assigned by the constructor. It stays null, and KEY_MESSAGE_K2 is absent from
	 * messageMap, until setMessageK2 is called.
	 */
	private String messageK2;

	private String messageP3;

	private String messageQ3;

	private String messageZI;

	/**
	 * Both fields are composed in the constructor rather than taken straight from a lookup. The
	 * text looked up for the locale is placed between StringTable entries 92506 and 204423.
	 */
	private String messageY2, messageII;

	/**
	 * Object.clone copies each field by reference. The String fields are immutable, but messageMap
	 * is one HashMap object shared by both copies, so setting a message on the clone also changes
	 * the map the original returns. CloneNotSupportedException can only arise for classes that are
	 * not Cloneable, and this class is.
	 */
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Each step resolves one text for the given locale, stores it in its field and at once puts
	 * the same value into messageMap under the matching key. After construction, every field
	 * assigned here has an equal map entry. messageMap is already a non-null HashMap at this point
	 * because instance field initializers run before the constructor body, even though its
	 * declaration comes later in the file. The static key constants are set earlier still, when
	 * the class is initialized.
	 */
	public LocaleMessages(Locale locale) {
		// The same two-step pattern repeats for each entry below: look up the text for
		// StringTable.get(id) in the locale, then put it under the key that the matching setter
		// also uses.
		messageTitle = Utilities.getMessage(StringTable.get(202805), locale);
		messageMap.put(KEY_TITLE, messageTitle);
		messageHeader = Utilities.getMessage(StringTable.get(202833), locale);
		messageMap.put(KEY_HEADER, messageHeader);
		messageClone = Utilities.getMessage(StringTable.get(202859), locale);
		messageMap.put(KEY_MESSAGE_CLONE, messageClone);
		messageGetMessage = Utilities.getMessage(StringTable.get(202882), locale);
		messageMap.put(KEY_MESSAGE_GET_MESSAGE, messageGetMessage);
		messagePut = Utilities.getMessage(StringTable.get(202908), locale);
		messageMap.put(KEY_MESSAGE_PUT, messagePut);
		messageToString = Utilities.getMessage(StringTable.get(202925), locale);
		messageMap.put(KEY_MESSAGE_TO_STRING, messageToString);
		// messageI3 is stored under KEY_MESSAGE_I, not under a key named I3. setMessageI3 uses the
		// same key, so field and entry stay in step.
		messageI3 = Utilities.getMessage(StringTable.get(202947), locale);
		messageMap.put(KEY_MESSAGE_I, messageI3);
		messageZ = Utilities.getMessage(StringTable.get(202968), locale);
		messageMap.put(KEY_MESSAGE_Z, messageZ);
		messageC = Utilities.getMessage(StringTable.get(202987), locale);
		messageMap.put(KEY_MESSAGE_C, messageC);
		messageB = Utilities.getMessage(StringTable.get(203009), locale);
		messageMap.put(KEY_MESSAGE_B, messageB);
		messageD = Utilities.getMessage(StringTable.get(203030), locale);
		messageMap.put(KEY_MESSAGE_D, messageD);
		messageF = Utilities.getMessage(StringTable.get(203060), locale);
		messageMap.put(KEY_MESSAGE_F, messageF);
		messageS2 = Utilities.getMessage(StringTable.get(203085), locale);
		messageMap.put(KEY_MESSAGE_S2, messageS2);
		messageE2 = Utilities.getMessage(StringTable.get(203113), locale);
		messageMap.put(KEY_MESSAGE_E2, messageE2);
		messageH2 = Utilities.getMessage(StringTable.get(203147), locale);
		messageMap.put(KEY_MESSAGE_H2, messageH2);
		messageL2 = Utilities.getMessage(StringTable.get(203177), locale);
		messageMap.put(KEY_MESSAGE_L2, messageL2);
		messageN2 = Utilities.getMessage(StringTable.get(203211), locale);
		messageMap.put(KEY_MESSAGE_N2, messageN2);
		messageP2 = Utilities.getMessage(StringTable.get(203254), locale);
		messageMap.put(KEY_MESSAGE_P2, messageP2);
		messageQ = Utilities.getMessage(StringTable.get(203294), locale);
		messageMap.put(KEY_MESSAGE_Q, messageQ);
		messageRW = Utilities.getMessage(StringTable.get(203310), locale);
		messageMap.put(KEY_MESSAGE_RW, messageRW);
		messageT = Utilities.getMessage(StringTable.get(203331), locale);
		messageMap.put(KEY_MESSAGE_T, messageT);
		messageU2 = Utilities.getMessage(StringTable.get(203367), locale);
		messageMap.put(KEY_MESSAGE_U2, messageU2);
		messageV2 = Utilities.getMessage(StringTable.get(203404), locale);
		messageMap.put(KEY_MESSAGE_V2, messageV2);
		messageW2 = Utilities.getMessage(StringTable.get(203441), locale);
		messageMap.put(KEY_MESSAGE_W2, messageW2);
		messageX2 = Utilities.getMessage(StringTable.get(203479), locale);
		messageMap.put(KEY_MESSAGE_X2, messageX2);
		messageY = Utilities.getMessage(StringTable.get(203490), locale);
		messageMap.put(KEY_MESSAGE_Y, messageY);
		messageI2 = Utilities.getMessage(StringTable.get(203504), locale);
		messageMap.put(KEY_MESSAGE_I2, messageI2);
		messageZ2 = Utilities.getMessage(StringTable.get(203531), locale);
		messageMap.put(KEY_MESSAGE_Z2, messageZ2);
		messageC2 = Utilities.getMessage(StringTable.get(203558), locale);
		messageMap.put(KEY_MESSAGE_C2, messageC2);
		messageB2 = Utilities.getMessage(StringTable.get(203582), locale);
		messageMap.put(KEY_MESSAGE_B2, messageB2);
		messageD2 = Utilities.getMessage(StringTable.get(203607), locale);
		messageMap.put(KEY_MESSAGE_D2, messageD2);
		messageF2 = Utilities.getMessage(StringTable.get(203633), locale);
		messageMap.put(KEY_MESSAGE_F2, messageF2);
		messageJ = Utilities.getMessage(StringTable.get(203659), locale);
		messageMap.put(KEY_MESSAGE_J, messageJ);
		messageS = Utilities.getMessage(StringTable.get(203685), locale);
		messageMap.put(KEY_MESSAGE_S, messageS);
		messageA = Utilities.getMessage(StringTable.get(203713), locale);
		messageMap.put(KEY_MESSAGE_A, messageA);
		messageE = Utilities.getMessage(StringTable.get(203744), locale);
		messageMap.put(KEY_MESSAGE_E, messageE);
		messageG = Utilities.getMessage(StringTable.get(203763), locale);
		messageMap.put(KEY_MESSAGE_G, messageG);
		messageH = Utilities.getMessage(StringTable.get(203780), locale);
		messageMap.put(KEY_MESSAGE_H, messageH);
		messageK = Utilities.getMessage(StringTable.get(203810), locale);
		messageMap.put(KEY_MESSAGE_K, messageK);
		messageL = Utilities.getMessage(StringTable.get(203850), locale);
		messageMap.put(KEY_MESSAGE_L, messageL);
		messageM = Utilities.getMessage(StringTable.get(203880), locale);
		messageMap.put(KEY_MESSAGE_M, messageM);
		messageN = Utilities.getMessage(StringTable.get(203920), locale);
		messageMap.put(KEY_MESSAGE_N, messageN);
		messageO = Utilities.getMessage(StringTable.get(203958), locale);
		messageMap.put(KEY_MESSAGE_O, messageO);
		// messageP3 and messageQ3 go under KEY_MESSAGE_P_3 and KEY_MESSAGE_Q_3. The key names
		// differ from the field names, but setMessageP3 and setMessageQ3 use the same constants.
		messageP3 = Utilities.getMessage(StringTable.get(204006), locale);
		messageMap.put(KEY_MESSAGE_P_3, messageP3);
		messageQ3 = Utilities.getMessage(StringTable.get(204042), locale);
		messageMap.put(KEY_MESSAGE_Q_3, messageQ3);
		messageR = Utilities.getMessage(StringTable.get(204075), locale);
		messageMap.put(KEY_MESSAGE_R, messageR);
		// Stored under KEY_MESSAGE_T_2, the same constant that setMessageT2 uses, so a later set
		// replaces this entry.
		messageT2 = Utilities.getMessage(StringTable.get(204099), locale);
		messageMap.put(KEY_MESSAGE_T_2, messageT2);
		messageU = Utilities.getMessage(StringTable.get(204125), locale);
		messageMap.put(KEY_MESSAGE_U, messageU);
		messageV = Utilities.getMessage(StringTable.get(204141), locale);
		messageMap.put(KEY_MESSAGE_V, messageV);
		messageW = Utilities.getMessage(StringTable.get(204167), locale);
		messageMap.put(KEY_MESSAGE_W, messageW);
		messageX = Utilities.getMessage(StringTable.get(204192), locale);
		messageMap.put(KEY_MESSAGE_X, messageX);
		messageZI = Utilities.getMessage(StringTable.get(204220), locale);
		messageMap.put(KEY_MESSAGE_ZI, messageZI);
		messageCI = Utilities.getMessage(StringTable.get(204247), locale);
		messageMap.put(KEY_MESSAGE_CI, messageCI);
		messageBI = Utilities.getMessage(StringTable.get(204267), locale);
		messageMap.put(KEY_MESSAGE_BI, messageBI);
		messageDI = Utilities.getMessage(StringTable.get(204286), locale);
		messageMap.put(KEY_MESSAGE_DI, messageDI);
		messageFI = Utilities.getMessage(StringTable.get(204306), locale);
		messageMap.put(KEY_MESSAGE_FI, messageFI);
		messageJI = Utilities.getMessage(StringTable.get(204326), locale);
		messageMap.put(KEY_MESSAGE_JI, messageJI);
		messageSI = Utilities.getMessage(StringTable.get(204347), locale);
		messageMap.put(KEY_MESSAGE_SI, messageSI);
		messageAI = Utilities.getMessage(StringTable.get(204372), locale);
		messageMap.put(KEY_MESSAGE_AI, messageAI);
		// Unlike the entries above, the looked-up text is not stored as it stands. A StringBuffer
		// joins StringTable entry 92506, the text for the locale and entry 204423, and the joined
		// string is what both the field and the map hold. For example, with outer entries L and R
		// and lookup result M, the stored value is L, then M, then R.
		messageY2 = new StringBuffer().append(StringTable.get(92506))
				.append(Utilities.getMessage(StringTable.get(204394), locale))
				.append(StringTable.get(204423)).toString();
		messageMap.put(KEY_MESSAGE_Y2, messageY2);
		// Built the same way as messageY2, with the same two outer entries; only the looked-up id
		// differs, so the two values share their prefix and suffix.
		messageII = new StringBuffer().append(StringTable.get(92506))
				.append(Utilities.getMessage(StringTable.get(204426), locale))
				.append(StringTable.get(204423)).toString();
		messageMap.put(KEY_MESSAGE_II, messageII);
	}

	private String messageP2;

	/**
	 * Left null by the constructor. KEY_MESSAGE_O2 appears in messageMap only after setMessageO2
	 * runs, so before that a map lookup returns null, just as the getter does.
	 */
	private String messageO2;

	/**
	 * Also not set by the constructor; getMessageM2 returns null until setMessageM2 assigns it.
	 */
	private String messageM2;

	private String messageO;

	private String messageN;

	/**
	 * messageJ2 has no constructor lookup either, so code reading messageMap must not expect
	 * KEY_MESSAGE_J2 to be present by default.
	 */
	private String messageJ2;

	private String messageS2;

	/**
	 * Null after construction, like messageJ2. setMessageA2 is the only way in this class to give
	 * it a value and a map entry.
	 */
	private String messageA2;

	private String messageE2;

	/**
	 * Same as messageA2: no constructor lookup, so it is null until setMessageG2.
	 */
	private String messageG2;

	private String messageH2;

	private String messageL2;

	private String messageN2;

	private String messageT;

	private String messageU2;

	private String messageV2;

	private String messageY;

	private String messageQ;

	private String messageRW;

	private String messageG;

	private String messageH;

	private String messageK;

	private String messageL;

	private String messageM;

	private String messageD2;

	private String messageZ2;

	private String messageF2;

	private String messageJ;

	private String messageB2;

	private String messageC2;

	private String messageE;

	private String messageR;

	private String messageT2;

	private String messageU;

	private String messagePut;

	private String messageToString;

	private String messageGetMessage;

	/**
	 * Filled first in the constructor and keyed by KEY_TITLE rather than by a KEY_MESSAGE_
	 * constant.
	 */
	private String messageTitle;

	private String messageHeader;

	private String messageClone;

	private String messageC;

	private String messageB;

	private String messageD;

	private String messageF;

	/**
	 * Getters read only the field, never messageMap. A value put into the map directly through
	 * getMessageMap is therefore not seen here.
	 */
	public String getMessagePut() {
		return messagePut;
	}

	/**
	 * Every setter follows this order: the map entry is written first, then the field, leaving
	 * both equal. A null argument is stored too; HashMap accepts null values, so the key stays in
	 * the map mapped to null instead of being removed.
	 */
	public void setMessagePut(String messagePut) {
		messageMap.put(KEY_MESSAGE_PUT, messagePut);
		this.messagePut = messagePut;
	}

	public String getMessageC() {
		return messageC;
	}

	public String getMessageD() {
		return messageD;
	}

	public String getMessageB() {
		return messageB;
	}

	public String getMessageF() {
		return messageF;
	}

	public String getMessageToString() {
		return messageToString;
	}

	/**
	 * Returns the value the map holds under KEY_MESSAGE_I, provided it was changed only through
	 * setMessageI3.
	 */
	public String getMessageI3() {
		return messageI3;
	}

	public String getMessageZ() {
		return messageZ;
	}

	// --- setter

	public void setMessageC(String messageC) {
		messageMap.put(KEY_MESSAGE_C, messageC);
		this.messageC = messageC;
	}

	public void setMessageD(String messageD) {
		messageMap.put(KEY_MESSAGE_D, messageD);
		this.messageD = messageD;
	}

	public void setMessageB(String messageB) {
		messageMap.put(KEY_MESSAGE_B, messageB);
		this.messageB = messageB;
	}

	public void setMessageF(String messageF) {
		messageMap.put(KEY_MESSAGE_F, messageF);
		this.messageF = messageF;
	}

	public void setMessageToString(String messageToString) {
		messageMap.put(KEY_MESSAGE_TO_STRING, messageToString);
		this.messageToString = messageToString;
	}

	/**
	 * The parameter is named messageI, but the method writes the messageI3 field and the
	 * KEY_MESSAGE_I entry.
	 */
	public void setMessageI3(String messageI) {
		messageMap.put(KEY_MESSAGE_I, messageI);
		this.messageI3 = messageI;
	}

	public void setMessageZ(String messageZ) {
		messageMap.put(KEY_MESSAGE_Z, messageZ);
		this.messageZ = messageZ;
	}

	public String getMessageH() {
		return messageH;
	}

	public String getMessageN() {
		return messageN;
	}

	public String getMessageG() {
		return messageG;
	}

	public String getMessageK() {
		return messageK;
	}

	public String getMessageO() {
		return messageO;
	}

	public String getMessageM() {
		return messageM;
	}

	public String getMessageD2() {
		return messageD2;
	}

	public String getMessageZ2() {
		return messageZ2;
	}

	public String getMessageF2() {
		return messageF2;
	}

	public String getMessageJ() {
		return messageJ;
	}

	public String getMessageR() {
		return messageR;
	}

	public String getMessageB2() {
		return messageB2;
	}

	public String getMessageC2() {
		return messageC2;
	}

	public String getMessageL() {
		return messageL;
	}

	public String getMessageU() {
		return messageU;
	}

	public String getMessageE() {
		return messageE;
	}

	/**
	 * @param messageH
	 *            The messageH to set.
	 */
	public void setMessageH(String messageH) {
		// Reading the static constant through this gives the same key as the plain name. The key
		// and value locals only name the arguments of the put.
		String key = this.KEY_MESSAGE_H;
		String value = messageH;
		messageMap.put(key, value);
		this.messageH = messageH;
	}

	public void setMessageN(String messageN) {
		String key = this.KEY_MESSAGE_N;
		String value = messageN;
		messageMap.put(key, value);
		this.messageN = messageN;
	}

	public void setMessageG(String messageG) {
		messageMap.put(KEY_MESSAGE_G, messageG);
		this.messageG = messageG;
	}

	/**
	 * The single-letter parameter k is the new value for messageK. It is stored under
	 * KEY_MESSAGE_K with the same put-then-assign order as the other setters.
	 */
	public void setMessageK(String k) {
		String key = this.KEY_MESSAGE_K;
		String value = k;
		messageMap.put(key, value);
		this.messageK = k;
	}

	public void setMessageO(String messageO) {
		messageMap.put(KEY_MESSAGE_O, messageO);
		this.messageO = messageO;
	}

	public void setMessageM(String messageM) {
		messageMap.put(KEY_MESSAGE_M, messageM);
		this.messageM = messageM;
	}

	public void setMessageD2(String messageD2) {
		messageMap.put(KEY_MESSAGE_D2, messageD2);
		this.messageD2 = messageD2;
	}

	public void setMessageZ2(String messageZ2) {
		messageMap.put(KEY_MESSAGE_Z2, messageZ2);
		this.messageZ2 = messageZ2;
	}

	public void setMessageF2(String messageF2) {
		messageMap.put(KEY_MESSAGE_F2, messageF2);
		this.messageF2 = messageF2;
	}

	public void setMessageJ(String messageJ) {
		messageMap.put(KEY_MESSAGE_J, messageJ);
		this.messageJ = messageJ;
	}

	public void setMessageR(String messageR) {
		messageMap.put(KEY_MESSAGE_R, messageR);
		this.messageR = messageR;
	}

	public void setMessageB2(String messageB2) {
		messageMap.put(KEY_MESSAGE_B2, messageB2);
		this.messageB2 = messageB2;
	}

	public void setMessageC2(String messageC2) {
		messageMap.put(KEY_MESSAGE_C2, messageC2);
		this.messageC2 = messageC2;
	}

	public void setMessageL(String messageL) {
		messageMap.put(KEY_MESSAGE_L, messageL);
		this.messageL = messageL;
	}

	public void setMessageU(String messageU) {
		messageMap.put(KEY_MESSAGE_U, messageU);
		this.messageU = messageU;
	}

	/**
	 * Same put-then-assign order as every setter, with e as the new value for messageE under
	 * KEY_MESSAGE_E.
	 */
	public void setMessageE(String e) {
		String key = this.KEY_MESSAGE_E;
		String value = e;
		messageMap.put(key, value);
		this.messageE = e;
	}

	private String messageI3;

	private String messageZ;

	private String messageS;

	private String messageA;

	private String messageAI;

	private String messageX;

	private String messageW;

	private String messageV;

	private String messageCI;

	private String messageFI;

	private String messageBI;

	private String messageDI;

	private String messageSI;

	private String messageJI;

	/**
	 * Declared as a raw HashMap, so keys and values are typed Object and callers of getMessageMap
	 * must cast. Its initializer runs before any constructor body, which is why the constructor
	 * can put into it even though the declaration appears later.
	 */
	private HashMap messageMap = new HashMap<>();

	public String getMessageS() {
		return messageS;
	}

	public String getMessageA() {
		return messageA;
	}

	// --- setter

	/**
	 * @param s
	 *            The messageS to set.
	 */
	public void setMessageS(String s) {
		String key = this.KEY_MESSAGE_S;
		String value = s;
		messageMap.put(key, value);
		this.messageS = s;
	}

	public void setMessageA(String messageA) {
		messageMap.put(KEY_MESSAGE_A, messageA);
		this.messageA = messageA;
	}

	public String getMessageAI() {
		return messageAI;
	}

	/**
	 * Writes the entry under KEY_MESSAGE_AI, replacing the one the constructor put there, and then
	 * the field.
	 */
	public void setMessageAI(String ai) {
		String key = this.KEY_MESSAGE_AI;
		String value = ai;
		messageMap.put(key, value);
		this.messageAI = ai;
	}

	public String getMessageX() {
		return messageX;
	}

	public String getMessageW() {
		return messageW;
	}

	public String getMessageV() {
		return messageV;
	}

	public void setMessageX(String messageX) {
		messageMap.put(KEY_MESSAGE_X, messageX);
		this.messageX = messageX;
	}

	public void setMessageW(String messageW) {
		messageMap.put(KEY_MESSAGE_W, messageW);
		this.messageW = messageW;
	}

	public void setMessageV(String messageV) {
		messageMap.put(KEY_MESSAGE_V, messageV);
		this.messageV = messageV;
	}

	public String getMessageCI() {
		return messageCI;
	}

	public String getMessageFI() {
		return messageFI;
	}

	public String getMessageBI() {
		return messageBI;
	}

	public String getMessageDI() {
		return messageDI;
	}

	public String getMessageSI() {
		return messageSI;
	}

	public String getMessageJI() {
		return messageJI;
	}

	public void setMessageCI(String messageCI) {
		messageMap.put(KEY_MESSAGE_CI, messageCI);
		this.messageCI = messageCI;
	}

	public void setMessageFI(String messageFI) {
		messageMap.put(KEY_MESSAGE_FI, messageFI);
		this.messageFI = messageFI;
	}

	public void setMessageBI(String messageBI) {
		messageMap.put(KEY_MESSAGE_BI, messageBI);
		this.messageBI = messageBI;
	}

	public void setMessageDI(String di) {
		String key = this.KEY_MESSAGE_DI;
		String value = di;
		messageMap.put(key, value);
		this.messageDI = di;
	}

	public void setMessageSI(String messageSI) {
		messageMap.put(KEY_MESSAGE_SI, messageSI);
		this.messageSI = messageSI;
	}

	public void setMessageJI(String messageJI) {
		messageMap.put(KEY_MESSAGE_JI, messageJI);
		this.messageJI = messageJI;
	}

	/**
	 * @return Returns the messageMap.
	 */
	public HashMap getMessageMap() {
		// Returns the live map, not a copy. Callers see later setter changes, and anything they
		// put or remove changes the map without touching the matching field, after which a getter
		// and the map can disagree.
		return messageMap;
	}

	public String getMessageJ2() {
		return messageJ2;
	}

	public String getMessageS2() {
		return messageS2;
	}

	public String getMessageA2() {
		return messageA2;
	}

	public String getMessageE2() {
		return messageE2;
	}

	public String getMessageG2() {
		return messageG2;
	}

	public String getMessageH2() {
		return messageH2;
	}

	/**
	 * Returns null unless setMessageK2 has run, since the constructor does not fill this field.
	 */
	public String getMessageK2() {
		return messageK2;
	}

	public String getMessageL2() {
		return messageL2;
	}

	public String getMessageM2() {
		return messageM2;
	}

	public String getMessageN2() {
		return messageN2;
	}

	public String getMessageO2() {
		return messageO2;
	}

	public String getMessageP2() {
		return messageP2;
	}

	/**
	 * This and the A2, G2, K2, M2 and O2 setters are the only way in this class to add those keys
	 * to messageMap.
	 */
	public void setMessageJ2(String messageJ2) {
		messageMap.put(KEY_MESSAGE_J2, messageJ2);
		this.messageJ2 = messageJ2;
	}

	public void setMessageS2(String messageS2) {
		messageMap.put(KEY_MESSAGE_S2, messageS2);
		this.messageS2 = messageS2;
	}

	public void setMessageA2(String messageA2) {
		messageMap.put(KEY_MESSAGE_A2, messageA2);
		this.messageA2 = messageA2;
	}

	public void setMessageE2(String messageE2) {
		messageMap.put(KEY_MESSAGE_E2, messageE2);
		this.messageE2 = messageE2;
	}

	public void setMessageG2(String messageG2) {
		messageMap.put(KEY_MESSAGE_G2, messageG2);
		this.messageG2 = messageG2;
	}

	public void setMessageH2(String messageH2) {
		messageMap.put(KEY_MESSAGE_H2, messageH2);
		this.messageH2 = messageH2;
	}

	public void setMessageK2(String messageK2) {
		messageMap.put(KEY_MESSAGE_K2, messageK2);
		this.messageK2 = messageK2;
	}

	public void setMessageL2(String messageL2) {
		messageMap.put(KEY_MESSAGE_L2, messageL2);
		this.messageL2 = messageL2;
	}

	public void setMessageM2(String messageM2) {
		messageMap.put(KEY_MESSAGE_M2, messageM2);
		this.messageM2 = messageM2;
	}

	public void setMessageN2(String messageN2) {
		messageMap.put(KEY_MESSAGE_N2, messageN2);
		this.messageN2 = messageN2;
	}

	public void setMessageO2(String messageO2) {
		messageMap.put(KEY_MESSAGE_O2, messageO2);
		this.messageO2 = messageO2;
	}

	public void setMessageP2(String messageP2) {
		messageMap.put(KEY_MESSAGE_P2, messageP2);
		this.messageP2 = messageP2;
	}

	public String getMessageRW() {
		return messageRW;
	}

	public String getMessageQ() {
		return messageQ;
	}

	public void setMessageRW(String messageRW) {
		messageMap.put(KEY_MESSAGE_RW, messageRW);
		this.messageRW = messageRW;
	}

	public void setMessageQ(String messageQ) {
		messageMap.put(KEY_MESSAGE_Q, messageQ);
		this.messageQ = messageQ;
	}

	/**
	 * Returns the text kept under KEY_MESSAGE_CLONE. It is a plain field read and does not involve
	 * the clone method.
	 */
	public String getMessageClone() {
		return messageClone;
	}

	/**
	 * @param clone
	 *            The clone to set.
	 */
	public void setMessageClone(String clone) {
		String key = this.KEY_MESSAGE_CLONE;
		String value = clone;
		messageMap.put(key, value);
		this.messageClone = clone;
	}

	public String getMessageTitle() {
		return messageTitle;
	}

	/**
	 * @param messageTitle
	 *            The messageTitle to set.
	 */
	public void setMessageTitle(String messageTitle) {
		// KEY_TITLE and KEY_HEADER are the two keys without the KEY_MESSAGE_ prefix; this setter
		// still keeps map and field in step.
		String key = this.KEY_TITLE;
		String value = messageTitle;
		messageMap.put(key, value);
		this.messageTitle = messageTitle;
	}

	public String getMessageHeader() {
		return messageHeader;
	}

	public void setMessageHeader(String header) {
		String key = this.KEY_HEADER;
		String value = header;
		messageMap.put(key, value);
		this.messageHeader = header;
	}

	/** Getter */
	public String getMessageV2() {
		return messageV2;
	}

	public String getMessageY() {
		return messageY;
	}

	public String getMessageU2() {
		return messageU2;
	}

	public String getMessageT() {
		return messageT;
	}

	public String getMessageX2() {
		return messageX2;
	}

	public String getMessageW2() {
		return messageW2;
	}

	// Setter
	public void setMessageV2(String messageV2) {
		messageMap.put(KEY_MESSAGE_V2, messageV2);
		this.messageV2 = messageV2;
	}

	public void setMessageY(String messageY) {
		messageMap.put(KEY_MESSAGE_Y, messageY);
		this.messageY = messageY;
	}

	public void setMessageU2(String messageU2) {
		messageMap.put(KEY_MESSAGE_U2, messageU2);
		this.messageU2 = messageU2;
	}

	public void setMessageT(String messageT) {
		messageMap.put(KEY_MESSAGE_T, messageT);
		this.messageT = messageT;
	}

	public void setMessageX2(String messageX2) {
		messageMap.put(KEY_MESSAGE_X2, messageX2);
		this.messageX2 = messageX2;
	}

	public void setMessageW2(String messageW2) {
		messageMap.put(KEY_MESSAGE_W2, messageW2);
		this.messageW2 = messageW2;
	}

	/**
	 * @return Returns the messageI2.
	 */
	public String getMessageI2() {
		return messageI2;
	}

	/**
	 * @param i2
	 *            The messageI2 to set.
	 */
	public void setMessageI2(String i2) {
		String key = this.KEY_MESSAGE_I2;
		String value = i2;
		messageMap.put(key, value);
		this.messageI2 = i2;
	}

	/**
	 * @return Returns the messageP3.
	 */
	public String getMessageP3() {
		return messageP3;
	}

	/**
	 * @return Returns the messageQ3.
	 */
	public String getMessageQ3() {
		return messageQ3;
	}

	/**
	 * @param p3
	 *            The messageP3 to set.
	 */
	public void setMessageP3(String p3) {
		// Uses KEY_MESSAGE_P_3, the same constant as the constructor, so setting here replaces
		// that entry rather than adding a second one.
		messageMap.put(KEY_MESSAGE_P_3, p3);
		this.messageP3 = p3;
	}

	/**
	 * @param q3
	 *            The messageQ3 to set.
	 */
	public void setMessageQ3(String q3) {
		messageMap.put(KEY_MESSAGE_Q_3, q3);
		this.messageQ3 = q3;
	}

	/**
	 * @return Returns the messageZI.
	 */
	public String getMessageZI() {
		return messageZI;
	}

	/**
	 * @param zi
	 *            The messageZI to set.
	 */
	public void setMessageZI(String zi) {
		messageMap.put(KEY_MESSAGE_ZI, zi);
		this.messageZI = zi;
	}

	/**
	 * @return Returns the messageGetMessage.
	 */
	public String getMessageGetMessage() {
		return messageGetMessage;
	}

	/**
	 * @param getMessage
	 *            The messageGetMessage to set.
	 */
	public void setMessageGetMessage(String getMessage) {
		String key = this.KEY_MESSAGE_GET_MESSAGE;
		String value = getMessage;
		messageMap.put(key, value);
		this.messageGetMessage = getMessage;
	}

	/**
	 * @return Returns the messageT2.
	 */
	public String getMessageT2() {
		return messageT2;
	}

	/**
	 * @param message
	 *            The message to set.
	 */
	public void setMessageT2(String message) {
		String key = this.KEY_MESSAGE_T_2;
		String value = message;
		messageMap.put(key, value);
		this.messageT2 = message;
	}

	/**
	 * @return Returns the messageII.
	 */
	public String getMessageII() {
		return messageII;
	}

	/**
	 * @return Returns the messageY2.
	 */
	public String getMessageY2() {
		return messageY2;
	}

	/**
	 * @param ii
	 *            The messageII to set.
	 */
	public void setMessageII(String ii) {
		// A value set here replaces the composed string built in the constructor. No prefix or
		// suffix is added, so callers must pass the full text if they want the same form.
		String key = this.KEY_MESSAGE_II;
		String value = ii;
		messageMap.put(key, value);
		this.messageII = ii;
	}

	/**
	 * @param y2
	 *            The messageY2 to set.
	 */
	public void setMessageY2(String y2) {
		// Like setMessageII, this stores the argument as given, without the outer entries the
		// constructor wraps around the looked-up text.
		String key = this.KEY_MESSAGE_Y2;
		String value = y2;
		messageMap.put(key, value);
		this.messageY2 = y2;
	}

	// --- constant ---

	private static final String KEY_MESSAGE_C = StringTable.get(201610);

	/**
	 * Static finals are evaluated once, when the class is initialized and before any constructor
	 * runs, so every instance and every setter uses the same key strings. If two constants
	 * resolved to equal strings they would share one map entry, and the later put would win.
	 */
	private static final String KEY_MESSAGE_D = StringTable.get(201644);

	private static final String KEY_MESSAGE_B = StringTable.get(201631);

	private static final String KEY_MESSAGE_TO_STRING = StringTable
			.get(201573);

	private static final String KEY_MESSAGE_I = StringTable.get(201583);

	private static final String KEY_MESSAGE_Z = StringTable.get(201592);

	private static final String KEY_MESSAGE_F = StringTable.get(201666);

	private static final String KEY_MESSAGE_PUT = StringTable.get(201562);

	private static final String KEY_MESSAGE_H = StringTable.get(201938);

	private static final String KEY_MESSAGE_N = StringTable.get(202030);

	private static final String KEY_MESSAGE_G = StringTable.get(201933);

	private static final String KEY_MESSAGE_K = StringTable.get(201956);

	private static final String KEY_MESSAGE_O = StringTable.get(202048);

	private static final String KEY_MESSAGE_M = StringTable.get(202002);

	private static final String KEY_MESSAGE_D2 = StringTable.get(201856);

	private static final String KEY_MESSAGE_Z2 = StringTable.get(201816);

	private static final String KEY_MESSAGE_F2 = StringTable.get(201870);

	private static final String KEY_MESSAGE_J = StringTable.get(201884);

	private static final String KEY_MESSAGE_R = StringTable.get(202076);

	private static final String KEY_MESSAGE_B2 = StringTable.get(201843);

	private static final String KEY_MESSAGE_C2 = StringTable.get(201831);

	private static final String KEY_MESSAGE_L = StringTable.get(201984);

	private static final String KEY_MESSAGE_U = StringTable.get(202102);

	private static final String KEY_MESSAGE_E = StringTable.get(143916);

	private static final String KEY_MESSAGE_S = StringTable.get(201898);

	private static final String KEY_MESSAGE_A = StringTable.get(201914);

	private static final String KEY_MESSAGE_AI = StringTable.get(202238);

	private static final String KEY_MESSAGE_X = StringTable.get(202133);

	private static final String KEY_MESSAGE_W = StringTable.get(202120);

	private static final String KEY_MESSAGE_V = StringTable.get(202106);

	private static final String KEY_MESSAGE_CI = StringTable.get(202185);

	private static final String KEY_MESSAGE_FI = StringTable.get(202208);

	private static final String KEY_MESSAGE_BI = StringTable.get(202193);

	private static final String KEY_MESSAGE_DI = StringTable.get(202200);

	private static final String KEY_MESSAGE_SI = StringTable.get(202225);

	private static final String KEY_MESSAGE_JI = StringTable.get(202216);

	private static final String KEY_MESSAGE_J2 = StringTable.get(202471);

	private static final String KEY_MESSAGE_S2 = StringTable.get(201679);

	private static final String KEY_MESSAGE_A2 = StringTable.get(202454);

	private static final String KEY_MESSAGE_E2 = StringTable.get(201695);

	private static final String KEY_MESSAGE_G2 = StringTable.get(202282);

	private static final String KEY_MESSAGE_H2 = StringTable.get(201717);

	/**
	 * Key for messageK2, which enters the map only through setMessageK2.
	 */
	private static final String KEY_MESSAGE_K2 = StringTable.get(202482);

	private static final String KEY_MESSAGE_L2 = StringTable.get(201735);

	private static final String KEY_MESSAGE_M2 = StringTable.get(202522);

	private static final String KEY_MESSAGE_N2 = StringTable.get(201757);

	private static final String KEY_MESSAGE_O2 = StringTable.get(202499);

	private static final String KEY_MESSAGE_P2 = StringTable.get(201788);

	private static final String KEY_MESSAGE_RW = StringTable.get(202409);

	private static final String KEY_MESSAGE_Q = StringTable.get(202295);

	private static final String KEY_MESSAGE_CLONE = StringTable
			.get(202608);

	private static final String KEY_TITLE = StringTable.get(202266);

	private static final String KEY_HEADER = StringTable.get(202252);

	private static final String KEY_MESSAGE_V2 = StringTable.get(202358);

	private static final String KEY_MESSAGE_Y = StringTable.get(202432);

	private static final String KEY_MESSAGE_U2 = StringTable.get(202333);

	private static final String KEY_MESSAGE_T = StringTable.get(202309);

	private static final String KEY_MESSAGE_X2 = StringTable.get(202428);

	private static final String KEY_MESSAGE_W2 = StringTable.get(202383);

	private static final String KEY_MESSAGE_I2 = StringTable.get(202439);

	private static final String KEY_MESSAGE_P_3 = StringTable
			.get(202563);

	private static final String KEY_MESSAGE_Q_3 = StringTable
			.get(202587);

	private static final String KEY_MESSAGE_ZI = StringTable.get(202548);

	private static final String KEY_MESSAGE_GET_MESSAGE = StringTable
			.get(202619);

	private static final String KEY_MESSAGE_T_2 = StringTable.get(202088);

	private static final String KEY_MESSAGE_II = StringTable.get(202167);

	/**
	 * Key for the composed messageY2; the map entry under it holds the full text with prefix and
	 * suffix.
	 */
	private static final String KEY_MESSAGE_Y2 = StringTable.get(202149);
}
