package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The SurveySection class represents a section of a survey, which covers a range of questions.
 * Sections can contain texts within themselves, they can have a title, and they can have a page break
 * before them.
 */

public class SurveySection implements Cloneable
{
	protected static com.bridalix.survey.util.Logger log =
		com.bridalix.survey.util.Logger.getLogger( "com.bridalix.survey.business.SurveySection" );
	
	/**
	 * Held as a long but narrowed to int when assigned to titleSize.
	 */
	public static final long DEFAULT_TITLE_SIZE = 12;
	public static final String DEFAULT_TITLE_FONT = "Arial";
	public static final boolean DEFAULT_RANDOM_QUESTION_ORDER = false;
	public static final boolean DEFAULT_UP_TO_DATE = true;
	public static final boolean DEFAULT_PAGE_BREAK = true;

	private int fromQuestion;	// The sequence number of the question in the survey where this section starts
	private boolean pageBreak;
	private long sectionId;
	private PipingString title;
	private String titleBgColor;
	private String titleColor;
	private String titleFont;
	private int titleSize;
	private boolean randomQuestionOrder;
	private int toQuestion;		// The sequence number of the question in the survey where this section ends
	
	/**
	* Holds string attributes of this section by name.
	*/
	protected HashMap attributes;
	
	/**
	 * Index 0 holds the section introduction and index n the text of the n-th question;
	 * ensureSectionTextCapacity keeps at least toQuestion - fromQuestion + 3 entries.
	 */
	protected PipingStringList sectionTexts;
	private boolean upToDate;
	
	/**
	 * Creates a new survey section
	 * 
	 * @param fromQuestion The sequence number of the question in the survey where this section starts
	 * @param toQuestion The sequence number of the question in the survey where this section ends
	 */
	public SurveySection( int fromQuestion, int toQuestion )
	{
		SurveySection.log.debug( "SurveySection.SurveySection(): Creating new survey section: fromQ=" + fromQuestion + ", toQ=" + toQuestion );
		// A reversed range is rejected except for the two empty forms (0, -1), which
		// isIntroSection recognises, and (1, 0). For example (3, 2) throws.
		if ( fromQuestion > toQuestion && !(fromQuestion == 0 && toQuestion == -1) && !(fromQuestion == 1 && toQuestion == 0) )
			throw new IllegalArgumentException( "SurveySection.SurveySection(): fromQuestion (" + fromQuestion + ") is greater than toQuestion (" + toQuestion +")" );

		this.attributes = new HashMap();
		this.fromQuestion = fromQuestion;
		this.toQuestion = toQuestion;

		// Pads the list to the range size, e.g. (1, 3) gives 5 null entries and (0, -1) gives 2.
		sectionTexts = new PipingStringList( 5 );
		ensureSectionTextCapacity();
		pageBreak		= DEFAULT_PAGE_BREAK;
		titleFont		= DEFAULT_TITLE_FONT;
		titleSize		= (int)DEFAULT_TITLE_SIZE;
		upToDate		= DEFAULT_UP_TO_DATE;
	}

	/**
	 * Creates a new survey section
	 * 
	 * @param sectionId The id of this section
	 * @param fromQuestion The sequence number of the question in the survey where this section starts
	 * @param toQuestion The sequence number of the question in the survey where this section ends
	 */
	public SurveySection( long sectionId, int fromQuestion, int toQuestion )
	{
		this( fromQuestion, toQuestion );
		setSectionId( sectionId );
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The copy never keeps this section's id. Its attribute map and text list are new objects,
		// so adding or removing entries on one side does not affect the other; the title and
		// remaining fields are shared as Object.clone leaves them.
		SurveySection clone = (SurveySection)super.clone();

		clone.sectionId = 0;
		
		if ( attributes != null )
		{
			clone.attributes = new HashMap();
			for( Iterator i = attributes.entrySet().iterator(); i.hasNext(); )
			{
				Map.Entry e = (Map.Entry)i.next();
				clone.attributes.put( e.getKey(), e.getValue() );
			}
		}
		
		if( sectionTexts != null )
			clone.sectionTexts = (PipingStringList)sectionTexts.clone();
		
		return clone;
	}
	
