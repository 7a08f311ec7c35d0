/*
 * Contract every question widget meets: check input, read its value, store it.
 */
package com.welvivio.widget;

public interface QuestionView {
	public boolean isValid();

	public Object getValue();

	public void saveValue();
}
