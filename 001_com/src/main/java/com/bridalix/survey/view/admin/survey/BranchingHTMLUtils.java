package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.ChoiceSelection;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.jsp.PageContext;

public class BranchingHTMLUtils
{


   // Build the HTML markup which defines how the Multiple Choice question
   // is shown to the user
   //
   static public String getMultiple(BranchingFormBean form, ArrayList items)
   {
 	   // The condition array may be null or shorter than the item list; any option without a true
 	   // entry at its position is left unmarked.
 	   boolean[] choiceConditionArray = form.getMultipleConditionArray();
       int cols = form.getMultipleColumnsCount();
       boolean hasOther = form.getMultipleHasOther();
       StringBuffer b = new StringBuffer();

       // A row is opened before the first item and after every row end, and closed once cols items
       // have been written. With cols of 3 and 7 items, rows close after the items at index 2 and
       // 5.
       int size = items.size();
       int colCount = 1;
       boolean needNewRow = true;

       for (int i = 0; i < size; i++)
       {
    	  // Is item selected ?
          String selectedMark = "";
    	  if ((choiceConditionArray != null) && (choiceConditionArray.length > i) && choiceConditionArray[i])
    	  {
    		  selectedMark = StringTable.Strings.get(379392);
    	  }

		  if (needNewRow) // Start of row
		  {
		    b.append(StringTable.Strings.get(379222)); 
			needNewRow = false;
		  }

          // Append option
          QuestionMultipleOption qmc = (QuestionMultipleOption)items.get(i);
          b.append(StringTable.Strings.get(447868));
          // The zero-based position in the list is the option's value, so condition entries must
          // follow the same order as the items.
          b.append(i + StringTable.Strings.get(185736) + selectedMark + StringTable.Strings.get(447506));
          if (qmc.getImage() != null && !qmc.getImage().trim().equals(""))
          {
              b.append(StringTable.Strings.get(448013) + qmc.getImage() + StringTable.Strings.get(448037));
          }
          b.append(StringTable.Strings.get(343827));
          // if hasField is set, leave out the last 11 characters of the option text
          String displayString = qmc.getOptionText();
          // The length check keeps substring from failing on short text. A 15-character text with
          // a field keeps its first 4 characters; texts under 11 characters are shown whole.
          if ((qmc.getHasField()) && (displayString.length() >= 11))
          {
              displayString = displayString.substring(0, displayString.length() - 11);
          }
          b.append(displayString);
          b.append(StringTable.Strings.get(256602));
          
          // The last option differs when there is an 'other' option
			if (((i == size - 1) && hasOther))
			{
			  b.append(StringTable.Strings.get(448100));
			}
			else
			{
			  b.append(StringTable.Strings.get(448188));
			}
			b.append(StringTable.Strings.get(448204));

          // End of row
		  if (colCount == cols)
		  {
			needNewRow = true;
			colCount = 1;
		  }
		  else colCount++;

		  if (needNewRow) b.append(StringTable.Strings.get(379237));
       }                                

	   return b.toString();
   }

   // Build the HTML markup which defines how the DropDown question
   // is shown to the user
   //
   static public String getDropdown(BranchingFormBean form)
   {
       StringBuffer b = new StringBuffer();
       // Dropdown
       ArrayList ddConditionArray = form.getDdConditionArray();
       // Items must not be null, and each item value must be non-null because equals is called on
       // it.
       ArrayList items = form.getDdItems();
	   int size = items.size();
	   b.append(StringTable.Strings.get(447731));
	   for(int i=0; i< size; i++)
	   {
	   	  DropdownItem ddi = (DropdownItem)items.get(i);
	   	  String itemValue = ddi.getItemValue();
	   	  // Is selected ?
	   	  String selectedMark = "";
	   	  // An item is marked when its value matches any entry, so selection goes by value rather
	   	  // than position, and duplicate entries mark it only once.
	   	  if (ddConditionArray != null)
	   	  {
		   	  for(int j=0; j< ddConditionArray.size(); j++)
		   	  {
	   	 		if (itemValue.equals((String)ddConditionArray.get(j)))
	   	 		{
					selectedMark = StringTable.Strings.get(247246);
				}
			 }
		  }
	 	  b.append(StringTable.Strings.get(246915) + itemValue + StringTable.Strings.get(185709) + selectedMark + StringTable.Strings.get(1728));
	 	  b.append(ddi.getItemName() + StringTable.Strings.get(447780));
	   }
	   b.append(StringTable.Strings.get(246877));
       // The item count is written after the list.
       b.append(StringTable.Strings.get(447820) + size + StringTable.Strings.get(185736));
       return b.toString();
   }

