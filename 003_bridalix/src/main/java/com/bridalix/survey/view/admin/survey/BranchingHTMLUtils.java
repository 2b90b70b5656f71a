/*
 * Builds the HTML fragments for the branching-condition editor, one static method per question
 * kind: multiple choice, numeric, dropdown, rating and matrix. Each method reads the current
 * condition from a BranchingFormBean, pre-checks or pre-selects every input whose condition flag
 * is set, and returns the markup built in a StringBuffer. Input names carry the option position
 * (mcond, cond, matop plus indices), and hidden fields carry the counts, so a submitted form can
 * be mapped back onto the same condition arrays. The methods share no state and can be called in
 * any order.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

public class BranchingHTMLUtils {
	
    /**
     * Generates the HTML for the provided MultipleBranching item's options. 
     * @param me    The MultipleBranching item.
     */
    public static String getMultiple(BranchingFormBean me, ArrayList options) {
        
        // conditionArray is matched to options by position, so element i decides whether option i
        // starts checked; a null or shorter array leaves the remaining options unchecked.
        boolean[] conditionArray = me.getMultipleConditionArray();
        int n = me.getMultipleColumnsCount();
        boolean   other = me.getMultipleHasOther();
            
        StringBuffer buffer = new StringBuffer();
        int count = options.size();
        int x     = 1;
        // The options are laid out n per table row: x counts cells in the current row and newLine
        // marks that the next cell must open a fresh row.
        boolean newLine = true;

        for (int i = 0; i < count; i++) {
            String isChecked = "";
            if (conditionArray != null && conditionArray.length > i) {
                if (conditionArray[i]) {
                    isChecked = " checked";
                }
            }
            
            if (newLine) {
                buffer.append("<tr>");
                newLine=false;
            }

            QuestionMultipleOption option = (QuestionMultipleOption) options.get(i);

            buffer.append("<td class=form valign=middle><table cellpadding=0 cellspacing=0 border=0><tr><td valign=middle><input class=checkbox type='checkbox' name='mcond" + i + "'" + isChecked + ">&nbsp;</td>");
            if (option.getImage() != null && !option.getImage().trim().equals("")) {
                buffer.append("<td>&nbsp;<img src='../" + option.getImage() + "' style=\"max-height: 150px; max-width: 150px;\" border=0 ></td>");
            }
            buffer.append("<td>");
            
            String text = option.getText();
            // For options with a field, the last 11 characters of the text are dropped before
            // display, e.g. a 20-character text shows its first 9; shorter texts are shown whole.
            if (option.getHasField() && text.length() >= 11) {
            	buffer.append(text.substring(0,text.length() - 11));  // Strip the 11-character suffix of options with a field
            } else {
                buffer.append(text);                
            }
            buffer.append("</td>");
            
            // Only the last option gets the greyed, disabled text box, and only when the question
            // has an "other" entry; every other option gets an empty spacer cell in that place.
            if ((i == count-1) && other) {
                // Add last column for OTHER with space: 
                buffer.append("<td>&nbsp;<input type='text' disabled size='10' style='background-color: #CCCCCC'></td>");
            } else {
                buffer.append("<td>&nbsp;</td>");
            }

            buffer.append("</tr></table></td><td class=form>&nbsp;&nbsp;</td>");
            
            // With n = 3 the third cell sets x back to 1 and closes the row, and the fourth option
            // then opens a new one. If n is zero or negative, x never equals n, so every option
            // stays in one row.
            if (x == n) {
                newLine=true; x=1;
            } else {
                x++;
            }
            
            if (newLine) {
                buffer.append("</tr>");
            }
        }

        return buffer.toString();
    }
    
    /**
     * Generates the HTML for the provided NumericBranching item.
     * @param me    The NumericBranching item.
     */
    public static String getNumeric(BranchingFormBean me, String title) {
    	
        StringBuffer      buffer = new StringBuffer();	

        // The min and max boxes are refilled with the stored bounds, HTML-encoded, and their
        // labels are message texts that take the question title as an argument.
        buffer.append("&nbsp;&nbsp;<nobr>").append(Utilities.getMessage("branch.numericMinText", title)).append(":<input type=\"text\" class=\"field\" name=\"").append("numericMin").append("\" size=\"5\" maxlength=\"10\" value=\"").append(Util.htmlEncode(me.getNumericMin())).append("\"></nobr>&nbsp;");
        buffer.append("<nobr>&nbsp;").append(Utilities.getMessage("branch.numericMaxText", title)).append(":<input type=\"text\" class=\"field\" name=\"").append("numericMax").append("\" size=\"5\" maxlength=\"10\" value=\"").append(Util.htmlEncode(me.getNumericMax())).append("\"></nobr>");
        
        me.getQuestionNo();
        // numericType travels as a hidden field so the value type comes back with the submitted
        // bounds.
        buffer.append("<input type=\"hidden\" name=\"numericType\" value=" + me.getNumericType() + ">");

        return buffer.toString();
    }

    
    /**
     * Generates the HTML for the provided DropdownBranching item's options.
     * @param me    The DropdownBranching item.
     */
    public static String getDropdown(BranchingFormBean me) {
    	
    	StringBuffer      buffer = new StringBuffer();
    	// Conditions are matched by option value, not by position, so reordering the items does
    	// not change which ones start selected.
    	ArrayList         conditionArray = me.getDdConditionArray();
    	ArrayList         options = me.getDdItems();
    	
        int count = options.size();
        
        buffer.append("<select name='ddConditionArray' size=5 multiple>");
        
        for (int i=0; i<count; i++) {
            DropdownItem option = (DropdownItem) options.get(i);
            String value = option.getValue();
            String isSelected = "";
            // An option is marked selected if its value equals any entry in conditionArray, using
            // string equality; a null array leaves all options unselected.
            if (conditionArray != null) {
                for (int a=0; a<conditionArray.size(); a++) {
                    if (value.equals((String) conditionArray.get(a))) {
                        isSelected = " selected";
                    }
                }
            }
            buffer.append("<option value=\"" + value + "\"" + isSelected + ">");
            buffer.append(option.getItemName() + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</option>");
        }

        buffer.append("</select>");
        // ddItemCount gives the number of options rendered in the list.
        buffer.append("<input type='hidden' name='ddItemCount' value='" + count + "'>");

        return buffer.toString();
    }

    
    /**
     * Generates HTML for the provided RatingBranching item.
     * @param me    The RatingBranching item.
     */
    public static String getRating(BranchingFormBean me) {
        
        StringBuffer      buffer = new StringBuffer();	            
        boolean[]         conditionArray = me.getRatingConditionArray();
        int startat       = me.getRatingStartLevel();
        int level         = me.getRatingLevel();
        // range is the number of rating columns, e.g. start level 1 and level 5 give 5 columns for
        // the values 1 to 5.
        int range         = level-startat+1;
      
        buffer.append("<table cellpadding=0 cellspacing=0 border=0><tr><td>&nbsp;</td><td>&nbsp;</td>");
        
        // Draw numbers.
        ArrayList labels = me.getRatingLabels();
        for (int i=0; i<range; i++) {
            // Labels are looked up by the rating value l, not by column i, so with start level 1
            // the first column reads labels.get(1). When l is past the end of the list or the
            // label is empty, the number itself is shown.
            int l = i+startat;
            String label = "" + l;
            if (l < labels.size()) {
                String txt = (String) labels.get(l);
                if (!Utilities.isNullOrEmpty(txt)) {
                    label = txt;
                }
            }
            buffer.append("<td align=center style='padding: 0px 5px 0px 5px;'>" + label + "</td>");
        }
                
        buffer.append("<td>&nbsp;</td><td>&nbsp;&nbsp;</td>");
        
        if (me.getRatingShowNA()) {
        	buffer.append("<td>" + me.getRatingNALabel() + "</td>");   // NA column header.
        }
        
        buffer.append("</tr><tr><td>&nbsp;</td><td>"); 
        buffer.append(me.getRatingMinText() + "</td>");   // Min text
        
        // The loop runs over the rating values themselves (startat to level). Checkbox names and
        // conditionArray indices therefore use the value, e.g. value 3 reads conditionArray[3] and
        // posts as cond3.
        for (int i=0+startat; i<range+startat; i++) {
            String isChecked = "";
            if (conditionArray != null && conditionArray.length > i) {
                if (conditionArray[i]) {
                    isChecked = " checked";
                }
            }
            buffer.append("<td align=center>&nbsp;<input class=checkbox type='checkbox' name='cond" + i + "'" + isChecked + ">&nbsp;</td>");
        }
            
        buffer.append("<td>" + me.getRatingMaxText() + "</td><td>&nbsp;&nbsp;</td>");   // Max text
        // The NA checkbox and its header are emitted together, so the two rows stay the same
        // width.
        if (me.getRatingShowNA()) {
        	buffer.append("<td>&nbsp;<input class=checkbox type='checkbox' name='ratingNAOn'" + Util.getChecked(me.getRatingNAOn()) + ">&nbsp;</td>");   // NA checkbox.
        }
        buffer.append("</tr></table>");
        
        // ratingLevel is posted back so the handler knows the highest rating value.
        buffer.append("<input type='hidden' name='ratingLevel' value='" + level + "'>");
        
        return buffer.toString();
    }

    
    /**
     * Generates HTML for the provided MatrixBranching object.
     * 
     */
    public static String getMatrix(BranchingFormBean me, QuestionMatrixCell[][] cellArray, QuestionMatrixGroup[] groups) {
        
        StringBuffer      buffer = new StringBuffer();
        
        // conditionArray is indexed [column][row], the same order as cellArray.
        boolean[][] conditionArray = me.getMatrixConditionArray();
        
        buffer.append("<table cellpadding=0 cellspacing=0 border=0>");
    
        // First row is spanner.
                
        if (groups != null) {
            buffer.append("<tr>");
            // The heading row appears only when groups exist. Each column takes the first group
            // whose starty is below 2, that has a heading and that spans the column.
            for (int x=0;x<me.getMatrixColumnCount();x++) {
            	boolean bRichHeader = false;
            	for (int ii=0;ii<groups.length;ii++) {
            		QuestionMatrixGroup qmg = groups[ii];
            		if (qmg.getStarty()<2 && qmg.getHeading() != null && !qmg.getHeading().equals("")){
            			if (qmg.getStartx() <= x && qmg.getEndx() >= x) {  
            				buffer.append("<td class=branchMatrixcell align=center colspan=' ");
            				// colspan is the group's width, e.g. startx 1 and endx 3 give 3.
            				// Setting x to endx makes the loop's increment continue at column 4,
            				// so the spanned columns are not emitted twice.
            				buffer.append(qmg.getEndx()-qmg.getStartx()+1);
            				buffer.append("'>");
            				buffer.append(qmg.getHeading());
            				bRichHeader = true;
            				x=qmg.getEndx();
            				break;
            			}
            		}
            	}
            	   
            	// Columns not covered by any heading group get a blank cell, so every column still
            	// has one header cell.
            	if (!bRichHeader) {
                   	buffer.append("<td>&nbsp;"); 
            	}
            	buffer.append("</td>");
            }
            buffer.append("</tr>");
        }

        for (int y=0;y<me.getMatrixRowCount();y++) {
            buffer.append("<tr>");

            for (int x=0;x<me.getMatrixColumnCount();x++) {
                
                QuestionMatrixCell cell = cellArray[x][y];
                
                String bgcolor = "";
                if(groups!=null && groups.length>0) {
                	// Every group is checked without stopping, so when groups overlap the
                	// background colour of the last group that contains the cell wins.
                	for (int ii=0;ii<groups.length;ii++) {
                		QuestionMatrixGroup qmg = groups[ii];
                		if (qmg.containsCell(x, y)) {
                			bgcolor=qmg.getBackgroundColor();
                		}
                	}
                }
            	
             // Label cells in the first column carry their color:
				if (x == 0 && cell != null && cell.getType() == QuestionMatrixCell.LABEL) {
					buffer.append("<td class=branchMatrixcell");
					buffer.append(" color='");
					buffer.append(cell.getTextColor());
					buffer.append("'");
				} else { 
					buffer.append("<td class=branchMatrixcell align='center' valign='middle'");
				}
                buffer.append(" bgcolor=");
                buffer.append(bgcolor);
                buffer.append(">");
                
                if (cell == null) {
                	buffer.append("&nbsp;");   // Empty cell.
                } else {
                    switch (cell.getType()) {
                        case QuestionMatrixCell.LABEL:
                            buffer.append(cell.getLabel());
    					break;
                        case QuestionMatrixCell.DROPDOWN:
          					buffer.append("<IMG SRC='images/dd.gif'>");
        				break;
        				case QuestionMatrixCell.CHECKBOX:
        					buffer.append("<input type='checkbox' class=checkbox name='matop" + x + "_" + y + "' ");
                            // A cell starts checked only when conditionArray has an entry at
                            // [x][y]; a null or shorter array leaves the box unchecked. Its name
                            // matop<x>_<y> gives its position when the form is posted.
                            if (conditionArray != null) {
                                if (conditionArray.length > x && conditionArray[x].length > y) {
                                    if (conditionArray[x][y]) {
                                        buffer.append(" checked");
                    	            }
                                }
                            }
            	            buffer.append(">");
    				    break;
    				    case QuestionMatrixCell.RADIO:
    					    buffer.append("<input type='checkbox' class=checkbox name='matop" + x + "_" + y + "' ");
                            if (conditionArray != null) {
                                if (conditionArray.length > x && conditionArray[x].length > y) {
                                    if (conditionArray[x][y]) {
                                	    buffer.append(" checked");
                                    }
                                }
                            }
                            buffer.append(">");
    				    break;
        				case QuestionMatrixCell.TEXT:
        					buffer.append("<IMG SRC='images/txt.gif'>");
        				break;
       					case QuestionMatrixCell.NUMERIC_INT:
        					buffer.append("<IMG SRC='images/num.gif'>");
        				break;
       					case QuestionMatrixCell.NUMERIC_DEC:
  					    buffer.append("<IMG SRC='images/num.gif'>");
        				break;
        			    case QuestionMatrixCell.IMAGE:
        					// For image cells the label holds the image path, which is resolved
        					// one directory up, the same way as option images in getMultiple.
        					buffer.append("<IMG SRC='../" + cell.getLabel() + "' style=\"max-height: 150px; max-width: 150px;\">");
            			break;
    					default:
            			    buffer.append("&nbsp;");  // Empty cell.
    					break;
                    }
                }
                buffer.append("</td>");
            }
            
            buffer.append("</tr>");
        }
        
        buffer.append("</table><br>");
    
    	// The row and column counts are posted back alongside the matop boxes.
    	buffer.append("<input type='hidden' name='matrixRowCount' value='" + me.getMatrixRowCount() + "'>");
		buffer.append("<input type='hidden' name='matrixColumnCount' value='" + me.getMatrixColumnCount() + "'>");
    
        return buffer.toString();
    }
    
    
}
