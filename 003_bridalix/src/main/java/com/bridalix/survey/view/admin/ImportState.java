/*
 * Holds the user and the current step, one of STEP_1 through STEP_5, for a multi-step import; the
 * setters do not check the step value.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.User2;

public class ImportState {

    public static final int STEP_1=1;
    public static final int STEP_2=2;
    public static final int STEP_3=3;
    public static final int STEP_4=4;
    public static final int STEP_5=5;

    User2 user;
    int step;

    public User2 getUser() {
        return user;
    }

    public void setUser(User2 user) {
        this.user = user;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
