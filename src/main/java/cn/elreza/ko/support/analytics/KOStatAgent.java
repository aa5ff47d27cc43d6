package cn.elreza.ko.support.analytics;

import android.content.Context;

import cn.elreza.ko.net.KORequestWorker;
import cn.elreza.ko.net.KOResponseCallback;
import cn.elreza.ko.net.Response;
import cn.elreza.ko.support.analytics.event.ReportEvent;

/**
 * Sends events to the KO stat server.
 */
public class KOStatAgent {

    /** Sends the event's own request through a KORequestWorker; pCallback gets the result. */
    public static void onEvent(Context pContext, ReportEvent pEvent, KOResponseCallback<Response<Void>> pCallback) {
        new KORequestWorker<Void>().doRequest(pContext, pEvent.getRequest(), Void.class, pCallback);
    }
}
