/*
 * Immutable pair of two values, compared through each element's equals. Both elements must be
 * non-null for equals and hashCode, which call methods on them.
 */
package com.lannora.dictroid.util;

public class Pair2<A, B> {

	public Pair2(A first, B second) {
		super();
		this.first = first;
		this.second = second;
	}

	public final A first;
	
	public final B second;
	
	@Override
	public boolean equals(Object otherObj) {
		boolean result;
		
		if (otherObj == this) {
			result = true;
		} else if (!(otherObj instanceof Pair2)) {
			result = false;
		} else {
			Pair2<?, ?> other;
			
			try {
				other = (Pair2<?, ?>) otherObj;
			} catch (ClassCastException e) {
				return false;
			}
			
			if (!first.equals(other.first) ||
					!second.equals(other.second)) {
				result = false;
			} else {
				result = true;
			}
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		int result = 17;
		// With element hashes h1 and h2, the result is 31*(31*17 + h1) + h2 = 16337 + 31*h1 + h2.
		result = 31 * result + this.first.hashCode();
		result = 31 * result + this.second.hashCode();
		return result;
	}
	
	public static <A, B> Pair2<A, B> of(A first, B second) {
		return new Pair2<A, B>(first, second);
	}
}