	public boolean isUpToDate()
	{
		return upToDate;
	}
	
	/**
	 * Makes a comparison between the content of this section and the content of the
	 * specified section. Where there is some text content in this section and some in
	 * the compared section, the text of the compared section is taken over into this section.
	 *  
	 * @param section The section to compare the content of this section with.
	 */
	public void compareAndKeepText( SurveySection section )
	{
		SurveySection.log.debug( "SurveySection.compareAndKeepText(): start" );
		if ( title != null && !title.textEquals("") )
		{
			String t = section.getTitle();
			if ( t != null && !t.equals("") )
				setTitle( t );
		}
		
		PipingStringList sectionTextList = section.getSectionTexts();
		for ( int i=0; i < sectionTexts.size() && i < sectionTextList.size(); i++ )
		{
			PipingString pst = sectionTexts.get( i );
			if ( pst != null && !Utilities.isNullOrEmpty( pst.toString() ) )
			{
				PipingString sectionCompareText = sectionTextList.get( i );
				if ( sectionCompareText != null && !Utilities.isNullOrEmpty( sectionCompareText.toString() ) )
					setSectionText( i, sectionCompareText.toString() );
			}
		}
	}

	/**
	 * Sets the title of this section to the specified text if the specified section has a title,
	 * and sets every non-empty section text of this section to the specified text.
	 * 
	 * @param section The section whose title is checked.<br>
	 * @param instanceText The text to set
	 */
	public void copyFromSection( SurveySection section, String instanceText )
	{
		// Copy title, if there's one
		
		String title = section.getTitle();
		if ( title != null && !title.equals("") )
			setTitle( instanceText );
		
		// Copy texts

		for ( int i=0; i < sectionTexts.size(); i++ )
		{
			if ( !PipingString.isEmpty( sectionTexts.get(i) ) )
				setSectionText( i, instanceText );
		}
	}

	/**
	 * Sets the contents of the specified attribute.
	 * @param name 	The name of the attribute.
	 * @param value	The value of the attribute.
	 */
	public void setAttribute( String name, String value )
	{
		attributes.put( name, value );
	}

	/**
	 * Sets the sequence number of the question in the survey where this section starts
	 * 
	 * @param fromQuestion The sequence number of the question in the survey where this section starts
	 */
	public void setFromQuestion( int fromQuestion )
	{
		// Capacity only grows; narrowing the range keeps the extra entries.
		this.fromQuestion = fromQuestion;
		ensureSectionTextCapacity();
	}

	public void setIsUpToDate( boolean upToDate )
	{
		this.upToDate = upToDate;
	}

	/**
	 * Sets whether there is a page break before this section or not.
	 * 
	 * @param pageBreak True if there is a page break before this section, false if not.
	 */
	public void setPageBreak( boolean pageBreak )
	{
		this.pageBreak = pageBreak;
	}

	/**
	 * Sets the contents of the section texts of this section.
	 * @param sectionTexts A List object containing the section texts of this section.
	 */
	public void setSectionTexts( PipingStringList sectionTexts )
	{
		// The given list is kept, not copied, and padded in place, so the caller's list grows. A
		// null list is replaced by a new one unless the range size is below 1.
		this.sectionTexts = sectionTexts;
		ensureSectionTextCapacity();
	}

	public void setSectionTextAndRefresh( int index, String text )
	{
		// Pads only to the range size, not up to index as setSectionText does.
		ensureSectionTextCapacity();
		sectionTexts.set( index, PipingString.fromString( text ));
	}

