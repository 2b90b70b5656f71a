package com.bridalix.survey.view.reportportal;

import org.apache.struts.action.ActionForm;

/**
 * Holds the request parameters read by ReportForwardAction and the output values it sets for the
 * screens (retryURL, percentCompleted, showProgress).
 */
public class ReportForwardForm extends ActionForm {
	
    /**
     * Set from the isRetry parameter that buildRetryUrl appends. When true, the action ignores an
     * earlier generation failure once.
     */
    private boolean isRetry;    
    /**
     * Set only on error paths, for the error screen's retry link.
     */
    private String retryURL;

    /**
     * Stays 0 when the parameter is absent; the action treats 0 or less as not found.
     */
    private long rid;
	
    private long pid;
    private long qid;
    private int rft;
    private int tt;    
    
    private int p1;
    private int p2;
    
    private long lv1;
    private long lv2;
    
    private double dv1;
    private double dv2;

    /**
     * Passed through Util.convertFromISOtoUTF before it is used.
     */
    private String tv;

    /**
     * Set to 1 while filters run and to 1–99 while the file is generated.
     */
    private int percentCompleted;
    private boolean showProgress;
    
    public boolean getShowProgress() {
        return showProgress;
    }
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }
    public int getPercentCompleted() {
        return percentCompleted;
    }
    public void setPercentCompleted(int percentCompleted) {
        this.percentCompleted = percentCompleted;
    }
    /**
     * @return Returns the dv1.
     */
    public double getDv1() {
        return dv1;
    }
    /**
     * @param dv1 The dv1 to set.
     */
    public void setDv1(double dv1) {
        this.dv1 = dv1;
    }
    /**
     * @return Returns the dv2.
     */
    public double getDv2() {
        return dv2;
    }
    /**
     * @param dv2 The dv2 to set.
     */
    public void setDv2(double dv2) {
        this.dv2 = dv2;
    }
    /**
     * @return Returns the lv1.
     */
    public long getLv1() {
        return lv1;
    }
    /**
     * @param lv1 The lv1 to set.
     */
    public void setLv1(long lv1) {
        this.lv1 = lv1;
    }
    /**
     * @return Returns the lv2.
     */
    public long getLv2() {
        return lv2;
    }
    /**
     * @param lv2 The lv2 to set.
     */
    public void setLv2(long lv2) {
        this.lv2 = lv2;
    }
    /**
     * @return Returns the p1.
     */
    public int getP1() {
        return p1;
    }
    /**
     * @param p1 The p1 to set.
     */
    public void setP1(int p1) {
        this.p1 = p1;
    }
    /**
     * @return Returns the p2.
     */
    public int getP2() {
        return p2;
    }
    /**
     * @param p2 The p2 to set.
     */
    public void setP2(int p2) {
        this.p2 = p2;
    }
    /**
     * @return Returns the pid.
     */
    public long getPid() {
        return pid;
    }
    /**
     * @param pid The pid to set.
     */
    public void setPid(long pid) {
        this.pid = pid;
    }
    /**
     * @return Returns the qid.
     */
    public long getQid() {
        return qid;
    }
    /**
     * @param qid The qid to set.
     */
    public void setQid(long qid) {
        this.qid = qid;
    }
    /**
     * @return Returns the rft.
     */
    public int getRft() {
        return rft;
    }
    /**
     * @param rft The rft to set.
     */
    public void setRft(int rft) {
        this.rft = rft;
    }
    /**
     * @return Returns the rid.
     */
    public long getRid() {
        return rid;
    }
    /**
     * @param rid The rid to set.
     */
    public void setRid(long rid) {
        this.rid = rid;
    }

    /**
     * @return Returns the tt.
     */
    public int getTt() {
        return tt;
    }
    /**
     * @param tt The tt to set.
     */
    public void setTt(int tt) {
        this.tt = tt;
    }
    /**
     * @return Returns the tv.
     */
    public String getTv() {
        return tv;
    }
    /**
     * @param tv The tv to set.
     */
    public void setTv(String tv) {
        this.tv = tv;
    }

    public boolean getIsRetry() {
        return isRetry;
    }
    
    public String getRetryURL() {
        return retryURL;
    }
    
    public void setIsRetry(boolean isRetry) {
        this.isRetry = isRetry;
    }
    
    public void setRetryURL(String retryURL) {
        this.retryURL = retryURL;
    }

}
