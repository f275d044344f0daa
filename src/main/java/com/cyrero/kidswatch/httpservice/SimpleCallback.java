/*
 * Declares one method with no arguments and no result, so a lambda can implement it.
 */
package com.cyrero.kidswatch.httpservice;

public interface SimpleCallback {
    public void doNext();
}
