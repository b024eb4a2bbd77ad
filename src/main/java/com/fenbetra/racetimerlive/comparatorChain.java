package com.fenbetra.racetimerlive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A comparator that asks its comparators in the order they were added and returns the first
 * answer that is not 0.
 */
public class comparatorChain<T> implements Comparator<T> {
	private final List<Comparator<T>> comparators = new ArrayList<Comparator<T>>();

	public void addComparator(Comparator<T> comparator) {
		comparators.add(comparator);
	}

	public int compare(T first, T second) {
		for (Comparator<T> comparator : comparators) {
			int result = comparator.compare(first, second);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
}
