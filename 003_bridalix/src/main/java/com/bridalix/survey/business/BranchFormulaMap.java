package com.bridalix.survey.business;

import java.util.HashMap;

import org.nfunk.jep.JEP;

/**
 * The compiled formula parsers of a survey's branches, by branch id (see Branch.initBranchFormulas).
 */
public class BranchFormulaMap extends HashMap<Long, JEP> {
}
