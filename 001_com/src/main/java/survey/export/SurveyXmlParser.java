package survey.export;
import app.exception.SurveyException;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.DetailedException;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionGroupList;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.BusinessLockException;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Utilities;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Parses survey XML documents with a StAX stream reader.
 */
public class SurveyXmlParser
{
	/******************************************
	 * Construction
	 ******************************************/
	/**
	 * Parses a survey from the given reader.
	 * @param reader the reader from which we want to read docuemnt
	 */
	protected static SurveyProxy parseSurvey(User2 user, long parentId, 
			String importTo, int importType,
			Reader reader, int operationFilter) throws SurveyException
	{
		// External entities are switched off so the reader does not resolve entities declared in
		// the document. Every factory in this class uses the same setting.
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

		//StAX uses set of events to provide capability of getting details of parsed XML
		XMLStreamReader sr = null;
		try
		{
			sr = factory.createXMLStreamReader(reader);
		}
		catch (XMLStreamException e)
		{
			throw new DetailedException(I.I_2.I(181240) + e.getMessage());
		}

		// Both parse entry points share parseSurveyEvents. They differ only in whether the reader
		// wraps characters or bytes.
		return parseSurveyEvents(user, parentId, importTo, importType, sr, operationFilter);
	}

	/**
	 * Parses a survey from the given input stream.
	 * @param is the input stream from which we want to read document
	 */
	protected static SurveyProxy parseSurveyStream(User2 user, long parentId, 
			String importTo, int importType, 
			InputStream is, int operationFilter) throws SurveyException
	{
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

		//StAX uses set of events to provide capability of getting details of parsed XML
		XMLStreamReader sr = null;
		try
		{
			sr = factory.createXMLStreamReader(is);
		}
		catch (XMLStreamException e)
		{
			throw new DetailedException(I.I_2.I(181240) + e.getMessage());
		}

		return parseSurveyEvents(user, parentId, importTo, importType, sr, operationFilter);
	}

	/**
	 * Traverses the XML and processes the survey, its respondents and reports.
	 * @return null if document was not survey, object of type Survey otherwise
	 * @throws DetailedException when document doesn't meet structural requirements
	 */
	private static SurveyProxy parseSurveyEvents(User2 user, long parentId, String importTo, 
			int importType, XMLStreamReader sr, int operationFilter)
		throws SurveyException
	{
		// The survey element must come before any respondent or report element; otherwise a
		// DetailedException is thrown.
		boolean foundSurvey = false;
		boolean respondentsAllowed;
		SurveyProxy s = null;
		SurveyProxy retVal = null;
		try
		{
			// The permission is checked once, for the whole document.
			respondentsAllowed = AccessControl.hasPluginFeatureAccess(user, 16);
			int event;
			while (sr.hasNext())
			{
				event = sr.next();

				//##################################################
				//Start handling the XML
				switch (event)
				{
					case XMLStreamConstants.START_ELEMENT:
					{
						if (sr.hasName() == true)
						{
							String name = sr.getLocalName();
							if (name.trim().equals(I.I_2.I(85185)) == true)
							{
								// Moves past the survey start tag before readBlock takes over the
								// reader.
								sr.next();

								s = SurveyParser2.readBlock(user, parentId, importTo, sr, operationFilter);
								s.recalculateLayout();
								// The survey is saved before any respondent or report is read, so
								// those are stored against a survey that already exists.
								SurveyManager2.updateSurveyAndChildren(user, s);
								foundSurvey = true;
							}
							else if (name.trim().equals(I.I_2.I(191424)) == true)
							{
								if (foundSurvey == false)
								{
									throw new DetailedException(I.I_2.I(191435));
								}
								try
								{
									// Respondents are read only when parentId is at least -1 and
									// the user holds the permission; otherwise the element itself
									// is not processed.
									if (parentId >= -1L && respondentsAllowed == true)
									{					
										Respondent respondent = SurveyParser.readSurvey(s, sr);
										if(respondent != null)
										{
											RespondentManager.saveRespondent(s, respondent);
											s.incrementStoredRespondentCount();
											if (respondent.getCompletedDate() > 0)
											{
												s.incrementCompletedRespondentCount();
											}
										}
										respondent = null;
									}
								}
								catch (DetailedException ie)
								{
									// The survey is released before the error is rethrown with the
									// stack trace as text.
									if(s != null)
									{
										s.releaseLock();
									}
									throw new DetailedException(I.I_2.I(191485) + Utilities.getStackTraceAsString(ie));
								}
							}
							else if (name.trim().equals(I.I_2.I(85173)) == true)
							{
								if (foundSurvey == false)
								{
									throw new DetailedException(I.I_2.I(191435));
								}
								// Reports are read only when importType is 1, but the flags are
								// refreshed for any import where parentId is at least -1.
								if (parentId >= -1L)
								{
									if (importType == 1)
									{
										ReportXmlReader.readReport(user, s, sr);
									}
									ReportManager.updateFiltersExist(s.getSurveyId());
								}
							}
						}
						break;
					}
					case XMLStreamConstants.END_ELEMENT:
					{
						if (sr.getLocalName().trim().equals(I.I_2.I(191524)) == true)
						{
							// A poll report is created only for a poll whose poll report id is 0
							// or less.
							if (s.isPoll() == true && s.getPollReportId() <= 0)
							{
								ReportManager.createPollReport(user, s.getSurveyId());
							}
							ReportManager.refreshAllReports(user, s);
							QuestionGroupList quotas = s.getQuotaList();

							for (int i = 0; i < quotas.size(); i++)
							{
								s.updateQuota(quotas.getGroup(i), false);
							}

							//s contains survey
							retVal = s;
							// The finally block still runs after this return, so the survey is
							// released before the caller receives it.
							return retVal;
						}
						break;
					}
				}
			}
		}
		catch (XMLStreamException e)
		{
			throw new DetailedException(I.I_2.I(181240) + e.getMessage());
		}
		finally
		{
			// An exception thrown while closing replaces any return value or exception already
			// pending.
			try
			{
				if (s != null)
				{
					s.releaseLock();
				}
				if (sr != null)
				{				
					sr.close();
				}
			}
			catch (XMLStreamException e)
			{
				throw new DetailedException(I.I_2.I(191538) + e.getMessage());
			}
		}
		// This is reached only when the document ends without the closing survey element, and then
		// the result is null.
		return retVal;
	}

