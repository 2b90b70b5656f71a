package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.StringTokenizer;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;

/**
 * Objects of this class represent branches. 
 * 
 */

public class Branch implements Cloneable
{
	/**
	 * And formula (value 0).
	 */
	public static final int FORMULA_TYPE_AND = 0;
	
	/**
	 * Or formula (value 1).
	 */
	public static final int FORMULA_TYPE_OR = 1;
	
	/**
	 * Xor formula (value 2).
	 */
	public static final int FORMULA_TYPE_XOR = 2;
	
	/**
	 * Any other formula (value 3).
	 */
	public static final int FORMULA_TYPE_CUSTOMIZED = 3;
	
	/**
	 * And.
	 */
	public static final int OP_AND = 0;
	
	/**
	 * Or.
	 */
	public static final int OP_OR = 1;
	
	/**
	 * Xor.
	 */
	public static final int OP_XOR = 2;
	
	private static final String AND_SEPARATOR = " and ";
	private static final String OR_SEPARATOR = " or ";	
	
    /**
     * Id of the associated branch, `0` if none.
     */
    private long branchId;
    
    /**
     * Branch conditions that comprise the branch.
     */
    private ArrayList conditions = new ArrayList();
    
    /** 
     * Description of this branch.
     * 
     * @see #getDescription()
     */
    private String description;
    
    /**
     * JEP friendly formula string.  
     */
    private String jepFormula;
    
    /**
     * Flags.  
     * 
     * @see #setFlag(int, boolean)
     */  
    private BitSet flags = new BitSet();   
    
    /**
     * Largest condition size in this branch.
     */
    private int minSize;
    
    /**
     * Boolean formula.
     */
    private String formula;
    
    /**
     * If condition is negated.
     */
    protected boolean negated;
    
    /**
     * Piping postprocess mode for the branch text.
     */
    private int mode;
    
    /**
     * The piping string for {@code branch}.
     */
    private PipingString piping;
    
    /**
     * JEP parser used to parse formulas.
     */
    private JEP parser = new JEP();
    
    /**
     * Parsed Node object.
     */
    private Node parsedNode;
    
    /**
     * Logger object.
     */
    protected static Logger logger = Logger
      .getLogger(Localizer.MessageCatalog.lookup(92864)); 

	/**
	 * Makes a string describing this branch.
	 */
	public String toString()
	{
		// Each field is appended with the same trailing separator; the condition list comes last,
		// wrapped in its own opening and closing text.
		StringBuffer buf = new StringBuffer();
		buf.append(Localizer.MessageCatalog.lookup(93622) + getDescription() + Localizer.MessageCatalog.lookup(7396));
		buf.append(Localizer.MessageCatalog.lookup(93637) + getBranchId() + Localizer.MessageCatalog.lookup(7396));
		buf.append(Localizer.MessageCatalog.lookup(93649) + getFormula() + Localizer.MessageCatalog.lookup(7396));		
		buf.append(Localizer.MessageCatalog.lookup(93668) + getFlags() + Localizer.MessageCatalog.lookup(7396));
		// Mode 0 prints one label and every other mode value prints the second.
		buf.append(Localizer.MessageCatalog.lookup(93683) + (getMode() == 0 ? 
		Localizer.MessageCatalog.lookup(93697) : Localizer.MessageCatalog.lookup(93704)) + Localizer.MessageCatalog.lookup(7396));
		buf.append(Localizer.MessageCatalog.lookup(93713) + getPipingText() + Localizer.MessageCatalog.lookup(7396));		
		buf.append(Localizer.MessageCatalog.lookup(93732) + getMinSize() + Localizer.MessageCatalog.lookup(7396));
		buf.append(Localizer.MessageCatalog.lookup(93755) + isNegated() + Localizer.MessageCatalog.lookup(77960));
		buf.append(Localizer.MessageCatalog.lookup(93775));
		for (int i = 0; i < conditions.size(); i++) 
			buf.append(((BranchCondition) conditions.get(i)).toString());
		buf.append(Localizer.MessageCatalog.lookup(93788));
		return buf.toString();
	}
	
