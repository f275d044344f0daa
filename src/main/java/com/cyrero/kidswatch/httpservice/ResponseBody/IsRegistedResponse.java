/*
 * Stores registed as a Boolean wrapper, so getRegisted can return null, and unboxing that null
 * into a boolean throws NullPointerException.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class IsRegistedResponse extends BaseResponse{
    Boolean registed;
    public Boolean getRegisted(){
        return registed;
    }
    public void setRegisted(Boolean registed){
        this.registed = registed;
    }
}
