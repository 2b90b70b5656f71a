package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * Form for question preview.
 * <br>
 * <br>
 * Session attributes: none
 * <br>
 * <br>
 *
 */
public class PreviewForm extends AdminActionForm
{
   /**
    * Plain holders with no checks: surveyId and questionNo read 0 and the strings read null until
    * set.
    */
   private long surveyId;

   private int questionNo;

   private String previewHtml;

   private String previewStyle;

   private int previewWidth;

   private String languageCode;

   private String surveyUrl;

   private String baseUrl;

   /**
    * Gets html for preview.
    *
    * @return preview html
    */
   public String getPreviewHtml()
   {
      return previewHtml;
   }

   /**
    * Gets style for preview.
    *
    * @return preview style name
    */
   public String getPreviewStyle()
   {
      return previewStyle;
   }

   /**
    * Gets preview width.
    *
    * @return preview width
    */
   public int getPreviewWidth()
   {
      return previewWidth;
   }

   /**
    * Gets question no.
    *
    * @return question no
    */
   public int getQuestionNo()
   {
      return questionNo;
   }

   /**
    * Gets survey id.
    *
    * @return survey id
    */
   public long getSurveyId()
   {
      return surveyId;
   }

   /**
    * Sets html for preview.
    *
    * @param s preview html
    */
   public void setPreviewHtml(String s)
   {
      previewHtml = s;
   }

   /**
    * Sets style for preview.
    *
    * @param s style
    */
   public void setPreviewStyle(String s)
   {
      previewStyle = s;
   }

   /**
    * Sets preview width.
    *
    * @param i preview width
    */
   public void setPreviewWidth(int i)
   {
      previewWidth = i;
   }

   /**
    * Sets question no.
    *
    * @param i question no
    */
   public void setQuestionNo(int i)
   {
      questionNo = i;
   }

   /**
    * Sets survey id.
    *
    * @param l survey id
    */
   public void setSurveyId(long l)
   {
      surveyId = l;
   }

	/**
	 * Gets preview language.
	 *
	 * @return language code
	 */
	public String getLanguageCode()
	{
		return languageCode;
	}

	/**
	 * Sets the language code for the preview; stored as given, null included.
	 */
	public void setLanguageCode(String s)
	{
		languageCode = s;
	}

	/**
	 * Gets preview survey url.
	 *
	 * @return survey url
	 */
	public String getSurveyUrl()
	{
		return surveyUrl;
	}

	/**
	 * Sets the survey url used by the preview; stored as given.
	 */
	public void setSurveyUrl(String s)
	{
		surveyUrl = s;
	}

	/**
	 * Gets base url.
	 *
	 * @return base url
	 */
	public String getBaseUrl()
	{
		return baseUrl;
	}

	/**
	 * Sets the base url; stored as given, with no check on its form.
	 */
	public void setBaseUrl(String s)
	{
		baseUrl = s;
	}
}
