/*
 * Wraps an ArrayList of PanelistSurveyParticipation objects. It supports appending, replacing and
 * reading by index, size and iteration, and it reorders the list in place through sort and
 * reverse.
 */
package com.bridalix.survey.panel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Class <tt>PanelistSurveyParticipationList</tt> represents a list of survey participations.
 *
 */
public class PanelistSurveyParticipationList {

	public static final int SORT_KEY_0 = 0;
	public static final int SORT_KEY_1 = SORT_KEY_0 + 1;
	
	private ArrayList participations;

	/**
	 * Constructor <tt>PanelistSurveyParticipationList</tt> creates an instance of this class.
	 */
	public PanelistSurveyParticipationList() {
		participations = new ArrayList();
	}

	public void addParticipation(PanelistSurveyParticipation newParticipation) {
		participations.add(newParticipation);
	}

	public void setParticipation(int index, PanelistSurveyParticipation participation) {
		participations.set(index, participation);
	}

	public PanelistSurveyParticipation getParticipation(int index) {
		// The element is cast to PanelistSurveyParticipation. An index outside 0 to size()-1
		// throws IndexOutOfBoundsException.
		return (PanelistSurveyParticipation) participations.get(index);
	}

	public boolean isEmpty() {
		return participations.isEmpty();
	}

	public int size() {
		return participations.size();
	}

	public Iterator iterator() {
		return participations.iterator();
	}

	public void sort() {
		// Collections.sort uses the elements' natural ordering, so every stored element must
		// implement Comparable. Calling reverse straight after sort gives descending order.
		Collections.sort(participations);
	}

	public void reverse() {
		Collections.reverse(participations);
	}
}
