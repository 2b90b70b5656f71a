package survey.model;

import java.util.ArrayList;

/**
 * Section is a section element within a survey.
 *
 */

public class Section extends Question2 implements Cloneable {
    /**
     * These fields are package-private, so classes in survey.model can read and write them without
     * the setters.
     */
    ArrayList questions;
    long id;

    /**
     * Clones the object
     *
     * @return
     * @throws CloneNotSupportedException
     */

    public Object clone() throws CloneNotSupportedException {
        Section copy = (Section) super.clone();
        if (questions != null) {
            // The list is rebuilt one element at a time. Each element is cast to Range before
            // cloning, so the list must hold only Range instances.
            copy.questions = new ArrayList(questions.size());
            for (int i = 0; i < questions.size(); i++) {
                copy.questions.add(((Range) questions.get(i)).clone());
            }
        }
        return copy;
    }

    /**
     * Sets the section-level questions.
     *
     * @param questions
     */

    public void setQuestions(ArrayList questions) {
        this.questions = questions;
    }

    /**
     * Sets the section identifier.
     *
     * @param id
     */

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Gets the section-level questions.
     *
     * @return
     */

    public ArrayList getQuestions() {
        return questions;
    }

    /**
     * Gets the section identifier.
     *
     * @return
     */

    public long getId() {
        return id;
    }
}
