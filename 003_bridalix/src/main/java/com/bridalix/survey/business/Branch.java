package com.bridalix.survey.business;

import com.bridalix.survey.constants.StringConstants;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.StringTokenizer;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;

/**
 * A branch holds conditions named by formula ids "a", "b", ... in list order, a boolean formula
 * over those ids, and a filter bit set or redirect to apply.
 */
public class Branch implements Cloneable {
	// --- Constants for Branch: ---
	public static final int FORMULA_TYPE_AND = 0;

	public static final int FORMULA_TYPE_OR = 1;

	public static final int FORMULA_TYPE_XOR = 2;

	public static final int FORMULA_TYPE_CUSTOMIZED = 3;

	public static final int ACTION_FILTER = 0; // 0: branch turns "on" options.

	public static final int ACTION_REDIRECT = 1; // 1: branch redirects to a

	// page.

	public static final int ACTION_OTHER = 2;

	private static final String AND_OPERATOR = " and ";

	private static final String OR_OPERATOR = " or ";

	// --- Variables for Branch: ---

	private long branchId; // ID of branch.

	private ArrayList conditions; // Array of conditions for branch.

	private String branchTitle; // Title signifying questions/responses

							// branched,

	// or any other description.

	private String formula; // Boolean expression composed from

	// branchConditions.

	private BitSet filterArray; // Array with filter information generated

	// from branchConditions.

	private int lastQuestionNo; // Number of last question with reference from

	// branch.

	private String readableFormula; // Formula to display to user.

	protected boolean verifyConditions; // Should conditions be verified, or be

	// "blind"?

	private int actionType; // The type of action to be performed, ACTION_FILTER,

	// ACTION_REDIRECT or ACTION_OTHER.

	private String redirectAddress; // Address redirected to when conditions for

	// branch are met, if actionType equals

	// ACTION_REDIRECT.

	private JEP parser = new JEP();

	private Node formulaNode; // Compiled expression to speed up evaluation.

	// Logger:
	protected static Logger log = Logger
			.getLogger("com.bridalix.survey.business.Branch");

	// constructor:
	public Branch() {
		conditions = new ArrayList();
		filterArray = new BitSet();
	}

	public String toString() {
		StringBuffer rep = new StringBuffer();

		rep.append("Branch title: " + getBranchTitle() + ", ");
		rep.append("Branch ID: " + getBranchId() + ", ");
		rep.append("Readable formula: " + getReadableFormula() + ", ");
		rep.append("Filter array: " + getFilterArray() + ", ");
		rep.append("Action type: "
				+ (getActionType() == 0 ? "FILTER" : "REDIRECT") + ", ");
		rep.append("Redirect Address: " + getRedirectAddress() + ", ");
		rep.append("Last question number: " + getLastQuestionNo() + ", ");
		rep.append("Verify conditions: " + isVerifyConditions() + "\n");
		rep.append("Conditions:\n");
		for (int i = 0; i < conditions.size(); i++) {
			rep.append(((Condition) conditions.get(i)).toString());
		}
		rep
		.append("----------------------------- end branch -----------------------------");

		return rep.toString();
	}

	/**
	 * The id is reset to 0 and the filter set and every condition are copied. The parser and
	 * formulaNode stay shared with the original, because super.clone copies only the references.
	 */
	public Object clone() throws CloneNotSupportedException {
		Branch thisBranchClone = (Branch) super.clone();
		thisBranchClone.setBranchId(0);
		thisBranchClone.setFilterArray((BitSet) getFilterArray().clone());
		thisBranchClone.setActionType(getActionType());

		if (conditions != null) {
			ArrayList conditionsClone = (ArrayList) conditions.clone();
			for (int i = 0; i < conditionsClone.size(); i++) {
				conditionsClone.set(i, ((Condition) conditionsClone.get(i))
						.clone());
			}
			thisBranchClone.conditions = conditionsClone;
		}
		return thisBranchClone;
	}

