/*
 * Records each callback of a request as a string in mCalls and keeps the last Response given to a
 * succeed or failure callback. A test can then poll ended() from Pump and compare the whole order,
 * for example start, succeed, end. onRequestError keeps no Response, so after an error mResult
 * keeps whatever it held before.
 */
package cn.elreza.ko.testing;

import cn.elreza.ko.net.Response;
import cn.elreza.ko.net.SimpleRequestCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A request callback that keeps the order of its calls ("start", "succeed", "error -6", "end"...). */
public class Calls<T> extends SimpleRequestCallback<T> {

    /**
     * The callbacks may run on another thread than the test that polls them, so the list is
     * synchronized and mResult is volatile.
     */
    public final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
    public volatile Response<T> mResult;

    /**
     * True once afterResponseEnd has run; tests use this as the Pump condition before they read
     * mResult.
     */
    public boolean ended() {
        return mCalls.contains("end");
    }

    @Override
    public void beforeRequestStart() {
        mCalls.add("start");
    }

    @Override
    public void onResponseSucceed(Response<T> pResult) {
        mResult = pResult;
        mCalls.add("succeed");
    }

    @Override
    public void onResponseFailure(Response<T> pResult) {
        mResult = pResult;
        mCalls.add("failure");
    }

    @Override
    public void onRequestError(int pErrorCode, String pErrMsg) {
        mCalls.add("error " + pErrorCode);
    }

    @Override
    public void afterResponseEnd() {
        mCalls.add("end");
    }
}