	/**
	 * Sets the contents of the section text at the specified index. If the text list is shorter
	 * than the specified index, then nulls will be inserted in the intermediate list positions.
	 * 
	 * @param index The index of the section text to set the contents of.
	 * @param text The text to insert at the specified position in the list of section texts.
	 */
	public void setSectionText( int index, String text )
	{
		if ( index < 0 )
			throw new IllegalArgumentException( "SurveySection.setSectionText(): illegal index " + index );
		else
		{
			// Fills every missing slot up to index with null, e.g. size 3 and index 5 insert at 3,
			// 4 and 5 before the set.
			for ( int i=sectionTexts.size(); i <= index; i++ )
				sectionTexts.insert( i, null );

			if ( text != null )
				sectionTexts.set( index, PipingString.fromString( text ));
			else
				sectionTexts.set( index, null );
		}
	}

	/**
	 * Removes the specified text segment from the section. 
	 * @param index The index of the text to remove.
	 */
	public void removeSectionText( int index )
	{
		// Later entries shift down and the list is not padded back.
		sectionTexts.remove( index );
	}

	/**
	 * Merges the section text at the specified index with the section text following it (at index+1)
	 * into one text at the specified index. The two texts are joined by "<br><br>" when both are
	 * non-empty.
	 * @param index The index of the section text to attach following text to.
	 */
	public void mergeSectionTexts( int index )
	{
		// Negative indexes do nothing. Missing or null texts count as empty. Joining "A" and "B"
		// gives "A<br><br>B", "A" and "" gives "A", and two blank texts leave a null text.
		if ( index >= 0 )
		{
			String theSectionText = "";
			String srcSectionText = "";
						
			if ( index < sectionTexts.size() )
			{
				theSectionText = getSectionText( index );
				if ( theSectionText == null )
					theSectionText = "";
			}
			if ( index + 1 < sectionTexts.size() )
			{
				srcSectionText = getSectionText( index+1 );
				if ( srcSectionText == null )
					srcSectionText = "";
			}
			
			String mergeString = "<br><br>";
			removeSectionText( index );

			// The second removal is guarded because index + 1 may already be past the end.
			if ( index < sectionTexts.size() )
				removeSectionText( index );
						
			if ( theSectionText.trim().equals("") && srcSectionText.trim().equals("") )
				setSectionTextAndRefresh( index, null );
			else
			{
				if ( !theSectionText.trim().equals("") && !srcSectionText.trim().equals("") )
					theSectionText = theSectionText.concat( mergeString );

				setSectionTextAndRefresh( index, theSectionText.concat( srcSectionText ) );
			}
		}
	}

	/**
	 * Sets the id of this section.
	 * @param sectionId The unique identifier of this section.
	 */
	public void setSectionId( long sectionId )
	{
		this.sectionId = sectionId;
	}

	/**
	 * Sets the question group title of this section.
	 * @param title This string contains (piping) text that is to be displayed as the question 
	 * group title for this section.
	 */
	public void setTitle( String title )
	{
		this.title = PipingString.fromString( title );
	}

	/**
	 * Sets the question group title background color for this section.
	 * @param titleBgColor This string defines the background color for the question group
	 * title for this section.
	 */
	public void setTitleBgColor( String titleBgColor )
	{
		this.titleBgColor = titleBgColor;
	}

	/**
	 * Sets the question group title color for this section.
	 * @param titleColor This string defines the color for the question group title for this
	 * section.
	 */
	public void setTitleColor( String titleColor )
	{
		this.titleColor = titleColor;
	}
	
	/**
	 * Sets the question group title font for this section.
	 * @param titleFont This string defines the font for the question group title for this
	 * section.
	 */
	public void setTitleFont( String titleFont )
	{
		this.titleFont = titleFont;
	}

	/**
	 * Sets the question group title font size for this section.
	 * @param titleSize This integer defines the font size for the question group title for this
	 * section.
	 */
	public void setTitleSize( int titleSize )
	{
		this.titleSize = titleSize;
	}

