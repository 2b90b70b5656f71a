/*
 * Bundles a map of report parameters with a list of data source objects, both empty at
 * construction.
 */
package com.bridalix.survey.business.report.reportfile;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportDatasource {
    
	private HashMap reportParameters;
	private ArrayList datasourceCollection;
	
	public ReportDatasource(){
		this.reportParameters = new HashMap();
		this.datasourceCollection = new ArrayList();
	}

	/**
	 * Returns the live list, so callers fill it in place; the setters swap in another instance,
	 * null included.
	 */
	public ArrayList getDatasourceCollection() {
		return datasourceCollection;
	}

	public HashMap getReportParameters() {
		return reportParameters;
	}

	public void setDatasourceCollection(ArrayList datasourceCollection) {
		this.datasourceCollection = datasourceCollection;
	}

	public void setReportParameters(HashMap reportParameters) {
		this.reportParameters = reportParameters;
	}
	
}