	/**
	 * Makes a clone of this object.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone copies the fields shallowly, so parser and parsedNode stay shared with the
		// original; only the fields handled below get their own copies.
		Branch overall = (Branch) super.clone();
		// The clone carries no id (0 means none).
		overall.branchId = 0;
		// Own BitSet, so setFlag on the clone leaves the original's flags unchanged.
		overall.flags = (BitSet)flags.clone();		
		overall.mode = mode;
		if (piping != null)
			overall.piping = new PipingString(piping.toString());		
		if(conditions != null)
		{
			// ArrayList.clone copies only the list, so each element is replaced by its own clone;
			// the subclasses shown also reset their conditionId to 0.
			ArrayList cloneConditions = (ArrayList)conditions.clone();
			for(int index = 0; index < cloneConditions.size(); index++)
				cloneConditions.set(index, ((BranchCondition)cloneConditions.get(index)).clone());
			overall.conditions = cloneConditions;
		}
		return overall;
	}	

	/**
	 * Gets <code>branch</code>Id.  
	 * 
	 * @return		<code>branch</code>Id if non-zero, or <code>0</code> if none.
	 */
	public long getBranchId()
	{
		return branchId;
	}

	/**
	 * Sets <code>branch</code>Id.
	 * 
	 * @param		branchId <code>branch</code>Id.
	 */
	public void setBranchId(long branchId)
	{
		this.branchId = branchId;
	}

	/**
	 * Gets formula string of this branch.
	 * 
	 * @return		formula string of this branch.  
	 */
	public String getFormula()
	{
		return formula;
	}
	
	/**
	 * Gets piping string for the parser.
	 * 
	 * @return		piping string for the parser
	 */
	public String getPipingString()
	{
		return jepFormula;
	}	

	/**
	 * Sets formula string for this branch.
	 * 
	 * @param		aFormula formula string for this branch.
	 * @throws      BranchException on problems parsing the formula
	 */
	public void setFormula(String aFormula) throws BranchException
	{
		// Lowercasing first lets the replacements below match whatever case the caller used; a
		// null formula throws NullPointerException here. The replacements take regular
		// expressions.
		formula = new String(aFormula.toLowerCase());
		formula = formula.replaceAll(Localizer.MessageCatalog.lookup(93526), Localizer.MessageCatalog.lookup(93310));		
		formula = formula.replaceAll(Localizer.MessageCatalog.lookup(93529), Localizer.MessageCatalog.lookup(93307));
		formula = formula.replaceAll(Localizer.MessageCatalog.lookup(93534), Localizer.MessageCatalog.lookup(93318));
		try 
		{
			// The parser copy is derived from the normalized text: the first and third mappings
			// undo the first and third rewrites above, and the second maps to a different token.
			jepFormula = formula.replaceAll(Localizer.MessageCatalog.lookup(93310), Localizer.MessageCatalog.lookup(93526));
			jepFormula = jepFormula.replaceAll(Localizer.MessageCatalog.lookup(93307), Localizer.MessageCatalog.lookup(93542));
			jepFormula = jepFormula.replaceAll(Localizer.MessageCatalog.lookup(93318), Localizer.MessageCatalog.lookup(93534));
			// Must follow the assignment to jepFormula, since addVariables reads it and registers
			// the identifiers before the parse.
			this.addVariables();
		    parsedNode = parser.parse(jepFormula);
		} 
		catch (ParseException e) 
		{
			// Only ParseException is wrapped. Formula and jepFormula are already replaced at this
			// point, while parsedNode keeps its previous value.
			BranchException be = new BranchException(Localizer.MessageCatalog.lookup(93545)
					+ e.getMessage());
			be.setCode(Localizer.MessageCatalog.lookup(93594));
			throw be;
		}
	}
	