	/**
	 * Parses the reports of the given survey from the reader.
	 * @throws SurveyException when the closing element is not found or the XML cannot be read
	 */
	protected static void parseRespondents(User2 user, SurveyProxy survey, Reader reader) throws SurveyException
	{
		// Despite the method name, only report elements are read here. The method returns at the
		// closing element and throws if the document ends before that element.
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

		//StAX uses set of events to provide capability of getting details of parsed XML
		XMLStreamReader sr = null;

		try
		{
			sr = factory.createXMLStreamReader(reader);
		}
		catch (XMLStreamException e)
		{
			throw new DetailedException(I.I_2.I(181240) + e.getMessage());
		}

		int event;
		try
		{
			while (sr.hasNext() == true)
			{
				event = sr.next();
				switch (event)
				{
					case XMLStreamConstants.START_ELEMENT:
					{
						if (sr.hasName() == true)
						{
							String name = sr.getLocalName();
							if (name.trim().equals(I.I_2.I(85173)) == true)
							{
								ReportXmlReader.readReport(user, survey, sr);
								ReportManager.updateFiltersExist(survey.getSurveyId());
							}
						}
						break;
					}
					case XMLStreamConstants.END_ELEMENT:
					{
						if (sr.hasName() == true && sr.getLocalName().trim().equals(I.I_2.I(186051)) == true)
						{
							return;
						}
						break;
					}
				}
			}
		}
		catch (XMLStreamException e)
		{
			throw new DetailedException(I.I_2.I(181286) + e.getMessage());
		}

		throw new DetailedException(I.I_2.I(186065));
	}

	/**
	 * Parses a single question of the given type from the reader.
	 */
	protected static Question parseQuestion(SurveyProxy s, int type, Reader reader) throws DetailedException, BusinessLockException, AccessDeniedException, errors.SurveyException
	{
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

		//StAX uses set of events to provide capability of getting details of parsed XML
		XMLStreamReader sr = null;

		try
		{
			sr = factory.createXMLStreamReader(reader);
		}
		catch (XMLStreamException e)
		{
			throw new DetailedException(I.I_2.I(181240) + e.getMessage());
		}

		int event;
		Question q = null;
		try
		{
			// q is overwritten by each question element, so the last one is returned. The result
			// is null if the closing element comes first, and an exception is thrown if the
			// closing element never appears.
			while (sr.hasNext() == true)
			{
				event = sr.next();
				switch (event)
				{
					case XMLStreamConstants.START_ELEMENT:
					{
						if (sr.hasName() == true)
						{
							String name = sr.getLocalName();
							if (name.trim().equals(I.I_2.I(181228)) == true)
							{
								q = QuestionParser.parseQuestion(s, type, sr);
							}
						}
						break;
					}
					case XMLStreamConstants.END_ELEMENT:
					{
						if (sr.hasName() == true && sr.getLocalName().trim().equals(I.I_2.I(181270)) == true)
						{
							return q;
						}
						break;
					}
				}
			}
		}
		catch (XMLStreamException e)
		{
			throw new DetailedException(I.I_2.I(181286) + e.getMessage());
		}

		throw new DetailedException(I.I_2.I(181315));
	}
}
