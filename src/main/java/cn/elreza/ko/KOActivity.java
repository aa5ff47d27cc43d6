/*
 * Base activity that runs network requests through KORequestWorker and ties them to its own
 * lifecycle. doRequest wraps the caller's callback so each worker joins mRequestWorkerList when
 * its request starts and leaves it when the response ends, while onPause cancels every listed
 * worker and empties the list. At most five workers are tracked at once, and errors also reach
 * SimpleRequestCallback's shared handlers with this activity as context.
 */
package cn.elreza.ko;

import android.support.v4.app.FragmentActivity;

import cn.elreza.ko.log.Logger;
import cn.elreza.ko.net.KORequest;
import cn.elreza.ko.net.KORequestWorker;
import cn.elreza.ko.net.NetRequestCacheManager;
import cn.elreza.ko.net.Response;
import cn.elreza.ko.net.SimpleRequestCallback;

import java.util.ArrayList;
import java.util.List;

public class KOActivity extends FragmentActivity {

    private final static Logger LOG = Logger.getLogger(KOActivity.class);

    /**
     * Created lazily by the first doRequest; holds workers whose requests have started but not yet
     * ended.
     */
    private List<KORequestWorker<?>> mRequestWorkerList;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A cancelled worker never reaches afterResponseEnd(), so the list is cleared here.
        if (mRequestWorkerList != null) {
            for (KORequestWorker<?> worker : mRequestWorkerList) {
                worker.cancelRequest(this);
            }
            mRequestWorkerList.clear();
            return;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses CACHE_POLICY_NONE.
     */
    public <T> void doRequest(KORequest req, Class<T> respClzz, SimpleRequestCallback<T> callback) {
        doRequest(req, respClzz, callback, NetRequestCacheManager.CACHE_POLICY_NONE);
    }

    /**
     * The list is created on the first call, so that call is never refused; later calls are
     * dropped with a warning while five workers are listed, and the given callback then receives
     * nothing.
     */
    public <T> void doRequest(KORequest req, Class<T> respClzz, SimpleRequestCallback<T> callback, int cachePolicy) {
        if (mRequestWorkerList == null) {
            mRequestWorkerList = new ArrayList<KORequestWorker<?>>();
        } else if (mRequestWorkerList != null && mRequestWorkerList.size() >= 5) {
            LOG.w("Too many requests are running in a time. Ignore this one.");
            return;
        }

        final KORequestWorker<T> _worker = new KORequestWorker<T>(cachePolicy);

        SimpleRequestCallback<T> _callback = new SimpleRequestCallback<T>(callback) {
            @Override
            public void beforeRequestStart() {
                super.beforeRequestStart();

                if (mRequestWorkerList != null) {
                    // Added here rather than at creation, so a request counts toward the limit
                    // only once its worker reports the start.
                    mRequestWorkerList.add(_worker);
                }

            }

            @Override
            public void onResponseSucceed(Response<T> result) {
                if (callback != null) {
                    callback.onResponseSucceed(result);
                }
            }

            @Override
            public void onRequestError(int pErrorCode, String pErrMsg) {
                if (callback != null) {
                    callback.onRequestError(pErrorCode, pErrMsg);
                }

                // Runs after the caller's own handler, so the shared error handling happens
                // whatever the caller did.
                SimpleRequestCallback.handleRequestError(KOActivity.this, pErrorCode, pErrMsg);
            }

            @Override
            public void onResponseFailure(Response<T> pResult) {

                if (callback != null) {
                    callback.onResponseFailure(pResult);
                }

                SimpleRequestCallback.handleResponseError(KOActivity.this, pResult);
            }

            @Override
            public void afterResponseEnd() {
                super.afterResponseEnd();

                if (mRequestWorkerList != null) {
                    // Frees the slot for the next request.
                    mRequestWorkerList.remove(_worker);
                }

            }
        };

        _worker.doRequest(this, req, respClzz, _callback);
    }

}