	/**
	 * Adds the branch condition variables to the parser. This must be done before a formula is parsed.
	 */
	public void addVariables()
	{
		// Every operator token is turned into one common separator, so a single split leaves just
		// the identifiers. Calling this before jepFormula is set throws NullPointerException.
		String vars = new String(jepFormula).replaceAll(Localizer.MessageCatalog.lookup(93526), Localizer.MessageCatalog.lookup(-8466));
		vars = vars.replaceAll(Localizer.MessageCatalog.lookup(93529), Localizer.MessageCatalog.lookup(-8466));
		vars = vars.replaceAll(Localizer.MessageCatalog.lookup(93534), Localizer.MessageCatalog.lookup(-8466));
		vars = vars.replaceAll(Localizer.MessageCatalog.lookup(93536), Localizer.MessageCatalog.lookup(-8466));
		vars = vars.replaceAll(Localizer.MessageCatalog.lookup(93539), Localizer.MessageCatalog.lookup(-8466));
		String[] variables = vars.split(Localizer.MessageCatalog.lookup(-8466));	
		for(int index = 0; index < variables.length; index++)
		{
			// Adjacent or leading separators yield empty pieces, which are skipped; each
			// identifier is registered as a boolean false.
			if (!Utilities.isNullOrEmpty(variables[index]))
				parser.addVariable(variables[index].trim(), new Boolean(false));
		}
	}
	
	/**
	 * Gets all flags set.
	 * 
	 * @return		bitset of flags set.  
	 */
	public BitSet getFlags()
	{
		// Returns the live set; changes to it change this branch.
		return flags;
	}
	
	/**
	 * Sets flags for this branch.
	 * 
	 * 
	 * @param		aFlags bit flags to set for this branch.
	 */
	public void setFlags(BitSet aFlags)
	{
		flags = aFlags;
	}
	
	/**
	 * Gets the largest condition size in this branch.  
	 * 
	 * @return		largest condition size in this branch.
	 */
	public int getMinSize()
	{
		return minSize;
	}
	
	/**
	 * Sets the largest condition size for this branch. Note that this
	 * method does not change the conditions linked with this branch.
	 * 
	 * @param		aMinSize largest condition size.
	 */
	private void setMinSize(int aMinSize)
	{
		minSize = aMinSize;
	}

	/**
	 * Gets the value of <code>conditions</code>.
	 * 
	 * @return		value of <code>conditions</code>.
	 */
	public ArrayList getConditions()
	{
		return conditions;
	}
	
	/**
	 * Gets description of this branch.
	 * 
	 * @return		Description of this branch.
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Sets description.  
	 * 
	 * @param		aDescription branch description.  
	 */
	public void setDescription(String aDescription)
	{
		description = aDescription;
	}	
	
	/**
	 * Parses flag string.
	 * 
	 * @param		flags flags to parse.
	 * @throws		BranchException on errors
	 */
	public void parseFlags(String flags) throws BranchException
	{
		// Strip out the brackets: [ ].
		String mid = flags.substring(1, flags.length()-1);		
		// Tokens are used as bit indexes unchanged, while setFlag and getFlag subtract one, so
		// token n is read back by getFlag(n + 1). Bits already set are kept. Input shorter than
		// two characters throws from substring before the try block.
		StringTokenizer st = new StringTokenizer(mid, Localizer.MessageCatalog.lookup(7396));
		try
		{
			while (st.hasMoreTokens()) 
			{			
				String flag = st.nextToken();
				int value = new Integer(flag).intValue();
				getFlags().set(value);
			}
		}
		catch(Exception e)
		{
			// Any bad token, such as a non-number or a negative index, is reported as
			// BranchException. Bits set by earlier tokens stay set.
			throw new BranchException(Localizer.MessageCatalog.lookup(93469) + e.toString());
		}	
	}
	
	/**
	 * If the condition is negated.
	 * 
     * @return		<code>true</code> if the conditions combined by
     * 				this branch are negated; otherwise <code>false</code>.
	 */
	public boolean isNegated()
	{
		return negated;
	}	
	
