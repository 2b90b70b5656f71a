/*
 * Lets an admin view and edit the data variable names attached to a survey's questions,
 * multiple-choice options, tag fields, dropdown items and matrix groups and cells.
 * viewEditDataVariables loads the survey and refuses with the lock page if the survey is locked
 * for the user. Otherwise it fills DataVariablesForm through fillForm and buildIteratorBeans,
 * which turn each question into a DataVarQuestIteratorBean holding row, cell and field beans for
 * the page. saveDataVariables reads the edited values back from request parameters whose names
 * encode the 1-based question position and a row, group or cell index. It writes them into clones
 * of the questions and then updates the survey once. The form's lastUpdateTimestamp, recorded when
 * the page is built, is compared with the survey's last modification on save so that a concurrent
 * change is not overwritten.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * This action handles editing of survey data variables.
 */
public class DataVariablesAction extends AdminViewDispatchAction {

	/**
	 * Forward name used both by the view action and by a save that is refused, so both render the
	 * same page.
	 */
	private static final String dataVariablesForward = "dataVariables";

	/** 
	 * Populates non-common action form fields. In effect, this is called 
	 * each time before rendering the page.<br><br> 
	 * 
	 * Sets the context guide, the crumbs and, for menu type -1, the action
	 * menu and the page attributes.
	 *  
	 * @param mapping the <code>ActionMapping</code> used to select this instance.
	 * @param form The action form to populate.
	 * @param request The servlet request we are processing.
	 * @param response The servlet response we are creating.
	 * @param menuType The menu item type used to create the menu.
	 */
	@Override
	protected void populateSuperForm(	ActionMapping mapping, 
										AdminActionForm form,
										HttpServletRequest request, 
										HttpServletResponse response,
										int menuType) {

		User2 user = ActionUtil.getUser(request);
		DataVariablesForm f = (DataVariablesForm) form;
		// The survey id is read from the form, not the request, so on the view path fillForm must
		// run before this method; the survey itself is loaded only to choose between the poll and
		// survey report menus.
		long surveyId = f.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		
		// Context guide.
		setContextGuideSurvey(mapping, form, request, surveyId);
		
		// Crumbs.
		setCrumbs(mapping, form, request, surveyId, 2, 8);
		
		switch (menuType) {
			case -1:

				// Action menu.
				
				String[][] attrs = {{"surveyId", surveyId + ""}}; 
				// Polls and surveys get different action menus, each keyed with the survey id as
				// its only attribute.
				setActionMenu(mapping, form, request, survey.isPoll() ? "pollReportList" : "surveyReportList", attrs);

				// Page attributes.
				setPageAttributes(form, "images/big/data_variables_48_48.png", "dataVariables.DataVariables", f.getResourceName());

				break;
			default:
				break;
		}
	}

	
	/**
	 * Action to handle data variables editing.<br><br>
	 *
	 * The request parameters are:<br>
	 * <ul>
	 * 	 <li>action - the action (viewEditDataVariables)</li>
	 *   <li>surveyId - survey id</li>
	 * </ul>
	 *
	 * Fills the form with the data variables of the survey, or shows the
	 * survey locked page if the survey is locked for the user.
	 */
	public ActionForward viewEditDataVariables(ActionMapping mapping, 
											   ActionForm form, 
		                                       HttpServletRequest request, 
		                                       HttpServletResponse response) {
		DataVariablesForm f = (DataVariablesForm) form;
		User2 user = ActionUtil.getUser(request);
		String userLanguage = f.getUserLanguage();

		// Get the survey.
		long surveyId = Util.getRequestLongValue(request, "surveyId", 0L);
		// surveyId comes from the request here, with 0L used when the parameter is absent.
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		String surveyTitle = survey.getSurveyName();
		
		// Check is the survey locked for the user.
		if(ActionUtil.isLockedForUser(user, survey)) {

			log.info(getLogStartText(user)
					+ "is trying to edit survey text for survey '" + survey.getSurveyName() + "' (id " + surveyId + ")"
					+ ", but survey is locked by another user.");

			// Prepare "Survey locked" text and return.
			return prepareSurveyLockedPage(mapping, request, response, f);
		}
		
		// The resource name must be set before populateSuperForm, which passes it on to
		// setPageAttributes.
		f.setResourceName(surveyTitle);

		// Fill the form.
		fillForm(request, f, survey, survey, userLanguage); 
		
		// Set the "Are you sure you want to exit without saving" confirmation.
		f.setConfirmExit(true);

		// Print log info.
		if(log.isInfoEnabled()) {
			log.info(getLogStartText(user) + "is viewing the data variables screen, survey '" + surveyTitle + "' (id " + surveyId + ")");
		}

		// Populate super form.
		populateSuperForm(mapping, f, request, response, -1);
			
		// populateSuperForm was called with -1 just above so the action menu and page attributes
		// are set; it has to follow fillForm because it reads the survey id from the form.
		return prepareForward(mapping, request, dataVariablesForward);
	}
	
	
	/**
	 * Saves edited data variables and redirects back to the data variables
	 * page or to the report list.<br><br>
	 * 
	 * @param mapping the <code>ActionMapping</code> used to select this instance.
	 * @param form The action form for this request.
	 * @param request The servlet request we are processing.
	 * @param response The servlet response we are creating.
	 */
	public ActionForward saveDataVariables(	ActionMapping mapping, 
			                                ActionForm form, 
			                                HttpServletRequest request, 
			                                HttpServletResponse response) {

		DataVariablesForm f = (DataVariablesForm) form;
		long surveyId = Util.getRequestLongValue(request, "surveyId", 0L);
		User2 user = ActionUtil.getUser(request);
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		// Example: the page was built when lastModified was 1000 and another user then saved at
		// 1500, so 1000 < 1500 and the save is refused; equal values count as unchanged.
		boolean surveyChanged = hasSurveyChanged(f.getLastUpdateTimestamp(), 
				                                 survey.getLastModified()); 

		ActionMessages errors = new ActionMessages();

		if(surveyChanged) {

			log.info(getLogStartText(user)
					+ "is trying to save data variables for survey " + surveyId + ", but survey has changed. ");

			addMessage(	errors, 
						"userWarnings", 
						"dataVariables.error.surveyChanged",
						null);
							
		}
		
		// The survey-changed warning is the only message this method adds, so when errors exist
		// nothing is saved and the page is shown again with the warning.
		if(fieldErrorsExist(errors)) {
			
			f.setAnchor("");

			// Populate super form
			populateSuperForm(mapping, f, request, response, -1);			

			return prepareForward(mapping, request, dataVariablesForward, errors, null);

		}
		
		Question theQuestion;
		Question origQuestion;
		QuestionMultiple theMultipleQuestion = null;
		QuestionMultipleOption theOption;
		QuestionRating theRatingQuestion = null;
		QuestionNumeric theNumericQuestion = null;
		QuestionMatrix theMatrixQuestion = null;
		QuestionTagField theTagField = null;
		QuestionDropdown theDdQuestion = null;
		DropdownItem theDdOption;
		
		// Go through the questions.
		int questionCount = survey.getQuestionCount();
		// Questions are addressed by 1-based position throughout: getQuestionAt(i + 1), parameter
		// prefix "q" + (i + 1) and updateQuestionNoCheck(..., i + 1), matching the numbering
		// buildIteratorBeans used when the page was built.
		for (int i = 0; i < questionCount; i++) {

			// Clone the question.
			try {
				// Get the orig question.
				origQuestion = survey.getQuestionAt(i + 1);
				// Edits go onto a clone; the original question id is copied onto it explicitly
				// before the clone replaces the question at the same position.
				theQuestion = (Question)origQuestion.clone();
	        	
	        	// Keep the original question id.
	        	theQuestion.setQuestionId(origQuestion.getQuestionId());
				
			}
			catch (PersistenceException e) {
				// PersistenceException is rethrown without a throws clause, so it is unchecked; it
				// aborts the loop, and SurveyManager2.updateSurvey is never reached.
				e.addMethodCallTrace("EditSurveyTextsAction().populateQuestions() could not access question.");
				throw e;
			}

			
			// Tag variables.
			int tagFieldCount = theQuestion.getTagFieldCount();
			if (tagFieldCount > 0) {
				for (int j = 0; j < tagFieldCount; j++){
					theTagField = theQuestion.getTagFieldAt(j);
					// Each tag field reads "q{n}_tf{j}_dataVar", with j following the same order
					// as getTagFields in buildIteratorBeans; a parameter absent from the request
					// becomes "" and clears the stored variable.
					theTagField.setDataVar(getTrimmedParameter(request, "q" + (i+1) + "_tf" + j + "_dataVar"));
				}
			}

			
			switch( theQuestion.getQuestionType() ) {
				
				case Question.QUESTION_MULTIPLE :
					theMultipleQuestion = (QuestionMultiple) theQuestion;
					
					if (theMultipleQuestion != null) {
						// Get multiple options.
						
						int count = theMultipleQuestion.getOptionCount();

						for (int j = 0 ; j < count ; j++) {
							theOption = theMultipleQuestion.getOption(j);
							// Option j reads "q{n}_dataVar{j}", so the second option of question 3
							// reads q3_dataVar1; the question's extra text is read next from the
							// unindexed "q{n}_dataVar".
							theOption.setDataVar(getTrimmedParameter(request, "q" + (i+1) + "_dataVar" + j));
						}
						
						theMultipleQuestion.setExtraText(getTrimmedParameter(request, "q" + (i+1) + "_dataVar"));
					}

					break;

				case Question.QUESTION_RATING :
					theRatingQuestion = (QuestionRating) theQuestion;
					
					if (theRatingQuestion != null) {
						// Rating and numeric questions each have a single variable, read from the
						// unindexed "q{n}_dataVar".
						theRatingQuestion.setDataVar(getTrimmedParameter(request, "q" + (i+1) + "_dataVar"));
					}

					break;

				case Question.QUESTION_NUMERIC :
					theNumericQuestion = (QuestionNumeric) theQuestion;
					
					if (theNumericQuestion != null) {
						theNumericQuestion.setDataVar(getTrimmedParameter(request, "q" + (i+1) + "_dataVar"));
					}

					break;
					
				case Question.QUESTION_MATRIX:
					theMatrixQuestion = (QuestionMatrix) theQuestion;
					
					if (theMatrixQuestion != null) {
						QuestionMatrixGroup[] groups = theMatrixQuestion.getGroups();
						QuestionMatrixGroup g;
						
						// Cells are indexed column first, cells[x][y], which is why group cells
						// are looked up as cells[m + startx][l + starty].
						QuestionMatrixCell[][] cells = theMatrixQuestion.getCells();
						QuestionMatrixCell cell;
						
						// Groups.
						for (int k = 0; k < groups.length; k++) {
							
							g = groups[k];
							String dataVar = "";
							
							switch (g.getGroupType()) {
							
								// Types 1 and 2 keep one variable per row of the group in a single
								// string, each piece followed by "#@". Example: starty 2 and endy
								// 4 give l = 0..2 and read q{n}_g{k}_dataVar0 to dataVar2, so
								// values a, b and c become "a#@b#@c#@", and a missing parameter
								// adds an empty piece.
								case 1:
								case 2:
									// Join the row/column data variables.
									for (int l=0; l<=g.getEndy()-g.getStarty();l++) {
										dataVar += getTrimmedParameter(request, "q" + (i+1) + "_g" + k + "_dataVar" + l) + "#@";
									}
									g.setDataVar(dataVar);
									
									// Flag the group as updated.
									survey.addMatrixGroupFlag(theMatrixQuestion, g, true);
									break;
								case 3:
									// Type 3 has one variable for the whole group, read from the
									// unindexed "q{n}_g{k}_dataVar".
									dataVar = getTrimmedParameter(request, "q" + (i+1) + "_g" + k + "_dataVar");
									g.setDataVar(dataVar);

									// Flag the group as updated.
									survey.addMatrixGroupFlag(theMatrixQuestion, g, true);
									break;
									
								case 4:
								case 5:
									
									// Cell names/dataVars.
									for (int l=0; l<=g.getEndy()-g.getStarty();l++) {
										for (int m=0; m<=g.getEndx()-g.getStartx();m++) {
											cell = cells[m + g.getStartx()][l + g.getStarty()];
											
											if (cell != null) {
												cell.setDataVar(getTrimmedParameter(request, "q" + (i+1) + "_g" + k + "_r" + l + "_c" + m + "_dataVar"));
											}
										}
									}

									break;
							}
						}
						
						// Cells that belong to no group.
						for (int l=0; l<cells[0].length;l++) {
							for (int m=0; m<cells.length;m++) {

								g = theMatrixQuestion.findGroup(m, l);
								
								if (g == null) {
									cell = cells[m][l];
									
									if (cell != null) {
										cell.setDataVar(getTrimmedParameter(request, "q" + (i+1) + "_r" + l + "_c" + m + "_dataVar"));
									}
									
								}
								
							}
						}
					}

					break;
					
				case Question.QUESTION_DROPDOWN:
					theDdQuestion = (QuestionDropdown) theQuestion;
					
					if (theDdQuestion != null) {
						Dropdown theDd = theDdQuestion.getDropdown();
						// Dropdown items are updated in list order from "q{n}_dataVar{j}", the
						// same name pattern as multiple-choice options, and the list is then set
						// back on the dropdown.
						ArrayList ddItems  = theDd.getItems();
						
						for (int j = 0; j < ddItems.size(); j++) {
							theDdOption = (DropdownItem)ddItems.get(j);
							theDdOption.setDataVar(getTrimmedParameter(request, "q" + (i+1) + "_dataVar" + j));
						}
						
						theDd.setItems(ddItems);
						
					}

					break;
			}

			// The free-text variable is read for every question type from "q{n}ft_dataVar", which
			// has no underscore before "ft".
			theQuestion.setFreeTextDataVar(getTrimmedParameter(request, "q" + (i+1) + "ft_dataVar"));
			
			// The edited clone is written back into the proxy at position i + 1; the proxy is
			// persisted once, after the loop, by updateSurvey.
			survey.updateQuestionNoCheck(theQuestion, i + 1);
			
		}

		// Update the survey.
		SurveyManager2.updateSurvey(user, survey);	

		
		// With save-and-return the user is redirected to this same page, with the form's anchor
		// passed as a parameter; otherwise a saved-confirmation redirect leads to the report list.
		if (f.getSaveAndReturn()) {
			return prepareRedirect(	mapping, 
									request, 
	                               	"dataVariables_do", 
	                               	new String[][]{	{"action", "viewEditDataVariables"},
	                               	               	{"surveyId", surveyId + ""}, 
	                               	               	{"anchor", f.getAnchor()}});
		}
		else {
			// Prepare redirect back to the report list.
			String redirectString = null;
			redirectString = Util.createUrl(mapping, "reportList_do", new String[][]{	{"action", "viewReportList"}, 
																				{"surveyId", surveyId + ""}});
			return prepareConfirmSavedRedirect(mapping, request, redirectString);
		}

	}

