/*
 * Serializes one stored survey report into an XML fragment rooted at a report element, written
 * piece by piece to the caller's stream in the given encoding. writeReport loads the report,
 * writes its top-level settings, then hands off to helpers in a fixed order: details and texts,
 * raw-data settings, per-question labels, each element, then each filter. Every helper writes
 * straight to the same stream with hard-coded tab indents and CRLF line ends, so nesting depth
 * depends on the indent strings passed down. Name/value pairs go through shared helpers that drop
 * null or empty values, and exceptions raised while writing are rethrown as an ExportException.
 */
package com.bridalix.survey.business.xml;

import java.io.IOException;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportAttributes;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportFilter;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.business.report.ReportTexts;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.util.TypedList;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds only static helpers; apart from the stream and encoding passed into each call, the methods
 * share no state.
 */
public class ReportXmlWriter {

    /**
     * Produces the whole report element for one report id. Output starts with a single tab and
     * ends with CRLF, so the caller is expected to place it inside an enclosing document. Bytes
     * are written as they are produced, so if an exception occurs the stream keeps a partial
     * fragment without the closing tag, and the caller receives an ExportException.
     */
    protected static void writeReport(long reportId, User2 user, SurveyProxy survey,
            OutputStream fos, String encoding) throws ExportException {

        try {

            // If no report comes back, the first getName call fails and the failure surfaces as an
            // ExportException through the catch below.
            Report report = ReportManager.getReport(user, reportId, 0);

            // Report-level children sit one tab deeper than the report element itself.
            String indent = "\t\t";

            Utilities.write(fos, "\t<report>\r\n", encoding);

            // report name
            Utilities.write(fos, "\t\t<reportName><![CDATA[", encoding);
            // The name is always written, even when empty, unlike the pairs written through
            // writeAttribute.
            Utilities.write(fos, report.getName(), encoding);
            Utilities.write(fos, "]]></reportName>\r\n", encoding);

            // Is this the poll report
            Utilities.write(fos, "\t\t<pollReport>", encoding);
            // True only when the survey's getPollReportId() equals this report's id. It is
            // written as the literal text "true" or "false".
            Utilities.write(fos, (survey.getPollReportId() == reportId) + "", encoding);
            Utilities.write(fos, "</pollReport>\r\n", encoding);

            // Concatenating with "" turns booleans and numbers into non-empty text, so
            // writeAttribute never skips these pairs; a false flag is written as "false".
            writeAttribute(indent, "includeIncomplete", report.getIncludeIncomplete() + "", fos,
                    encoding);

            writeAttribute(indent, "cacheOn", report.getCacheOn() + "", fos, encoding);

            writeAttribute(indent, "availableForRespondents", report.isDirty() + "", fos, encoding);

            writeAttribute(indent, "recalculatingPeriode", report.getRecalculatingPeriode() + "", fos, encoding);

            // The language may be null or empty, and in that case writeAttribute writes nothing
            // for it.
            writeAttribute(indent, "reportLanguage", report.getLanguage(), fos, encoding);

            PortalTemplate pt = report.getFormatInfo();
            // The template name is written only when the report has format info.
            if (pt != null)
                writeAttribute(indent, "reportTemplate", pt.getTemplateName(), fos, encoding);

            writeAttribute(indent, "drilldownsEnabled", report.isFlagged() + "", fos, encoding);

            writeAttribute(indent, "showTOC", report.getShowTOC() + "", fos, encoding);

            // REPORT HEADING DESCRIPTION, REPORT HEADER, FOOTER
            writeReportDetails(indent, fos, report, encoding);

            writeRawDataSettings(indent, fos, report, encoding);

            writeReportLabels(indent, survey, fos, report, encoding);

            // Report elements
            ArrayList elements = report.getElementList();
            // Elements are written in list order, each as its own block nested under the report.
            for (int i = 0; i < elements.size(); i++) {
                writeReportElement(fos, (ReportElement) elements.get(i), encoding);
            }

            // Report filters
            ArrayList filters = report.getFilterList();
            // A null filter list produces no filter output, while the element list above is used
            // without such a check.
            if (filters != null) {
                for (int i = 0; i < filters.size(); i++) {
                    writeReportFilter(survey, fos, (ReportFilter) filters.get(i), encoding);
                }
            }

            Utilities.write(fos, "\t</report>\r\n", encoding);

        } catch (Exception e) {
            // The stack trace becomes part of the message text, so callers see where the failure
            // occurred without the cause object.
            throw new ExportException("unable to include reports:\n" + Utilities.getStackTraceAsString(e));
        }

    }