	/**
	 * Sets whether the question in this section will appear in a random order or not.
	 * @param randomQuestionOrder If true, the questions from this section will be presented in
	 * random order. If false, the questions will be presented in the order they are defined in
	 * the survey.
	 */
	public void setRandomQuestionOrder( boolean randomQuestionOrder )
	{
		this.randomQuestionOrder = randomQuestionOrder;
	}

	/**
	 * Sets the sequence number of the last question in the survey this section ends with
	 * 
	 * @param toQuestion The sequence number of the last question in the survey this section ends with
	 */
	public void setToQuestion( int toQuestion )
	{
		this.toQuestion = toQuestion;
		ensureSectionTextCapacity();
	}

	/**
	 * Sets what questions this section starts and ends with
	 * 
	 * @param fromQuestion The sequence number of the question in the survey where this section starts
	 * @param toQuestion The sequence number of the last question in the survey this section ends with
	 */
	public void setQuestionRange( int fromQuestion, int toQuestion )
	{
		this.fromQuestion = fromQuestion;
		this.toQuestion = toQuestion;
		ensureSectionTextCapacity();
	}

	/**
	* Sets the translation status of a survey Section. If the section title or any of the section
	* texts contain the tag "<@empty@>" then the section is regarded as not up to date. Otherwise
	* the section is regarded as being fully translated.
	*/
	public void updateTranslationStatus()
	{
		// The title is checked first and the first tagged text ends the scan; null texts never
		// match.
		String tag = "<@empty@>";
		int i;

		SurveySection.log.debug( "SurveySection.setTranslationStatus(): Setting translation status for survey section " + sectionId );

		if ( title != null && title.indexOf( tag ) != -1 )
		{
			upToDate = false;

			SurveySection.log.debug( "SurveySection.setTranslationStatus(): Section title is NOT up to date in survey section " + sectionId );

			return;
		}

		for ( i = 0; i < sectionTexts.size(); i++ )
		{
			String sectionText = getSectionText( i );
			boolean isUntranslated = ( sectionText != null && sectionText.indexOf( tag ) != -1 );
			if ( isUntranslated )
			{
				upToDate = false;

				SurveySection.log.debug( "SurveySection.setTranslationStatus(): Section text index " + i + " is NOT up to date in survey section " + sectionId );

				return;
			}
		}

		upToDate = true;
	}

	/**
	 * Returns the contents of the specified attribute.
	 * @param name The name of the attribute.
	 */
	public String getAttribute( String name )
	{
		// getAttributes exposes the live map, so a non-String value stored through it fails this
		// cast.
		return (String)attributes.get( name );
	}

	/**
	 * Returns all attributes associated with this section. The HashMap holds
	 * keys and values for all attributes.
	 * @return The attributes associated with this section.
	 */
	public HashMap getAttributes()
	{
		// This is the live map, not a copy.
		return attributes;
	}

	/**
	 * Removes the specified attribute from the object.
	 * @param name The name of the attribute.
	 */
	public void removeAttribute( String name )
	{
		attributes.remove( name );
	}

	/**
	 * Returns the sequence number of the question in the survey where this section starts
	 */
	public int getFromQuestion()
	{
		return fromQuestion;
	}

	/**
	 * Returns whether there is a page break before this section or not.
	 */
	public boolean getPageBreak()
	{
		return pageBreak;
	}

	/**
	 * Returns the section texts of this section. The text for the section introduction is at 
	 * position 0, and the text for a question is at position question_number - fromQuestion + 1.
 	 * If there are no text segments defined at a position in the list, then 
	 * it holds null.
	 */
	public PipingStringList getSectionTexts()
	{
		// Returns the live list; changes made through it bypass capacity padding.
		return sectionTexts;
	}
		
	public int getTextListSize()
	{
		return sectionTexts.size();
	}
	
