/*
 * Offers SCORM-style LMS calls to JavaScript in a WebView through @JavascriptInterface methods.
 * Only the two error methods do any work: LMSGetErrorString turns a numeric code into text, and
 * LMSGetLastError returns errorCode and resets it. The other methods return an empty string and
 * keep no state.
 */
package com.alvilix.scorm;

import android.webkit.JavascriptInterface;

public final class ScormApi {
    /**
     * Starts at 0, and nothing in this class sets it to any other value.
     */
    public int errorCode;
    public ScormApi(){
        errorCode=0;
    }
    /**
     * Like the other non-error calls, this only returns an empty string.
     */
    @JavascriptInterface
    public String LMSCommit(String parameter){
        return "";
    }
    @JavascriptInterface
    public String LMSFinish(String parameter){
        return "";
    }
    @JavascriptInterface
    public String LMSGetDiagnostic(String parameter){
        return "";
    }
    @JavascriptInterface
    public String LMSGetErrorString(String parameter){

        // Text that is not a number throws NumberFormatException here and never reaches the
        // default case.
        int code = Integer.parseInt(parameter);
        switch (code) {
            case 0:
                return "No error";
            case 101:
                return "General exception";
            case 201:
                return "Invalid argument error";
            case 202:
                return "Element cannot have children";
            case 203:
                return "Element not an array - cannot have count";
            case 301:
                return "Not initialized";
            case 401:
                return "Not implemented error";
            case 402:
                return "Invalid set value, element is a keyword";
            case 403:
                return "Element is read only";
            case 404:
                return "Element is write only";
            case 405:
                return "Incorrect Data Type";
            // Any number not listed, such as 102, gives "Unknown Error".
            default:
                return "Unknown Error";
        }
    }
    /**
     * Reading the last error clears it, so a second call reports code 0. The code comes back as
     * the plain number, as LMSGetErrorString takes it.
     */
    @JavascriptInterface
    public String LMSGetLastError(){
        String values=String.valueOf(errorCode);
        errorCode = 0;
        return values;
    }
    @JavascriptInterface
    public String LMSGetValue(String parameter){
        return "";
    }
    @JavascriptInterface
    public String LMSInitialize(String parameter){
        return "";
    }
    @JavascriptInterface
    public String LMSSetValue(String element,String value){
        return "";
    }

}
