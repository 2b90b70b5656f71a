/*
 * Reads a report definition from a StAX XML stream, builds a ReportContext from it, then publishes
 * and activates the report. importReport runs a pull loop over the stream; for each recognised
 * start tag it either stores element text on the context or hands the same reader to a nested
 * routine (readElement, readNode and from there readFilter and readCriteria, readLanguage and from
 * there readEntries and readSections, readAttributes). Each nested routine consumes events up to
 * its own closing tag and returns, so the caller resumes at the right depth. Report elements,
 * filter nodes, attributes and per-question data are buffered locally and moved into the context
 * only when the closing root tag arrives. Stream errors, unparsable numbers and a stream that ends
 * early all surface as SurveyException.
 */
package app.report;

import app.errors.DataAccessException;
import app.image.encoder.StringTable;
import app.model.FrequencyTable;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.CriteriaValue;
import com.bridalix.survey.business.FilterCondition;
import com.bridalix.survey.business.OptionCatalog;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.report.ReportContext;
import com.bridalix.survey.business.report.ReportData;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.business.report.ReportMessages;
import com.bridalix.survey.business.report.ReportNode;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.AttributeMap;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Holds only static import routines and a logger. The read and skip helpers called throughout
 * (readText, readKey, readValue, readInt, readLong, readDouble, skipToValue and the section and
 * item variants) are not declared in this class, so they come from ListRecordWriter or its
 * ancestors.
 */
public class ReportImporter extends ListRecordWriter {

  /** <code>Logger</code> object for this class. */
  private static final Logger logger = Logger.getLogger(StringTable.get(2845));

