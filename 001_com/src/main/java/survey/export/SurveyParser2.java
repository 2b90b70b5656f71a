/*
 * Builds a survey from a StAX XML stream. readBlock creates and locks a SurveyProxy through
 * SurveyManager2, then walks the events and maps each start element, matched by trimmed local name
 * against StringTable entries, onto a setter of the survey or its SurveyTexts, or hands it to a
 * helper for questions, quotas, piping, branches, sections or translators. Helpers that walk
 * events stop at their own closing element, so the caller's loop resumes right after it, and a
 * nested block recurses into readBlock to create a linked sub-survey. Bad values become
 * DetailedException with a line number, and a DetailedException during import deletes the survey.
 */
package survey.export;

import com.bridalix.survey.business.xml.AbstractXmlReader;
import errors.SurveyException;

import Strings.StringTable;

import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchException;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchNumeric;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.Condition;
import com.bridalix.survey.business.BusinessLockException;
import com.bridalix.survey.business.DetailedException;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.RespondentsExistException;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionGroup;
import com.bridalix.survey.business.QuestionGroupList;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.Invitee;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * All members are static and share no state but the logger; each method works on the
 * XMLStreamReader passed in and uses the readString, readInt, readLong, readBoolean, getIntValue,
 * getStringValue and nextStartElement helpers inherited from AbstractXmlReader.
 */
public class SurveyParser2 extends AbstractXmlReader {

	/**
	 * Shared by every method for the debug traces written while sections are stored, nested blocks
	 * are attached, sections are parsed and an import fails; its name comes from the string table.
	 */
	protected static Logger LOG = Logger.getLogger(StringTable.get(192700));

