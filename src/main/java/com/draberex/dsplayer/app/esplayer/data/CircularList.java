/*
 * Steps through the list's elements in insertion order and wraps to the first after the last;
 * reset empties it and restarts.
 */
package com.draberex.dsplayer.app.esplayer.data;

import java.util.LinkedList;

public class CircularList<E> extends LinkedList<E> {
	/**
	 * Position of the element last returned by next; -1 means nothing has been returned yet, so
	 * the first call yields index 0.
	 */
	private int index = -1;
	
	public synchronized E next() {
		if (size() > 0) {
			index++;
			if (size() <= index) {
				index = 0;
			}
			return get(index);
		} else {
			return null;
		}
	}

	public synchronized void reset() {
		clear();
		index = -1;
	}
}