	/**
	 * Populates a question iterator (for this page the form fields 
	 * are in questionIterator). Sets the following fields for the action form:
	 * <ul>
	 *  <li>surveyId</li>
	 * 	<li>iteratorBeans</li>
	 *  <li>lastUpdateTimestamp</li>
	 * </ul>
	 * 
	 * @param request The request.
	 * @param f The form to fill.
	 * @param originalSurvey The original survey proxy.
	 * @param editedSurvey The survey proxy being edited.
	 * @param userLanguage The user language when editing.
	 */
	private void fillForm(	HttpServletRequest request, 
							DataVariablesForm f, 
							SurveyProxy originalSurvey,
	                        SurveyProxy editedSurvey, 
	                        String userLanguage) {
		
		// All three values come from originalSurvey, and the timestamp taken here is the one
		// saveDataVariables checks for concurrent changes.
		f.setSurveyId(originalSurvey.getSurveyId());
		f.setIteratorBeans(buildIteratorBeans(request, originalSurvey));
		f.setLastUpdateTimestamp(originalSurvey.getLastModified());
		
	}
	

	/**
	 * Builds the array of question iterator beans.
	 * @param request The request.
	 * @param survey The survey proxy object.
	 */
	private ArrayList buildIteratorBeans(HttpServletRequest request, SurveyProxy survey) {
		DataVarQuestIteratorBean dataVarQuestIteratorBean;
		Question theQuestion;
		QuestionMultiple multQuestion;	
		QuestionRating ratingQuestion;	
		QuestionNumeric numericQuestion;
		QuestionMatrix matrixQuestion;
		QuestionDropdown ddQuestion;

		/* These are lists containing row/col information (multiple options, matrix rows, matrix cols, ...). */
		ArrayList questionRows;
		ArrayList matrixGroupLabels;
		ArrayList matrixCellLabels;
		ArrayList questionTagFields;
		
		/* Question iterator variables. */
		String questionHeader;

		Locale l = getLocale(request);
		
		/* These contain matrix particulars. */
		QuestionMatrixCell[][] matrixCells;
		QuestionMatrixGroup[] matrixCellGroups;
		QuestionMatrixGroup matrixCellGroup;
		QuestionMatrixCell matrixCell;
		int matrixCellType;
		
		DataVarRowBean dataVarRowBean;
		DropdownItem dropdownItem;
		
		// One bean per question is built in position order, and the row, cell and field lists
		// inside each bean follow the same index order that saveDataVariables uses in parameter
		// names; changing either order breaks that mapping.
		ArrayList retval = new ArrayList();
		int questionCount = survey.getQuestionCount();
		
		for (int i = 0; i < questionCount; i++){
			dataVarQuestIteratorBean = new DataVarQuestIteratorBean();

			/* Create and set question header. */		
			questionHeader = Utilities.getMessage("global.question", l)
			                 + " " + (i+1);

			// The heading is the localized "global.question" message followed by the 1-based
			// position, so for i = 2 it ends in " 3"; the question text is stripped of HTML and
			// then HTML-encoded so it is shown as plain text.
			theQuestion = survey.getQuestionAt(i + 1);
			dataVarQuestIteratorBean.setQuestionHeading(questionHeader);

			// Question text.
			dataVarQuestIteratorBean.setQuestionText(Utilities.encodeHtml(Utilities.stripHtml(theQuestion.getQuestionText())));
			
			// Tag variables.
			questionTagFields = theQuestion.getTagFields();
			QuestionTagField field;
			
			ArrayList tagFields = new ArrayList();
			
			for (int j = 0; j < questionTagFields.size(); j++){
				dataVarRowBean = new DataVarRowBean();
				
				field = (QuestionTagField)questionTagFields.get(j);
				
				dataVarRowBean.setName(field.getTagString());
				dataVarRowBean.setDataVar(field.getDataVar());
				
				tagFields.add(dataVarRowBean);
			}
			
			dataVarQuestIteratorBean.setFieldDataVariables(tagFields);

			// Free text.
			dataVarQuestIteratorBean.setFreeTextOn(theQuestion.isFreeTextOn());
			dataVarQuestIteratorBean.setFreeTextDataVar(theQuestion.getFreeTextDataVar());
			
			int qt = theQuestion.getQuestionType();
			dataVarQuestIteratorBean.setQuestionType(theQuestion.getQuestionType());
			
			switch ( qt ) {
			
				case Question.QUESTION_MULTIPLE :
					multQuestion = (QuestionMultiple) theQuestion;

					// The question's own variable, its extra text, is put on the bean only when
					// the question has an other option; otherwise the bean's dataVar stays unset.
					if (multQuestion.hasOtherOption()) {
						dataVarQuestIteratorBean.setDataVar(multQuestion.getExtraText());
					}
				
					
					questionRows = multQuestion.getOptions();
					QuestionMultipleOption o;
					
					ArrayList questionOptions = new ArrayList();  
					
					for (int j = 0; j < questionRows.size(); j++) {
						dataVarRowBean = new DataVarRowBean();
						
						o = (QuestionMultipleOption)questionRows.get(j);

						// Every occurrence of the literal "<<#TXT10#>>" is removed from the option
						// text before it is used as the row name.
						dataVarRowBean.setName(o.getText().replaceAll("<<#TXT10#>>", ""));
						dataVarRowBean.setDataVar(o.getDataVar());

						questionOptions.add(dataVarRowBean);
					}
					
					dataVarQuestIteratorBean.setRowDataVariables(questionOptions);
					dataVarQuestIteratorBean.setMultipleOn(multQuestion.getMultipleOn());

					break;

				case Question.QUESTION_RATING :
					ratingQuestion = (QuestionRating) theQuestion;

					dataVarQuestIteratorBean.setDataVar(ratingQuestion.getDataVar());
					
					break;

				case Question.QUESTION_NUMERIC :
					numericQuestion = (QuestionNumeric) theQuestion;

					dataVarQuestIteratorBean.setDataVar(numericQuestion.getDataVar());
					
					break;

				case Question.QUESTION_MATRIX:
					matrixQuestion = (QuestionMatrix) theQuestion;
					
					// Group variables.
					matrixCellGroups = matrixQuestion.getGroups();
					
					matrixGroupLabels = new ArrayList();  
					
					// Each group row carries the group name, its stored variable string from
					// encodeCells, the cell types in its rectangle, its type and its start and end
					// coordinates, which the page uses to lay out the per-row or per-cell fields
					// that saveDataVariables reads back.
					for (int j = 0; j < matrixCellGroups.length; j++) {
						dataVarRowBean = new DataVarRowBean();
						
						matrixCellGroup = matrixCellGroups[j];
						
						dataVarRowBean.setName(matrixCellGroup.getGroupName());
						dataVarRowBean.setDataVar(matrixCellGroup.encodeCells(matrixQuestion.getCells()));
						dataVarRowBean.setCellTypes(matrixQuestion.getCellTypes(matrixCellGroup.getStartx(), matrixCellGroup.getStarty(), matrixCellGroup.getEndx(), matrixCellGroup.getEndy()));
						dataVarRowBean.setType(matrixCellGroup.getGroupType());
						dataVarRowBean.setStartx(matrixCellGroup.getStartx());
						dataVarRowBean.setStarty(matrixCellGroup.getStarty());
						dataVarRowBean.setEndx(matrixCellGroup.getEndx());
						dataVarRowBean.setEndy(matrixCellGroup.getEndy());

						matrixGroupLabels.add(dataVarRowBean);
					}

					dataVarQuestIteratorBean.setRowDataVariables(matrixGroupLabels);
					
					// Cell variables.
					matrixCellLabels = new ArrayList();  
					
					matrixCells = matrixQuestion.getCells();
					
					// j runs over columns and k over rows of cells[j][k], recorded as cellCol and
					// cellRow; only ungrouped, non-null cells of the five listed types get a row.
					for (int j = 0; j < matrixCells.length; j++) {
						for (int k = 0; k < matrixCells[0].length; k++) {
							
							// Only cells that are not part of a group.
							if (matrixQuestion.getGroupAt(j, k) == null) {
								dataVarRowBean = new DataVarRowBean();

								matrixCell = matrixCells[j][k];
								
								if (matrixCell != null) {
									
									matrixCellType = matrixCell.getType();
									
									switch (matrixCellType) {

										case QuestionMatrixCell.DROPDOWN:
										case QuestionMatrixCell.CHECKBOX:
										case QuestionMatrixCell.TEXT:
										case QuestionMatrixCell.NUMERIC_INT:
										case QuestionMatrixCell.NUMERIC_DEC:
											
											dataVarRowBean.setName(matrixCell.getName());
											dataVarRowBean.setDataVar(matrixCell.getDataVar());

											dataVarRowBean.setCellCol(j);
											dataVarRowBean.setCellRow(k);

											matrixCellLabels.add(dataVarRowBean);
											break;
											
										default:
											
											break;
									}
									
								}
								
							}
						}
					}

					dataVarQuestIteratorBean.setCellDataVariables(matrixCellLabels);
				
					break;
					
				// Questions of type 5 are handled as dropdowns: each item's name and variable
				// becomes a row, in getItems order, and multipleOn comes from the dropdown.
				case 5:
					ddQuestion = (QuestionDropdown) theQuestion;
					ArrayList ddItems  = ddQuestion.getDropdown().getItems();
					
					questionRows = new ArrayList(); 
					
					for (int j = 0; j < ddItems.size(); j++) {
						dataVarRowBean = new DataVarRowBean();
						
						dropdownItem = (DropdownItem)ddItems.get(j);
						dataVarRowBean.setName(dropdownItem.getItemName());
						dataVarRowBean.setDataVar(dropdownItem.getDataVar());
						
						questionRows.add(dataVarRowBean);
					}
					
					dataVarQuestIteratorBean.setRowDataVariables(questionRows);
					dataVarQuestIteratorBean.setMultipleOn(ddQuestion.getDropdown().getMultipleOn());

					break;
			}
			
			retval.add(dataVarQuestIteratorBean);
		}

		return retval;
	}
	
	/**
	 * Returns the trimmed value of a request parameter, or an empty string
	 * if the parameter is missing.
	 * @param request The request.
	 * @param paramName The parameter name.
	 * @return the trimmed value
	 */
	private static String getTrimmedParameter(HttpServletRequest request, String paramName) {
		// A parameter absent from the request returns "", so saving overwrites the stored variable
		// with an empty string; a present value has surrounding whitespace removed, turning " age
		// " into "age".
		String retval = request.getParameter(paramName);
		
		if (retval == null) {
			return "";
		}
		
		return retval.trim();
		
	}
	

	
	/**
	 * Tells whether the survey has been modified after the given timestamp.
	 * @param timestamp The timestamp of the edited data.
	 * @param lastModified The last modification time of the survey.
	 * @return true if the survey has changed
	 */
	public static boolean hasSurveyChanged(	long timestamp, 
											long lastModified) {
		// The comparison is strict, so a form timestamp equal to lastModified means unchanged;
		// only the changed case is logged.
		if (timestamp < lastModified) {
			
			log.info("DataVariablesAction: Trying to save edited text, but survey has changed");

			return true;
		}
		else {
			return false;
		}
	}
	
	
	
}
