/*
 * Parses an exported survey report from a StAX stream and stores it as a new report for the given
 * survey. readReport walks the stream until the closing report tag and hands each nested block to
 * a private reader, which consumes events up to its own end tag and then returns, so the outer
 * loop resumes after that block. Elements, filters, texts, raw-data options and question labels
 * are gathered in local collections and applied to the Report only at the closing tag, just before
 * it is persisted. Every reader wraps XMLStreamException in BusinessException and throws one if
 * the stream ends before its end tag.
 */
package com.bridalix.survey.business.xml;

import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.TemplateManager;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportAttributes;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportFilter;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.business.report.ReportTexts;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.util.TypedList;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a report with its elements, filters and question labels from an XML stream.
 */
public class XMLReportReader extends AbstractXmlReader {
	/**
	 * Shared class-level logger; used here only to note a successfully created report.
	 */
	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.xml.XMLReportReader");

	/**
	 * Builds, saves and post-processes one report for the survey from the reader's current
	 * position. On success it returns at the closing report tag; otherwise it throws
	 * BusinessException. Callers must position the reader before or inside the report block.
	 */
	protected static void readReport(User2 user, SurveyProxy survey, XMLStreamReader reader) throws BusinessException {
		// Report texts are localised by the user's preferred language, so labels not overridden by
		// reportText entries follow that locale.
		ReportTexts texts = new ReportTexts(new Locale(user.getPreferences().getLanguage()));
		// These buffers hold parsed content until the closing report tag, so nothing is attached
		// to the report while parsing can still fail.
		CloneableStringMap options = new CloneableStringMap();
		LongKeyMap cache = new LongKeyMap();
		ArrayList elements = new ArrayList();
		ArrayList filters = new ArrayList();
		try {
			// The report is owned by the importing user and stamped with the current time,
			// whatever the XML says about its origin.
			Report report = new Report();
			report.setSurveyId(survey.getSurveyId());
			report.setCreatedBy(user.getUserId());
			report.setCreatedDate(TimeUtil.getLongTime());
			// Kept as raw text; it is only checked after the report exists, because the survey
			// needs the new report's id.
			String pollReport = null;
			while (reader.hasNext()) {
				int eventType = reader.next();
				switch (eventType) {
				case XMLStreamReader.START_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						// Each start tag is matched by exact local name, so tags in a different
						// case, or unknown tags, are skipped and parsing continues with their
						// children.
						if (name.trim().equals("reportName")) {
							report.setName(getElementText(reader));
						} else if (name.trim().equals("reportName")) {
							report.setName(getElementText(reader));
						} else if (name.trim().equals("pollReport")) {
							// Only the exact text "true" later links this report to the survey as
							// its poll report.
							pollReport = getElementText(reader);
						} else if (name.trim().equals("attribute")) {
							// An attribute block is read as two children in order: nextElement
							// moves to the name element, then again to the value element. Because
							// reportElement and reportFilter blocks are consumed by their own
							// readers, attribute tags inside them never reach this branch.
							nextElement(reader);
							String attributeName = getAttributeName(reader);
							nextElement(reader);
							String attributeValue = getAttributeValue(reader);

							try {
								if (attributeName.equals("heading")) {
									report.setHeading(attributeValue);
								} else if (attributeName.equals("description")) {
									report.setDescription(attributeValue);
								} else if (attributeName.equals("includeIncomplete")) {
									// Boolean attributes become true only for the exact string
									// "true"; "TRUE", "yes" or an empty value all give false.
									report.setIncludeIncomplete("true".equals(attributeValue));
								} else if (attributeName.equals("cacheOn")) {
									report.setCacheOn("true".equals(attributeValue));
								} else if (attributeName.equals("availableForRespondents")) {
									report.setDirty("true".equals(attributeValue));
								} else if (attributeName.equals("recalculatingPeriode")) {
									// A non-numeric value such as "abc" raises
									// NumberFormatException, which the catch below turns into a
									// BusinessException naming the attribute.
									report.setRecalculatingPeriode(Integer.parseInt(attributeValue));
								} else if (attributeName.equals("reportLanguage")) {
									report.setLanguage(attributeValue);
								} else if (attributeName.equals("reportTemplate")) {
									// The template key is resolved through the TemplateManager
									// singleton and the resulting template is stored as the
									// report's format info.
									report.setFormatInfo(TemplateManager.getInstance().createTemplateFromKey(attributeValue, 1));
								} else if (attributeName.equals("drilldownsEnabled")) {
									report.setFlagged("true".equals(attributeValue));
								} else if (attributeName.equals("showTOC")) {
									report.setShowTOC("true".equals(attributeValue));
								}
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid attributeValue:" + attributeName + "\r\n");
							}
						} else if (name.trim().equals("reportHeader")) {
							report.setHeader(getElementText(reader));
						} else if (name.trim().equals("reportFooter")) {
							report.setFooter(getElementText(reader));
						} else if (name.trim().equals("reportText")) {
							// A reportText block holds a name child and a value child;
							// setReportText maps the name onto the matching ReportTexts setter.
							nextElement(reader);
							String reportTextSubName = getReportTextName(reader);
							nextElement(reader);
							setReportText(texts, reportTextSubName, getReportTextValue(reader));
						} else if (name.trim().equals("rawDataSetting")) {
							// Raw-data settings are buffered by key and copied to the report as
							// options at the closing tag.
							nextElement(reader);
							String keyName = getRawDataName(reader);
							nextElement(reader);
							options.put(keyName, getRawDataValue(reader));
						} else if (name.trim().equals("reportQuestionLabel")) {
							// Question labels are stored by question id in the cache map and
							// become cached report entries at the closing tag.
							readQuestionLabel(survey, cache, reader);
						} else if (name.trim().equals("reportElement")) {
							// readReportElement consumes everything up to its closing tag, so the
							// element's own attribute and question tags do not reach this loop.
							ReportElement el = readReportElement(survey, reader);
							if (el != null) {
								elements.add(el);
							}
						} else if (name.trim().equals("reportFilter")) {
							// The report is passed along so that errors in question conditions can
							// name the report.
							ReportFilter rf = readReportFilter(survey, report, reader);
							if (rf != null) {
								filters.add(rf);
							}
						}
					}
					break;
				// Only the closing report tag ends the loop; closing tags of simple children such
				// as reportName fall through the switch and are ignored.
				case XMLStreamReader.END_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals("report")) {
							// Elements and filters are added in document order, which keeps their
							// order in the imported file.
							if (elements != null) {
								for (int i = 0; i < elements.size(); i++) {
									report.addElement((ReportElement) elements.get(i));
								}
							}
							if (filters != null) {
								for (int i = 0; i < filters.size(); i++) {
									report.appendFilter((ReportFilter) filters.get(i));
								}
							}
							report.setStyleSheet(texts);
							// The raw map types are cast to typed key sets; keys are expected to
							// be String here and Long in the cache map.
							for (String key : (Set<String>) options.keySet()) {
								report.setOption(key, options.get(key));
							}
							for (Long entryKey : (Set<Long>) cache.keySet()) {
								// Unboxes the Long key so that the long-keyed map and
								// putCachedEntry are addressed with a primitive.
								long key = entryKey;
								report.putCachedEntry(key, (ReportAttributes) cache.get(key));
							}
							// The report must be created first: the poll-report link below reads
							// getReportId, which is only meaningful after persisting.
							ReportManager.createReport(user, report);
							if (pollReport != null && pollReport.equals("true")) {
								survey.setPollReportId(report.getReportId());
								// The survey is updated only when the report was marked as a poll
								// report, so ordinary imports leave the survey unchanged.
								SurveyManager2.updateSurvey(user, survey);
							}
							// Validation, the log line and the cache clear run after persisting,
							// so an exception from them leaves the report already stored.
							report.validate();

							log.info("Create report " + report.getName());
							ReportManager.clearCache(user, report);
							return;
						}
					}
				}
			}
		} catch (XMLStreamException ex) {
			throw new BusinessException("XMLStreamException occured:\n" + ex.getMessage());
		}
		// Reached when the stream runs out before a closing report tag.
		throw new BusinessException("A </report> end tag was missing");

	}

	/**
	 * Maps one reportText name onto the matching ReportTexts setter, using an if/else chain in
	 * which the first matching name wins. Unknown names are ignored, so unexpected text keys never
	 * cause an error.
	 */
	private static void setReportText(final ReportTexts texts, String parentName, String value) {

		if (parentName.equals("reportDate")) {
			texts.setReportDate(value);
		} else if (parentName.equals("startDate")) {
			texts.setStartDate(value);
		} else if (parentName.equals("stopDate")) {
			texts.setStopDate(value);
		} else if (parentName.equals("storedRespondents")) {
			texts.setStoredRespondents(value);
		} else if (parentName.equals("completedRespondents")) {
			texts.setCompletedRespondents(value);
		} else if (parentName.equals("inviteeCount")) {
			texts.setInviteeCount(value);
		} else if (parentName.equals("inviteeCountResponded")) {
			texts.setInviteeCountResponded(value);
		} else if (parentName.equals("responseRate")) {
			texts.setResponseRate(value);
		} else if (parentName.equals("conclusionTitle")) {
			texts.setConclusionTitle(value);
		} else if (parentName.equals("executiveSummaryTitle")) {
			texts.setExecutiveSummaryTitle(value);
		} else if (parentName.equals("reportInfo")) {
			texts.setReportInfo(value);
		} else if (parentName.equals("reportSummary")) {
			texts.setReportSummary(value);
		} else if (parentName.equals("show")) {
			texts.setShow(value);
		} else if (parentName.equals("hide")) {
			texts.setHide(value);
		} else if (parentName.equals("introductionTitle")) {
			texts.setIntroductionTitle(value);
		} else if (parentName.equals("methodOfResearchTitle")) {
			texts.setMethodOfResearchTitle(value);
		} else if (parentName.equals("preliminaryResearchReviewTitle")) {
			texts.setPreliminaryResearchReviewTitle(value);
		} else if (parentName.equals("surveyResearchFindingsTitle")) {
			texts.setSurveyResearchFindingsTitle(value);
		} else if (parentName.equals("frequencyTable")) {
			texts.setFrequencyTable(value);
		} else if (parentName.equals("ratingItems")) {
			texts.setRatingItems(value);
		} else if (parentName.equals("numericItems")) {
			texts.setNumericItems(value);
		} else if (parentName.equals("dropdownItems")) {
			texts.setDropdownItems(value);
		} else if (parentName.equals("multipleItems")) {
			texts.setMultipleItems(value);
		} else if (parentName.equals("checkboxItems")) {
			texts.setCheckboxItems(value);
		} else if (parentName.equals("checkboxChecked")) {
			texts.setCheckboxChecked(value);
		} else if (parentName.equals("checkboxNotChecked")) {
			texts.setCheckboxNotChecked(value);
		} else if (parentName.equals("weight")) {
			texts.setWeight(value);
		} else if (parentName.equals("code")) {
			texts.setCode(value);
		} else if (parentName.equals("absoluteFrequency")) {
			texts.setAbsoluteFrequency(value);
		} else if (parentName.equals("cumulativeAbsoluteFrequency")) {
			texts.setCumulativeAbsoluteFrequency(value);
		} else if (parentName.equals("relativeFrequency")) {
			texts.setRelativeFrequency(value);
		} else if (parentName.equals("cumulativeRelativeFrequency")) {
			texts.setCumulativeRelativeFrequency(value);
		} else if (parentName.equals("adjustedFrequency")) {
			texts.setAdjustedFrequency(value);
		} else if (parentName.equals("cumulativeAdjustedFrequency")) {
			texts.setCumulativeAdjustedFrequency(value);
		} else if (parentName.equals("notAnswered")) {
			texts.setNotAnswered(value);
		} else if (parentName.equals("totalAnswered")) {
			texts.setTotalAnswered(value);
		} else if (parentName.equals("sum")) {
			texts.setSum(value);
		} else if (parentName.equals("intervalUnder")) {
			texts.setIntervalUnder(value);
		} else if (parentName.equals("intervalOver")) {
			texts.setIntervalOver(value);
		} else if (parentName.equals("intervalBetween")) {
			texts.setIntervalBetween(value);
		} else if (parentName.equals("intervalInclusive")) {
			texts.setIntervalInclusive(value);
		} else if (parentName.equals("intervalExclusive")) {
			texts.setIntervalExclusive(value);
		} else if (parentName.equals("average")) {
			texts.setAverage(value);
		} else if (parentName.equals("median")) {
			texts.setMedian(value);
		} else if (parentName.equals("minimum")) {
			texts.setMinimum(value);
		} else if (parentName.equals("maximum")) {
			texts.setMaximum(value);
		} else if (parentName.equals("variance")) {
			texts.setVariance(value);
		} else if (parentName.equals("stdDeviation")) {
			texts.setStdDeviation(value);
		} else if (parentName.equals("textListTitle")) {
			texts.setTextListTitle(value);
		} else if (parentName.equals("textListTitleLastChoice")) {
			texts.setTextListTitleLastChoice(value);
		} else if (parentName.equals("drilldownInfo")) {
			texts.setDrilldownInfo(value);
		} else if (parentName.equals("tableOfContents")) {
			texts.setTableOfContents(value);
		} else if (parentName.equals("introduction")) {
			texts.setIntroduction(value);
		} else if (parentName.equals("questionTitle")) {
			texts.setQuestionTitle(value);
		} else if (parentName.equals("numericCellElementTitle")) {
			texts.setNumericCellElementTitle(value);
		} else if (parentName.equals("dropdownCellElementTitle")) {
			texts.setDropdownCellElementTitle(value);
		} else if (parentName.equals("checkboxCellElementTitle")) {
			texts.setCheckboxCellElementTitle(value);
		} else if (parentName.equals("textInputCellElementTitle")) {
			texts.setTextInputCellElementTitle(value);
		} else if (parentName.equals("inTextElementTitle")) {
			texts.setInTextElementTitle(value);
		} else if (parentName.equals("row")) {
			texts.setRow(value);
		} else if (parentName.equals("column")) {
			texts.setColumn(value);
		} else if (parentName.equals("noDataToReport")) {
			texts.setNoDataToReport(value);
		} else if (parentName.equals("executiveSummary")) {
			texts.setExecutiveSummary(value);
		} else if (parentName.equals("conclusion")) {
			texts.setConclusion(value);
		} else if (parentName.equals("introduction")) {
			texts.setIntroduction(value);
		} else if (parentName.equals("methodOfResearch")) {
			texts.setMethodOfResearch(value);
		} else if (parentName.equals("surveyResearchFindings")) {
			texts.setSurveyResearchFindings(value);
		} else if (parentName.equals("conclusion")) {
			texts.setMethodOfResearch(value);
		} else if (parentName.equals("preliminaryResearchReview")) {
			texts.setPreliminaryResearchReview(value);
		} else if (parentName.equals("numberSequence")) {
			texts.setNumberSequence(value);
		} else if (parentName.equals("relativeFrequencyColumn")) {
			texts.setNumberSequence(value);
		} else if (parentName.equals("relativeFrequencyRow")) {
			texts.setNumberSequence(value);
		}
	}

	/**
	 * Reads one reportElement block into a new ReportElement and returns it at the matching
	 * closing tag. Question numbers, plugin types and three attribute maps are collected locally
	 * and set on the element only at the end.
	 */
	private static ReportElement readReportElement(SurveyProxy survey, XMLStreamReader reader) throws BusinessException {
		ReportElement reportElement = new ReportElement();
		// Numbers in this list are one-based question positions, not question ids.
		StringList plugins = new StringList();
		IntegerList questions = new IntegerList();
		CloneableStringMap elementAtts = new CloneableStringMap();
		CloneableStringMap barAtts = new CloneableStringMap();
		CloneableStringMap pieAtts = new CloneableStringMap();
		try {
			while (reader.hasNext()) {
				int eventType = reader.next();
				switch (eventType) {
				case XMLStreamReader.START_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals("reportElementName")) {
							reportElement.setName(getElementText(reader));
						} else if (name.trim().equals("attribute")) {
							nextElement(reader);
							String attributeName = getAttributeName(reader);
							nextElement(reader);
							String attributeValue = getAttributeValue(reader);

							try {
								if (attributeName.equals("heading")) {
									reportElement.setHeading(attributeValue);
								} else if (attributeName.equals("description")) {
									reportElement.setDescription(attributeValue);
								} else if (attributeName.equals("numericPrecision")) {
									// numericPrecision must parse as an int; otherwise the
									// attribute name is reported in a BusinessException.
									reportElement.setNumericPrecision(Integer.parseInt(attributeValue));
								} else if (attributeName.equals("showSectionText")) {
									reportElement.setShowSectionTexts("true".equals(attributeValue));
								} else if (attributeName.equals("allQuestions")) {
									// When allQuestions is "true", every question position is
									// added up front; with a survey of 3 questions the list
									// becomes 1, 2, 3.
									boolean allQuestions = "true".equals(attributeValue);
									reportElement.setAllQuestions(allQuestions);
									if (allQuestions) {
										// Questions named later by reportElementQuestion tags are
										// appended after these positions in the same list.
										for (int i = 0; i < survey.getQuestionCount(); i++) {
											questions.add(new Integer(i + 1));
										}
									}
								} else if (attributeName.equals("reportTypes")) {
									reportElement.setReportTypes(attributeValue);
								}
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid attributeValue:" + attributeName + "\r\n");
							}
						} else if (name.trim().equals("pluginReportType")) {
							// Plugin report types are collected in document order as plain text.
							plugins.add(getElementText(reader));
						} else if (name.trim().equals("reportElementQuestion")) {
							try {
								// The element text must be an int; otherwise the error reports the
								// current line from the reader's location.
								int question = getElementInt(reader);
								questions.add(new Integer(question));
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid reportElementQuestion (line " + reader.getLocation().getLineNumber() + ")");
							}
						} else if (name.trim().equals("elementAttributes")) {
							// Each attribute group is read by readAttributes into its own map and
							// stops at the given closing tag, so the three groups stay separate.
							readAttributes(elementAtts, "elementAttributes", reader);
						} else if (name.trim().equals("barchartAttributes")) {
							readAttributes(barAtts, "barchartAttributes", reader);
						} else if (name.trim().equals("piechartAttributes")) {
							readAttributes(pieAtts, "piechartAttributes", reader);
						}
					}
					break;
				case XMLStreamReader.END_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals("reportElement")) {
							// Plugin types are set only when at least one was read. The question
							// list and all three maps are always set, even when empty.
							if (plugins.size() > 0) {
								reportElement.setPluginReportTypes(plugins);
							}
							reportElement.setQuestionNumbers(questions);
							reportElement.setElementAttributes(elementAtts);
							reportElement.setBarchartAttributes(barAtts);
							reportElement.setPiechartAttributes(pieAtts);
							return reportElement;
						}
					}
				}
			}
		} catch (XMLStreamException ex) {
			throw new BusinessException("XMLStreamException occured:\n" + ex.getMessage());
		}
		throw new BusinessException("A </reportElement> end tag was missing");
	}

	/**
	 * Reads attribute name/value pairs into the map until the closing tag named by endTagName. Any
	 * other start tags inside the block are skipped. Callers pass the name of the tag they just
	 * opened so that the right end tag ends the loop.
	 */
	private static void readAttributes(CloneableStringMap atts, String endTagName, XMLStreamReader reader) throws BusinessException {
		try {
			while (reader.hasNext()) {
				int eventType = reader.next();
				switch (eventType) {
				case XMLStreamReader.START_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals("attribute")) {
							nextElement(reader);
							String attributeName = getAttributeName(reader);
							nextElement(reader);
							// Pairs are taken in name-then-value order, as in the report-level
							// attribute block.
							atts.put(attributeName, getAttributeValue(reader));
						}
					}
					break;

				case XMLStreamReader.END_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals(endTagName)) {
							return;
						}
					}
				}
			}
		} catch (XMLStreamException ex) {
			throw new BusinessException("XMLStreamException occured:\n" + ex.getMessage());
		}
		throw new BusinessException("A </" + endTagName + "> end tag was missing");
	}

	/**
	 * Reads one reportFilter block into a ReportFilter with its name, type, date range and
	 * question conditions, and returns it at the closing tag.
	 */
	private static ReportFilter readReportFilter(SurveyProxy survey, Report report, XMLStreamReader reader) throws BusinessException {
		ReportFilter fe = new ReportFilter();
		try {
			while (reader.hasNext()) {
				int eventType = reader.next();
				switch (eventType) {
				case XMLStreamReader.START_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals("reportFilterName")) {
							fe.setFilterName(getElementText(reader));
						} else if (name.trim().equals("reportFilterType")) {
							try {
								// The filter type must be an integer; a bad value raises a
								// BusinessException with the current line number.
								fe.setFilterType(getElementInt(reader));
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid reportFilterType (line " + reader.getLocation().getLineNumber() + ")");
							}
						} else if (name.trim().equals("attribute")) {
							nextElement(reader);
							String attributeName = getAttributeName(reader);
							nextElement(reader);
							String attributeValue = getAttributeValue(reader);

							try {
								// Both dates are parsed as long values; any other attribute name
								// inside a filter is ignored.
								if (attributeName.equals("startDate")) {
									fe.setStartDate(Long.parseLong(attributeValue));
								} else if (attributeName.equals("stopDate")) {
									fe.setStopDate(Long.parseLong(attributeValue));
								}
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid attributeValue:" + attributeName + "\r\n");
							}
						} else if (name.trim().equals("questionCondition")) {
							// readQuestionCondition either returns a condition or throws, so a
							// condition is added for every questionCondition tag.
							QuestionCondition qc = readQuestionCondition(survey, report, reader);
							fe.addQuestion(qc);
						}
					}
					break;
				case XMLStreamReader.END_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals("reportFilter")) {
							return fe;
						}
					}
				}
			}
		} catch (XMLStreamException ex) {
			throw new BusinessException("XMLStreamException occured:\n" + ex.getMessage());
		}
		throw new BusinessException("A </reportFilter> end tag was missing");
	}

	/**
	 * Reads one questionCondition block. The survey is used to turn a question position into a
	 * question id and to give the question count; the report is used only for its name in error
	 * messages.
	 */
	private static QuestionCondition readQuestionCondition(SurveyProxy survey, Report report, XMLStreamReader reader) throws BusinessException {
		try {
			QuestionCondition qc = new QuestionCondition();
			while (reader.hasNext()) {
				int eventType = reader.next();
				switch (eventType) {
				case XMLStreamReader.START_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals("conditionName")) {
							qc.setConditionName(getElementText(reader));
						} else if (name.trim().equals("conditionType")) {
							try {
								qc.setConditionType(getElementInt(reader));
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid conditionType (line " + reader.getLocation().getLineNumber() + ")");
							}
						} else if (name.trim().equals("conditionQuestion")) {
							try {
								int questionNo = getElementInt(reader);
								// Positions are one-based and must fall within 1..questionCount;
								// with 10 questions, 0 and 11 are rejected while 1 and 10 are
								// accepted.
								if (questionNo > 0 && questionNo <= survey.getQuestionCount()) {
									qc.setQuestionId(survey.getQuestionAt(questionNo).getQuestionId());
								} else {
									// This BusinessException is not caught by the
									// NumberFormatException handler below, so it reaches the
									// caller with its own message.
									throw new BusinessException("Invalid questionNo " + questionNo + " in questionCondition for report " + report.getName() + ".\r\n");
								}
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid conditionQuestion (line " + reader.getLocation().getLineNumber() + ")");
							}
						} else if (name.trim().equals("conditionFilterArray")) {
							// The filter array text is passed together with the survey's question
							// count to setFilterArrayUnsupported.
							qc.setFilterArrayUnsupported(getElementText(reader), survey.getQuestionCount());
						} else if (name.trim().equals("conditionOption")) {
							// Each conditionOption block is read by readConditionOption and added
							// to the condition in document order.
							QuestionConditionOption qco = readConditionOption(reader);
							if (qco != null) {
								qc.addOption(qco);
							}
						}
					}
					break;
				case XMLStreamReader.END_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals("questionCondition")) {
							return qc;
						}
					}
				}
			}
		} catch (XMLStreamException ex) {
			throw new BusinessException("XMLStreamException occured:\n" + ex.getMessage());
		}
		throw new BusinessException("A </questionCondition> end tag was missing");
	}

	/**
	 * Reads one conditionOption block into a QuestionConditionOption. Each numeric child is parsed
	 * as double, long or int as its setter needs, and a parse failure is reported with the tag
	 * name and current line. Unknown children are ignored.
	 */
	private static QuestionConditionOption readConditionOption(XMLStreamReader reader) throws BusinessException {
		try {
			QuestionConditionOption qco = new QuestionConditionOption();
			while (reader.hasNext()) {
				int eventType = reader.next();
				switch (eventType) {
				case XMLStreamReader.START_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals("optionDoubleValue1")) {
							try {
								qco.setDoubleValue1(getElementDouble(reader));
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid optionDoubleValue1 (line " + reader.getLocation().getLineNumber() + ")");
							}
						} else if (name.trim().equals("optionDoubleValue2")) {
							try {
								qco.setDoubleValue2(getElementDouble(reader));
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid optionDoubleValue2 (line " + reader.getLocation().getLineNumber() + ")");
							}
						} else if (name.trim().equals("optionLongValue1")) {
							try {
								qco.setLongValue1(getElementLong(reader));
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid optionLongValue1 (line " + reader.getLocation().getLineNumber() + ")");
							}
						} else if (name.trim().equals("optionLongValue2")) {
							try {
								qco.setLongValue2(getElementLong(reader));
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid optionLongValue2 (line " + reader.getLocation().getLineNumber() + ")");
							}
						} else if (name.trim().equals("optionPosition1")) {
							try {
								qco.setPosition1(getElementInt(reader));
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid optionPosition1 (line " + reader.getLocation().getLineNumber() + ")");
							}
						} else if (name.trim().equals("optionPosition2")) {
							try {
								qco.setPosition2(getElementInt(reader));
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid optionPosition2 (line " + reader.getLocation().getLineNumber() + ")");
							}
						} else if (name.trim().equals("optionTagFieldPosition")) {
							try {
								qco.setTagFieldPosition(getElementInt(reader));
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid optionTagFieldPosition (line " + reader.getLocation().getLineNumber() + ")");
							}
						} else if (name.trim().equals("optionTextValue")) {
							qco.setTextValue(getElementText(reader));
						}
					}
					break;
				case XMLStreamReader.END_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals("conditionOption")) {
							return qco;
						}
					}
				}
			}
		} catch (XMLStreamException ex) {
			throw new BusinessException("XMLStreamException occured:\n" + ex.getMessage());
		}
		throw new BusinessException("A </questionConditionOption> end tag was missing");
	}

	/**
	 * Reads one reportQuestionLabel block into a ReportAttributes entry and stores it in the cache
	 * under the question's id. The mappingId position is resolved through the survey before the
	 * entry is stored. Nested label and interval blocks write into the same entry.
	 */
	private static void readQuestionLabel(SurveyProxy survey, LongKeyMap cache, XMLStreamReader reader) throws BusinessException {
		try {
			ReportAttributes cacheEntry = new ReportAttributes();
			// Zero marks that no mappingId has been read yet; the closing tag rejects the block in
			// that case.
			long questionId = 0;
			while (reader.hasNext()) {
				int eventType = reader.next();
				switch (eventType) {
				case XMLStreamReader.START_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						// These name checks are separate if statements, not an else chain, but
						// each tag name can match only one of them.
						if (name.trim().equals("label")) {
							cacheEntry.setTitle(getElementText(reader));
						}
						if (name.trim().equals("mappingId")) {
							try {
								// mappingId is read as a question position and turned into that
								// question's id through the survey.
								questionId = survey.getQuestionAt(getElementInt(reader)).getQuestionId();
							} catch (NumberFormatException nfex) {
								throw new BusinessException("Invalid mappingId (line " + reader.getLocation().getLineNumber() + ")");
							}
						}
						if (name.trim().equals("interval")) {
							// An interval holds a label child followed by an integer child; they
							// are combined into a TypedList with the integer first.
							nextElement(reader);
							String label = getElementText(reader);
							nextElement(reader);
							int key = getElementInt(reader);
							cacheEntry.setData(new TypedList(key, label));
						}
						// element types: 2 = in-text, 3 = matrix cell, 4 = matrix group
						if (name.trim().equals("intextLabel")) {
							readLabelElement(survey, cacheEntry, questionId, 2, "intextLabel", reader);
						}
						if (name.trim().equals("intextInterval")) {
							readIntervalElement(survey, cacheEntry, questionId, 2, "intextInterval", reader);
						}
						if (name.trim().equals("matrixCellLabel")) {
							readLabelElement(survey, cacheEntry, questionId, 3, "matrixCellLabel", reader);
						}
						if (name.trim().equals("matrixCellInterval")) {
							readIntervalElement(survey, cacheEntry, questionId, 3, "matrixCellInterval", reader);
						}
						if (name.trim().equals("matrixGroupLabel")) {
							readLabelElement(survey, cacheEntry, questionId, 4, "matrixGroupLabel", reader);
						}
					}
					break;
				case XMLStreamReader.END_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals("reportQuestionLabel")) {
							// A block without a resolved mappingId is rejected instead of being
							// stored under id 0.
							if (questionId == 0) {
								throw new BusinessException("Question for <mappingId> was not found");
							}
							cache.put(questionId, cacheEntry);
							return;
						}
					}
				}
			}
		} catch (XMLStreamException ex) {
			throw new BusinessException("XMLStreamException occured:\n" + ex.getMessage());
		}
		throw new BusinessException("A </reportQuestionLabel> end tag was missing");
	}

	/**
	 * Reads label entries for one sub-element kind and stores each label under the most recent
	 * mappingId. The elementType decides whether the label goes to the element, bar chart or pie
	 * chart attribute map of the cache entry. The method returns at the closing tag given by
	 * endTagName.
	 */
	private static void readLabelElement(SurveyProxy survey, ReportAttributes cacheEntry, long questionId, int elementType, String endTagName, XMLStreamReader reader) throws BusinessException {
		try {
			String label = null;
			String key = null;
			while (reader.hasNext()) {
				int eventType = reader.next();
				switch (eventType) {
				case XMLStreamReader.START_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals("mappingId")) {
							// The key is never reset, so one mappingId can be followed by several
							// labels that all use it.
							key = getElementText(reader);
						}
						if (name.trim().equals("label")) {
							// A label that comes before any non-empty mappingId stops the import
							// with a BusinessException.
							if (Utilities.isNullOrEmpty(key)) {
								throw new BusinessException("<mappingId> tag was missing");
							}
							label = getElementText(reader);
							// Only types 2, 3 and 4 store anything; any other value reads the
							// label and discards it.
							switch (elementType) {
							case 2:
								cacheEntry.setElementAttribute(key, label);
								break;
							case 3:
								cacheEntry.setBarchartAttribute(key, label);
								break;
							case 4:
								cacheEntry.setPiechartAttribute(key, label);
								break;
							}
						}
					}
					break;
				case XMLStreamReader.END_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals(endTagName)) {
							return;
						}
					}
				}
			}
		} catch (XMLStreamException ex) {
			throw new BusinessException("XMLStreamException occured:\n" + ex.getMessage());
		}
		throw new BusinessException("A </" + endTagName + "> end tag was missing");
	}

	/**
	 * Like readLabelElement, but each interval child is turned into a TypedList of its integer
	 * value and label and stored as chart data under the current mappingId. The method returns at
	 * the closing tag given by endTagName.
	 */
	private static void readIntervalElement(SurveyProxy survey, ReportAttributes cacheEntry, long questionId, int elementType, String endTagName, XMLStreamReader reader) throws BusinessException {
		try {
			String key = null;
			TypedList data = null;
			while (reader.hasNext()) {
				int eventType = reader.next();
				switch (eventType) {
				case XMLStreamReader.START_ELEMENT:
					if (reader.hasName()) {
						String name = reader.getLocalName().trim();
						if (name.trim().equals("mappingId")) {
							key = getElementText(reader);
						}
						if (name.trim().equals("interval")) {
							// An interval needs a preceding non-empty mappingId; the key then
							// carries over to later intervals in the same block.
							if (Utilities.isNullOrEmpty(key)) {
								throw new BusinessException("<mappingId> tag was missing");
							}
							nextElement(reader);
							String label = getElementText(reader);
							nextElement(reader);
							int value = getElementInt(reader);
							data = new TypedList(value, label);
							// Type 2 fills the bar chart data and type 3 the pie chart data; any
							// other type builds the list and stores nothing.
							switch (elementType) {
							case 2:
								cacheEntry.setBarchartData(key, data);
								break;
							case 3:
								cacheEntry.setPiechartData(key, data);
								break;
							}
						}
					}
					break;
				case XMLStreamReader.END_ELEMENT:
					if (reader.hasName()) {
						String xml = reader.getLocalName().trim();
						if (xml.trim().equals(endTagName)) {
							return;
						}
					}
				}
			}
		} catch (XMLStreamException ex) {
			throw new BusinessException("XMLStreamException occured:\n" + ex.getMessage());
		}
		throw new BusinessException("A </" + endTagName + "> end tag was missing");
	}

}