    /**
     * Writes heading and description as attributes, header and footer as CDATA blocks when
     * present, then the report's text entries for the report's locale.
     */
    private static void writeReportDetails(String indent, OutputStream fos, Report report, String encoding) throws IOException {

        writeAttribute(indent, "heading", report.getHeading(), fos, encoding);
        writeAttribute(indent, "description", report.getDescription(), fos, encoding);

        String header = report.getHeader();
        // An empty header is treated the same as a missing one, matching the skip rule in
        // writeAttribute.
        if (header != null && !header.equals("")) {
            Utilities.write(fos, "\t\t<reportHeader><![CDATA[", encoding);
            Utilities.write(fos, header, encoding);
            Utilities.write(fos, "]]></reportHeader>\r\n", encoding);
        }

        String footer = report.getFooter();
        if (footer != null && !footer.equals("")) {
            Utilities.write(fos, "\t\t<reportFooter><![CDATA[", encoding);
            Utilities.write(fos, footer, encoding);
            Utilities.write(fos, "]]></reportFooter>\r\n", encoding);
        }

        // REPORT TEXTS
        ReportTexts texts = report.getStyleSheet();
        String language = report.getLanguage();
        // The locale for looking up texts falls back to English when the report language fails
        // isValidLanguage; for example, a null or unrecognised language yields Locale("en").
        Locale locale = null;
        if (Utilities.isValidLanguage(language))
            locale = new Locale(language);
        else
            locale = new Locale("en");

        // The entries come from a HashMap, so the order of reportText elements is not defined and
        // may differ between runs.
        HashMap styleSheet = texts.getNonDefaultValues(locale);
        Set keys = styleSheet.keySet();
        for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            String value = (String) styleSheet.get(key);
            writeReportText(indent, key, value, fos, encoding);

        }
    }

    /**
     * Writes each export option as a rawDataSetting; the order follows the option map's key set,
     * and empty values are dropped by writeRawDataSetting.
     */
    private static void writeRawDataSettings(String indent, OutputStream fos, Report report, String encoding) throws IOException {

        CloneableStringMap rawDataOptions = report.buildExportOptions();
        Set keys = rawDataOptions.keySet();

        for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            String value = rawDataOptions.get(key);
            writeRawDataSetting(indent, key, value, fos, encoding);
        }
    }

    private static void writeReportLabels(String indent, SurveyProxy survey, OutputStream fos, Report report,
            String encoding) throws IOException {

        // Cache keys are cast to Long question ids, and each id is converted to the survey's index
        // via indexOfQuestionId, so the output refers to mapping positions instead of stored ids.
        Set keys = report.getCache().keySet();
        for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
            long questionId = ((Long) iterator.next()).longValue();
            ReportAttributes attributes = report.getCachedEntry(questionId);
            int mappingId = survey.indexOfQuestionId(questionId);
            writeReportQuestionLabel(indent, mappingId, attributes, fos, encoding);
        }
    }

    /**
     * Writes one reportElement block: name, scalar settings, optional plugin types, optional
     * question list and up to three sorted attribute groups.
     */
    private static void writeReportElement(OutputStream fos, ReportElement reportElement, String encoding) throws IOException {
        String indent = "\t\t\t";
        Utilities.write(fos, "\t\t<reportElement>\r\n", encoding);

        Utilities.write(fos, "\t\t\t<reportElementName><![CDATA[", encoding);
        Utilities.write(fos, reportElement.getName(), encoding);
        Utilities.write(fos, "]]></reportElementName>\r\n", encoding);

        writeAttribute(indent, "heading", reportElement.getHeading(), fos, encoding);
        writeAttribute(indent, "description", reportElement.getDescription(), fos, encoding);

        writeAttribute(indent, "numericPrecision", "" + reportElement.getNumericPrecision(), fos, encoding);
        writeAttribute(indent, "allQuestions", "" + reportElement.getAllQuestions(), fos, encoding);
        // getReportTypes must return a non-null object, because its toString result is written
        // directly.
        writeAttribute(indent, "reportTypes", reportElement.getReportTypes().toString(), fos, encoding);
        writeAttribute(indent, "showSectionText", "" + reportElement.getShowSectionTexts(), fos, encoding);

        StringList pluginReportTypes = reportElement.getPluginReportTypes();
        if (pluginReportTypes != null) {
            for (int i = 0; i < pluginReportTypes.size(); i++) {
                Utilities.write(fos, "\t\t\t<pluginReportType>", encoding);
                Utilities.write(fos, pluginReportTypes.get(i), encoding);
                Utilities.write(fos, "</pluginReportType>\r\n", encoding);
            }
        }

        // Explicit question numbers are written only when the element does not cover all
        // questions; with allQuestions true, any stored list is left out.
        if (!reportElement.getAllQuestions()) {
            IntegerList questions = reportElement.getQuestionNumbers();
            if (questions != null) {
                for (int i = 0; i < questions.size(); i++) {
                    Utilities.write(fos, "\t\t\t<reportElementQuestion>", encoding);
                    Utilities.write(fos, questions.get(i) + "", encoding);
                    Utilities.write(fos, "</reportElementQuestion>\r\n", encoding);
                }
            }
        }

        // Entries inside the attribute groups sit one tab deeper than the group tags.
        indent = "\t\t\t\t";
        CloneableStringMap styleMap = reportElement.getElementAttributes();

        if (styleMap != null && styleMap.size() > 0) {
            // Copying into a TreeMap sorts the keys, so the attribute order is stable across runs.
            // The group tags are written whenever the map has at least one entry, yet
            // writeAttribute still skips empty values, so a group whose values are all empty comes
            // out with no children.
            TreeMap labels = new TreeMap(styleMap.getMap());
            Utilities.write(fos, "\t\t\t<elementAttributes>\r\n", encoding);

            Set keys = labels.keySet();
            for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                String value = (String) labels.get(key);
                writeAttribute(indent, key, value, fos, encoding);
            }
            Utilities.write(fos, "\t\t\t</elementAttributes>\r\n", encoding);
        }

        // Bar chart attributes follow the same sorted, skip-if-empty pattern as the element
        // attributes.
        styleMap = reportElement.getBarchartAttributes();
        if (styleMap != null && styleMap.size() > 0) {
            TreeMap labels = new TreeMap(styleMap.getMap());
            Utilities.write(fos, "\t\t\t<barchartAttributes>\r\n", encoding);

            Set keys = labels.keySet();
            for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                String value = (String) labels.get(key);
                writeAttribute(indent, key, value, fos, encoding);
            }
            Utilities.write(fos, "\t\t\t</barchartAttributes>\r\n", encoding);
        }

        // Pie chart attributes follow the same pattern again.
        styleMap = reportElement.getPiechartAttributes();
        if (styleMap != null && styleMap.size() > 0) {
            TreeMap labels = new TreeMap(styleMap.getMap());
            Utilities.write(fos, "\t\t\t<piechartAttributes>\r\n", encoding);

            Set keys = labels.keySet();
            for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                String value = (String) labels.get(key);
                writeAttribute(indent, key, value, fos, encoding);
            }
            Utilities.write(fos, "\t\t\t</piechartAttributes>\r\n", encoding);
        }

        Utilities.write(fos, "\t\t</reportElement>\r\n", encoding);
    }

    /**
     * Writes one reportFilter block: name, type, start and stop dates, then each question
     * condition with its options.
     */
    private static void writeReportFilter(SurveyProxy survey, OutputStream fos, ReportFilter reportFilter,
            String encoding) throws IOException {
        String indent = "\t\t\t";

        Utilities.write(fos, "\t\t<reportFilter>\r\n", encoding);
        Utilities.write(fos, "\t\t\t<reportFilterName><![CDATA[", encoding);
        Utilities.write(fos, reportFilter.getFilterName(), encoding);
        Utilities.write(fos, "]]></reportFilterName>\r\n", encoding);

        Utilities.write(fos, "\t\t\t<reportFilterType>", encoding);
        Utilities.write(fos, reportFilter.getFilterType() + "", encoding);
        Utilities.write(fos, "</reportFilterType>\r\n", encoding);

        // The dates are turned into text by concatenation, so the value is never empty and
        // writeAttribute always writes these pairs.
        writeAttribute(indent, "startDate", reportFilter.getStartDate() + "", fos, encoding);
        writeAttribute(indent, "stopDate", reportFilter.getStopDate() + "", fos, encoding);

        ArrayList conditions = reportFilter.getQuestions();
        if (conditions != null) {
            for (int i = 0; i < conditions.size(); i++) {
                QuestionCondition condition = (QuestionCondition) conditions.get(i);

                Utilities.write(fos, "\t\t\t<questionCondition>\r\n", encoding);
                // The condition name element is omitted when the name is null; an empty name is
                // still written as empty CDATA.
                if (condition.getConditionName() != null) {
                    Utilities.write(fos, "\t\t\t\t<conditionName><![CDATA[", encoding);
                    Utilities.write(fos, condition.getConditionName(), encoding);
                    Utilities.write(fos, "]]></conditionName>\r\n", encoding);
                }

                Utilities.write(fos, "\t\t\t\t<conditionType>", encoding);
                Utilities.write(fos, condition.getConditionType() + "", encoding);
                Utilities.write(fos, "</conditionType>\r\n", encoding);

                Utilities.write(fos, "\t\t\t\t<conditionQuestion>", encoding);
                // The question reference is the 1-based position from getQuestionNumber, with 0
                // meaning the id was not found among the survey's questions.
                Utilities.write(fos, getQuestionNumber(survey, condition.getQuestionId()) + "", encoding);
                Utilities.write(fos, "</conditionQuestion>\r\n", encoding);

                if (condition.getFilterArray() != null) {
                    Utilities.write(fos, "\t\t\t\t<filterArray>", encoding);
                    Utilities.write(fos, condition.getFilterArray().toString(), encoding);
                    Utilities.write(fos, "</filterArray>\r\n", encoding);
                }

                ArrayList optionList = condition.getOptions();
                if (optionList != null) {
                    for (int j = 0; j < optionList.size(); j++) {
                        QuestionConditionOption o = (QuestionConditionOption) optionList.get(j);

                        Utilities.write(fos, "\t\t\t\t<conditionOption>\r\n", encoding);

                        // Each option field is written only when it differs from its boundary
                        // value. Value1 is skipped when it equals Double.MIN_VALUE; value2 is
                        // skipped unless it is below Double.MAX_VALUE, so NaN, which fails every
                        // comparison, is skipped as well.
                        if (o.getDoubleValue1() != Double.MIN_VALUE) {
                            Utilities.write(fos, "\t\t\t\t\t<optionDoubleValue1>", encoding);
                            Utilities.write(fos, o.getDoubleValue1() + "", encoding);
                            Utilities.write(fos, "</optionDoubleValue1>\r\n", encoding);
                        }

                        if (o.getDoubleValue2() < Double.MAX_VALUE) {
                            Utilities.write(fos, "\t\t\t\t\t<optionDoubleValue2>", encoding);
                            Utilities.write(fos, o.getDoubleValue2() + "", encoding);
                            Utilities.write(fos, "</optionDoubleValue2>\r\n", encoding);
                        }

                        // Long value1 is skipped at Long.MIN_VALUE and long value2 at
                        // Long.MAX_VALUE.
                        if (o.getLongValue1() > Long.MIN_VALUE) {
                            Utilities.write(fos, "\t\t\t\t\t<optionLongValue1>", encoding);
                            Utilities.write(fos, o.getLongValue1() + "", encoding);
                            Utilities.write(fos, "</optionLongValue1>\r\n", encoding);
                        }

                        if (o.getLongValue2() < Long.MAX_VALUE) {
                            Utilities.write(fos, "\t\t\t\t\t<optionLongValue2>", encoding);
                            Utilities.write(fos, o.getLongValue2() + "", encoding);
                            Utilities.write(fos, "</optionLongValue2>\r\n", encoding);
                        }

                        // Negative positions are not written; for example, -1 produces no element
                        // while 0 produces optionPosition1 with text 0. The same rule applies to
                        // position2 and the tag field position.
                        if (o.getPosition1() >= 0) {
                            Utilities.write(fos, "\t\t\t\t\t<optionPosition1>", encoding);
                            Utilities.write(fos, o.getPosition1() + "", encoding);
                            Utilities.write(fos, "</optionPosition1>\r\n", encoding);
                        }

                        if (o.getPosition2() >= 0) {
                            Utilities.write(fos, "\t\t\t\t\t<optionPosition2>", encoding);
                            Utilities.write(fos, o.getPosition2() + "", encoding);
                            Utilities.write(fos, "</optionPosition2>\r\n", encoding);
                        }

                        if (o.getTagFieldPosition() >= 0) {
                            Utilities.write(fos, "\t\t\t\t\t<optionTagFieldPosition>", encoding);
                            Utilities.write(fos, o.getTagFieldPosition() + "", encoding);
                            Utilities.write(fos, "</optionTagFieldPosition>\r\n", encoding);
                        }

                        // Only a null text value is skipped; an empty string is still written as
                        // an empty CDATA section.
                        if (o.getTextValue() != null) {
                            Utilities.write(fos, "\t\t\t\t\t<optionTextValue><![CDATA[", encoding);
                            Utilities.write(fos, o.getTextValue(), encoding);
                            Utilities.write(fos, "]]></optionTextValue>\r\n", encoding);
                        }

                        Utilities.write(fos, "\t\t\t\t</conditionOption>\r\n", encoding);
                    }
                }

                Utilities.write(fos, "\t\t\t</questionCondition>\r\n", encoding);
            }
        }
        Utilities.write(fos, "\t\t</reportFilter>\r\n", encoding);
    }

    /**
     * Writes a name/value text entry, giving a reportText element with reportTextName and
     * reportTextValue children one tab deeper. Nothing is written for a null or empty value.
     */
    private static void writeReportText(String indent, String name, String value, OutputStream os, String encoding) throws IOException {

        if (value == null || value.equals("")) // if empty value then don't
        // write an element
            return;

        Utilities.write(os, indent + "<" + "reportText" + ">\r\n", encoding);

        Utilities.write(os, indent + "\t<" + "reportTextName" + ">", encoding);
        Utilities.write(os, name, encoding);
        Utilities.write(os, "</reportTextName>\r\n", encoding);

        Utilities.write(os, indent + "\t<" + "reportTextValue" + "><![CDATA[", encoding);
        Utilities.write(os, value, encoding);
        Utilities.write(os, "]]></reportTextValue>\r\n", encoding);

        Utilities.write(os, indent + "</" + "reportText" + ">\r\n", encoding);
    }

    /**
     * Same shape as writeReportText, under the rawDataSetting tags; null or empty values produce
     * no output.
     */
    private static void writeRawDataSetting(String indent, String name, String value, OutputStream fos,
            String encoding) throws IOException {

        if (value == null || value.equals("")) // if empty value then don't
            // write an element
            return;

        Utilities.write(fos, indent + "<" + "rawDataSetting" + ">\r\n", encoding);

        Utilities.write(fos, indent + "\t<" + "rawDataSettingName" + ">", encoding);
        Utilities.write(fos, name, encoding);
        Utilities.write(fos, "</rawDataSettingName>\r\n", encoding);

        Utilities.write(fos, indent + "\t<" + "rawDataSettingValue" + "><![CDATA[", encoding);
        Utilities.write(fos, value, encoding);
        Utilities.write(fos, "]]></rawDataSettingValue>\r\n", encoding);

        Utilities.write(fos, indent + "</" + "rawDataSetting" + ">\r\n", encoding);
    }

    /**
     * The common name/value writer behind most settings. For indent two tabs, name cacheOn and
     * value true, it writes four lines: the opening tag at two tabs, the name and the
     * CDATA-wrapped value at three tabs, and the closing tag at two tabs. The name is written as
     * plain element text and only the value is wrapped in CDATA.
     */
    private static void writeAttribute(String indent, String name, String value, OutputStream os, String encoding) throws IOException {

        if (value == null || value.equals("")) // if empty value then don't
        // write an element
            return;

        Utilities.write(os, indent + "<" + "attribute" + ">\r\n", encoding);

        Utilities.write(os, indent + "\t<" + "attributeName" + ">", encoding);
        Utilities.write(os, name, encoding);
        Utilities.write(os, "</attributeName>\r\n", encoding);

        Utilities.write(os, indent + "\t<" + "attributeValue" + "><![CDATA[", encoding);
        Utilities.write(os, value, encoding);
        Utilities.write(os, "]]></attributeValue>\r\n", encoding);

        Utilities.write(os, indent + "</" + "attribute" + ">\r\n", encoding);
    }

    /**
     * Writes one question's labels under its mapping position: the title, an optional interval,
     * then five nested lists of per-mapping labels and intervals.
     */
    private static void writeReportQuestionLabel(String indent, int mappingId, ReportAttributes cachedEntry,
            OutputStream fos, String encoding) throws IOException {

        // A null or empty cached entry produces no reportQuestionLabel element at all.
        if (!hasContent(cachedEntry))
            return;

        Utilities.write(fos, indent + "<" + "reportQuestionLabel" + ">\r\n", encoding);

        Utilities.write(fos, indent + "\t<" + "mappingId" + ">", encoding);
        Utilities.write(fos, mappingId + "", encoding);
        Utilities.write(fos, "</mappingId>\r\n", encoding);

        Utilities.write(fos, indent + "\t<label><![CDATA[", encoding);
        Utilities.write(fos, cachedEntry.getTitle(), encoding);
        Utilities.write(fos, "]]></label>\r\n", encoding);

        // The interval is written as its toString text together with its numeric type from
        // getType.
        TypedList interval = cachedEntry.getData();
        if (interval != null) {
            Utilities.write(fos, indent + "\t<interval>\r\n", encoding);

            Utilities.write(fos, indent + "\t\t<intervals><![CDATA[", encoding);
            Utilities.write(fos, interval.toString(), encoding);
            Utilities.write(fos, "]]></intervals>\r\n", encoding);

            Utilities.write(fos, indent + "\t\t<numericType><![CDATA[", encoding);
            Utilities.write(fos, interval.getType() + "", encoding);
            Utilities.write(fos, "]]></numericType>\r\n", encoding);

            Utilities.write(fos, indent + "\t</interval>\r\n", encoding);
        }

        // The five maps on the cached entry are mapped to tag names in this order: element
        // attributes to intextLabel, bar chart data to intextInterval, bar chart attributes to
        // matrixCellLabel, pie chart data to matrixCellInterval and pie chart attributes to
        // matrixGroupLabel. Each map must be non-null, because the helpers call keySet on it
        // directly.
        writeMappingLabels(indent + "\t", "intextLabel", mappingId, cachedEntry.getElementAttributes(), fos, encoding);

        writeMappingIntervals(indent + "\t", "intextInterval", mappingId, cachedEntry.getBarchartDataMap(), fos,
                encoding);

        writeMappingLabels(indent + "\t", "matrixCellLabel", mappingId, cachedEntry.getBarchartAttributes(), fos,
                encoding);

        writeMappingIntervals(indent + "\t", "matrixCellInterval", mappingId, cachedEntry.getPiechartDataMap(), fos,
                encoding);

        writeMappingLabels(indent + "\t", "matrixGroupLabel", mappingId, cachedEntry.getPiechartAttributes(), fos,
                encoding);

        Utilities.write(fos, indent + "</" + "reportQuestionLabel" + ">\r\n", encoding);
    }

    /**
     * True only for a non-null entry whose isEmpty reports false.
     */
    private static boolean hasContent(ReportAttributes attribute) {
        if (attribute == null)
            return false;
        if (!attribute.isEmpty())
            return true;
        return false;
    }

    /**
     * Writes one tagName element per map entry, with the key as mappingId text and the value as
     * CDATA label. Entries with null or empty values are skipped, and the order follows the map's
     * key set.
     */
    private static void writeMappingLabels(String indent, String tagName, int mappingId,
            CloneableStringMap styleSheet, OutputStream fos, String encoding) throws IOException {

        Set iKeys = styleSheet.keySet();
        for (Iterator it = iKeys.iterator(); it.hasNext(); ) {

            String key = (String) it.next(); // mapping id
            String value = styleSheet.get(key); // label

            if (Utilities.isNullOrEmpty(value))
                continue;

            Utilities.write(fos, indent + "<" + tagName + ">\r\n", encoding);

            Utilities.write(fos, indent + "\t<" + "mappingId" + ">", encoding);
            Utilities.write(fos, key, encoding);
            Utilities.write(fos, "</mappingId>\r\n", encoding);

            Utilities.write(fos, indent + "\t<label><![CDATA[", encoding);
            Utilities.write(fos, value, encoding);
            Utilities.write(fos, "]]></label>\r\n", encoding);

            Utilities.write(fos, indent + "</" + tagName + ">\r\n", encoding);
        }
    }

    /**
     * Writes one tagName element per key whose value is a non-null TypedList, in the same interval
     * form used for the question-level interval.
     */
    private static void writeMappingIntervals(String indent, String tagName, int mappingId, HashMap dataMap,
            OutputStream fos, String encoding) throws IOException {

        Set iKeys = dataMap.keySet();
        for (Iterator it = iKeys.iterator(); it.hasNext(); ) {

            String key = (String) it.next();
            TypedList interval = null;
            if (dataMap != null)
                interval = (TypedList) dataMap.get(key);
            if (interval == null || interval == null)
                continue;

            Utilities.write(fos, indent + "<" + tagName + ">\r\n", encoding);

            Utilities.write(fos, indent + "\t<" + "mappingId" + ">", encoding);
            Utilities.write(fos, key, encoding);
            Utilities.write(fos, "</mappingId>\r\n", encoding);

            Utilities.write(fos, indent + "\t<interval>\r\n", encoding);

            Utilities.write(fos, indent + "\t\t<intervals><![CDATA[", encoding);
            Utilities.write(fos, interval.toString(), encoding);
            Utilities.write(fos, "]]></intervals>\r\n", encoding);

            Utilities.write(fos, indent + "\t\t<numericType><![CDATA[", encoding);
            Utilities.write(fos, interval.getType() + "", encoding);
            Utilities.write(fos, "]]></numericType>\r\n", encoding);

            Utilities.write(fos, indent + "\t</interval>\r\n", encoding);

            Utilities.write(fos, indent + "</" + tagName + ">\r\n", encoding);
        }
    }

    /**
     * Linear scan that returns the 1-based position of the question with this id in the survey's
     * question list. For example, a match on the third question returns 3, and 0 means no question
     * has that id.
     */
    private static int getQuestionNumber(SurveyProxy p, long questionId) {

        ArrayList questions = p.getQuestions();
        for (int i = 0; i < questions.size(); i++) {
            if (((Question) questions.get(i)).getQuestionId() == questionId)
                return i + 1;
        }
        return 0;
    }

}
