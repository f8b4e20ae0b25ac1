package org.tellevik.framework.ui.dialog;

/**
 * Interface to handle positive and negative outcome of a dialog
 * 
 */
public interface IDialogListener {
	/**
	 * The tag tells the listener which dialog produced the click.
	 */
	void doPositiveClick(String tag);
	void doNegativeClick(String tag);
}
