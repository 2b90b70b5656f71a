/*
 * Streams one report, loaded through ReportManager for a user and element id, to an OutputStream
 * as a sequence of StringTable fragments wrapped around the report's own values. writeReport fixes
 * the order: header fragments, report-wide attributes, pool values, properties and per-question
 * entries, then one block per report element, one per filter node, and a closing fragment. Most
 * values pass through writeAttribute, writePoolValue or writeProperty, which build prefixes from
 * the caller's identifier and drop values that are null or empty. Every IOException or runtime
 * failure from the helpers reaches writeReport's catch and becomes a ReportException carrying the
 * stack trace text.
 */
package app.report;

import app.image.encoder.StringTable;
import com.bridalix.survey.business.CriteriaValue;
import com.bridalix.survey.business.FilterCondition;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.report.ReportContext;
import com.bridalix.survey.business.report.ReportData;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.business.report.ReportNode;
import com.bridalix.survey.util.AttributeMap;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.TemplateItem;
import com.bridalix.survey.util.Utilities;

import app.stats.FrequencyTable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public class ReportXmlWriter
{

  /**
   * preFetchedSurvey is dereferenced without a check for the report id, question numbers and
   * question positions, so a null survey fails inside the try and comes back as a ReportException.
   */
  protected static void writeReport(long elementId,User user,Survey preFetchedSurvey, OutputStream out)
  throws ReportException
  {
    try
    {
      // Every later section reads from this single context object, so the report is fetched once
      // per call.
      ReportContext report = ReportManager.getReport(user,elementId,0);
      String rootTag = StringTable.get(285329);

      // The header fragments go out before any report value, so moving later writes above them
      // changes the start of the output.
      Utilities.write(out,StringTable.get(285332));
    
      Utilities.write(out, StringTable.get(285344));
      Utilities.write(out, report.getStackTrace());
      Utilities.write(out, StringTable.get(285368));
      Utilities.write(out, StringTable.get(285387));
      {
        // Writes the text of a boolean comparison: "true" when the survey's report id equals
        // elementId (e.g. both 42), otherwise "false".
        Utilities.write(out, ""+(preFetchedSurvey.getReportId() == elementId));
      }
      Utilities.write(out, StringTable.get(285402));

      //General report tagging
      writeAttribute(rootTag, StringTable.get(279269), ""+report.getReportType(),out);
      writeAttribute(rootTag, StringTable.get(279287), ""+report.getEnabled(),out);
      writeAttribute(rootTag, StringTable.get(279295), ""+report.getDecimal(),out);
      writeAttribute(rootTag, StringTable.get(279319), ""+report.getTotalRespondents(),out);
      writeAttribute(rootTag, StringTable.get(193706), report.getStateLabel(),out);
      // The filter set name is written only when a filter set exists; a null filter set writes
      // nothing for this attribute.
      TemplateItem item = report.getFilterSet();
      if (item != null)
      {
        writeAttribute(rootTag, StringTable.get(193721), item.getName(),out);
      }
      writeAttribute(rootTag, StringTable.get(193736), ""+report.getIterating(), out);
      // The next three helpers receive the same rootTag as the attributes above, so their pairs
      // are built with the same prefix.
      writeReportAttributes(rootTag,out,report);
      writeProperties(rootTag,out,report);
      // Writes one entry per key of the report's element map; missing or excluded data is dropped
      // inside writeEntry.
      writeEntries(rootTag,preFetchedSurvey,out,report);

      //One block per report element
      ArrayList elements = report.getElements();
      // Elements come out in list order and only after all report-wide values.
      for(int i=0;i<elements.size();i++)
      {  
        writeElement(out,(ReportElement)elements.get(i));
      }
    
      // A null filter list is accepted and writes no node blocks.
      ArrayList nodes = report.getFilters();
      if (nodes != null)
      {  
        for(int i=0;i<nodes.size();i++)
        {
          writeNode(preFetchedSurvey,out,(ReportNode)nodes.get(i));
        }  
      }
    
      // The closing fragment is only reached when nothing above threw.
      Utilities.write(out,StringTable.get(285418));
    }
    catch (Exception e)
    {
      // The message is a fixed prefix followed by the full stack trace text of the caught
      // exception, including IOExceptions raised by the helpers.
      throw new ReportException(
        StringTable.get(285431)
        + Utilities.getStackTraceAsString(e));
    }
  }

  /**
   * Writes the element id and all-questions text as attributes, then the question range and name
   * each between their own fragment pair, then every pool value.
   */
  private static void writeReportAttributes(String rootTag, OutputStream out, ReportContext report)
  throws IOException
  {
    writeAttribute(rootTag, StringTable.get(81823), report.getElementId(),out);
    writeAttribute(rootTag, StringTable.get(157937), report.getAllQuestionsText(),out);
    String question = report.getQuestionRange();
    // Null and empty both skip the whole block, so neither the opening nor the closing fragment is
    // written.
    if ((question != null) && (!question.equals("")))
    {
      Utilities.write(out, StringTable.get(285235));
      Utilities.write(out,question);
      Utilities.write(out, StringTable.get(285261));
    }
    String name = report.getName();
    if ((name != null) && (!name.equals("")))
    {
      Utilities.write(out, StringTable.get(285282));
      Utilities.write(out,name);
      Utilities.write(out, StringTable.get(285308));
    }
    // HashMap iteration order is unspecified, so pool values may come out in a different order
    // from run to run; empty values are dropped by writePoolValue.
    HashMap attMap = report.getPool().getValues();
    Set keys = attMap.keySet();
    Iterator iter = keys.iterator();
    while(iter.hasNext())
    {
      String key = (String)iter.next();
      // Each pool value is cast to String, so a value of any other type throws ClassCastException
      // and ends the whole report.
      String value = (String)attMap.get(key);
      writePoolValue(rootTag, key, value, out);
    }
  }

  /**
   * Writes each report property through writeProperty, in whatever order the key set of
   * AttributeMap yields.
   */
  private static void writeProperties(String rootTag, OutputStream out, ReportContext report) 
  throws IOException
  {
    AttributeMap attMap = report.getProperties();
    Set keys = attMap.keys();
    Iterator iter = keys.iterator();
    while(iter.hasNext())
    {
      String key = (String)iter.next();
      String value = attMap.get(key);
      writeProperty(rootTag, key, value, out);
    }
  }

  private static void writeEntries(String rootTag, Survey preFetchedSurvey, OutputStream out, ReportContext report) 
  throws IOException
  {
    Iterator iter = report.getElementMap().keys().iterator();
    while(iter.hasNext())
    {
      // Keys of the element map are Long question ids; each is turned into the survey's question
      // number, so the number, not the id, is what writeEntry prints.
      long id = ((Long)iter.next()).longValue();
      // getEntry may return null for an id; writeEntry then writes nothing for it.
      ReportData rData = report.getEntry(id);
      writeEntry(rootTag,preFetchedSurvey.getQuestionNumber(id), rData, out);
    }
  }

  private static void writeElement(OutputStream out,ReportElement reportElement)
  throws IOException
  {
    // Uses the same StringTable key as writeNode for its attribute prefix.
    String rootTag = StringTable.get(284079);

    Utilities.write(out,StringTable.get(284876));
    Utilities.write(out,StringTable.get(284896));
    Utilities.write(out,reportElement.getName());
    Utilities.write(out,StringTable.get(284928));
    writeAttribute(rootTag, StringTable.get(81823), reportElement.getHeading(),out);
    writeAttribute(rootTag, StringTable.get(157937), reportElement.getDescription(),out);
    writeAttribute(rootTag, StringTable.get(279020), ""+reportElement.getNumericPrecision(),out);
    writeAttribute(rootTag, StringTable.get(279037), ""+reportElement.getAllQuestions(),out);
    // The report types are written in their toString form, so the output text depends on that
    // type's toString.
    writeAttribute(rootTag, StringTable.get(279050), reportElement.getReportTypes().toString(),out);
    StringList pluginReportTypes = reportElement.getPluginReportTypes();

    // Each plugin report type gets its own fragment pair; a null list writes none.
    if (pluginReportTypes != null)
    {
      for (int i = 0; i < pluginReportTypes.size(); ++i)
      {
        Utilities.write(out,StringTable.get(284954));
        Utilities.write(out,pluginReportTypes.get(i));
        Utilities.write(out,StringTable.get(284976));
      }
    }
    // Question numbers are listed only when the element does not cover all questions; when
    // getAllQuestions is true the list is skipped even if it exists.
    if(!reportElement.getAllQuestions())
    {  
      IntList questions = reportElement.getQuestionNumbers();
      if (questions != null)
      {
        for(int i=0;i<questions.size();i++)
        {
          Utilities.write(out,StringTable.get(284998));
          Utilities.write(out,""+questions.get(i));
          Utilities.write(out,StringTable.get(285025));
        }
      }
    }
    // One item prefix is shared by all three attribute groups below.
    String itemTag = StringTable.get(285052);
    AttributeMap attMap = reportElement.getElementAttributes();
    // A group's opening and closing fragments appear only when its map has at least one entry, so
    // an empty group leaves no output.
    if ((attMap != null) &&(attMap.size() > 0))
    {
      // Copying into a TreeMap writes keys in sorted order, e.g. keys "b","a" come out as "a","b",
      // which keeps the output stable across runs.
      TreeMap sorted = new TreeMap(attMap.asMap());
      Utilities.write(out,StringTable.get(285057));
      Iterator iter = sorted.keySet().iterator();
      while(iter.hasNext())
      {
        String key = (String)iter.next();
        String value = (String)sorted.get(key);
        writeAttribute(itemTag, key,value,out);
      }
      Utilities.write(out,StringTable.get(285082));
    }
    // The barchart and piechart groups follow the same pattern, so groups that are present appear
    // in the order element, barchart, piechart.
    attMap = reportElement.getBarchartAttributes();
    if ((attMap != null) &&(attMap.size() > 0))
    {
      TreeMap sorted = new TreeMap(attMap.asMap());
      Utilities.write(out,StringTable.get(285108));
      Iterator iter = sorted.keySet().iterator();
      while(iter.hasNext())
      {
        String key = (String)iter.next();
        String value = (String)sorted.get(key);
        writeAttribute(itemTag, key,value,out);
      }
      Utilities.write(out,StringTable.get(285134));
    }
    attMap = reportElement.getPiechartAttributes();
    if ((attMap != null) &&(attMap.size() > 0))
    {
      TreeMap sorted = new TreeMap(attMap.asMap());
      Utilities.write(out,StringTable.get(285161));
      Iterator iter = sorted.keySet().iterator();
      while(iter.hasNext())
      {
        String key = (String)iter.next();
        String value = (String)sorted.get(key);
        writeAttribute(itemTag, key,value,out);
      }
      Utilities.write(out,StringTable.get(285187));
    }
    Utilities.write(out,StringTable.get(285214));
  }

  /**
   * Writes one filter node: its label and level, its start and end ids, then one block per
   * condition holding its optional label, type, question position, optional expression and
   * criteria values.
   */
  private static void writeNode(Survey preFetchedSurvey,
                                   OutputStream out,
                                   ReportNode node) 
  throws IOException
  {
    String rootTag = StringTable.get(284079);
    Utilities.write(out,StringTable.get(284083));
      Utilities.write(out,StringTable.get(284102));
      Utilities.write(out,node.getLabel());
      Utilities.write(out,StringTable.get(284133));

      Utilities.write(out,StringTable.get(284158));
      Utilities.write(out,""+node.getLevel());
      Utilities.write(out,StringTable.get(284180));

      // The ids are concatenated onto "", so the text is never empty and writeAttribute writes
      // both pairs every time.
      writeAttribute(rootTag, StringTable.get(208531), ""+node.getStartId(),out);
      writeAttribute(rootTag, StringTable.get(208541), ""+node.getEndId(),out);
    
      ArrayList conditions = node.getChildren();
    
      // A node with null children writes no condition blocks but still writes its closing
      // fragment.
      if(conditions != null)
      {  
        for(int j=0;j<conditions.size();j++)
        {
          FilterCondition cond = (FilterCondition)conditions.get(j);
          
          Utilities.write(out,StringTable.get(284202));
          if(cond.getLabel() != null)
          {  
            Utilities.write(out,StringTable.get(284227));
            Utilities.write(out,cond.getLabel());
            Utilities.write(out,StringTable.get(284256));
          }
           
          Utilities.write(out,StringTable.get(284278));
          Utilities.write(out,""+cond.getType());
          Utilities.write(out,StringTable.get(284298));
          
          Utilities.write(out,StringTable.get(284317));
          // The condition's question is written as its 1-based position in the survey rather than
          // its id; an id absent from the survey is written as 0.
          Utilities.write(out,""+getQuestionPosition(preFetchedSurvey,cond.getQuestionId()));
          Utilities.write(out,StringTable.get(284341));
          if(cond.getExpression() != null)
          {
            Utilities.write(out,StringTable.get(284364));
            Utilities.write(out,cond.getExpression().toString());
            Utilities.write(out,StringTable.get(284382));
          }
          ArrayList values = cond.getCriteriaValues();
          if (values != null)
          {
            for(int k=0;k<values.size();k++)
            {  
              CriteriaValue value = (CriteriaValue)values.get(k);
              Utilities.write(out,StringTable.get(284399));
              // Each field below is written only when it differs from its sentinel:
              // Double.MIN_VALUE for the double minimum, Double.MAX_VALUE for the double maximum,
              // Long.MIN_VALUE and Long.MAX_VALUE for the long bounds, a negative number for the
              // indexes, and null for the string.
              if(value.getMinDouble() != Double.MIN_VALUE)
              {  
                Utilities.write(out,StringTable.get(284423));
                Utilities.write(out,""+value.getMinDouble());
                Utilities.write(out,StringTable.get(284449));
              }  
              if(value.getMaxDouble() < Double.MAX_VALUE)
              {
                Utilities.write(out,StringTable.get(284473));
                Utilities.write(out,""+value.getMaxDouble());
                Utilities.write(out,StringTable.get(284499));
              }
              // Example: a minLong of 5 is written, while Long.MIN_VALUE leaves the field out.
              if(value.getMinLong() > Long.MIN_VALUE)
              {  
                Utilities.write(out,StringTable.get(284523));
                Utilities.write(out,""+value.getMinLong());
                Utilities.write(out,StringTable.get(284547));
              }
              if(value.getMaxLong() < Long.MAX_VALUE)
              {
                Utilities.write(out,StringTable.get(284569));
                Utilities.write(out,""+value.getMaxLong());
                Utilities.write(out,StringTable.get(284593));
              }
              // For all three indexes, 0 counts as set and any negative value means the field is
              // omitted.
              if(value.getValueIndex() >= 0)
              {  
                Utilities.write(out,StringTable.get(284615));
                Utilities.write(out,""+value.getValueIndex());
                Utilities.write(out,StringTable.get(284638));
              }
              if(value.getAnswerIndex() >= 0)
              {
                Utilities.write(out,StringTable.get(284659));
                Utilities.write(out,""+value.getAnswerIndex());
                Utilities.write(out,StringTable.get(284682));
              }
              if(value.getOptionIndex() >= 0)
              {
                Utilities.write(out,StringTable.get(284703));
                Utilities.write(out,""+value.getOptionIndex());
                Utilities.write(out,StringTable.get(284733));
              }
              if(value.getStringValue() != null)
              {
                Utilities.write(out,StringTable.get(284761));
                Utilities.write(out,value.getStringValue());
                Utilities.write(out,StringTable.get(284784));
              }
              // Every criteria value gets its closing fragment, even when none of its fields were
              // written.
              Utilities.write(out,StringTable.get(284805));
            }
          }
          Utilities.write(out,StringTable.get(284830));
        }
      }
    Utilities.write(out,StringTable.get(284856));
  }
  
  /**
   * Writes one name/value pair: an opening fragment built from outputName, the name between two
   * fragments, the value between two more, and a closing fragment; a null or empty value writes
   * nothing, not even the name.
   */
  private static void writePoolValue(String outputName, 
                                      String attributeName,
                                      String attributeValue,
                                      OutputStream out) 
  throws IOException
  {
    if ((attributeValue == null) || (attributeValue.equals("")))
    {
      return;
    }
    // Keys 2873, 283839 and 283924 are combined with the identifier in every pair writer; only the
    // middle keys differ between writePoolValue, writeProperty and writeAttribute.
    Utilities.write(out,outputName+StringTable.get(2873)
      +StringTable.get(279366)+StringTable.get(283835));
      Utilities.write(out,outputName+StringTable.get(283839)
      +StringTable.get(277538)+StringTable.get(2875));
    Utilities.write(out,attributeName);
    Utilities.write(out,StringTable.get(284035));
    Utilities.write(out,outputName+StringTable.get(283839)
      +StringTable.get(277522)+StringTable.get(283871));
    Utilities.write(out,attributeValue);
    Utilities.write(out,StringTable.get(284055));
    Utilities.write(out,outputName+StringTable.get(283924)
      +StringTable.get(279366)+StringTable.get(283835));
  }

  /**
   * Same layout and empty-value rule as writePoolValue, using its own StringTable keys for the
   * surrounding fragments.
   */
  private static void writeProperty(String outputName, String description,String longText,OutputStream out) 
  throws IOException
  {
    if ((longText == null) || (longText.equals("")))
    {
      return;
    }
    Utilities.write(out,outputName+StringTable.get(2873)
      +StringTable.get(279377)+StringTable.get(283835));
      Utilities.write(out,outputName+StringTable.get(283839)
      +StringTable.get(277503)+StringTable.get(2875));
    Utilities.write(out,description);
    Utilities.write(out,StringTable.get(283983));
    Utilities.write(out,outputName+StringTable.get(283839)
      +StringTable.get(277483)+StringTable.get(283871));
    Utilities.write(out,longText);
    Utilities.write(out,StringTable.get(284007));
    Utilities.write(out,outputName+StringTable.get(283924)
      +StringTable.get(279377)+StringTable.get(283835));
  }

  /**
   * Callers that pass ""+x for numbers or booleans always get output, since that text is never
   * empty; values taken straight from String getters may be null and then write nothing.
   */
  private static void writeAttribute(String outputIdentifier,
                                   String description, 
                                   String longText, 
                                   OutputStream out) 
  throws IOException
  {
    if ((longText == null) || (longText.equals("")))
    {
      return;
    }
    Utilities.write(out, outputIdentifier+StringTable.get(2873)
        +StringTable.get(278914)+StringTable.get(283835));
      Utilities.write(out, outputIdentifier+StringTable.get(283839)
        +StringTable.get(277469)+StringTable.get(2875));
    Utilities.write(out, description);
    Utilities.write(out,StringTable.get(283941));
    Utilities.write(out, outputIdentifier+StringTable.get(283839)
      +StringTable.get(277454)+StringTable.get(283871));
    Utilities.write(out, longText);
    Utilities.write(out, StringTable.get(283960));
    Utilities.write(out, outputIdentifier+StringTable.get(283924)
      +StringTable.get(278914)+StringTable.get(283835));
  }

  /**
   * outputName prefixes everything; id is the survey question number from writeEntries. Writes the
   * number and label, an optional frequency table with its total, then three value maps and two
   * frequency maps.
   */
  private static void writeEntry(String outputName,
                          int id, 
                          ReportData rData, 
                          OutputStream out) 
  throws IOException
  {
      // Null or excluded data writes no opening or closing fragment, so the entry is absent
      // entirely.
      if(!isVisible(rData))
      {  
        return;
      }
    Utilities.write(out, outputName+StringTable.get(2873)
        +StringTable.get(278056)+StringTable.get(283835));
      Utilities.write(out, outputName+StringTable.get(283839)
        +StringTable.get(277872)+StringTable.get(2875));
      Utilities.write(out,""+id);
      Utilities.write(out, StringTable.get(283842));
      Utilities.write(out, outputName+StringTable.get(283839)
        +StringTable.get(277946)+StringTable.get(283871));
      Utilities.write(out, rData.getLabel());
      Utilities.write(out, StringTable.get(283927));
      // The frequency block, with the table's toString form and its total, is written only when
      // the data has a frequency table.
      FrequencyTable freq = rData.getFrequencies();
      if (freq != null)
      {
        Utilities.write(out, outputName+StringTable.get(283839)
          +StringTable.get(277882)+StringTable.get(283835));
        Utilities.write(out, outputName+StringTable.get(283857)
          +StringTable.get(283861)+StringTable.get(283871));
          Utilities.write(out, freq.toString());
        Utilities.write(out, StringTable.get(283882));
        Utilities.write(out, outputName+StringTable.get(283857)
          +StringTable.get(275986)+StringTable.get(283871));
          Utilities.write(out, ""+freq.getTotal());
        Utilities.write(out, StringTable.get(283900));
        Utilities.write(out, outputName+StringTable.get(283920)
          +StringTable.get(277882)+StringTable.get(283835));
      }
      // All five maps share the identifier outputName plus one suffix and differ only by
      // description; they are written in the order first values, first frequencies, second values,
      // second frequencies, third values.
      writeValueMap(outputName+StringTable.get(80629),
        StringTable.get(277977),
        id,
        rData.getFirstValues(),
        out);
      writeFrequencyMap(outputName+StringTable.get(80629),
        StringTable.get(277989),
        id,
        rData.getFirstFrequencies(),
        out);
      writeValueMap(outputName+StringTable.get(80629),
        StringTable.get(278004),
        id,
        rData.getSecondValues(),
        out);
      writeFrequencyMap(outputName+StringTable.get(80629),
        StringTable.get(278020),
        id,
        rData.getSecondFrequencies(),
        out);
      writeValueMap(outputName+StringTable.get(80629),
        StringTable.get(278039),
        id,
        rData.getThirdValues(),
        out);
      Utilities.write(out, outputName+StringTable.get(283924)
        +StringTable.get(278056)+StringTable.get(283835));
  }

  /**
   * Returns true only for data that is non-null and not excluded; null and excluded data are both
   * hidden.
   */
  private static boolean isVisible(ReportData rData)
  {
    if (rData == null)
    {
      return false;
    }
    if(!rData.isExcluded())
    {
      return true;
    }
    return false;
  }

  
  /**
   * Writes one block per key whose value is non-empty, with the key and value written as they are;
   * precismap must be non-null because keys() is called on it directly.
   */
  private static void writeValueMap(String outputIdentifier,
                                String description,
                                int id,
                                AttributeMap precismap, 
                                OutputStream out)
  throws IOException
  {
      Iterator iterator = precismap.keys().iterator();
      while(iterator.hasNext())
      {  
        String qId = (String)iterator.next();
        String distribution = precismap.get(qId);
        // Both null and empty strings are skipped, so no block with an empty value is written.
        if(Utilities.isNullOrEmpty(distribution))
        {  
          continue;
        }
        Utilities.write(out,outputIdentifier+StringTable.get(2873)
          +description
          +StringTable.get(283835));
        Utilities.write(out,outputIdentifier+StringTable.get(283839)
          +StringTable.get(277872)+StringTable.get(2875));
        Utilities.write(out,qId);
        Utilities.write(out, StringTable.get(283842));
        Utilities.write(out,outputIdentifier+StringTable.get(283839)
          +StringTable.get(277946)+StringTable.get(283871));
        Utilities.write(out,distribution);
        Utilities.write(out, StringTable.get(283927));
        Utilities.write(out,outputIdentifier+StringTable.get(283924)
          +description
          +StringTable.get(283835));
      }
  }
  
  /**
   * Works like writeValueMap but each value is a FrequencyTable, written as its toString form
   * followed by its total; piechartmap must be non-null because keySet() is called on it first.
   */
  private static void writeFrequencyMap(String outputIdentifier,
                                   String description,
                                   int id,
                                   HashMap piechartmap,
                                   OutputStream out)
  throws IOException
  {  
    Iterator iterator = piechartmap.keySet().iterator();
    while(iterator.hasNext())
    {  
      String qId = (String)iterator.next();
      FrequencyTable freq = null;
      if (piechartmap != null)
      {
        // Each value is cast to FrequencyTable, so a value of another type throws
        // ClassCastException; keys mapped to null are skipped.
        freq = (FrequencyTable)piechartmap.get(qId);
      }
      if ((freq == null) || (freq == null))
      {
        continue;
      }
      Utilities.write(out,outputIdentifier+StringTable.get(2873)
        +description
        +StringTable.get(283835));
      Utilities.write(out,outputIdentifier+StringTable.get(283839)
        +StringTable.get(277872)+StringTable.get(2875));
      Utilities.write(out,qId);
      Utilities.write(out, StringTable.get(283842));
      Utilities.write(out, outputIdentifier+StringTable.get(283839)
        +StringTable.get(277882)+StringTable.get(283835));
      Utilities.write(out, outputIdentifier+StringTable.get(283857)
        +StringTable.get(283861)+StringTable.get(283871));
      Utilities.write(out, freq.toString());
      Utilities.write(out, StringTable.get(283882));
      Utilities.write(out, outputIdentifier+StringTable.get(283857)
        +StringTable.get(275986)+StringTable.get(283871));
      Utilities.write(out, ""+freq.getTotal());
      Utilities.write(out, StringTable.get(283900));
      Utilities.write(out, outputIdentifier+StringTable.get(283920)
        +StringTable.get(277882)+StringTable.get(283835));
      Utilities.write(out,outputIdentifier+StringTable.get(283924)
        +description
        +StringTable.get(283835));
    }  
  }
    
  // 1-based position of the question in the survey, 0 if not found
  private static int getQuestionPosition(Survey preFetchedSurvey, long questionId)
  {
    // Scans linearly by question id and the first match wins, so duplicate ids report the earlier
    // position; a match at index 2 returns 3.
    ArrayList valueArray = preFetchedSurvey.getQuestions();
    for(int i=0;i<valueArray.size();i++)
    {  
      if(((Question)valueArray.get(i)).getId()== questionId)
      {  
        return i + 1;
      }
    }
    // Because real positions start at 1, this value cannot be mistaken for a found question.
    return 0;
  }

}
