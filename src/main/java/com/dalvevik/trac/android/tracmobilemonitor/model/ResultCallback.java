/*
 * Callback that receives a test result, or notice that there is none.
 */
package com.dalvevik.trac.android.tracmobilemonitor.model;

public interface ResultCallback {

    void onResult(TestResult result);
    void onNoResult();
}
