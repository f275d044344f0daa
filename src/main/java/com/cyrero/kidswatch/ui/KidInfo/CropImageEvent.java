/*
 * Holds a single string, set at construction and read through getInfo.
 */
package com.cyrero.kidswatch.ui.KidInfo;

public class CropImageEvent
{
	final String INFO;

	public CropImageEvent(String info)
	{
		INFO = info;
	}


	public String getInfo()
	{
		return INFO;
	}

}
