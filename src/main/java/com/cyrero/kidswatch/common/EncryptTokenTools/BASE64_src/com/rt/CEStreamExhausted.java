/*
 * A checked IOException subtype with no message; callers catch it by type alone.
 */
package com.cyrero.kidswatch.common.EncryptTokenTools.BASE64_src.com.rt;

import java.io.IOException;

public class CEStreamExhausted extends IOException {	
    public CEStreamExhausted() {
    	super();
    }
}
