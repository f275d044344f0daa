/*
 * Holds a payload object and a string naming the event type, both fixed at construction.
 */
package com.cyrero.kidswatch.sync;

public class BaseBusEvent {
	public final Object info;
	public final String type;

	public BaseBusEvent(Object info, String type) {
		this.info = info;
		this.type = type;
	}
}
