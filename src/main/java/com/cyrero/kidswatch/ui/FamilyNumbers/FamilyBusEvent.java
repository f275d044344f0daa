/*
 * Message posted on the app event bus to FamilyActivityFragment.receiveEvent: mType picks one of
 * the EVENT constants, and mPosition and mItem carry the list index and item for the types that
 * need them.
 */
package com.cyrero.kidswatch.ui.FamilyNumbers;

public class FamilyBusEvent {
	public static final int EVENT_DELETE = 0;
	public static final int	EVENT_TRANSFER = 1;
	public static final int EVENT_SWITCH_NUMBER_LIST = 2;
	public static final int EVENT_SAVE = 3;
	public static final int EVENT_UPDATE = 4;
	public static final int EVENT_SWITCH_EMERGENCY_EDIT = 5;
	
	final public int mPosition;
	public FamilyNumbersItem mItem;
	public final int mType;
	
	public FamilyBusEvent(int position, FamilyNumbersItem item, int type){
		mPosition = position;
		mItem = item;
		mType = type;
	}	
	
}
