package de.teldatix.android.eyeguidecf.guide2015.common;

/**
 * A mutable box around one value, so a final field can still be updated; it is empty while it
 * holds null.
 */
public final class ValueHolder<T> {
	private T value;

	/**
	 * A null value gives an empty holder; set(null) empties it again.
	 */
	public ValueHolder(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}

	public boolean isEmpty() {
		return value == null;
	}
}