	/**
	 * Sets if the conditions of this branch are negated.
	 * 
     * @param	isNegated <code>true</code> to negate the conditions of
     * 				this branch; otherwise <code>false</code>.
	 */
	public void setNegated(boolean isNegated)
	{
		negated = isNegated;
		// Only the conditions present now are updated; addCondition does not apply the negation to
		// conditions added later.
		for(int index = 0; index < conditions.size(); index++)
			((BranchCondition)conditions.get(index)).setNegated(isNegated);
	}	

	/**
	 * Adds a condition to this branch.
	 * 
	 * @param		condition a condition to add.
	 * @throws      BranchException if the condition is <code>null</code> or the condition 
     *              size is incorrect.
	 */
	public void addCondition(BranchCondition condition) throws BranchException
	{
		if (condition == null)
			throw new BranchException(Localizer.MessageCatalog.lookup(93333));
		if (condition.getSize() < 1)
			throw new BranchException(Localizer.MessageCatalog.lookup(93387) 
					+ condition.getSize() + Localizer.MessageCatalog.lookup(1234));
		conditions.add(condition);
		// Labels are reassigned to all conditions in list order, so they always follow the label
		// sequence from the first label.
		assignConditionNames();
		// updateMinSize only raises the value, so without this reset a previously larger size
		// would survive.
		minSize = 0;
		updateMinSize();
	}

	/**
	 * Sets the formula string of this branch, linking all conditions with one operator.
	 * 
	 * @param		operator logical operator linking conditions in the branch
	 * @throws      BranchException on problems parsing the formula
	 */
	public void addVariable(int operator) throws BranchException
	{
		// Replaces any custom formula with one that joins every condition label by the operator,
		// then parses it.
		setFormula(buildFormulaString(operator).toString());
	}	
	
	/**
	 * Checks <code>operator</code> against this branch's formula.
	 * 
	 * @param		operator logical operator to compare to branch formula.
	 * @return		<code>true</code> if the formula links all conditions with <code>operator</code>.
	 */
	public boolean matchesFormula(int operator)
	{		
		// Compared with the stored text, which setFormula lowercased and rewrote, so any textual
		// difference yields false. A null formula never matches.
		if (buildFormulaString(operator).toString().equals(getFormula()))
			return true;	
		return false;
	}	
	
	/**
	 * Gets type of the formula used in this branch.
	 * 
	 * @return		one of {@link #FORMULA_TYPE_AND}, {@link #FORMULA_TYPE_OR},
	 * 				or {@link #FORMULA_TYPE_CUSTOMIZED}.
	 */
	public int getFormulaType()
	{		
		// Passes FORMULA_TYPE_* values where OP_* values are expected; this works only while
		// FORMULA_TYPE_AND equals OP_AND and FORMULA_TYPE_OR equals OP_OR. XOR is never returned.
		if (matchesFormula(FORMULA_TYPE_AND))
			return FORMULA_TYPE_AND;
		else if	(matchesFormula(FORMULA_TYPE_OR))
			return FORMULA_TYPE_OR;
		else
			return FORMULA_TYPE_CUSTOMIZED;

	}	
	
	/**
	 * Get JEP parser object.
	 * 
	 * @return		JEP parser object.
	 */
	public JEP getParser()
	{
		return parser;
	}
	
	/**
	 * Sets parser.
	 * 
	 * @param parser parser object.
	 */
	public void setParser(JEP parser)
	{
	 this.parser = parser;	
	}
	
	/**
	 * Gets parsedNode.
	 * 
	 * @return	      Parsed node.
	 */
	public Node getParsedNode()
	{
		return parsedNode;
	}
	
	/**
	 * Sets parsedNode.
	 *
	 * @param parsedNode parsedNode object.
	 */
	public void setParsedNode(Node parsedNode)
	{
	 this.parsedNode = parsedNode;	
	}
	
