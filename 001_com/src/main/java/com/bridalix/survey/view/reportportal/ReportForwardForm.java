/*
 * Struts form bean for ReportForwardAction. Struts fills it from request parameters through the
 * short setter names (rid, rft, pid, qid, tt, p1, p2, lv1, lv2, dv1, dv2, tv), which map to the
 * longer field names. The action reads these to pick and build the report. It also sets output
 * fields for the next view: the retry URL, the progress percentage and whether progress is shown.
 */
package com.bridalix.survey.view.reportportal;

import org.apache.struts.action.ActionForm;

public class ReportForwardForm extends ActionForm {

    /**
     * Exposed as the isRetry property; when true, dispatchReport skips its first flag check and
     * queues the report.
     */
    private boolean retry;
    private String retryURL;
    /**
     * The action rejects values of zero or below, including the default 0 left when rid is absent.
     */
    private long mainReportId;
    private long parentReportId;
    private long questionId;
    /**
     * The action accepts only 1, 2 and 4; format 4 also goes through a feature and license check.
     */
    private int reportFormat;
    private int targetType;
    private int position1;
    private int position2;
    private long longValue1;
    private long longValue2;
    private double doubleValue1;
    private double doubleValue2;
    private String textValue;
    /**
     * The action sets this to 1 for a validated report or to the clamped queue progress, together
     * with showProgress.
     */
    private int percentCompleted;
    private boolean showProgress;

    public boolean getShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean doShow) {
        showProgress = doShow;
    }

    public int getPercentCompleted() {
        return percentCompleted;
    }

    public void setPercentCompleted(int percent) {
        percentCompleted = percent;
    }

    public double getDv1() {
        return doubleValue1;
    }

    public void setDv1(double dv1) {
        doubleValue1 = dv1;
    }

    public double getDv2() {
        return doubleValue2;
    }

    public void setDv2(double dv2) {
        doubleValue2 = dv2;
    }

    public long getLv1() {
        return longValue1;
    }

    public void setLv1(long lv1) {
        longValue1 = lv1;
    }

    public long getLv2() {
        return longValue2;
    }

    public void setLv2(long lv2) {
        longValue2 = lv2;
    }

    public int getP1() {
        return position1;
    }

    public void setP1(int p1) {
        position1 = p1;
    }

    public int getP2() {
        return position2;
    }

    public void setP2(int p2) {
        position2 = p2;
    }

    public long getPid() {
        return parentReportId;
    }

    public void setPid(long pid) {
        parentReportId = pid;
    }

    public long getQid() {
        return questionId;
    }

    public void setQid(long qid) {
        questionId = qid;
    }

    public int getRft() {
        return reportFormat;
    }

    public void setRft(int rft) {
        reportFormat = rft;
    }

    public long getRid() {
        return mainReportId;
    }

    public void setRid(long rid) {
        mainReportId = rid;
    }

    public int getTt() {
        return targetType;
    }

    public void setTt(int tt) {
        targetType = tt;
    }

    public String getTv() {
        return textValue;
    }

    public void setTv(String tv) {
        textValue = tv;
    }

    public boolean getIsRetry() {
        return retry;
    }

    public String getRetryURL() {
        return retryURL;
    }

    public void setIsRetry(boolean flag) {
        retry = flag;
    }

    public void setRetryURL(String URL) {
        retryURL = URL;
    }

}
