/*
 * Wraps one Survey2 object for one User, passing reads straight through and guarding most writes
 * behind a lock step before they reach the wrapped object. A guarded write runs checkAccess, then
 * often checkPending, then start; start asks every lock plugin registered under a class name
 * resolved once into the static pluginClass, and then registers the user in the UserRegistry under
 * lockKey. stop removes that registration and, for some surveys, stops child wrappers as well.
 * isLockedForUser and checkOwnership read the same registry entry, so lockKey ties these methods
 * together. A few getters first try a survey fetched through SurveyManager for the guest user and
 * fall back to the wrapped object if that lookup fails.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.ISurveyLock;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;

/**
 * start and stop form a pair: start adds the user to the registry under lockKey, and stop removes
 * that entry and may stop child wrappers too.
 */
public class Survey implements Lifecycle {

	/**
	 * Taken from UserRegistry.getInstance() in the constructor; start writes to it, stop removes
	 * from it, and isLockedForUser queries it, all using lockKey.
	 */
	UserRegistry			userRegistry;
	/**
	 * The wrapped object that nearly every method forwards to; it is set once in the constructor
	 * and never replaced.
	 */
	private Survey2			survey;
	/**
	 * Built from a fixed string-table prefix plus survey.getId2(), so two wrappers around surveys
	 * with the same id share one registry entry; for an id of 42 the key is the prefix followed by
	 * "42".
	 */
	private String			lockKey;
	private User			user;
	/**
	 * Holds the message of the plugin that last reported a lock in isLockedForUser, or null when
	 * that check found no plugin lock.
	 */
	private String			lockMessage;
	/**
	 * Static, so all instances share it; it is resolved on the first start or isLockedForUser call
	 * and reused after that.
	 */
	static Class			pluginClass;

	/**
	 * survey must be non-null, because the constructor calls getId2 on it at once. lockKey is
	 * computed only here, so a later change to the survey's id does not move the registry key.
	 */
	public Survey (Survey2 survey, User user)
	{
		this.survey = survey;
		this.user = user;
		lockKey = StringTable.Lookup.get (75652) + survey.getId2 ();
		userRegistry = UserRegistry.getInstance ();
	}

	public User getUser ()
	{
		return user;
	}

	public boolean isLockedByOther ()
	{
		// Returns whatever survey.isRoot() reports. That value decides whether getTitle and
		// similar getters try the guest lookup, and whether stop walks child sessions.
		return survey.isRoot ();
	}

	public boolean isCompleted ()
	{
		return survey.isThresholdReached ();
	}

	public boolean isRunning ()
	{
		return survey.isDisplayed ();
	}

	public boolean isPaused ()
	{
		return survey.isEnabled ();
	}

	public boolean isOpen ()
	{
		return survey.isFlagSet ();
	}

