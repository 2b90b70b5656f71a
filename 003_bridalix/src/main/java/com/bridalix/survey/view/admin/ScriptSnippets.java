/*
 * Provides a fixed array of opener-side scripts; code that picks a snippet by index depends on
 * this order.
 */
package com.bridalix.survey.view.admin;

/**
 * JavaScript snippets run by editor popup windows against their opener.
 */
public final class ScriptSnippets {

    public static final String[] SCRIPT_SNIPPETS = { "opener.submitForm('refreshQuestion')"
            ,"opener.submitForm('refreshQuestion'); window.close()"
            ,"reloadParent()"
            ,"opener.submitForm('viewQuestionList')"
            ,"opener.submitForm('viewEditQuestion')"
            ,"if(window.opener.pageLoadingDate){window.opener.pageLoadingDate = new Date();}"
    };

}
