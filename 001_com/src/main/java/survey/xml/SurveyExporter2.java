package survey.xml;

import app.strings.StringTable;


import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.ChoiceSelection;
import com.bridalix.survey.business.EssayQuestion;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingDetailsMap;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.RangeTarget;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.Invitee;
import com.bridalix.survey.database.RespondentTraverser;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Exports survey sessions and their questions to XML and writes
 * the whole as text to a specified output stream.
 *
 */
public class SurveyExporter2 extends XmlWriter {
	/**
	 * Nothing in this class closes or flushes the output stream; the caller owns it. Every write
	 * goes to it as soon as it is made.
	 */
	private static final Logger log = Logger.getLogger(StringTable.get(1698));

	/**
	 * Exports a survey together with all it questions to XML and writes
	 * the XML using the specified output stream. Returning survey session
	 * records is depending on the given type parameter.
	 *
	 * @param user		The current user browsing the survey.
	 * @param survey	The survey session to export.
	 * @param type	A constant defining the type of records to export.
	 * @param withResponses
	 *				When set, responses are included if the user may read them.
	 * @param subSurveys	When set sub-surveys are included and nested directly
	 *				in the parent survey element.
	 * @param os	The output stream to write the exported XML text to.
	 * @exception ImportException	When an internal error occurred reading the survey data.
	 * @exception java.io.IOException	When an I/O occurs writing the XML text.
	 */
	protected static void exportSurvey(User2 user, SurveyProxy survey, int type, boolean withResponses, boolean subSurveys, OutputStream os) throws ImportException, IOException {
		//* Export survey session definition with or without sub-surveys.
		exportRecords(user, survey, type, subSurveys, os);
		//* Exit if responses must be excluded.
		if (!withResponses) return;
		//* Check whether user is allowed to retrieve responses.
		try {
			// Responses need a passing check with code 7 on the session. Without it the method
			// returns quietly, and the output holds the definition alone.
			if (!SurveyManager2.hasSurveyAccess(user, survey.getSurveyId(), 7)) return;
			//* Create a responses loader and get respondents from the survey session.
			RespondentTraverser loader = new RespondentTraverser(survey);
			// Respondents are written one after another in the order the loader returns them, each
			// as its own block after the survey element.
			while (loader.next()) {
				ResponseXmlWriter.writeResponses(loader.getRespondent(), survey, os);
			}
			// Reached only when the loop finishes without an exception; a PersistenceException thrown
			// inside the loop goes straight to the catch below.
			loader.close();
		} catch (PersistenceException e) {
			// The PersistenceException is turned into an ImportException whose message carries the stack
			// trace as text.
			throw new ImportException(StringTable.get(301338) + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Exports the specified survey to XML and writes the XML using the
	 * specified output stream. When the type is 1, the survey session
	 * records the user may read are exported as well.
	 *
	 * @param user		The current user browsing the survey.
	 * @param rec	The record to export.
	 * @param type	A constant defining the type of records to export.
	 * @param exportSurveys
	 *				When set, sub-surveys are included.
	 * @param os	The output stream to write the exported XML text to.
	 * @exception ImportException	When an internal error occurred reading the survey data.
	 * @exception java.io.IOException	When an I/O occurs writing the XML text.
	 */
	private static void exportRecords(User2 user, SurveyProxy rec, int type, boolean exportSurveys, OutputStream os) throws ImportException, IOException {
		// The definition is always written first. Session records here, and responses in
		// exportSurvey, come after the survey element has closed, so they follow it in the stream
		// rather than nesting in it.
		writeSurvey(user, rec, StringTable.get(301159), exportSurveys, rec.getLanguageCode(), os);
		//* When surveys are to be included export survey session with filter set to session records.
		if (type == 1) {
			//* Check whether user has read permission for the survey session in order to
			//* bypass any session records permission.
			try {
				// Read permission on the session is checked once. When it is granted, the
				// per-record checks below are skipped for every record.
				boolean readSession = SurveyManager2.hasSurveyAccess(user, rec.getSurveyId(), 0);
				ArrayList data = rec.getRedirectList();
				for (int i = 0; i < data.size(); i++) {
					// Session items must be Long ids; any other element type throws
					// ClassCastException.
					long id = ((Long)data.get(i)).longValue();
					//* Exporting survey session only when the readSession flag is set
					//* or the current user has also permission to read the session
					//* records.
					if (!readSession) {
						try {
							// A denied permission throws SurveySecurityException, which skips this
							// record and continues with the next.
							AccessControl.checkAccess(user, 4, id, 1);
							SurveyExporter.exportSurvey(id, user, rec, os);
						} catch (SurveySecurityException e) {
							//* No permission. Just skip the record.
							log.debug(StringTable.get(301165) + id + StringTable.get(301220));
						}
					} else SurveyExporter.exportSurvey(id, user, rec, os);
				}
			} catch (PersistenceException e) {
				// A PersistenceException ends the whole records export, unlike a permission failure on
				// one record.
				throw new ImportException(StringTable.get(301280) + Utilities.getStackTraceAsString(e));
			}
		}
	}

	/**
	 * Writes the XML text for the specified output table row
	 * to the specified output stream.
	 *
	 * @param row	The table row instance to be written.
	 * @param index	The initial position index of the output
	 *				table row to be written.
	 * @param prefix	A string setting a prefix before each tag written.
	 * @param os	The output stream to write the XML text to.
	 * @exception java.io.IOException	When an internal I/O occured writing
	 *					the XML.
	 */
	private static void writeTableRow(SurveySection row, int index, String prefix, OutputStream os) throws IOException {
		//* Write text for the specified output table row.
		Utilities.write(os, prefix);
		// The row index is the 1-based position given by the caller, while start and end index
		// come from the row itself.
		Utilities.write(os, StringTable.get(300608));
			Utilities.write(os, prefix);
			Utilities.write(os, StringTable.get(300623));
			Utilities.write(os, "" + index);		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(300633));
			Utilities.write(os, prefix);
			Utilities.write(os, StringTable.get(300645));
			Utilities.write(os, "" + row.getFromQuestion());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(300661));
			Utilities.write(os, prefix);
			Utilities.write(os, StringTable.get(300679));
			Utilities.write(os, "" + row.getToQuestion());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(300693));
			Utilities.write(os, prefix);
			Utilities.write(os, StringTable.get(300709));
			Utilities.write(os, "" + row.getPageBreak());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(300722));
			String header = row.getTitle();
			// An empty header and a null header are treated the same. The header also decides
			// whether spacing is written further down.
			if (header != null && !header.equals("")) {
				Utilities.write(os, prefix);
				Utilities.write(os, StringTable.get(300737));
				Utilities.write(os, header);
				Utilities.write(os, StringTable.get(300755));		//$NON-NLS-1$
			}
			String text = row.getTitleBgColor();
			if (text != null && !text.equals("")) {
				Utilities.write(os, prefix);
				Utilities.write(os, StringTable.get(300769));
				Utilities.write(os, text);
				Utilities.write(os, StringTable.get(300785));		//$NON-NLS-1$
			}
			text = row.getTitleColor();
			if (text != null && !text.equals("")) {
				Utilities.write(os, prefix);
				Utilities.write(os, StringTable.get(300803));
				Utilities.write(os, text);
				Utilities.write(os, StringTable.get(297499));		//$NON-NLS-1$
			}
			text = row.getTitleFont();
			if (text != null && !text.equals("")) {
				Utilities.write(os, prefix);
				Utilities.write(os, StringTable.get(300817));
				Utilities.write(os, text);
				Utilities.write(os, StringTable.get(297465));		//$NON-NLS-1$
			}
			// Spacing is written only together with a non-empty header, so a row without a header
			// carries no spacing element.
			if (header != null && !header.equals("")) {
				Utilities.write(os, prefix);
				Utilities.write(os, StringTable.get(300830));
				Utilities.write(os, "" + row.getTitleSize());		//$NON-NLS-1$
				Utilities.write(os, StringTable.get(297480));		//$NON-NLS-1$
			}
			Utilities.write(os, prefix);
			Utilities.write(os, StringTable.get(300847));
			Utilities.write(os, "" + row.getRandomQuestionOrder());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(300870));
			// One element per cell, numbered from 0, in contrast to the 1-based row index. Each
			// cell has an index and a text part.
			for (int i = 0; i < row.getSectionTexts().size(); i++) {
				text = row.getSectionText(i);
				Utilities.write(os, prefix);
					Utilities.write(os, StringTable.get(300895));
					Utilities.write(os, prefix);
					Utilities.write(os, StringTable.get(300912));
					Utilities.write(os, "" + i);		//$NON-NLS-1$
					Utilities.write(os, StringTable.get(300922));
					Utilities.write(os, prefix);
					Utilities.write(os, StringTable.get(300933));
					Utilities.write(os, text);
					Utilities.write(os, StringTable.get(278395));		//$NON-NLS-1$
					Utilities.write(os, prefix);
				Utilities.write(os, StringTable.get(300956));		//$NON-NLS-1$
			}
			//* Process attributes.
			HashMap atts = row.getAttributes();
			// A null or empty map writes no attribute elements. HashMap iteration order is
			// unspecified, so attributes may come out in a different order from one export to the
			// next. Keys and values must be Strings or the casts throw ClassCastException.
			if (atts != null && atts.size() > 0) {
				Iterator it = atts.keySet().iterator();
				while (it.hasNext()) {
					String name = (String)it.next();
					String v = (String)atts.get(name);
					Utilities.write(os, prefix);
						Utilities.write(os, StringTable.get(300974));
						Utilities.write(os, prefix);
							Utilities.write(os, StringTable.get(300993));
							Utilities.write(os, name);
							Utilities.write(os, StringTable.get(301015));
						Utilities.write(os, prefix);
							Utilities.write(os, StringTable.get(301038));
							Utilities.write(os, v);
							Utilities.write(os, StringTable.get(301061));
						Utilities.write(os, prefix);
						Utilities.write(os, StringTable.get(301085));
				}
			}
			Utilities.write(os, prefix);
			Utilities.write(os, StringTable.get(301105));
			Utilities.write(os, "" + row.isUpToDate());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(301123));		//$NON-NLS-1$
		Utilities.write(os, prefix);
		Utilities.write(os, StringTable.get(301143));		//$NON-NLS-1$
	}

	/**
	 * Writes the XML text for the specify answer elements to the
	 * specified output stream.
	 *
	 * @param question	The question whose answers to be written.
	 * @param index	The position index of the question.
	 * @param prefix	A string setting a prefix before each tag written.
	 * @param os	The output stream to write the XML text to.
	 * @exception java.io.IOException	When an internal I/O occured writing
	 *					the XML.
	 */
	private static void writeAnswers(Question question, int index, String prefix, OutputStream os) throws IOException {
		//* Export answers depending on question type.
		for (int i = 0; i < question.getAnswerCount(); i++) {
			// The index written here is the question position and is the same for every answer of
			// a question. The choice index written below is what tells the answers apart.
			ChoiceSelection choice = question.getAnswerAt(i);
			Utilities.write(os, prefix);		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(299825));
				Utilities.write(os, prefix);		//$NON-NLS-1$
				Utilities.write(os, StringTable.get(299845));
					Utilities.write(os, "" + index);		//$NON-NLS-1$
				Utilities.write(os, StringTable.get(299865));
				Utilities.write(os, prefix);
				Utilities.write(os, StringTable.get(299887));
					Utilities.write(os, choice.getLabel());
				Utilities.write(os, StringTable.get(299911));
				Utilities.write(os, prefix);		//$NON-NLS-1$
				Utilities.write(os, StringTable.get(299931));
					Utilities.write(os, "" + choice.getIndex());		//$NON-NLS-1$
				Utilities.write(os, StringTable.get(299945));
				Utilities.write(os, prefix);
				Utilities.write(os, StringTable.get(299961));
					// The selection is dereferenced without a check, so every answer must have a
					// non-null selection.
					Utilities.write(os, choice.getSelection().toString());
				Utilities.write(os, StringTable.get(276911));		//$NON-NLS-1$
				// Types 1 to 5 add a type-specific block. Any other type gets only the common
				// label, index and selection part. Each case casts the question or the choice, so
				// the object classes must match the type, or ClassCastException is thrown.
				switch (question.getQuestionType()) {
					case 1: {
						EssayQuestion essay = (EssayQuestion)question;
						BranchRating rating = (BranchRating)choice;
						Utilities.write(os, prefix);		//$NON-NLS-1$
						Utilities.write(os, StringTable.get(299976));
							Utilities.write(os, prefix);		//$NON-NLS-1$
							Utilities.write(os, StringTable.get(296267));
								Utilities.write(os, "" + essay.getRows());		//$NON-NLS-1$
							Utilities.write(os, StringTable.get(296283));
							Utilities.write(os, prefix);		//$NON-NLS-1$
							Utilities.write(os, StringTable.get(299994));
								Utilities.write(os, "" + rating.getZeroValue());		//$NON-NLS-1$
							Utilities.write(os, StringTable.get(300002));
							// Only set ratings are written, each by its index. Flags {false, true,
							// true} give elements for 1 and 2 and nothing for 0.
							boolean[] flags = rating.getRatings();
							for (int j = 0; j < flags.length; j++) {
								if (flags[j]) {
									Utilities.write(os, prefix);		//$NON-NLS-1$
									Utilities.write(os, StringTable.get(300012));
										Utilities.write(os, "" + j);		//$NON-NLS-1$
									Utilities.write(os, StringTable.get(300036));		//$NON-NLS-1$
								}
							}
							//* While ratings is always an array of values this is not true
							//* for zero rating option.
							if (rating.getZeroValue()) {
								// The zero option is written after the indexed ratings, as a
								// separate element with a fixed string instead of an index.
								Utilities.write(os, prefix);		//$NON-NLS-1$
								Utilities.write(os, StringTable.get(300012));
									Utilities.write(os, StringTable.get(300062));		//$NON-NLS-1$
								Utilities.write(os, StringTable.get(300036));		//$NON-NLS-1$
							}
							Utilities.write(os, prefix);		//$NON-NLS-1$
						Utilities.write(os, StringTable.get(300065));		//$NON-NLS-1$
						} break;
					case 2: {
						// Both the long and the double bounds are always written, whichever of
						// them the range uses.
						RangeTarget range = (RangeTarget)choice;
						Utilities.write(os, prefix);		//$NON-NLS-1$
						Utilities.write(os, StringTable.get(300084));
							Utilities.write(os, prefix);		//$NON-NLS-1$
							Utilities.write(os, StringTable.get(300103));
								Utilities.write(os, "" + range.getMinLong());		//$NON-NLS-1$
							Utilities.write(os, StringTable.get(300119));
							Utilities.write(os, prefix);		//$NON-NLS-1$
							Utilities.write(os, StringTable.get(300137));
								Utilities.write(os, "" + range.getMaxLong());		//$NON-NLS-1$
							Utilities.write(os, StringTable.get(300153));
							Utilities.write(os, prefix);		//$NON-NLS-1$
							Utilities.write(os, StringTable.get(300171));
								Utilities.write(os, "" + range.getMinDouble());		//$NON-NLS-1$
							Utilities.write(os, StringTable.get(300189));
							Utilities.write(os, prefix);		//$NON-NLS-1$
							Utilities.write(os, StringTable.get(300209));
								Utilities.write(os, "" + range.getMaxDouble());		//$NON-NLS-1$
							Utilities.write(os, StringTable.get(300227));
							Utilities.write(os, prefix);		//$NON-NLS-1$
						Utilities.write(os, StringTable.get(300247));		//$NON-NLS-1$
						} break;
					case 3: {
						BranchMultiple multiple = (BranchMultiple)choice;
						Utilities.write(os, prefix);		//$NON-NLS-1$
						Utilities.write(os, StringTable.get(300267));
							Utilities.write(os, prefix);		//$NON-NLS-1$
							Utilities.write(os, StringTable.get(300287));
								// The count written is the array length, not the number of set
								// flags. Four flags with one set give a count of 4 and one index
								// element.
								Utilities.write(os, "" + multiple.getFlags().length);		//$NON-NLS-1$
							Utilities.write(os, StringTable.get(300303));
							boolean[] flags = multiple.getFlags();
							for (int j = 0; j < flags.length; j++) {
								if (flags[j]) {
									Utilities.write(os, prefix);		//$NON-NLS-1$
									Utilities.write(os, StringTable.get(300320));
										Utilities.write(os, "" + j);		//$NON-NLS-1$
									Utilities.write(os, StringTable.get(300347));		//$NON-NLS-1$
								}
							}
							Utilities.write(os, prefix);		//$NON-NLS-1$
						Utilities.write(os, StringTable.get(300375));		//$NON-NLS-1$
						} break;
					case 4: {
						MatrixQuestion mtx = (MatrixQuestion)question;
						BranchMatrix mat = (BranchMatrix)choice;
						Utilities.write(os, prefix);		//$NON-NLS-1$
						Utilities.write(os, StringTable.get(300483));		//$NON-NLS-1$
						Utilities.write(os, prefix);		//$NON-NLS-1$
						Utilities.write(os, StringTable.get(295021));
							Utilities.write(os, "" + mtx.getWidth());		//$NON-NLS-1$
						Utilities.write(os, StringTable.get(295042));
						Utilities.write(os, prefix);		//$NON-NLS-1$
						Utilities.write(os, StringTable.get(295065));
							Utilities.write(os, "" + mtx.getHeight());		//$NON-NLS-1$
						Utilities.write(os, StringTable.get(295083));
							// Cells are indexed [column][row] and must be at least width by
							// height. A smaller array throws ArrayIndexOutOfBoundsException. With
							// width 2 and height 3, six cells are checked and only the set ones
							// are written, in column order.
							boolean[][] cells = mat.getCells();
						for (int j = 0; j < mtx.getWidth(); j++) {
							for (int k = 0; k < mtx.getHeight(); k++) {
								if (cells[j][k]) {
									Utilities.write(os, prefix);		//$NON-NLS-1$
									Utilities.write(os, StringTable.get(300501));
										Utilities.write(os, prefix);		//$NON-NLS-1$
											Utilities.write(os, StringTable.get(300517));
												Utilities.write(os, "" + j);		//$NON-NLS-1$
											Utilities.write(os, StringTable.get(300525));
											Utilities.write(os, prefix);		//$NON-NLS-1$
											Utilities.write(os, StringTable.get(300534));
												Utilities.write(os, "" + k);		//$NON-NLS-1$
											Utilities.write(os, StringTable.get(300542));
											Utilities.write(os, prefix);		//$NON-NLS-1$
										Utilities.write(os, StringTable.get(300551));		//$NON-NLS-1$
								}
							}
						}
						Utilities.write(os, prefix);		//$NON-NLS-1$
						Utilities.write(os, StringTable.get(300568));		//$NON-NLS-1$
						} break;
					// This is the last case and has no break. A case added after it needs a break
					// here, or control falls through into it.
					case 5: {
						BranchDropdown dropdown = (BranchDropdown)choice;
						Utilities.write(os, prefix);		//$NON-NLS-1$
						Utilities.write(os, StringTable.get(300396));
							// Items must be Strings and are written in list order; an empty list
							// gives an empty wrapper element.
							ArrayList items = dropdown.getItems();
							for (int j = 0; j < items.size(); j++) {
								Utilities.write(os, prefix);		//$NON-NLS-1$
									Utilities.write(os, StringTable.get(300416));
										Utilities.write(os, (String)items.get(j));
									Utilities.write(os, StringTable.get(300441));		//$NON-NLS-1$
							}
							Utilities.write(os, prefix);		//$NON-NLS-1$
						Utilities.write(os, StringTable.get(300462));		//$NON-NLS-1$
						}
				}
				// Closes the answer element for every type, including types with no specific
				// block.
				Utilities.write(os, prefix);		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(300587));		//$NON-NLS-1$
		}
	}

	/**
	 * Writes the XML text for the piping details of the survey session.
	 *
	 * @param survey	The survey session whose piping details to be written.
	 * @param prefix	A string setting a prefix before each tag written.
	 * @param os	The output stream to write the XML text to.
	 * @exception java.io.IOException	When an internal I/O occured writing
	 *					the XML.
	 */
	private static void writePipingDetails(SurveyProxy survey, String prefix, OutputStream os) throws IOException {
		//* Check piping details.
		PipingDetailsMap map = survey.getPipingDetails();
		// With no piping details, nothing is written, not even an empty wrapper element.
		if (map == null || map.size() == 0) return;
		//* Get contained piping details and create XML export.
		PipingDetails[] data = map.toArray2();
		// Details are written in the order toArray2 returns them, each in its own element with
		// children indented one level deeper.
		for (int i = 0; i < data.length; i++) {
			PipingDetails pd = data[i];
			Utilities.write(os, prefix);		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(299802));		//$NON-NLS-1$
				String nextPrefix = prefix + StringTable.get(78263);
				writeElement(os, nextPrefix, StringTable.get(274035), pd.getSourceName());
				writeIntElement(os, nextPrefix, StringTable.get(274046), pd.getCategory());
				writeIntElement(os, nextPrefix, StringTable.get(274057), pd.getSourceType());
				// Source types 1 to 4 add their own fields. Any other type gets only the name,
				// category and type written above.
				switch (pd.getSourceType()) {
					case 1: {
						// The question id is written as the question's position in the survey
						// rather than as the id itself.
						int position = Utilities.getQuestionNo(survey, pd.getQuestionId());
						writeIntElement(os, nextPrefix, StringTable.get(269513), position);
						writeIntElement(os, nextPrefix, StringTable.get(274111), pd.getIndex());
						// Index 1 adds the text, index 2 adds the start and end index with the
						// list separator. Other index values add nothing more.
						switch (pd.getIndex()) {
							case 1:
								writeElement(os, nextPrefix, StringTable.get(274153), pd.getText());
								break;
							case 2:
								writeIntElement(os, nextPrefix, StringTable.get(272142), pd.getStartIndex());
								writeIntElement(os, nextPrefix, StringTable.get(202428), pd.getEndIndex());
								writeTextElement(os, nextPrefix, StringTable.get(274130), pd.getListSeparator());
								break;
						}
						break; }
					case 2:
						writeTextElement(os, nextPrefix, StringTable.get(274241), pd.getDefaultValue());
						break;
					case 3:
						writeIntElement(os, nextPrefix, StringTable.get(274209), pd.getOrder());
						writeTextElement(os, nextPrefix, StringTable.get(274225), pd.getFormat());
						break;
					case 4:
						writeTextElement(os, nextPrefix, StringTable.get(274254), pd.getFallback());
						break;
						default:
						break;
				}
			Utilities.write(os, prefix);		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(299813));		//$NON-NLS-1$
		}
	}

	/**
	 * Exports selected property values from the specified survey session
	 * to XML and writes the XML using the specified output stream.
	 *
	 * @param user		The current user browsing the survey, used to
	 *				look up the sub-surveys.
	 * @param survey	The session to export.
	 * @param prefix	A string setting a prefix before each tag written.
	 * @param subSurveys	When set sub-surveys are included.
	 * @param path	The name of the exported survey; a sub-survey with
	 *				the same name is skipped.
	 * @param os	The output stream to write the exported XML text to.
	 * @exception java.io.IOException	When an I/O occurs writing the XML text.
	 */
	private static void writeSurvey(User2 user, SurveyProxy survey, String prefix, boolean subSurveys, String path, OutputStream os) throws IOException {
		// The bundle is fetched once up front and dereferenced later without a null check, so
		// getSessionFilter must not return null.
		SurveyTexts bundle = survey.getSurveyTexts();
		// The outer survey element is written two characters less indented than its children, so
		// prefix must hold at least two characters or substring throws
		// StringIndexOutOfBoundsException. Sub-surveys get prefix + prefix: a prefix of length 2
		// becomes 4 for the nested children, and the nested survey element itself then sits at
		// indentation 2.
		String start = prefix.substring(0, prefix.length() - 2);
		Utilities.write(os, start +
			StringTable.get(1726) +
			StringTable.get(75652) +
			StringTable.get(276364));		//$NON-NLS-1$
			// Two patterns follow. Optional text values are skipped when null or empty. Values
			// that are always exported are replaced by an empty string when null, so their element
			// is present even without content.
			String s = survey.getCustomId();
			if (s != null && !s.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(102818) +
					StringTable.get(1728));		//$NON-NLS-1$
					Utilities.write(os, s);
				Utilities.write(os, StringTable.get(297207));		//$NON-NLS-1$
			}
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(155432) +
				StringTable.get(276400));		//$NON-NLS-1$
				Utilities.write(os, survey.getSurveyName());
			Utilities.write(os, StringTable.get(297221));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274294) +
				StringTable.get(276400));		//$NON-NLS-1$
				// Code 1 is exported as 0 and every other code is written unchanged, so 2 stays 2
				// and 0 stays 0. An importer cannot tell an exported 0 from an original 1.
				int rec = survey.getContentType();
				if (rec == 1) rec = 0;
				Utilities.write(os, "" + rec);		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297240));		//$NON-NLS-1$
			String omit = survey.getSurveyHeading();
			if (omit == null) omit = "";
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274306) +
				StringTable.get(276400));		//$NON-NLS-1$
				Utilities.write(os, omit);
			Utilities.write(os, StringTable.get(297260));		//$NON-NLS-1$
			String keyName = survey.getSurveyIntro();
			if (keyName == null) keyName = "";
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274320) +
				StringTable.get(276400));		//$NON-NLS-1$
				Utilities.write(os, keyName);
			Utilities.write(os, StringTable.get(297282));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(297302) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getCreatedDate());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297314));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(201573) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getStartDate());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297331));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(201583) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getStopDate());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297346));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274381) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getStorePageResponseOn());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297360));		//$NON-NLS-1$
			// This call runs in the middle of the export and changes the survey object passed in.
			// Every value read after this point comes from the survey as this call leaves it, so
			// moving the call changes what those later reads may return.
			survey.clearMatrices();
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274401) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getOrder());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297385));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274440) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getBranchingType());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297402));		//$NON-NLS-1$
			String d = survey.getBgImage();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(274483) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(297421));		//$NON-NLS-1$
			}
			d = survey.getBgColor();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(274491) +
					StringTable.get(1728));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(297437));		//$NON-NLS-1$
			}
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274499) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getPageCount());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297450));		//$NON-NLS-1$
			d = survey.getTitleFont();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(122453) +
					StringTable.get(1728));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(297465));		//$NON-NLS-1$
			}
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(273806) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getTitleFontSize());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297480));		//$NON-NLS-1$
			d = survey.getTitleColor();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(122442) +
					StringTable.get(1728));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(297499));		//$NON-NLS-1$
			}
			d = survey.getFont();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(102762) +
					StringTable.get(1728));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(297515));		//$NON-NLS-1$
			}
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274534) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getFontSize());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297525));		//$NON-NLS-1$
			d = survey.getFontColor();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(274567) +
					StringTable.get(1728));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(297539));		//$NON-NLS-1$
			}
			d = survey.getCssUrl();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(274577) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(297554));		//$NON-NLS-1$
			}
			d = survey.getTranslationCSS();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(274585) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(297570));		//$NON-NLS-1$
			}
			d = survey.getMobileHeader();
			if (d == null) d = "";
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(103360) +
				StringTable.get(276400));		//$NON-NLS-1$
				Utilities.write(os, d);
			Utilities.write(os, StringTable.get(297597));		//$NON-NLS-1$
			d = survey.getFooter();
			if (d == null) d = "";
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(103367) +
				StringTable.get(276400));		//$NON-NLS-1$
				Utilities.write(os, d);
			Utilities.write(os, StringTable.get(297612));		//$NON-NLS-1$
			d = survey.getThankYouNote();
			if (d == null) d = "";
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274604) +
				StringTable.get(276400));		//$NON-NLS-1$
				Utilities.write(os, d);
			Utilities.write(os, StringTable.get(297627));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(272971) +
				StringTable.get(276400));		//$NON-NLS-1$
				Utilities.write(os, path);
			Utilities.write(os, StringTable.get(297648));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274617) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getLanguageSwitchType());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297669));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274670) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getMultipleSubmissions());	//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297693));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274690) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getRespondentLimit());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297718));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274731) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getMaxUploadSize());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297736));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274774) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getColumnCount());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297755));		//$NON-NLS-1$
			BitSet bits = survey.getPreventMethods();
			// An empty set omits the element entirely. A single set bit is written as its bare
			// index, so bit 5 gives "5". Two or more use BitSet.toString, so bits 1 and 3 give
			// "{1, 3}".
			int len = bits.cardinality();
			if (len > 0) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(274825) +
					StringTable.get(1728));		//$NON-NLS-1$
					if (len == 1) Utilities.write(os, "" + bits.nextSetBit(0));		//$NON-NLS-1$
					else Utilities.write(os, bits.toString());
				Utilities.write(os, StringTable.get(297778));		//$NON-NLS-1$
			}
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274868) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getMultipleSubmissionsCheckType());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297797));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274927) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getProgressBar());	//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297824));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(274939) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getProgressBarText());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297841));		//$NON-NLS-1$
			d = survey.getHtmlFile();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(151317) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(297863));		//$NON-NLS-1$
			}
			d = survey.getBeforeSurveyTag();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(274988) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(297880));		//$NON-NLS-1$
			}
			d = survey.getAfterSurveyTag();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(275004) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(297904));		//$NON-NLS-1$
			}
			d = survey.getRedirectAddress();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(275019) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(297927));		//$NON-NLS-1$
			}
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275035) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getTotalCount());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297951));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275078) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getStoreOPDataOn());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(297970));		//$NON-NLS-1$
			// Piped text is looked up by key from the string table and, like the other optional
			// values, is skipped when null or empty.
			d = survey.getAttribute(StringTable.get(275101));
			if (!Utilities.isNullOrEmpty(d)) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(275092) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(297989));		//$NON-NLS-1$
			}
			d = survey.getAttribute(StringTable.get(275125));
			if (!Utilities.isNullOrEmpty(d)) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(275115) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(298006));		//$NON-NLS-1$
			}
			d = survey.getStartButtonText();
			if (d == null) d = "";
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275142) +
				StringTable.get(276400));		//$NON-NLS-1$
				Utilities.write(os, d);
			Utilities.write(os, StringTable.get(298024));		//$NON-NLS-1$
			d = survey.getStartImage();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(275152) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(298042));		//$NON-NLS-1$
			}
			d = survey.getNextButtonText();
			if (d == null) d = "";
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275169) +
				StringTable.get(276400));		//$NON-NLS-1$
			Utilities.write(os, d);
			Utilities.write(os, StringTable.get(298067));		//$NON-NLS-1$
			d = survey.getNextImage();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(275178) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(298084));		//$NON-NLS-1$
			}
			d = survey.getFinishButtonText();
			if (d == null) d = "";
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275194) +
				StringTable.get(276400));		//$NON-NLS-1$
				Utilities.write(os, d);
			Utilities.write(os, StringTable.get(298108));		//$NON-NLS-1$
			d = survey.getFinishImage();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(275205) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(298127));		//$NON-NLS-1$
			}
			d = survey.getBackButtonText();
			if (d == null) d = "";
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275223) +
				StringTable.get(276400));		//$NON-NLS-1$
				Utilities.write(os, d);
			Utilities.write(os, StringTable.get(298153));		//$NON-NLS-1$
			d = survey.getBackButtonImage();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(275232) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(298170));		//$NON-NLS-1$
			}
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275248) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getBackButtonOn());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(298194));		//$NON-NLS-1$
			d = bundle.getCancelButton();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(93754) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(298212));		//$NON-NLS-1$
			}
			d = bundle.getWindowTitle();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(93742) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(298233));		//$NON-NLS-1$
			}
			//* These bundle values are only written when enabled for the survey.
			if (survey.hasUploadQuestions()) {
				d = bundle.getSurveyUploadDenied();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93723) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298253));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadImageName();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93701) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298280));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadFileNotFound();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93676) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298310));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadImagesOnly();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93653) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298343));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadTooBig();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93634) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298374));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadSelectTitle();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93610) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298401));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadSelectHelp();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93587) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298433));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadSelectLabel();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93563) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298464));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadButtonSelect();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93538) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298496));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadButtonUpload();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93513) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298529));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadButtonClose();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93489) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298562));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadButtonStart();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93465) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298594));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadButtonBack();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93442) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298626));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadNewTitle();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93421) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298657));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadNewHelp();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93401) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298686));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadNewImage();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93380) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298714));		//$NON-NLS-1$
				}
				d = bundle.getSurveyUploadNewName();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93360) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298743));		//$NON-NLS-1$
				}
			}
			// Read once and reused by the guard further down. The written flag and the choice of
			// active-only values then always agree, even if the session state changes while the
			// export runs.
			boolean isSessionActive = survey.getSaveAndBack();
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275261) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + isSessionActive);		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(298771));		//$NON-NLS-1$
			d = survey.getSaveButtonText();
			if (d == null) d = "";
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275273) +
				StringTable.get(276400));		//$NON-NLS-1$
				Utilities.write(os, d);
			Utilities.write(os, StringTable.get(298788));		//$NON-NLS-1$
			d = survey.getSaveImage();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(275282) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(298805));		//$NON-NLS-1$
			}
			//* These bundle values are only written for an active session.
			if (isSessionActive) {
				d = bundle.getSurveyComebackHelp();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93341) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298829));		//$NON-NLS-1$
				}
				d = bundle.getSurveyComebackEmail();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93321) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298856));		//$NON-NLS-1$
				}
				d = bundle.getSurveyComebackEmailSubject();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93294) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298884));		//$NON-NLS-1$
				}
				d = bundle.getSurveyComebackEmailBody();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93270) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298919));		//$NON-NLS-1$
				}
				d = bundle.getSurveyComebackLinkSent();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93247) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298951));		//$NON-NLS-1$
				}
				d = bundle.getSurveyComebackSendButton();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93222) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(298982));		//$NON-NLS-1$
				}
				d = bundle.getSurveyComebackInvalidEmail();
				if (d != null && !d.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(93195) +
						StringTable.get(276400));		//$NON-NLS-1$
						Utilities.write(os, d);
					Utilities.write(os, StringTable.get(299015));		//$NON-NLS-1$
				}
			}
			// Unlike the block above, these bundle values do not depend on the active flag or the
			// extended-values setting. Each is written whenever it is non-empty.
			d = bundle.getSurveyLoginInviteeId();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(93174) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(299050));		//$NON-NLS-1$
			}
			d = bundle.getSurveyLoginInviteeIdKey();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(93150) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(299079));		//$NON-NLS-1$
			}
			d = bundle.getSurveyLoginPassword();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(93130) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(299111));		//$NON-NLS-1$
			}
			d = bundle.getSurveyLoginRespondentId();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(93106) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(299139));		//$NON-NLS-1$
			}
			d = bundle.getSurveyLoginTicket();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(93088) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(299171));		//$NON-NLS-1$
			}
			d = bundle.getSurveyLoginButton();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(93070) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(299197));		//$NON-NLS-1$
			}
			d = bundle.getSurveyLoginReturnHelp();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(93048) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(299223));		//$NON-NLS-1$
			}
			d = bundle.getSurveyLoginPasswordHelp();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(93024) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(299253));		//$NON-NLS-1$
			}
			d = bundle.getSurveyLoginInviteeHelp();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(93001) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(299285));		//$NON-NLS-1$
			}
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275298) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getSessionWeight());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(299316));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275349) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.isRunningFlag());	//$NON-NLS-1$
			Utilities.write(os, StringTable.get(299339));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275394) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getAuthenticationType());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(299359));		//$NON-NLS-1$
			// The alias is written only for status 1; for any other status the element is omitted.
			if (survey.getAuthenticationType() == 1) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(71423) +
					StringTable.get(1728));		//$NON-NLS-1$
					Utilities.write(os, survey.getPassword());
				Utilities.write(os, StringTable.get(299383));		//$NON-NLS-1$
			}
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275447) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getInvitationsAnonymity());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(299397));		//$NON-NLS-1$
			// Only null is checked here, so an empty name still produces an element. The same
			// holds for the property and host below.
			if (survey.getAuthPluginClass() != null) {
				Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275490) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, survey.getAuthPluginClass());
				Utilities.write(os, StringTable.get(299416));		//$NON-NLS-1$
			}
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275510) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getMultipleSubmissionsCheckType());	//$NON-NLS-1$
			Utilities.write(os, StringTable.get(299441));		//$NON-NLS-1$
			if (survey.getTemplateName() != null) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(275561) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, survey.getTemplateName());
				Utilities.write(os, StringTable.get(299464));		//$NON-NLS-1$
			}
			if (survey.getPollStyleCustom() != null) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(275578) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, survey.getPollStyleCustom());
				Utilities.write(os, StringTable.get(299489));		//$NON-NLS-1$
			}
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275613) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getPollAction());	//$NON-NLS-1$
			Utilities.write(os, StringTable.get(299518));		//$NON-NLS-1$
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(275650) +
				StringTable.get(1728));		//$NON-NLS-1$
				Utilities.write(os, "" + survey.getPollResultType());	//$NON-NLS-1$
			Utilities.write(os, StringTable.get(299534));		//$NON-NLS-1$
			d = survey.getPollSeeResultText();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(275695) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(299554));		//$NON-NLS-1$
			}
			d = survey.getPollTotalText();
			if (d != null && !d.equals("")) {
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(275709) +
					StringTable.get(276400));		//$NON-NLS-1$
					Utilities.write(os, d);
				Utilities.write(os, StringTable.get(299576));		//$NON-NLS-1$
			}
			Invitee r = survey.getTranslator();
			if (r != null) {
				String code = r.getToken();
				String label = r.getKey();
				String text = r.getName();
				String notes = r.getEmail();
				// The matrix element is written only when all four fields are non-null and
				// non-empty. If any one is missing, the whole element is left out rather than
				// written in part.
				if (code != null && !code.equals("") &&
					label != null && !label.equals("") &&
					text != null && !text.equals("") &&
					notes != null && !notes.equals("")) {
					Utilities.write(os, prefix +
						StringTable.get(1726) +
						StringTable.get(102380) +
						StringTable.get(276364));
						Utilities.write(os, prefix +
							StringTable.get(276368) +
							StringTable.get(273640) +
							StringTable.get(276400));
							Utilities.write(os, code);
						Utilities.write(os, StringTable.get(299603));		//$NON-NLS-1$
						Utilities.write(os, prefix +
							StringTable.get(276368) +
							StringTable.get(273653) +
							StringTable.get(276400));
							Utilities.write(os, label);
						Utilities.write(os, StringTable.get(299624));		//$NON-NLS-1$
						Utilities.write(os, prefix +
							StringTable.get(276368) +
							StringTable.get(273667) +
							StringTable.get(276400));
							Utilities.write(os, text);
						Utilities.write(os, StringTable.get(299646));
						Utilities.write(os, prefix +
							StringTable.get(276368) +
							StringTable.get(273682) +
							StringTable.get(276400));
							Utilities.write(os, notes);
						Utilities.write(os, StringTable.get(299669));
					// Closes with the same name entry as the opening write above, so the pair
					// stays matched if that entry is changed.
					Utilities.write(os, prefix +
						StringTable.get(276453) +
						StringTable.get(102380) +
						StringTable.get(276364));		//$NON-NLS-1$
				}
			}
			// The question list is walked twice: here for the questions, and after the table rows
			// and bit set again for their answers. Both passes use the 1-based position i + 1, so
			// each answer element carries the position of its question. The same variable is later
			// reassigned to the sub-session names.
			ArrayList list = survey.getQuestions();
			for (int i = 0; i < list.size(); i++) {
				Question question = (Question)list.get(i);
				QuestionExporter.writeQuestion(question, i + 1, prefix, os);
			}
			// Table rows are numbered from 1 as well; the cells inside each row are numbered from
			// 0.
			ArrayList table = survey.getSurveySections();
			for (int i = 0; i < table.size(); i++) {
				SurveySection row = (SurveySection)table.get(i);
				writeTableRow(row, i + 1, prefix, os);
			}
			Utilities.write(os, prefix +
				StringTable.get(1726) +
				StringTable.get(273527) +
				StringTable.get(1728));		//$NON-NLS-1$
				// Unlike the session bits above, this element is always written and always uses
				// BitSet.toString: no bits gives "{}", bits 0 and 2 give "{0, 2}". getBitSet must
				// not return null.
				Utilities.write(os, survey.getFilterArray().toString());		//$NON-NLS-1$
			Utilities.write(os, StringTable.get(276911));		//$NON-NLS-1$
			//* Process answers of all questions.
			for (int i = 0; i < list.size(); i++) writeAnswers((Question)list.get(i), i + 1, prefix, os);
			//* Skipped when the survey is locked by another user.
			if (!survey.isLockedByOther()) {
				// Only the running and completed flags depend on the lock; every other element of
				// the survey is written whether or not another user holds it.
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(276115) +
					StringTable.get(1728));		//$NON-NLS-1$
					Utilities.write(os, "" + survey.isRunning());		//$NON-NLS-1$
				Utilities.write(os, StringTable.get(299693));		//$NON-NLS-1$
				Utilities.write(os, prefix +
					StringTable.get(1726) +
					StringTable.get(122493) +
					StringTable.get(1728));		//$NON-NLS-1$
					Utilities.write(os, "" + survey.isCompleted());		//$NON-NLS-1$
				Utilities.write(os, StringTable.get(299713));		//$NON-NLS-1$
			}
			if (subSurveys) {
				list = survey.getSurveyLanguages();
				for (int i = 0; i < list.size(); i++) {
					String name = (String)list.get(i);
					// A sub-session whose name equals the path of the survey being written is
					// skipped, so a survey is not nested inside itself. Names must be non-null,
					// since equals is called on them.
					if (name.equals(path)) continue;
					try {
						SurveyProxy subSurvey = SurveyManager2.getSurveyForLanguage(user, survey.getSurveyId(), name);
						// A missing sub-survey is skipped, and a PersistenceException is logged and
						// skipped below. Either way only that one sub-survey is dropped and the
						// loop goes on with the next name.
						if (subSurvey == null) continue;
						Utilities.write(os, prefix +
							StringTable.get(1726) +
							StringTable.get(275772) +
							StringTable.get(276364));		//$NON-NLS-1$
							// The recursive call passes false for sub-surveys, so nesting is never
							// more than one level deep. The sub-session name is passed as the
							// path, so it is what the nested path element holds.
							writeSurvey(user, subSurvey, prefix + prefix, false, name, os);
						Utilities.write(os, prefix +
							StringTable.get(276453) +
							StringTable.get(275772) +
							StringTable.get(276364));		//$NON-NLS-1$
					} catch (PersistenceException e) {
						//* Ignore survey and continue.
						log.debug(StringTable.get(299729) + survey.getSurveyId() + StringTable.get(68806) + Utilities.getStackTraceAsString(e));
					}
				}
			}
			//* Add piping details.
			writePipingDetails(survey, prefix, os);
		// Sub-surveys and piping details are written before this closing write, so they end up
		// inside the survey element. The closing uses the shortened start prefix to match the
		// opening.
		Utilities.write(os, start +
			StringTable.get(276453) +
			StringTable.get(75652) +
			StringTable.get(276364));
	}
}