	/**
	 * Returns the position in the sectionTexts list where the text for the specified question 
	 * is defined. The section introduction is at index 0, and the text for the n-th question
	 * of the section is at index n.
	 * 
	 * @param qNum The question # of the question to return the text position for.
	 * @return The position in the sectionTexts list where the text for the 
	 * specified question  is defined. If there were no question with the 
	 * specified question # in this section -1 is returned.
	 */
	public int indexOfQuestion( int qNum )
	{
		// Index i stands for question fromQuestion + i - 1, counted over the list as it stands.
		// With fromQuestion 5 and 5 entries, questions 5 to 8 map to 1 to 4, so question 6 gives
		// 2. As the list holds one entry more than the range needs, the question right after
		// toQuestion can also get an index.
		int sectNum = fromQuestion;
		int index = -1;

		for ( int i=1; i < sectionTexts.size(); i++ )
		{
			if ( sectNum == qNum )
				index = i;
			sectNum++;
		}

		return index;
	}

	/**
	 * Returns the position in the sectionTexts list following the specified one.
	 * 
	 * @param index The position in the sectionTexts list where the text for the current question 
	 * 				is defined.
	 * @return The next position in the sectionTexts list, or -1 if the specified
	 * index is outside the list.
	 */
	public int nextTextIndex( int index )
	{
		// For the last valid index this returns size(), which is past the end; getSectionText and
		// getPipingSectionText return null for it.
		if ( index >= 0 && index < sectionTexts.size() )
			return index+1;
		else
			return -1;
	}

	/**
	 * Returns the section text at the specified index
	 * 
	 * @param index The index of the section text to return
	 */
	public String getSectionText( int index )
	{
		// Only indexes at or past the end become null; all others go straight to the list.
		if ( index >= sectionTexts.size() )
			return null;
		else
			return PipingString.toText( sectionTexts.get( index ) );
	}

	/**
	 * Returns the PipingString object that contains the position-specific section text 
	 * at the specified index
	 *
	 * @param index The index of the section text to return
	 */
	public PipingString getPipingSectionText( int index )
	{
		if ( index >= sectionTexts.size() )
			return null;
		else
			return sectionTexts.get( index );
	}
	
	/**
	 * Get the id of this section.
	 * @return The unique identifier of this section.
	 */
	public long getSectionId()
	{
		return sectionId;
	}
	
	/**
	 * Returns the question group title of this section.
	 * @return The question group title of this section.
	 */
	public String getTitle()
	{
		return PipingString.toText( this.title );
	}
	
	/**
	 * Returns the question group title of this section.
	 * @return The question group title of this section as a PipingString object.
	 */
	public PipingString getTitlePiping()
	{
		return title;
	}

	/**
	 * Returns the question group title background color of this section.
	 * @return A string defining the background color for the question group title
	 * of this section.
	 */
	public String getTitleBgColor()
	{
		return titleBgColor;
	}

	/**
	 * Returns the question group title color of this section.
	 * @return A string defining the color for the question group title of this
	 * section.
	 */
	public String getTitleColor()
	{
		return titleColor;
	}

	/**
	 * Returns the question group title font of this section.
	 * @return A string defining the font for the question group title of this
	 * section.
	 */
	public String getTitleFont()
	{
		return titleFont;
	}

	/**
	 * Returns the question group title font size of this section.
	 * @return An integer defining the font size for the question group title of
	 * this section.
	 */
	public int getTitleSize()
	{
		return titleSize;
	}

	/**
	 * Returns whether the questions in this section will appear in a random order or not.
	 * @return True if the questions in this section will appear in a random order, or false
	 * if not.
	 */
	public boolean getRandomQuestionOrder()
	{
		return randomQuestionOrder;
	}

	/**
	 * Returns the sequence number of the last question in the survey this section ends with.
	 * @return The sequence number of the last question in the survey this section ends with.
	 */
	public int getToQuestion()
	{
		return toQuestion;
	}

