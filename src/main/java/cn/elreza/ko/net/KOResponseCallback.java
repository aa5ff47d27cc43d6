package cn.elreza.ko.net;

/**
 * Callback of a request run by KORequestWorker. T is the parsed reply, a Response in this library.
 */
public interface KOResponseCallback<T> {

    /** The request is about to be sent. */
    public void beforeRequestStart();

    /** The reply was parsed and its status is 0. */
    public void onResponseSucceed(T pResult);

    /** The reply was parsed and its status is not 0. */
    public void onResponseFailure(T pResult);

    /** The request failed before a reply could be parsed; pErrorCode is one of KORequestWorker's codes. */
    public void onRequestError(int pErrorCode, String pErrMsg);

    public void onRequestCancelled();

    public void onLoading(long pCount, long pCurrent);

    /** The request is over, whatever its result. */
    public void afterResponseEnd();
}
