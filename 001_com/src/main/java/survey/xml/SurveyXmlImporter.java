/*
 * Reads a survey report definition from a StAX pull stream and builds a SurveyDocument, which is
 * then published and activated through ReportManager. importSurvey walks the root element and
 * hands each recognised child to a nested reader: readChartAttributes (which uses readProperties),
 * readReportSpec (which uses readValidatorSettings and readValueRange), and readValueStore (which
 * uses readTextValues and readTypedValues). Every reader shares the one XMLStreamReader. Each
 * reader consumes events until the END_ELEMENT of the element it was called for and returns there,
 * so its caller resumes right after that child. Element names and keys are compared against
 * StringTable entries after trimming, and unrecognised elements are passed over. A stream that
 * ends before the expected closing tag, a number that will not parse, or a parser error each
 * surface as a DetailedException.
 */
package survey.xml;

import app.filter.TypedArray;
import app.report.ChartAttributes;
import app.report.LocaleMessages;
import app.report.ReportManager;
import app.report.ReportSpec;
import app.report.SurveyDocument;
import app.report.ValueStore;
import app.strings.StringTable;

import com.bridalix.survey.business.CellValueRange;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.DetailedException;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.TemplateRegistry;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.ValidatorSettings;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.StringMap;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Imports a report definition from an XML document.
 */
public class SurveyXmlImporter extends XmlValueReader
{

   /**
    * Shared by every import. It is written only once per successful import: after doc.validate()
    * returns, it logs a StringTable prefix followed by the document header. The logger name is
    * looked up in StringTable rather than written inline.
    */
   private final static Logger
      LOG = Logger.getLogger(StringTable.lookup(1698));

/* METHODS ==============================================================*/

