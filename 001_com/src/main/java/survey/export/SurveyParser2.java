package survey.export;

import com.bridalix.survey.business.xml.AbstractXmlReader;
import errors.SurveyException;

import Strings.StringTable;

import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchException;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.BranchCondition;
import com.bridalix.survey.business.BusinessLockException;
import com.bridalix.survey.business.DetailedException;
import com.bridalix.survey.business.LoginTexts;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.NumericRange;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.QuestionItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Quota;
import com.bridalix.survey.business.QuotaList;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveyInvitation;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.ValidatorConfig;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SurveyParser2 extends AbstractXmlReader {

	protected static Logger LOG = Logger.getLogger(StringTable.get(192700));

	protected static Survey readBlock(User user, long parentId, String code, XMLStreamReader reader, int modalFlags) throws app.exception.SurveyException {
		Survey survey = null;
		boolean foundMode;
		ArrayList dropdownItems;
		LoginTexts loginTexts;
		boolean dropdownAdded;
		String subCode;
		try {
			survey = SurveyService.createSurvey(user, parentId, code, modalFlags);

			survey = SurveyService.createLanguageSurvey(user, -3, survey);

			foundMode = false;
			if (parentId == -2L) {
				survey.setMode(1);
				foundMode = true;
			}

			dropdownItems = new ArrayList();
			loginTexts = survey.getLoginTexts();
			dropdownAdded = false;
			subCode = null;
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						if (!reader.hasName())
							continue;
						String data = reader.getLocalName();
						if (data.trim().equals(StringTable.get(110335))) {
							String lang = readString(reader);
							if (SurveyService.isValidId(lang) && SurveyService.matchesOwner(lang, survey.getId()))
								survey.addLanguage(lang);
						} else {
							if (data.trim().equals(StringTable.get(174826))) {
								survey.setName(readString(reader));

							} else {
								if (data.trim().equals(StringTable.get(194850)) && !foundMode) {
									survey.setMode(readInt(reader));
									foundMode = true;

								} else {
									if (data.trim().equals(StringTable.get(194862))) {
										survey.setNote(readString(reader));

									} else {
										if (data.trim().equals(StringTable.get(194876))) {
											subCode = readString(reader);
											if (subCode != null)
												survey.setSubCode(subCode);

										} else {
											if (data.trim().equals(StringTable.get(194888))) {
												try {
													double lowerLimit = readDouble(reader);
													survey.setMinValue(lowerLimit);

												} catch (NumberFormatException nfe) {
													throw new DetailedException(StringTable.get(194904) + reader.getLocation().getLineNumber() + StringTable.get(1234));
												}
											} else {
												if (data.trim().equals(StringTable.get(187280))) {
													try {
														double value = readDouble(reader);
														survey.setStep(value);

													} catch (NumberFormatException nfe) {
														throw new DetailedException(StringTable.get(194935) + reader.getLocation().getLineNumber() + StringTable.get(1234));
													}
												} else {
													if (data.trim().equals(StringTable.get(187290))) {
														try {
															double value = readDouble(reader);
															survey.setLowerBound(value);

														} catch (NumberFormatException nfe) {
															throw new DetailedException(StringTable.get(194960) + reader.getLocation().getLineNumber() + StringTable.get(1234));
														}
													} else {
														if (data.trim().equals(StringTable.get(194984))) {
															survey.setPageCount(readInteger(reader));

														} else {
															if (data.trim().equals(StringTable.get(195004))) {
																try {
																	int rows = readInt(reader);
																	survey.setRows(rows);

																} catch (NumberFormatException nfe) {
																	throw new DetailedException(StringTable.get(195018) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																}
															} else {
																if (data.trim().equals(StringTable.get(194141))) {
																	survey.setHelp(readString(reader));

																} else {
																	if (data.trim().equals(StringTable.get(195047))) {
																		survey.setSubtitle(readString(reader));

																	} else {
																		if (data.trim().equals(StringTable.get(195055))) {
																			survey.setHeader(readString(reader));

																		} else {
																			if (data.trim().equals(StringTable.get(195063))) {
																				try {
																					int column = readInt(reader);
																					survey.setColumns(column);

																				} catch (NumberFormatException nfe) {
																					throw new DetailedException(StringTable.get(195073) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																				}
																			} else {
																				if (data.trim().equals(StringTable.get(99284))) {
																					survey.setInfo(readString(reader));

																				} else {
																					if (data.trim().equals(StringTable.get(193776))) {
																						try {
																							int size = readInt(reader);
																							survey.setFlags(size);

																						} catch (NumberFormatException nfe) {
																							throw new DetailedException(StringTable.get(193790) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																						}
																					} else {
																						if (data.trim().equals(StringTable.get(99273))) {
																							survey.setTextPrefix(readString(reader));

																						} else {
																							if (data.trim().equals(StringTable.get(109795))) {
																								survey.setLayoutName(readString(reader));

																							} else {
																								if (data.trim().equals(StringTable.get(195098))) {
																									try {
																										int minSelect = readInt(reader);
																										survey.setLeft(minSelect);

																									} catch (NumberFormatException nfe) {
																										throw new DetailedException(StringTable.get(195107) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																									}
																								} else {
																									if (data.trim().equals(StringTable.get(195131))) {
																										survey.setOptionText(readString(reader));

																									} else {
																										if (data.trim().equals(StringTable.get(195141))) {
																											survey.setFooter(readString(reader));

																										} else {
																											if (data.trim().equals(StringTable.get(195149))) {
																												survey.setPrefix(readString(reader));

																											} else {
																												if (data.trim().equals(StringTable.get(109872))) {
																													survey.setTop(readString(reader));

																												} else {
																													if (data.trim().equals(StringTable.get(109879))) {
																														survey.setBottom(readString(reader));

																													} else {
																														if (data.trim().equals(StringTable.get(109892))) {
																															survey.setRight(readString(reader));

																														} else {
																															if (data.trim().equals(StringTable.get(109905))) {
																																survey.setLabelText(readString(reader));

																															} else {
																																if (data.trim().equals(StringTable.get(195168))) {
																																	survey.setSubmitText(readString(reader));

																																} else {
																																	if (data.trim().equals(StringTable.get(192446))) {
																																		String text = readString(reader);
																																		survey.setHeaderAt(survey.getCode(), text);

																																	} else {
																																		if (data.trim().equals(StringTable.get(195181))) {
																																			try {
																																				int maxSelect = readInt(reader);
																																				survey.setLimit(maxSelect);

																																			} catch (NumberFormatException nfe) {
																																				throw new DetailedException(StringTable.get(195200) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																																			}
																																		} else {
																																			if (data.trim().equals(StringTable.get(195234))) {
																																				survey.setColumns(readInteger(reader));

																																			} else {
																																				if (data.trim().equals(StringTable.get(195254))) {
																																					try {
																																						int pCount = readInt(reader);
																																						survey.setPageCount(pCount);

																																					} catch (NumberFormatException nfe) {
																																						throw new DetailedException(StringTable.get(195267) + reader.getLocation().getLineNumber()
																																								+ StringTable.get(1234));
																																					}
																																				} else {
																																					if (data.trim().equals(StringTable.get(195295))) {
																																						try {
																																							double range = readDouble(reader);
																																							survey.setRange(range);

																																						} catch (NumberFormatException nfe) {
																																							throw new DetailedException(StringTable.get(195309) + reader.getLocation().getLineNumber()
																																									+ StringTable.get(1234));
																																						}
																																					} else {
																																						if (data.trim().equals(StringTable.get(195338))) {
																																							try {
																																								int defaultValue = readInt(reader);
																																								survey.setDefaultCount(defaultValue);

																																							} catch (NumberFormatException nfe) {
																																								throw new DetailedException(StringTable.get(195356) + reader.getLocation().getLineNumber()
																																										+ StringTable.get(1234));
																																							}
																																						} else {
																																							if (data.trim().equals(StringTable.get(195389))) {
																																								// either a single index or a bracketed, delimited list of indexes
																																								String string = readString(reader);
																																								BitSet selected = new BitSet(4);
																																								try {
																																									int index = Integer.parseInt(string);
																																									selected.set(index);

																																								} catch (NumberFormatException nfe) {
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
																																								survey.setSelection(selected);

																																							} else {
																																								if (data.trim().equals(StringTable.get(195432))) {
																																									try {
																																										int groupId = readInt(reader);
																																										survey.setGroupId(groupId);

																																									} catch (NumberFormatException nfe) {
																																										throw new DetailedException(StringTable.get(195454) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																																									}
																																								} else {
																																									if (data.trim().equals(StringTable.get(195491))) {
																																										survey.setCount(readInteger(reader));

																																									} else {
																																										if (data.trim().equals(StringTable.get(195503))) {
																																											try {
																																												int maxCount = readInt(reader);
																																												survey.setMaxCount(maxCount);

																																											} catch (NumberFormatException nfe) {
																																												throw new DetailedException(StringTable.get(195520) + reader.getLocation().getLineNumber()
																																														+ StringTable.get(1234));
																																											}
																																										} else {
																																											if (data.trim().equals(StringTable.get(174997))) {
																																												survey.setPlaceholder(readString(reader));

																																											} else {
																																												if (data.trim().equals(StringTable.get(195552))) {
																																													survey.setSuffix(readString(reader));

																																												} else {
																																													if (data.trim().equals(StringTable.get(195568))) {
																																														survey.setTitleText(readString(reader));

																																													} else {
																																														if (data.trim().equals(StringTable.get(195583))) {
																																															survey.setPrefixCode(readString(reader));

																																														} else {
																																															if (data.trim().equals(StringTable.get(195599))) {
																																																try {
																																																	int layout = readInt(reader);
																																																	survey.setLayout(layout);

																																																} catch (NumberFormatException nfe) {
																																																	throw new DetailedException(StringTable.get(195613) + reader.getLocation().getLineNumber()
																																																			+ StringTable.get(1234));
																																																}
																																															} else {
																																																if (data.trim().equals(StringTable.get(195642))) {
																																																	survey.setOptionCount(readInt(reader));

																																																} else {
																																																	if (data.trim().equals(StringTable.get(195655))) {
																																																		survey.setLeft(readInteger(reader));

																																																	} else {
																																																		if (data.trim().equals(StringTable.get(195669))) {
																																																			String name = readString(reader);
																																																			survey.setProperty(StringTable.get(195678), name);

																																																		} else {
																																																			if (data.trim().equals(StringTable.get(195692))) {
																																																				String viewer = readString(reader);
																																																				survey.setProperty(StringTable.get(195702), viewer);

																																																			} else {
																																																				if (data.trim().equals(StringTable.get(195719))) {
																																																					survey.setCustomText(readString(reader));

																																																				} else {
																																																					if (data.trim().equals(StringTable.get(195729))) {
																																																						survey.setHint(readString(reader));

																																																					} else {
																																																						if (data.trim().equals(StringTable.get(195746))) {
																																																							survey.setStyle(readString(reader));

																																																						} else {
																																																							if (data.trim().equals(StringTable.get(195755))) {
																																																								survey.setTextTemplate(readString(reader));
																																																							} else {
																																																								if (data.trim().equals(StringTable.get(195771))) {
																																																									survey.setMinText(readString(reader));
																																																								} else {
																																																									if (data.trim().equals(StringTable.get(195782))) {
																																																										survey.setTagName(readString(reader));
																																																									} else {
																																																										if (data.trim().equals(StringTable.get(195800))) {
																																																											survey.setDefault(readString(reader));
																																																										} else {
																																																											if (data.trim().equals(StringTable.get(195809))) {
																																																												survey.setPrefixText(readString(reader));
																																																											} else {
																																																												if (data.trim().equals(StringTable.get(195825))) {
																																																													survey.setIndex(readInteger(reader));
																																																												} else {
																																																													if (data.trim().equals(StringTable.get(96652))) {
																																																														loginTexts.setLoginTitle(readString(reader));

																																																													} else {
																																																														if (data.trim().equals(StringTable.get(96640))) {
																																																															loginTexts.setLoginPrompt(readString(reader));

																																																														} else {
																																																															if (data.trim().equals(StringTable.get(96621))) {
																																																																loginTexts.setUserLabel(readString(reader));

																																																															} else {
																																																																if (data.trim().equals(StringTable.get(96599))) {
																																																																	loginTexts.setPasswordLabel(readString(reader));

																																																																} else {
																																																																	if (data.trim().equals(StringTable.get(96574))) {
																																																																		loginTexts.setSubmitLabel(readString(reader));

																																																																	} else {
																																																																		if (data.trim().equals(StringTable.get(96551))) {
																																																																			loginTexts.setCancelLabel(readString(reader));

																																																																		} else {
																																																																			if (data.trim().equals(StringTable.get(96532))) {
																																																																				loginTexts.setRegisterLabel(readString(reader));

																																																																			} else {
																																																																				if (data.trim().equals(StringTable.get(96508))) {
																																																																					loginTexts.setForgotLabel(readString(reader));

																																																																				} else {
																																																																					if (data.trim().equals(StringTable.get(96485))) {
																																																																						loginTexts.setHelpLabel(readString(reader));

																																																																					} else {
																																																																						if (data.trim().equals(StringTable.get(96461))) {
																																																																							loginTexts.setErrorLabel(readString(reader));

																																																																						} else {
																																																																							if (data.trim().equals(StringTable.get(96436))) {
																																																																								loginTexts.setInfoLabel(readString(reader));

																																																																							} else {
																																																																								if (data.trim().equals(StringTable.get(96411))) {
																																																																									loginTexts.setWarningLabel(readString(reader));

																																																																								} else {
																																																																									if (data.trim().equals(StringTable.get(96387))) {
																																																																										loginTexts.setSuccessLabel(readString(reader));

																																																																									} else {
																																																																										if (data.trim().equals(StringTable.get(96363))) {
																																																																											loginTexts.setLogoutLabel(readString(reader));

																																																																										} else {
																																																																											if (data.trim().equals(StringTable.get(96340))) {
																																																																												loginTexts.setBackLabel(readString(reader));

																																																																											} else {
																																																																												if (data.trim().equals(StringTable.get(96319))) {
																																																																													loginTexts.setNextLabel(readString(reader));

																																																																												} else {
																																																																													if (data.trim().equals(StringTable.get(96299))) {
																																																																														loginTexts.setRetryLabel(readString(reader));

																																																																													} else {
																																																																														if (data.trim().equals(StringTable.get(96278))) {
																																																																															loginTexts.setEmailLabel(readString(reader));

																																																																														} else {
																																																																															if (data.trim().equals(StringTable.get(96258))) {
																																																																																loginTexts.setPhoneLabel(readString(reader));

																																																																															} else {
																																																																																if (data.trim().equals(StringTable.get(195838))) {
																																																																																	survey.setLimit(readInteger(reader));
																																																																																} else {
																																																																																	if (data.trim().equals(StringTable.get(195850))) {
																																																																																		survey.setCaption(readString(reader));
																																																																																	} else {
																																																																																		if (data.trim().equals(StringTable.get(195859))) {
																																																																																			survey.setUnit(readString(reader));

																																																																																		} else {
																																																																																			if (data.trim().equals(StringTable.get(96239))) {
																																																																																				loginTexts.setNameLabel(readString(reader));

																																																																																			} else {
																																																																																				if (data.trim().equals(StringTable.get(96219))) {
																																																																																					loginTexts.setCodeLabel(readString(reader));

																																																																																				} else {
																																																																																					if (data.trim().equals(StringTable.get(96192))) {
																																																																																						loginTexts.setTimeoutLabel(readString(reader));

																																																																																					} else {
																																																																																						if (data.trim().equals(StringTable.get(96168))) {
																																																																																							loginTexts.setLanguageLabel(readString(reader));

																																																																																						} else {
																																																																																							if (data.trim().equals(StringTable.get(96145))) {
																																																																																								loginTexts.setChangeLabel(readString(reader));

																																																																																							} else {
																																																																																								if (data.trim().equals(StringTable.get(96120))) {
																																																																																									loginTexts.setConfirmLabel(readString(reader));

																																																																																								} else {
																																																																																									if (data.trim().equals(StringTable.get(96093))) {
																																																																																										loginTexts.setRemindLabel(readString(reader));

																																																																																									} else {
																																																																																										if (data.trim().equals(StringTable.get(96072))) {
																																																																																											loginTexts.setInvalidLabel(readString(reader));

																																																																																										} else {
																																																																																											if (data.trim().equals(StringTable.get(96048))) {
																																																																																												loginTexts.setRequiredLabel(readString(reader));

																																																																																											} else {
																																																																																												if (data.trim().equals(StringTable.get(96028))) {
																																																																																													loginTexts.setEmptyLabel(readString(reader));

																																																																																												} else {
																																																																																													if (data.trim().equals(StringTable.get(96004))) {
																																																																																														loginTexts.setLockedLabel(readString(reader));

																																																																																													} else {
																																																																																														if (data.trim().equals(StringTable.get(95986))) {
																																																																																															loginTexts.setExpiredLabel(readString(reader));

																																																																																														} else {
																																																																																															if (data.trim().equals(StringTable.get(95968))) {
																																																																																																loginTexts.setDisabledLabel(readString(reader));

																																																																																															} else {
																																																																																																if (data.trim().equals(StringTable.get(95946))) {
																																																																																																	loginTexts.setClosedLabel(readString(reader));

																																																																																																} else {
																																																																																																	if (data.trim().equals(StringTable.get(95922))) {
																																																																																																		loginTexts.setHintLabel(readString(reader));

																																																																																																	} else {
																																																																																																		if (data.trim().equals(StringTable.get(95899))) {
																																																																																																			loginTexts.setTooltipLabel(readString(reader));

																																																																																																		} else {
																																																																																																			if (data.trim().equals(StringTable.get(195875))) {
																																																																																																				String flagsText = readString(reader);
																																																																																																				survey.setProperty(StringTable.get(195886), flagsText);

																																																																																																			} else {
																																																																																																				if (data.trim().equals(StringTable.get(195898))) {
																																																																																																					String flagsText = readString(reader);
																																																																																																					survey.setProperty(StringTable.get(195912), flagsText);

																																																																																																				} else {
																																																																																																					if (data.trim().equals(StringTable.get(195928))) {
																																																																																																						try {
																																																																																																							int count = readInt(reader);
																																																																																																							survey.setMaxValue(count);

																																																																																																						} catch (NumberFormatException nfe) {
																																																																																																							throw new DetailedException(StringTable.get(195946) + reader.getLocation().getLineNumber()
																																																																																																									+ StringTable.get(1234));
																																																																																																						}
																																																																																																					} else {
																																																																																																						if (data.trim().equals(StringTable.get(195979))) {
																																																																																																							try {
																																																																																																								int width = readInt(reader);
																																																																																																								survey.setBottomCount(width);

																																																																																																							} catch (NumberFormatException nfe) {
																																																																																																								throw new DetailedException(StringTable.get(195994) + reader.getLocation().getLineNumber()
																																																																																																										+ StringTable.get(1234));
																																																																																																							}
																																																																																																						} else {
																																																																																																							if (data.trim().equals(StringTable.get(196024))) {
																																																																																																								try {
																																																																																																									int step = readInt(reader);
																																																																																																									survey.setIndex(step);

																																																																																																								} catch (NumberFormatException nfe) {
																																																																																																									throw new DetailedException(StringTable.get(196043) + reader.getLocation().getLineNumber()
																																																																																																											+ StringTable.get(1234));
																																																																																																								}
																																																																																																							} else {
																																																																																																								if (data.trim().equals(StringTable.get(80288))) {
																																																																																																									survey.setSpecial(readString(reader));
																																																																																																								} else {
																																																																																																									if (data.trim().equals(StringTable.get(196077))) {
																																																																																																										try {
																																																																																																											int count = readInt(reader);
																																																																																																											survey.setCount(count);

																																																																																																										} catch (NumberFormatException nfe) {
																																																																																																											throw new DetailedException(StringTable.get(196091) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																																																																																																										}
																																																																																																									} else {
																																																																																																										if (data.trim().equals(StringTable.get(196120))) {
																																																																																																											survey.setDescriptor(readString(reader));
																																																																																																										} else {
																																																																																																											if (data.trim().equals(StringTable.get(196140))) {
																																																																																																												try {
																																																																																																													int groupId = readInt(reader);
																																																																																																													survey.setGroupId(groupId);

																																																																																																												} catch (NumberFormatException nfe) {
																																																																																																													throw new DetailedException(StringTable.get(196158) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																																																																																																												}
																																																																																																											} else {
																																																																																																												if (data.trim().equals(StringTable.get(196191))) {
																																																																																																													survey.setPrefixNote(readString(reader));
																																																																																																												} else {
																																																																																																													if (data.trim().equals(StringTable.get(196208))) {
																																																																																																														survey.setAnchor(readString(reader));
																																																																																																													} else {
																																																																																																														if (data.trim().equals(StringTable.get(196229))) {
																																																																																																															survey.setSuffixText(readString(reader));
																																																																																																														} else {
																																																																																																															if (data.trim().equals(StringTable.get(196243))) {
																																																																																																																try {
																																																																																																																	int pageType = readInt(reader);
																																																																																																																	survey.setPageType(pageType);

																																																																																																																	if (survey.isPageBreak() && !foundMode) {
																																																																																																																		survey.setMode(2);
																																																																																																																	}
																																																																																																																} catch (NumberFormatException nfe) {
																																																																																																																	throw new DetailedException(StringTable.get(196254) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																																																																																																																}
																																																																																																															} else {
																																																																																																																if (data.trim().equals(StringTable.get(196280))) {
																																																																																																																	try {
																																																																																																																		int max = readInt(reader);
																																																																																																																		survey.setOrderIndex(max);

																																																																																																																	} catch (NumberFormatException nfe) {
																																																																																																																		throw new DetailedException(StringTable.get(196295) + reader.getLocation().getLineNumber() + StringTable.get(1234));
																																																																																																																	}
																																																																																																																} else {
																																																																																																																	if (data.trim().equals(StringTable.get(196325))) {
																																																																																																																		survey.setFooterText(readString(reader));
																																																																																																																	} else {
																																																																																																																		if (data.trim().equals(StringTable.get(196339))) {
																																																																																																																			survey.setOrientation(readString(reader));
																																																																																																																		} else {
																																																																																																																			if (data.trim().equals(StringTable.get(110838))) {
																																																																																																																				SurveyInvitation invitation = readInvitation(reader);
																																																																																																																				if (invitation != null)
																																																																																																																					survey.setInvitation(invitation);

																																																																																																																			} else {
																																																																																																																				if (data.trim().equals(StringTable.get(181228))) {
																																																																																																																					Question question = QuestionParser.parseQuestion(survey, survey.getQuestionCount() + 1, reader);
																																																																																																																					try {
																																																																																																																						survey.addQuestion(question);
																																																																																																																					} catch (Exception ex) {
																																																																																																																						throw new DetailedException(StringTable.get(196358) + ex.getMessage());
																																																																																																																					}
																																																																																																																				} else {
																																																																																																																					if (data.trim().equals(StringTable.get(193885))) {
																																																																																																																						dropdownItems.add(readValidatorConfig(reader));
																																																																																																																					} else {
																																																																																																																						if (parentId != -3L && modalFlags != 5
																																																																																																																								&& data.trim().equals(StringTable.get(193404))) {
																																																																																																																							readBranch(survey, reader, false);

																																																																																																																						} else {
																																																																																																																							if (parentId != -3L && modalFlags != 5 && data.trim().equals(StringTable.get(194182))) {
																																																																																																																								readBranch(survey, reader, true);

																																																																																																																							} else {
																																																																																																																								if (data.trim().equals(StringTable.get(196402))) {
																																																																																																																									if (!dropdownAdded) {
																																																																																																																										try {
																																																																																																																											survey.clearChoices();
																																																																																																																										} catch (Exception ex) {
																																																																																																																											throw new DetailedException(StringTable.get(196414) + ex.getMessage());
																																																																																																																										}
																																																																																																																										for (int i = 0; i < dropdownItems.size(); i++) {
																																																																																																																											try {
																																																																																																																												ValidatorConfig choiceList = (ValidatorConfig) dropdownItems.get(i);
																																																																																																																												LOG.debug(StringTable.get(196465) + i);
																																																																																																																												survey.addChoice(choiceList);
																																																																																																																											} catch (Exception ex) {
																																																																																																																												throw new DetailedException(StringTable.get(196516) + (i + 1) + StringTable.get(196542) + ex.getMessage());
																																																																																																																											}
																																																																																																																										}
																																																																																																																										try {
																																																																																																																											LOG.debug(StringTable.get(196564));
																																																																																																																											survey.finish();
																																																																																																																											dropdownAdded = true;
																																																																																																																										} catch (Exception ex) {
																																																																																																																											throw new DetailedException(StringTable.get(196616) + ex.getMessage());
																																																																																																																										}
																																																																																																																									}
																																																																																																																									try {
																																																																																																																										advanceReader(reader);
																																																																																																																										reader.require(XMLStreamConstants.START_ELEMENT, null, StringTable.get(85185));
																																																																																																																									} catch (XMLStreamException e) {
																																																																																																																										throw new DetailedException(StringTable.get(182218) + data + StringTable.get(182232) + StringTable.get(85185) + StringTable.get(182240) + reader.getLocation().getLineNumber()
																																																																																																																												+ StringTable.get(1234));

																																																																																																																									} catch (IllegalArgumentException iae) {
																																																																																																																										throw new DetailedException(StringTable.get(182218) + data + StringTable.get(182232) + StringTable.get(85185) + StringTable.get(182240) + reader.getLocation().getLineNumber()
																																																																																																																												+ StringTable.get(1234));
																																																																																																																									}
																																																																																																																									// a nested block is read as a survey of its own and attached to this one
																																																																																																																									Survey subsurvey = readBlock(user, -3L, code, reader, modalFlags);

																																																																																																																									subsurvey.setParentId(survey.getId());
																																																																																																																									String blockKey = subsurvey.getCode();
																																																																																																																									String blockName = survey.getName() + StringTable.get(90850) + blockKey + StringTable.get(1234);
																																																																																																																									subsurvey.setName(blockName);
																																																																																																																									SurveyInvitation invitation = subsurvey.getInvitation();
																																																																																																																									if (invitation == null) {
																																																																																																																										invitation = new SurveyInvitation(null, null);
																																																																																																																										invitation.generateToken();
																																																																																																																										subsurvey.setInvitation(invitation);
																																																																																																																									}
																																																																																																																									LOG.debug(StringTable.get(196666) + subsurvey.getId() + StringTable.get(196722) + survey.getId() + StringTable.get(1234));
																																																																																																																									survey.putBlock(blockKey, subsurvey.getBlocks());
																																																																																																																									ResourcePermissions userPermissions = user.findPermissions(3, subsurvey.getId());
																																																																																																																									if (userPermissions != null) {
																																																																																																																										user.removePermissions(userPermissions.getResourcePermissionsId());
																																																																																																																										UserManager.refreshUser(SystemGlobals.getSystemContext(), user);
																																																																																																																									}

																																																																																																																								} else {
																																																																																																																									if (data.trim().equals(StringTable.get(196745))) {
																																																																																																																										survey.setMode(readInteger(reader));

																																																																																																																									} else {
																																																																																																																										if (data.trim().equals(StringTable.get(99324))) {
																																																																																																																											survey.setMaxValue(readInteger(reader));

																																																																																																																										} else {
																																																																																																																											if (data.trim().equals(StringTable.get(194657))) {
																																																																																																																												readQuotas(survey, reader);
																																																																																																																											} else {
																																																																																																																												if (data.trim().equals(StringTable.get(196760))) {
																																																																																																																													readPiping(survey, reader);
																																																																																																																												} else {
																																																																																																																													if (data.trim().equals(StringTable.get(196767))) {
																																																																																																																														String name = readString(reader);
																																																																																																																														String maxName = SystemGlobals.getMaxName();
																																																																																																																														if (name.compareTo(SystemGlobals.getMaxName()) > 0)
																																																																																																																															throw new DetailedException(StringTable.get(196789) + maxName + StringTable.get(196880) + name);
																																																																																																																														survey.setCaptionText(name);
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
						if (reader.hasName() && reader.getLocalName().trim().toLowerCase().equals(StringTable.get(85185))) {
							survey.setLoginTexts(loginTexts);

							if (!dropdownAdded) {
								try {
									survey.clearChoices();
								} catch (Exception ex) {
									throw new DetailedException(StringTable.get(196414) + ex.getMessage());
								}
								for (int i = 0; i < dropdownItems.size(); i++) {
									try {
										ValidatorConfig choiceList = (ValidatorConfig) dropdownItems.get(i);
										LOG.debug(StringTable.get(196465) + i);
										survey.addChoice(choiceList);
									} catch (Exception ex) {
										throw new DetailedException(StringTable.get(196516) + (i + 1) + StringTable.get(196542) + ex.getMessage());
									}
								}
								try {
									LOG.debug(StringTable.get(196564));
									survey.finish();
								} catch (Exception ex) {
									throw new DetailedException(StringTable.get(196616) + ex.getMessage());
								}
							}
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
					survey.discard();
					SurveyService.deleteSurvey(user, survey);
				}
			} catch (QuestionItem delEx) {
				throw new DetailedException(StringTable.get(196974) + delEx.getMessage());
			}
			throw new DetailedException(StringTable.get(197030) + Utilities.getStackTraceAsString(ex));
		} catch (XMLStreamException xse) {
			if (survey != null)
				survey.discard();
			throw new DetailedException(StringTable.get(197065) + Utilities.getStackTraceAsString(xse));
		}
		throw new DetailedException(StringTable.get(197094));
	}

	private static void readQuotas(Survey survey, XMLStreamReader reader) throws SurveyException, AccessDeniedException, BusinessLockException, DetailedException {
		QuotaList quotaList = readQuotaList(survey, reader, null);
		for (int i = 0; i < quotaList.size(); i++) {
			survey.addQuota(quotaList.get(i));
		}
	}

	// without a given list the quotas are appended to a new one, otherwise placed at their own index
	private static QuotaList readQuotaList(Survey survey, XMLStreamReader reader, QuotaList quotaList) throws DetailedException, SurveyException {
		boolean append = false;
		if (quotaList == null) {
			quotaList = new QuotaList();
			append = true;
		}
		Object data = null;
		try {
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						if (reader.hasName()) {
							String name = reader.getLocalName();
							if (name.trim().equals(StringTable.get(194667))) {
								Quota quota = readQuota(survey, reader);
								if (append)
									quotaList.add(quota);
								else
									quotaList.set(quota.getQuotaIndex(), quota);
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(194657)))
							return quotaList;
						break;
				}
			}
		} catch (XMLStreamException xse) {
			throw new DetailedException(StringTable.get(194704) + xse.getMessage());
		}
		throw new DetailedException(StringTable.get(194774));
	}

	private static Quota readQuota(Survey survey, XMLStreamReader reader) throws DetailedException, SurveyException {
		Object data = null;
		int quotaLimit = readInteger(reader, StringTable.get(194538));
		int context = readInteger(reader, StringTable.get(194549));
		int groupIndex = readInteger(reader, StringTable.get(194560));
		int questionNumber = readInteger(reader, StringTable.get(194576));
		int quotaType = readInteger(reader, StringTable.get(194596));
		int quotaTargetIndex1 = readInteger(reader, StringTable.get(194606));
		int quotaTargetIndex2 = readInteger(reader, StringTable.get(194624));
		Quota quota = new Quota(0L, 0L, context);
		quota.setQuotaLimit(quotaLimit);
		quota.setGroupIndex(groupIndex);
		quota.setQuestionNumber(questionNumber);
		quota.setQuotaType(quotaType);
		quota.setQuotaTargetIndex1(quotaTargetIndex1);
		quota.setQuotaTargetIndex2(quotaTargetIndex2);
		if (0 < questionNumber) {
			Question question = survey.getQuestion(quota.getQuestionNumber());
			int typicalQuotas = -1;
			if (question instanceof QuestionRating) {
				typicalQuotas = ((QuestionRating) question).getRatingCount() + 1;
			} else if (question instanceof OptionQuestion) {
				typicalQuotas = ((OptionQuestion) question).getOptionCount();
			} else if (question instanceof DropdownQuestion) {
				typicalQuotas = ((DropdownQuestion) question).getDropdownQuestion().getDropdownItems().size();
			}
			if (0 < typicalQuotas)
				quota.initializeSubQuotas(typicalQuotas);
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

							if (name.trim().equals(StringTable.get(194657)))
								readQuotaList(survey, reader, quota.getQuotaList());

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

	private static void readPiping(Survey survey, XMLStreamReader reader) throws SurveyException, AccessDeniedException, BusinessLockException, DetailedException {
		PipingDetails pipingDetails = readPipingDetails(survey, reader);
		survey.addPiping(pipingDetails);
	}

	private static PipingDetails readPipingDetails(Survey survey, XMLStreamReader reader) throws DetailedException {
		PipingDetails details = null;
		String conjunction = null;
		String name = readString(reader, StringTable.get(194279));
		int format = readInteger(reader, StringTable.get(194290));
		int type = readInteger(reader, StringTable.get(194301));
		switch (type) {
			case 1:
				int questionNumber = readInteger(reader, StringTable.get(185151));
				long questionId = 0L;
				if (isValidQuestionNumber(survey, questionNumber))
					try {
						questionId = survey.getQuestion(questionNumber).getQuestionId();

					} catch (SurveyException se) {
						throw new DetailedException(StringTable.get(194312) + questionNumber + StringTable.get(185678) + reader.getLocation().getLineNumber() + StringTable.get(1234));
					}
				int detail = readInteger(reader, StringTable.get(194355));
				switch (detail) {
					case 1:
						details = PipingDetails.of(name, questionId, readString(reader, StringTable.get(194397)));
						break;
					case 2:
						details = PipingDetails.of(name, questionId, readInteger(reader, StringTable.get(191598)), readInteger(reader, StringTable.get(189060)));
						conjunction = readString(reader, StringTable.get(194374));
						if (!Utilities.isNullOrEmpty(conjunction))
							details.setSuffix(conjunction);
						break;
					case 3:
					case 4:
						details = PipingDetails.of(name, questionId, detail);
						break;
					default:
						throw new DetailedException(StringTable.get(194415) + detail + StringTable.get(185678) + reader.getLocation().getLineNumber() + StringTable.get(1234));
				}
				break;
			case 3:
				details = PipingDetails.of(name, readInteger(reader, StringTable.get(194453)), readString(reader, StringTable.get(194469)));
				break;
			case 4:
				details = PipingDetails.ofLabel(name, readString(reader, StringTable.get(194498)));
				break;
			case 2:
				details = PipingDetails.of(name, readString(reader, StringTable.get(194485)));
				break;
			default:
				throw new DetailedException(StringTable.get(194509) + type + StringTable.get(185678) + reader.getLocation().getLineNumber() + StringTable.get(1234));
		}
		return details;
	}

	private static void readBranch(Survey survey, XMLStreamReader reader, boolean mix) throws DetailedException, SurveyException, BusinessLockException,
			AccessDeniedException {
		ArrayList<BranchCondition> conditions;
		String formula = null;
		boolean negation = false;
		String flags = null;
		String piping = null;
		int mode = 0;
		conditions = new ArrayList<BranchCondition>();
		int questionNumber;
		int choiceIndex;

		if (mix) {
			String description = readString(reader, StringTable.get(194129));
			flags = readString(reader, StringTable.get(194141));
			formula = readString(reader, StringTable.get(182157));
			negation = readBoolean(reader, StringTable.get(185570));
			Object data = null;
			try {
				while (reader.hasNext()) {
					reader.next();
					switch (reader.getEventType()) {

						case XMLStreamConstants.START_ELEMENT:
							if (reader.hasName()) {
								String name = reader.getLocalName();
								if (name.trim().equals(StringTable.get(193404))) {
									conditions.add(readCondition(reader));
								} else {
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

		questionNumber = readInteger(reader, StringTable.get(193572));
		Question question = survey.getQuestion(questionNumber);
		String description = readString(reader, StringTable.get(194129));
		choiceIndex = readInteger(reader, StringTable.get(193589));
		flags = readString(reader, StringTable.get(194141));
		formula = StringTable.get(2996);
		negation = question.isIndexOf();
		conditions.add(readConditionBody(reader, questionNumber, choiceIndex, StringTable.get(2996)));

		createBranch(survey, reader, description, flags, formula, negation, 0, null, conditions);
	}

	private static void createBranch(Survey survey, XMLStreamReader reader, String description, String flags, String formula, boolean negation, int mode, String piping, ArrayList conditions)
			throws DetailedException, SurveyException, AccessDeniedException, BusinessLockException {
		Branch branch = new Branch();
		branch.setDescription(description);
		branch.setConditions(conditions);
		branch.setNegated(negation);
		branch.setMode(mode);
		branch.setPiping(piping);
		try {
			branch.setFormula(formula);
		} catch (BranchException be) {
			throw new DetailedException(StringTable.get(193932) + formula);
		}

		try {
			branch.parseFlags(flags);
		} catch (BranchException be) {
			throw new DetailedException(StringTable.get(193981) + reader.getLocation().getLineNumber() + StringTable.get(194039) + be.toString());
		}

		try {
			survey.addBranch(branch);
		} catch (QuestionItem qex) {
			throw new DetailedException(StringTable.get(194042) + qex.getMessage());
		}
	}

	private static ValidatorConfig readValidatorConfig(XMLStreamReader reader) throws DetailedException {
		int questionNumber, style, minSelect;
		try {
			questionNumber = readInteger(reader, StringTable.get(193668));
			style = readInteger(reader, StringTable.get(193675));
			minSelect = readInteger(reader, StringTable.get(193688));
			LOG.debug(StringTable.get(193699) + questionNumber + StringTable.get(193755));
			ValidatorConfig choiceList = new ValidatorConfig(style, minSelect);
			Object data = null;
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {

					case XMLStreamConstants.START_ELEMENT:
						if (reader.hasName()) {
							String name = reader.getLocalName();
							if (name.trim().equals(StringTable.get(99232))) {
								int index = readInteger(reader);
								choiceList.removeAt(index);
							} else {
								if (name.trim().equals(StringTable.get(99254))) {
									choiceList.setKey(readString(reader));
								} else {
									if (name.trim().equals(StringTable.get(99260))) {
										choiceList.setLabel(readString(reader));
									} else {
										if (name.trim().equals(StringTable.get(99273))) {
											choiceList.setValue(readString(reader));
										} else {
											if (name.trim().equals(StringTable.get(99284))) {
												choiceList.setHint(readString(reader));
											} else {
												if (name.trim().equals(StringTable.get(193776))) {
													try {
														int size = readInt(reader);
														choiceList.setFontSize(size);

													} catch (NumberFormatException nfe) {
														throw new DetailedException(StringTable.get(193790) + reader.getLocation().getLineNumber() + StringTable.get(1234));
													}
												} else {
													if (name.trim().equals(StringTable.get(99304))) {
														int pos = readInteger(reader);
														choiceList.removeAndJoin(pos);
													} else {
														if (name.trim().equals(StringTable.get(193819))) {
															String AttributeName = readString(reader, StringTable.get(193833));
															String AttributeValue = readString(reader, StringTable.get(193851));
															choiceList.putAttribute(AttributeName, AttributeValue);
														} else {
															if (name.trim().equals(StringTable.get(99242))) {
																int level = readInteger(reader, StringTable.get(191773));
																String token = readString(reader, StringTable.get(183551));
																if (token != null && !token.equals(StringTable.get(3266)) && !token.equals("")) {
																	choiceList.setStringAt(level, token);
																} else {
																	choiceList.setStringAt(level, null);
																}
															} else {
																if (name.trim().equals(StringTable.get(193870))) {
																	int defaultValue = readInteger(reader);
																	choiceList.setMinValue(defaultValue);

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

	private static SurveyInvitation readInvitation(XMLStreamReader reader) throws DetailedException {
		String countryId = null;
		String phone = null;
		String text = null;
		String email = null;
		countryId = readString(reader, StringTable.get(193610));
		phone = readString(reader, StringTable.get(193623));
		text = readString(reader, StringTable.get(193637));
		email = readString(reader, StringTable.get(193652));
		return new SurveyInvitation(countryId, phone, text, email);
	}

	private static BranchCondition readCondition(XMLStreamReader reader) throws DetailedException {
		int questionNumber, flags;
		String logic;
		questionNumber = readInteger(reader, StringTable.get(193572));
		flags = readInteger(reader, StringTable.get(193589));
		logic = readString(reader, StringTable.get(193600));
		return readConditionBody(reader, questionNumber, flags, logic);
	}

	private static BranchCondition readConditionBody(XMLStreamReader reader, int questionNumber, int flags, String logic) throws DetailedException {
		BranchCondition branchCondition = null;
		Object data = null;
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
					case XMLStreamConstants.END_ELEMENT:
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(193404))) {
							branchCondition.setMode(questionNumber);
							branchCondition.setFlags(flags);
							branchCondition.setFormula(logic);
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

	private static boolean isValidQuestionNumber(Survey survey, int questionNumber) {
		if (0 < questionNumber && questionNumber <= survey.getQuestionCount())
			return true;
		return false;
	}

	private static BranchRating readRatingCondition(XMLStreamReader reader) throws DetailedException {
		int itemCount = -1, index, i;
		boolean otherChosen;
		advanceReader(reader);
		String name = reader.getLocalName();
		if (name.trim().equals(StringTable.get(183012))) {
			itemCount = readInt(reader);
			index = readInteger(reader, StringTable.get(182971));
		} else {
			if (name.trim().equals(StringTable.get(182971))) {
				index = readInt(reader);
			} else {
				throw new DetailedException(StringTable.get(193144));

			}
		}
		otherChosen = readBoolean(reader, StringTable.get(193253));
		BranchRating branchRating = new BranchRating(index + 1);
		branchRating.setNoneChosen(otherChosen);
		boolean[] selected = branchRating.getSelected();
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
									branchRating.setNoneChosen(true);
								} else {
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
							branchRating.setSelected(selected);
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

	private static NumericRange readRangeCondition(XMLStreamReader reader) throws DetailedException {
		long minLong = readLong(reader, StringTable.get(193088));
		long maxLong = readLong(reader, StringTable.get(193101));
		double minDouble = readDouble(reader, StringTable.get(193114));
		double maxDouble = readDouble(reader, StringTable.get(193129));
		NumericRange numericRange = new NumericRange();
		numericRange.setMinLong(minLong);
		numericRange.setMaxLong(maxLong);
		numericRange.setMinDouble(minDouble);
		numericRange.setMaxDouble(maxDouble);
		return numericRange;
	}

	private static BranchMultiple readMultipleCondition(XMLStreamReader reader) throws DetailedException {
		int index;
		Object data = null;
		index = readInteger(reader, StringTable.get(192929));
		BranchMultiple branchMultiple = new BranchMultiple(index);
		boolean[] selected = branchMultiple.getSelected();
		try {
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {

					case XMLStreamConstants.START_ELEMENT:
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(192941))) {
							try {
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

	private static BranchDropdown readDropdownCondition(XMLStreamReader reader) throws DetailedException {
		BranchDropdown branchDropdown = new BranchDropdown();
		Object data = null;
		ArrayList options = branchDropdown.getOptions();
		try {
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {

					case XMLStreamConstants.START_ELEMENT:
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

	private static BranchMatrix readMatrixCondition(XMLStreamReader reader) throws DetailedException {
		int rows, cols;
		Object data = null;
		rows = readInteger(reader, StringTable.get(182200));
		cols = readInteger(reader, StringTable.get(182295));
		BranchMatrix branchMatrix = new BranchMatrix(rows, cols);
		boolean[][] selected = branchMatrix.getSelected();
		try {
			while (reader.hasNext()) {
				reader.next();
				switch (reader.getEventType()) {

					case XMLStreamConstants.START_ELEMENT:
						if (reader.hasName() && reader.getLocalName().trim().equals(StringTable.get(192753))) {
							int row = readInteger(reader, StringTable.get(191598));
							int col = readInteger(reader, StringTable.get(189060));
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
