package app.notify;

import app.survey.store.SampleDefinitionDao;
import app.strings.StringTable;

import errors.SurveyException;

import com.bridalix.survey.business.SurveyException2;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.text.SimpleDateFormat;

/**
 * Keeps one shared instance. Every persistent step goes through a new SampleDefinitionDao, and
 * each DAO failure gets an added detail before it is rethrown.
 */
public class QuestionManager {

	protected final static Logger logger = Logger.getLogger(StringTable.I(212525));

	private static QuestionManager instance;


	/**
	 * The first instance built becomes the shared one. Building a second one throws
	 * IllegalStateException.
	 */
	private QuestionManager() {
		if (instance == null)
			instance = this;
		else
			throw new IllegalStateException(StringTable.I(254043));
	}

	/**
	 * Builds the instance on the first call; later calls return the same object.
	 */
	public static QuestionManager getInstance() {
		if (instance != null)
			return instance;
		else
			return new QuestionManager();
	}


	/**
	 * Returns the definition with the given ID, or null if none was found.
	 * Throws if the definition does not belong to the user's panel.
	 */
	public Table2 getQuestion(User2 user, long qid) throws com.bridalix.survey.business.SurveyException, app.exception.SurveyException {

		if (logger.isDebugEnabled())
			logger.debug(StringTable.I(253918) + qid + StringTable.I(252549) + user.getLogin());

		SampleDefinitionDao dao = new SampleDefinitionDao();

		Table2 def;

		try {
			def = dao.loadDefinition(qid);
		} catch (SurveyException e) {
			e.appendDetail(StringTable.I(253997));
			throw e;
		}

		// A missing definition returns null before the ownership check, so an unknown ID never
		// fails that check.
		if (def == null)
			return def;

		// Check if this user owns the definition...

		Panel panel = SignupSurveyManager.getInstance().loadOrCreate(user);

		// A definition belongs to the panel whose getUpdatedAt() equals the definition's panel ID.
		// A mismatch throws an exception with no message.
		if (def.getZ() != panel.getUpdatedAt())
			throw new com.bridalix.survey.business.SurveyException();
		
		return def;
	}

	/**
	 * Lists sample definitions available for this user.
	 */
	public ItemCollection listQuestions(User2 user) throws app.exception.SurveyException {

		if (logger.isDebugEnabled())
			logger.debug(StringTable.I(253771) + user.getLogin());

		SampleDefinitionDao dao = new SampleDefinitionDao();

		Panel panel = SignupSurveyManager.getInstance().loadOrCreate(user);

		// Get all the definitions of the user's panel.

		ItemCollection entries;

		try {
			// The panel key here is the same getUpdatedAt() value that saveQuestion stores as the
			// panel ID.
			entries = dao.loadDefinitionsByPanel(panel.getUpdatedAt());
		} catch (SurveyException e) {
			e.appendDetail(StringTable.I(253868));
			throw e;
		}

		return entries;
	}


	/**
	 * Saves a new definition to the DB.
	 * 
	 * The definition must not have an ID yet. Its creator, modifier, timestamps
	 * and panel are set from the given user. Without columns, its index is taken
	 * from the panel's depth.
	 * 
	 * @param user a User identifying the authenticated subscriber.
	 * @param def the definition that was created.
	 * @throws IllegalArgumentException if the definition is null or already has an ID.
	 */
	public void saveQuestion(User2 user, Table2 def) throws app.exception.SurveyException {

		if (def == null)
			throw new IllegalArgumentException(StringTable.I(253525));
		// An ID above 0 marks a definition that is already stored, so only IDs of 0 or below can
		// be inserted.
		if (def.getId() > 0)
			throw new IllegalArgumentException(StringTable.I(253581));

		// Mode 1 is always allowed. Any other mode needs the probe in the static block to have
		// succeeded.
		if (def.getMode() != 1 && !isEnabled())
			throw new app.exception.SurveyException(StringTable.I(253265) + def.getMode() + StringTable.I(253278));

		if (logger.isDebugEnabled())
			logger.debug(StringTable.I(253636) + def.getName() + StringTable.I(253380) + user.getLogin());

		// A single time value is read so that the created and modified stamps of a new definition
		// are equal.
		long now = SystemClock.getCurrentTime();

		def.setY(user.getUserId());
		def.setX(now);
		def.setW(user.getUserId());
		def.setH(now);

		Panel panel = SignupSurveyManager.getInstance().loadOrCreate(user);
		def.setZ(panel.getUpdatedAt());

		// The index is taken from the panel depth only when there are no columns; otherwise the
		// caller's index is kept.
		if (def.getColumnCount() == 0)
			def.setIndex(panel.getDepth());

		SampleDefinitionDao dao = new SampleDefinitionDao();

		try {
			dao.insertDefinition(def);
		} catch (SurveyException e) {
			e.appendDetail(StringTable.I(253722));
			throw e;
		}
	}