	// ********** START ACCESSOR SECTION **********
	/**
	 * Gets the branchId attribute of the Branch object.
	 * 
	 * @return The branchId value
	 */
	public long getBranchId() {
		return branchId;
	}

	/**
	 * Sets the branchId attribute of the Branch object.
	 * 
	 * @param branchId
	 *            The new branchId value
	 */
	public void setBranchId(long branchId) {
		this.branchId = branchId;
	}

	/**
	 * Gets the readableFormula attribute of the Branch object.
	 * 
	 * @return The readableFormula value
	 */
	public String getReadableFormula() {
		return readableFormula;
	}

	public String getFormula() {
		return formula;
	}

	/**
	 * Sets readableFormula and updates formula.
	 * 
	 * @param readableFormula
	 *            The new readableFormula
	 */
	public void setReadableFormula(String readableFormula) {
		// set the formula, reading format:
		this.readableFormula = new String(readableFormula.toLowerCase());
		// The readable form is lower case with words as operators, for example "A && !B" becomes
		// "a and not b".
		this.readableFormula = this.readableFormula.replaceAll("&&", "and");
		this.readableFormula = this.readableFormula.replaceAll("\\|\\|", "or");
		this.readableFormula = this.readableFormula.replaceAll("!", "not");
		// set the parsable formula, converted into jep's boolean format:
		try {
			// The readable form is then turned back into operator signs for the parser, so "a and
			// not b" becomes "a && !b". This works only because formula ids are never "and", "or"
			// or "not".
			formula = new String(this.readableFormula).replaceAll("and", "&&")
			.replaceAll("or", "||").replaceAll("not", "!");

			// create variables for parser
			registerFormulaVariables();
			formulaNode = parser.parse(formula);
		} catch (ParseException pe) {
			BranchException e = new BranchException(
					"Branch.setReadableFormula(): JEP parsing error: "
					+ pe.getMessage());
			e.addMethodCallTrace("Branch.setReadableFormula()");
			// Lets the checked BranchException leave this method even though it is not declared. A
			// parse error leaves readableFormula and formula already updated.
			throw sneakyThrow(e);
		}
	}

	// register variables for parsing:
	public void registerFormulaVariables() {
		String formulaTmp = new String(formula);
		formulaTmp = formulaTmp.replaceAll("&&", ",");
		formulaTmp = formulaTmp.replaceAll("\\|\\|", ",");
		formulaTmp = formulaTmp.replaceAll("!", ",");
		formulaTmp = formulaTmp.replaceAll("\\(", ",");
		formulaTmp = formulaTmp.replaceAll("\\)", ",");
		String[] substrings = formulaTmp.split(",");
		for (int i = 0; i < substrings.length; i++) {
			if (!Utilities.isNullOrEmpty(substrings[i])) {
				parser.addVariable(substrings[i].trim(), new Boolean(false));
			}
		}
	}

	/**
	 * Gets the filterArray attribute of the Branch object.
	 * 
	 * @return The filterArray value
	 */
	public BitSet getFilterArray() {
		return filterArray;
	}

	/**
	 * Sets the filterArray attribute of the Branch object.
	 * 
	 * @param filterArray
	 *            The new filterArray value
	 */
	public void setFilterArray(BitSet filterArray) {
		this.filterArray = filterArray;
	}

	/**
	 * Gets the lastQuestionNo attribute of the Branch object.
	 * 
	 * @return The lastQuestionNo value
	 */
	public int getLastQuestionNo() {
		return lastQuestionNo;
	}

	/**
	 * Sets the lastQuestionNo attribute of the Branch object.
	 * 
	 * @param lastQuestionNo
	 *            The new lastQuestionNo value
	 */
	private void setLastQuestionNo(int lastQuestionNo) {
		this.lastQuestionNo = lastQuestionNo;
	}

	/**
	 * Gets the condition attribute of the Branch object.
	 * 
	 * @return The condition value
	 */
	public ArrayList getConditions() {
		return conditions;
	}