	/**
	 * Reads one survey block up to the end tag named by StringTable.get(85185) and returns the new
	 * survey. parentId goes to createSurvey; the value -2 fixes the content type to 1, and -3,
	 * which the recursive call for nested blocks passes, turns off branch parsing, as does a
	 * modalFlags value of 5. If the stream runs out before that end tag, a DetailedException is
	 * thrown.
	 */
	protected static SurveyProxy readBlock(User2 user, long parentId, String code, XMLStreamReader reader, int modalFlags) throws app.exception.SurveyException {
		SurveyProxy survey = null;
		boolean foundMode;
		ArrayList dropdownItems;
		SurveyTexts loginTexts;
		boolean dropdownAdded;
		String subCode;
		try {
			// createSurvey receives the same parentId and modalFlags; the proxy it returns is then
			// replaced by the one lockSurveyForRespondentDeletion returns, and that locked
			// instance is the one every setter and both error paths work on.
			survey = SurveyManager2.createSurvey(user, parentId, code, modalFlags);

			// The lock is released only in the two catch blocks at the end; on a normal return the
			// caller receives the survey still locked.
			survey = SurveyManager2.lockSurveyForRespondentDeletion(user, -3, survey);

			// foundMode marks the content type as decided. Once it is true, a content-type element
			// matches nothing in the ladder and is ignored, and the poll-action rule further down
			// no longer applies.
			foundMode = false;
			// With parentId -2 the content type is set to 1 before any element is read, and
			// foundMode blocks every later attempt to change it.
			if (parentId == -2L) {
				survey.setContentType(1);
				foundMode = true;
			}

			// dropdownItems holds the SurveySection objects built by readValidatorConfig. They are
			// not stored as they are read but written in one batch, either when the first nested
			// block starts or when the closing element is reached; dropdownAdded records that the
			// batch was written, so it happens at most once per call.
			dropdownItems = new ArrayList();
			// loginTexts is fetched once and filled in place by the text elements below; it is
			// written back with setSurveyTexts only when the closing element is met, so an error
			// before that point discards the texts together with the survey.
			loginTexts = survey.getSurveyTexts();
			dropdownAdded = false;
			// subCode carries only the intro text; a null read leaves the intro as the survey
			// already had it.
			subCode = null;
			while (reader.hasNext()) {
				reader.next();
				// Events other than start and end elements match no case and are skipped, so text,
				// comments and whitespace between elements have no effect here.
				switch (reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						if (!reader.hasName())
							continue;
						// Every branch below compares the trimmed local name with one StringTable
						// entry, and the chain is an if-else ladder, so each element triggers at
						// most one action. An unmatched element is skipped, but its children are
						// still walked by this same loop and matched against the same names.
						String data = reader.getLocalName();
						// The custom id is applied only when SurveyManager2 accepts it as a valid
						// name and reports it free for this survey's id; otherwise it is dropped
						// without error and the import continues.
						if (data.trim().equals(StringTable.get(110335))) {
							String lang = readString(reader);
							if (SurveyManager2.isValidName(lang) && SurveyManager2.isNameFreeForId(lang, survey.getSurveyId()))
								survey.setCustomId(lang);
						} else {
							if (data.trim().equals(StringTable.get(174826))) {
								// This name is later the base of every nested block's name, so a
								// nested block that appears before this element is named from
								// whatever the survey held at that moment.
								survey.setSurveyName(readString(reader));

							} else {
								if (data.trim().equals(StringTable.get(194850)) && !foundMode) {
									survey.setContentType(readInt(reader));
									foundMode = true;

								} else {
									if (data.trim().equals(StringTable.get(194862))) {
										survey.setSurveyHeading(readString(reader));

									} else {
										if (data.trim().equals(StringTable.get(194876))) {
											// A null intro is skipped, leaving the intro the
											// survey already had.
											subCode = readString(reader);
											if (subCode != null)
												survey.setSurveyIntro(subCode);

										} else {
											if (data.trim().equals(StringTable.get(194888))) {
												// Numeric leaf elements all follow this pattern: a
												// NumberFormatException from readLong or readInt
												// becomes a DetailedException built from the
												// element's message entry and the parser's current
												// line number. That exception reaches the outer
												// catch, which releases the lock and deletes the
												// survey.
												try {
													long lowerLimit = readLong(reader);
													survey.setTimeoutValue(lowerLimit);

												} catch (NumberFormatException nfe) {
													throw new DetailedException(StringTable.get(194904) + reader.getLocation().getLineNumber() + StringTable.get(1234));
												}
											} else {
												if (data.trim().equals(StringTable.get(187280))) {
													try {
														long value = readLong(reader);
														survey.setStartDate(value);

													} catch (NumberFormatException nfe) {
														throw new DetailedException(StringTable.get(194935) + reader.getLocation().getLineNumber() + StringTable.get(1234));
													}
												} else {
													if (data.trim().equals(StringTable.get(187290))) {
														try {
															long value = readLong(reader);
															survey.setStopDate(value);

														} catch (NumberFormatException nfe) {
															throw new DetailedException(StringTable.get(194960) + reader.getLocation().getLineNumber() + StringTable.get(1234));
														}
													} else {
														if (data.trim().equals(StringTable.get(194984))) {
															survey.setStorePageResponseOn(readBoolean(reader));

														} else {
															if (data.trim().equals(StringTable.get(195004))) {
																try {
																	int rows = readInt(reader);
																	survey.setBranchingType(rows);

																} catch (NumberFormatException nfe) {
																	throw new DetailedException(StringTable.get(195018) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																}
															} else {
																if (data.trim().equals(StringTable.get(194141))) {
																	survey.setFilterArray(readString(reader));

																} else {
																	if (data.trim().equals(StringTable.get(195047))) {
																		survey.setBgImage(readString(reader));

																	} else {
																		if (data.trim().equals(StringTable.get(195055))) {
																			survey.setBgColor(readString(reader));

																		} else {
																			if (data.trim().equals(StringTable.get(195063))) {
																				try {
																					int column = readInt(reader);
																					survey.setFormWidth(column);

																				} catch (NumberFormatException nfe) {
																					throw new DetailedException(StringTable.get(195073) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																				}
																			} else {
																				if (data.trim().equals(StringTable.get(99284))) {
																					survey.setTitleFont(readString(reader));

																				} else {
																					if (data.trim().equals(StringTable.get(193776))) {
																						try {
																							int size = readInt(reader);
																							survey.setTitleFontSize(size);

																						} catch (NumberFormatException nfe) {
																							throw new DetailedException(StringTable.get(193790) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																						}
																					} else {
																						if (data.trim().equals(StringTable.get(99273))) {
																							survey.setTitleColor(readString(reader));

																						} else {
																							if (data.trim().equals(StringTable.get(109795))) {
																								survey.setFont(readString(reader));

																							} else {
																								if (data.trim().equals(StringTable.get(195098))) {
																									try {
																										int minSelect = readInt(reader);
																										survey.setFontSize(minSelect);

																									} catch (NumberFormatException nfe) {
																										throw new DetailedException(StringTable.get(195107) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																									}
																								} else {
																									if (data.trim().equals(StringTable.get(195131))) {
																										survey.setFontColor(readString(reader));

																									} else {
																										if (data.trim().equals(StringTable.get(195141))) {
																											survey.setCssUrl(readString(reader));

																										} else {
																											if (data.trim().equals(StringTable.get(195149))) {
																												survey.setTranslationCSS(readString(reader));

																											} else {
																												if (data.trim().equals(StringTable.get(109872))) {
																													survey.setHeader(readString(reader));

																												} else {
																													if (data.trim().equals(StringTable.get(109879))) {
																														survey.setTabletHeader(readString(reader));

																													} else {
																														if (data.trim().equals(StringTable.get(109892))) {
																															survey.setMobileHeader(readString(reader));

																														} else {
																															if (data.trim().equals(StringTable.get(109905))) {
																																survey.setFooter(readString(reader));

																															} else {
																																if (data.trim().equals(StringTable.get(195168))) {
																																	survey.setThankYouNote(readString(reader));

																																} else {
																																	if (data.trim().equals(StringTable.get(192446))) {
																																		String text = readString(reader);
																																		// The language code itself is not read from this
																																		// element: setLanguageCode receives the code the
																																		// survey already holds together with the text read
																																		// here.
																																		survey.setLanguageCode(survey.getLanguageCode(), text);

																																	} else {
																																		if (data.trim().equals(StringTable.get(195181))) {
																																			try {
																																				int maxSelect = readInt(reader);
																																				survey.setLanguageSwitchType(maxSelect);

																																			} catch (NumberFormatException nfe) {
																																				throw new DetailedException(StringTable.get(195200) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																																			}
																																		} else {
																																			if (data.trim().equals(StringTable.get(195234))) {
																																				survey.setMultipleSubmissions(readBoolean(reader));

																																			} else {
																																				if (data.trim().equals(StringTable.get(195254))) {
																																					try {
																																						int pCount = readInt(reader);
																																						survey.setMaxResponses(pCount);

																																					} catch (NumberFormatException nfe) {
																																						throw new DetailedException(StringTable.get(195267) + reader.getLocation().getLineNumber()
																																								+ StringTable.get(1234));
																																					}
																																				} else {
																																					if (data.trim().equals(StringTable.get(195295))) {
																																						try {
																																							long range = readLong(reader);
																																							survey.setMaxUploadSize(range);

																																						} catch (NumberFormatException nfe) {
																																							throw new DetailedException(StringTable.get(195309) + reader.getLocation().getLineNumber()
																																									+ StringTable.get(1234));
																																						}
																																					} else {
																																						if (data.trim().equals(StringTable.get(195338))) {
																																							try {
																																								int defaultValue = readInt(reader);
																																								survey.setColumnCount(defaultValue);

																																							} catch (NumberFormatException nfe) {
																																								throw new DetailedException(StringTable.get(195356) + reader.getLocation().getLineNumber()
																																										+ StringTable.get(1234));
																																							}
																																						} else {
																																							// The existing comment gives the two forms. The list
																																							// form must be at least three characters long,
																																							// because its first and last characters are dropped
																																							// before the rest is split.
																																							if (data.trim().equals(StringTable.get(195389))) {
																																								// either a single index or a bracketed, delimited list of indexes
																																								String string = readString(reader);
																																								// The BitSet starts empty, and 4 is only its initial
																																								// size. For example, a value of 3 sets bit 3. A
																																								// value such as a bracket, 2, the
																																								// StringTable.get(186235) delimiter, 5 and a bracket
																																								// sets bits 2 and 5.
																																								BitSet selected = new BitSet(4);
																																								try {
																																									int index = Integer.parseInt(string);
																																									selected.set(index);

																																								} catch (NumberFormatException nfe) {
																																									// A null value, or one of at most two characters
																																									// that is not an integer, skips the list parsing, so
																																									// an empty BitSet is stored. A non-numeric token
																																									// inside a list throws DetailedException with the
																																									// line number.
																																									if (string != null && string.length() > 2) {
																																										String sub = string.substring(1, string.length() - 1);
																																										StringTokenizer st = new StringTokenizer(sub, StringTable.get(186235));
																																										try {
																																											while (st.hasMoreTokens()) {
																																												String token = st.nextToken();
																																												int idx = Integer.parseInt(token);
																																												selected.set(idx);
																																											}
																																										} catch (NumberFormatException nfe2) {
																																											throw new DetailedException(StringTable.get(195403) + reader.getLocation().getLineNumber()
																																													+ StringTable.get(1234));
																																										}
																																									}
																																								}
																																								// The BitSet is passed on as built, with no check on
																																								// which bits are set or how many.
																																								survey.setPreventMethods(selected);

																																							} else {
																																								if (data.trim().equals(StringTable.get(195432))) {
																																									try {
																																										int groupId = readInt(reader);
																																										survey.setMultipleSubmissionsCheckType(groupId);

																																									} catch (NumberFormatException nfe) {
																																										throw new DetailedException(StringTable.get(195454) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																																									}
																																								} else {
																																									if (data.trim().equals(StringTable.get(195491))) {
																																										survey.setProgressBar(readBoolean(reader));

																																									} else {
																																										if (data.trim().equals(StringTable.get(195503))) {
																																											try {
																																												int maxCount = readInt(reader);
																																												survey.setProgressBarText(maxCount);

																																											} catch (NumberFormatException nfe) {
																																												throw new DetailedException(StringTable.get(195520) + reader.getLocation().getLineNumber()
																																														+ StringTable.get(1234));
																																											}
																																										} else {
																																											if (data.trim().equals(StringTable.get(174997))) {
																																												survey.setHtmlFile(readString(reader));

																																											} else {
																																												if (data.trim().equals(StringTable.get(195552))) {
																																													survey.setBeforeSurveyTag(readString(reader));

																																												} else {
																																													if (data.trim().equals(StringTable.get(195568))) {
																																														survey.setAfterSurveyTag(readString(reader));

																																													} else {
																																														if (data.trim().equals(StringTable.get(195583))) {
																																															survey.setRedirectAddress(readString(reader));

																																														} else {
																																															if (data.trim().equals(StringTable.get(195599))) {
																																																try {
																																																	int layout = readInt(reader);
																																																	survey.setRedirectAfter(layout);

																																																} catch (NumberFormatException nfe) {
																																																	throw new DetailedException(StringTable.get(195613) + reader.getLocation().getLineNumber()
																																																			+ StringTable.get(1234));
																																																}
																																															} else {
																																																if (data.trim().equals(StringTable.get(195642))) {
																																																	survey.setRedirectType(readInt(reader));

																																																} else {
																																																	if (data.trim().equals(StringTable.get(195655))) {
																																																		survey.setStoreOPDataOn(readBoolean(reader));

																																																	} else {
																																																		if (data.trim().equals(StringTable.get(195669))) {
																																																			String name = readString(reader);
																																																			survey.setAttribute(StringTable.get(195678), name);

																																																		} else {
																																																			if (data.trim().equals(StringTable.get(195692))) {
																																																				String viewer = readString(reader);
																																																				survey.setAttribute(StringTable.get(195702), viewer);

																																																			} else {
																																																				if (data.trim().equals(StringTable.get(195719))) {
																																																					survey.setStartButtonText(readString(reader));

																																																				} else {
																																																					if (data.trim().equals(StringTable.get(195729))) {
																																																						survey.setStartImage(readString(reader));

																																																					} else {
																																																						if (data.trim().equals(StringTable.get(195746))) {
																																																							survey.setNextButtonText(readString(reader));

																																																						} else {
																																																							if (data.trim().equals(StringTable.get(195755))) {
																																																								survey.setNextImage(readString(reader));
																																																							} else {
																																																								if (data.trim().equals(StringTable.get(195771))) {
																																																									survey.setFinishButtonText(readString(reader));
																																																								} else {
																																																									if (data.trim().equals(StringTable.get(195782))) {
																																																										survey.setFinishImage(readString(reader));
																																																									} else {
																																																										if (data.trim().equals(StringTable.get(195800))) {
																																																											survey.setBackButtonText(readString(reader));
																																																										} else {
																																																											if (data.trim().equals(StringTable.get(195809))) {
																																																												survey.setBackButtonImage(readString(reader));
																																																											} else {
																																																												if (data.trim().equals(StringTable.get(195825))) {
																																																													survey.setBackButtonOn(readBoolean(reader));
																																																												} else {
																																																													if (data.trim().equals(StringTable.get(96652))) {
																																																														// From this element on, most texts go into
																																																														// loginTexts rather than straight to the survey. The
																																																														// save settings a little further down are survey
																																																														// fields mixed in among them, so they take effect at
																																																														// once, while the texts wait for setSurveyTexts at
																																																														// the closing element.
																																																														loginTexts.setCancelButton(readString(reader));

																																																													} else {
																																																														if (data.trim().equals(StringTable.get(96640))) {
																																																															loginTexts.setWindowTitle(readString(reader));

																																																														} else {
																																																															if (data.trim().equals(StringTable.get(96621))) {
																																																																loginTexts.setSurveyUploadDenied(readString(reader));

																																																															} else {
																																																																if (data.trim().equals(StringTable.get(96599))) {
																																																																	loginTexts.setSurveyUploadImageName(readString(reader));

																																																																} else {
																																																																	if (data.trim().equals(StringTable.get(96574))) {
																																																																		loginTexts.setSurveyUploadFileNotFound(readString(reader));

																																																																	} else {
																																																																		if (data.trim().equals(StringTable.get(96551))) {
																																																																			loginTexts.setSurveyUploadImagesOnly(readString(reader));

																																																																		} else {
																																																																			if (data.trim().equals(StringTable.get(96532))) {
																																																																				loginTexts.setSurveyUploadTooBig(readString(reader));

																																																																			} else {
																																																																				if (data.trim().equals(StringTable.get(96508))) {
																																																																					loginTexts.setSurveyUploadSelectTitle(readString(reader));

																																																																				} else {
																																																																					if (data.trim().equals(StringTable.get(96485))) {
																																																																						loginTexts.setSurveyUploadSelectHelp(readString(reader));

																																																																					} else {
																																																																						if (data.trim().equals(StringTable.get(96461))) {
																																																																							loginTexts.setSurveyUploadSelectLabel(readString(reader));

																																																																						} else {
																																																																							if (data.trim().equals(StringTable.get(96436))) {
																																																																								loginTexts.setSurveyUploadButtonSelect(readString(reader));

																																																																							} else {
																																																																								if (data.trim().equals(StringTable.get(96411))) {
																																																																									loginTexts.setSurveyUploadButtonUpload(readString(reader));

																																																																								} else {
																																																																									if (data.trim().equals(StringTable.get(96387))) {
																																																																										loginTexts.setSurveyUploadButtonClose(readString(reader));

																																																																									} else {
																																																																										if (data.trim().equals(StringTable.get(96363))) {
																																																																											loginTexts.setSurveyUploadButtonStart(readString(reader));

																																																																										} else {
																																																																											if (data.trim().equals(StringTable.get(96340))) {
																																																																												loginTexts.setSurveyUploadButtonBack(readString(reader));

																																																																											} else {
																																																																												if (data.trim().equals(StringTable.get(96319))) {
																																																																													loginTexts.setSurveyUploadNewTitle(readString(reader));

																																																																												} else {
																																																																													if (data.trim().equals(StringTable.get(96299))) {
																																																																														loginTexts.setSurveyUploadNewHelp(readString(reader));

																																																																													} else {
																																																																														if (data.trim().equals(StringTable.get(96278))) {
																																																																															loginTexts.setSurveyUploadNewImage(readString(reader));

																																																																														} else {
																																																																															if (data.trim().equals(StringTable.get(96258))) {
																																																																																loginTexts.setSurveyUploadNewName(readString(reader));

																																																																															} else {
																																																																																if (data.trim().equals(StringTable.get(195838))) {
																																																																																	// Save-and-back is a survey field set immediately,
																																																																																	// unlike the surrounding text elements, which are
																																																																																	// buffered in loginTexts.
																																																																																	survey.setSaveAndBack(readBoolean(reader));
																																																																																} else {
																																																																																	if (data.trim().equals(StringTable.get(195850))) {
																																																																																		survey.setSaveButtonText(readString(reader));
																																																																																	} else {
																																																																																		if (data.trim().equals(StringTable.get(195859))) {
																																																																																			survey.setSaveImage(readString(reader));

																																																																																		} else {
																																																																																			if (data.trim().equals(StringTable.get(96239))) {
																																																																																				loginTexts.setSurveyComebackHelp(readString(reader));

																																																																																			} else {
																																																																																				if (data.trim().equals(StringTable.get(96219))) {
																																																																																					loginTexts.setSurveyComebackEmail(readString(reader));

																																																																																				} else {
																																																																																					if (data.trim().equals(StringTable.get(96192))) {
																																																																																						loginTexts.setSurveyComebackEmailSubject(readString(reader));

																																																																																					} else {
																																																																																						if (data.trim().equals(StringTable.get(96168))) {
																																																																																							loginTexts.setSurveyComebackEmailBody(readString(reader));

																																																																																						} else {
																																																																																							if (data.trim().equals(StringTable.get(96145))) {
																																																																																								loginTexts.setSurveyComebackLinkSent(readString(reader));

																																																																																							} else {
																																																																																								if (data.trim().equals(StringTable.get(96120))) {
																																																																																									loginTexts.setSurveyComebackSendButton(readString(reader));

																																																																																								} else {
																																																																																									if (data.trim().equals(StringTable.get(96093))) {
																																																																																										loginTexts.setSurveyComebackInvalidEmail(readString(reader));

																																																																																									} else {
																																																																																										if (data.trim().equals(StringTable.get(96072))) {
																																																																																											loginTexts.setSurveyLoginInviteeId(readString(reader));

																																																																																										} else {
																																																																																											if (data.trim().equals(StringTable.get(96048))) {
																																																																																												loginTexts.setSurveyLoginInviteeIdKey(readString(reader));

																																																																																											} else {
																																																																																												if (data.trim().equals(StringTable.get(96028))) {
																																																																																													loginTexts.setSurveyLoginPassword(readString(reader));

																																																																																												} else {
																																																																																													if (data.trim().equals(StringTable.get(96004))) {
																																																																																														loginTexts.setSurveyLoginRespondentId(readString(reader));

																																																																																													} else {
																																																																																														if (data.trim().equals(StringTable.get(95986))) {
																																																																																															loginTexts.setSurveyLoginTicket(readString(reader));

																																																																																														} else {
																																																																																															if (data.trim().equals(StringTable.get(95968))) {
																																																																																																loginTexts.setSurveyLoginButton(readString(reader));

																																																																																															} else {
																																																																																																if (data.trim().equals(StringTable.get(95946))) {
																																																																																																	loginTexts.setSurveyLoginReturnHelp(readString(reader));

																																																																																																} else {
																																																																																																	if (data.trim().equals(StringTable.get(95922))) {
																																																																																																		loginTexts.setSurveyLoginPasswordHelp(readString(reader));

																																																																																																	} else {
																																																																																																		if (data.trim().equals(StringTable.get(95899))) {
																																																																																																			loginTexts.setSurveyLoginInviteeHelp(readString(reader));

																																																																																																		} else {
																																																																																																			if (data.trim().equals(StringTable.get(195875))) {
																																																																																																				String flagsText = readString(reader);
																																																																																																				survey.setAttribute(StringTable.get(195886), flagsText);

																																																																																																			} else {
																																																																																																				if (data.trim().equals(StringTable.get(195898))) {
																																																																																																					String flagsText = readString(reader);
																																																																																																					survey.setAttribute(StringTable.get(195912), flagsText);

																																																																																																				} else {
																																																																																																					if (data.trim().equals(StringTable.get(195928))) {
																																																																																																						try {
																																																																																																							int count = readInt(reader);
																																																																																																							survey.setDisplayQuestionNumber(count);

																																																																																																						} catch (NumberFormatException nfe) {
																																																																																																							throw new DetailedException(StringTable.get(195946) + reader.getLocation().getLineNumber()
																																																																																																									+ StringTable.get(1234));
																																																																																																						}
																																																																																																					} else {
																																																																																																						if (data.trim().equals(StringTable.get(195979))) {
																																																																																																							try {
																																																																																																								int width = readInt(reader);
																																																																																																								survey.setValidationType(width);

																																																																																																							} catch (NumberFormatException nfe) {
																																																																																																								throw new DetailedException(StringTable.get(195994) + reader.getLocation().getLineNumber()
																																																																																																										+ StringTable.get(1234));
																																																																																																							}
																																																																																																						} else {
																																																																																																							if (data.trim().equals(StringTable.get(196024))) {
																																																																																																								try {
																																																																																																									int step = readInt(reader);
																																																																																																									survey.setAuthenticationType(step);

																																																																																																								} catch (NumberFormatException nfe) {
																																																																																																									throw new DetailedException(StringTable.get(196043) + reader.getLocation().getLineNumber()
																																																																																																											+ StringTable.get(1234));
																																																																																																								}
																																																																																																							} else {
																																																																																																								if (data.trim().equals(StringTable.get(80288))) {
																																																																																																									survey.setPassword(readString(reader));
																																																																																																								} else {
																																																																																																									if (data.trim().equals(StringTable.get(196077))) {
																																																																																																										try {
																																																																																																											int count = readInt(reader);
																																																																																																											survey.setInvitationsAnonymity(count);

																																																																																																										} catch (NumberFormatException nfe) {
																																																																																																											throw new DetailedException(StringTable.get(196091) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																																																																																																										}
																																																																																																									} else {
																																																																																																										if (data.trim().equals(StringTable.get(196120))) {
																																																																																																											survey.setAuthPluginClass(readString(reader));
																																																																																																										} else {
																																																																																																											if (data.trim().equals(StringTable.get(196140))) {
																																																																																																												try {
																																																																																																													int groupId = readInt(reader);
																																																																																																													survey.setMultipleSubmissionsCheckType(groupId);

																																																																																																												} catch (NumberFormatException nfe) {
																																																																																																													throw new DetailedException(StringTable.get(196158) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																																																																																																												}
																																																																																																											} else {
																																																																																																												if (data.trim().equals(StringTable.get(196191))) {
																																																																																																													survey.setTemplateName(readString(reader));
																																																																																																												} else {
																																																																																																													if (data.trim().equals(StringTable.get(196208))) {
																																																																																																														survey.setPollStyleCustom(readString(reader));
																																																																																																													} else {
																																																																																																														if (data.trim().equals(StringTable.get(196229))) {
																																																																																																															survey.setPollStyle(readString(reader));
																																																																																																														} else {
																																																																																																															if (data.trim().equals(StringTable.get(196243))) {
																																																																																																																try {
																																																																																																																	int pageType = readInt(reader);
																																																																																																																	survey.setPollAction(pageType);

																																																																																																																	// The poll action implies content type 2 only when
																																																																																																																	// the survey then reports the poll enabled and no
																																																																																																																	// content type has been fixed. foundMode is not set
																																																																																																																	// here, so a content-type element that comes later
																																																																																																																	// still overrides it. For example, a poll action
																																																																																																																	// followed by a content type of 3 ends with 3, and
																																																																																																																	// the reverse order keeps 3.
																																																																																																																	if (survey.isPollEnabled() && !foundMode) {
																																																																																																																		survey.setContentType(2);
																																																																																																																	}
																																																																																																																} catch (NumberFormatException nfe) {
																																																																																																																	throw new DetailedException(StringTable.get(196254) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																																																																																																																}
																																																																																																															} else {
																																																																																																																if (data.trim().equals(StringTable.get(196280))) {
																																																																																																																	try {
																																																																																																																		int max = readInt(reader);
																																																																																																																		survey.setPollResultType(max);

																																																																																																																	} catch (NumberFormatException nfe) {
																																																																																																																		throw new DetailedException(StringTable.get(196295) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																																																																																																																	}
																																																																																																																} else {
																																																																																																																	if (data.trim().equals(StringTable.get(196325))) {
																																																																																																																		survey.setPollSeeResultText(readString(reader));
																																																																																																																	} else {
																																																																																																																		if (data.trim().equals(StringTable.get(196339))) {
																																																																																																																			survey.setPollTotalText(readString(reader));
																																																																																																																		} else {
																																																																																																																			if (data.trim().equals(StringTable.get(110838))) {
																																																																																																																				// The translator is built from the current element's
																																																																																																																				// values without walking its children. An Invitee is
																																																																																																																				// set on the survey whenever readInvitation returns
																																																																																																																				// one.
																																																																																																																				Invitee invitation = readInvitation(reader);
																																																																																																																				if (invitation != null)
																																																																																																																					survey.setTranslator(invitation);

																																																																																																																			} else {
																																																																																																																				if (data.trim().equals(StringTable.get(181228))) {
																																																																																																																					// Questions are numbered in document order: with
																																																																																																																					// three questions already on the survey, the new one
																																																																																																																					// is number 4. Branches, quotas and piping refer to
																																																																																																																					// questions by these numbers, so they must follow
																																																																																																																					// the questions they name. Any failure to persist
																																																																																																																					// the question is wrapped in DetailedException,
																																																																																																																					// which deletes the survey.
																																																																																																																					Question question = QuestionParser.parseQuestion(survey, survey.getQuestionCount() + 1, reader);
																																																																																																																					try {
																																																																																																																						survey.updateQuestionPersist(question);
																																																																																																																					} catch (Exception ex) {
																																																																																																																						throw new DetailedException(StringTable.get(196358) + ex.getMessage());
																																																																																																																					}
																																																																																																																				} else {
																																																																																																																					if (data.trim().equals(StringTable.get(193885))) {
																																																																																																																						// Sections are only collected here; they reach the
																																																																																																																						// survey in the batch write triggered by the first
																																																																																																																						// nested block or by the closing element.
																																																																																																																						dropdownItems.add(readValidatorConfig(reader));
																																																																																																																					} else {
																																																																																																																						// Both branch forms are skipped inside nested
																																																																																																																						// blocks, where parentId is -3, and when modalFlags
																																																																																																																						// is 5. The skipped element's children are then
																																																																																																																						// walked by this loop and matched against the
																																																																																																																						// survey-level names like any others.
																																																																																																																						if (parentId != -3L && modalFlags != 5
																																																																																																																								&& data.trim().equals(StringTable.get(193404))) {
																																																																																																																							readBranch(survey, reader, false);

																																																																																																																						} else {
																																																																																																																							// The compound branch uses its own element name and
																																																																																																																							// lets readBranch gather several conditions, a mode
																																																																																																																							// and a redirect string before the branch is
																																																																																																																							// created.
																																																																																																																							if (parentId != -3L && modalFlags != 5 && data.trim().equals(StringTable.get(194182))) {
																																																																																																																								readBranch(survey, reader, true);

																																																																																																																							} else {
																																																																																																																								// Before the first nested block is read, the
																																																																																																																								// sections gathered so far replace this survey's
																																																																																																																								// sections: deleteSurveySections, then addSection in
																																																																																																																								// list order, then storeSurveySections.
																																																																																																																								// dropdownAdded then stays true, so section elements
																																																																																																																								// that follow a nested block are collected but never
																																																																																																																								// written; sections must come before the first
																																																																																																																								// nested block.
																																																																																																																								if (data.trim().equals(StringTable.get(196402))) {
																																																																																																																									if (!dropdownAdded) {
																																																																																																																										try {
																																																																																																																											survey.deleteSurveySections();
																																																																																																																										} catch (Exception ex) {
																																																																																																																											throw new DetailedException(StringTable.get(196414) + ex.getMessage());
																																																																																																																										}
																																																																																																																										// A failing section is reported by its 1-based
																																																																																																																										// position, so the third item in the list is
																																																																																																																										// reported as 3 while i is 2.
																																																																																																																										for (int i = 0; i < dropdownItems.size(); i++) {
																																																																																																																											try {
																																																																																																																												SurveySection choiceList = (SurveySection) dropdownItems.get(i);
																																																																																																																												LOG.debug(StringTable.get(196465) + i);
																																																																																																																												survey.addSection(choiceList);
																																																																																																																											} catch (Exception ex) {
																																																																																																																												throw new DetailedException(StringTable.get(196516) + (i + 1) + StringTable.get(196542) + ex.getMessage());
																																																																																																																											}
																																																																																																																										}
																																																																																																																										// dropdownAdded is set only after
																																																																																																																										// storeSurveySections succeeds; any failure before
																																																																																																																										// that throws, and the survey is deleted.
																																																																																																																										try {
																																																																																																																											LOG.debug(StringTable.get(196564));
																																																																																																																											survey.storeSurveySections();
																																																																																																																											dropdownAdded = true;
																																																																																																																										} catch (Exception ex) {
																																																																																																																											throw new DetailedException(StringTable.get(196616) + ex.getMessage());
																																																																																																																										}
																																																																																																																									}
																																																																																																																									// The nested block must open with the same element
																																																																																																																									// whose end tag closes readBlock. nextStartElement
																																																																																																																									// moves to it and require checks it. A stream error
																																																																																																																									// or a wrong element becomes a DetailedException
																																																																																																																									// naming the block element, the expected element and
																																																																																																																									// the line.
																																																																																																																									try {
																																																																																																																										nextStartElement(reader);
																																																																																																																										reader.require(XMLStreamConstants.START_ELEMENT, null, StringTable.get(85185));
																																																																																																																									} catch (XMLStreamException e) {
																																																																																																																										throw new DetailedException(StringTable.get(182218) + data + StringTable.get(182232) + StringTable.get(85185) + StringTable.get(182240) + reader.getLocation().getLineNumber()
																																																																																																																												+ StringTable.get(1234));

																																																																																																																									} catch (IllegalArgumentException iae) {
																																																																																																																										throw new DetailedException(StringTable.get(182218) + data + StringTable.get(182232) + StringTable.get(85185) + StringTable.get(182240) + reader.getLocation().getLineNumber()
																																																																																																																												+ StringTable.get(1234));
																																																																																																																									}
																																																																																																																									// a nested block is read as a survey of its own and attached to this one
																																																																																																																									SurveyProxy subsurvey = readBlock(user, -3L, code, reader, modalFlags);

																																																																																																																									// The sub-survey is linked to this survey's id.
																																																																																																																									// blockKey, the sub-survey's own language code, both
																																																																																																																									// names it (this survey's name with the code between
																																																																																																																									// string-table delimiters) and keys the data copied
																																																																																																																									// into this survey.
																																																																																																																									subsurvey.setMainSurveyId(survey.getSurveyId());
																																																																																																																									String blockKey = subsurvey.getLanguageCode();
																																																																																																																									String blockName = survey.getSurveyName() + StringTable.get(90850) + blockKey + StringTable.get(1234);
																																																																																																																									subsurvey.setSurveyName(blockName);
																																																																																																																									Invitee invitation = subsurvey.getTranslator();
																																																																																																																									// A nested block without its own translator element
																																																																																																																									// gets an Invitee built from two nulls, with a
																																																																																																																									// generated key, so every attached block ends up
																																																																																																																									// with a translator.
																																																																																																																									if (invitation == null) {
																																																																																																																										invitation = new Invitee(null, null);
																																																																																																																										invitation.generateKey();
																																																																																																																										subsurvey.setTranslator(invitation);
																																																																																																																									}
																																																																																																																									LOG.debug(StringTable.get(196666) + subsurvey.getSurveyId() + StringTable.get(196722) + survey.getSurveyId() + StringTable.get(1234));
																																																																																																																									// setSurveyData stores the sub-survey's data on this
																																																																																																																									// survey under its language code; two nested blocks
																																																																																																																									// with the same code therefore use the same key.
																																																																																																																									survey.setSurveyData(blockKey, subsurvey.getSurveyData());
																																																																																																																									// If the user holds a resource entry of kind 3 for
																																																																																																																									// the sub-survey's id, it is removed by its
																																																																																																																									// timestamp and the user is saved through
																																																																																																																									// UserManager.updateUser, acting as the system user.
																																																																																																																									// With no such entry, nothing is saved.
																																																																																																																									ResourcePermissions userPermissions = user.findResource(3, subsurvey.getSurveyId());
																																																																																																																									if (userPermissions != null) {
																																																																																																																										user.removeResource(userPermissions.getTimestamp());
																																																																																																																										UserManager.updateUser(SystemGlobals.getSystemUser(), user, false, 0L);
																																																																																																																									}

																																																																																																																								} else {
																																																																																																																									if (data.trim().equals(StringTable.get(196745))) {
																																																																																																																										survey.setIsAttributesUpToDate(readBoolean(reader));

																																																																																																																									} else {
																																																																																																																										if (data.trim().equals(StringTable.get(99324))) {
																																																																																																																											survey.setIsUpToDate(readBoolean(reader));

																																																																																																																										} else {
																																																																																																																											if (data.trim().equals(StringTable.get(194657))) {
																																																																																																																												readQuotas(survey, reader);
																																																																																																																											} else {
																																																																																																																												if (data.trim().equals(StringTable.get(196760))) {
																																																																																																																													readPiping(survey, reader);
																																																																																																																												} else {
																																																																																																																													if (data.trim().equals(StringTable.get(196767))) {
																																																																																																																														String name = readString(reader);
																																																																																																																														// The value read is compared as a string with
																																																																																																																														// SystemGlobals.getVersion(). If it sorts after that
																																																																																																																														// string, the import aborts with both values in the
																																																																																																																														// message; otherwise it is stored with setPageState.
																																																																																																																														String maxName = SystemGlobals.getVersion();
																																																																																																																														if (name.compareTo(SystemGlobals.getVersion()) > 0)
																																																																																																																															throw new DetailedException(StringTable.get(196789) + maxName + StringTable.get(196880) + name);
																																																																																																																														survey.setPageState(name);
																																																																																																																													}
																																																																																																																												}
																																																																																																																											}
																																																																																																																										}
																																																																																																																									}
																																																																																																																								}
																																																																																																																							}
																																																																																																																						}
																																																																																																																					}
																																																																																																																				}
																																																																																																																			}
																																																																																																																		}
																																																																																																																	}
																																																																																																																}
																																																																																																															}
																																																																																																														}
																																																																																																													}
																																																																																																												}
																																																																																																											}
																																																																																																										}
																																																																																																									}
																																																																																																								}
																																																																																																							}
																																																																																																						}
																																																																																																					}
																																																																																																				}
																																																																																																			}
																																																																																																		}
																																																																																																	}
																																																																																																}
																																																																																															}
																																																																																														}
																																																																																													}
																																																																																												}
																																																																																											}
																																																																																										}
																																																																																									}
																																																																																								}
																																																																																							}
																																																																																						}
																																																																																					}
																																																																																				}
																																																																																			}
																																																																																		}
																																																																																	}
																																																																																}
																																																																															}
																																																																														}
																																																																													}
																																																																												}
																																																																											}
																																																																										}
																																																																									}
																																																																								}
																																																																							}
																																																																						}
																																																																					}
																																																																				}
																																																																			}
																																																																		}
																																																																	}
																																																																}
																																																															}
																																																														}
																																																													}
																																																												}
																																																											}
																																																										}
																																																									}
																																																								}
																																																							}
																																																						}
																																																					}
																																																				}
																																																			}
																																																		}
																																																	}
																																																}
																																															}
																																														}
																																													}
																																												}
																																											}
																																										}
																																									}
																																								}
																																							}
																																						}
																																					}
																																				}
																																			}
																																		}
																																	}
																																}
																															}
																														}
																													}
																												}
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						// Only the end tag whose lowercased, trimmed name equals
						// StringTable.get(85185) ends the block; every other end tag hits continue
						// and the loop reads on.
						if (reader.hasName() && reader.getLocalName().trim().toLowerCase().equals(StringTable.get(85185))) {
							// The texts are written back first. Then, unless a nested block
							// already wrote them, the sections are replaced exactly as in the
							// nested-block branch, so a survey without nested blocks stores its
							// sections here.
							survey.setSurveyTexts(loginTexts);

							if (!dropdownAdded) {
								try {
									survey.deleteSurveySections();
								} catch (Exception ex) {
									throw new DetailedException(StringTable.get(196414) + ex.getMessage());
								}
								for (int i = 0; i < dropdownItems.size(); i++) {
									try {
										SurveySection choiceList = (SurveySection) dropdownItems.get(i);
										LOG.debug(StringTable.get(196465) + i);
										survey.addSection(choiceList);
									} catch (Exception ex) {
										throw new DetailedException(StringTable.get(196516) + (i + 1) + StringTable.get(196542) + ex.getMessage());
									}
								}
								try {
									LOG.debug(StringTable.get(196564));
									survey.storeSurveySections();
								} catch (Exception ex) {
									throw new DetailedException(StringTable.get(196616) + ex.getMessage());
								}
							}
							// Returning here leaves the reader on this block's end tag, which lets
							// a recursive caller resume its own loop right after the nested block.
							return survey;
						} else {
							continue;
						}
				}
			}
		} catch (DetailedException ex) {
			LOG.debug(StringTable.get(196923) + ex.getMessage());
			try {
				if (survey != null) {
					survey.releaseLock();
					SurveyManager2.deleteSurvey(user, survey.getSurveyId());
				}
			} catch (RespondentsExistException delEx) {
				// If deletion is refused because respondents exist, that refusal becomes the
				// reported error and the original one is dropped.
				throw new DetailedException(StringTable.get(196974) + delEx.getMessage());
			}
			throw new DetailedException(StringTable.get(197030) + Utilities.getStackTraceAsString(ex));
		} catch (XMLStreamException xse) {
			if (survey != null)
				survey.releaseLock();
			throw new DetailedException(StringTable.get(197065) + Utilities.getStackTraceAsString(xse));
		}
		// Reached only when the stream ends before the block's closing element.
		throw new DetailedException(StringTable.get(197094));
	}

	/**
	 * Reads a top-level quota list with no target list, so quotas come back in document order, and
	 * adds them to the survey one by one in that order.
	 */
	private static void readQuotas(SurveyProxy survey, XMLStreamReader reader) throws SurveyException, AccessDeniedException, BusinessLockException, DetailedException {
		QuestionGroupList quotaList = readQuotaList(survey, reader, null);
		for (int i = 0; i < quotaList.size(); i++) {
			survey.addQuota(quotaList.getGroup(i));
		}
	}

	// without a given list the quotas are appended to a new one, otherwise placed at their own index
	private static QuestionGroupList readQuotaList(SurveyProxy survey, XMLStreamReader reader, QuestionGroupList quotaList) throws DetailedException, SurveyException {
		// append is true only for a top-level list. A nested list is the sub-group list that
		// readQuota passes in, and each quota is placed with setGroup at the index its getLevel()
		// returns, not in document order.
		boolean append = false;
		if (quotaList == null) {
			quotaList = new QuestionGroupList();
			append = true;
		}
		try {
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						if (reader.hasName()) {
							String name = reader.getLocalName();
							// Only quota elements are acted on; any other child is walked past
							// without effect.
							if (name.trim().equals(StringTable.get(194667))) {
								QuestionGroup quota = readQuota(survey, reader);
								if (append)
									quotaList.addGroup(quota);
								else
									quotaList.setGroup(quota.getLevel(), quota);
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						// A nested list inside a quota uses this same element name, but the
						// recursive call consumes that list's end tag, so the end tag seen here
						// always closes the list this call started.
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(194657)))
							return quotaList;
						break;
				}
			}
		} catch (XMLStreamException xse) {
			// Stream errors are turned into DetailedException, which readBlock's catch handles
			// like any other import error, deleting the survey.
			throw new DetailedException(StringTable.get(194704) + xse.getMessage());
		}
		// Reached when the stream ends before the list closes.
		throw new DetailedException(StringTable.get(194774));
	}

	/**
	 * Builds one quota group from the values on the current element, sizes its sub-groups from the
	 * referenced question, then walks children for the group name and a nested list until the
	 * quota element closes.
	 */
	private static QuestionGroup readQuota(SurveyProxy survey, XMLStreamReader reader) throws DetailedException, SurveyException {
		int quotaLimit = getIntValue(reader, StringTable.get(194538));
		int context = getIntValue(reader, StringTable.get(194549));
		int groupIndex = getIntValue(reader, StringTable.get(194560));
		int questionNumber = getIntValue(reader, StringTable.get(194576));
		int quotaType = getIntValue(reader, StringTable.get(194596));
		int quotaTargetIndex1 = getIntValue(reader, StringTable.get(194606));
		int quotaTargetIndex2 = getIntValue(reader, StringTable.get(194624));
		// The local names do not match the setters: context goes to the constructor, quotaLimit to
		// display order, groupIndex to parent id, questionNumber to group size, quotaType to
		// depth, and the two target indexes to max depth and min rows.
		QuestionGroup quota = new QuestionGroup(0L, 0L, context);
		quota.setDisplayOrder(quotaLimit);
		quota.setParentId(groupIndex);
		quota.setGroupSize(questionNumber);
		quota.setDepth(quotaType);
		quota.setMaxDepth(quotaTargetIndex1);
		quota.setMinRows(quotaTargetIndex2);
		// With a positive question number, the question at that position decides how many
		// sub-groups to create. A rating question gives its rating level plus one, so level 4
		// gives 5. A multiple-choice question gives its option count and a dropdown its item
		// count. Any other type, or a count of zero or less, creates none.
		if (0 < questionNumber) {
			Question question = survey.getQuestionAt(quota.getGroupSize());
			int typicalQuotas = -1;
			// The question is looked up with getGroupSize(), which at this point holds
			// questionNumber, so it must name a question parsed earlier.
			if (question instanceof QuestionRating) {
				typicalQuotas = ((QuestionRating) question).getRatingLevel() + 1;
			} else if (question instanceof QuestionMultiple) {
				typicalQuotas = ((QuestionMultiple) question).getOptionCount();
			} else if (question instanceof QuestionDropdown) {
				typicalQuotas = ((QuestionDropdown) question).getDropdown().getItems().size();
			}
			if (0 < typicalQuotas)
				quota.createSubGroups(typicalQuotas);
		}
		try {
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						if (reader.hasName()) {
							String name = reader.getLocalName();
							if (name.trim().equals(StringTable.get(194642)))
								quota.setGroupName(readString(reader));

							// A nested list fills this quota's own sub-groups, placing each child
							// quota by level into the groups created above.
							if (name.trim().equals(StringTable.get(194657)))
								readQuotaList(survey, reader, quota.getSubGroups());

						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(194667)))
							return quota;
						break;
				}
			}
		} catch (XMLStreamException xse) {
			throw new DetailedException(StringTable.get(181286) + xse.getMessage());
		}
		throw new DetailedException(StringTable.get(194673));
	}

	/**
	 * Sets the survey's piping details from one PipingDetails built by readPipingDetails; the
	 * survey call runs only if building succeeded.
	 */
	private static void readPiping(SurveyProxy survey, XMLStreamReader reader) throws SurveyException, AccessDeniedException, BusinessLockException, DetailedException {
		PipingDetails pipingDetails = readPipingDetails(survey, reader);
		survey.setPipingDetails(pipingDetails);
	}

	/**
	 * The type value picks the factory: type 1 uses a question and a detail value, 2
	 * forUrlParameter, 3 forInviteeAttribute with an int and a string, and 4 forFixedValue. Any
	 * other type throws DetailedException with the type and line number.
	 */
	private static PipingDetails readPipingDetails(SurveyProxy survey, XMLStreamReader reader) throws DetailedException {
		PipingDetails details = null;
		String conjunction = null;
		String name = getStringValue(reader, StringTable.get(194279));
		int format = getIntValue(reader, StringTable.get(194290));
		int type = getIntValue(reader, StringTable.get(194301));
		switch (type) {
			case 1:
				int questionNumber = getIntValue(reader, StringTable.get(185151));
				long questionId = 0L;
				// The question number is turned into an id only when it lies from 1 to the
				// question count. Otherwise questionId stays 0 and the details are still built
				// with it; for example, number 7 on a five-question survey gives id 0.
				if (isValidQuestionNumber(survey, questionNumber))
					try {
						questionId = survey.getQuestionAt(questionNumber).getQuestionId();

					} catch (PersistenceException se) {
						throw new DetailedException(StringTable.get(194312) + questionNumber + StringTable.get(185678) + reader.getLocation().getLineNumber() + StringTable.get(1234));
					}
				int detail = getIntValue(reader, StringTable.get(194355));
				// For type 1, detail selects the form. 1 adds a string value, 2 an index range of
				// two ints, and 3 and 4 pass detail itself on to forQuestionSource. Any other
				// detail throws with its value and the line.
				switch (detail) {
					case 1:
						details = PipingDetails.forQuestionText(name, questionId, getStringValue(reader, StringTable.get(194397)));
						break;
					case 2:
						details = PipingDetails.forIndexRange(name, questionId, getIntValue(reader, StringTable.get(191598)), getIntValue(reader, StringTable.get(189060)));
						// The delimiter is optional: it is applied only when non-empty, otherwise
						// the details keep whatever delimiter forIndexRange set.
						conjunction = getStringValue(reader, StringTable.get(194374));
						if (!Utilities.isNullOrEmpty(conjunction))
							details.setMultipleValueDelimiter(conjunction);
						break;
					case 3:
					case 4:
						details = PipingDetails.forQuestionSource(name, questionId, detail);
						break;
					default:
						throw new DetailedException(StringTable.get(194415) + detail + StringTable.get(185678) + reader.getLocation().getLineNumber() + StringTable.get(1234));
				}
				break;
			case 3:
				details = PipingDetails.forInviteeAttribute(name, getIntValue(reader, StringTable.get(194453)), getStringValue(reader, StringTable.get(194469)));
				break;
			case 4:
				details = PipingDetails.forFixedValue(name, getStringValue(reader, StringTable.get(194498)));
				break;
			case 2:
				details = PipingDetails.forUrlParameter(name, getStringValue(reader, StringTable.get(194485)));
				break;
			default:
				throw new DetailedException(StringTable.get(194509) + type + StringTable.get(185678) + reader.getLocation().getLineNumber() + StringTable.get(1234));
		}
		return details;
	}

	/**
	 * Two element shapes come here. With mix false, the element is a single condition that is
	 * itself the branch. With mix true, it is a compound branch holding several condition children
	 * plus a mode and a redirect string. Both end in createBranch, which stores the branch on the
	 * survey.
	 */
	private static void readBranch(SurveyProxy survey, XMLStreamReader reader, boolean mix) throws DetailedException, SurveyException, BusinessLockException,
			AccessDeniedException {
		ArrayList<Condition> conditions;
		String formula = null;
		boolean negation = false;
		String flags = null;
		String piping = null;
		int mode = 0;
		conditions = new ArrayList<Condition>();
		int questionNumber;
		int choiceIndex;

		// The compound form takes its title, filter string, formula and verify flag from the
		// branch element itself before walking the children.
		if (mix) {
			String description = getStringValue(reader, StringTable.get(194129));
			flags = getStringValue(reader, StringTable.get(194141));
			formula = getStringValue(reader, StringTable.get(182157));
			negation = getBooleanValue(reader, StringTable.get(185570));
			try {
				while (reader.hasNext()) {
					reader.next();
					switch (reader.getEventType()) {

						case XMLStreamConstants.START_ELEMENT:
							if (reader.hasName()) {
								String name = reader.getLocalName();
								// Each condition child is read to its own end tag by
								// readCondition, so the loop here stops only at this branch's end
								// tag; conditions keep their document order in the list.
								if (name.trim().equals(StringTable.get(193404))) {
									conditions.add(readCondition(reader));
								} else {
									// mode becomes the branch's action type and piping its
									// redirect address in createBranch. When the elements are
									// absent they stay 0 and null.
									if (name.trim().equals(StringTable.get(194153))) {
										mode = readInt(reader);
									} else {
										if (name.trim().equals(StringTable.get(194164))) {
											piping = readString(reader);
										}
									}
								}
							}
							break;
						case XMLStreamConstants.END_ELEMENT:
							// The branch end tag is matched after lowercasing, while condition end
							// tags are matched exactly as written.
							if (reader.hasName() && reader.getLocalName().trim().toLowerCase().equals(StringTable.get(194182))) {
								createBranch(survey, reader, description, flags, formula, negation, mode, piping, conditions);
								return;
							}
							break;

					}
				}
			} catch (XMLStreamException xse) {
				throw new DetailedException(StringTable.get(194189) + xse.getMessage());
			}
			throw new DetailedException(StringTable.get(194247));
		}

		// The simple form takes its question number and choice index from the element.
		// readConditionBody stops at the end of an element with the condition name, which here is
		// the branch element itself.
		questionNumber = getIntValue(reader, StringTable.get(193572));
		Question question = survey.getQuestionAt(questionNumber);
		String description = getStringValue(reader, StringTable.get(194129));
		choiceIndex = getIntValue(reader, StringTable.get(193589));
		flags = getStringValue(reader, StringTable.get(194141));
		// StringTable.get(2996) serves both as the readable formula and as the single condition's
		// formula id. The question's getDeleted() flag becomes the verify setting, so the question
		// must already be on the survey.
		formula = StringTable.get(2996);
		negation = question.getDeleted();
		conditions.add(readConditionBody(reader, questionNumber, choiceIndex, StringTable.get(2996)));

		// A simple branch always has action type 0 and no redirect address.
		createBranch(survey, reader, description, flags, formula, negation, 0, null, conditions);
	}

	/**
	 * Builds a Branch from the collected pieces and hands it to the survey. A formula or filter
	 * string that Branch rejects, or a survey that refuses the branch because respondents exist,
	 * becomes a DetailedException, the filter message with the line number. All three reach
	 * readBlock's catch and delete the imported survey.
	 */
	private static void createBranch(SurveyProxy survey, XMLStreamReader reader, String description, String flags, String formula, boolean negation, int mode, String piping, ArrayList conditions)
			throws DetailedException, SurveyException, AccessDeniedException, BusinessLockException {
		Branch branch = new Branch();
		branch.setBranchTitle(description);
		branch.setBranchConditions(conditions);
		branch.setVerifyConditions(negation);
		branch.setActionType(mode);
		branch.setRedirectAddress(piping);
		// The formula is applied after the conditions and flags are set; a rejected formula is
		// reported with its text.
		try {
			branch.setReadableFormula(formula);
		} catch (BranchException be) {
			throw new DetailedException(StringTable.get(193932) + formula);
		}

		// The filter string is parsed by the branch itself, so its format is enforced there, and a
		// rejection reports the parser line together with the BranchException text.
		try {
			branch.setFilterArrayFromString(flags);
		} catch (BranchException be) {
			throw new DetailedException(StringTable.get(193981) + reader.getLocation().getLineNumber() + StringTable.get(194039) + be.toString());
		}

		// setBranch runs last, so the survey never receives a branch whose formula or filter
		// failed.
		try {
			survey.setBranch(branch);
		} catch (RespondentsExistException qex) {
			throw new DetailedException(StringTable.get(194042) + qex.getMessage());
		}
	}

	/**
	 * Builds one SurveySection from the style and minimum values on the current element, then
	 * applies child elements until the section's end tag. The question number value is read only
	 * for the debug message. Title colour, font and size share element names with survey-level
	 * settings, but because this method consumes the whole section, inside a section they apply to
	 * the section.
	 */
	private static SurveySection readValidatorConfig(XMLStreamReader reader) throws DetailedException {
		int questionNumber, style, minSelect;
		try {
			questionNumber = getIntValue(reader, StringTable.get(193668));
			style = getIntValue(reader, StringTable.get(193675));
			minSelect = getIntValue(reader, StringTable.get(193688));
			// Runs before any child is read, so the log shows which section was being parsed if
			// one of its children fails.
			LOG.debug(StringTable.get(193699) + questionNumber + StringTable.get(193755));
			SurveySection choiceList = new SurveySection(style, minSelect);
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {

					case XMLStreamConstants.START_ELEMENT:
						if (reader.hasName()) {
							String name = reader.getLocalName();
							// Same ladder pattern as readBlock: one action per element, and
							// unmatched children are walked past.
							if (name.trim().equals(StringTable.get(99232))) {
								boolean index = readBoolean(reader);
								choiceList.setPageBreak(index);
							} else {
								if (name.trim().equals(StringTable.get(99254))) {
									choiceList.setTitle(readString(reader));
								} else {
									if (name.trim().equals(StringTable.get(99260))) {
										choiceList.setTitleBgColor(readString(reader));
									} else {
										if (name.trim().equals(StringTable.get(99273))) {
											choiceList.setTitleColor(readString(reader));
										} else {
											if (name.trim().equals(StringTable.get(99284))) {
												choiceList.setTitleFont(readString(reader));
											} else {
												if (name.trim().equals(StringTable.get(193776))) {
													try {
														int size = readInt(reader);
														choiceList.setTitleSize(size);

													} catch (NumberFormatException nfe) {
														throw new DetailedException(StringTable.get(193790) + reader.getLocation().getLineNumber() + StringTable.get(1234));
													}
												} else {
													if (name.trim().equals(StringTable.get(99304))) {
														boolean pos = readBoolean(reader);
														choiceList.setRandomQuestionOrder(pos);
													} else {
														if (name.trim().equals(StringTable.get(193819))) {
															String AttributeName = getStringValue(reader, StringTable.get(193833));
															String AttributeValue = getStringValue(reader, StringTable.get(193851));
															choiceList.setAttribute(AttributeName, AttributeValue);
														} else {
															// A section text whose value is null, empty or equal
															// to StringTable.get(3266) is stored as null for
															// that level; any other value is stored as given.
															if (name.trim().equals(StringTable.get(99242))) {
																int level = getIntValue(reader, StringTable.get(191773));
																String token = getStringValue(reader, StringTable.get(183551));
																if (token != null && !token.equals(StringTable.get(3266)) && !token.equals("")) {
																	choiceList.setSectionText(level, token);
																} else {
																	choiceList.setSectionText(level, null);
																}
															} else {
																if (name.trim().equals(StringTable.get(193870))) {
																	boolean defaultValue = readBoolean(reader);
																	choiceList.setIsUpToDate(defaultValue);

																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						// Returning at the section's own end tag lets readBlock's loop continue
						// right after the section.
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(193885)))
							return choiceList;
						break;
				}
			}
		} catch (XMLStreamException xse) {
			throw new DetailedException(StringTable.get(181286) + xse.getMessage());
		}
		throw new DetailedException(StringTable.get(193896));
	}

	/**
	 * Builds a new Invitee from four string values of the current element, in constructor order,
	 * without walking child events.
	 */
	private static Invitee readInvitation(XMLStreamReader reader) throws DetailedException {
		String countryId = null;
		String phone = null;
		String text = null;
		String email = null;
		countryId = getStringValue(reader, StringTable.get(193610));
		phone = getStringValue(reader, StringTable.get(193623));
		text = getStringValue(reader, StringTable.get(193637));
		email = getStringValue(reader, StringTable.get(193652));
		return new Invitee(countryId, phone, text, email);
	}

	/**
	 * Reads the question number, branch type and formula id from the condition element, then lets
	 * readConditionBody read the typed content and apply these three values to it.
	 */
	private static Condition readCondition(XMLStreamReader reader) throws DetailedException {
		int questionNumber, flags;
		String logic;
		questionNumber = getIntValue(reader, StringTable.get(193572));
		flags = getIntValue(reader, StringTable.get(193589));
		logic = getStringValue(reader, StringTable.get(193600));
		return readConditionBody(reader, questionNumber, flags, logic);
	}

	/**
	 * Walks the condition's children and keeps the typed condition built by the last recognised
	 * child: rating, range, multiple choice, dropdown or matrix. Child readers that walk events
	 * stop at their own end tag, so this loop still sees the condition's end, where the question
	 * number, branch type and formula id are applied and the condition is returned.
	 */
	private static Condition readConditionBody(XMLStreamReader reader, int questionNumber, int flags, String logic) throws DetailedException {
		Condition branchCondition = null;
		try {
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {

					case XMLStreamConstants.START_ELEMENT:
						if (reader.hasName()) {
							String name = reader.getLocalName();
							if (name.trim().equals(StringTable.get(193339))) {
								branchCondition = readRatingCondition(reader);
							} else {
								if (name.trim().equals(StringTable.get(193390))) {
									branchCondition = readRangeCondition(reader);
								} else {
									if (name.trim().equals(StringTable.get(193033))) {
										branchCondition = readMultipleCondition(reader);
									} else {
										if (name.trim().equals(StringTable.get(192874))) {
											branchCondition = readDropdownCondition(reader);
										} else {
											if (name.trim().equals(StringTable.get(192810))) {
												branchCondition = readMatrixCondition(reader);
											}
										}
									}
								}
							}
						}
						break;
					// End tags of other elements, including those of nested children, are passed
					// over without effect.
					case XMLStreamConstants.END_ELEMENT:
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(193404))) {
							branchCondition.setQuestionNo(questionNumber);
							branchCondition.setBranchType(flags);
							branchCondition.setFormulaId(logic);
							return branchCondition;
						}
						break;
				}
			}
		} catch (XMLStreamException xse) {
			throw new DetailedException(StringTable.get(193420) + xse.getMessage());
		}
		throw new DetailedException(StringTable.get(193490));
	}

	/**
	 * Question numbers are 1-based and valid from 1 to getQuestionCount() inclusive; for example,
	 * with five questions, 0 and 6 are rejected and 5 is accepted.
	 */
	private static boolean isValidQuestionNumber(SurveyProxy survey, int questionNumber) {
		if (0 < questionNumber && questionNumber <= survey.getQuestionCount())
			return true;
		return false;
	}

	/**
	 * The first child must be either an item-count element followed by the index value or the
	 * index element alone; anything else throws. The BranchRating is created with index plus one.
	 * Whether the count element was present decides how the selected values map onto the options
	 * array.
	 */
	private static BranchRating readRatingCondition(XMLStreamReader reader) throws DetailedException {
		int itemCount = -1, index, i;
		boolean otherChosen;
		nextStartElement(reader);
		String name = reader.getLocalName();
		// itemCount stays -1 unless the count element comes first; below only its presence
		// matters, not its value.
		if (name.trim().equals(StringTable.get(183012))) {
			itemCount = readInt(reader);
			index = getIntValue(reader, StringTable.get(182971));
		} else {
			if (name.trim().equals(StringTable.get(182971))) {
				index = readInt(reader);
			} else {
				throw new DetailedException(StringTable.get(193144));

			}
		}
		// otherChosen sets the initial none flag; a -1 among the selected values also turns it on,
		// but nothing here turns it off.
		otherChosen = getBooleanValue(reader, StringTable.get(193253));
		BranchRating branchRating = new BranchRating(index + 1);
		branchRating.setNoneSelected(otherChosen);
		// selected is the array from getOptions; it is edited in place and handed back with
		// setOptions when the element closes.
		boolean[] selected = branchRating.getOptions();
		try {
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {

					case XMLStreamConstants.START_ELEMENT:
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(193258))) {
							try {
								// -1 selects the "none" choice; without an explicit count the indexes are shifted by one
								i = readInt(reader);
								if (i == -1) {
									branchRating.setNoneSelected(true);
								} else {
									// For example, without a count element a value of 0 marks
									// selected[1]; with one, it marks selected[0]. A non-numeric
									// value or an index outside the array gives a
									// DetailedException with the line number.
									if (itemCount == -1)
										selected[i + 1] = true;
									else
										selected[i] = true;
								}
							} catch (NumberFormatException e) {
								throw new DetailedException(StringTable.get(193279) + reader.getLocation().getLineNumber() + StringTable.get(1234));

							} catch (IndexOutOfBoundsException e) {
								throw new DetailedException(StringTable.get(193279) + reader.getLocation().getLineNumber() + StringTable.get(193315));
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(193339))) {
							// The edited array is written back before the rating is returned to
							// readConditionBody.
							branchRating.setOptions(selected);
							return branchRating;
						}
						break;
				}
			}
		} catch (XMLStreamException xse) {
			throw new DetailedException(StringTable.get(181286) + xse.getMessage());
		}
		throw new DetailedException(StringTable.get(193352));
	}

	/**
	 * Sets both the long and double bounds from four values of the current element and returns
	 * without walking events. readConditionBody's loop then continues to the condition's end tag.
	 */
	private static BranchNumeric readRangeCondition(XMLStreamReader reader) throws DetailedException {
		long minLong = getLongValue(reader, StringTable.get(193088));
		long maxLong = getLongValue(reader, StringTable.get(193101));
		double minDouble = getDoubleValue(reader, StringTable.get(193114));
		double maxDouble = getDoubleValue(reader, StringTable.get(193129));
		BranchNumeric numericRange = new BranchNumeric();
		numericRange.setMinLongValue(minLong);
		numericRange.setMaxLongValue(maxLong);
		numericRange.setMinDoubleValue(minDouble);
		numericRange.setMaxDoubleValue(maxDouble);
		return numericRange;
	}

	/**
	 * Creates a BranchMultiple from the value read off the element and marks one option per
	 * selected child. Each child's integer is used directly as an index into the array from
	 * getOptions, with no shift and no -1 case, unlike the rating reader. Bad numbers or
	 * out-of-range indexes throw DetailedException with the line number.
	 */
	private static BranchMultiple readMultipleCondition(XMLStreamReader reader) throws DetailedException {
		int index;
		index = getIntValue(reader, StringTable.get(192929));
		BranchMultiple branchMultiple = new BranchMultiple(index);
		boolean[] selected = branchMultiple.getOptions();
		try {
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {

					case XMLStreamConstants.START_ELEMENT:
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(192941))) {
							try {
								// The value is used as is: 0 marks selected[0], and repeating a
								// value just marks the same slot again.
								selected[readInt(reader)] = true;
							} catch (NumberFormatException e) {
								throw new DetailedException(StringTable.get(192964) + reader.getLocation().getLineNumber() + StringTable.get(1234));
							} catch (IndexOutOfBoundsException e) {
								throw new DetailedException(StringTable.get(192964) + reader.getLocation().getLineNumber() + StringTable.get(193002));
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(193033)))
							return branchMultiple;
						break;
				}
			}
		} catch (XMLStreamException xse) {
			throw new DetailedException(StringTable.get(181286) + xse.getMessage());
		}
		throw new DetailedException(StringTable.get(193048));
	}

	/**
	 * Appends each value child's text, in document order and with duplicates kept, to the list
	 * that getSelectedValues returns, until the dropdown element closes; nothing is passed back
	 * through a setter.
	 */
	private static BranchDropdown readDropdownCondition(XMLStreamReader reader) throws DetailedException {
		BranchDropdown branchDropdown = new BranchDropdown();
		ArrayList options = branchDropdown.getSelectedValues();
		try {
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {

					case XMLStreamConstants.START_ELEMENT:
						// Only value children are read; any other child is walked past without
						// effect.
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(192861))) {
							options.add(readString(reader));
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(192874)))
							return branchDropdown;
						break;
				}
			}
		} catch (XMLStreamException xse) {
			throw new DetailedException(StringTable.get(181286) + xse.getMessage());
		}
		throw new DetailedException(StringTable.get(192889));
	}

	/**
	 * Creates a BranchMatrix from the row and column counts on the element and, for each cell
	 * child, marks selected[row][col] in the array that getMatrix returns. A cell outside that
	 * array throws DetailedException with the line number.
	 */
	private static BranchMatrix readMatrixCondition(XMLStreamReader reader) throws DetailedException {
		int rows, cols;
		rows = getIntValue(reader, StringTable.get(182200));
		cols = getIntValue(reader, StringTable.get(182295));
		BranchMatrix branchMatrix = new BranchMatrix(rows, cols);
		boolean[][] selected = branchMatrix.getMatrix();
		try {
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {

					case XMLStreamConstants.START_ELEMENT:
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(192753))) {
							// Each cell carries its own row and column values; a repeated cell
							// just marks the same entry again.
							int row = getIntValue(reader, StringTable.get(191598));
							int col = getIntValue(reader, StringTable.get(189060));
							try {
								selected[row][col] = true;
							} catch (IndexOutOfBoundsException e) {
								throw new DetailedException(StringTable.get(192764) + reader.getLocation().getLineNumber() + StringTable.get(192790));
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(192810)))
							return branchMatrix;
						break;
				}
			}
		} catch (XMLStreamException xse) {
			throw new DetailedException(StringTable.get(181286) + xse.getMessage());
		}
		throw new DetailedException(StringTable.get(192823));
	}
}
