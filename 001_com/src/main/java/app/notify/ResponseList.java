/*
 * Keeps Response objects in insertion order with index access, size checks, in-place reversal and
 * a live iterator.
 */
package app.notify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ResponseList {

	public static final int ORDER_ASC = 0;
	public static final int ORDER_DESC = 1;

	private ArrayList responses = new ArrayList();


	public void addResponse(Response response) {
		responses.add(response);
	}


	public void setResponse(int position, Response response) {
		responses.set(position, response);
	}


	public Response getResponse(int position) {
		return (Response) responses.get(position);
	}


	public boolean isEmpty() {
		return responses.isEmpty();
	}


	public int getSize() {
		return responses.size();
	}


	/**
	 * Returns the list's own iterator, so its remove deletes from this list, and adding through
	 * addResponse while iterating makes it throw ConcurrentModificationException.
	 */
	public Iterator iterator() {
		return responses.iterator();
	}


	public void sortResponses() {
		Collections.sort(responses);
	}


	public void reverseResponses() {
		Collections.reverse(this.responses);
	}

}