   // Generate options for a select box, containing the choices selected in a
   // conditional question. The index of an item within the list of available choices
   // is used as the item value. The item whose index equals 'indexOfConditionChoice'
   // is marked as selected.
   //
   static public String getConditionsSelectTag(PageContext pageContext, ArrayList choices, long indexOfConditionChoice)
   {
      StringBuffer b = new StringBuffer(StringTable.Strings.get(447660));
      
      // The 'no selection' item
      b.append(StringTable.Strings.get(447691) + Util.getMessage(pageContext, StringTable.Strings.get(447711)) + StringTable.Strings.get(246905));
      
      for(int i = 0; i < choices.size(); i++)
      {
         ChoiceSelection s = (ChoiceSelection) choices.get(i);
     	  String selectedMark = "";
    	  // Choice values are zero-based positions. A negative or out-of-range index marks no
    	  // choice, leaving only the 'no selection' entry unmarked too.
    	  if (indexOfConditionChoice == i)
    	  {
    	  	selectedMark = StringTable.Strings.get(247246);
    	  }

         b.append(StringTable.Strings.get(246915) + i + StringTable.Strings.get(185709) + selectedMark + StringTable.Strings.get(1728) + s.getLabel() + StringTable.Strings.get(246905));
      }
      b.append(StringTable.Strings.get(246877));
      return b.toString();
   }


   // Build the HTML markup which defines how the Rating question
   // is shown to the user
   //
   static public String getRating(BranchingFormBean form)
   {
       StringBuffer b = new StringBuffer();
       boolean[] ratingConditionArray = form.getRatingConditionArray();
       int ratingLevel = form.getRatingLevel();

	   // Level numbers
	   b.append(StringTable.Strings.get(447284));
	   // Level headings are numbered from 1, but the inputs below use zero-based values. With a
	   // level of 5, headings read 1 to 5 and values run 0 to 4.
	   for(int i = 0; i < ratingLevel; i++)
	   {
	     b.append(StringTable.Strings.get(447363) + (i+1) + StringTable.Strings.get(256602));
	   }

	   b.append(StringTable.Strings.get(447381));

	   // Not applicable label
	   if (form.getRatingShowNA())
	   {
	   	  b.append(StringTable.Strings.get(343827) + form.getRatingNALabel() + StringTable.Strings.get(256602));				
	   }

	   b.append(StringTable.Strings.get(447418));
	   
	   // Min value
	   b.append(form.getRatingMinText() + StringTable.Strings.get(256602));				
	   
	   // One entry per rating level
	   for(int i = 0; i < ratingLevel; i++)
	   {
		  // Is level selected ?
		  String selectedMark = "";
		  // A null or short condition array leaves the remaining levels unmarked.
		  if ((ratingConditionArray != null) && (ratingConditionArray.length > i) && ratingConditionArray[i])
		  {
		  	selectedMark = StringTable.Strings.get(379392);
		  }
		  
		  b.append(StringTable.Strings.get(447447) + i + StringTable.Strings.get(185736) + selectedMark + StringTable.Strings.get(447506));
	   }
	   
	   // Max value
	   b.append(StringTable.Strings.get(343827)+form.getRatingMaxText()+StringTable.Strings.get(447519));

	   // Not applicable option
	   if (form.getRatingShowNA())
	   {
	   	  b.append(StringTable.Strings.get(447546)+Util.getChecked(form.getRatingNAOn())+StringTable.Strings.get(447506));
	   }

	   // The level count is appended after the grid.
	   b.append(StringTable.Strings.get(256608) + StringTable.Strings.get(447612) + ratingLevel + StringTable.Strings.get(185736));

	   return b.toString();
   }