   /**
    * Imports the specified survey into a newly created <code>SurveyDocument</code>,
    * which is then published by the <code>ReportManager</code>.
    *
    * @param   user             the importing user
    * @param   survey           the survey
    * @param   reader           the XML document
    *
    * @exception DetailedException  if the XML document is invalid or incomplete
    */
   protected static void importSurvey(User user, Survey survey, XMLStreamReader reader)
         throws DetailedException,
         SurveyException,
         com.bridalix.survey.server.exception.ServerException
   {
      // All nested readers share one pull cursor. Each advances reader up to its own closing
      // element and returns there, or throws a DetailedException when the stream ends first.
      // XMLStreamException from the parser is rewrapped as DetailedException carrying the
      // parser's message.
      LocaleMessages     ip = new LocaleMessages(new Locale(user.getUserInfo().getLanguage()));
      // Holds translations read from attribute/enum pairs, keyed by attribute name. A repeated key
      // simply goes through put again. Nothing here reaches the document until the closing root
      // element, where each entry is copied with doc.putTranslation.
      StringMap              vt = new StringMap();
      // Holds the value stores that readValueStore fills, keyed by the survey question id each
      // store resolved. This method never reads from it until the end, when each entry is passed
      // to doc.putQuestion.
      LongKeyMap          ht = new LongKeyMap();
      // Holds a chart only for the moment between readChartAttributes returning and the chart
      // being added to gal. It is reset to null straight after, so no chart carries over into the
      // handling of a later element.
      ChartAttributes  ga = null;
      // Raw list of charts in the order their elements appear in the stream. Charts are appended
      // to doc only when the closing root element is seen, so a stream that stops early attaches
      // none of them.
      ArrayList    gal = new ArrayList();
      ReportSpec         gr = null;
      // Raw list of report specs in stream order. Like gal, it is handed to doc.addGroup only at
      // the closing root element.
      ArrayList    grl = new ArrayList();
      SurveyDocument doc = null;
      try
      {

         // The document is filled as events stream in. Header, flags, texts and the template entry
         // are set as soon as their elements appear. Charts, report specs, localized texts,
         // translations and question values are held back until the closing root element.
         doc = new SurveyDocument();
         doc.setDefinitionId(survey.getSessionId());
         doc.setCreatedTime(user.getUserId());
         doc.setParentId(SystemClock.getCurrentTime());
         // Raw text of the activation element, or null when that element never appears. After
         // publishing, the survey is relabelled and registered only when this equals StringTable
         // entry 71044, the same entry the boolean settings below compare against.
         String             act = null;

         // Pull loop over the rest of the stream. Only START_ELEMENT and END_ELEMENT events are
         // acted on. Text, comments and whitespace between the recognised children fall through
         // the switch untouched.
         while (reader.hasNext())
         {
            reader.next();
            switch (reader.getEventType())
            {
               // A child handled by one of the nested readers in this document is consumed up to
               // and including its own closing tag. The next reader.next() here therefore sees
               // whatever follows that child.
               case XMLStreamReader.START_ELEMENT:
                  if (reader.hasName())
                  {
                     // getLocalName excludes any namespace prefix, and trim removes surrounding
                     // whitespace. The if/else chain means only the first matching branch runs for
                     // a given element.
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(StringTable.lookup(271776)))
                     {
                        doc.setHeader(readText(reader));
                     }
                     else if (ln.trim().equals(StringTable.lookup(271776)))
                     {
                        doc.setHeader(readText(reader));
                     }
                     else if (ln.trim().equals(StringTable.lookup(271787)))
                     {
                        act = readText(reader);
                     }
                     else if (ln.trim().equals(StringTable.lookup(271443)))
                     {
                        // A pair element is read as two children in a fixed order: nextElementName
                        // moves forward, the key is read, then nextElementName moves forward again
                        // and the value is read. Swapping the children in the document would swap
                        // key and value.
                        nextElementName(reader);
                        String key = readGroupElement(reader);
                        nextElementName(reader);
                        String val = readHeaderElement(reader);
                        // A key that matches none of the branches is ignored, so unknown settings
                        // do not stop the import. Only NumberFormatException is converted here.
                        // Any other exception from the setters or from TemplateRegistry propagates
                        // as thrown.
                        try
                        {
                           if (key.equals(StringTable.lookup(79459)))
                           {
                              doc.setFooter(val);
                           }
                           else if (key.equals(StringTable.lookup(151284)))
                           {
                              doc.setTitle(val);
                           }
                           else if (key.equals(StringTable.lookup(271798)))
                           {
                              // The flag is true only when val equals StringTable entry 71044
                              // exactly. Any other text, including a difference in case, gives
                              // false. A null val also gives false, because equals is called on
                              // the table string.
                              doc.setRequired(StringTable.lookup(71044).equals(val));
                           }
                           else if (key.equals(StringTable.lookup(271816)))
                           {
                              doc.setActive(StringTable.lookup(71044).equals(val));
                           }
                           else if (key.equals(StringTable.lookup(271824)))
                           {
                              doc.setDecimal(StringTable.lookup(71044).equals(val));
                           }
                           else if (key.equals(StringTable.lookup(271848)))
                           {
                              // A non-numeric or out-of-int-range version, such as "2147483648",
                              // turns into a DetailedException naming the key, through the
                              // catch below.
                              doc.setVersion(Integer.parseInt(val));
                           }
                           else if (key.equals(StringTable.lookup(186859)))
                           {
                              doc.setNotes(val);
                           }
                           else if (key.equals(StringTable.lookup(186874)))
                           {
                              // The value is passed to TemplateRegistry.loadEntry together with
                              // the fixed second argument 1, and the result becomes the document
                              // template at this point in the stream.
                              doc.setTemplate(
                                 TemplateRegistry.getInstance().loadEntry(val, 1));
                           }
                           else if (key.equals(StringTable.lookup(186889)))
                           {
                              doc.setPublished(StringTable.lookup(71044).equals(val));
                           }
                        }
                        catch (NumberFormatException ni)
                        {
                           // The message is built as the StringTable text 271453, then the
                           // offending key, then text 271477. Only the key is included, not the
                           // value that failed to parse.
                           throw new DetailedException(
                              StringTable.lookup(271453) +
                              key +
                              StringTable.lookup(271477));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(271869)))
                     {
                        doc.setErrorText(readText(reader));
                     }
                     else if (ln.trim().equals(StringTable.lookup(271882)))
                     {
                        doc.setHelpText(readText(reader));
                     }
                     else if (ln.trim().equals(StringTable.lookup(271895)))
                     {
                        // Localized texts follow the same two-child pattern but use
                        // readTextElement for the key and readStringElement for the text.
                        // setLocalText then routes the pair into ip, the LocaleMessages built from
                        // the importing user's language.
                        nextElementName(reader);
                        String key = readTextElement(reader);
                        nextElementName(reader);
                        String text = readStringElement(reader);
                        // set localized texts
                        setLocalText(ip, key, text);
                     }
                     else if (ln.trim().equals(StringTable.lookup(271906)))
                     {
                        // Each attribute/enum pair goes straight into vt. It reaches the document
                        // only if the closing root element is reached.
                        nextElementName(reader);
                        String key = readAttributeElement(reader);
                        nextElementName(reader);
                        String val = readEnumElement(reader);
                        vt.put(key, val);
                     }
                     else if (ln.trim().equals(StringTable.lookup(270585)))
                     {
                        // readValueStore looks up the question id itself and puts the finished
                        // store into ht. It returns nothing, and it throws if the store names no
                        // question.
                        readValueStore(survey, ht, reader);
                     }
                     else if (ln.trim().equals(StringTable.lookup(271723)))
                     {
                        // The chart is parked in gal instead of being attached now. Charts
                        // therefore join the document in stream order, after every other element
                        // has been read.
                        ga = readChartAttributes(survey, reader);
                        if (ga != null)
                        {
                           gal.add(ga);
                           ga = null;
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(271480)))
                     {
                        // doc is passed down so that a validator referencing a bad question number
                        // can include doc.getHeader() in its error. That header is set only if the
                        // header element came before this report spec in the stream.
                        gr = readReportSpec(survey, doc, reader);
                        if (gr != null)
                        {
                           grl.add(gr);
                           gr = null;
                        }
                     }
                  }
                  break;
               case XMLStreamReader.END_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     // Only the closing root element finishes the import. Closing tags of other
                     // elements, including unrecognised ones, are passed over by this branch.
                     if (ln.trim().equals(StringTable.lookup(75640)))
                     {
                        // add charts to the document
                        if (gal != null)
                        {
                           for (int i = 0; i < gal.size(); i++)
                           {
                              // Charts go in first, then report specs, then the localized
                              // messages, translations and question stores. Only after all of
                              // these is the document handed to ReportManager.
                              doc.appendItem((ChartAttributes) gal.get(i));
                           }
                        }
                        // add report specs to the document
                        if (grl != null)
                        {
                           for (int i = 0; i < grl.size(); i++)
                           {
                              doc.addGroup((ReportSpec) grl.get(i));
                           }
                        }
                        doc.setTemplate(ip);
                        // Translations and question stores are copied in the maps' own iteration
                        // order, which need not match the order they appeared in the stream.
                        for (String key : (Set<String>) vt.keySet())
                        {
                           doc.putTranslation(key, vt.get(key));
                        }
                        for (long qid : (Set<Long>) ht.keySet())
                        {
                           doc.putQuestion(qid, (ValueStore) ht.get(qid));
                        }
                        // A successful import runs these steps in this order: publishReport,
                        // optional survey registration, validate, logging and activateReport. A
                        // change to this order changes which steps have already run if a later
                        // call throws.
                        ReportManager.publishReport(user, doc);
                        // act is tested for null first because it stays null when the activation
                        // element is absent. Only an exact match with StringTable entry 71044
                        // triggers registration.
                        if (act != null &&
                           act.equals(StringTable.lookup(71044)))
                        {
                           // The survey takes its label from the document name before
                           // SurveyManager.registerSurvey is called with the importing user.
                           survey.setLabel(doc.getName());
                           SurveyManager.registerSurvey(user, survey);
                        }
                        doc.validate();
                        LOG.info(
                           StringTable.lookup(271921) +
                           doc.getHeader());
                        // Activation is the last step, and the return below is the only normal
                        // exit from this method.
                        ReportManager.activateReport(user, doc);
                        doc = null;
                        return;
                     }
                  }
                  break;
            }
         }
      }
      catch (XMLStreamException xse)
      {
         // Parser failures are wrapped with a fixed StringTable prefix followed by the parser's
         // own message, so callers see a single exception type.
         throw new DetailedException(
            StringTable.lookup(267139) +
            xse.getMessage());
      }
      // Reached only when hasNext() turns false before the closing root element appears, for
      // example when the stream is cut off inside the root. Everything built so far goes no
      // further than this method.
      throw new DetailedException(
         StringTable.lookup(271936));
   }

   /**
    * Puts the text in the message properties.
    * @param message  the text, grouped by several messages
    * @param key  selects the message to set
    * @param text  the translated text
    */
   private static void setLocalText(LocaleMessages message, String key, String text)
   {
      // Compares key against StringTable entries from top to bottom and calls the setter of the
      // first entry that matches. A key matching none of them leaves message unchanged. A null key
      // throws NullPointerException from key.equals.
      if (key.equals(StringTable.lookup(201562)))
      {
         message.setMessage1(text);
      }
      else if (key.equals(StringTable.lookup(201573)))
      {
         message.setMessage2(text);
      }
      else if (key.equals(StringTable.lookup(201583)))
      {
         message.setMessage3(text);
      }
      else if (key.equals(StringTable.lookup(201592)))
      {
         message.setMessage4(text);
      }
      else if (key.equals(StringTable.lookup(201610)))
      {
         message.setMessage5(text);
      }
      else if (key.equals(StringTable.lookup(201631)))
      {
         message.setMessage6(text);
      }
      else if (key.equals(StringTable.lookup(201644)))
      {
         message.setMessage7(text);
      }
      else if (key.equals(StringTable.lookup(201666)))
      {
         message.setMessage8(text);
      }
      else if (key.equals(StringTable.lookup(201679)))
      {
         message.setMessage9(text);
      }
      else if (key.equals(StringTable.lookup(201695)))
      {
         message.setMessage10(text);
      }
      else if (key.equals(StringTable.lookup(202608)))
      {
         message.setMessage11(text);
      }
      else if (key.equals(StringTable.lookup(202619)))
      {
         message.setMessage12(text);
      }
      else if (key.equals(StringTable.lookup(201717)))
      {
         message.setMessage13(text);
      }
      else if (key.equals(StringTable.lookup(201735)))
      {
         message.setMessage14(text);
      }
      else if (key.equals(StringTable.lookup(201757)))
      {
         message.setMessage15(text);
      }
      else if (key.equals(StringTable.lookup(201788)))
      {
         message.setMessage16(text);
      }
      else if (key.equals(StringTable.lookup(201816)))
      {
         message.setMessage17(text);
      }
      else if (key.equals(StringTable.lookup(201831)))
      {
         message.setMessage18(text);
      }
      else if (key.equals(StringTable.lookup(201843)))
      {
         message.setMessage19(text);
      }
      else if (key.equals(StringTable.lookup(201856)))
      {
         message.setMessage20(text);
      }
      else if (key.equals(StringTable.lookup(201870)))
      {
         message.setMessage21(text);
      }
      else if (key.equals(StringTable.lookup(201884)))
      {
         message.setMessage22(text);
      }
      else if (key.equals(StringTable.lookup(201898)))
      {
         message.setMessage23(text);
      }
      else if (key.equals(StringTable.lookup(201914)))
      {
         message.setMessage24(text);
      }
      else if (key.equals(StringTable.lookup(143916)))
      {
         message.setMessage25(text);
      }
      else if (key.equals(StringTable.lookup(201933)))
      {
         message.setMessage26(text);
      }
      else if (key.equals(StringTable.lookup(201938)))
      {
         message.setMessage27(text);
      }
      else if (key.equals(StringTable.lookup(201956)))
      {
         message.setMessage28(text);
      }
      else if (key.equals(StringTable.lookup(201984)))
      {
         message.setMessage29(text);
      }
      else if (key.equals(StringTable.lookup(202002)))
      {
         message.setMessage30(text);
      }
      else if (key.equals(StringTable.lookup(202030)))
      {
         message.setMessage31(text);
      }
      else if (key.equals(StringTable.lookup(202048)))
      {
         message.setMessage32(text);
      }
      else if (key.equals(StringTable.lookup(202076)))
      {
         message.setMessage33(text);
      }
      else if (key.equals(StringTable.lookup(202088)))
      {
         message.setMessage34(text);
      }
      else if (key.equals(StringTable.lookup(202102)))
      {
         message.setMessage35(text);
      }
      else if (key.equals(StringTable.lookup(202106)))
      {
         message.setMessage36(text);
      }
      else if (key.equals(StringTable.lookup(202120)))
      {
         message.setMessage37(text);
      }
      else if (key.equals(StringTable.lookup(202133)))
      {
         message.setMessage38(text);
      }
      else if (key.equals(StringTable.lookup(202149)))
      {
         message.setMessage39(text);
      }
      else if (key.equals(StringTable.lookup(202167)))
      {
         message.setMessage40(text);
      }
      else if (key.equals(StringTable.lookup(202185)))
      {
         message.setMessage41(text);
      }
      else if (key.equals(StringTable.lookup(202193)))
      {
         message.setMessage42(text);
      }
      else if (key.equals(StringTable.lookup(202200)))
      {
         message.setMessage43(text);
      }
      else if (key.equals(StringTable.lookup(202208)))
      {
         message.setMessage44(text);
      }
      else if (key.equals(StringTable.lookup(202216)))
      {
         message.setMessage45(text);
      }
      else if (key.equals(StringTable.lookup(202225)))
      {
         message.setMessage46(text);
      }
      else if (key.equals(StringTable.lookup(202238)))
      {
         message.setMessage47(text);
      }
      else if (key.equals(StringTable.lookup(202252)))
      {
         message.setMessage48(text);
      }
      else if (key.equals(StringTable.lookup(202266)))
      {
         message.setMessage49(text);
      }
      else if (key.equals(StringTable.lookup(202282)))
      {
         message.setMessage50(text);
      }
      else if (key.equals(StringTable.lookup(202295)))
      {
         message.setMessage51(text);
      }
      else if (key.equals(StringTable.lookup(202309)))
      {
         message.setMessage52(text);
      }
      else if (key.equals(StringTable.lookup(202333)))
      {
         message.setMessage53(text);
      }
      else if (key.equals(StringTable.lookup(202358)))
      {
         message.setMessage54(text);
      }
      else if (key.equals(StringTable.lookup(202383)))
      {
         message.setMessage55(text);
      }
      else if (key.equals(StringTable.lookup(202409)))
      {
         message.setMessage56(text);
      }
      else if (key.equals(StringTable.lookup(202428)))
      {
         message.setMessage57(text);
      }
      else if (key.equals(StringTable.lookup(202432)))
      {
         message.setMessage58(text);
      }
      else if (key.equals(StringTable.lookup(202439)))
      {
         message.setMessage59(text);
      }
      else if (key.equals(StringTable.lookup(202454)))
      {
         message.setMessage60(text);
      }
      else if (key.equals(StringTable.lookup(202471)))
      {
         message.setMessage61(text);
      }
      else if (key.equals(StringTable.lookup(202282)))
      {
         message.setMessage50(text);
      }
      else if (key.equals(StringTable.lookup(202482)))
      {
         message.setMessage63(text);
      }
      else if (key.equals(StringTable.lookup(202499)))
      {
         message.setMessage64(text);
      }
      else if (key.equals(StringTable.lookup(202471)))
      {
         message.setMessage63(text);
      }
      else if (key.equals(StringTable.lookup(202522)))
      {
         message.setMessage66(text);
      }
      else if (key.equals(StringTable.lookup(202548)))
      {
         message.setMessage67(text);
      }
      else if (key.equals(StringTable.lookup(202563)))
      {
         message.setMessage67(text);
      }
      else if (key.equals(StringTable.lookup(202587)))
      {
         message.setMessage67(text);
      }
   }

   /**
    * Processes xml for a chart.
    * @param survey  the survey
    * @param reader  xml document
    * @return the chart attributes
    * @exception DetailedException     if the XML document cannot be read
    */
   private static ChartAttributes readChartAttributes(Survey survey, XMLStreamReader reader)
         throws DetailedException
   {
      // Scalar settings go straight onto ga as they are read. The plugin list, the data set and
      // the three property maps are gathered in the locals below and attached only at the chart's
      // closing tag.
      ChartAttributes ga = new ChartAttributes();
      StringList             vl = new StringList();
      // The data set of question numbers. It can be fed two ways: by the visibility flag, which
      // adds every session number, and by explicit number elements, which each add one entry.
      IntList      hl = new IntList();
      // tv, at and vn are each filled by readProperties from their own property block. They become
      // the chart's attributes, label attributes and value attributes, in that order.
      StringMap       tv = new StringMap();
      StringMap       at = new StringMap();
      StringMap       vn = new StringMap();
      try
      {

         while (reader.hasNext())
         {
            reader.next();
            switch (reader.getEventType())
            {
               case XMLStreamReader.START_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(StringTable.lookup(271531)))
                     {
                        ga.setChartTitle(readText(reader));
                     }
                     else if (ln.trim().equals(StringTable.lookup(271443)))
                     {
                        nextElementName(reader);
                        String key = readGroupElement(reader);
                        nextElementName(reader);
                        String val = readHeaderElement(reader);
                        try
                        {
                           // The same two StringTable keys that set footer and title on the
                           // document set chart type and warning here. The meaning of a key
                           // depends on which element contains the pair.
                           if (key.equals(StringTable.lookup(79459)))
                           {
                              ga.setChartType(val);
                           }
                           else if (key.equals(StringTable.lookup(151284)))
                           {
                              ga.setWarning(val);
                           }
                           else if (key.equals(StringTable.lookup(271549)))
                           {
                              // Parsed with Integer.parseInt. For example, "2" sets 2, while "2.5"
                              // or an empty value raises NumberFormatException, which the catch
                              // below turns into a DetailedException naming the key.
                              ga.setDecimals(Integer.parseInt(val));
                           }
                           else if (key.equals(StringTable.lookup(271566)))
                           {
                              // Any value other than StringTable entry 71044 hides the chart and
                              // adds nothing to the data set.
                              boolean show = StringTable.lookup(71044).equals(val);
                              ga.setVisible(show);
                              if (show)
                              {
                                 // use every session number of the survey
                                 for (int i = 0; i < survey.getSessionCount(); i++)
                                 {
                                    // The numbers are 1-based: with 4 sessions the list receives
                                    // 1, 2, 3 and 4. Explicit number elements read later are
                                    // appended after these, and nothing removes repeats, so a
                                    // number can appear twice.
                                    hl.add(new Integer(i + 1));
                                 }
                              }
                           }
                           else if (key.equals(StringTable.lookup(271579)))
                           {
                              // The raw value text is handed to ga.parseFlags unchanged.
                              ga.parseFlags(val);
                           }
                        }
                        catch (NumberFormatException ni)
                        {
                           throw new DetailedException(
                              StringTable.lookup(271453) +
                              key +
                              StringTable.lookup(271477));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(271591)))
                     {
                        // Plugin entries are appended in stream order. Empty text is added like
                        // any other entry.
                        vl.add(readText(reader));
                     }
                     else if (ln.trim().equals(StringTable.lookup(271608)))
                     {
                        try
                        {
                           // The message in the catch below includes
                           // reader.getLocation().getLineNumber(), which is the parser's position
                           // after the failed read, not necessarily the line where the element
                           // starts.
                           int qid = readInt(reader);
                           hl.add(new Integer(qid));
                        }
                        catch (NumberFormatException ni)
                        {
                           throw new DetailedException(
                              StringTable.lookup(271630) +
                              reader.getLocation().getLineNumber() +
                              StringTable.lookup(325));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(271667)))
                     {
                        // Each property block is read until its own closing tag. The element name
                        // is passed as last, so the same name serves both to select the block and
                        // to stop reading it.
                        readProperties(tv, StringTable.lookup(271667), reader);
                     }
                     else if (ln.trim().equals(StringTable.lookup(271685)))
                     {
                        readProperties(at, StringTable.lookup(271685), reader);
                     }
                     else if (ln.trim().equals(StringTable.lookup(271704)))
                     {
                        readProperties(vn, StringTable.lookup(271704), reader);
                     }
                  }
                  break;
               case XMLStreamReader.END_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(StringTable.lookup(271723)))
                     {
                        // Plugins are set only when at least one was read, so an empty list leaves
                        // the chart's plugin setting as it was. The data set and the three maps
                        // are set even when empty.
                        if (vl.size() > 0)
                        {
                           ga.setPlugins(vl);
                        }
                        ga.setDataSet(hl);
                        ga.setAttributes(tv);
                        ga.setLabelAttributes(at);
                        ga.setValueAttributes(vn);
                        return ga;
                     }
                  }
                  break;
            }
         }
      }
      catch (XMLStreamException xse)
      {
         throw new DetailedException(
            StringTable.lookup(267139) +
            xse.getMessage());
      }
      // Reached when the stream ends inside a chart element, before its closing tag.
      throw new DetailedException(
         StringTable.lookup(271737));
   }

   /**
    * Appends the data of the inner xml elements to the properties.
    * @param props    the properties container
    * @param last     the ending xml element
    * @param reader   the xml reader
    * @exception DetailedException     if the xml document cannot be read
    */
   private static void readProperties(StringMap props, String last, XMLStreamReader reader)
         throws DetailedException
   {
      // Only key/value pair children are read; any other child element is skipped. The loop stops
      // at the first END_ELEMENT whose trimmed local name equals last.
      try
      {

         while (reader.hasNext())
         {
            reader.next();
            switch (reader.getEventType())
            {
               case XMLStreamReader.START_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(StringTable.lookup(271443)))
                     {
                        nextElementName(reader);
                        String key = readGroupElement(reader);
                        nextElementName(reader);
                        String val = readHeaderElement(reader);
                        // Each pair goes into props through put in stream order. A repeated key is
                        // put again.
                        props.put(key, val);
                     }
                  }
                  break;
               case XMLStreamReader.END_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(last))
                     {
                        return;
                     }
                  }
                  break;
            }
         }
      }
      catch (XMLStreamException xse)
      {
         throw new DetailedException(
            StringTable.lookup(267139) +
            xse.getMessage());
      }
      // The message names the element that was never closed, framed by StringTable texts 270448
      // and 270453. readTextValues and readTypedValues use the same wording.
      throw new DetailedException(
         StringTable.lookup(270448) +
         last +
         StringTable.lookup(270453));
   }

   /**
    * Processes xml for a report specification. Each nested
    * <code>ValidatorSettings</code> element is read and added to the specification.
    *
    * @param survey  the survey
    * @param doc  the report document being imported
    * @param reader     xml document
    * @return  the report specification
    * @exception DetailedException         if the XML document cannot be read
    */
   private static ReportSpec readReportSpec(Survey survey, SurveyDocument doc, XMLStreamReader reader)
         throws DetailedException,
         com.bridalix.survey.server.exception.ServerException
   {
      // Filled child by child and returned at the report spec's closing tag. Validators are added
      // in the order they appear.
      ReportSpec gf = new ReportSpec();
      try
      {

         while (reader.hasNext())
         {
            reader.next();
            switch (reader.getEventType())
            {
               case XMLStreamReader.START_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(StringTable.lookup(271377)))
                     {
                        gf.setText(readText(reader));
                     }
                     else if (ln.trim().equals(StringTable.lookup(271394)))
                     {
                        try
                        {
                           // The message in the catch below carries the parser's current line
                           // number, framed by StringTable text 271411 and text 325.
                           gf.setNumber(readInt(reader));
                        }
                        catch (NumberFormatException ni)
                        {
                           throw new DetailedException(
                              StringTable.lookup(271411) +
                              reader.getLocation().getLineNumber() +
                              StringTable.lookup(325));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(271443)))
                     {
                        nextElementName(reader);
                        String key = readGroupElement(reader);
                        nextElementName(reader);
                        String val = readHeaderElement(reader);
                        try
                        {
                           // Two keys set start and end as signed decimal longs. For example, "-5"
                           // is accepted, while "1e3" raises NumberFormatException and becomes a
                           // DetailedException naming the key. Any other key is ignored.
                           if (key.equals(StringTable.lookup(201573)))
                           {
                              gf.setStartTime(Long.parseLong(val));
                           }
                           else if (key.equals(StringTable.lookup(201583)))
                           {
                              gf.setEndTime(Long.parseLong(val));
                           }
                        }
                        catch (NumberFormatException ni)
                        {
                           throw new DetailedException(
                              StringTable.lookup(271453) +
                              key +
                              StringTable.lookup(271477));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(271316)))
                     {
                        // Each validator child is read in full by readValidatorSettings. survey
                        // and doc are passed along for the question-number check and its error
                        // text.
                        gf.addItem(readValidatorSettings(survey, doc, reader));
                     }
                  }
                  break;
               case XMLStreamReader.END_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(StringTable.lookup(271480)))
                     {
                        // Returning here leaves the cursor on the report spec's closing tag, so
                        // importSurvey's next event is whatever follows it.
                        return gf;
                     }
                  }
                  break;
            }
         }
      }
      catch (XMLStreamException xse)
      {
         throw new DetailedException(
            StringTable.lookup(267139) +
            xse.getMessage());
      }
      throw new DetailedException(
         StringTable.lookup(271493));
   }

   /**
    * Reads the settings of one validator.
    *
    * @param survey   the survey whose questions are referenced
    * @param doc      the report document being imported
    * @param reader   xml document
    *
    * @return the validator settings
    *
    * @exception DetailedException  if the XML document cannot be read or
    *            refers to a question number outside the survey
    */
   private static ValidatorSettings readValidatorSettings(Survey survey, SurveyDocument doc, XMLStreamReader reader)
         throws DetailedException,
         com.bridalix.survey.server.exception.ServerException
   {
      try
      {
         // One validator is built from its children and returned at its closing tag. Value ranges
         // are collected in stream order through addItem.
         ValidatorSettings gi = new ValidatorSettings();
         while (reader.hasNext())
         {
            reader.next();
            switch (reader.getEventType())
            {
               case XMLStreamReader.START_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(StringTable.lookup(271129)))
                     {
                        gi.setText(readText(reader));
                     }
                     else if (ln.trim().equals(StringTable.lookup(271143)))
                     {
                        try
                        {
                           // The comparison is taken as an int with no range check in this method.
                           // Text that does not parse is reported with the parser's line number.
                           gi.setComparison(readInt(reader));
                        }
                        catch (NumberFormatException ni)
                        {
                           throw new DetailedException(
                              StringTable.lookup(271157) +
                              reader.getLocation().getLineNumber() +
                              StringTable.lookup(325));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(271186)))
                     {
                        try
                        {
                           int qid = readInt(reader);
                           // Question numbers are 1-based and must lie within the survey's session
                           // count. With 5 sessions, 0 and 6 are rejected and 1 to 5 are accepted.
                           // The message names the number and the document header.
                           if (qid <= 0 || qid > survey.getSessionCount())
                           {
                              throw new DetailedException(
                                 StringTable.lookup(271204) +
                                 qid +
                                 StringTable.lookup(271224) +
                                 doc.getHeader() +
                                 StringTable.lookup(271258));
                           }
                           // What is stored is the question id from the survey, not the number
                           // written in the document. For example, number 3 stores
                           // survey.getQuestion(3).getQuestionId().
                           gi.setFlag(survey.getQuestion(qid).getQuestionId());
                        }
                        catch (NumberFormatException ni)
                        {
                           // This handler catches only parse failures. The DetailedException
                           // thrown by the range check above is a different type and propagates
                           // unchanged.
                           throw new DetailedException(
                              StringTable.lookup(271262) +
                              reader.getLocation().getLineNumber() +
                              StringTable.lookup(325));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(271295)))
                     {
                        // setUnsupported receives the raw element text together with the survey's
                        // session count.
                        gi.setUnsupported(readText(reader), survey.getSessionCount());
                     }
                     else if (ln.trim().equals(StringTable.lookup(271064)))
                     {
                        // Only a non-null range is added to the validator.
                        CellValueRange cr = readValueRange(reader);
                        if (cr != null)
                        {
                           gi.addItem(cr);
                        }
                     }
                  }
                  break;
               case XMLStreamReader.END_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(StringTable.lookup(271316)))
                     {
                        return gi;
                     }
                  }
                  break;
            }
         }
      }
      catch (XMLStreamException xse)
      {
         throw new DetailedException(
            StringTable.lookup(267139) +
            xse.getMessage());
      }
      throw new DetailedException(
         StringTable.lookup(271334));
   }

   /**
    * Reads one value range.
    *
    * @param reader   xml document
    * @return the value range
    * @exception DetailedException  if the XML document cannot be read
    */
   private static CellValueRange readValueRange(XMLStreamReader reader)
         throws DetailedException
   {
      try
      {
         // Ranges are kept as separate double and long bounds, read by readDouble and readLong.
         // Row, column and option are ints. Any child that is absent leaves its field as
         // CellValueRange sets it.
         CellValueRange ci = new CellValueRange();
         while (reader.hasNext())
         {
            reader.next();
            switch (reader.getEventType())
            {
               case XMLStreamReader.START_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(StringTable.lookup(270689)))
                     {
                        try
                        {
                           // Each numeric child has its own StringTable message followed by the
                           // parser's line number and text 325. A parse failure therefore points
                           // to both the field and the position.
                           ci.setMinDouble(readDouble(reader));
                        }
                        catch (NumberFormatException ni)
                        {
                           throw new DetailedException(
                              StringTable.lookup(270708) +
                              reader.getLocation().getLineNumber() +
                              StringTable.lookup(325));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(270742)))
                     {
                        try
                        {
                           ci.setMaxDouble(readDouble(reader));
                        }
                        catch (NumberFormatException ni)
                        {
                           throw new DetailedException(
                              StringTable.lookup(270761) +
                              reader.getLocation().getLineNumber() +
                              StringTable.lookup(325));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(270795)))
                     {
                        try
                        {
                           ci.setMinLong(readLong(reader));
                        }
                        catch (NumberFormatException ni)
                        {
                           throw new DetailedException(
                              StringTable.lookup(270812) +
                              reader.getLocation().getLineNumber() +
                              StringTable.lookup(325));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(270844)))
                     {
                        try
                        {
                           ci.setMaxLong(readLong(reader));
                        }
                        catch (NumberFormatException ni)
                        {
                           throw new DetailedException(
                              StringTable.lookup(270861) +
                              reader.getLocation().getLineNumber() +
                              StringTable.lookup(325));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(270893)))
                     {
                        try
                        {
                           ci.setRow(readInt(reader));
                        }
                        catch (NumberFormatException ni)
                        {
                           throw new DetailedException(
                              StringTable.lookup(270909) +
                              reader.getLocation().getLineNumber() +
                              StringTable.lookup(325));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(270940)))
                     {
                        try
                        {
                           ci.setColumn(readInt(reader));
                        }
                        catch (NumberFormatException ni)
                        {
                           throw new DetailedException(
                              StringTable.lookup(270956) +
                              reader.getLocation().getLineNumber() +
                              StringTable.lookup(325));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(270987)))
                     {
                        try
                        {
                           ci.setOption(readInt(reader));
                        }
                        catch (NumberFormatException ni)
                        {
                           throw new DetailedException(
                              StringTable.lookup(271010) +
                              reader.getLocation().getLineNumber() +
                              StringTable.lookup(325));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(271048)))
                     {
                        // The range text is stored without a numeric check.
                        ci.setText(readText(reader));
                     }
                  }
                  break;
               case XMLStreamReader.END_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(StringTable.lookup(271064)))
                     {
                        // Returning at this closing tag lets readValidatorSettings continue with
                        // the next sibling.
                        return ci;
                     }
                  }
                  break;
            }
         }

      }
      catch (XMLStreamException xse)
      {
         throw new DetailedException(
            StringTable.lookup(267139) +
            xse.getMessage());
      }
      throw new DetailedException(
         StringTable.lookup(271080));
   }

   /**
    * Reads the values of one survey question and stores them by question id.
    *
    * @param survey  the survey
    * @param questions  the values read so far, keyed by question id
    * @param reader   xml document
    * @exception DetailedException  if the XML document cannot be read
    */
   private static void readValueStore(Survey survey,
         LongKeyMap questions,
         XMLStreamReader reader)
         throws DetailedException,
         com.bridalix.survey.server.exception.ServerException
   {
      try
      {
         // One store per question element. It is resolved to a question id and put into the
         // caller's map only at its closing tag.
         ValueStore qs = new ValueStore();
         // 0 means that no question element has been seen yet. The closing-tag check below rejects
         // a store that still has it.
         long qid = 0;
         while (reader.hasNext())
         {
            reader.next();
            switch (reader.getEventType())
            {
               case XMLStreamReader.START_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(StringTable.lookup(270475)))
                     {
                        qs.setHasNext(readText(reader));
                     }
                     // This is a separate if rather than an else-if, so the chain below is
                     // evaluated even after the element above has matched.
                     if (ln.trim().equals(StringTable.lookup(270401)))
                     {
                        try
                        {
                           // The number is passed to survey.getQuestion without a range check in
                           // this method. The resolved id replaces any earlier one, so the last
                           // question element wins.
                           qid = survey.getQuestion(readInt(reader)).getQuestionId();
                        }
                        catch (NumberFormatException ni)
                        {
                           throw new DetailedException(
                              StringTable.lookup(270481) +
                              reader.getLocation().getLineNumber() +
                              StringTable.lookup(325));
                        }
                     }
                     else if (ln.trim().equals(StringTable.lookup(270411)))
                     {
                        // An inline typed item is read as text first and an int second. TypedArray
                        // receives them the other way round, int first and then text.
                        nextElementName(reader);
                        String sv = readText(reader);
                        nextElementName(reader);
                        int st = readInt(reader);
                        qs.addTyped(new TypedArray(st, sv));
                     }
                     else if (ln.trim().equals(StringTable.lookup(270506)))
                     {
                        // The integer passed along picks the target inside the store. In
                        // readTextValues, 2, 3 and 4 pick putText, putHint and putLabel; in
                        // readTypedValues, 2 and 3 pick putTyped and putTypedHint. The element
                        // name also serves as the stop marker.
                        readTextValues(survey, qs, qid, 2, StringTable.lookup(270506), reader);
                     }
                     else if (ln.trim().equals(StringTable.lookup(270518)))
                     {
                        readTypedValues(survey, qs, qid, 2, StringTable.lookup(270518), reader);
                     }
                     else if (ln.trim().equals(StringTable.lookup(270533)))
                     {
                        readTextValues(survey, qs, qid, 3, StringTable.lookup(270533), reader);
                     }
                     else if (ln.trim().equals(StringTable.lookup(270549)))
                     {
                        readTypedValues(survey, qs, qid, 3, StringTable.lookup(270549), reader);
                     }
                     else if (ln.trim().equals(StringTable.lookup(270568)))
                     {
                        readTextValues(survey, qs, qid, 4, StringTable.lookup(270568), reader);
                     }
                  }
                  break;
               case XMLStreamReader.END_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(StringTable.lookup(270585)))
                     {
                        // A store without a question element cannot be keyed, so it is rejected
                        // rather than stored under 0.
                        if (qid == 0)
                        {
                           throw new DetailedException(
                              StringTable.lookup(270605));
                        }
                        // qs is stored under the resolved question id, and the method returns with
                        // the cursor on the store's closing tag.
                        questions.put(qid, qs);
                        qs = null;
                        return;
                     }
                  }
                  break;
            }
         }

      }
      catch (XMLStreamException xse)
      {
         throw new DetailedException(
            StringTable.lookup(267139) +
            xse.getMessage());
      }
      // Reached when the stream ends inside a value store, before its closing tag.
      throw new DetailedException(
         StringTable.lookup(270644));
   }

   /**
    * Reads name and value children until the element named end closes, and files each value under
    * the most recent name. id 2 calls putText, 3 calls putHint and 4 calls putLabel; any other id
    * reads the value and stores nothing.
    */
   private static void readTextValues(Survey survey,
         ValueStore questions,
         long qid,
         int id,
         String end,
         XMLStreamReader reader)
         throws DetailedException
   {
      try
      {
         Object t = null;
         // nm persists across pairs. Several value elements after one name element each go under
         // that name, through separate put calls.
         String nm = null;
         while (reader.hasNext())
         {
            reader.next();
            switch (reader.getEventType())
            {
               case XMLStreamReader.START_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(StringTable.lookup(270401)))
                     {
                        nm = readText(reader);
                     }
                     else if (ln.trim().equals(StringTable.lookup(270475)))
                     {
                        // a name must have been read before its value
                        if (Utilities.isNullOrEmpty(nm))
                        {
                           // Thrown when a value element comes before any name element, or after a
                           // name whose text was empty.
                           throw new DetailedException(
                              StringTable.lookup(270420));
                        }
                        String sv = readText(reader);
                        // The value is read before the switch, so the cursor always moves past the
                        // value element, even when id selects no store.
                        switch (id)
                        {
                           case 2:
                              questions.putText(nm, sv);
                              break;
                           case 3:
                              questions.putHint(nm, sv);
                              break;
                           case 4:
                              questions.putLabel(nm, sv);
                              break;
                        }
                     }
                  }
                  break;
               case XMLStreamReader.END_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(end))
                     {
                        return;
                     }
                  }
                  break;
            }
         }
      }
      catch (XMLStreamException xse)
      {
         throw new DetailedException(
            StringTable.lookup(267139) +
            xse.getMessage());
      }
      // Reached when the stream ends before the element named end closes. The message includes
      // that element name.
      throw new DetailedException(
         StringTable.lookup(270448) +
         end +
         StringTable.lookup(270453));
   }

   /**
    * Reads name and typed-value children until the element named end closes. Each typed value is
    * text followed by an int, the same layout as readValueStore's inline item. id 2 calls putTyped
    * and 3 calls putTypedHint; any other id reads the value and stores nothing.
    */
   private static void readTypedValues(Survey survey,
         ValueStore questions,
         long qid,
         int id,
         String end,
         XMLStreamReader reader)
         throws DetailedException
   {
      try
      {
         // As in readTextValues, the last name read stays in force for every following typed value
         // until another name element replaces it.
         String nm = null;
         while (reader.hasNext())
         {
            reader.next();
            switch (reader.getEventType())
            {
               case XMLStreamReader.START_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(StringTable.lookup(270401)))
                     {
                        nm = readText(reader);
                     }
                     else if (ln.trim().equals(StringTable.lookup(270411)))
                     {
                        // a name must have been read before its value
                        if (Utilities.isNullOrEmpty(nm))
                        {
                           // A typed value needs a non-empty name read earlier in the same block,
                           // otherwise the import stops with this exception.
                           throw new DetailedException(
                              StringTable.lookup(270420));
                        }
                        nextElementName(reader);
                        String sv = readText(reader);
                        nextElementName(reader);
                        int st = readInt(reader);
                        // The int goes first and the text second, the reverse of the order in
                        // which they are read from the document.
                        TypedArray data = new TypedArray(st, sv);
                        switch (id)
                        {
                           case 2:
                              questions.putTyped(nm, data);
                              break;
                           case 3:
                              questions.putTypedHint(nm, data);
                              break;
                        }
                     }
                  }
                  break;
               case XMLStreamReader.END_ELEMENT:
                  if (reader.hasName())
                  {
                     String ln = reader.getLocalName();
                     if (ln.trim().equals(end))
                     {
                        return;
                     }
                  }
                  break;
            }
         }
      }
      catch (XMLStreamException xse)
      {
         throw new DetailedException(
            StringTable.lookup(267139) +
            xse.getMessage());
      }
      // Reached when the stream ends before the element named end closes. The message includes
      // that element name.
      throw new DetailedException(
         StringTable.lookup(270448) +
         end +
         StringTable.lookup(270453));
   }
}