	/**
	 * If start throws BusinessLockException, the property is never passed to the wrapped survey,
	 * so a locked survey stays unchanged.
	 */
	public void setProperty (String property, String value) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setProperty (property, value);
	}

	/**
	 * Skips start, so no lock plugin is asked and the user is not registered; the value is written
	 * even while a plugin reports a lock.
	 */
	public void setPropertyNoCheck (String property, String value) throws SurveyException
	{
		checkAccess ();

		survey.setProperty (property, value);
	}

	/**
	 * Passes qd before property, which is the reverse of the argument order used by
	 * setTargetSurvey further down.
	 */
	public void setTargetProperty (Survey2 qd, String property) throws BusinessLockException,
		SurveyException
	{
		checkAccess ();
		start ();

		survey.setTargetSurvey (qd, property);
	}

	public void setStringIfNotLocked (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setStringIfNotLocked (property);
	}

	public void setIntIfNotLocked (int property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setIntIfNotLocked (property);
	}

	public void setStringIfNotLocked2 (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setStringIfNotLocked2 (property);
	}

	public void setLongIfNotLocked (long property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setLongIfNotLocked (property);
	}

	public void setBoolIfNotLocked (boolean property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setBoolIfNotLocked (property);
	}

	public void setTitle (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setTitle (property);
	}

	public void setDescription (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setDescription (property);
	}

	public void setHeader (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setHeader (property);
	}

	public void setFooter (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setFooter (property);
	}

	public void setLabel (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setLabel (property);
	}

	public void setHint (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setHint (property);
	}

	/**
	 * Unlike most setters here, this one forwards with neither checkAccess nor start, so it does
	 * not depend on any lock plugin or on the registry.
	 */
	public void setOrder (int property)
	{
		survey.setOrder (property);
	}

	public void setCount (int property)
	{
		survey.setCount (property);
	}

	public void setBoolIfNotLocked2 (boolean property)
	{
		survey.setBoolIfNotLocked2 (property);
	}

	public void setNote (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setNote (property);
	}

	public void setCaption (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setCaption (property);
	}

	public void setIndex (int property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setIndex (property);
	}

	/**
	 * Passes both arguments straight through with no lock step, as setOrder and setCount do.
	 */
	public void setFlag (boolean property, int value)
	{
		survey.setFlag (property, value);
	}

	public void setTimeout (long property)
	{
		survey.setTimeout (property);
	}

	public void setPosition (int property)
	{
		survey.setPosition (property);
	}

	public void setTimestamp (long property)
	{
		survey.setTimestamp (property);
	}

	public void setStatus (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setStatus (property);
	}

	public void setLimit (int property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setLimit (property);
	}

	/**
	 * Not guarded; the locale changes even when a lock plugin reports the survey locked.
	 */
	public void setLocale (String property)
	{
		survey.setLocale (property);
	}

	public void setEnabled (boolean property)
	{
		survey.setEnabled (property);
	}

	public void setName (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setName (property);
	}

	public void setKey (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setKey (property);
	}

	public void setType (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setType (property);
	}

	public void setValue (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setValue (property);
	}

	public void setWidth (int property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setWidth (property);
	}

	public void setHeight (int property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setHeight (property);
	}

	public void setRow (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setRow (property);
	}

	public void setColumn (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setColumn (property);
	}

	public void setDuration (long property)
	{
		survey.setDuration (property);
	}

	public void setSize (int property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setSize (property);
	}

	public void setRequired (boolean property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setRequired (property);
	}

	public void setSelected (boolean property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setSelected (property);
	}

	public void setPair (String property, String property2)
		throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setPair (property, property2);
	}

	public void setMode (int mode) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setMode (mode);
	}

	public void setChecked (boolean property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setChecked (property);
	}

	public void setDeadline (long property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setDeadline (property);
	}

	/**
	 * Throws before registering, so a user is added under lockKey only when no plugin reports the
	 * survey locked; every guarded method depends on this order.
	 */
	public void start () throws BusinessLockException
	{
		// On first use the ternary stores findClass's result in pluginClass, so the class is
		// looked up once; the class name is what selects which plugins come back.
		ArrayList plugins =
			PluginRegistry.getPluginsFor ((pluginClass == null ?
				pluginClass = findClass (StringTable.Lookup.get (308589)) : pluginClass).getName ());
		// Each plugin is cast to ISurveyLock, so a registered plugin of any other type causes a
		// ClassCastException here.
		for (int i = 0; i < plugins.size (); i++) {
			ISurveyLock lock = (ISurveyLock)plugins.get (i);
			// getSessionId returns survey.getId2(), the same id lockKey is built from, so the
			// plugins and the registry refer to the same survey.
			if (lock.isLocked (getSessionId ()))
				throw new BusinessLockException (StringTable.Lookup.get (308689) + user.getLogin () +
					StringTable.Lookup.get (206574) +
					StringTable.Lookup.get (206599) + lockKey);
		}
		// Runs only after every plugin has reported no lock; a repeated start registers again
		// under the same key.
		userRegistry.registerUser (lockKey, user);
	}

	public void setGroup (int property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setGroup (property);
	}

	public void setActive (boolean property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setActive (property);
	}

	public void setRank (int property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setRank (property);
	}

	public void setSubject (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setSubject (property);
	}

	public void setText (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setText (property);
	}

	public void setExpiry (long property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setExpiry (property);
	}

	public void setFormat (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setFormat (property);
	}

	public void setMinimum (int property)
	{
		survey.setMinimum (property);
	}

	public void setMaximum (int property)
	{
		survey.setMaximum (property);
	}

	public void setInterval (long property)
	{
		survey.setInterval (property);
	}

	public void setUnit (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setUnit (property);
	}

	public void setCategory (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setCategory (property);
	}

	/**
	 * Forwards to survey.setTemplateName, not to a group setter.
	 */
	public void setGroupName (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setTemplateName (property);
	}

	public void setTag (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setTag (property);
	}

	public void setNote2 (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setNote2 (property);
	}

	public void setBitSet (BitSet property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setBitSet (property);
	}

	public void setEditable (boolean property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setEditable (property);
	}

	public void setLevel (int property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setLevel (property);
	}

	public void setAlias (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setAlias (property);
	}

	public void setCode (int property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setCode (property);
	}

	/**
	 * The list is passed through unchecked, without checkAccess or start.
	 */
	public void setItems (ArrayList list)
	{
		survey.setItems (list);
	}

	public void setDirty (boolean property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setDirty (property);
	}

	public void removeKey (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.removeKey (property);
	}

	public void removeName (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.removeName (property);
	}

	public void setWindow (long property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setWindow (property);
	}

	public void removeValue (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.removeValue (property);
	}

	public void removeSetting (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.removeSetting (property);
	}

	public void setDelay (long property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setDelay (property);
	}

	public void setRandomized (boolean property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setRandomized (property);
	}

	/**
	 * Not guarded, whereas setEndTime below goes through checkAccess and start.
	 */
	public void setStartTime (long property)
	{
		survey.setStartTime (property);
	}

	public void setEndTime (long property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setEndTime (property);
	}

	public void removeText (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.removeText (property);
	}

	public void setRetention (long property)
	{
		survey.setRetention (property);
	}

	public void setSource (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setSource (property);
	}

	public void setDestination (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setDestination (property);
	}

	public void setFilter (TextBundle property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setFilter (property);
	}

	public void setOwner (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setOwner (property);
	}

	public void setRemark (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setRemark (property);
	}

	public void setAnnotation (String property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setAnnotation (property);
	}

	public void setSequence (int property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setSequence (property);
	}

	public void setBatch (int property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setBatch (property);
	}

	public void setMatrix (CodedRecord property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setMatrix (property);
	}

	public void setSlot (int property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setSlot (property);
	}

	/**
	 * Declares two separate exception types: errors.SurveyException, which can come from the
	 * forwarded call, and SurveyException, which can come from checkAccess.
	 */
	public void setMatrixCell (MatrixQuestion question, QuestionMatrixCell cell,
		int index, int col) throws IllegalArgumentException,
		errors.SurveyException, SurveyException, BusinessLockException
	{
		checkAccess ();
		start ();

		survey.setMatrixCell (question, cell, index, col);
	}

	public void setMatrixCellChecked (MatrixQuestion question, QuestionMatrixCell cell,
		int index, int col) throws IllegalArgumentException,
			errors.SurveyException, SurveyException, BusinessLockException
	{
		checkAccess ();
		start ();

		survey.setMatrixCellChecked (question, cell, index, col);
	}

	public void setMatrixCells (MatrixQuestion question, QuestionMatrixCell[][] cells)
		throws errors.SurveyException, SurveyException, BusinessLockException
	{
		checkAccess ();
		start ();

		// Forwards to survey.setCells with the whole two-dimensional array in one call.
		survey.setCells (question, cells);
	}

	public void setMatrixGroup (MatrixQuestion question, QuestionMatrixGroup group)
		throws ValidationException2, errors.SurveyException, SurveyException,
			BusinessLockException
	{
		checkAccess ();
		start ();

		survey.setMatrixGroup (question, group);
	}

	public void setMatrixGroups (MatrixQuestion question, QuestionMatrixGroup[] groups)
		throws ValidationException2, errors.SurveyException, SurveyException,
			BusinessLockException
	{
		checkAccess ();
		start ();

		survey.setMatrixGroups (question, groups);
	}

	public void setGridCell (MatrixQuestion question, int index, int col)
		throws errors.SurveyException, SurveyException, BusinessLockException
	{
		checkAccess ();
		start ();

		survey.setGridCell (question, index, col);
	}

	public void setGridRegion (MatrixQuestion question, int index, int count, int col,
		int countCol) throws IllegalArgumentException, errors.SurveyException,
		SurveyException, BusinessLockException
	{
		checkAccess ();
		start ();

		survey.setGridRegion (question, index, count, col, countCol);
	}

	/**
	 * Runs checkAccess but not start, so the entry is written without asking the lock plugins or
	 * registering the user.
	 */
	public void setEntry (NamedItem item, int index)
		throws SurveyException, errors.SurveyException
	{
		checkAccess ();
		survey.setEntry (item, index);
	}

	public String getPipedText (String s)
	{
		return survey.getPipedText (s);
	}

	public String getSurveyName ()
	{
		return survey.getSurveyName ();
	}

	public int getStatus ()
	{
		return survey.getStatus ();
	}

	/**
	 * When isLockedByOther is false, the title comes from a survey fetched for the guest user
	 * using this survey's user timeout. On errors.SurveyException the failure is logged and the
	 * wrapped survey's own title is returned instead.
	 */
	public String getTitle ()
	{
		if (!isLockedByOther ())
		{
			long timeout = getUserTimeout ();
			try {
				return SurveyManager.getSurvey (
					SystemGlobals.getGuestUser (), timeout).getTitle ();
			}
			catch (errors.SurveyException ex) {
				// The log text ends with the timeout used; with a timeout of 300 the message ends
				// in "300".
				Utilities.logError (null, ex, StringTable.Lookup.get (308643) + timeout);
			}
		}

		return survey.getTitle ();
	}

	public boolean isActive ()
	{
		return survey.isActive ();
	}

	public String getDescription ()
	{
		return survey.getDescription ();
	}

	public PipingString getHeader ()
	{
		return survey.getHeader ();
	}

	public String getFooter ()
	{
		return survey.getFooter ();
	}

	public String getLabel ()
	{
		return survey.getLabel ();
	}

	public String getHint ()
	{
		return survey.getHint ();
	}

	public String getNote ()
	{
		return survey.getNote ();
	}

	public String getLocale ()
	{
		return survey.getLocale ();
	}

	public int getOrder ()
	{
		return survey.getOrder ();
	}

	public int getCount ()
	{
		return survey.getCount ();
	}

	public boolean isVisible ()
	{
		return survey.isVisible ();
	}

	/**
	 * Returns survey.getLongName(), whereas getLongName below returns survey.getNote2().
	 */
	public String getDisplayName ()
	{
		return survey.getLongName ();
	}

	public String getShortName ()
	{
		return survey.getShortName ();
	}

	public String getLongName ()
	{
		return survey.getNote2 ();
	}

	public int getSizeValue ()
	{
		// Forwards to survey.getRankValue().
		return survey.getRankValue ();
	}

	public ArrayList getChoices (int index) throws errors.SurveyException
	{
		return (survey.getOptions (index));
	}

	public boolean isSetAt (int index)
	{
		return survey.isSetAt (index);
	}

	public long getNumber ()
	{
		return survey.getNumber ();
	}

	public int getCode ()
	{
		return survey.getCode ();
	}

	public long getCounter ()
	{
		return survey.getCounter ();
	}

	public long getOwnerId ()
	{
		return survey.getOwnerId ();
	}

	public String getMessage ()
	{
		return survey.getMessage ();
	}

	public int getLimit ()
	{
		return survey.getLimit ();
	}

	public ItemSlots getOptionAt (int index) throws PipingException
	{
		return survey.getOptionAt (index);
	}

	public ArrayList getList ()
	{
		return survey.getList ();
	}

	public BitSet getBitSet ()
	{
		return survey.getBitSet ();
	}

	public boolean isEmpty ()
	{
		return survey.isEmpty ();
	}

	/**
	 * Uses the same guest-lookup-then-fallback pattern as getTitle, but the fallback returns
	 * survey.getThankYouNote().
	 */
	public String getNameText ()
	{
		if (!isLockedByOther ())
		{
			long timeout = getUserTimeout ();
			try {
				return SurveyManager.getSurvey (
					SystemGlobals.getGuestUser (), timeout).getNameText ();
			}
			catch (errors.SurveyException ex) {
				Utilities.logError (null, ex, StringTable.Lookup.get (308643) + timeout);
			}
		}

		return survey.getThankYouNote ();
	}

	public String getValueText ()
	{
		return survey.getValueText2 ();
	}

	public PipingString getPipingString ()
	{
		return survey.getPipingString ();
	}

	public String getKeyText ()
	{
		return survey.getKeyText ();
	}

	public String getTypeText ()
	{
		return survey.getTypeText ();
	}

	public int getIndex ()
	{
		return survey.getIndex ();
	}

	public String getPosition ()
	{
		return survey.getPosition ();
	}

	public PipingString getPipingValue ()
	{
		return survey.getPipingValue ();
	}

	public int getColumnIndex ()
	{
		return survey.getColumnIndex ();
	}

	public String getRowText ()
	{
		return survey.getRowText ();
	}

	public PipingString getPipingText2 ()
	{
		return survey.getPipingText2 ();
	}

	/**
	 * Returns survey.getPendingCount(), which is one of the two values checkPending tests.
	 */
	public long getWidth ()
	{
		return survey.getPendingCount ();
	}

	public int getHeight ()
	{
		return survey.getHeight ();
	}

	public String getSizeText ()
	{
		return survey.getSize ();
	}

	public int getWeight ()
	{
		return survey.getWeight ();
	}

	public boolean isEnabled ()
	{
		return survey.isEnabled2 ();
	}

	public long getTimeout ()
	{
		return survey.getTimeout ();
	}

	/**
	 * Forwards to survey.getWeight2().
	 */
	public int getPageCount ()
	{
		return survey.getWeight2 ();
	}

	/**
	 * Exposes the registry key, so callers can match it against UserRegistry entries.
	 */
	public String getName2 ()
	{
		return lockKey;
	}

	public int getSessionCounter ()
	{
		return survey.getCounter2 ();
	}

	public boolean isSessionPending ()
	{
		return survey.isPending ();
	}

	public int getSessionRank ()
	{
		return survey.getRankValue2 ();
	}

	/**
	 * Follows the guest-lookup pattern of getTitle, falling back to survey.getTextValue() when the
	 * lookup throws.
	 */
	public String getSessionTextValue ()
	{
		if (!isLockedByOther ())
		{
			long timeout = getUserTimeout ();
			try {
				return SurveyManager.getSurvey (
					SystemGlobals.getGuestUser (), timeout).getSessionTextValue ();
			}
			catch (errors.SurveyException ex) {
				Utilities.logError (null, ex, StringTable.Lookup.get (308643) + timeout);
			}
		}

		return survey.getTextValue ();
	}

	public String getSessionSource ()
	{
		return survey.getSource2 ();
	}

	public PipingString getSessionText ()
	{
		return survey.getSessionText ();
	}

	public BitSet getSessionBitSet ()
	{
		return survey.getBitSetValue ();
	}

	/**
	 * This timeout is the value passed to SurveyManager.getSurvey in the guest-lookup getters.
	 */
	public long getUserTimeout ()
	{
		return survey.getUserTimeout ();
	}

	public String getSessionAlias ()
	{
		return survey.getAlias ();
	}

	public int getSessionGroup ()
	{
		return survey.getGroup2 ();
	}

	public int getSessionIndex ()
	{
		return survey.getIndex2 ();
	}

	public long getSessionRow ()
	{
		return survey.getRow2 ();
	}

	public String getSessionHost ()
	{
		return survey.getHost ();
	}

	public String getSessionOption ()
	{
		return survey.getOption ();
	}

	public String getSessionProperty ()
	{
		return survey.getProperty ();
	}

	public String getSessionReference ()
	{
		return survey.getReference ();
	}

	public PipingString getPipingLabel ()
	{
		return survey.getPipingLabel ();
	}

	public String getSessionName ()
	{
		return survey.getName3 ();
	}

	public PipingString getSessionPipingString ()
	{
		return survey.getSessionPipingString ();
	}

	public BitSet getSessionBits ()
	{
		return survey.getBits ();
	}

	public boolean isSessionLocked ()
	{
		return survey.isLocked ();
	}

	public int getSessionFlags ()
	{
		return survey.getFlags ();
	}

	public Question getQuestion (int index)
		throws errors.SurveyException
	{
		return survey.getQuestion (index);
	}

	public int getLoginIndex (String login)
	{
		return survey.getLoginIndex (login);
	}

	public int getIndexById (long number)
	{
		return survey.getIndexById (number);
	}

	public int getSessionCount ()
	{
		return survey.getCount2 ();
	}

	public ArrayList getSessionList ()
	{
		return survey.getList2 ();
	}

	public String getSessionDetail ()
	{
		return survey.getDetail ();
	}

	public PipingString getSessionMessage ()
	{
		return survey.getMessage2 ();
	}

	public int getSessionStep ()
	{
		return survey.getStep ();
	}

	public ArrayList getSessionItems ()
	{
		return survey.getItems ();
	}

	public boolean isSessionActive ()
	{
		return survey.isActive2 ();
	}

	public String getSessionKey ()
	{
		return survey.getKey ();
	}

	public String getSessionValue ()
	{
		return survey.getValue2 ();
	}

	public PipingString getSessionPath ()
	{
		return survey.getPath ();
	}

	public long getSessionTime ()
	{
		return survey.getTime ();
	}

	/**
	 * Follows the same guest-lookup pattern, falling back to survey.getRemarkText().
	 */
	public String getSessionRemarkText ()
	{
		if (!isLockedByOther ())
		{
			long timeout = getUserTimeout ();
			try {
				return SurveyManager.getSurvey (
					SystemGlobals.getGuestUser (), timeout).getSessionRemarkText ();
			}
			catch (errors.SurveyException ex) {
				Utilities.logError (null, ex, StringTable.Lookup.get (308643) + timeout);
			}
		}

		return survey.getRemarkText ();
	}

	public String getSessionTimeout ()
	{
		return survey.getTimeout2 ();
	}

	public PipingString getSessionLabel ()
	{
		return survey.getLabel2 ();
	}

	public long getSessionExpiry ()
	{
		return survey.getExpiry ();
	}

	public boolean isSessionOpen ()
	{
		return survey.isOpen2 ();
	}

	/**
	 * Returns survey.getPendingValue(), the second value checkPending tests.
	 */
	public long getSessionStart ()
	{
		return survey.getPendingValue ();
	}

	/**
	 * Makes a new wrapper for the same user around the child survey; that wrapper builds its own
	 * lockKey from the child's id, so it registers separately. stop uses this.
	 */
	public Survey getSubSession (String key)
	{
		return new Survey(survey.getChildBySurveyId (key), user);
	}

	public Survey getSubSessionById (long id)
	{
		return new Survey(survey.getChildByNumber (id), user);
	}

	/**
	 * Returns survey.getId(), which is not the getId2 value that lockKey and the plugin checks
	 * use.
	 */
	public long isSessionDone ()
	{
		return survey.getId ();
	}

	public String getSessionRemaining ()
	{
		return survey.getRemaining ();
	}

	public PipingString getSessionLog ()
	{
		return survey.getLog ();
	}

	/**
	 * The id passed to every ISurveyLock.isLocked call, and the id that stop compares to tell this
	 * survey apart from its children.
	 */
	public long getSessionId ()
	{
		return survey.getId2 ();
	}

	public String getSessionKeyName ()
	{
		return survey.getKeyName ();
	}

	public PipingString getSessionNote ()
	{
		return survey.getNote3 ();
	}

	public ArrayList getSessionLines ()
	{
		return survey.getLines ();
	}

	public String getSessionOwner ()
	{
		return survey.getOwner2 ();
	}

	/**
	 * Returns the wrapped object itself, so calls made on it skip checkAccess, checkPending and
	 * start.
	 */
	public Survey2 getTarget ()
	{
		return survey;
	}

	public TableRow getTableRow (int index) throws IllegalArgumentException
	{
		return survey.getTableRow (index);
	}

	public int getTableRowNumber (int index) throws IllegalArgumentException
	{
		return survey.getTableRowNumber (index);
	}

	public int getSessionSize ()
	{
		return survey.getSize2 ();
	}

	public ArrayList getSessionWeight ()
	{
		return survey.getWeightList ();
	}

	public TextBundle getSessionFilter ()
	{
		return survey.getFilter ();
	}

	public String getSessionStamp ()
	{
		return survey.getStamp ();
	}

	public PipingString getSessionPiping ()
	{
		return survey.getPiping ();
	}

	public String getSessionRemark ()
	{
		return survey.getRemark2 ();
	}

	public long getSessionNumber ()
	{
		return survey.getNumber2 ();
	}

	public String getSessionAnnotation ()
	{
		return survey.getAnnotation ();
	}

	public int getSessionSequence ()
	{
		return survey.getSequence ();
	}

	public long getSessionBatch ()
	{
		return survey.getBatch ();
	}

	public CodedRecord getSessionMatrix ()
	{
		return survey.getMatrix ();
	}

	public int getSessionSlot ()
	{
		return survey.getSlot ();
	}

	/**
	 * Returns true if a lock plugin locks this survey or the lock key is
	 * registered. Stores the lock message of the locking plugin.
	 *
	 * @return boolean
	 */
	public boolean isLockedForUser ()
	{
		ArrayList plugins =
			PluginRegistry.getPluginsFor ((pluginClass == null ?
				pluginClass = findClass (StringTable.Lookup.get (308589)) : pluginClass).getName ());
		// A null plugin list skips the loop, and the answer then comes only from the registry.
		if (plugins != null) {
			for (int i = 0; i < plugins.size (); i++) {
				ISurveyLock lock = (ISurveyLock)plugins.get (i);
				if (lock.isLocked (getSessionId ())) {
					// Stops at the first plugin that reports a lock, so only that plugin's message
					// is kept.
					setLockMessage (lock.getLockMessage ());
					return true;
				}
			}
		}

		// Clears any message left by an earlier locked result before the registry is checked, so a
		// message is present only when a plugin reported the lock.
		setLockMessage (null);
		// Reports only whether lockKey is present, not which user holds it. Because start
		// registers under this same key, a wrapper that has already started can get true here for
		// its own registration.
		return userRegistry.containsLogin (lockKey);
	}

	public boolean isReadOnly ()
	{
		return survey.hasParent ();
	}

	public boolean isDirty ()
	{
		return survey.isStatusTwo ();
	}

	public void addSessionListener (SessionListener listener)
	{
		survey.addListener (listener);
	}

	/**
	 * checkPending runs before start, so a survey with pending work fails with
	 * DefaultSurveyException without the user being registered.
	 */
	public void addQuestion (Question question) throws errors.SurveyException,
		IllegalArgumentException, ValidationException, DefaultSurveyException,
			BusinessLockException, SurveyException
	{
		checkAccess ();
		checkPending ();
		start ();

		// The user's id is passed along so the wrapped survey can link the question to this user.
		survey.addQuestion (user.getUserId (), question);
	}

	public void addItem (TableRow row) throws ValidationException,
		DefaultSurveyException, BusinessLockException, SurveyException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.addItem (row);
	}

	/**
	 * Passes property first and the survey definition second, forwarding to
	 * survey.setTargetProperty.
	 */
	public void setTargetSurvey (String property, Survey2 surveyDefinition)
		throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setTargetProperty (property, surveyDefinition);
	}

	public void setLongIfNotLocked2 (long property) throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.setLongIfNotLocked2 (property);
	}

	/**
	 * Throws when either value is above zero; zero or negative values pass. For example, a count
	 * of 0 with a value of 3 throws, and 0 with 0 passes.
	 */
	public void checkPending () throws DefaultSurveyException
	{
		if (survey.getPendingCount () > 0 || survey.getPendingValue () > 0)
			throw new DefaultSurveyException ();
	}

	/**
	 * Tests the same condition as checkPending but returns it instead of throwing, so the two must
	 * be kept in step.
	 */
	public boolean hasPendingChanges ()
	{
		if (survey.getPendingCount () > 0 || survey.getPendingValue () > 0)
			return true;

		return false;
	}

	/**
	 * After the three checks, this forwards to survey.clearRatings().
	 */
	public void commitPages () throws DefaultSurveyException, BusinessLockException, SurveyException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.clearRatings ();
	}

	public Question getNextQuestion () throws errors.SurveyException,
		IllegalArgumentException, ValidationException, DefaultSurveyException,
			BusinessLockException, SurveyException
	{
		checkAccess ();
		checkPending ();
		start ();

		// Selects the next question for this user's id; the call goes through checkPending, so it
		// fails while work is pending.
		return survey.getQuestionForUser (user.getUserId ());
	}

	public Question getQuestionAt (int index, int property)
		throws errors.SurveyException, IllegalArgumentException,
			SurveyException, DefaultSurveyException, BusinessLockException
	{
		checkAccess ();
		checkPending ();
		start ();

		return survey.getQuestionAt (index, property);
	}

	/**
	 * Unlike addItem, this runs no access, pending or lock check.
	 */
	public void addEntry (TableRow row) throws ValidationException,
		errors.SurveyException
	{
		survey.addEntry (row);
	}

	public QuestionMatrixGroup setGridRegionChecked (MatrixQuestion question, int index,
		int count, int col, int countCol) throws ValidationException2,
			errors.SurveyException, SurveyException, DefaultSurveyException, BusinessLockException
	{
		checkAccess ();
		checkPending ();
		start ();

		// Returns the group that the wrapped survey produces for the given row and column region.
		return survey.setGridRegionChecked (
			question, index, count, col, countCol);
	}

	public void clearPages ()
	{
		survey.clearPages ();
	}

	public void clearAnswers ()
	{
		survey.clearAnswers ();
	}

	public void resetState ()
	{
		survey.resetState ();
	}

	public void commitFlags () throws errors.SurveyException, DefaultSurveyException,
		BusinessLockException, SurveyException, ValidationException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.commitFlags (user.getUserId ());
	}

	public void setAnswerIndex (final Question question, int index)
		throws errors.SurveyException, DefaultSurveyException, BusinessLockException,
			SurveyException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.setAnswerIndex (user.getUserId (), question, index);
	}

	public void removeSessionListener (SessionListener listener)
	{
		survey.removeListener (listener);
	}

	/**
	 * Calls start without checkAccess or checkPending, so only the lock plugins can block it.
	 */
	public void setLockedIndex (int index)
		throws errors.SurveyException, IllegalArgumentException, BusinessLockException
	{
		start ();

		survey.setLockedIndex (user.getUserId (), index);
	}

	public void removeColumn (int index) throws errors.SurveyException,
		DefaultSurveyException, BusinessLockException, SurveyException, ValidationException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.removeColumn (user.getUserId (), index);
	}

	/**
	 * Removes without any check, unlike removeColumn, which runs all three.
	 */
	public void removeAt (int index) throws IllegalArgumentException,
		errors.SurveyException, ValidationException
	{
		survey.removeAt (index);
	}

	public void commitAnswers () throws errors.SurveyException,
		DefaultSurveyException, BusinessLockException, SurveyException
	{
		checkAccess ();
		checkPending ();
		start ();

		// Forwards to survey.clearRatings2() after the full set of checks.
		survey.clearRatings2 ();
	}

	public void setGridRowValue (MatrixQuestion question, int index)
		throws IllegalArgumentException, errors.SurveyException, SurveyException,
			DefaultSurveyException, BusinessLockException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.setGridRowValue (question, index);
	}

	public void setGridRow (MatrixQuestion question, int index)
		throws IllegalArgumentException, errors.SurveyException, SurveyException,
			DefaultSurveyException, BusinessLockException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.setGridRow (question, index);
	}

	public void setMatrixLong (MatrixQuestion question, long index)
		throws IllegalArgumentException, errors.SurveyException, SurveyException,
			DefaultSurveyException, BusinessLockException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.setMatrixLong (question, index);
	}

	public void clearMatrices ()
	{
		survey.clearMatrices ();
	}

	public boolean isComplete ()
	{
		return survey.isComplete ();
	}

	public void clearFlags ()
	{
		survey.clearFlags ();
	}

	public void clearTags ()
	{
		survey.clearTags ();
	}

	public void clearSkips ()
	{
		survey.clearSkips ();
	}

	public Question getCodeAt (int index)
		throws errors.SurveyException, IllegalArgumentException,
			ValidationException, DefaultSurveyException, BusinessLockException, SurveyException
	{
		checkAccess ();
		checkPending ();
		start ();

		return survey.getQuestionAt2 (user.getUserId (), index);
	}

	public void setMatrixChecked (MatrixQuestion question, int index)
		throws IllegalArgumentException, errors.SurveyException, SurveyException,
			DefaultSurveyException, BusinessLockException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.setMatrixChecked (question, index);
	}

	public void setMatrixFlag (MatrixQuestion question, int index)
		throws IllegalArgumentException, errors.SurveyException, SurveyException,
			DefaultSurveyException, BusinessLockException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.setMatrixFlag (question, index);
	}

	public boolean isFinished ()
	{
		return survey.isFinished ();
	}

	public void setQuestionResult (Question question, ChoiceSelection result)
		throws errors.SurveyException, DefaultSurveyException,
			BusinessLockException, SurveyException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.setQuestionResult (user.getUserId (), question, result);
	}

	public void setPair2 (final int option, final int value) throws errors.SurveyException,
		IllegalArgumentException, ValidationException, DefaultSurveyException, BusinessLockException,
			SurveyException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.setPair2 (option, value);
	}

	public void saveAll () throws errors.SurveyException, ValidationException,
		DefaultSurveyException, BusinessLockException, SurveyException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.saveAll ();
	}

	/**
	 * removeRow, removeIndex and the flush methods below forward with no checks.
	 */
	public void removeRow (int index) throws errors.SurveyException, ValidationException
	{
		survey.removeRow (index);
	}

	public void removeIndex (int property) throws errors.SurveyException,
		ValidationException
	{
		survey.removeIndex (property);
	}

	public void flushData () throws errors.SurveyException
	{
		survey.flushData ();
	}

	public void flushCache ()
	{
		survey.flushCache ();
	}

	/**
	 * The registration is removed first, so this wrapper's key is freed even if stopping a child
	 * then throws.
	 */
	public void stop ()
	{
		userRegistry.unregisterLogin (lockKey);

		ArrayList lines = getSessionLines ();
		// Children are visited only when isLockedByOther is true and there are two or more lines;
		// with one line or none, nothing else happens.
		if (isLockedByOther () && lines.size () > 1) {
			Iterator it = lines.iterator ();
			while (it.hasNext ()) {
				// Each line must be a String child key, because of the cast; the key is used both
				// to build the child wrapper and to remove the child.
				String childId = (String)it.next ();
				Survey child = getSubSession (childId);
				// Skips the entry whose id equals this survey's own, which stops stop from calling
				// itself again on the same survey through a new wrapper.
				if (getSessionId () != child.getSessionId ()) {
					// A child's stop frees its own lockKey and can walk that child's children in
					// turn.
					child.stop ();
					// Only children that are not yet completed are removed from this survey;
					// completed ones remain in it.
					if (!child.isCompleted ())
						survey.removeItem (childId);
				}
			}
		}
	}

	public void setQuestionAnswer (final Question question, ChoiceSelection answer)
		throws errors.SurveyException, DefaultSurveyException, BusinessLockException,
			SurveyException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.setQuestionAnswer (question, answer);
	}

	/**
	 * Runs checkAccess and start but not checkPending, then asks the wrapped survey to refresh its
	 * children.
	 */
	protected void refreshData () throws BusinessLockException, SurveyException
	{
		checkAccess ();
		start ();

		survey.refreshChildrenQuietly ();
	}

	public void setAnswer (final Question question, int index)
		throws errors.SurveyException, DefaultSurveyException, BusinessLockException,
			SurveyException
	{
		checkAccess ();
		checkPending ();
		start ();

		// Passes true as the third argument; setAnswerChecked passes false to the same method.
		survey.setAnswer (question, index, true);
	}

	public void setAnswerChecked (final Question question, int index)
		throws errors.SurveyException, BusinessLockException,
			SurveyException
	{
		// Makes sure the given question matches the one stored at index before any lock step, so a
		// mismatch throws IllegalArgumentException and the user is not registered.
		if (!question.matches (getQuestion (index)))
			throw new IllegalArgumentException (StringTable.Lookup.get (308513));

		// Unlike setAnswer, there is no checkPending here.
		checkAccess ();
		start ();

		survey.setAnswer (question, index, false);
	}

	public void setValueAt (int index, String value) throws errors.SurveyException
	{
		survey.setValueAt (index, value);
	}

	public void removeFlag (int row) throws errors.SurveyException
	{
		survey.removeCodeAt (row);
	}

	public void setValueAtOrdered (int property, String value) throws errors.SurveyException
	{
		survey.setValueAtOrdered (property, value);
	}

	public void setMatrixGroupChecked (MatrixQuestion question, QuestionMatrixGroup group)
		throws ValidationException2, errors.SurveyException, SurveyException,
			DefaultSurveyException, BusinessLockException
	{
		checkAccess ();
		checkPending ();
		start ();

		survey.setMatrixGroupChecked (question, group);
	}

	public void resetCounters () throws errors.SurveyException
	{
		survey.resetCounters ();
	}

	public void removeItem (String property) throws errors.SurveyException
	{
		survey.removeItem (property);
	}

	/**
	 * isLockedForUser also calls this, so a value set here is overwritten by the next check.
	 */
	public void setLockMessage (String message)
	{
		lockMessage = message;
	}

	/**
	 * Returns the message stored by the most recent isLockedForUser call or setLockMessage call,
	 * or null.
	 */
	public String getLockMessage2 ()
	{
		return lockMessage;
	}

	public void setPipingDetails (PipingDetails pipingDetails)
		throws errors.SurveyException, SurveyException, BusinessLockException
	{
		checkAccess ();
		start ();

		survey.setPipingDetails (pipingDetails);
	}

	public PipingDetails getPipingDetails (String reference)
	{
		return survey.getPipingDetails (reference);
	}

	public void applyPiping (String xmlDefinition)
		throws errors.SurveyException, SurveyException, BusinessLockException
	{
		checkAccess ();
		// Uses checkOwnership instead of start, so it neither asks the lock plugins nor registers
		// the user; it is refused only when another user is registered under lockKey.
		checkOwnership ();

		survey.applyPiping (xmlDefinition);
	}

	public PipingDetailsMap getOptions ()
	{
		return survey.getPipingDetailsStore ();
	}

	private void checkAccess () throws SurveyException
	{
		// no access restriction is applied
	}

	private void checkOwnership () throws BusinessLockException
	{
		// Gets the registry from UserRegistry.getInstance() rather than the userRegistry field,
		// and looks up the user stored under this survey's lockKey.
		User owner = UserRegistry.getInstance ().getUser (lockKey);
		// If no one is registered, the check passes. It fails only when the ids differ; for
		// example, an owner with id 7 and a current user with id 9 throws, while matching ids
		// pass.
		if (owner != null && owner.getUserId () != user.getUserId ())
			throw new BusinessLockException(StringTable.Lookup.get (308475));
	}

	/**
	 * Returns the number of piping details held by the wrapped survey, not a count of questions.
	 */
	public int size ()
	{
		return survey.getPipingDetailsCount ();
	}

	public boolean hasNextItem ()
	{
		return survey.isFlagSet2 ();
	}

	static Class findClass (String className)
	{
		try {
			// The name comes from the string table in start and isLockedForUser, and only the
			// resolved class's getName is used after that.
			return Class.forName (className);
		}
		catch (ClassNotFoundException ex) {
			// Wraps the checked exception in an unchecked NoClassDefFoundError that keeps the
			// original as its cause, so callers need not declare it. pluginClass stays null after
			// a failure, so the next call tries again.
			throw (NoClassDefFoundError)new NoClassDefFoundError ().initCause (ex);
		}
	}
}
