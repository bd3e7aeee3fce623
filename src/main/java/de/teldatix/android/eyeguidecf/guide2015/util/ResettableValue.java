/*
 * Holds a value that falls back to its default once read through take(), and a flag that records
 * whether it has been taken since the last setValue().
 */
package de.teldatix.android.eyeguidecf.guide2015.util;

public final class ResettableValue<T> {
	private final T defaultValue;
	private T value;
	private boolean taken;

	public ResettableValue(T defaultValue) {
		this.defaultValue = defaultValue;
		this.value = defaultValue;
		this.taken = false;
	}

	public void setValue(T value) {
		this.value = value;
		this.taken = false;
	}

	public T take() {
		T value = this.value;
		this.taken = true;
		this.value = defaultValue;
		return value;
	}

	public boolean isTaken() {
		return this.taken;
	}
}