	/**
	 * Returns a duplicate of the respondent's definition of this question ID with a new ID
	 * and, optionally, new name.
	 */
	public Table2 copyQuestion(User2 user, long qid, String name) throws app.exception.SurveyException {

		if (logger.isDebugEnabled())
			logger.debug(StringTable.I(253392) + qid + StringTable.I(252549) + user.getLogin());

		try {
			Table2 def = (Table2) getQuestion(user, qid).clone();

			// A null or empty name keeps the name copied from the stored definition.
			if (!Utilities.isNullOrEmpty(name))
				def.setName(name);

			saveQuestion(user, def);
			return def;

		} catch (app.exception.SurveyException e) {
			e.appendDetail(StringTable.I(253473) + qid + StringTable.I(325));
			throw e;
		} catch (CloneNotSupportedException e) {
			app.exception.SurveyException ee = new app.exception.SurveyException(e.getMessage());
			ee.appendDetail(StringTable.I(253473) + qid + StringTable.I(325));
			throw ee;
		}
	}


	/**
	 * Updates the question definition for the given question ID.
	 * The definition must have an ID and belong to the user's panel. The modifier
	 * and modification time are set from the given user.
	 * 
	 * @param user a User identifying the authenticated subscriber.
	 * @param def the definition that was modified.
	 */
	public void updateQuestion(User2 user, Table2 def) throws app.exception.SurveyException {

		if (def.getId() <= 0) {
			app.exception.SurveyException e = new app.exception.SurveyException(StringTable.I(253182));
			e.appendDetail(StringTable.I(253216));
			throw e;
		}
		
		// A mode of 0 or less becomes 1 before the enable check, so an unset mode always passes
		// it.
		if (def.getMode() <= 0)
			def.setMode(1);

		if (def.getMode() != 1 && !isEnabled())
			throw new app.exception.SurveyException(StringTable.I(253265) + def.getMode() + StringTable.I(253278));

		if (logger.isDebugEnabled())
			logger.debug(StringTable.I(253294) + def.getName() + StringTable.I(253380) + user.getLogin());

		// Proceed only if the user's panel still matches that of the question.

		Panel panel = SignupSurveyManager.getInstance().loadOrCreate(user);

		if (def.getZ() != panel.getUpdatedAt()) {
			throw new com.bridalix.survey.business.SurveyException();
		}

		// Both the incoming copy and the stored record must belong to the panel. This stops an
		// update from moving a definition into another panel.
		Table2 stored = getQuestion(user, def.getId());
		if (stored == null || stored.getZ() != panel.getUpdatedAt()) {
			throw new com.bridalix.survey.business.SurveyException();
		}

		def.setW(user.getUserId());
		def.setH(SystemClock.getCurrentTime());

		SampleDefinitionDao dao = new SampleDefinitionDao();

		try {
			dao.updateDefinition(def);
		} catch (SurveyException e) {
			e.appendDetail(StringTable.I(253216));
			throw e;
		}

		// Flags are refreshed first because recountAnswers reloads the definition and reads its
		// stored visibility.
		refreshFlags(panel, def);
		recountAnswers(user, def.getId());
	}