	/**
	 * Builds a formula string linking the labels of all branch conditions.
	 * 
	 * @param		operator logical operator to combine branch conditions.
	 * @return		StringBuffer containing formula string for linking branch conditions.
	 */	
	public StringBuffer buildFormulaString(int operator)
	{		
		StringBuffer formulaBuf = new StringBuffer();
		// Starts at the same first label as assignConditionNames, so with conditions in list order
		// the names match the labels.
		String condition = Localizer.MessageCatalog.lookup(2996);
		for(int i = 0; i < conditions.size(); i++)
		{
			formulaBuf.append(condition);
			// Only OP_AND and OP_OR insert a separator. Any other operator concatenates the
			// labels, and no conditions gives an empty buffer.
			if(i < conditions.size() - 1)
			{
				if(operator == OP_AND)
					formulaBuf.append(Localizer.MessageCatalog.lookup(93322));
				if(operator == OP_OR)
					formulaBuf.append(Localizer.MessageCatalog.lookup(93328));
				condition = nextLabel(condition);
			}
		}
		return formulaBuf;
	}

	/**
	 * Creates a unique label for each branch condition.
	 */
	private void assignConditionNames()
	{		
		String label = "";
		for(int index = 0; index < conditions.size(); index++)
		{
			BranchCondition cond = (BranchCondition) conditions.get(index);
			label = nextLabel(label);			
			cond.setLabel(label);
		}
	}
	
	/**
	 * Creates the label following <code>label</code> for a branch condition.
	 * @param 		label
	 * @return		label as {@link String}.
	 */		
	public static String nextLabel(String label) 
	{
		// Null or empty yields the first label, so a labelling pass starts from "".
		if(Utilities.isNullOrEmpty(label))
			return Localizer.MessageCatalog.lookup(2996);
		else
		{
			Character lastChar = new Character(label.charAt(label.length() - 1));
			String next = "";
			if(lastChar.charValue() == 'z')
			{
				// After a label ending in 'z', the result is the first label repeated length + 1
				// times.
				for(int i = 0; i <= label.length(); i++)
					next += Localizer.MessageCatalog.lookup(2996);
			}
			else
			{
				// A character not in the alphabet gives indexOf -1, so the result restarts at its
				// first character.
				int index = Localizer.MessageCatalog.lookup(93280).indexOf(lastChar.charValue()) + 1;				
				final int length = label.length();
				if(length < 2)
					next = String.valueOf(Localizer.MessageCatalog.lookup(93280).charAt(index));
				else
				{
					next = label.substring(0, length - 1)
						+ String.valueOf(Localizer.MessageCatalog.lookup(93280).charAt(index));
				}
				//avoid branch formula elements
				if(next.equals(Localizer.MessageCatalog.lookup(93307)) 
						|| next.equals(Localizer.MessageCatalog.lookup(93310)) 
						|| next.equals(Localizer.MessageCatalog.lookup(93314)) 
						|| next.equals(Localizer.MessageCatalog.lookup(93318)))
					next = nextLabel(next);
			}	
			return next;
		}			
	}

	/**
	 * Raises this branch <code>minSize</code> field to the largest condition size.
	 */	
	public void updateMinSize()
	{
		// Only raises minSize and never lowers it; callers reset it first when a smaller value is
		// possible.
		for(int index = 0; index < conditions.size(); index++)
		{
			BranchCondition cond = (BranchCondition) conditions.get(index);
			if(minSize < cond.getSize())
				setMinSize(cond.getSize());
		}
	}
	
	/**
	 * Checks if this branch contains a branch condition of specific size. 
	 *
	 * @param		size <code>int</code> to check.
	 * @return		<code>true</code> if this branch contains a
	 * 				branch condition with the specified size; otherwise <code>false</code>.
	 */
	public boolean hasConditionOfSize(int size)
	{
		for(int index = 0; index < conditions.size(); index++)
		{							
			if(size == ((BranchCondition)conditions.get(index)).getSize())
				return true;
		}
		return false;
	}
  	
	/**
	 * Checks if this branch contains a specific condition.
	 * 
	 * @param id <code>conditionId</code> to check.
	 * @param kind <code>kind</code> to check.
	 * @return	<code>true</code> if this branch contains a
	 * 			condition with the specified kind and ID; otherwise <code>false</code>.
	 */
	public boolean hasCondition(long id, int kind) 
	{
		BranchCondition current = null;
		// Both id and kind must match. The first match wins.
		for(int index = 0; index < conditions.size(); index++)
		{
			current = (BranchCondition)conditions.get(index);
			if((current.getConditionId() == id) && current.getKind() == kind)
				return true;
		}
		return false;
	}

