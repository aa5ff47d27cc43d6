/*
 * Base callback for requests whose result is a Response. Each lifecycle override does its own
 * logging, where there is any, and then passes the same call to an optional wrapped callback, so
 * callbacks can be chained. The two static helpers are separate from that chain: each turns a
 * request error code or a response code into exactly one toast.
 */
package cn.elreza.ko.net;

import android.content.Context;

import cn.elreza.ko.R;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.ToastUtils;

/**
 * 强制到这个回调的数据类型一定为Response类型。
 */
public abstract class SimpleRequestCallback<T> implements KOResponseCallback<Response<T>> {

    private Logger LOG = Logger.getLogger(SimpleRequestCallback.class);

    /**
     * Null when built with the no-argument constructor; the overrides then do nothing beyond their
     * logging.
     */
    private SimpleRequestCallback<T> mWrappedCallaback;

    public SimpleRequestCallback() {
    }

    public SimpleRequestCallback(SimpleRequestCallback<T> pWrappedCallback) {
        this.mWrappedCallaback = pWrappedCallback;
    }

    @Override
    public void onRequestError(final int pErrorCode, final String pErrMsg) {
        // Logged before the null check, so the error is recorded even when there is no wrapped
        // callback.
        LOG.e("errorCode: " + pErrorCode + ", errorMessage: " + pErrMsg);
        if (mWrappedCallaback != null) {
            mWrappedCallaback.onRequestError(pErrorCode, pErrMsg);
        }
    }

    @Override
    public void onRequestCancelled() {
        LOG.d("request is cancelled.");
        if (mWrappedCallaback != null) {
            mWrappedCallaback.onRequestCancelled();
        }
    }

    @Override
    public void beforeRequestStart() {
        if (mWrappedCallaback != null) {
            mWrappedCallaback.beforeRequestStart();
        }
    }

    @Override
    public void onResponseFailure(final Response<T> pResult) {
        // pResult must not be null, because its message is read before the wrapped callback is
        // checked.
        LOG.e("onResponseFailure:" + pResult.message);
        if (mWrappedCallaback != null) {
            mWrappedCallaback.onResponseFailure(pResult);
        }
    }

    @Override
    public void onLoading(long pCount, long pCurrent) {
        if (mWrappedCallaback != null) {
            mWrappedCallaback.onLoading(pCount, pCurrent);
        }
    }

    @Override
    public void afterResponseEnd() {
        if (mWrappedCallaback != null) {
            mWrappedCallaback.afterResponseEnd();
        }
    }

    /**
     * Shows exactly one toast per call; codes other than NO_NETWORK and REQ_TIME_OUT get the
     * generic request-failed text.
     */
    public static void handleRequestError(Context pContext, int pErrorCode, String pErrMsg) {
        switch (pErrorCode) {
            case KORequestWorker.NO_NETWORK:
                ToastUtils.showToast(pContext, R.string.network_not_available);
                break;
            // URL_NOT_FOUND and HOST_ERROR show the same text as the default branch.
            case KORequestWorker.URL_NOT_FOUND:
            case KORequestWorker.HOST_ERROR:
                ToastUtils.showToast(pContext, R.string.network_req_failed);
                break;
            case KORequestWorker.REQ_TIME_OUT:
                ToastUtils.showToast(pContext, R.string.network_req_time_out);
                break;
            default:
                ToastUtils.showToast(pContext, R.string.network_req_failed);
                break;
        }
    }

    public static void handleResponseError(Context pContext, Response<?> pResult) {
        // Uses code, not status. A code left at 0 (RESULT_SUCCESS) has no case of its own and so
        // also shows the request-failed toast.
        switch (pResult.code) {
            case Response.RESULT_REGION_COUNTRY_UNAVAILABLE:
                ToastUtils.showToast(pContext, R.string.network_resp_error_region_country_unavailable);
                break;
            // This label shares the default branch and changes nothing about the outcome.
            case Response.RESULT_FAILED:
            default:
                ToastUtils.showToast(pContext, R.string.network_req_failed);
                break;
        }
    }
}