	/**
	 * Deletes the user's definition with the given ID.
	 */
	public void deleteQuestion(User2 user, long qid) throws com.bridalix.survey.business.SurveyException, app.exception.SurveyException {

		if (logger.isDebugEnabled())
			logger.debug(StringTable.I(252994) + qid + StringTable.I(252549) + user.getLogin());

		try {
			Table2 def = getQuestion(user, qid);
			
			SampleDefinitionDao dao = new SampleDefinitionDao();
	
			try {
				dao.deleteDefinition(def);
			} catch (SurveyException e) {
				e.appendDetail(StringTable.I(253079));
				throw e;
			}

		} catch (app.exception.SurveyException e) {
			e.appendDetail(StringTable.I(253128) + qid + StringTable.I(325));
			throw e;
		} 
	}

	/**
	 * Refreshes the visibility flags of all the definitions belonging to this user.
	 */
	public void refreshQuestions(User2 user) throws app.exception.SurveyException {

		if (logger.isDebugEnabled())
			logger.debug(StringTable.I(252894) + user.getLogin());

		try {
			Panel panel = SignupSurveyManager.getInstance().loadOrCreate(user);
	
			ItemCollection entries = listQuestions(user);
	
			for (int index = 0; index < entries.size(); index++) {
				// Each definition is loaded in full because the listed entries are used here only
				// for their question IDs.
				Table2 def = getQuestion(user, entries.getSetting(index).getId());
	
				refreshFlags(panel, def);
			}
		} catch (app.exception.SurveyException e) {
			e.appendDetail(StringTable.I(247668));
			throw e;
		}
	}

	/**
	 * Calculates to how many surveys this questions applies to, stores it in the
	 * questions record and returns this amount.
	 */
	public int recountAnswers(User2 user, long qid) throws app.exception.SurveyException {

		if (logger.isDebugEnabled())
			logger.debug(StringTable.I(252601) + qid + StringTable.I(252549) + user.getLogin());

		try {
			Table2 def = getQuestion(user, qid);
	
			int matches = 0;
	
			// A hidden definition counts 0 matches, and that 0 is still stored as its index.
			if (def.isVisible()) {
	
				long parentId = def.getZ();
				int mode = def.getMode();
				EntryList surveys = SurveyEventListener.getInstance().loadRespondent(parentId, mode);
	
				// A kind of 0 or less means no limit. For example, kind 3 over 10 surveys stops at
				// the third match.
				int maxCount = def.getKind();
				if (maxCount <= 0)
					maxCount = surveys.getSize();
	
				if (logger.isDebugEnabled())
					logger.debug(StringTable.I(252708) + surveys.getSize());
	
				for (int index = 0; index < surveys.getSize(); index++) {
					Score se = surveys.getEntry(index);
					long surveyId = se.getId();
	
					// Closed surveys are skipped here and never count toward the total.
					if (se.getRank() == SurveyInfo.STATE_CLOSED)
						continue;
	
					SurveyInfo survey = SurveyEventListener.getInstance().loadSurvey(surveyId);
	
					if (matchesAnswers(def, survey))
						matches++;
	
					if (matches == maxCount)
						break;
				}
			}
	
			// The count is written only when it differs from the stored index, which avoids a
			// write when nothing changed.
			if (def.getIndex() != matches) {
				def.setIndex(matches);

				SampleDefinitionDao dao = new SampleDefinitionDao();
	
				try {
					dao.updatePanelistCount(def);
				} catch (SurveyException e) {
					e.appendDetail(StringTable.I(252791));
					throw e;
				}
			}

			return matches;

		} catch (app.exception.SurveyException e) {
			e.appendDetail(StringTable.I(252840) + qid + StringTable.I(325));
			throw e;
		} 
	}

	/**
	 * Returns the IDs of the surveys that match this definition. If the kind of the
	 * definition has a limit, the number of returned IDs won't exceed that amount.
	 */
	public LongList getMatchingIds(User2 user, long qid) throws app.exception.SurveyException {

		if (logger.isDebugEnabled())
			logger.debug(StringTable.I(252469) + qid + StringTable.I(252549) + user.getLogin());

		LongList matches = new LongList();

		try {
			Table2 def = getQuestion(user, qid);
	
			// A hidden definition yields an empty list, not an exception.
			if (!def.isVisible())
				return matches;

			int mode = def.getMode();
			long parentId = def.getZ();
			EntryList surveys = SurveyEventListener.getInstance().loadRespondent(parentId, mode);
	
			// The limit works as in recountAnswers, but closed surveys are not skipped here.
			int maxCount = def.getKind();
			if (maxCount <= 0)
				maxCount = surveys.getSize();

			int count = 0;
			for (int index = 0; index < surveys.getSize(); index++) {
				Score se = surveys.getEntry(index);
				long surveyId = se.getId();
				SurveyInfo survey = SurveyEventListener.getInstance().loadSurvey(surveyId);

				if (matchesAnswers(def, survey)) {
					matches.add(new Long(surveyId)); //boxing
					count++;
				}

				if (count == maxCount)
					break;
			}

			return matches;
			
		} catch (app.exception.SurveyException e) {
			e.appendDetail(StringTable.I(252560) + qid + StringTable.I(325));
			throw e;
		} 
	}



