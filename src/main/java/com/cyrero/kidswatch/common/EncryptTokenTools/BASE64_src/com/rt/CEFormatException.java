package com.cyrero.kidswatch.common.EncryptTokenTools.BASE64_src.com.rt;

import java.io.IOException;

/**
 * CEFormatException is thrown when the input is not in the expected
 * format, for example, if it contains an illegal character.
 */
public class CEFormatException extends IOException {
    /**
     * Extends IOException, so callers can catch it with other stream errors.
     */
    public CEFormatException(String s) {
    	super(s);
    }
}