	/**
	 * Returns a boolean indicating whether the survey section contains the question with the specified
	 * question number.
	 * 
	 * @param questionNumber The number of the question to check for.
	 * @return true If this section contains the specified question, or false otherwise.
	 */
	public boolean containsQuestion( int questionNumber )
	{
		// Inclusive on both ends; the intro range (0, -1) contains no question.
		return ( questionNumber >= fromQuestion && questionNumber <= toQuestion );
	}
	
	/**
	 * Decrements from and to question by one.
	 */
	public void decrementQuestionRange()
	{
		// Neither this nor incrementQuestionRange checks the result or resizes the text list.
		fromQuestion--;
		toQuestion--;
	}

	/**
	 * Increments from and to question by one.
	 */
	public void incrementQuestionRange()
	{
		fromQuestion++;
		toQuestion++;
	}

	/**
	 * Returns whether this SurveySection represents the introduction section of a survey or not.
	 * 
	 * @return True if this SurveySection represents the introduction section of a survey, or false if
	 * not.
	 */
	public boolean isIntroSection()
	{
		return (fromQuestion == 0 && toQuestion == -1);
	}
	
	/**
	 * Determines if the section attributes of this section is the same as those of the specified section.
	 * It does not compare the contents of the section texts.
	 * 
	 * @param section A section to compare this one to.
	 * @return True if they are identical, false otherwise.
	 */
	public boolean isEquivalent( SurveySection section )
	{
		// Compares only range, page break, random order and text count; title, colours, font,
		// size, attributes and text contents are ignored. The first differing field is logged.
		if ( fromQuestion != section.getFromQuestion() )
		{
			SurveySection.log.debug( "SurveySection.isEquivalent(): false (fromQuestion)" );

			return false;
		}

		if ( toQuestion != section.getToQuestion() )
		{
			SurveySection.log.debug( "SurveySection.isEquivalent(): false (toQuestion)" );

			return false;
		}

		if ( pageBreak != section.getPageBreak() )
		{
			SurveySection.log.debug( "SurveySection.isEquivalent(): false (pageBreak)" );

			return false;
		}

		if ( randomQuestionOrder != section.getRandomQuestionOrder() )
		{
			SurveySection.log.debug( "SurveySection.isEquivalent(): false (randomQuestionOrder)" );

			return false;
		}
		
		if ( sectionTexts.size() != section.getSectionTexts().size() )
		{
			SurveySection.log.debug( "SurveySection.isEquivalent(): false (sectionTextList)" );

			return false;
		}

		return true;
	}

	/**
	 * Determines if the contents of this section is the same as those of the specified section.
	 * 
	 * @param section A section to compare this one to.
	 * @return True if they are identical, false otherwise.
	 */
	public boolean isFullyEquivalent( SurveySection section )
	{
		// Adds title and text contents to isEquivalent; colours, font, size and attributes are
		// still not compared.
		if ( !isEquivalent( section ) )
			return false;
		
		if ( !PipingString.areEqual( title, section.getTitlePiping() ) )
			return false;

		if ( !sectionTexts.sameAs( section.getSectionTexts() ) )
			return false;
		
		return true;
	}
	
	/**
	 * If the section text list contains fewer elements than the question range
	 * of this section requires, add additional elements containing null.
	 */
	private void ensureSectionTextCapacity()
	{
		// One introduction slot, one per question and one more: (1, 3) needs 5 and (0, -1) needs
		// 2. A size below 1 means toQuestion is more than two below fromQuestion, and nothing is
		// done. The list is never shrunk.
		int size = toQuestion - fromQuestion + 3;

		if ( size < 1 )
			return;

		if ( sectionTexts == null )
			sectionTexts = new PipingStringList( size );
		
		for ( int i=getTextListSize(); i < size; i++ )
			sectionTexts.add( (PipingString)null );
	}

	/**
	 * Returns the number of questions in this section plus one.
	 *
	 * @return toQuestion - fromQuestion + 2.
	 */
	public int getQuestionCount()
	{
		// For example (1, 3) gives 4 and the intro range (0, -1) gives 1.
		return toQuestion - fromQuestion + 2;
	}
}
