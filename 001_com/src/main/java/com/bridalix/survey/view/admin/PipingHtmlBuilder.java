/*
 * Renders read-only markup summaries of piping settings and of tag choices, with labels localized
 * for the given language. buildPipingHtml writes a name row and a source-type row, then rows
 * chosen by the piping's source type. For a question source it hands the answer description to
 * describePipedAnswer. The private label helpers map small integer codes to localized strings and
 * share one fallback label for unmatched codes. escapeHtml escapes each user-supplied value before
 * it is appended, and the helpers keep no shared state.
 */
package com.bridalix.survey.view.admin;

import errors.SurveyException;

import app.notify.Choice;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.util.Utilities;

public class PipingHtmlBuilder {
	/**
	 * Callers pass values that have already been through escapeHtml, which returns null for null
	 * input, so both null and empty fall back to the localized placeholder.
	 */
	protected static String valueOrDefault(String value, String lang) {
		if (Utilities.isNullOrEmpty(value)) {
			return Utilities.localize(Strings.StringLookup.get(471557), lang);
		} else {
			return value;
		}
	}
	
	/**
	 * Only source types 1 to 4 get a label; any other code gives an empty string rather than the
	 * shared fallback label.
	 */
	protected static String getPipingLabel(PipingDetails pd, String lang) {
		switch (pd.getSourceType()) {
			case 1:
				return Utilities.localize(Strings.StringLookup.get(471609), lang);
			case 2:
				return Utilities.localize(Strings.StringLookup.get(471673), lang);
			case 3:
				return Utilities.localize(Strings.StringLookup.get(471630), lang);
			case 4:
				return Utilities.localize(Strings.StringLookup.get(471650), lang);
		}

		return "";
	}
	
	
	/**
	 * Each row is a localized label, then cellStart, then the value, then rowEnd. An unhandled
	 * source type returns a fixed looked-up string instead of the partly built buffer.
	 */
	protected static String buildPipingHtml(SurveyProxy survey, PipingDetails pd, String lang) throws SurveyException {
		StringBuffer buf = new StringBuffer(Strings.StringLookup.get(471457));
		
		String rowEnd = Strings.StringLookup.get(471288);
		String cellStart = Strings.StringLookup.get(471313);
		
		buf.append(Utilities.localize(Strings.StringLookup.get(471484), lang)).append(cellStart);
		buf.append(escapeHtml(pd.getPipingName()));
		buf.append(rowEnd);
		
		buf.append(Utilities.localize(Strings.StringLookup.get(471387), lang)).append(cellStart);
		buf.append(getPipingLabel(pd, lang));
		buf.append(rowEnd);

		switch (pd.getSourceType()) {
			case 1:
				buf.append(Utilities.localize(Strings.StringLookup.get(189927), lang)).append(cellStart);
				// A qi of zero or below takes the first branch, which shows the escaped format (or
				// the placeholder) and skips the answer row. A positive qi is also the position
				// that describePipedAnswer reads the question from.
				int qi = Utilities.getQuestionIndex(survey, pd.getQuestionId());
				if (qi <= 0) {
					buf.append(valueOrDefault(escapeHtml(pd.getFormat()), lang));
				} else {
					buf.append(qi);
					buf.append(rowEnd);

					buf.append(Utilities.localize(Strings.StringLookup.get(471497), lang)).append(cellStart);
					String tm = describePipedAnswer(survey, qi, pd, lang);
					buf.append(tm);
				}
				// This rowEnd closes whichever row the branch above left open: the format row, or
				// the answer row.
				buf.append(rowEnd);
				break;

			case 4:
				buf.append(Utilities.localize(Strings.StringLookup.get(471544), lang)).append(cellStart);
				if (Utilities.isNullOrEmpty(pd.getFallback())) {
					buf.append(Utilities.localize(Strings.StringLookup.get(471557), lang));
				} else {
					// The escaped fallback is wrapped in the same looked-up string on both sides.
					buf.append(Strings.StringLookup.get(333343)).append(escapeHtml(pd.getFallback()));
					buf.append(Strings.StringLookup.get(333343));
				}
				buf.append(rowEnd);
				break;

			case 2:
				buf.append(Utilities.localize(Strings.StringLookup.get(471576), lang)).append(cellStart);
				buf.append(valueOrDefault(escapeHtml(pd.getDefaultValue()), lang));
				buf.append(rowEnd);
				break;

			case 3:
				// For order 3 the format value is shown under the label with the same string id
				// that getAttributeFieldLabel uses for field 3. The break inside the if skips the
				// attribute-field row.
				if (pd.getOrder() == 3) {
					buf.append(Utilities.localize(Strings.StringLookup.get(471083), lang)).append(cellStart);
					buf.append(valueOrDefault(escapeHtml(pd.getFormat()), lang));
					buf.append(rowEnd);
					break;
				}
				buf.append(Utilities.localize(Strings.StringLookup.get(471520), lang)).append(cellStart);
				String fieldLabel = getAttributeFieldLabel(pd.getOrder(), lang);
				buf.append(fieldLabel);
				buf.append(rowEnd);
				break;

			default:
				return Strings.StringLookup.get(471587);
		}

		// The closing string is appended only for the four handled source types.
		buf.append(Strings.StringLookup.get(167315));
		return buf.toString();
	}


