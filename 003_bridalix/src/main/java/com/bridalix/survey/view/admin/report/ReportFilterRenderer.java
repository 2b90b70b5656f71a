/*
 * Builds the HTML form rows that let an admin filter a survey report, one block per survey
 * question. renderQuestions walks the questions in order, writes each question's text with
 * renderQuestionText, looks up any saved condition for that question with findFilter, and hands it
 * to a type-specific renderer. Each renderer appends into the same shared StringBuffer and
 * pre-checks or pre-fills inputs from the saved condition. Input names come from the q-prefixed
 * helpers, so the question's 1-based position ties every field to its question.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

public class ReportFilterRenderer
{
  /**
   * Returns table rows, not a whole table, so the caller must wrap them in its own table element.
   * Question types without a case in the switch get only their text and an empty answer row.
   */
  public static String renderQuestions(User2 caller, SurveyProxy survey, ArrayList conditionList)
  {
    String lang = caller.getPreferences().getLanguage();
    
    StringBuffer html = new StringBuffer();
    // Declared once outside the loop; when conditionList is non-null it is reassigned for every
    // question, and findFilter returns null for questions without a condition, so no condition
    // carries over to the next question.
    QuestionCondition filter = null;
    
    
    // Questions are fetched by 1-based index, and the same count is the visible number and the
    // suffix of every form field name, e.g. the third question's inputs are named q3, q3_type,
    // q3_min and q3_max.
    for (int count=1; count <= survey.getQuestionCount(); count++)
    {
      Question q = survey.getQuestionAt(count);
      html.append("\n<tr><td class=form width=\"1%\">");
      html.append(count).append(") </td><td width=\"99%\" class=form>");
      
      renderQuestionText(html, q);
      html.append("</td></tr><tr><td height=5 colspan=2 class=form></td></tr>");
      
      if (conditionList != null) {
        filter = findFilter(conditionList, q.getQuestionId());
      }

      html.append("\n<tr><td class=form></td><td class=form>");
      
      switch (q.getQuestionType())
      {
        case Question.QUESTION_RATING: // rating
          renderRating(html, (QuestionRating) q, count, filter);
          break;
          
        case Question.QUESTION_NUMERIC: // numeric
          renderNumeric(html, (QuestionNumeric) q, count, filter, lang);
          break;
          
        case Question.QUESTION_MULTIPLE: // multiple choice
          renderCheckboxes(html, (QuestionMultiple) q, count, filter, lang);
          break;
          
        case Question.QUESTION_MATRIX: // matrix
          renderMatrix(html, (QuestionMatrix) q, count, filter, lang);
          break;
          
        case Question.QUESTION_DROPDOWN: // dropdown
          renderDropdown(html, (QuestionDropdown) q, count, filter, lang);
          break;
      }
      
      html.append("</td></tr>");
      // The 20-pixel spacer row is written only between questions, never after the last one; a
      // fixed 7-pixel row closes the list instead.
      if (count < survey.getQuestionCount()) {
        html.append("<tr><td colspan=2 height=20 class=form></td></tr>");
      }
    }
    
    html.append("<tr><td colspan=2 height=7 class=form></td></tr>");
    return html.toString();
  }
  
  
  
  /**
   * Lists every dropdown item in a five-row multi-select named q<count>, with items found in the
   * saved condition already selected. The match-type radios are added only when the dropdown
   * allows multiple answers.
   */
  public static void renderDropdown(StringBuffer html, QuestionDropdown questionDropdown, int count, QuestionCondition filter, String lang)
  {
    Dropdown dropdown = questionDropdown.getDropdown();
    ArrayList items = dropdown.getItems();
    int numberOfItems = items.size();
    
    html.append("<table><tr><td><select name='").append(questionFieldName(count)).append("' size=5 multiple>");
    for (int x=0; x < numberOfItems; x++)
    {
      DropdownItem d = (DropdownItem) items.get(x);
      String sValue = d.getValue();
      
      String selected = "";
      // Items are matched to the saved condition by their value text, not by position, so
      // reordering items keeps selections but renaming a value drops them.
      if (filter != null && filter.getOptionByText(sValue) != null) {
        selected = " selected";
      }
      
      html.append("<option value=\"").append(sValue).append("\"").append(selected).append(">");
      html.append(d.getItemName()).append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</option>");
    }
    
    html.append("</select>&nbsp;&nbsp;(");
    html.append(Utilities.getMessage("reportFilter.dropdownSelectText", lang));
    html.append(")</td></tr>");
    
    // Radio value 0 means at least one chosen option must match and 2 means all of them; both
    // share the name q<count>_type so only one can be submitted.
    if (dropdown.getMultipleOn())
    {
      html.append("<tr><td height=7></td></tr><tr><td>").append(Utilities.getMessage("reportFilter.conditionText", lang)).append(":");
      
      // condition type 0: at least one selected option must match
      html.append("&nbsp;&nbsp;&nbsp;<input class=radio type=radio name='").append( questionTypeFieldName(count) ).append("' ");

      // With no saved condition the at-least-one radio is checked by default; with a saved
      // condition it is checked only when the stored type is 0, so a stored type that is neither 0
      // nor 2 leaves both radios unchecked.
      if (filter != null) {
        if (filter.getConditionType() == 0) { html.append("checked "); }
      }
      else {
        html.append("checked ");
      }
      
      html.append("value=\"").append(0).append("\">&nbsp;");
      html.append( Utilities.getMessage("reportFilter.conditionAtLeastOne", lang) );
      
      
      // condition type 2: all selected options must match
      html.append("&nbsp;&nbsp;&nbsp;<input class=radio type=radio name='").append( questionTypeFieldName(count) ).append("' ");
      if (filter != null && filter.getConditionType() == 2) {
        html.append("checked ");
      }
      html.append("value=\"").append(2).append("\">&nbsp;");
      html.append( Utilities.getMessage("reportFilter.conditionAll", lang) );
      html.append("</td></tr>");
    }

    html.append("</table>");

  }
  
  
  
  
  /**
   * Lays out a two-row table: the first row holds level labels, the second holds the min text, one
   * checkbox per level, the max text and an optional N/A checkbox. All checkboxes share the name
   * q<count>, so several levels can be submitted at once.
   */
  public static void renderRating(StringBuffer html, QuestionRating rating, int count, QuestionCondition filter)
  {
    int startLevel = rating.getRatingStartLevel();
    int maxLevel = rating.getRatingLevel();
    
    html.append("<table cellpadding=0 cellspacing=0 border=0><tr><td></td><td></td>");
    ArrayList labelStrings = rating.getRatingLabelStrings();
    
    
    
    // Levels run from startLevel to maxLevel inclusive. A custom label is indexed by the level
    // itself, not by its offset from startLevel; e.g. with levels 1 to 5 and four label strings,
    // levels 1 to 3 can use labels at indexes 1 to 3, while levels 4 and 5 fall back to their
    // numbers.
    for (int y=startLevel; y <= maxLevel; y++)
    {
      String label = String.valueOf(y);
      if (y < labelStrings.size())
      {
        String labelString = (String) labelStrings.get(y);
        if (!Utilities.isNullOrEmpty(labelString)) {
          label = labelString;
        }
      }
      html.append("<td align=center style='padding: 0px 5px 0px 5px'>").append(label).append("</td>");
    }
    
    
      
    // These two spacer cells line up with the max-text cell and the spacer cell that follow the
    // checkboxes in the next row, keeping the N/A label above its checkbox.
    html.append("<td>&nbsp;</td><td>&nbsp;&nbsp;</td>");    
    
    
    if (rating.getShowNA()) {
      html.append("<td>").append(rating.getNALabel()).append("</td>");
    }
    
    html.append("</tr><tr><td></td><td>").append(rating.getMinText()).append("</td>");
    
    
    // Each checkbox's value is the level number itself, and a level is pre-checked when the saved
    // condition holds an option at that position.
    for (int y=startLevel; y <= maxLevel; y++)
    {
      String selected = "";
      if (filter != null && filter.getOptionByPosition(y) != null) {
        selected = " checked";
      }
      html.append("<td align=center>&nbsp;<input class=checkbox type='checkbox' name='")
          .append(questionFieldName(count)).append("' value='").append(y).append("'")
          .append(selected).append(">&nbsp;</td>");
    }
    
    
    html.append("<td>").append(rating.getMaxText()).append("</td><td>&nbsp;&nbsp;</td>");
    
    
    // the N/A answer is stored at position -1
    if (rating.getShowNA()) 
    {
      String selected = "";
      if (filter != null && filter.getOptionByPosition(-1) != null) {
        selected = " checked";
      }
      html.append("<td>&nbsp;<input class=checkbox type='checkbox' value='-1' name='")
          .append(questionFieldName(count)).append("'").append(selected).append(">&nbsp;</td>");
    }

    html.append("</tr></table>");
  }
  
  /**
   * Writes two text inputs, q<count>_min and q<count>_max, and fills them from the first option of
   * the saved condition. Integer questions read the long bounds and other numeric types read the
   * double bounds.
   */
  public static void renderNumeric(StringBuffer html, QuestionNumeric numeric, int count, QuestionCondition filter, String lang)
  {
    QuestionConditionOption filterOption = null;
    // Only option 0 is read; a numeric condition carries both bounds in one option, value1 being
    // the minimum and value2 the maximum.
    if (filter != null) { filterOption = filter.getOptionAt(0); }
    
    html.append( Utilities.getMessage("reportFilter.numericMinText", lang) ).append("&nbsp;")
        .append("<input type=text class=field name='").append( questionMinFieldName(count) )
        .append("' size=5 maxlength=10 value=\"");
    
    if (filterOption != null)
    {
      // numeric type 1 holds whole numbers
      if (numeric.getNumericType() == QuestionNumeric.INTEGER_TYPE)
      {
        // A minimum equal to Long.MIN_VALUE is not printed, so the field stays empty, as it does
        // when there is no saved condition.
        if (filterOption.getLongValue1() > Long.MIN_VALUE) {
          html.append(filterOption.getLongValue1());
        }
      }
      else {
        // Doubles are compared to Double.MIN_VALUE, the smallest positive double, not to the most
        // negative one; only a minimum of exactly that value is left blank.
        if (filterOption.getDoubleValue1() != Double.MIN_VALUE) {
          html.append(filterOption.getDoubleValue1());
        }
      }
    }
    
        
    html.append("\">&nbsp;&nbsp;&nbsp;");
    html.append( Utilities.getMessage("reportFilter.numericMaxText", lang) );
    html.append("&nbsp;<input type=text class=field size=5 maxlength=10 name='").append( questionMaxFieldName(count) ).append("' value=\"");
    
    if (filterOption != null)
    {
      if (numeric.getNumericType() == QuestionNumeric.INTEGER_TYPE)
      {
        // Maxima of Long.MAX_VALUE or Double.MAX_VALUE and above are left blank, mirroring the
        // minimum side.
        if (filterOption.getLongValue2() < Long.MAX_VALUE) {
          html.append(filterOption.getLongValue2());
        }
      }
      else {
        if (filterOption.getDoubleValue2() < Double.MAX_VALUE) {
          html.append(filterOption.getDoubleValue2());
        }
      }
    }
    
    
    html.append("\">");
  }
  

  

  
  /**
   * Redraws the matrix grid with group headings and background colours, making only checkbox and
   * radio cells selectable; labels, images and disabled copies of other inputs are shown for
   * context. The match-type radios below the grid are always shown, unlike in the dropdown and
   * checkbox renderers.
   */
  public static void renderMatrix(StringBuffer html, QuestionMatrix matrix, int count, QuestionCondition filter, String lang)
  {
    // Cells are indexed column-first, cells[x][y], where x is the column and y the row.
    QuestionMatrixCell[][] cells = matrix.getCells();
    QuestionMatrixGroup[] groups = matrix.getGroups();
    html.append("<table cellpadding=0 cellspacing=0 border=0><tr><td><table cellpadding=0 cellspacing=0 border=0>");
    String grayColor = null;
    
    // The heading row is written only if at least one group has a non-empty heading; otherwise the
    // grid starts directly with its first data row.
    boolean groupHeadingExists = false;
    if ( groups != null )
    {
		    for ( int nGroupIdx = 0; nGroupIdx < groups.length; nGroupIdx++ )
		    {
		    	QuestionMatrixGroup group = groups[nGroupIdx];
		    	if ( group.getHeading() != null && !( group.getHeading().equals( "" ) ) ) { groupHeadingExists = true; }
		    }
	    }
	    if ( groupHeadingExists )
	    {
	    	html.append( "<tr>" );
		    for ( int x = 0; x < matrix.getColumnCount(); x++ )
		    {
			    boolean groupCreated = false;
			    for ( int nGroupIdx = 0; nGroupIdx < groups.length; nGroupIdx++ )
			    {
			    	QuestionMatrixGroup group = groups[nGroupIdx];
			    	// Only groups starting in row 0 or 1 can contribute a heading cell; groups
			    	// that start lower are skipped.
			    	if ( group.getStarty() >= 2 ) { continue;}
			    	if ( ( group.getHeading() != null ) && !( group.getHeading().equals( "" ) ) )
			    	{
				    	// The first headed group covering column x wins. For a group spanning
				    	// columns 1 to 3, one cell with colspan 3 is written and x jumps to 3, so
				    	// the loop's increment continues at column 4 and the spanned columns get
				    	// no cells of their own.
				    	if ( ( group.getStartx() <= x ) && ( group.getEndx() >= x ) )
				    	{
				    			groupCreated = true;
						    	html.append( "<td class=branchMatrixcell align=center colspan=' " );
						    	html.append( group.getEndx() - group.getStartx() + 1);
						    	html.append("'>").append(group.getHeading());
						    	x = group.getEndx();
						    	break;
				    	}
			    	}
			    }
			    if ( !groupCreated ) html.append( "<td>&nbsp;" );
			    html.append( "</td>" );
		    }
		    html.append( "</tr>" );
	    }
	    
      
    for (int y=0; y < matrix.getRowCount(); y++)
    {
      html.append("<tr>");
      
      for (int x=0; x < matrix.getColumnCount(); x++)
      {
        QuestionMatrixCell cell = cells[x][y];
        grayColor = ""; 
        // Every group containing the cell is checked and the last match wins, so with overlapping
        // groups the colour of the one later in the array is used; cells in no group get an empty
        // bgcolor.
        if ( groups != null && groups.length > 0 )
    	{        
		    for ( int nGroupIdx = 0; nGroupIdx < groups.length; nGroupIdx++ )
		    {
		    	if ( groups[ nGroupIdx ].containsCell( x, y ) )
		    	{
		    		grayColor = groups[ nGroupIdx ].getBackgroundColor();
		    	}
		    }
    	}
	    
        // Only a label cell in the first column keeps default alignment and its own text colour;
        // every other cell is centred horizontally and vertically.
        if ( ( x == 0 ) && ( cell != null && cell.getType() == QuestionMatrixCell.LABEL ) )
        	html.append( "<td class=branchMatrixcell" ).append( " color='"  ).append( cell.getTextColor()  ).append( "'" );
        else
        	html.append( "<td class=branchMatrixcell align='center' valign='middle'" );
        
        html.append( " bgcolor=" ).append( grayColor ).append( ">" );
        
        if (cell == null) {
          html.append("&nbsp;");
        }
        
        else
        {
          switch (cell.getType())
          {  
            case QuestionMatrixCell.LABEL: // label
              html.append(cell.getLabel());
              break;
              
            // The dropdown is disabled and shows only its label, or the first item's name when no
            // label is set.
            case QuestionMatrixCell.DROPDOWN: // dropdown
              Dropdown dropdown = cell.getDropdown();
              html.append("<select class=class=disabled disabled><option>");
              if (dropdown.getDropdownLabel() != null)
              {
                html.append(dropdown.getDropdownLabel());
              }
              else
              {
                ArrayList rs = dropdown.getItems();
                html.append(((DropdownItem) rs.get(0)).getItemName());
              }
              html.append("</option></select>");
              break;
              
            // The checkbox value encodes the cell as column_row, e.g. 2_0 for column 2 of row 0,
            // and the same pair is used to look up a saved option.
            case QuestionMatrixCell.CHECKBOX:
              html.append("<input type='checkbox' class=checkbox name='").append( questionFieldName(count) ).append("' value='");
              html.append(x).append("_").append(y).append("' ");
              if (filter != null && filter.getOptionByPositions(x, y) != null ) { html.append(" checked"); }
              html.append(">");
              break;
              
            // Radio cells are rendered as checkboxes with the same name and column_row value, so
            // several cells of one radio row can be chosen in the filter.
            case QuestionMatrixCell.RADIO:
              html.append("<input type='checkbox' class=checkbox name='").append( questionFieldName(count) ).append("' value='");
              html.append(x).append("_").append(y).append("' ");
              if (filter != null && filter.getOptionByPositions(x, y) != null) { html.append(" checked"); }
              html.append(">");
              break;
              
            case QuestionMatrixCell.TEXT:
            case QuestionMatrixCell.NUMERIC_INT:
            // Free-entry cells become disabled text inputs of the cell's size, so they show the
            // layout but cannot be filtered on.
            case QuestionMatrixCell.NUMERIC_DEC: // input fields are shown disabled
              html.append("<input type=text class=disabled disabled size=").append(cell.getFieldSize()).append(">");
              break;
              
            case QuestionMatrixCell.IMAGE: // image
              // The image path is taken from the cell's label and resolved one directory up from
              // the page.
              html.append("<IMG SRC='../").append( cell.getLabel() ).append("' style=\"max-height: 150px; max-width: 150px;\">");
              break;
              
            default:
              html.append("&nbsp;");
          }
        }
        
        html.append("</td>");
      }
      
      html.append("</tr>");
    }
    html.append("</table></td></tr>");
    
    
    // Condition values 0 and 2 mean the same as in the dropdown renderer, and at-least-one is
    // checked by default when there is no saved condition.
    html.append("<tr><td height=7></td></tr><tr><td >").append(Utilities.getMessage("reportFilter.conditionText", lang)).append(":");
    
    html.append("&nbsp;&nbsp;&nbsp;<input class=radio type=radio name='").append( questionTypeFieldName(count) ).append("' ");

    if (filter != null) {
      if (filter.getConditionType() == 0) { html.append("checked "); }
    }
    else {
      html.append("checked ");
    }
    
    html.append("value=\"").append(0).append("\">&nbsp;");
    html.append( Utilities.getMessage("reportFilter.conditionAtLeastOne", lang) );
    
    html.append("&nbsp;&nbsp;&nbsp;<input class=radio type=radio name='").append( questionTypeFieldName(count) ).append("' ");
    if (filter != null && filter.getConditionType() == 2) {
      html.append("checked ");
    }
    html.append("value=\"").append(2).append("\">&nbsp;");
    html.append( Utilities.getMessage("reportFilter.conditionAll", lang) );
    html.append("</td></tr></table>");

  }  
  
  
  /**
   * Lays options out in rows of getColumnCount() cells, each with a checkbox named q<count> whose
   * value is the option's position. The returned string is the whole shared buffer, not just this
   * question's part; renderQuestions ignores it.
   */
  public static String renderCheckboxes(StringBuffer html, QuestionMultiple multiple, int count, QuestionCondition filter, String lang)
  {
    StringBuffer buf = html;
    int col = multiple.getColumnCount();
    int numberOfOptions = multiple.getOptionCount();
    int columnInRow = 1;
    boolean startTag = true;
    
    buf.append("<table>");
    
    for (int x=0; x < numberOfOptions; x++)
    {
      String selected = "";
      // Options are matched to the saved condition by position, so reordering the options changes
      // which ones appear checked.
      if (filter != null && filter.getOptionByPosition(x) != null) {
        selected = " checked";
      }
      
      if (startTag) {
        buf.append("<tr>");
        startTag = false;
      }
      QuestionMultipleOption opt = multiple.getOption(x);
      
      buf.append("<td class=form valign=middle>");
      buf.append("<table cellpadding=0 cellspacing=0 border=0>");
      buf.append("<tr><td valign=middle><input class=checkbox type='checkbox' name='")
          .append(questionFieldName(count)).append("' value='").append(x).append("'")
          .append(selected).append("></td>");
      

      if (opt.getImage() != null && !opt.getImage().trim().equals(""))
      {
        buf.append("<td>&nbsp;<img src='../").append(opt.getImage());
        buf.append("' style=\"max-height: 150px; max-width: 150px;\" border=0 ></td>");
      }
      
      buf.append("<td>&nbsp;");
      String optionText = opt.getText();

      
      // an option with a text field carries an 11-character suffix that is not shown
      if (opt.getHasField() && optionText.length() >= 11) {
        buf.append(optionText.substring(0, (optionText.length() - 11)));
      }
      else {
        buf.append(optionText);
      }
      buf.append("</td>");
      
      
      // Only the last option gets a disabled text field after its text, and only when that option
      // has a field; every other option gets an empty cell.
      if ( x == (numberOfOptions-1) && opt.getHasField())
      {
        buf.append("<td>&nbsp;").append("<input type='text' class=disabled disabled size='10'>").append("</td>");
      }
      else {
        buf.append("<td>&nbsp;</td>");
      }

      buf.append("</tr></table>");
      buf.append("</td><td class=form>&nbsp;&nbsp;</td>");
      
      // columnInRow counts the cells already in the current row; e.g. with 3 columns and 7
      // options, rows hold 3, 3 and 1 options, and a row is closed with </tr> only after it fills.
      if (columnInRow == col){
        startTag = true;
        columnInRow = 1;
      }
      else {
        columnInRow++;
      }

      if (startTag) {
        buf.append("</tr>");
      }
    }

    buf.append("</td></tr>");
    
    if (multiple.getMultipleOn())
    {
      // The spacer and condition rows span col*2 columns because every option adds two cells, the
      // option itself and a spacer.
      buf.append("<tr><td height=7 colspan=").append(col*2).append(">");
      
      buf.append("</td></tr><tr><td colspan=").append(col*2).append(">")
          .append(Utilities.getMessage("reportFilter.conditionText", lang)).append(":");
      
      buf.append("&nbsp;&nbsp;&nbsp;<input class=radio type=radio name='").append( questionTypeFieldName(count) ).append("' ");

      if (filter != null) {
        if (filter.getConditionType() == 0) { buf.append("checked "); }
      }
      else {
        buf.append("checked ");
      }
      
      buf.append("value=\"").append(0).append("\">&nbsp;");
      buf.append( Utilities.getMessage("reportFilter.conditionAtLeastOne", lang) );
      
      
      buf.append("&nbsp;&nbsp;&nbsp;<input class=radio type=radio name='").append( questionTypeFieldName(count) ).append("' ");
      if (filter != null && filter.getConditionType() == 2) {
        buf.append("checked ");
      }
      buf.append("value=\"").append(2).append("\">&nbsp;");
      buf.append( Utilities.getMessage("reportFilter.conditionAll", lang) );
    }
    
    buf.append("</table>");
    return buf.toString();
  }
  
  
  
  /**
   * Name of the main answer inputs; e.g. question 4 yields q4. The type, min and max helpers below
   * add a suffix to the same prefix.
   */
  public static String questionFieldName(int countNumber) {
    return "q" + countNumber;
  }
  
  public static String questionTypeFieldName(int countNumber) {
    return "q" + countNumber + "_type";
  }
  
  public static String questionMinFieldName(int countNumber) {
    return "q" + countNumber + "_min";
  }
  
  public static String questionMaxFieldName(int countNumber) {
    return "q" + countNumber + "_max";
  }
  
  
  
  /**
   * Writes the question text with line breaks converted and every <<#...#>> tag replaced by a
   * disabled control for the matching tag field. Questions with no tag fields skip the parsing and
   * get their text as is.
   */
  private static void renderQuestionText(StringBuffer html, Question question)
  {
    StringBuffer outputText = html;
    String text = Util.displayLineBreaks(question.getQuestionText());
    
    if (question.getTagFieldCount() == 0)
    {
      outputText.append(text);
      return;
    }
    
    int sLen = text.length();
    String tempText = text;
    
    // each <<#...#>> tag in the text is replaced by a disabled input for the matching tag field
    int pos=0;
    int iTag = 0;
    while (pos < sLen)
    {
        // Each pass looks for the next tag in the remaining text; when none is left the rest of
        // the text is written and the loop stops.
        int first = tempText.indexOf("<<#");
        if (first < 0) {
          outputText.append(tempText);
          pos = sLen;
          break;
        }
        
        // Tags are paired in the order they appear; e.g. in "Age <<#a#>> years" first is 4 and
        // afterLast is 11, so "Age " is written, then the control, and " years" remains.
        int last = tempText.indexOf("#>>");      
        int afterLast = last + "#>>".length();
        
        // The nth tag in the text uses the nth tag field, so the count and order of tags must
        // match the question's tag fields.
        QuestionTagField field = question.getTagFieldAt(iTag);
        
        outputText.append( tempText.substring(0, first) );
        
        switch (field.getTagFieldType())
        {
          case QuestionTagField.DROPDOWN: // dropdown
            Dropdown dropdown = field.getDropdownOptions();
            outputText.append("<select class=disabled disabled><option>");
            if (dropdown.getDropdownLabel() != null)
            {
              outputText.append(dropdown.getDropdownLabel());
            }
            else
            {
              ArrayList rs = dropdown.getItems();
              outputText.append(((DropdownItem) rs.get(0)).getItemName());
            }
            
            outputText.append("</option>");
            
            outputText.append("</select>");
            break;
            
          case QuestionTagField.CHECKBOX: // checkbox
            outputText.append("<input type=checkbox class='checkbox disabled'>");
            break;
            
          case QuestionTagField.TEXT:
          case QuestionTagField.NUMERIC_INT:
          case QuestionTagField.NUMERIC_DEC:
            outputText.append("<input type=text class=disabled disabled size=").append(field.getFieldSize());
            outputText.append(">");
            break;
        }
        
        // The remaining text is cut after the closing marker, so the next indexOf calls work on
        // offsets relative to the new start, while pos only tracks how much text has been
        // consumed.
        pos += afterLast;
        tempText = tempText.substring(afterLast);
        iTag++;
      }
	    
  }




  /**
   * Returns the first condition whose question id matches, so if the list holds duplicates for one
   * question the later ones are ignored; a null list or no match yields null.
   */
  private static QuestionCondition findFilter(ArrayList list, long questionId)
  {
    if (list == null) {
      return null;
    }
    
    for (int x=0; x < list.size(); x++)
    {
      QuestionCondition filter = (QuestionCondition) list.get(x);
      if (filter.getQuestionId() == questionId) {
        return filter;
      }
    }
    
    return null;
  }
}
