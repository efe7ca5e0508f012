/*
 * Callback contract reporting a checkbox click or a checkbox state change at a list position.
 */
package com.norvezo.tasknotes;

import android.widget.CheckBox;

public interface CheckBoxListener
{
	public void onCheckClicked(CheckBox checkBox, int position);

	public void onCheckChanged(CheckBox checkBox, int position);

}