	/**
	 * The Flags code picks the type label. The data-type row and the source row are added only
	 * when Flags is 2, and they read MaxLength and Position as their codes.
	 */
	protected static String buildTagHtml(Choice pa, String lang) throws SurveyException {
		StringBuffer buf = new StringBuffer(Strings.StringLookup.get(471251));

		String rowEnd = Strings.StringLookup.get(471288);
		String cellStart = Strings.StringLookup.get(471313);
		
		buf.append(Strings.StringLookup.get(471336));
		buf.append(Utilities.localize(Strings.StringLookup.get(471340), lang));
		buf.append(Strings.StringLookup.get(471370));
		buf.append(rowEnd);
		
		buf.append(Utilities.localize(Strings.StringLookup.get(471375), lang)).append(cellStart);
		buf.append(escapeHtml(pa.getLabel()));
		buf.append(rowEnd);

		buf.append(Utilities.localize(Strings.StringLookup.get(471387), lang)).append(cellStart);
		String type = getTypeLabel(pa.getFlags(), lang);
		buf.append(type);
		if (pa.getFlags() == 2) {
			buf.append(rowEnd);
			buf.append(Utilities.localize(Strings.StringLookup.get(471399), lang)).append(cellStart);
			String dataVal = getDataTypeLabel(pa.getMaxLength(), lang);
			buf.append(dataVal);

			buf.append(rowEnd);
			buf.append(Utilities.localize(Strings.StringLookup.get(471428), lang)).append(cellStart);
			dataVal = getSourceLabel(pa.getPosition(), lang);
			buf.append(dataVal);
		}
		
		// This closing string differs from the one buildPipingHtml ends with, because the opening
		// string differs too.
		buf.append(Strings.StringLookup.get(316726));
		return buf.toString();
	}
	
	
	/**
	 * Five characters are replaced and all others are copied as they are. For example, a<b & 'c'
	 * becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(Object value) {
		if (value == null) {
			return null;
		}
		String s = value.toString();
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Codes 0 and 1 have their own labels; any other code gets the shared fallback label.
	 */
	private static String getDataTypeLabel(int dataVal, String lang) {
		switch (dataVal) {
			case 0:
				return Utilities.localize(Strings.StringLookup.get(471217), lang);
			case 1:
				return Utilities.localize(Strings.StringLookup.get(471180), lang);
			default:
				return Utilities.localize(Strings.StringLookup.get(470764), lang);
		}
	}
	
	
	/**
	 * Same rule as getDataTypeLabel: codes 0 and 1 are labelled and the rest fall back.
	 */
	private static String getSourceLabel(int sourceOf, String lang) {
		switch (sourceOf) {
			case 0:
				return Utilities.localize(Strings.StringLookup.get(471144), lang);
			case 1:
				return Utilities.localize(Strings.StringLookup.get(471106), lang);
			default:
				return Utilities.localize(Strings.StringLookup.get(470764), lang);
		}
		
	}


