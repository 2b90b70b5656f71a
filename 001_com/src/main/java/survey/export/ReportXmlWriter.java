/*
 * Serializes one report definition, looked up by ID for a given user, as a stream of tagged text
 * built from fixed pieces in StringTable and the report's own values. writeReport fixes the order:
 * report name and flags, texts, export options, cached per-question labels, each element, then
 * each filter, then the closing piece. The helpers writeAttribute, writeReportText,
 * writeExportOption and the two mapping writers share one shape: a prefix, an opening piece, a
 * name part, a value part and a closing piece, and they drop null or empty values. Each write goes
 * straight to the stream through Utilities.write in the caller's encoding, and any failure
 * surfaces as an ImportException.
 */
package survey.export;

import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportFilter;
import com.bridalix.survey.business.report.ReportTexts;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.business.report.ReportAttributes;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.util.Utilities;

import com.bridalix.util.TypedList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

/**
 * Writes report definitions to a stream.
 */
public class ReportXmlWriter
    {

    /**
     * Writes the given report data to stream.
     * @param reportId The ID of the report.
     * @param user The user for which this report is generated.
     * @param survey The survey to get report data from.
     * @param stream Destination stream.
     * @param encoding The character set used when writing stream.
     * @exception ImportException If something went wrong.
    */
    protected static void writeReport(long reportId, User2 user, SurveyProxy survey, OutputStream stream, String encoding)
        throws ImportException
        {
        // The try block also covers the report lookup, so runtime failures such as a missing
        // report or a failed cast are converted along with IOExceptions.
        try
            {
            // If no report comes back, the first use of r throws a NullPointerException, which the
            // catch below turns into an ImportException.
            Report r = ReportManager.getReport(user, reportId, 0);
            // This prefix is passed to every report-level helper, so heading, flags, texts,
            // options and question labels all start with the same prefix.
            String tree = StringTable.Table.get(198907);

            // Start report -tag
            Utilities.write(stream, StringTable.Table.get(198910), encoding);
            // The report name is written raw between two fixed pieces, without the empty check
            // that writeAttribute applies.
            Utilities.write(stream, StringTable.Table.get(198922), encoding);
            Utilities.write(stream, r.getName(), encoding);
            Utilities.write(stream, StringTable.Table.get(198946), encoding);

            // Other report values
            Utilities.write(stream, StringTable.Table.get(198965), encoding);
            // This writes true only when the survey's getPollReportId() equals this report's id.
            Utilities.write(stream, String.valueOf(survey.getPollReportId()==reportId), encoding);
            // Closes the poll flag value before the attribute entries begin.
            Utilities.write(stream, StringTable.Table.get(198980), encoding);
           	// These values pass through String.valueOf, so they are never empty and always
           	// written, unlike the language and template name, which may be skipped.
           	writeAttribute(tree, StringTable.Table.get(191206), String.valueOf(r.getIncludeIncomplete()), stream, encoding);
        	writeAttribute(tree, StringTable.Table.get(191224), String.valueOf(r.getCacheOn()), stream, encoding);
        	writeAttribute(tree, StringTable.Table.get(191232), String.valueOf(r.isDirty()), stream, encoding);
           	// The recalculation period is written as its string form, whatever number it holds.
           	writeAttribute(tree, StringTable.Table.get(191256), String.valueOf(r.getRecalculatingPeriode()), stream, encoding);
            // A null or empty language is skipped by writeAttribute.
            writeAttribute(tree, StringTable.Table.get(191277), r.getLanguage(), stream, encoding);
            // The template name is written only when format info exists, and writeAttribute still
            // drops it if the name is null or empty.
            PortalTemplate templInfo = r.getFormatInfo();
            if (templInfo != null)
            	{
				writeAttribute(tree, StringTable.Table.get(191292), templInfo.getTemplateName(), stream, encoding);
            	}
			// The flagged attribute comes after the template name, and the output order follows
			// the order of these calls.
			writeAttribute(tree, StringTable.Table.get(191307), String.valueOf(r.isFlagged()), stream, encoding);

            // Write the report's texts and labels
            writeReportTexts(tree, stream, r, encoding);

            // Write the report's export options
            writeExportOptions(tree, stream, r, encoding);

            // Write the per-question labels
            writeReportLabels(tree, survey, stream, r, encoding);

            // Write the report elements
            ArrayList temp = r.getElementList();
	    	// Elements are written in list order. The list is used without a null check, so
	    	// getElementList must return a list here.
	    	for (int i=0; i<temp.size(); i++)
                {
                // Each entry is cast to ReportElement, so a different type in the list raises a
                // ClassCastException that ends the export.
                ReportElement e = (ReportElement)temp.get(i);
                writeReportElement(stream, e, encoding);
	            }

	        // Write report filters
	    	ArrayList filters = r.getFilterList();
	    	// A null filter list writes no filters at all, and the report is still closed
	    	// normally.
	    	if (filters != null)
	    	    {
				for (int i=0; i < filters.size(); i++)
				    {
					ReportFilter reportFilter = (ReportFilter) filters.get(i);
					// Filters need the survey to turn stored question IDs into question positions.
					writeReportFilter(survey, stream, reportFilter, encoding);
				    }
				}

            // Close the tag
            Utilities.write(stream, StringTable.Table.get(198996), encoding);
            }
        catch (Exception e)
            {
            // The message is a fixed text from the table followed by the full stack trace text, so
            // the original exception survives only as that text.
            throw new ImportException(StringTable.Table.get(199009) + Utilities.getStackTraceAsString(e));
            }
        }

    // Writes the report's heading, description, header and footer texts, and its texts that differ from the defaults.
    private static void writeReportTexts(String tree, OutputStream stream, Report r, String encoding)
		throws IOException
	    {
        // Heading and description use the same attribute names that writeReportElement uses for an
        // element's heading and description.
        writeAttribute(tree, StringTable.Table.get(92395), r.getHeading(), stream, encoding);
        writeAttribute(tree, StringTable.Table.get(174954), r.getDescription(), stream, encoding);

		// The header and footer share these two variables, and the footer code replaces both
		// pieces before using them.
		String s;
		String openTag = StringTable.Table.get(198813);
		String closeTag = StringTable.Table.get(198839);
        s = r.getHeader();
		// The header is written raw between its pieces and only when it is non-null and non-empty.
		if (s != null && !s.equals(""))
			{
			Utilities.write(stream, openTag, encoding);
			Utilities.write(stream, s, encoding);
			Utilities.write(stream, closeTag, encoding);
			}

		s = r.getFooter();
		if (s != null && !s.equals(""))
			{
			// The footer's pieces are loaded only when a footer exists, so an empty footer writes
			// nothing.
			openTag = StringTable.Table.get(198860);
			closeTag = StringTable.Table.get(198886);
			Utilities.write(stream, openTag, encoding);
			Utilities.write(stream, s, encoding);
			Utilities.write(stream, closeTag, encoding);
			}

		// Non-default texts for the report's language, or the default locale if none is set
		ReportTexts labels = r.getStyleSheet();
		// A null language here also means writeReport skipped the language attribute.
		String locale = r.getLanguage();
		// An empty or null language falls back to the fixed locale from the table. The whole locale
		// string is passed as the language part of the Locale.
		HashMap labelsHM = labels.getNonDefaultValues(Utilities.isNotEmpty(locale)? new Locale(locale): new Locale(StringTable.Table.get(84128)));
        // The labels come from a HashMap, so the order of these text entries is not fixed between
        // runs, unlike the sorted element attribute maps.
        for (Iterator i = labelsHM.keySet().iterator(); i.hasNext();)
            {
            String key = (String)i.next();
            // The map key goes into writeReportText's locale parameter and is written as the
            // entry's name.
            writeReportText(tree, key, (String)labelsHM.get(key), stream, encoding);
            }
	    }

	// Writes the entries of the report's export options
	private static void writeExportOptions(String tree, OutputStream stream, Report r, String encoding)
			throws IOException
		{
		// Only the keys of the built options are walked, and each value is looked up again by key.
		CloneableStringMap labelHashMap = r.buildExportOptions();

		for (Iterator iterator = labelHashMap.keySet().iterator(); iterator.hasNext(); )
			{
			String key = (String) iterator.next();
			// writeExportOption drops entries whose value is null or empty, so only options with a
			// definition appear.
			writeExportOption(tree, key, labelHashMap.get(key), stream, encoding);
			}
		}

	// Writes the cached labels of each question
	private static void writeReportLabels(String tree, SurveyProxy survey, OutputStream stream, Report rd, String encoding)
		throws IOException
    	{
		// Every cache key is cast to Long below, so the cache must be keyed by Long. Any other key
		// type ends the export through the ImportException path.
		Set allHeadingsKeys = rd.getCache().keySet();
		for (Iterator iterator = allHeadingsKeys.iterator(); iterator.hasNext(); )
			{
			// Iteration follows the key set of the cache, so the order of question labels depends
			// on that map.
			Long questionId = (Long) iterator.next();
			// These entries may be null, and then writeReportQuestionLabel writes nothing for this question.
			ReportAttributes th = rd.getCachedEntry(questionId.longValue());
			// Entries are keyed by question ID but written under the index from the
			// survey. The parameter named questionId in writeReportQuestionLabel receives that number.
			writeReportQuestionLabel(tree, survey.indexOfQuestionId(questionId.longValue()), th, stream, encoding);
			}
    	}

    // Writes one report element
    private static void writeReportElement(OutputStream stream, ReportElement e, String encoding)
		throws IOException
		{
	    // This is the same prefix used by writeReportFilter for filters. It differs from the
	    // report-level prefix.
	    String tree = StringTable.Table.get(197645);

        // Opens the element and writes its name raw between two fixed pieces.
        Utilities.write(stream, StringTable.Table.get(198454), encoding);
        Utilities.write(stream, StringTable.Table.get(198474), encoding);
        Utilities.write(stream, e.getName(), encoding);
        Utilities.write(stream, StringTable.Table.get(198506), encoding);

        // Write element properties
        writeAttribute(tree, StringTable.Table.get(92395), e.getHeading(), stream, encoding);
        writeAttribute(tree, StringTable.Table.get(174954), e.getDescription(), stream, encoding);
		// Precision and the all-questions flag pass through String.valueOf, so they are always
		// written; the report types go out as their toString form.
		writeAttribute(tree, StringTable.Table.get(187395), String.valueOf(e.getNumericPrecision()), stream, encoding);
		writeAttribute(tree, StringTable.Table.get(187412), String.valueOf(e.getAllQuestions()), stream, encoding);
		writeAttribute(tree, StringTable.Table.get(187425), e.getReportTypes().toString(), stream, encoding);
		// Each plugin report type becomes its own tag, in list order, and a null list writes none.
		StringList pluginTypes = e.getPluginReportTypes();
		if (pluginTypes != null)
			{
			for (int i=0; i<pluginTypes.size(); i++)
				{
				Utilities.write(stream, StringTable.Table.get(198532), encoding);
				Utilities.write(stream, pluginTypes.get(i), encoding);
				Utilities.write(stream, StringTable.Table.get(198554), encoding);
				}
			}
		if (!e.getAllQuestions())		// If all questions are selected, the following list is irrelevant.
			{
			// Each stored question number gets its own tag and is written as stored, in list
			// order.
			IntegerList qNumbs = e.getQuestionNumbers();
			if (qNumbs != null)
				{
				for (int i=0; i<qNumbs.size(); i++)
					{
					Utilities.write(stream, StringTable.Table.get(198576), encoding);
					Utilities.write(stream, String.valueOf(qNumbs.get(i)), encoding);
					Utilities.write(stream, StringTable.Table.get(198603), encoding);
					}
				}
			}
        // From here on a different prefix is used, so the entries of the attribute maps get a
        // prefix that differs from the element properties above.
        tree = StringTable.Table.get(198630);
		// Write barchart, piechart and elements attributes
		CloneableStringMap atts = e.getElementAttributes();
		if (atts != null  &&  atts.size()>0)
		    {
			// Copying into a TreeMap sorts the keys, so the output order is stable; for example,
			// keys "width" and "color" come out as "color", then "width".
			TreeMap sorted = new TreeMap(atts.getMap());
			// The group's opening and closing pieces are written only when the map has at least
			// one entry, so an empty map leaves no trace.
			Utilities.write(stream, StringTable.Table.get(198635), encoding);
			for (Iterator iterator = sorted.keySet().iterator(); iterator.hasNext(); )
				{
				String key = (String) iterator.next();
				writeAttribute(tree, key, (String)sorted.get(key), stream, encoding);
				}
			Utilities.write(stream, StringTable.Table.get(198660), encoding);
		    }
		// Bar chart attributes follow the same pattern with their own group pieces.
		atts = e.getBarchartAttributes();
		if (atts != null  &&  atts.size()>0)
		    {
			TreeMap sorted = new TreeMap(atts.getMap());
			Utilities.write(stream, StringTable.Table.get(198686), encoding);
			for (Iterator iterator = sorted.keySet().iterator(); iterator.hasNext(); )
				{
				String key = (String) iterator.next();
				writeAttribute(tree, key, (String)sorted.get(key), stream, encoding);
				}
			Utilities.write(stream, StringTable.Table.get(198712), encoding);
		    }
		// Pie chart attributes follow the same pattern with their own group pieces.
		atts = e.getPiechartAttributes();
		if (atts != null  &&  atts.size()>0)
		    {
			TreeMap sorted = new TreeMap(atts.getMap());
			Utilities.write(stream, StringTable.Table.get(198739), encoding);
			for (Iterator iterator = sorted.keySet().iterator(); iterator.hasNext(); )
				{
				String key = (String) iterator.next();
				writeAttribute(tree, key, (String)sorted.get(key), stream, encoding);
				}
			Utilities.write(stream, StringTable.Table.get(198765), encoding);
		    }

		// Closes the element after all three attribute groups.
		Utilities.write(stream, StringTable.Table.get(198792), encoding);
		}

    // Writes one report filter
    private static void writeReportFilter(SurveyProxy survey, OutputStream stream, ReportFilter rf, String encoding)
  			throws IOException
  		{
  	    // Filters use the same prefix as elements for their date attributes.
  	    String tree = StringTable.Table.get(197645);

		Utilities.write(stream, StringTable.Table.get(197649), encoding);
		Utilities.write(stream, StringTable.Table.get(197668), encoding);
		Utilities.write(stream, rf.getFilterName(), encoding);
		Utilities.write(stream, StringTable.Table.get(197699), encoding);

        // Write filter properties
		Utilities.write(stream, StringTable.Table.get(197724), encoding);
		// The filter type is written as its numeric string form, between two fixed pieces.
		Utilities.write(stream, String.valueOf(rf.getFilterType()), encoding);
		Utilities.write(stream, StringTable.Table.get(197746), encoding);
		// Start and stop dates pass through String.valueOf and then writeAttribute, so they are
		// written whenever their text is non-empty.
		writeAttribute(tree, StringTable.Table.get(187280), String.valueOf(rf.getStartDate()), stream, encoding);
	    writeAttribute(tree, StringTable.Table.get(187290), String.valueOf(rf.getStopDate()), stream, encoding);

  		// Each condition becomes one wrapped block; a null list writes no conditions, but the
  		// filter is still closed.
  		ArrayList constraints = rf.getQuestions();
  		if (constraints != null)
  			{
  			for (int i=0; i<constraints.size(); i++)
 		       	{
  				QuestionCondition rc = (QuestionCondition)constraints.get(i);
   			    Utilities.write(stream, StringTable.Table.get(197768), encoding);

  				// The condition name is optional, and a null name leaves out its whole tag.
  				if (rc.getConditionName() != null)
  					{
  					Utilities.write(stream, StringTable.Table.get(197793), encoding);
  					Utilities.write(stream, rc.getConditionName(), encoding);
  					Utilities.write(stream, StringTable.Table.get(197822), encoding);
  					}

  				// constraint type and 1-based index of the referred question
  				Utilities.write(stream, StringTable.Table.get(197844), encoding);
  				Utilities.write(stream, String.valueOf(rc.getConditionType()), encoding);
  				Utilities.write(stream, StringTable.Table.get(197864), encoding);
  				Utilities.write(stream, StringTable.Table.get(197883), encoding);
  				// The question is written by position rather than by ID; a question that is third
  				// in the survey is written as 3, and an unknown ID is written as 0.
  				Utilities.write(stream, String.valueOf(getQuestionNumber(survey, rc.getQuestionId())), encoding);
  				Utilities.write(stream, StringTable.Table.get(197907), encoding);
  				// The filter array is written in its toString form, and only when it is present.
  				if (rc.getFilterArray() != null)
      				{
  					Utilities.write(stream, StringTable.Table.get(197930), encoding);
  	    			Utilities.write(stream, rc.getFilterArray().toString(), encoding);
  	    			Utilities.write(stream, StringTable.Table.get(197948), encoding);
      				}

  				// constraint choices
  				ArrayList tags = rc.getOptions();
  				if (tags != null)
					{
	  				for (int j=0; j<tags.size(); j++)
	  					{
	  					// Each option writes only the fields that differ from their unset markers.
	  					// An option with only a text value writes just the text tag, provided the
	  					// numeric fields hold their markers.
	  					QuestionConditionOption ci = (QuestionConditionOption)tags.get(j);
	   				    Utilities.write(stream, StringTable.Table.get(197965), encoding);
	  					// Only the exact value Double.MIN_VALUE, the smallest positive double,
	  					// counts as unset; values such as 0.0 or -5.0 are written.
	  					if (ci.getDoubleValue1() != Double.MIN_VALUE)
	 	  					{
	  		  				Utilities.write(stream, StringTable.Table.get(197989), encoding);
	 	  	   				Utilities.write(stream, String.valueOf(ci.getDoubleValue1()), encoding);
	 	  	   				Utilities.write(stream, StringTable.Table.get(198015), encoding);
	 	  					}
	  					// Double.MAX_VALUE counts as unset for the upper value, and positive
	  					// infinity is also skipped because it is not less than MAX_VALUE.
	  					if (ci.getDoubleValue2() < Double.MAX_VALUE)
	 	  					{
	 	  		  			Utilities.write(stream, StringTable.Table.get(198039), encoding);
	 	  	   				Utilities.write(stream, String.valueOf(ci.getDoubleValue2()), encoding);
	 	  	   				Utilities.write(stream, StringTable.Table.get(198065), encoding);
	 	  					}
	  					// Long.MIN_VALUE marks an unset lower value; every other value is written.
	  					if (ci.getLongValue1() > Long.MIN_VALUE)
	  						{
	 	  		  			Utilities.write(stream, StringTable.Table.get(198089), encoding);
	 	  	   				Utilities.write(stream, String.valueOf(ci.getLongValue1()), encoding);
	 	  	   				Utilities.write(stream, StringTable.Table.get(198113), encoding);
	 	  						}
  						// Long.MAX_VALUE marks an unset upper value; every other value is written.
  						if (ci.getLongValue2() < Long.MAX_VALUE)
	  						{
	 	  		  			Utilities.write(stream, StringTable.Table.get(198135), encoding);
	 	  	   				Utilities.write(stream, String.valueOf(ci.getLongValue2()), encoding);
	 	  	   				Utilities.write(stream, StringTable.Table.get(198159), encoding);
	 	  						}
  						// Negative positions mean unset, while position 0 is a real value and is
  						// written.
  						if (ci.getPosition1() >= 0)
	  						{
	 	  		  			Utilities.write(stream, StringTable.Table.get(198181), encoding);
	 	  	   				Utilities.write(stream, String.valueOf(ci.getPosition1()), encoding);
	 	  	   				Utilities.write(stream, StringTable.Table.get(198204), encoding);
	 	  						}
  						if (ci.getPosition2() >= 0)
	  						{
	 	  		  			Utilities.write(stream, StringTable.Table.get(198225), encoding);
	 	  	   				Utilities.write(stream, String.valueOf(ci.getPosition2()), encoding);
	 	  	   				Utilities.write(stream, StringTable.Table.get(198248), encoding);
	 	  						}
  						// The tag field position follows the same rule: negative means unset, and
  						// 0 or more is written.
  						if (ci.getTagFieldPosition() >= 0)
	  						{
	 	  		  			Utilities.write(stream, StringTable.Table.get(198269), encoding);
	 	  	   				Utilities.write(stream, String.valueOf(ci.getTagFieldPosition()), encoding);
	 	  	   				Utilities.write(stream, StringTable.Table.get(198299), encoding);
	 	  						}
  						// A null text is skipped, but an empty string is still written as an empty
  						// tag.
  						if (ci.getTextValue() != null)
	  						{
	 	  		  			Utilities.write(stream, StringTable.Table.get(198327), encoding);
	 	  	   				Utilities.write(stream, ci.getTextValue(), encoding);
	 	  	   				Utilities.write(stream, StringTable.Table.get(198359), encoding);
	 	  						}
	 	  				Utilities.write(stream, StringTable.Table.get(198383), encoding);
	  					}
					}
	   				// Closes the condition block after its optional name, type, question number,
	   				// array and options.
	   				Utilities.write(stream, StringTable.Table.get(198408), encoding);
 		       	}
  			}

	    // Closes the filter after all its conditions.
	    Utilities.write(stream, StringTable.Table.get(198434), encoding);
  		}

    /**
     * Emits one text entry as four pieces: opening, name (the key passed in as locale), value and
     * closing. A null or empty label writes nothing.
     */
    private static void writeReportText(String tree, String locale, String label, OutputStream stream, String encoding)
    	throws IOException
	    {
    	if (label != null  &&  !label.equals(""))
    		{
			// The prefix goes in front of the opening, name, value and closing pieces, so entries
			// nest under whatever prefix the caller passes.
			Utilities.write(stream, tree + StringTable.Table.get(3209) + StringTable.Table.get(191351) + StringTable.Table.get(197399), encoding);
			Utilities.write(stream, tree + StringTable.Table.get(197403) + StringTable.Table.get(185770) + StringTable.Table.get(3211), encoding);
			Utilities.write(stream, locale, encoding);
			Utilities.write(stream, StringTable.Table.get(197601), encoding);
			Utilities.write(stream, tree + StringTable.Table.get(197403) + StringTable.Table.get(185754) + StringTable.Table.get(197435), encoding);
			Utilities.write(stream, label, encoding);
			Utilities.write(stream, StringTable.Table.get(197621), encoding);
			Utilities.write(stream, tree + StringTable.Table.get(197488) + StringTable.Table.get(191351) + StringTable.Table.get(197399), encoding);
    		}
	    }

	// Writes one entry of the report's export options, if its value is not empty
	private static void writeExportOption(String tree, String locale, String definition, OutputStream stream, String encoding) throws IOException
		{
		// Same four-piece shape as writeReportText, with its own tag pieces; a null or empty
		// definition writes nothing.
		if (definition != null && !definition.equals(""))
			{
			Utilities.write(stream, tree + StringTable.Table.get(3209) + StringTable.Table.get(191362) + StringTable.Table.get(197399), encoding);
			Utilities.write(stream, tree + StringTable.Table.get(197403) + StringTable.Table.get(185735) + StringTable.Table.get(3211), encoding);
			Utilities.write(stream, locale, encoding);
			Utilities.write(stream, StringTable.Table.get(197549), encoding);
			Utilities.write(stream, tree + StringTable.Table.get(197403) + StringTable.Table.get(185715) + StringTable.Table.get(197435), encoding);
			Utilities.write(stream, definition, encoding);
			Utilities.write(stream, StringTable.Table.get(197573), encoding);
			Utilities.write(stream, tree + StringTable.Table.get(197488) + StringTable.Table.get(191362) + StringTable.Table.get(197399), encoding);
			}
		}

    /**
     * Shared writer for a named value: the name goes into the name slot and the value into the
     * value slot, both framed by the prefix and fixed pieces.
     */
    private static void writeAttribute(String tree, String elem, String label, OutputStream stream, String encoding)
    	throws IOException
	    {
    	// Only null and "" are dropped, so values such as "0" or "false" are still written.
    	if (label != null  &&  !label.equals(""))
    		{
			Utilities.write(stream, tree + StringTable.Table.get(3209) + StringTable.Table.get(185560) + StringTable.Table.get(197399), encoding);
			Utilities.write(stream, tree + StringTable.Table.get(197403) + StringTable.Table.get(185701) + StringTable.Table.get(3211), encoding);
			Utilities.write(stream, elem, encoding);
			Utilities.write(stream, StringTable.Table.get(197507), encoding);
			Utilities.write(stream, tree + StringTable.Table.get(197403) + StringTable.Table.get(185686) + StringTable.Table.get(197435), encoding);
			Utilities.write(stream, label, encoding);
			Utilities.write(stream, StringTable.Table.get(197526), encoding);
			Utilities.write(stream, tree + StringTable.Table.get(197488) + StringTable.Table.get(185560) + StringTable.Table.get(197399), encoding);
    		}
	    }

    private static void writeReportQuestionLabel(String tree, int questionId, ReportAttributes rd, OutputStream stream, String encoding)
		throws IOException
		{
        // Absent or empty entries produce no output at all, not even an empty tag.
        if (!hasContent(rd))
            return;

		// The question index goes into the same name slot that writeMappingLabels uses for its
		// keys, and the title goes into its value slot.
		Utilities.write(stream, tree + StringTable.Table.get(3209) + StringTable.Table.get(186422) + StringTable.Table.get(197399), encoding);
        Utilities.write(stream, tree + StringTable.Table.get(197403) + StringTable.Table.get(186157) + StringTable.Table.get(3211), encoding);
		Utilities.write(stream, String.valueOf(questionId), encoding);
		Utilities.write(stream, StringTable.Table.get(197406), encoding);
		Utilities.write(stream, tree + StringTable.Table.get(197403) + StringTable.Table.get(186312) + StringTable.Table.get(197435), encoding);
		// The title is written without an empty check, because hasContent has already accepted the
		// entry.
		Utilities.write(stream, rd.getTitle(), encoding);
		Utilities.write(stream, StringTable.Table.get(197491), encoding);

		// The data interval is written as its string form plus its type, framed by its own opening
		// and closing pieces.
		TypedList atp = rd.getData();
        // The interval is optional. When present, it is written as its string form followed by its
        // type.
        if (atp != null)
            {
    		Utilities.write(stream, tree + StringTable.Table.get(197403) + StringTable.Table.get(186167) + StringTable.Table.get(197399), encoding);
    		Utilities.write(stream, tree + StringTable.Table.get(197421) + StringTable.Table.get(197425) + StringTable.Table.get(197435), encoding);
    		Utilities.write(stream, atp.toString(), encoding);
    		Utilities.write(stream, StringTable.Table.get(197446), encoding);
    		Utilities.write(stream, tree + StringTable.Table.get(197421) + StringTable.Table.get(182831) + StringTable.Table.get(197435), encoding);
    		Utilities.write(stream, String.valueOf(atp.getType()), encoding);
    		Utilities.write(stream, StringTable.Table.get(197464), encoding);
    		Utilities.write(stream, tree + StringTable.Table.get(197484) + StringTable.Table.get(186167) + StringTable.Table.get(197399), encoding);
            }

        // Label maps and interval maps alternate here. The label maps go through
        // writeMappingLabels and the interval maps through writeMappingIntervals. They are
        // nested one level deeper by the extra prefix, and they are written in this fixed order.
        writeMappingLabels(tree+StringTable.Table.get(197505), StringTable.Table.get(186343), questionId, rd.getElementAttributes(), stream, encoding);
       	// Each interval map goes through writeMappingIntervals, which skips keys whose interval is
       	// missing.
       	writeMappingIntervals(tree+StringTable.Table.get(197505), StringTable.Table.get(186355), questionId, rd.getBarchartDataMap(), stream, encoding);
        writeMappingLabels(tree+StringTable.Table.get(197505), StringTable.Table.get(186370), questionId, rd.getBarchartAttributes(), stream, encoding);
        writeMappingIntervals(tree+StringTable.Table.get(197505), StringTable.Table.get(186386), questionId, rd.getPiechartDataMap(), stream, encoding);
        writeMappingLabels(tree+StringTable.Table.get(197505), StringTable.Table.get(186405), questionId, rd.getPiechartAttributes(), stream, encoding);

        // Closes the question label after all five maps, using the same piece that opened it.
        Utilities.write(stream, tree + StringTable.Table.get(197488) + StringTable.Table.get(186422) + StringTable.Table.get(197399), encoding);
        }

	// Returns true if the entry exists and is not empty
	private static boolean hasContent(ReportAttributes rd)
		{
		// A missing entry is treated like an empty one: nothing is written.
		if (rd == null)
			return false;

		// The entry's own isEmpty decides; a non-null but empty entry counts the same as a missing
		// one.
		if (!rd.isEmpty())
			return true;

		return false;
		}

	// Writes one tag per non-empty entry of the map
    private static void writeMappingLabels(String tree, String elem, int questionId, CloneableStringMap np, OutputStream stream, String encoding)
		throws IOException
		{
		// Holds each map value in turn; the map must not be null because its key set is read
		// directly.
		String precision;
		for (Iterator iterator = np.keySet().iterator(); iterator.hasNext(); )
			{
			String metricKey = (String) iterator.next();
            precision = np.get(metricKey);
            // Keys whose value is null or empty are skipped, so a map of only empty values writes
            // nothing.
            if (Utilities.isNullOrEmpty(precision))
                continue;

    		// Each kept entry is framed by the element name passed in, so the same method serves
    		// the element, bar chart and pie chart label maps.
    		Utilities.write(stream, tree + StringTable.Table.get(3209) + elem + StringTable.Table.get(197399), encoding);
            Utilities.write(stream, tree + StringTable.Table.get(197403) + StringTable.Table.get(186157) + StringTable.Table.get(3211), encoding);
			// The map key fills the name slot and the value fills the value slot, in the same
			// layout the question label uses for its index and title.
			Utilities.write(stream, metricKey, encoding);
			Utilities.write(stream, StringTable.Table.get(197406), encoding);
            Utilities.write(stream, tree + StringTable.Table.get(197403) + StringTable.Table.get(186312) + StringTable.Table.get(197435), encoding);
            Utilities.write(stream, precision, encoding);
			Utilities.write(stream, StringTable.Table.get(197491), encoding);

	        Utilities.write(stream, tree + StringTable.Table.get(197488) + elem + StringTable.Table.get(197399), encoding);
            }
		}

    // Writes one tag per non-null interval of the map
    private static void writeMappingIntervals(String startTree, String elem, int questionId, HashMap styles, OutputStream stream, String encoding)
		throws IOException
		{
		// Holds the interval looked up for the current key.
		TypedList atp = null;
	    // Entries with no interval are skipped. The key is written first, followed by the interval's
	    // string form and its type.
	    for (Iterator iterator = styles.keySet().iterator(); iterator.hasNext(); )
			{
			String key = (String) iterator.next();
            if (styles != null)
                atp = (TypedList)styles.get(key);
            if (atp == null  ||  atp == null)
                continue;

            // The entry is framed by the element name passed in, and the key is written before the
            // nested interval.
            Utilities.write(stream, startTree + StringTable.Table.get(3209) + elem + StringTable.Table.get(197399), encoding);
            Utilities.write(stream, startTree + StringTable.Table.get(197403) + StringTable.Table.get(186157) + StringTable.Table.get(3211), encoding);
            Utilities.write(stream, key, encoding);
            Utilities.write(stream, StringTable.Table.get(197406), encoding);
            // Opens the nested interval, which carries its string form and then its type, in the
            // same layout writeReportQuestionLabel uses for its data.
            Utilities.write(stream, startTree + StringTable.Table.get(197403) + StringTable.Table.get(186167) + StringTable.Table.get(197399), encoding);

    		Utilities.write(stream, startTree + StringTable.Table.get(197421) + StringTable.Table.get(197425) + StringTable.Table.get(197435), encoding);
    		Utilities.write(stream, atp.toString(), encoding);
    		Utilities.write(stream, StringTable.Table.get(197446), encoding);
    		Utilities.write(stream, startTree + StringTable.Table.get(197421) + StringTable.Table.get(182831) + StringTable.Table.get(197435), encoding);
    		Utilities.write(stream, String.valueOf(atp.getType()), encoding);
    		Utilities.write(stream, StringTable.Table.get(197464), encoding);
    		Utilities.write(stream, startTree + StringTable.Table.get(197484) + StringTable.Table.get(186167) + StringTable.Table.get(197399), encoding);

            // Closes the entry with the same element name that opened it.
            Utilities.write(stream, startTree + StringTable.Table.get(197488) + elem + StringTable.Table.get(197399), encoding);
		    }
		}

    // Returns index (1-based) of referred question, 0 otherwise
    private static int getQuestionNumber(SurveyProxy survey, long questionId)
        {
        // Linear scan over the survey's questions, and the first match wins; for IDs [40, 17, 17]
        // and a questionId of 17 the result is 2.
        ArrayList questions = survey.getQuestions();
        for (int i=0; i<questions.size(); i++)
            {
            if (((Question)questions.get(i)).getQuestionId() == questionId)
                return i+1;
            }
        // Also returned for an empty question list, so 0 always means no question with that ID was
        // found.
        return 0;
        }
    }
