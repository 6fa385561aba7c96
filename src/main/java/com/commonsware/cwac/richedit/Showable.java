package com.commonsware.cwac.richedit;

/**
 * Implementations record and report whether their popup is currently shown.
 */
public interface Showable
{
	/**
	 * @param status the new status for showing/not showing
	 */
	void setIsShowing(boolean status);

	/*
		@return true if the popup is showing, false if not
	 */
	boolean isShowing(int width);
}
