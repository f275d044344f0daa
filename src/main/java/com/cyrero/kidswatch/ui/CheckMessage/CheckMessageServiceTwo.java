package com.cyrero.kidswatch.ui.CheckMessage;

/**
 * The second of the pair of polling services that NotificationManager keeps running. It does what
 * CheckMessageServiceOne does under its own class name, so either one can poll while the other is
 * being restarted.
 */
public class CheckMessageServiceTwo extends CheckMessageServiceOne {
}
