package com.bridalix.survey.business;

import com.bridalix.survey.persistence.PersistenceException;

/**
 * A helper class that updates the progress percentage of an activity.
 *
 */
public class ActivityProgressCounter
{
    private Activity					activity	= null;
    
    // percentage, i.e. 0.0 to 100.0
    private float						startPercent = 0;
    private float						currentPercent = 0;
    private float						endPercent = 100;
    
    /**
     * Zero until setStepCount is called, so step() before that leaves progress at the start value.
     */
    private float stepSize = 0;

    /**
     * @param startPercentage The percentage at which the PercentCounter will start. 
     * @param endPercentage The percentage at which the PercentCounter will end. 
     */
    public ActivityProgressCounter(Activity activity, float startPercentage, float endPercentage)
    {
        this.activity = activity;
        
        startPercent = startPercentage;
        currentPercent = startPercent;
        endPercent = endPercentage;
    }
    
    /**
     * @param stepCount The number of steps that will be taken to reach completion.
     */
    public void setStepCount( long stepCount )
    {
        // A count of zero is treated as one, so stepSize stays finite and one step reaches the
        // end. Negative counts are not adjusted.
        if ( stepCount == 0 )
        	stepCount = 1;
        // Example: start 20, end 80 and 4 steps give 15 per step, so progress goes 35, 50, 65, 80.
        stepSize = (endPercent-startPercent) / stepCount;
    }
    
    /**
     * Increases the progress percent by an amount derived from the step count setting.
     * @throws ActivityException
     */
    public void step() throws ActivityException
    {
        // No clamping. Steps beyond the count move past endPercent.
        currentPercent += stepSize;
        setPercentByFloat(currentPercent);
    }
    
    /**
     * Sets the progress to the end percentage.
     * @throws ActivityException
     */
    public void complete() throws ActivityException
    {
        currentPercent = endPercent;  
        setPercentByFloat(currentPercent);
    }
    
    public void setPercentByFloat( float percent ) throws ActivityException
    {
	    try
	    {
		    // Floor truncates, so float drift such as 3 steps of 33.333… ending at 99.99 reports
		    // 99. Only complete() lands exactly on the end value.
		    activity.setPercentComplete((int) Math.floor(percent));
	    }
	    catch (PersistenceException e)
	    {
	        throw new ActivityException("ActivityProgressCounterHelper: Could not set percent complete in activity '" + activity.getActivityName() + "' (" + activity.getActivityId()  + ") - " + e.getMessage());
	    }
	    
    }
    
}