  /**
   * Consumes the stream up to the closing root tag and returns only from there. If the stream runs
   * out before that tag, the method falls through to the final throw. Start tags it does not
   * recognise, and their text, are passed over without error. Because every branch compares
   * trimmed local names, surrounding whitespace in a tag name does not stop a match.
   */
  protected static void importReport(User user, Survey survey,
      XMLStreamReader reader) throws SurveyException, AccessDeniedException,
      DataAccessException {

    // Create translation resources for translated fields
    ReportMessages pool = new ReportMessages(new Locale(user.getUserInfo()
        .getLanguage()));

    // Buffers for item pairs, per-question data keyed by question id, parsed elements and parsed
    // filter nodes. Nothing is added to the context until the closing root tag, so a stream that
    // fails partway publishes nothing.
    AttributeMap attributes = new AttributeMap();
    LongKeyMap dataMap = new LongKeyMap();
    List elements = new ArrayList();
    List nodes = new ArrayList();

    try {

      // The context is seeded from the survey id, the user id and the current time before any XML
      // is read. None of the key branches below write these three properties.
      ReportContext rc = new ReportContext();
      rc.setNextId(survey.getSurveyId());
      rc.setAllQuestionsId(user.getUserId());
      rc.setConfigId(Clock.now());

      // Stays null unless its tag appears. Linking the survey to the report only happens when this
      // text equals the same constant that the boolean keys below treat as true.
      String publishOption = null;

      // next() runs before the event type is read, so the event the reader is on when this method
      // is called is never examined.
      while (reader.hasNext()) {

        reader.next();

        switch (reader.getEventType()) {

          case XMLStreamConstants.START_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(StringTable.get(279247))) {
                // readText leaves the reader past this element's text, so the loop continues with
                // the following sibling or child.
                String stack = readText(reader);
                rc.setStackTrace(stack);
              } else if (name.trim().equals(StringTable.get(279247))) {
                String stack = readText(reader);
                rc.setStackTrace(stack);
              } else if (name.trim().equals(StringTable.get(279258))) {
                // If the tag occurs more than once, the last value read is the one that counts.
                publishOption = readText(reader);
              } else if (name.trim().equals(StringTable.get(278914))) {
                // Key/value pairs are read as skip, key, skip, value. This order has to hold
                // because each skipToValue moves the reader onto the next part of the pair.
                skipToValue(reader);
                String key = readKey(reader);
                skipToValue(reader);
                String value = readValue(reader);
                try {
                  if (key.equals(StringTable.get(81823))) {
                    rc.setElementId(value);
                  } else if (key.equals(StringTable.get(157937))) {
                    rc.setAllQuestionsText(value);
                  } else if (key.equals(StringTable.get(279269))) {
                    // Boolean keys are true only when the value equals the shared constant
                    // exactly. Any other text, including a null value, yields false.
                    rc.setReportType(StringTable.get(73150).equals(value));
                  } else if (key.equals(StringTable.get(279287))) {
                    rc.setEnabled(StringTable.get(73150).equals(value));
                  } else if (key.equals(StringTable.get(279295))) {
                    rc.setDecimal(StringTable.get(73150).equals(value));
                  } else if (key.equals(StringTable.get(279319))) {
                    // The value is parsed as an int and then widened to long, so text outside the
                    // int range fails here even though the setter accepts a long. For example,
                    // "3000000000" throws NumberFormatException, which the catch below turns into
                    // a SurveyException.
                    rc.setTotalRespondents((long) Integer.parseInt(value));
                  } else if (key.equals(StringTable.get(193706))) {
                    rc.setStateLabel(value);
                  } else if (key.equals(StringTable.get(193721))) {
                    rc.setFilterSet(OptionCatalog.getInstance().parse(value, 1));
                  } else if (key.equals(StringTable.get(193736))) {
                    rc.setIterating(StringTable.get(73150).equals(value));
                  }
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(278924) + key
                      + StringTable.get(278948));
                }
              } else if (name.trim().equals(StringTable.get(279340))) {
                String range = readText(reader);
                rc.setQuestionRange(range);
              } else if (name.trim().equals(StringTable.get(279353))) {
                String title = readText(reader);
                rc.setName(title);
              } else if (name.trim().equals(StringTable.get(279366))) {
                skipToValue(reader);
                String key = readSectionKey(reader);
                skipToValue(reader);
                String value = readSectionValue(reader);
                // Section pairs become translated labels on the pool. setReportOption ignores any
                // key it does not know.
                setReportOption(pool, key, value);
              } else if (name.trim().equals(StringTable.get(279377))) {
                skipToValue(reader);
                String key = readItemKey(reader);
                skipToValue(reader);
                String value = readItemValue(reader);
                // Item pairs are kept as raw strings and later copied into the context, one
                // property per key.
                attributes.put(key, value);
              } else if (name.trim().equals(StringTable.get(278056))) {
                // readLanguage stores at most one ReportData in dataMap, keyed by a question id,
                // each time it is called.
                readLanguage(survey, dataMap, reader);
              } else if (name.trim().equals(StringTable.get(279194))) {
                ReportElement e = readElement(survey, reader);
                if (e != null) {
                  elements.add(e);
                }
              } else if (name.trim().equals(StringTable.get(278951))) {
                ReportNode node = readNode(survey, rc, reader);
                if (node != null) {
                  nodes.add(node);
                }
              }
            }
            break;

          case XMLStreamConstants.END_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              // The closing root tag is the only successful exit. Buffered parts are applied here
              // in a fixed order: elements, filter nodes, the message pool, properties and
              // per-question data, then publishing.
              if (name.trim().equals(StringTable.get(78006))) {
                // Reports finished, fill it
                for (int i = 0; elements != null && i < elements.size(); i++) {
                  ReportElement element = (ReportElement) elements.get(i);
                  // Elements and filters are added in the order they appeared in the stream,
                  // because the buffers are lists filled in document order.
                  rc.addElement(element);
                }
                for (int i = 0; nodes != null && i < nodes.size(); i++) {
                  ReportNode node = (ReportNode) nodes.get(i);
                  rc.addFilter(node);
                }

                rc.setPool(pool);
                Set keys = attributes.keySet();
                for (Iterator it = keys.iterator(); it.hasNext();) {
                  String key = (String) it.next();
                  Object value = attributes.get(key);
                  rc.putProperty(key, value);
                }

                keys = dataMap.keySet();
                for (Iterator it = keys.iterator(); it.hasNext();) {
                  // The cast assumes the map's key set yields Long objects. The unboxed value is
                  // the question id that readLanguage stored the data under.
                  long key = ((Long) it.next()).longValue();
                  ReportData data = (ReportData) dataMap.get(key);
                  rc.putEntry(key, data);
                }

                // publishReport runs before getReportId is read below, and before validation, so
                // the id the survey is linked to is the one read after publishing.
                ReportManager.publishReport(user, rc);

                // Only when the publish option matches is the survey given this report's id and
                // saved through SurveyManager. Otherwise the survey is left untouched.
                if (publishOption != null
                    && publishOption.equals(StringTable.get(73150))) {
                  survey.setReportId(rc.getReportId());
                  SurveyManager.updateSurvey(user, survey);
                }

                // Validate
                rc.validate();

                logger
                    .info(StringTable.get(279392)
                          + rc.getStackTrace());

                // Activation is the last step and runs only after validation succeeds.
                ReportManager.activateReport(user, rc);

                rc = null;

                return;
              }
            }
            break;
        }
      }
    } catch (XMLStreamException e) {
      // Stream errors are rewrapped with the parser's message appended to a fixed prefix. Every
      // reader in this class uses the same prefix.
      throw new SurveyException(StringTable.get(274595)
          + e.getMessage());
    }

    // Reached only when the stream ends without the closing root tag.
    throw new SurveyException(StringTable.get(279407));
  }

  /**
   * Maps one section key to one setter on the message pool. In this else-if chain only the first
   * branch whose key matches runs, and keys that match none are dropped without error. The value
   * is passed through as read, with no trimming or null check.
   */
  private static void setReportOption(ReportMessages pool, String key,
      String value) {

    // Two of the key constants in this chain, the second and the third, are also the keys readNode
    // uses for a node's start and end ids.
    if (key.equals(StringTable.get(208520))) {
      pool.setHeader(value);
    } else if (key.equals(StringTable.get(208531))) {
      pool.setSubtitle(value);
    } else if (key.equals(StringTable.get(208541))) {
      pool.setCaption(value);
    } else if (key.equals(StringTable.get(208550))) {
      pool.setDateLabel(value);
    } else if (key.equals(StringTable.get(208568))) {
      pool.setAuthorLabel(value);
    } else if (key.equals(StringTable.get(208589))) {
      pool.setTitleLabel(value);
    } else if (key.equals(StringTable.get(208602))) {
      pool.setTypeLabel(value);
    } else if (key.equals(StringTable.get(208624))) {
      pool.setScopeLabel(value);
    } else if (key.equals(StringTable.get(208637))) {
      pool.setPeriodLabel(value);
    } else if (key.equals(StringTable.get(208653))) {
      pool.setRowLabel(value);
    } else if (key.equals(StringTable.get(209566))) {
      pool.setNotes(value);
    } else if (key.equals(StringTable.get(209577))) {
      pool.setFooter(value);
    } else if (key.equals(StringTable.get(208675))) {
      pool.setTotalLabel(value);
    } else if (key.equals(StringTable.get(208693))) {
      pool.setAverageLabel(value);
    } else if (key.equals(StringTable.get(208715))) {
      pool.setMaxLabel(value);
    } else if (key.equals(StringTable.get(208746))) {
      pool.setPercentLabel(value);
    } else if (key.equals(StringTable.get(208774))) {
      pool.setErrorText(value);
    } else if (key.equals(StringTable.get(208789))) {
      pool.setWarningText(value);
    } else if (key.equals(StringTable.get(208801))) {
      pool.setInfoText(value);
    } else if (key.equals(StringTable.get(208814))) {
      pool.setSuccessText(value);
    } else if (key.equals(StringTable.get(208828))) {
      pool.setFailText(value);
    } else if (key.equals(StringTable.get(208842))) {
      pool.setEmptyText(value);
    } else if (key.equals(StringTable.get(208856))) {
      pool.setOkText(value);
    } else if (key.equals(StringTable.get(208872))) {
      pool.setCancelText(value);
    } else if (key.equals(StringTable.get(150533))) {
      pool.setYesText(value);
    } else if (key.equals(StringTable.get(208891))) {
      pool.setNoText(value);
    } else if (key.equals(StringTable.get(208896))) {
      pool.setCloseText(value);
    } else if (key.equals(StringTable.get(208914))) {
      pool.setSaveText(value);
    } else if (key.equals(StringTable.get(208942))) {
      pool.setLoadText(value);
    } else if (key.equals(StringTable.get(208960))) {
      pool.setDeleteText(value);
    } else if (key.equals(StringTable.get(208988))) {
      pool.setEditText(value);
    } else if (key.equals(StringTable.get(209006))) {
      pool.setAddText(value);
    } else if (key.equals(StringTable.get(209034))) {
      pool.setSearchText(value);
    } else if (key.equals(StringTable.get(209046))) {
      pool.setExportText(value);
    } else if (key.equals(StringTable.get(209060))) {
      pool.setPrintText(value);
    } else if (key.equals(StringTable.get(209064))) {
      pool.setRefreshText(value);
    } else if (key.equals(StringTable.get(209078))) {
      pool.setHelpText(value);
    } else if (key.equals(StringTable.get(209091))) {
      pool.setExitText(value);
    } else if (key.equals(StringTable.get(209107))) {
      pool.setFullMessage(value);
    } else if (key.equals(StringTable.get(209125))) {
      pool.setShortMessage(value);
    } else if (key.equals(StringTable.get(209143))) {
      pool.setStartText(value);
    } else if (key.equals(StringTable.get(209151))) {
      pool.setEndText(value);
    } else if (key.equals(StringTable.get(209158))) {
      pool.setNextText(value);
    } else if (key.equals(StringTable.get(209166))) {
      pool.setPrevText(value);
    } else if (key.equals(StringTable.get(209174))) {
      pool.setFirstText(value);
    } else if (key.equals(StringTable.get(209183))) {
      pool.setLastText(value);
    } else if (key.equals(StringTable.get(209196))) {
      pool.setMoreText(value);
    } else if (key.equals(StringTable.get(209210))) {
      pool.setDescription(value);
    } else if (key.equals(StringTable.get(209224))) {
      pool.setSummary(value);
    } else if (key.equals(StringTable.get(209240))) {
      pool.setColumnLabel(value);
    } else if (key.equals(StringTable.get(209253))) {
      pool.setChartLabel(value);
    } else if (key.equals(StringTable.get(209267))) {
      pool.setLegendLabel(value);
    } else if (key.equals(StringTable.get(209291))) {
      pool.setAxisLabel(value);
    } else if (key.equals(StringTable.get(209316))) {
      pool.setGridLabel(value);
    } else if (key.equals(StringTable.get(209341))) {
      pool.setBarLabel(value);
    } else if (key.equals(StringTable.get(209367))) {
      pool.setTableLabel(value);
    } else if (key.equals(StringTable.get(209386))) {
      pool.setPieLabel(value);
    } else if (key.equals(StringTable.get(209390))) {
      pool.setLineLabel(value);
    } else if (key.equals(StringTable.get(209397))) {
      pool.setNoteLabel(value);
    } else if (key.equals(StringTable.get(209412))) {
      // Setters from here to the end of the chain share the same pattern. Each key is compared
      // with equals, so a null key would throw a NullPointerException before any branch is chosen.
      pool.setRegionCode(value);
    } else if (key.equals(StringTable.get(209429))) {
      pool.setRegionLabel(value);
    } else if (key.equals(StringTable.get(209240))) {
      pool.setColumnLabel(value);
    } else if (key.equals(StringTable.get(209440))) {
      pool.setSumLabel(value);
    } else if (key.equals(StringTable.get(209457))) {
      pool.setCountLabel(value);
    } else if (key.equals(StringTable.get(209429))) {
      pool.setSumLabel(value);
    } else if (key.equals(StringTable.get(209480))) {
      pool.setMinLabel(value);
    } else if (key.equals(StringTable.get(209506))) {
      pool.setHintText(value);
    } else if (key.equals(StringTable.get(209521))) {
      pool.setHintText(value);
    } else if (key.equals(StringTable.get(209545))) {
      pool.setHintText(value);
    }
  }

  /**
   * Builds one ReportElement from the child tags up to the element's closing tag. That closing tag
   * uses the same constant importReport matches to call this method. Plugin report types, question
   * numbers and three attribute maps are gathered locally and set on the element only at that
   * closing tag. The method either returns the element or throws.
   */
  private static ReportElement readElement(Survey survey, XMLStreamReader reader)
      throws SurveyException {

    ReportElement element = new ReportElement();
    StringList list = new StringList();
    IntList intList = new IntList();
    AttributeMap elementAttributes = new AttributeMap();
    AttributeMap barchartAttributes = new AttributeMap();
    AttributeMap piechartAttributes = new AttributeMap();

    try {

      while (reader.hasNext()) {

        reader.next();

        switch (reader.getEventType()) {

          case XMLStreamConstants.START_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(StringTable.get(279002))) {
                String elementName = readText(reader);
                element.setName(elementName);
              } else if (name.trim().equals(StringTable.get(278914))) {
                skipToValue(reader);
                String key = readKey(reader);
                skipToValue(reader);
                String value = readValue(reader);
                try {
                  if (key.equals(StringTable.get(81823))) {
                    element.setHeading(value);
                  } else if (key.equals(StringTable.get(157937))) {
                    element.setDescription(value);
                  } else if (key.equals(StringTable.get(279020))) {
                    // Precision must parse as an int. Otherwise the catch below reports the key.
                    element.setNumericPrecision(Integer.parseInt(value));
                  } else if (key.equals(StringTable.get(279037))) {
                    // When this flag is true, the numbers 1 through the survey's question count
                    // are appended to the list. For a survey with 3 questions this adds 1, 2 and
                    // 3. Numbers from explicit question-number tags go into the same list, whether
                    // they appear before or after this flag.
                    boolean allQuestions = StringTable.get(73150).equals(value);
                    element.setAllQuestions(allQuestions);
                    if (allQuestions) {
                      for (int i = 0; i < survey.getQuestionCount(); i++) {
                        intList.add(new Integer(i + 1));
                      }
                    }
                  } else if (key.equals(StringTable.get(279050))) {
                    element.setReportTypes(value);
                  }
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(278924)
                      + key + StringTable.get(278948));
                }
              } else if (name.trim().equals(StringTable.get(279062))) {
                String reportName = readText(reader);
                // Each occurrence adds one report type name, and they are kept in document order.
                list.add(reportName);
              } else if (name.trim().equals(StringTable.get(279079))) {
                try {
                  // A non-numeric question number is reported with the current line number from
                  // the reader's location, followed by a fixed suffix.
                  int number = readInt(reader);
                  intList.add(new Integer(number));
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(279101)
                      + reader.getLocation().getLineNumber() + StringTable.get(1234));
                }
              } else if (name.trim().equals(StringTable.get(279138))) {
                // Each attribute block is passed its own tag name, so readAttributes knows where
                // to stop. This lets the three blocks share one reader loop.
                readAttributes(elementAttributes, StringTable.get(279138),
                    reader);
              } else if (name.trim().equals(StringTable.get(279156))) {
                readAttributes(barchartAttributes, StringTable.get(279156),
                    reader);
              } else if (name.trim().equals(StringTable.get(279175))) {
                readAttributes(piechartAttributes, StringTable.get(279175),
                    reader);
              }
            }
            break;

          case XMLStreamConstants.END_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(StringTable.get(279194))) {
                // Plugin types are set only if at least one was read. The question numbers and
                // attribute maps are always set, even when empty.
                if (list.size() > 0) {
                  element.setPluginReportTypes(list);
                }
                element.setQuestionNumbers(intList);
                element.setElementAttributes(elementAttributes);
                element.setBarchartAttributes(barchartAttributes);
                element.setPiechartAttributes(piechartAttributes);
                return element;
              }
            }
            break;
        }
      }
    } catch (XMLStreamException e) {
      throw new SurveyException(StringTable.get(274595)
          + e.getMessage());
    }

    throw new SurveyException(StringTable.get(279208));
  }

  /**
   * Collects key/value pairs into the given map until the end tag named by tag. Child tags other
   * than pairs are skipped. The trimmed end-tag name is compared with tag as given, so callers
   * pass the untrimmed constant and rely on it containing no surrounding whitespace. If the stream
   * ends first, the message names the tag that was never closed.
   */
  private static void readAttributes(AttributeMap attributes, String tag,
      XMLStreamReader reader) throws SurveyException {

    try {
      while (reader.hasNext()) {

        reader.next();

        switch (reader.getEventType()) {
          case XMLStreamConstants.START_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(StringTable.get(278914))) {
                skipToValue(reader);
                String key = readKey(reader);
                skipToValue(reader);
                String value = readValue(reader);
                attributes.put(key, value);
              }
            }
            break;

          case XMLStreamConstants.END_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(tag)) {
                return;
              }
            }
            break;
        }
      }
    } catch (XMLStreamException e) {
      throw new SurveyException(StringTable.get(274595)
          + e.getMessage());
    }

    throw new SurveyException(StringTable.get(277919)
        + tag + StringTable.get(277924));
  }

  /**
   * Builds one filter node from a label, a level, optional start and end ids, and any number of
   * child filter conditions. It returns at the node's closing tag, which is the tag importReport
   * matched, and otherwise throws.
   */
  private static ReportNode readNode(Survey survey, ReportContext rc,
      XMLStreamReader reader) throws SurveyException, DataAccessException {

    ReportNode node = new ReportNode();

    try {
      while (reader.hasNext()) {

        reader.next();

        switch (reader.getEventType()) {
          case XMLStreamConstants.START_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(StringTable.get(278848))) {
                String label = readText(reader);
                node.setLabel(label);
              } else if (name.trim().equals(StringTable.get(278865))) {
                try {
                  int level = readInt(reader);
                  // The level is stored as parsed, with no range check.
                  node.setLevel(level);
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(278882)
                      + reader.getLocation().getLineNumber() + StringTable.get(1234));
                }
              } else if (name.trim().equals(StringTable.get(278914))) {
                skipToValue(reader);
                String key = readKey(reader);
                skipToValue(reader);
                String value = readValue(reader);
                try {
                  if (key.equals(StringTable.get(208531))) {
                    // Start and end ids are parsed as longs, and a bad value is reported by key.
                    // Other keys in this block are read and discarded.
                    node.setStartId(Long.parseLong(value));
                  } else if (key.equals(StringTable.get(208541))) {
                    node.setEndId(Long.parseLong(value));
                  }
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(278924)
                      + key + StringTable.get(278948));
                }
              } else if (name.trim().equals(StringTable.get(278787))) {
                // Each filter is parsed fully before being attached, so children keep document
                // order.
                FilterCondition f = readFilter(survey, rc, reader);
                node.addChild(f);
              }
            }
            break;

          case XMLStreamConstants.END_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(StringTable.get(278951))) {
                return node;
              }
            }
            break;
        }
      }
    } catch (XMLStreamException e) {
      throw new SurveyException(StringTable.get(274595)
          + e.getMessage());
    }

    throw new SurveyException(StringTable.get(278964));
  }

  /**
   * Builds one FilterCondition from a label, an operator code, a question reference, a field and
   * optional criteria. It returns at the filter's closing tag, which is the tag readNode matched.
   */
  private static FilterCondition readFilter(Survey survey, ReportContext rc,
      XMLStreamReader reader) throws SurveyException, DataAccessException {

    try {

      FilterCondition filter = new FilterCondition();

      while (reader.hasNext()) {

        reader.next();

        switch (reader.getEventType()) {

          case XMLStreamConstants.START_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(StringTable.get(278600))) {
                String label = readText(reader);
                filter.setLabel(label);
              } else if (name.trim().equals(StringTable.get(278614))) {
                try {
                  int operator = readInt(reader);
                  // The operator is stored as a raw int, and its meaning is left to
                  // FilterCondition.
                  filter.setOperator(operator);
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(278628)
                      + reader.getLocation().getLineNumber() + StringTable.get(1234));
                }
              } else if (name.trim().equals(StringTable.get(278657))) {
                try {
                  int orderNum = readInt(reader);
                  // The question reference is a 1-based order number checked against the survey's
                  // question count. With 5 questions, 0 and 6 are rejected and 5 is passed
                  // unchanged to getQuestion. The rejection is a SurveyException, which passes
                  // through the NumberFormatException catch, and its message embeds the number and
                  // the context's stack trace text.
                  if (orderNum > 0 && orderNum <= survey.getQuestionCount()) {
                    filter.setQuestionId(survey.getQuestion(orderNum).getId());
                  } else {
                    throw new SurveyException(StringTable.get(278675)
                        + orderNum + StringTable.get(278695)
                        + rc.getStackTrace() + StringTable.get(278729));
                  }
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(278733)
                      + reader.getLocation().getLineNumber() + StringTable.get(1234));
                }
              } else if (name.trim().equals(StringTable.get(278766))) {
                String field = readText(reader);
                // The field is given the question count together with its text, so FilterCondition
                // can check the text against the survey's size.
                filter.setField(field, survey.getQuestionCount());
              } else if (name.trim().equals(StringTable.get(278535))) {
                // readCriteria returns its value or throws, so the criteria set here replaces any
                // set by an earlier criteria tag in the same filter.
                CriteriaValue cv = readCriteria(reader);
                if (cv != null) {
                  filter.setCriteria(cv);
                }
              }
            }
            break;

          case XMLStreamConstants.END_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(StringTable.get(278787))) {
                return filter;
              }
            }
            break;
        }
      }
    } catch (XMLStreamException e) {
      throw new SurveyException(StringTable.get(274595)
          + e.getMessage());
    }

    throw new SurveyException(StringTable.get(278805));
  }

  /**
   * Fills one CriteriaValue from optional bound tags: dates as longs, reals as doubles, counts as
   * ints, plus a specific number and a specific text. Each numeric tag has its own error message
   * carrying the reader's line number. Tags that are absent leave the value's defaults in place.
   */
  private static CriteriaValue readCriteria(XMLStreamReader reader)
      throws SurveyException {

    try {

      CriteriaValue value = new CriteriaValue();

      while (reader.hasNext()) {

        reader.next();

        switch (reader.getEventType()) {
          case XMLStreamConstants.START_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(StringTable.get(278160))) {
                try {
                  long currentDate = readLong(reader);
                  value.setCurrentDate(currentDate);
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(278179)
                      + reader.getLocation().getLineNumber() + StringTable.get(1234));
                }
              } else if (name.trim().equals(StringTable.get(278213))) {
                try {
                  long afterDate = readLong(reader);
                  value.setAfterDate(afterDate);
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(278232)
                      + reader.getLocation().getLineNumber() + StringTable.get(1234));
                }
              } else if (name.trim().equals(StringTable.get(278266))) {
                try {
                  double afterReal = readDouble(reader);
                  value.setAfterReal(afterReal);
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(278283)
                      + reader.getLocation().getLineNumber() + StringTable.get(1234));
                }
              } else if (name.trim().equals(StringTable.get(278315))) {
                try {
                  double beforeReal = readDouble(reader);
                  value.setBeforeReal(beforeReal);
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(278332)
                      + reader.getLocation().getLineNumber() + StringTable.get(1234));
                }
              } else if (name.trim().equals(StringTable.get(278364))) {
                try {
                  int afterNumber = readInt(reader);
                  value.setAfterNumber(afterNumber);
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(278380)
                      + reader.getLocation().getLineNumber() + StringTable.get(1234));
                }
              } else if (name.trim().equals(StringTable.get(278411))) {
                try {
                  int beforeNumber = readInt(reader);
                  value.setBeforeNumber(beforeNumber);
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(278427)
                      + reader.getLocation().getLineNumber() + StringTable.get(1234));
                }
              } else if (name.trim().equals(StringTable.get(278458))) {
                try {
                  int specificNumber = readInt(reader);
                  value.setSpecificNumber(specificNumber);
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(278481)
                      + reader.getLocation().getLineNumber() + StringTable.get(1234));
                }
              } else if (name.trim().equals(StringTable.get(278519))) {
                String specificText = readText(reader);
                value.setSpecificText(specificText);
              }
            }
            break;

          case XMLStreamConstants.END_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(StringTable.get(278535))) {
                return value;
              }
            }
            break;
        }
      }
    } catch (XMLStreamException e) {
      throw new SurveyException(StringTable.get(274595)
          + e.getMessage());
    }

    throw new SurveyException(StringTable.get(278551));
  }

  /**
   * Reads one per-question data block: a subject, a question number and several label/value and
   * label/table groups. The result is stored in dataMap under the question's id. The id starts at
   * 0 and must be non-zero by the closing tag, so a block without a question-number tag is
   * rejected.
   */
  private static void readLanguage(Survey survey, LongKeyMap dataMap,
      XMLStreamReader reader) throws SurveyException, DataAccessException {

    try {

      ReportData data = new ReportData();

      long id = 0L;

      while (reader.hasNext()) {

        reader.next();

        switch (reader.getEventType()) {

          case XMLStreamConstants.START_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              // This test is not chained to the ones after it, so the subject check runs on every
              // start tag before the question-number test.
              if (name.trim().equals(StringTable.get(277946))) {
                String subject = readText(reader);
                data.setSubject(subject);
              }
              if (name.trim().equals(StringTable.get(277872))) {
                try {
                  int number = readInt(reader);
                  // The question number is passed to getQuestion as read, and the id it yields is
                  // the map key. If the tag repeats, the last one wins.
                  id = survey.getQuestion(number).getId();
                } catch (NumberFormatException e) {
                  throw new SurveyException(StringTable.get(277952)
                      + reader.getLocation().getLineNumber() + StringTable.get(1234));
                }
              } else if (name.trim().equals(StringTable.get(277882))) {
                // A frequency table is read as text followed by an integer. It is added directly
                // to the data as a section, with no label.
                skipToValue(reader);
                String co = readText(reader);
                skipToValue(reader);
                int fr = readInt(reader);
                FrequencyTable table = new FrequencyTable(fr, co);
                data.putSection(table);
              } else if (name.trim().equals(StringTable.get(277977))) {
                // The third argument selects the target group: 2 for primary, 3 for secondary and
                // 4 for tertiary. The tag is passed on so the nested reader stops at the matching
                // end tag. Groups read before the question-number tag receive the id value as it
                // stood then.
                readEntries(survey, data, id, 2, StringTable.get(277977),
                    reader);
              } else if (name.trim().equals(StringTable.get(277989))) {
                readSections(survey, data, id, 2, StringTable.get(277989),
                    reader);
              } else if (name.trim().equals(StringTable.get(278004))) {
                readEntries(survey, data, id, 3, StringTable.get(278004),
                    reader);
              } else if (name.trim().equals(StringTable.get(278020))) {
                readSections(survey, data, id, 3, StringTable.get(278020),
                    reader);
              } else if (name.trim().equals(StringTable.get(278039))) {
                readEntries(survey, data, id, 4, StringTable.get(278039),
                    reader);
              }
            }
            break;

          case XMLStreamConstants.END_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(StringTable.get(278056))) {
                if (id == 0) {
                  throw new SurveyException(StringTable.get(278076));
                }
                dataMap.put(id, data);
                return;
              }
            }
            break;
        }
      }
    } catch (XMLStreamException e) {
      throw new SurveyException(StringTable.get(274595)
          + e.getMessage());
    }

    throw new SurveyException(StringTable.get(278115));
  }

  /**
   * Reads label/value pairs until the end tag named by tag. Inside this block, the tag
   * readLanguage treats as a question number is read as label text, and the subject tag supplies
   * the value. A label carries over to every following value until a new label appears. A value
   * that arrives before any non-empty label throws.
   */
  private static void readEntries(Survey survey, ReportData rd, long id,
      int what, String tag, XMLStreamReader reader) throws SurveyException {

    try {
      String label = null;
      String value = null;
      while (reader.hasNext()) {

        reader.next();

        switch (reader.getEventType()) {
          case XMLStreamConstants.START_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(StringTable.get(277872))) {
                label = readText(reader);
              } else if (name.trim().equals(StringTable.get(277946))) {
                if (Utilities.isNullOrEmpty(label)) {
                  throw new SurveyException(StringTable.get(277891));
                }
                value = readText(reader);
                // With what set to 2, 3 or 4, the pair goes to the primary, secondary or tertiary
                // text. Any other code reads the value and stores nothing.
                switch (what) {
                  case 2:
                    rd.putPrimaryText(label, value);
                    break;
                  case 3:
                    rd.putSecondaryText(label, value);
                    break;
                  case 4:
                    rd.putTertiaryText(label, value);
                    break;
                }
              }
            }
            break;

          case XMLStreamConstants.END_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(tag)) {
                return;
              }
            }
            break;
        }
      }
    } catch (XMLStreamException e) {
      throw new SurveyException(StringTable.get(274595)
          + e.getMessage());
    }

    throw new SurveyException(StringTable.get(277919)
        + tag + StringTable.get(277924));
  }

  /**
   * Works like readEntries, but each labelled entry is a frequency table built from a text part
   * and an integer part. Only the codes 2 and 3 store the table, as primary or secondary. A table
   * with no preceding non-empty label throws.
   */
  private static void readSections(Survey survey, ReportData rd, long id,
      int what, String tag, XMLStreamReader reader) throws SurveyException {

    try {
      String label = null;

      while (reader.hasNext()) {

        reader.next();

        switch (reader.getEventType()) {
          case XMLStreamConstants.START_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(StringTable.get(277872))) {
                label = readText(reader);
              } else if (name.trim().equals(StringTable.get(277882))) {
                if (Utilities.isNullOrEmpty(label)) {
                  throw new SurveyException(StringTable.get(277891));
                }
                skipToValue(reader);
                String co = readText(reader);
                skipToValue(reader);
                // readInt here has no NumberFormatException handler in this method, so a bad count
                // leaves this method as that unchecked exception rather than as a SurveyException.
                int fr = readInt(reader);
                FrequencyTable table = new FrequencyTable(fr, co);
                switch (what) {
                  case 2:
                    rd.putPrimaryTable(label, table);
                    break;
                  case 3:
                    rd.putSecondaryTable(label, table);
                    break;
                }
              }
            }
            break;

          case XMLStreamConstants.END_ELEMENT:
            if (reader.hasName()) {
              String name = reader.getLocalName();
              if (name.trim().equals(tag)) {
                return;
              }
            }
            break;
        }
      }
    } catch (XMLStreamException e) {
      throw new SurveyException(StringTable.get(274595)
          + e.getMessage());
    }

    throw new SurveyException(StringTable.get(277919)
        + tag + StringTable.get(277924));
  }
}