	/**
	 * Builds full parser map for branches in a poll.
	 * 
	 * @param branches active branches in a poll.
	 * @return	      full parser map for branches in a poll.	      
	 * @throws	  	  BranchException on problems parsing the formula
	 */
	public static FormulaParserMap buildParserMap(ArrayList branches) throws BranchException
	{
		// Returns null, not an empty map, for no branches.
		if (branches == null ||	branches.size() == 0)
			return null;
		
		final FormulaParserMap retMap;
		
		retMap = new FormulaParserMap();
		
		Branch curBranch = null;
		
		Node pipingTree = null;
			
		for (int index = 0; index < branches.size(); index++) 
		{
			curBranch = (Branch) branches.get(index);
			JEP parser = curBranch.getParser();
		
			try 
			{
				// Variables are re-registered on each branch's own parser before its formula is
				// parsed again.
				curBranch.addVariables();
				pipingTree = parser.parse(curBranch.getPipingString());
	        } 
			catch (ParseException e) 
			{				
				logger.error(Localizer.MessageCatalog.lookup(93162) + curBranch.getBranchId());
				BranchException be = new BranchException(Localizer.MessageCatalog.lookup(93222) 
					+ e.getMessage());
				be.setCode(Localizer.MessageCatalog.lookup(93252));
				// The first failure aborts. Branches before it already have a new parsedNode.
				throw be;
	        }
	        curBranch.setParsedNode(pipingTree);

			long branchId = curBranch.getBranchId();
			
			// Keyed by branchId, so branches with equal ids (for example clones with 0) overwrite
			// earlier entries. The map holds each branch's own parser, not a copy.
			retMap.put(new Long(branchId), parser);
		}
		
		return retMap;		
	}

	/**
	 * Removes a condition at specific index.
	 * 
	 * @param index index of condition to remove. 
	 * @throws IllegalArgumentException if the index is out of range.
	 */
	public void removeConditionAt(int index) throws IllegalArgumentException
	{
		try
		{
			// An index out of range is reported as IllegalArgumentException. minSize is reset,
			// so it can drop below its previous value.
			conditions.remove(index);
			assignConditionNames();
			setMinSize(0);
			updateMinSize();
		}
		catch(IndexOutOfBoundsException e)
		{
			throw new IllegalArgumentException(Localizer.MessageCatalog.lookup(93114) + index);
		}
	}
	
	/**
	 * Removes a condition by ID and kind.
	 * 
	 * @param id ID of a condition to remove.
	 * @param kind kind of a condition to remove.
	 * @return <code>true</code> if the conditon was removed.
	 */
	public boolean removeCondition(long id, int kind) 
	{
		BranchCondition current = null;
		for(int index = 0; index < conditions.size(); index++)
		{
			current = (BranchCondition)conditions.get(index);
			if((current.getConditionId() == id) && current.getKind() == kind)
			{
				// Removes the first match only.
				conditions.remove(index);
				assignConditionNames();
				setMinSize(0);
				updateMinSize();
				return true;
			}
		}
		return false;
	}
    /**
     * Clears conditions.
     */
    public void clearConditions() 
    {
        conditions.clear();
    	// Resets to 0 directly, since updateMinSize cannot lower it.
    	setMinSize(0);
    }	
	
	/**
	 * Replaces a condition at specific index.
	 * 
	 * @param index index of condition to replace. 
	 * @param bc branch condition to set at <code>index</code>.
	 * @throws IllegalArgumentException if the index is out of range.
	 */
	public void setCondition(int index, BranchCondition bc) 
		throws IllegalArgumentException
	{
		try
		{
			// Any failure here, including one during relabelling, is reported as
			// IllegalArgumentException.
			conditions.set(index, bc);
			assignConditionNames();
			setMinSize(0);
			updateMinSize();
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException(Localizer.MessageCatalog.lookup(93070) + index);
		}
	}	
	
