/*
 * Lets fragments issue requests through their host activity, so those requests share that
 * activity's limit, tracking and cancellation on pause.
 */
package cn.elreza.ko;

import android.support.v4.app.Fragment;

import cn.elreza.ko.log.Logger;
import cn.elreza.ko.net.KORequest;
import cn.elreza.ko.net.SimpleRequestCallback;

public class KOFragment extends Fragment {

    private final static Logger LOG = Logger.getLogger(KOFragment.class);

    /**
     * When the fragment is detached or hosted by another activity type, getActivity() is not a
     * KOActivity and the request is dropped without any callback.
     */
    public <T> void doRequest(KORequest req, Class<T> respClzz, SimpleRequestCallback<T> callback, int cachePolicy) {

        if (getActivity() instanceof KOActivity) {

            KOActivity act = (KOActivity) getActivity();
            act.doRequest(req, respClzz, callback, cachePolicy);

        }

    }

    public <T> void doRequest(KORequest req, Class<T> respClzz, SimpleRequestCallback<T> callback) {
        if (getActivity() instanceof KOActivity) {

            KOActivity act = (KOActivity) getActivity();
            act.doRequest(req, respClzz, callback);

        }

    }

}