	/**
	 * Gets the branchTitle attribute of the Branch object.
	 * 
	 * @return The branchTitle value
	 */
	public String getBranchTitle() {
		return branchTitle;
	}

	/**
	 * Sets the branchTitle attribute of the Branch object.
	 * 
	 * @param branchTitle
	 *            The new branchTitle value
	 */
	public void setBranchTitle(String branchTitle) {
		this.branchTitle = branchTitle;
	}

	/**
	 * Sets the bits listed in the String parameter, given in the bracketed
	 * form of BitSet.toString(), in the filterArray.
	 * 
	 * @param filterArrayString
	 *            The new filterArray string
	 */
	public void setFilterArrayFromString(String filterArrayString)
	throws BranchException {
		// Drops the first and last character, which are the braces of BitSet.toString(), so "{0,
		// 3}" sets bits 0 and 3. "{}" sets nothing. Bits already set are kept.
		String intString = filterArrayString.substring(1, (filterArrayString
				.length() - 1));
		StringTokenizer tokens = new StringTokenizer(intString, ", ");

		// A token that is not a number, or is negative, ends up here and is rethrown as a
		// BranchException. A string shorter than two characters fails before the try.
		try {
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				int tokenNo = new Integer(token).intValue();
				filterArray.set(tokenNo);
			}
		} catch (Exception e) {
			throw new BranchException(
					"Branch.setFilterArray():Can not parse filterArrayString."
					+ e.toString());
		}
	}

	/**
	 * Gets the verifyConditions attribute of the Branch object.
	 * 
	 * @return The verifyConditions value
	 */
	public boolean isVerifyConditions() {
		return verifyConditions;
	}

	/**
	 * Sets the verifyConditions attribute of the Branch object.
	 * 
	 * @param verifyConditions
	 *            The new verifyConditions value
	 */
	public void setVerifyConditions(boolean verifyConditions) {
		this.verifyConditions = verifyConditions;
		// Only the conditions present now are updated; conditions added later keep their own
		// setting.
		for (int i = 0; i < conditions.size(); i++) {
			((Condition) conditions.get(i)).setVerify(verifyConditions);
		}
	}

	// ********** START METHOD SECTION **********
	/**
	 * Adds a branchCondition object to a arraylist of branchCondition
	 * objects. Throws exception for null condition object.
	 * 
	 * @param condition
	 *            The new branchCondition value
	 */
	public void addBranchCondition(Condition condition) {
		// Question numbers start at 1, so 0 and negative numbers are refused.
		if (condition == null) {
			throw sneakyThrow(new BranchException(
					"Branch.addBranchCondition(): branch condition is null"));
		}
		if (condition.getQuestionNo() < 1) {
			throw sneakyThrow(new BranchException(
					"Branch.addBranchCondition(): question number contained in branch condition is 0 ("
					+ condition.getQuestionNo() + ")"));
		}
		conditions.add(condition);
		// Ids follow list position, so they are reassigned after every change to the list.
		assignFormulaIds();
		// Reset first, because updateLastQuestionNo can only raise the value.
		setLastQuestionNo(0);
		updateLastQuestionNo();
	}

	/**
	 * Sets the formula attribute, based on formulaTypes AND and OR, of the
	 * Branch object.
	 * 
	 * @param formulaType
	 *            The new formulaByType value
	 */
	public void setFormulaByType(int formulaType) {
		// Only AND and OR put an operator between ids. With three conditions and AND the result is
		// "a and b and c".
		setReadableFormula(buildFormulaString(formulaType).toString());
	}

	/**
	 * Returns true of type equals branch boolean expression type.
	 * 
	 * @param formulaType
	 *            The formula type to compare with.
	 * @return The formulaType value
	 */
	public boolean isFormulaType(int formulaType) {
		// The formula is compared exactly with readableFormula, so the same logic written with
		// other spacing or with parentheses counts as customized.
		if (buildFormulaString(formulaType).toString().equals(getReadableFormula())) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the formulaType attribute of the Branch object. Will be either
	 * FORMULA_TYPE_AND, FORMULA_TYPE_OR, or FORMULA_TYPE_CUSTOMIZED for
	 * customized formulas.
	 * 
	 * @return The formulaType value
	 */
	public int getFormulaType() {
		// AND is tested first, so a branch with one condition ("a") or with none ("") reports AND.
		if (isFormulaType(FORMULA_TYPE_AND)) {
			return FORMULA_TYPE_AND;
		}
		if (isFormulaType(FORMULA_TYPE_OR)) {
			return FORMULA_TYPE_OR;
		}
		return FORMULA_TYPE_CUSTOMIZED;
	}

	public JEP getParser() {
		return parser;
	}

	public void setParser(JEP parser) {
		this.parser = parser;
	}

	public Node getFormulaNode() {
		return formulaNode;
	}

	public void setFormulaNode(Node formulaNode) {
		this.formulaNode = formulaNode;
	}

	/**
	 * Uses the same id sequence as assignFormulaIds, so ids match conditions by position. An empty
	 * list gives an empty string.
	 */
	public StringBuffer buildFormulaString(int formulaType) {
		StringBuffer formulaString = new StringBuffer();
		String formulaId = "a";
		for (int i = 0; i < conditions.size(); i++) {
			formulaString.append(formulaId);
			if (i < conditions.size() - 1) {
				if (formulaType == FORMULA_TYPE_AND) {
					formulaString.append(AND_OPERATOR);
				}
				if (formulaType == FORMULA_TYPE_OR) {
					formulaString.append(OR_OPERATOR);
				}
				formulaId = nextFormulaId(formulaId);
			}
		}
		return formulaString;
	}

	/**
	 * Ids depend only on position. Removing a condition renames every condition after it, while a
	 * stored customized formula keeps the old letters.
	 */
	private void assignFormulaIds() {
		String formulaId = "";
		for (int i = 0; i < conditions.size(); i++) {
			formulaId = nextFormulaId(formulaId);
			((Condition) conditions.get(i)).setFormulaId(formulaId);
		}
	}

	// must only return alphanumeric characters:
	//
	//	after an id ending in 'z', an id of one more 'a' is returned:
	public static String nextFormulaId(String lastId) {
		// Sequence: "a" to "z", then "aa" to "az", then "aaa". The 27th condition gets "aa".
		if (Utilities.isNullOrEmpty(lastId)) {
			return "a";
		}
		Character lastChar = new Character(lastId.charAt(lastId.length() - 1));
		String newId = "";
		// After 'z' the id becomes all 'a' and one character longer, so "az" is followed by "aaa".
		if (lastChar.charValue() == 'z') {
			for (int i = 0; i <= lastId.length(); i++) {
				newId = newId + 'a';
			}
			return newId;
		}
		// A character outside 'a' to 'z' gives index -1, which becomes 0, so the next id ends in
		// 'a'.
		int charNumber = StringConstants.LOWERCASE_ALPHABET.indexOf(lastChar.charValue());
		charNumber++;
		int length = lastId.length();
		if (length < 2) {
			newId = String.valueOf(StringConstants.LOWERCASE_ALPHABET.charAt(charNumber));
		} else {
			newId = lastId.substring(0, length - 1) + String.valueOf(StringConstants.LOWERCASE_ALPHABET.charAt(charNumber));
		}
		// These words are operators in the readable formula, so they are skipped to keep an id
		// from being read as an operator.
		if (newId.equals("or") || newId.equals("and") || newId.equals("xor")
				|| newId.equals("not")) {
			newId = nextFormulaId(newId);
		}
		return newId;
	}

	/**
	 * Only ever raises lastQuestionNo and never lowers it.
	 */
	public void updateLastQuestionNo() {
		for (int i = 0; i < conditions.size(); i++) {
			Condition condition = (Condition) conditions.get(i);
			if (lastQuestionNo < condition.getQuestionNo()) {
				setLastQuestionNo(condition.getQuestionNo());
			}
		}
	}

	/**
	 * Returns true if the given question number is part of this branch.
	 * 
	 * @param questionNo
	 *            The question number to check.
	 * @return True is succeeded.
	 */
	public boolean containsQuestion(int questionNo) {
		for (int i = 0; i < conditions.size(); i++) {
			if (questionNo == ((Condition) conditions.get(i)).getQuestionNo()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether this branch already contains a branch condition with the
	 * same branchConditionId and type.
	 * 
	 * @param conditionId
	 *            The conditionId to check for.
	 * @param type
	 *            The condition type to check for.
	 * @return True is succeeded.
	 */
	public boolean hasCondition(long conditionId, int type) {
		Condition condition = null;
		for (int i = 0; i < conditions.size(); i++) {
			condition = (Condition) conditions.get(i);
			if (condition.getBranchConditionId() == conditionId
					&& condition.getType() == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Initiates branch formula expressions.
	 * 
	 * @param branches
	 *            The ArrayList with branches to initialize.
	 * @return The parsers of the branch formulas by branch ID, or null if
	 *         there are no branches.
	 */
	public static BranchFormulaMap initBranchFormulas(ArrayList branches) {
		// Each branch is compiled with its own parser, and the compiled node is stored back on the
		// branch. formula must already be set, or registerFormulaVariables fails.
		if (branches == null || branches.size() == 0) {
			return null;
		}
		BranchFormulaMap branchFormulas = new BranchFormulaMap();
		Branch branch = null;
		Node node = null;
		for (int i = 0; i < branches.size(); i++) {
			branch = (Branch) branches.get(i);
			JEP parser = branch.getParser();
			try {
				branch.registerFormulaVariables();
				// compile formula expression:
				node = parser.parse(branch.getFormula());
			} catch (ParseException pe) {
				log.error("Branch.initBranchFormulas(): JEP parsing error. Branch id: "
						+ branch.getBranchId());
				BranchException e = new BranchException(
						"Branch.initBranchFormulas(): " + pe.getMessage());
				e.addMethodCallTrace("Branch.initBranchFormulas()");
				throw sneakyThrow(e);
			}
			branch.setFormulaNode(node);
			// The map is keyed by branch id, so two branches with the same id (for example fresh
			// clones with id 0) keep only the later parser.
			branchFormulas.put(new Long(branch.getBranchId()), parser);
		}
		return branchFormulas;
	}

	/**
	 * Deletes indicated branchCondition object from arraylist of
	 * branchCondition objects. Throws exception if the index doesn't exist.
	 * 
	 * @param index
	 *            The index of the conditionobject to be deleted
	 * @exception IllegalArgumentException
	 *                If the index doesn't exist
	 */
	public void deleteBranchCondition(int index) {
		try {
			// An index out of range is reported as IllegalArgumentException.
			conditions.remove(index);
			assignFormulaIds();
			setLastQuestionNo(0);
			updateLastQuestionNo();
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException(
					"Branch.deleteBranchCondition(): Invalid index: " + index);
		}
	}

	/**
	 * Removes a branch condition with the given condition ID and type.
	 * 
	 * @param conditionId
	 *            The ID of the condition object to remove.
	 * @param type
	 *            The type of the condition object to remove.
	 * @return True if it succeeded in finding any condition object.
	 */
	public boolean removeCondition(long conditionId, int type) {
		Condition condition = null;
		for (int i = 0; i < conditions.size(); i++) {
			condition = (Condition) conditions.get(i);
			if (condition.getBranchConditionId() == conditionId
					&& condition.getType() == type) {
				// Only the first matching condition is removed.
				conditions.remove(i);
				assignFormulaIds();
				setLastQuestionNo(0);
				updateLastQuestionNo();
				return true;
			}
		}
		return false;
	}

	/**
	 * Clear conditions.
	 */
	public void clearConditions() {
		// The formula, filter set and formula ids of the cleared conditions are left unchanged.
		conditions.clear();
		setLastQuestionNo(0);
	}

	/**
	 * Sets the new branchCondition object in place of an indicated old
	 * branchCondition object in arraylist of branchCondition objects. Throws
	 * exception if the index doesn't exist.
	 * 
	 * @param index
	 *            The index of the old condition object
	 * @param newValue
	 *            New branchCondition object
	 * @exception IllegalArgumentException
	 *                If the index doesn't exist
	 */
	public void setBranchCondition(int index, Condition newValue) {
		try {
			// Any failure, including a null newValue tripping assignFormulaIds, is reported as an
			// invalid index.
			conditions.set(index, newValue);
			assignFormulaIds();
			setLastQuestionNo(0);
			updateLastQuestionNo();
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Branch.setBranchCondition():Invalid index: " + index);
		}
	}
	/**
	 * Replaces all the current branch conditions by the new ArrayList of new
	 * ones.
	 * 
	 * @param newValue
	 *            New branchCondition arraylist
	 */
	public void setBranchConditions(ArrayList newValue) {
		// The caller's list is used as it is. Formula ids are not reassigned, and lastQuestionNo
		// is recomputed from the new list.
		this.conditions = newValue;
		setLastQuestionNo(0);
		updateLastQuestionNo();
	}

	/**
	 * Sets filterValue. */	
	public void setFilterValue(int questionNo, boolean value) {
		try {
			if (value) {
				// Question numbers are 1-based, so question 3 is bit 2. Question 0 gives bit -1,
				// which BitSet rejects, so it is reported as an invalid question number.
				filterArray.set(questionNo - 1);
			} else {
				filterArray.clear(questionNo - 1);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Branch.setFilterValue():Invalid question number: "
					+ questionNo);
		}
	}

	/**
	 * Gets filterValue.
	 */
	public boolean getFilterValue(int questionNo) {
		try {
			// Same 1-based mapping as setFilterValue, so question 1 reads bit 0.
			return filterArray.get(questionNo - 1);
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Branch.getFilterValue():Invalid question number: "
					+ questionNo);
		}
	}

	/**
	 * Gets a indicated branchCondition object from arraylist of branchCondition
	 * objects. Throws exception if the index doesn't exist.
	 * 
	 * @param index
	 *            The index of the branchCondition object
	 * @return The branchCondition object
	 */
	public Condition getBranchCondition(int index) {
		// Unlike deleteBranchCondition, an index out of range is not translated here.
		return (Condition) conditions.get(index);
	}

	/**
	 * Returns a branch condition with the given condition ID and type, or null
	 * if none was found.
	 * 
	 * @param branchConditionId
	 *            The conditionId of the condition to find.
	 * @param type
	 *            The problem type of condition to find.
	 * @return The condition, or null if it could not be found.
	 */
	public Condition findCondition(long branchConditionId, int type) {
		Condition condition = null;
		for (int i = 0; i < conditions.size(); i++) {
			condition = (Condition) conditions.get(i);
			if (condition.getBranchConditionId() == branchConditionId
					&& condition.getType() == type) {
				return condition;
			}
		}
		return null;
	}

	/**
	 * Returns the index of a given branch condition.
	 * 
	 * @param bc
	 *            The branch condition to find.
	 * @return The index, or -1 if it was not found.
	 */
	public int indexOfCondition(Condition bc) {
		// Matches by Condition.equals, not by id and type.
		return conditions.indexOf(bc);
	}

	/* Gets the actionType. */
	public int getActionType() {
		return actionType;
	}

	/* Sets the actionType. */
	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	/* Sets the redirect address. */
	public void setRedirectAddress(String redirectAddress) {
		this.redirectAddress = redirectAddress;
	}

	/* Gets the redirect address. */
	public String getRedirectAddress() {
		return redirectAddress;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original exception is thrown unchanged. The return type
		// lets callers write "throw sneakyThrow(e)" so the compiler sees that the method ends
		// there.
		throw (T) thrown;
	}

}