	/**
	 * Replaces conditions in this branch.
	 * 
	 * @param conditions array of conditions to use for this branch. 
	 */
	public void setConditions(ArrayList conditions)
	{
		// Stores the caller's list without relabelling; minSize is reset before recomputing.
		this.conditions = conditions;
		setMinSize(0);
		updateMinSize();
	}	
	
    /**
     * Sets flag at specified position to value.
     * 
     * @param flag flag to set.
     * @param value value to set flag to.
     * @throws IllegalArgumentException if the flag position is out of range.
     */
    public void setFlag(int flag, boolean value) throws IllegalArgumentException
    {
    	try
    	{
    		// Positions are 1-based: flag 1 is bit 0. Flag 0 or less fails and is reported as
    		// IllegalArgumentException.
    		if(value)
    			getFlags().set(flag - 1);
    		else
    			getFlags().clear(flag - 1);	
    	}
    	catch(Exception e)
    	{
    		throw new IllegalArgumentException(Localizer.MessageCatalog.lookup(93020) + flag);
    	}
    }
    
    /**
     * Gets value at the specified flag position.
     * 
     * @param flag flag to get.
     * @throws IllegalArgumentException if the flag position is out of range.
     */
    public boolean getFlag(int flag) throws IllegalArgumentException
    {
    	try
    	{
    		// Same 1-based mapping as setFlag.
    		return getFlags().get(flag - 1);	
    	}
    	catch(Exception e)
    	{
    		throw new IllegalArgumentException(Localizer.MessageCatalog.lookup(92970) + flag);
    	}
    }    
	
	/**
	 * Gets the branch condition at specific index.
	 * 
	 * @param 		index of a branch condition within this branch condition list.
	 * @return		branch condition at <code>index</code> within the list of 
	 * 				this branch {@link BranchCondition} objects.
	 * 
	 * @see #removeConditionAt(int)
	 * @see #setCondition(int, BranchCondition)
	 */
	public BranchCondition getCondition(int index) 
	{
		return (BranchCondition) conditions.get(index);
	}
	
	/**
	 * Finds the branch condition with specific ID and kind.
	 * 
	 * @param 		id ID of the branch condition.
	 * @param 		kind kind of the branch condition.
	 * @return		the matching branch condition, or <code>null</code> if none.
	 */
	public BranchCondition findCondition(long id, int kind) 
	{
		BranchCondition current = null;
		for(int index = 0; index < conditions.size(); index++)
		{
			current = (BranchCondition)conditions.get(index);
			if((current.getConditionId() == id) && current.getKind() == kind)
				return current;
		}
		return null;		
	}
	
	/**
	 * Gets index of a branch condition within this branch condition list.
	 * 
	 * @param		condition a branch condition to look for within this branch condition list.
	 * @return		index of <code>condition</code> within this list of branch condition objects.
	 */
	public int indexOfCondition(BranchCondition condition)
	{
		return conditions.indexOf(condition);
	}
	
	/**
	 * Gets <code>mode</code>, identifies piping string validation type.
	 * 
	 * @return		piping validation type ID.
	 */	
	public int getMode()
	{
		return mode;
	}
	
	/**
	 * Sets <code>mode</code>, identifies piping string validation type.
	 * 
	 * @param		piping validation type ID.
	 */		
	public void setMode(int aPipingMode)
	{
		mode = aPipingMode;
	}

	/**
	 * Sets the piping string of this branch.
	 * 
	 * @param		aPiping piping text.
	 */		
	public void setPiping(String aPiping)
	{
		piping = PipingString.createPipingString(aPiping);
	}
	
	/**
	 * Gets the piping text of this branch.
	 * 
	 * @return		piping text.  
	 */
	public String getPipingText()
	{
		return PipingString.toString(piping);
	}
	
	/**
	 * Gets piping string for this branch.
	 * 
	 * @return		piping string, or null if none is set.
	 */
	public PipingString getPiping()
	{
		return piping;
	}	
}