	/**
	 * Field codes 1 to 4 are labelled; any other code falls through to the fallback after the
	 * switch.
	 */
	private static String getAttributeFieldLabel(int field, String lang) {
		switch (field) {
			case 1:
				return Utilities.localize(Strings.StringLookup.get(471022), lang);
				
			case 2:
				return Utilities.localize(Strings.StringLookup.get(471043), lang);
			
			case 3:
				return Utilities.localize(Strings.StringLookup.get(471083), lang);
			
			case 4:
				return Utilities.localize(Strings.StringLookup.get(471065), lang);
		}

		return Utilities.localize(Strings.StringLookup.get(470764), lang);
	}

	
	/**
	 * Seven codes from 0 to 6 each have a label; anything else, negatives included, gets the
	 * fallback.
	 */
	private static String getTypeLabel(int Type, String lang) {
		switch (Type) {
			case 1:
				return Utilities.localize(Strings.StringLookup.get(470860), lang);
			case 0:
				return Utilities.localize(Strings.StringLookup.get(470889), lang);
			case 2:
				return Utilities.localize(Strings.StringLookup.get(470919), lang);
			case 3:
				return Utilities.localize(Strings.StringLookup.get(470831), lang);
			case 4:
				return Utilities.localize(Strings.StringLookup.get(470949), lang);
			case 5:
				return Utilities.localize(Strings.StringLookup.get(470974), lang);
			case 6:
				return Utilities.localize(Strings.StringLookup.get(470998), lang);
			default:
				return Utilities.localize(Strings.StringLookup.get(470764), lang);
		}
	}
	
	
	/**
	 * The answer mode comes from pd.getIndex(). Modes 2 and 3 break out when the question type
	 * does not match, and an unmatched mode falls through. Both reach the shared fallback at the
	 * end.
	 */
	private static String describePipedAnswer(SurveyProxy s, int qi, PipingDetails pd, String lang) throws SurveyException {
		Question q = s.getQuestionAt(qi);
		
		switch (pd.getIndex()) {
			case 2:
				switch (q.getQuestionType()) {
					case 1:
						return Utilities.localize(Strings.StringLookup.get(470632), lang);
					case 2:
						return Utilities.localize(Strings.StringLookup.get(470655), lang);
					case 3:
						return Utilities.localize(Strings.StringLookup.get(470679), lang);
					case 4:
						// Matrix questions get the base label plus a cell position. The question
						// is cast to QuestionMatrix on the strength of type code 4 alone.
						String matrixInfo = Utilities.localize(Strings.StringLookup.get(470729), lang);
						String cellInfo = Utilities.localize(Strings.StringLookup.get(470752), lang) +
									Strings.StringLookup.get(443139) + Strings.StringLookup.get(405107);
						QuestionMatrix mtrx = (QuestionMatrix)q;
						// EndIndex is used as the zero-based row and StartIndex as the zero-based
						// column, and both are shown one-based. In a 3x2 matrix, rw=1 and cl=0
						// pass the bounds checks and print 2, a separator, then 1. An rw of 3
						// fails the row check, so the fallback label is used instead.
						int rw = pd.getEndIndex();
						int cl = pd.getStartIndex();
						boolean rowIsCorrect = (0 <= rw && rw < mtrx.getRowCount());
						boolean colIsCorrect = (0 <= cl && cl < mtrx.getColumnCount());
						if (rowIsCorrect && colIsCorrect) {
							cellInfo = cellInfo + String.valueOf(rw + 1) +
								Strings.StringLookup.get(3042) + String.valueOf(cl + 1);
						} else {
							cellInfo += Utilities.localize(Strings.StringLookup.get(470764), lang);
						}
						
						matrixInfo = matrixInfo
									+ Strings.StringLookup.get(333214) + Strings.StringLookup.get(405107) + cellInfo;
						
						return matrixInfo; 
					case 5:
						return Utilities.localize(Strings.StringLookup.get(470704), lang);
				}
				break;
				
			case 3:
				if (q.getQuestionType() == Question.QUESTION_MULTIPLE) {
					// Item kind 3 in answer mode 3 assumes a QuestionMultiple; the cast
					// fails for any other class.
					if (((QuestionMultiple)q).hasOtherOption()) {
						return Utilities.localize(Strings.StringLookup.get(470801), lang);
					} else {
						return Utilities.localize(Strings.StringLookup.get(470764), lang);
					}
				}
				break;

			case 4:
				// Mode 4 checks only whether free text is on, whatever the question type.
				if (q.isFreeTextOn()) {
					return Utilities.localize(Strings.StringLookup.get(470783), lang);
				} else {
					return Utilities.localize(Strings.StringLookup.get(470764), lang);
				}
				
			case 1:
				// The tag field is looked up by pd.getText() only when the question has at least
				// one. Its escaped tag string is wrapped in the same string on both sides. A
				// missing tag field gives the fallback label.
				if (q.getTagFieldCount() > 0) {
					QuestionTagField qtf = q.getTagFieldById(pd.getText());
					if (qtf != null) {
						String text = Utilities.localize(Strings.StringLookup.get(189943), lang);
						text += Strings.StringLookup.get(405107);

						text += Strings.StringLookup.get(333343);
						text += escapeHtml(qtf.getTagString());
						text += Strings.StringLookup.get(333343);
						return text;
					}
				}
				return Utilities.localize(Strings.StringLookup.get(470764), lang);
			}
		
		return Utilities.localize(Strings.StringLookup.get(470764), lang);
	}
}