   // Build the HTML markup which defines how the possible answers
   // in a Matrix question are shown to the user.
   // Question group labels are rendered above the grid.
   //
   static public String getMatrix(BranchingFormBean form, QuestionMatrixCell[][] matrixArray, QuestionMatrixGroup[] groups)
   {
       StringBuffer b              = new StringBuffer();
       // Both this array and matrixArray are indexed [col][row], not [row][col].
       boolean[][]  cellConditionArray = form.getMatrixConditionArray();
       
       b.append(StringTable.Strings.get(384522));
       QuestionMatrixGroup group;
       QuestionMatrixCell cell;

       // Render question group labels, if any are defined.
       if (groups != null)
       {
           b.append(StringTable.Strings.get(379222));
       
           for (int x = 0; x < form.getMatrixColumnCount(); x++)
           {

           // Does a group label exist for this column of the master grid?
           boolean groupLabelFound = false;           
           int i = 0;
           // The first matching group in array order supplies the label; later groups covering the
           // same column are ignored.
           while (i < groups.length)
           {
               // Get question group.
               group = groups[i];
               
               // Question group starts on one of the first two rows of the master grid, 
               // heading is defined, and it applies to the current column.
               if((group.getStarty() < 2) && 
                  (group.getHeading() != null) && 
                  (!group.getHeading().equals("")) && 
                  (group.getStartx() <= x) &&
                  (group.getEndx() >= x))
               {
                   b.append(StringTable.Strings.get(446816));
                   // Group from column 2 to 4 spans 4 - 2 + 1 = 3 columns.
                   b.append(group.getEndx() - group.getStartx() + 1); // number of columns covered by the group
                   b.append(StringTable.Strings.get(446867));
                   b.append(group.getHeading());
                   
                   // Bypass processing subsequent columns which are covered by
                   // the group
                   x = group.getEndx();                   
                   
                   // A label is found.
                   groupLabelFound = true;
                   break;
               }
               ++i;
           }           
           
           if(!groupLabelFound)
           {
               // No label for this column.           
               b.append(StringTable.Strings.get(384618));
           }
           b.append(StringTable.Strings.get(256602));
           }
           b.append(StringTable.Strings.get(379237));
       }
       
       for (int row = 0; row < form.getMatrixRowCount(); row++)
       {                        
           b.append(StringTable.Strings.get(379222));
       
           // Paint table cells for each row.   
           for (int col = 0; col < form.getMatrixColumnCount(); col++)
           {
               // matrixArray must have at least the form's column count by row count entries, or
               // this indexing fails.
               cell = matrixArray[col][row];
               
               // Assume no group for this cell.
               String currentCellGroupColor = "";
               
               // Check for group for this cell.               
               if ((groups != null) && (groups.length > 0))
               {
                   // There is no break, so when groups overlap, the last group containing the cell
                   // sets the color. Cells in no group get an empty color.
                   for (int i = 0; i < groups.length; i++)
                   {
                       // Use the background color of the group containing this cell.
                       if (groups[i].contains(col, row))
                       {
                           currentCellGroupColor = groups[i].getBackColor();
                       }
                   }
               }
           
               // Text cells in the first column use the cell's text color.
               if (col == 0 && cell != null && 
                 cell.getType() == 1    )
               {
                   b.append(StringTable.Strings.get(446870));
                   b.append(StringTable.Strings.get(446897));
                   b.append(cell.getTextColor());
                   b.append(StringTable.Strings.get(185736));
               }
               else
               {
                   b.append(StringTable.Strings.get(446906));
               }
               
               // Insert group background color.
               b.append(StringTable.Strings.get(446964));
               b.append(currentCellGroupColor);
               
               b.append(StringTable.Strings.get(1728));
               
               if(cell == null)
               {
                   b.append(StringTable.Strings.get(1596));
               }
               else
               {
                   // A null cell and an unknown type produce the same output.
                   switch(cell.getType())
                   {
                       case 1:
                           // Insert actual text for the cell.
                           b.append(cell.getLabel());
                           break;
                                  
                       case 2:
                           b.append(StringTable.Strings.get(446974));
                           break;
                       
                       case 3:
                       case 4:
                            b.append(StringTable.Strings.get(447000));
                            // The column and row are written into the input markup, so each input
                            // has a distinct value per cell.
                            b.append(col);
                            b.append(StringTable.Strings.get(340611));
                            b.append(row);
                            b.append(StringTable.Strings.get(3343));

							// Is item selected ?
							if ((cellConditionArray != null) && (cellConditionArray.length > col) && (cellConditionArray[col].length > row) && cellConditionArray[col][row])
							{
							b.append(StringTable.Strings.get(379392));
							}
                            b.append(StringTable.Strings.get(1728));
                            break;

                       case 5:
                            b.append(StringTable.Strings.get(447050));

                            break;
                        
                       case 6:                            
                       case 7:
                           b.append(StringTable.Strings.get(447077));
                           break;
                       
                       case 8:
                            // Insert matrix label.
                            b.append(StringTable.Strings.get(447104) + cell.getLabel() + StringTable.Strings.get(447118));
                            
                            break;
                       
                       default:
                           b.append(StringTable.Strings.get(1596));

                           break;
                   }
               }       
               
     
               b.append(StringTable.Strings.get(256602));
               
           }
           
           b.append(StringTable.Strings.get(379237));    
       }



       b.append(StringTable.Strings.get(447166)); 

       // Row and column counts are written after the table.
       b.append(StringTable.Strings.get(447179) + form.getMatrixRowCount() + StringTable.Strings.get(185736));
       b.append(StringTable.Strings.get(447230) + form.getMatrixColumnCount() + StringTable.Strings.get(185736));
       
       return b.toString();
   }


}