	private static boolean enabled;

	public static boolean isEnabled() {
		return enabled;
	}

	// Probes the other modes; they are enabled only if loading them works.
	static {
		try {
			long rid = 3333333333333L;
			// Set before the probes, so it stays true only if all four loads return normally.
			enabled = true;
			SurveyEventListener.getInstance().loadRespondent(rid, 4);
			SurveyEventListener.getInstance().loadRespondent(rid, 2);
			SurveyEventListener.getInstance().loadRespondent(rid, 5);
			SurveyEventListener.getInstance().loadRespondent(rid, 3);
		}
		catch (Throwable t) {
			// Catching Throwable means errors raised during class loading also disable the extra
			// modes.
			enabled = false;
			logger.info(StringTable.I(232329));
		}
	}


	//-------------------------------------------------------------------------
	// Internals
	//-------------------------------------------------------------------------


	private void refreshFlags(Panel panel, Table2 def) throws SurveyException {

		// A definition is visible only if every column offset names an attribute in the panel.
		// With no columns it is visible.
		boolean visible = def.isVisible();

		def.setVisible(true);

		Column2[] columns = def.getColumns();

		for (int i = 0; i < columns.length; i++) {
			Column2 definedColumn = columns[i];
			Choice choice = panel.findAttribute(definedColumn.getOffset());
			if (choice == null) {
				def.setVisible(false);
				break;
			}
		}

		// Visibility is stored only when it changed.
		if (visible != def.isVisible()) {
			SampleDefinitionDao dao = new SampleDefinitionDao();
			try {
				dao.updateIsValid(def);
			} catch (SurveyException e) {
				e.appendDetail(StringTable.I(247668));
				throw e;
			}
		}
	}


	/**
	 * A survey matches when every column accepts its answers. The first rejecting column ends the
	 * check.
	 */
	private boolean matchesAnswers(Table2 def, SurveyInfo survey) throws app.exception.SurveyException, com.bridalix.survey.business.SurveyException, SurveyException2 {

		// Checks the survey's answers column by column against the attributes
		// of the definition's panel.

		long parentId = def.getZ();

		Panel panel = SignupSurveyManager.getInstance().getSurvey(parentId);

		Column2[] columns = def.getColumns();

		// A definition without columns matches every survey.
		if (columns == null || columns.length == 0)
			return true;

		for (int i = 0; i < columns.length; i++) {
			Column2 column = columns[i];

			// A column without values accepts the survey
			StringList choices = column.getValues();
			// Continuing here still checks any columns that follow.
			if (choices == null || choices.isEmpty())
				continue;

			// Get the attribute and the survey's answers at the column's offset
			long offset = column.getOffset();
			Choice c = panel.findAttribute(offset);

			ValueList values = survey.getPage(offset);

			// A survey with no answer at this offset fails the column.
			if (values == null || values.isEmpty())
				return false;

			int flags = c.getFlags();

			// From here on, each type of response is a different story...

			boolean answerMatches = true;

			// Flag values outside 0 to 6 leave answerMatches true, so such columns accept any
			// answer.
			switch (flags) {

			case 0:
			case 1:
				answerMatches = matchPattern(column, choices, values);
				break;

			case 2:
				answerMatches = matchSelected(column, choices, values);
				break;

			case 3:
				answerMatches = matchFirstValue(column, choices, values);
				break;

			case 4:
				answerMatches = matchDateRange(column, c, choices, values);
				break;

			case 5:
			case 6:
				answerMatches = matchNumberRange(column, c, choices, values);
				break;
			}

			if (!answerMatches)
				return false;
		}

		return true;
	}

