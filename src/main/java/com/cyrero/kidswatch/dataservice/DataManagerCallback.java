/*
 * Callback contract with a boolean-returning failure hook and a void success hook.
 */
package com.cyrero.kidswatch.dataservice;

public interface DataManagerCallback{
	boolean doFail();

	void doSuccess();
}
