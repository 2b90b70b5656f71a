<#--
  Default HTML report (ReportHtmlWriter, FreeMarker). The writer puts the labels (Label*) and values
  (Value*) of ReportTexts and the report, TocLinkSequence, DrilldownLinkSequence, css_path and
  ElementSequence (the report's ReportElement objects with their question data and data beans) in
  the model. Texts of the survey and the report are HTML and are written as they are. Paths of the
  chart images and the stylesheet are relative to the context root, where rpt.do answers.
-->
<#macro number value><#if value??>${value?string(fmt)}</#if></#macro>
<#macro percent value><@number value/>%</#macro>
<#macro anchor bean><#if bean.contentReference??><a name="${bean.contentReference}"></a></#if></#macro>
<#macro charts bean>
<#if bean.pieChartImagePath?? || bean.horizontalBarChartImagePath?? || bean.verticalBarChartImagePath?? || bean.behindBarChartImagePath??>
<div class="charts">
<#if bean.pieChartImagePath??><img src="${bean.pieChartImagePath}" alt="" class="chart pie"></#if>
<#if bean.horizontalBarChartImagePath??><img src="${bean.horizontalBarChartImagePath}" alt="" class="chart bar"></#if>
<#if bean.verticalBarChartImagePath??><img src="${bean.verticalBarChartImagePath}" alt="" class="chart column"></#if>
<#if bean.behindBarChartImagePath??><img src="${bean.behindBarChartImagePath}" alt="" class="chart behind"></#if>
</div>
</#if>
</#macro>
<#-- counts and percentages of the options, then sum and not-answered rows (the PDF report's frequency table) -->
<#macro frequencyTable bean element itemsLabel>
<#local af = bean.absoluteFrequencyArray![]>
<#local rf = bean.relativeFrequencyArray![]>
<#local tsrf = bean.relativeFrequencyByChoiceArray![]>
<#local arf = bean.adjustedRelativeFrequencyArray![]>
<#local caf = bean.cumulativeAbsoluteFrequencyArray![]>
<#local crf = bean.cumulativeRelativeFrequencyArray![]>
<#local carf = bean.cumulativeAdjustedRelativeFrequencyArray![]>
<#local byChoice = bean.multipleOn && tsrf?has_content>
<#local adjusted = element.showAdjustedRelativeFrequency>
<#local cumulative = element.statisticalDetailsOn>
<#local shown = 0>
<table class="frequency">
<tr><th colspan="8" class="title">${LabelFrequencyTableTitle!}</th></tr>
<tr><th>${bean.itemsLabel!itemsLabel}</th><th>${LabelAbsoluteFrequency!}</th><th>${LabelRelativeFrequency!}</th><#if byChoice><th>${LabelRelativeFrequencyByChoice!}</th></#if><#if adjusted><th>${LabelAdjustedRelativeFrequency!}</th></#if><#if cumulative><th>${LabelCumulativeAbsoluteFrequency!}</th><th>${LabelCumulativeRelativeFrequency!}</th><#if adjusted><th>${LabelCumulativeAdjustedRelativeFrequency!}</th></#if></#if></tr>
<#list bean.options![] as option>
<#local i = option?index>
<#if i < af?size && (af[i] gt 0 || element.showNonSelectedOptions)>
<#local shown = shown + af[i]>
<tr><td class="label"><#if option.url??><a href="${option.url}">${option.label!}</a><#else>${option.label!}</#if></td><td class="count">${af[i]}</td><td class="percent"><@percent rf[i]/></td><#if byChoice><td class="percent"><@percent tsrf[i]/></td></#if><#if adjusted><td class="percent"><@percent arf[i]/></td></#if><#if cumulative><td class="count">${caf[i]}</td><td class="percent"><@percent crf[i]/></td><#if adjusted><td class="percent"><@percent carf[i]/></td></#if></#if></tr>
</#if>
</#list>
<#local total = bean.totalRespondentCountSurvey>
<#local answered = bean.totalRespondentCountQuestion>
<tr class="sum"><td>${LabelSum!}:</td><td class="count">${shown}</td><td class="percent"><#if total gt 0><@percent answered * 100 / total/></#if></td><#if byChoice><td class="percent">100%</td></#if><#if adjusted><td class="percent">100%</td></#if></tr>
<tr class="notAnswered"><td>${LabelNotAnswered!}:</td><td class="count">${total - answered}</td><td class="percent"><#if total gt 0><@percent (total - answered) * 100 / total/></#if></td><#if byChoice><td></td></#if><#if adjusted><td>-</td></#if></tr>
</table>
</#macro>
<#-- average, median, minimum, maximum, variance and standard deviation the report calculated -->
<#macro statistics bean element all>
<table class="statistics">
<#if bean.average?? && (all || element.showAverage || element.statisticalDetailsOn)><tr><td>${LabelAverage!}:</td><td class="average"><@number bean.average/></td></tr></#if>
<#if all || element.statisticalDetailsOn>
<#if bean.median??><tr><td>${LabelMedian!}:</td><td class="median"><@number bean.median/></td></tr></#if>
<#if bean.min??><tr><td>${LabelMinimum!}:</td><td class="minimum"><@number bean.min/></td></tr></#if>
<#if bean.max??><tr><td>${LabelMaximum!}:</td><td class="maximum"><@number bean.max/></td></tr></#if>
<#if bean.variance??><tr><td>${LabelVariance!}:</td><td class="variance"><@number bean.variance/></td></tr></#if>
<#if bean.stdDeviation??><tr><td>${LabelStdDeviation!}:</td><td class="stdDeviation"><@number bean.stdDeviation/></td></tr></#if>
</#if>
<tr><td>${LabelTotalAnswered!}:</td><td class="answered">${bean.totalRespondentCountQuestion}</td></tr>
</table>
</#macro>
<#macro textList textBean title>
<#if textBean.textArray?has_content>
<table class="texts">
<tr><th>${title}</th></tr>
<#list textBean.textArray as item>
<#local url = (textBean.urlArray[item?index].listItemName)!"">
<tr><td><#if url?has_content><a href="${url}">${item.listItemName!}</a><#else>${item.listItemName!}</#if></td></tr>
</#list>
</table>
</#if>
</#macro>
<#-- a count bean's cell as formatCountText writes it: count, column, row, total and adjusted percentages -->
<#macro countCell cell element row rows column columns>
<#if element.getReportType(13)>${cell.count}</#if>
<#if element.getReportType(14)><#if column < columns><br><@percent cell.ratio/><#else><br>-</#if></#if>
<#if element.getReportType(15)><#if row < rows><br><@percent cell.ratio2/><#else><br>-</#if></#if>
<#if element.getReportType(16)><br><@percent cell.ratio3/></#if>
<#if element.getReportType(17)><br><@percent cell.ratio4/></#if>
</#macro>
<#macro crossTab bean element>
<@charts bean/>
<#local rows = bean.crossTabRowCount>
<#local columns = bean.crossTabColumnCount>
<#if bean.crossTabArray??>
<table class="crosstab">
<tr><th></th><#list bean.columnNames as c><th>${c.listItemName!}</th></#list><th>${LabelSum!}</th></tr>
<#list 0..rows as row>
<tr><th><#if row < rows>${bean.rowNames[row].listItemName!}<#else>${LabelSum!}</#if></th>
<#list 0..columns as column>
<td<#if row == rows || column == columns> class="sum"</#if>><#if (bean.crossTabArray[column][row])??><@countCell bean.crossTabArray[column][row] element row rows column columns/></#if></td>
</#list>
</tr>
</#list>
</table>
</#if>
</#macro>
<#-- one question bean (or essay, cell or rating item bean) with data type t -->
<#macro questionBean bean element t itemsLabel>
<#if (bean.totalRespondentCountQuestion!0) == 0>
<p class="noData">${LabelNoDataToReport!}</p>
<#else>
<@charts bean/>
<#if t == "numeric">
<#if element.statisticalDetailsOn && bean.optionCount gt 0><@frequencyTable bean element itemsLabel/></#if>
<@statistics bean element true/>
<#elseif t == "options">
<#if element.summaryReportOn || element.statisticalDetailsOn><@frequencyTable bean element itemsLabel/></#if>
<@statistics bean element false/>
</#if>
</#if>
</#macro>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=${statics["com.bridalix.survey.business.SystemGlobals"].getCharacterEncoding()}">
<title>${ValueReportTitle!}</title>
<link rel="stylesheet" type="text/css" href="${css_path}">
</head>
<body>
<#if ValueReportHeader?has_content><div class="header">${ValueReportHeader}</div></#if>
<h1 class="reportTitle">${ValueReportTitle!}</h1>
<#if ValueDescription?has_content><p class="description">${ValueDescription}</p></#if>
<#if DrilldownLinkSequence??>
<p class="drilldown">${LabelDrilldownInfo!}
<#list DrilldownLinkSequence as link><br><#if link.location??><a href="${link.location}">${link.name!}</a><#else>${link.name!}</#if></#list>
</p>
</#if>

<a name="${LabelReportInfo!}"></a>
<h2>${LabelReportInfo!}</h2>
<table class="reportInfo">
<tr><td>${LabelReportDate!}:</td><td>${ValueReportDate!}</td></tr>
<tr><td>${LabelStartDate!}:</td><td>${ValueStartDate!}</td></tr>
<tr><td>${LabelStopDate!}:</td><td>${ValueStopDate!}</td></tr>
<#if ValueStoredRespondents??><tr><td>${LabelStoredRespondents!}:</td><td class="stored">${ValueStoredRespondents}</td></tr></#if>
<tr><td>${LabelCompletedRespondents!}:</td><td class="completed">${ValueCompletedRespondents!}</td></tr>
<#if ValueInviteeCount??>
<tr><td>${LabelInviteeCount!}:</td><td>${ValueInviteeCount}</td></tr>
<tr><td>${LabelInviteeCountResponded!}:</td><td>${ValueInviteeCountResponded!}</td></tr>
<tr><td>${LabelResponseRate!}:</td><td>${ValueResponseRate!}%</td></tr>
</#if>
</table>

<#if ShowTOC!false>
<h2>${LabelTableOfContents!}</h2>
<ul class="toc">
<#list TocLinkSequence![] as link><li><a href="#${link.location!}">${link.title!} ${link.name!}</a></li></#list>
</ul>
</#if>

<#macro textSection label value><#if value?has_content><a name="${label}"></a><h2>${label}</h2><div class="text">${value}</div></#if></#macro>
<@textSection LabelExecutiveSummary!"" ValueExecutiveSummary!/>
<@textSection LabelIntroduction!"" ValueIntroduction!/>
<@textSection LabelPreliminaryResearchReview!"" ValuePreliminaryResearchReview!/>
<@textSection LabelMethodOfResearch!"" ValueMethodOfResearch!/>

<#list ElementSequence as element>
<#assign p = element.numericPrecision>
<#assign fmt = (p gt 0)?then("0." + ""?left_pad(p, "#"), "0")>
<div class="element">
<#if element.heading?has_content><h2 class="elementHeading">${element.heading}</h2></#if>
<#if element.description?has_content><p class="elementDescription">${element.description}</p></#if>
<#if element.crossTabOn>
<#assign qd = element.getReportQuestionData(0)>
<div class="question">
<@anchor qd.dataBean/><h3>${qd.questionTitle!} / ${qd.questionTitle2!}</h3>
<p class="questionText">${qd.questionText!} / ${qd.questionText2!}</p>
<@crossTab qd.dataBean element/>
</div>
<#else>
<#list 0..<element.questionCount as j>
<#assign qd = element.getReportQuestionData(j)>
<#if qd??>
<#assign bean = qd.dataBean>
<#assign type = bean.dataType>
<div class="question">
<#if element.showSectionTexts && qd.sectionTextBefore?has_content><div class="sectionText">${qd.sectionTextBefore}</div></#if>
<@anchor bean/>
<h3>${qd.questionTitle!}</h3>
<p class="questionText">${qd.questionText!}</p>
<#if type == 4>
<#-- matrix: the cells' own beans, then each column group -->
<#if bean.totalRespondentCountQuestion == 0>
<p class="noData">${LabelNoDataToReport!}</p>
<#else>
<#assign cells = bean.cellReportBeans>
<#if cells?has_content>
<#list 0..<cells[0]?size as column>
<#list cells as cellRow>
<#if (cellRow[column])?? && (cellRow[column].absoluteFrequencyArray)??>
<#assign cell = cellRow[column]>
<@anchor cell/><h4>${cell.itemsLabel!cell.elementTitle!}</h4>
<@questionBean cell element (cell.dataType == 4 || cell.dataType == 5)?then("numeric", "options") LabelMultipleItems!/>
</#if>
</#list>
</#list>
</#if>
<#list bean.groupBeans as group>
<@anchor group/><h4>${group.itemsLabel!group.elementTitle!}</h4>
<#if element.statisticalDetailsOn && group.dataType == 1>
<#list group.ratingBeans as rating>
<@anchor rating/><h5>${rating.itemsLabel!rating.elementTitle!}: ${rating.elementTitle2!}</h5>
<@questionBean rating element "options" LabelRatingItems!/>
</#list>
<#elseif group.matrixTableBean??>
<@crossTab group.matrixTableBean element/>
</#if>
</#list>
</#if>
<#elseif type == 2>
<@questionBean bean element "numeric" LabelNumericItems!/>
<#elseif type == 1>
<@questionBean bean element "options" LabelRatingItems!/>
<#elseif type == 3>
<@questionBean bean element "options" LabelMultipleItems!/>
<#if bean.multipleOtherBean??><@textList bean.multipleOtherBean LabelTextListTitleLastChoice!/></#if>
<#elseif type == 5>
<@questionBean bean element "options" LabelDropdownItems!/>
</#if>
<#-- the question's tag fields (essays): texts, choices and numbers -->
<#list qd.essayBeans as essay>
<#if essay??>
<#if essay.dataType == 3>
<#if element.getReportType(7)>
<@anchor essay/><h4>${essay.itemsLabel!essay.elementTitle!}</h4>
<#if essay.textArray?has_content><@textList essay LabelTextListTitle!/><#else><p class="noData">${LabelNoDataToReport!}</p></#if>
</#if>
<#else>
<@anchor essay/><h4>${essay.itemsLabel!essay.elementTitle!}</h4>
<#if essay.dataType == 4 || essay.dataType == 5>
<@questionBean essay element "numeric" LabelNumericItems!/>
<#else>
<@questionBean essay element "options" (essay.dataType == 2)?then(LabelCheckboxItems!, LabelDropdownItems!)/>
</#if>
</#if>
</#if>
</#list>
<#if qd.freeTextBean??><@textList qd.freeTextBean LabelTextListTitle!/></#if>
<#list bean.pluginResults![] as html><div class="plugin">${html}</div></#list>
<#if element.showSectionTexts && qd.sectionTextAfter?has_content><div class="sectionText">${qd.sectionTextAfter}</div></#if>
</div>
</#if>
</#list>
</#if>
</div>
</#list>

<#if LabelReportSummary?? && ValueSurveyResearchFindings??><a name="${LabelReportSummary}"></a><h2>${LabelReportSummary}</h2></#if>
<@textSection LabelSurveyResearchFindings!"" ValueSurveyResearchFindings!/>
<@textSection LabelConclusion!"" ValueConclusion!/>
<#if ValueReportFooter?has_content><div class="footer">${ValueReportFooter}</div></#if>
</body>
</html>