	/**
	 * Only the first choice and the first answer are compared. A span other than 0 or 1 never
	 * matches.
	 */
	private boolean matchPattern(Column2 column, StringList choices, ValueList values) {
		String choice = choices.get(0);
		String value = values.getValue(0).getStringValue();

		switch (column.getSpan()) {
		case 0:
			if (choice.equals(value))
				return true;
			else
				return false;

		case 1:
			// String.matches needs the whole answer to match the regex. For example, "a.*" matches
			// "abc", but "b" does not.
			if (value.matches(choice))
				return true;
			else
				return false;
		}

		return false;
	}


	/**
	 * Example with choices {x, y} and answers {y}: align 0 (any choice present) matches, align 1
	 * (all choices present) does not. Any other align never matches.
	 */
	private boolean matchSelected(Column2 column, StringList choices, ValueList values) {

		switch (column.getAlign()) {

		case 0: 
			for (int i = 0; i < choices.size(); i++) {
				String choice = choices.get(i);
				boolean matching = false;
				for (int j = 0; j < values.size(); j++) {
					String value = values.getValue(j).getStringValue();
					if (choice.equals(value)) {
						matching = true;
						break;
					}
				}

				if (matching)
					return true;
			}
			return false;

		case 1:
			for (int i = 0; i < choices.size(); i++) {
				String choice = choices.get(i);
				boolean matching = false;
				for (int j = 0; j < values.size(); j++) {
					String value = values.getValue(j).getStringValue();
					if (choice.equals(value)) {
						matching = true;
						break;
					}
				}

				if (!matching)
					return false;
			}
			return true;
		}

		return false;
	}


	/**
	 * Exact comparison of the first choice with the first answer.
	 */
	private boolean matchFirstValue(Column2 column, StringList choices, ValueList values) {
		if (values == null)
			return false;

		String choice = choices.get(0);
		String value = values.getValue(0).getStringValue();

		if (choice.equals(value))
			return true;
		else
			return false;
	}

	/**
	 * choices[0] is the lower bound and choices[1] the upper bound, both needed and both parsed as
	 * longs. A non-numeric bound throws NumberFormatException.
	 */
	private boolean matchDateRange(Column2 column, Choice c, StringList choices, ValueList values) throws SurveyException2 {

		String minChoice = choices.get(0);
		String maxChoice = choices.get(1);
		long value = values.getValue(0).getLongValue();

		String pattern = c.getNote();
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setLenient(false);

		// An empty bound is open and both bounds are inclusive. With min "" and max "100", 100
		// matches and 101 does not.
		long min = Long.MIN_VALUE;
		if (!Utilities.isNullOrEmpty(minChoice))
			min = Long.parseLong(minChoice);
		long max = Long.MAX_VALUE;
		if (!Utilities.isNullOrEmpty(maxChoice))
			max = Long.parseLong(maxChoice);

		if (value < min)
			return false;
		if (value > max)
			return false;

		return true;
	}


	/**
	 * Same inclusive bounds as the date range, but the bounds are parsed as doubles.
	 */
	private boolean matchNumberRange(Column2 column, Choice c, StringList choices, ValueList values) {

		String minChoice = choices.get(0);
		String maxChoice = choices.get(1);
		double value = 0;
		// Flag 5 reads the answer as a long and flag 6 as a double.
		if (c.getFlags() == 5)
			value = values.getValue(0).getLongValue();
		else if (c.getFlags() == 6)
			value = values.getValue(0).getDoubleValue();

		// -Double.MAX_VALUE is the lowest finite double, since Double.MIN_VALUE is the smallest
		// positive one. With min "1.5", 1.5 matches and 1.4 does not.
		double min = -Double.MAX_VALUE;
		if (!Utilities.isNullOrEmpty(minChoice))
			min = Double.parseDouble(minChoice);
		double max = Double.MAX_VALUE;
		if (!Utilities.isNullOrEmpty(maxChoice))
			max = Double.parseDouble(maxChoice);

		if (value < min)
			return false;
		if (value > max)
			return false;

		return true;
	}


	
}
