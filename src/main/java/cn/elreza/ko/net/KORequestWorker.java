/*
 * Runs one request at a time per instance. doRequest records the callback and result type, turns
 * the params into one data field, may answer from the disk cache through NetRequestCacheManager,
 * and otherwise sends the request with a client shared by all instances. KOResponseHandler
 * receives the body and URL-decodes and decrypts it as configured; buildResultData then parses the
 * JSON envelope and Gson fills the data part. The callback gets a success, failure or error call,
 * then afterResponseEnd. mResponseCallback is the state each step reads, and clearing it, as
 * cancelRequest does, silences later callbacks.
 */
package cn.elreza.ko.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import cn.elreza.ko.log.Logger;
import cn.elreza.ko.net.type.KODouble;
import cn.elreza.ko.net.type.KOFloat;
import cn.elreza.ko.net.type.KOInteger;
import cn.elreza.ko.net.type.KOLong;
import cn.elreza.ko.util.EncryptUtils;
import cn.elreza.ko.util.NetworkUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h2>网络接口请求处理类</h2>
 */
public class KORequestWorker<RESULT> {

    /**
     * Of these codes, the shown code reports NO_NETWORK, PARSE_JSON_ERROR, PARSE_STREAM_ERROR,
     * REQ_TIME_OUT and HOST_ERROR through onRequestError.
     */
    public static final int   PARSE_STREAM_ERROR          = -7;
    public static final int   URL_NOT_FOUND               = -8;
    public static final int   REQ_TIME_OUT                = -9;
    public static final int   NO_NETWORK                  = -1;
    public static final int   CONNECTION_SERVER_ERROR     = -2;
    public static final int   PARAMETER_ERROR             = -3;
    public static final int   PARSE_JSON_ERROR            = -4;
    public static final int   RESPONSE_ERROR              = -5;
    public static final int   HOST_ERROR                  = -6;
    public static final int   UNKNOW_ERROR                = 0xFF000001;
    /**
     * onFailure compares this by exact equality with the failure message.
     */
    public static final String CAN_T_RESOLVE_HOST = "can't resolve host";
    public static final int   RESP_DATA_FORMAT_JSON       = 1;
    public static final int   RESP_DATA_FORMAT_XML        = 2;
    public static final int   RESP_DATA_FORMAT_TEXT       = 3;

    protected static final Logger LOG                       = Logger.getLogger(KORequestWorker.class);
    /**
     * These four names are static and mutable, so changing one renames the envelope field for
     * every worker; buildResultData reads them on each parse.
     */
    public static          String mRespJsonFieldNameResult = "status";
    public static          String mRespJsonFieldNameData   = "data";
    public static          String mRespJsonFieldNameMsg    = "message";
    public static          String mRespJsonFieldNameCode   = "code";
    private Class<RESULT>                          mResultClazz;
    private GsonBuilder                            mGsonBuilder;
    private boolean                                isCancelled            = false;
    private boolean                                isFinished             = true;
    /**
     * One handler per worker, reused for each request it sends.
     */
    private AsyncHttpResponseHandler               mResponseHandler       = new KOResponseHandler();
    /**
     * Cleared after afterResponseEnd or on cancel. The handler checks it before each call, so once
     * it is cleared nothing more is reported. A second doRequest before the first ends replaces
     * it, and the first response then reports here too.
     */
    private KOResponseCallback<Response<RESULT>>   mResponseCallback;
    private KORequest                              mRequest;
    /**
     * Static and shared by all workers. It is created on the first network request.
     */
    private static AsyncHttpClient mHttpClient;

    /**
     * 请求返回的数据是否进行加密，默认需要加密的
     */
    public boolean isResponseEncrypted     = true;
    /**
     * 是否需要将请求参数生成Json串发送，默认生成
     */
    public boolean buildRequestParams2Json = true;

    /**
     * Stays 0, CACHE_POLICY_NONE, under the boolean and no-argument constructors.
     */
    private int  mCachePolicy;
    private long mCacheExpiredTime;

    public KORequestWorker(int pCachePolicy) {
        mCachePolicy = pCachePolicy;
        // The default expiry of the by-time policy (1 hour, as the two-argument constructor says).
        mCacheExpiredTime = DateUtils.HOUR_IN_MILLIS;
        init();
    }

    /**
     * 当前只有缓存策略为 NetRequestCacheManager.CACHE_POLICY_BY_TIME 时，pExpiredTime才有效。在此策略下：
     * <li>未配置过期时间，默认过期时间为1个小时，配置过期时间后，以缓存文件最后一次写入的时间为基准，
     * 有效时间内没有成功更新，则过期</li>
     *
     * @param pCachePolicy 缓存策略
     * @param pExpiredTime 缓存过期时间，以毫秒为单位，需要注意的是，本参数只有在缓存策略为 NetRequestCacheManager.CACHE_POLICY_BY_TIME 时有效
     */
    public KORequestWorker(int pCachePolicy, long pExpiredTime) {
        mCachePolicy = pCachePolicy;
        mCacheExpiredTime = pExpiredTime;
        init();
    }

    public KORequestWorker(boolean pIsResponseEncrypted) {
        isResponseEncrypted = pIsResponseEncrypted;
        init();
    }

    public KORequestWorker() {
        this(true);
    }

    private void init() {
        // One builder per worker. buildResultData creates a Gson from it for each response, so the
        // KO number types in RESULT get these custom deserializers.
        mGsonBuilder = new GsonBuilder();
        mGsonBuilder.registerTypeAdapter(KOInteger.class, new JsonIntegerDeserializer());
        mGsonBuilder.registerTypeAdapter(KOLong.class, new JsonLongDeserializer());
        mGsonBuilder.registerTypeAdapter(KOFloat.class, new JsonFloatDeserializer());
        mGsonBuilder.registerTypeAdapter(KODouble.class, new JsonDoubleDeserializer());
    }

    /******************************* 1）doRequest() *****************************************/

    public void doRequest(
        final Context pCtx,
        final KORequest pReq,
        final Class<RESULT> pResponseClazz,
        final KOResponseCallback<Response<RESULT>> pCallback) {
        doRequest(pCtx, pReq, pResponseClazz, 0, pCallback);
    }

    public void doRequestDelay(
        final Context pCtx,
        final KORequest pReq,
        final Class<RESULT> pResponseClazz,
        final KOResponseCallback<Response<RESULT>> pCallback,
        final long delayMillis) {
        // On the main thread, a Handler bound to the main looper posts the call, and the request
        // starts after delayMillis. The delayed call always uses method 0, POST.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    doRequest(pCtx, pReq, pResponseClazz, 0, pCallback);
                }
            }, delayMillis);
        } else {
            // Off the main thread, a new thread sleeps and then calls doRequest on that thread. An
            // interrupt during the sleep drops the request with no callback at all.
            new Thread() {
                @Override public void run() {
                    try {
                        Thread.sleep(delayMillis);
                        doRequest(pCtx, pReq, pResponseClazz, 0, pCallback);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * @param pResponseClazz 指定结果中data数据的解析类型
     * @param pMethod 0 为 POST 请求，其他值为 GET 请求
     */
    public void doRequest(
        final Context pCtx,
        final KORequest pReq,
        final Class<RESULT> pResponseClazz,
        final int pMethod,
        final KOResponseCallback<Response<RESULT>> pCallback) {
        // 没有请求，则执行无效
        if (pReq != null) {
            // A null pReq does nothing, not even a callback.
            this.mResponseCallback = pCallback;
            this.mResultClazz = pResponseClazz;
            this.isCancelled = false;
            this.isFinished = false;
            mRequest = pReq;

            if (buildRequestParams2Json) {
                // This must run before the cache lookup, because the cache key from toPlainString
                // includes the JSON this stores.
                pReq.generateJson4Params();
            }
            LOG.d("doRequest: " + pReq);

            // #1 按时间缓存的策略下，配置缓存过期时间
            if (mCachePolicy == NetRequestCacheManager.CACHE_POLICY_BY_TIME) {
                // The expiry is a static in NetRequestCacheManager, so the last worker to reach
                // this line sets it for all workers.
                NetRequestCacheManager.configCacheExpireTime(mCacheExpiredTime);
            }

            // 如果配置了缓存策略，先尝试从本地缓存中读取结果
            Response<RESULT> resp = null;
            // resolveViaCache already calls onResponseSucceed or onResponseFailure for a hit.
            // Example: BY_TIME with a 1 h expiry and a cache written 2 h ago. The cached result is
            // delivered here, isCacheExpired is true, and the network result arrives as a second
            // call.
            if (mCachePolicy != NetRequestCacheManager.CACHE_POLICY_NONE
                && mCachePolicy != NetRequestCacheManager.CACHE_POLICY_FORCE_REFRESH) {
                resp = resolveViaCache(pReq);
            }

            // 如果没有缓存结果，也没有网络，即无法执行网络请求
            if (resp == null && !NetworkUtils.hasNetwork(pCtx)) {
                // #2 结束请求并处理反馈结果
                if (pCallback != null) {
                    // Reached only when the cache gave nothing. beforeRequestStart is never called
                    // on this path.
                    pCallback.onRequestError(NO_NETWORK, "No network and nothing found in the cached.");
                    pCallback.afterResponseEnd();
                }
                this.mResponseCallback = null;
                this.mResultClazz = null;
                isFinished = true;
            } else if (mCachePolicy == NetRequestCacheManager.CACHE_POLICY_NONE
                || mCachePolicy == NetRequestCacheManager.CACHE_POLICY_FORCE_REFRESH
                || NetRequestCacheManager.isCacheExpired(pReq, mCachePolicy)) {
                // #3 不使用缓存，或者缓存已经过期了，此时应该继续发起网络请求
                resolveViaNetwork(pCtx, pReq, pMethod);
            } else {
                // #4 缓存尚未过期，将本次请求标识为完成，并且通知回调接口
                if (pCallback != null) {
                    // A fresh cached result was already delivered in resolveViaCache, so only the
                    // end notice remains and no network call is made.
                    pCallback.afterResponseEnd();
                }
                this.mResponseCallback = null;
                this.mResultClazz = null;
                isFinished = true;
            }
        }
    }

    /******************************* 2）resolveViaNetwork() **********************************/

    private void resolveViaNetwork(
        final Context pCtx,
        final KORequest pReq,
        final int pMethod) {
        // #1 判断当前的网络状态是否良好，如果没问题，就执行进一步的网络请求，否则执行反馈接口，然后结束流程
        if (NetworkUtils.isNetworkGood(pCtx)) {
            // isNetworkGood is a separate check from hasNetwork in doRequest.
            if (mHttpClient == null) {
                mHttpClient = new AsyncHttpClient();
            }
            // pMethod 为 0 时发送 POST 请求，否则发送 GET 请求
            if (pMethod == 0) {
                // The KORequest is passed as the param set, so what is sent is whatever
                // generateJson4Params left in it, normally just data.
                mHttpClient.post(pCtx, pReq.getFullUrl(), pReq, mResponseHandler);
            } else {
                mHttpClient.get(pCtx, pReq.getFullUrl(), pReq, mResponseHandler);
            }
        } else {
            // This is also reached after a stale cached result was delivered, so a callback can
            // see a cached success followed by NO_NETWORK.
            if (this.mResponseCallback != null) {
                // 没有网络，直接通知错误 -》 失败 -》 反馈客户端 -》 结束
                this.mResponseCallback.onRequestError(NO_NETWORK, "No network connected.");
                this.mResponseCallback.afterResponseEnd();
                this.mResponseCallback = null;
            }
            isFinished = true;
        }
    }

    /******************************* 3）onSuccess() **********************************/

    private class KOResponseHandler extends AsyncHttpResponseHandler {

        /**
         * This is the only place beforeRequestStart is called, so cache-only and no-network paths
         * skip it.
         */
        @Override public void onStart() {
            if (mResponseCallback != null) {
                mResponseCallback.beforeRequestStart();
            }
        }

        @Override public void onSuccess(String pContent) {
            // Set before parsing, so isRequestRunning is already false while the callbacks run.
            isFinished = true;
            try {
                // #1  先对结果进行解码处理
                String decodedContent = pContent;
                if (needUrlDecodeResponse()) {
                    // URLDecoder turns + into a space and throws IllegalArgumentException on a
                    // malformed % escape. That exception lands in the catch below as
                    // PARSE_STREAM_ERROR.
                    decodedContent = URLDecoder.decode(pContent, "UTF-8");
                }

                // #2 执行解密，得到返回的原始数据，此时是json格式，如果解密失败
                // 那么直接结束请求
                String decryptedContent = decodedContent;
                if (isResponseEncrypted) {
                    // A decrypt exception also ends in the catch below, reported as
                    // PARSE_STREAM_ERROR.
                    decryptedContent = EncryptUtils.decrypt(decodedContent);
                }

                // #3 解析返回的json结构
                Response<RESULT> r = buildResultData(decryptedContent);

                // #4 将解析结果反馈给回调接口
                if (mResponseCallback != null) {
                    if (r != null) {
                        // #4.1 状态码为0表示请求成功
                        if (r.status == Response.RESULT_SUCCESS) {
                            mResponseCallback.onResponseSucceed(r);
                            //如果缓存策略不为CACHE_POLICY_NONE则进行本地缓存
                            if (mCachePolicy != NetRequestCacheManager.CACHE_POLICY_NONE) {
                                try {
                                    // Stores the URL-decoded but still encrypted text under
                                    // mRequest's key, so resolveViaCache decrypts what it reads
                                    // but does not URL-decode it. This also runs under
                                    // FORCE_REFRESH. It runs after onResponseSucceed, so an
                                    // exception thrown by the callback skips the save.
                                    NetRequestCacheManager.save(mRequest, decodedContent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LOG.e("Failed to save cache: " + e.getMessage());
                                }
                            }
                        } else {
                            mResponseCallback.onResponseFailure(r);
                        }
                    } else {
                        // buildResultData returns null only for empty text or text that new
                        // JSONObject rejects.
                        mResponseCallback.onRequestError(PARSE_JSON_ERROR, "Invalid json format, failed to convert!");

                    }
                    // 结束请求，通知反馈接口
                    mResponseCallback.afterResponseEnd();
                    mResponseCallback = null;
                }
            } catch (Exception e) {
                // Any exception from the steps above, callback code included, is reported as
                // PARSE_STREAM_ERROR.
                LOG.e("KOResponseHandler.onSuccess.error ", e);
                // 结束请求，通知反馈接口
                if (mResponseCallback != null) {
                    mResponseCallback.onRequestError(PARSE_STREAM_ERROR, "Failed to decode the response!");
                    mResponseCallback.afterResponseEnd();
                    mResponseCallback = null;
                }
            }
        }

        @Override public void onFailure(Throwable pError, String pErrMsg) {
            isFinished = true;
            // #1 尝试从错误中得到请求失败的原因
            int errorNo = 0;
            LOG.e(pErrMsg, pError);
            // doRequest sets mRequest before any request is sent.
            LOG.e(mRequest.toString());
            if (pError instanceof SocketTimeoutException) {
                errorNo = REQ_TIME_OUT;
            } else if (pError instanceof UnknownHostException || CAN_T_RESOLVE_HOST.equals(pErrMsg)) {
                errorNo = HOST_ERROR;
            }
            // #2 反馈接口，并结束请求
            if (mResponseCallback != null) {
                mResponseCallback.onRequestError(errorNo, pErrMsg);
                mResponseCallback.afterResponseEnd();
                mResponseCallback = null;
            }
        }
    }

    /**
     * Example: {"status":0,"message":"ok","data":{"id":5}} gives status 0, message ok and dataJson
     * {"id":5}, which Gson turns into a RESULT. Text that new JSONObject rejects returns null.
     */
    protected Response<RESULT> buildResultData(String pResult) {
        Response<RESULT> resultWrapper = null;
        if (!TextUtils.isEmpty(pResult)) {
            try {
                JSONObject jsonObj = new JSONObject(pResult);
                // optString returns a nested object as its JSON text for Gson below, and returns
                // an empty string when the field is absent.
                String dataJson = jsonObj.optString(mRespJsonFieldNameData);
                // A missing status reads as 0.
                int statusCode = jsonObj.optInt(mRespJsonFieldNameResult);
                String message = jsonObj.optString(mRespJsonFieldNameMsg);
                // 首先解析状态码
                resultWrapper = new Response<RESULT>(statusCode, message, dataJson);
                resultWrapper.rawJson = pResult;
                resultWrapper.code = jsonObj.optInt(mRespJsonFieldNameCode);

                LOG.d("Response Raw json: (" + mRequest.mRelativeUrl + ")\r\n" + pResult);

                // 然后解析数据部分，如果存在
                if (!TextUtils.isEmpty(dataJson)) {
                    if (mGsonBuilder != null) {
                        Gson gson = mGsonBuilder.create();
                        // If Gson throws, the generic catch below keeps the wrapper already built,
                        // so the caller gets status and message with no data.
                        RESULT resultInfo = gson.fromJson(dataJson, mResultClazz);
                        resultWrapper.data = resultInfo;
                    }
                }
            } catch (JSONException e) {
                LOG.d("Response Raw json: " + pResult);
                LOG.e("Invalid json format, failed to convert!", e);
                e.printStackTrace();
            } catch (Exception e) {
                LOG.e("Invalid json format, failed to convert!", e);
                e.printStackTrace();
            }
        }
        return resultWrapper;
    }

    /**
     * Dropping the callback makes any later handler call silent. cancelRequests on the shared
     * client cancels every request it started for that Context, whichever worker started it.
     */
    public void cancelRequest(Context pCtx) {
        this.isCancelled = true;
        this.mResponseCallback = null;

        if (mHttpClient != null) {
            // 取消请求
            mHttpClient.cancelRequests(pCtx, true);
        }
    }

    public boolean isRequestRunning() {
        // isFinished starts true, so a worker reports running only between doRequest and the end
        // of its response.
        return !isCancelled && !isFinished;
    }

    /**
     * 返回的内容是否需要URL解码
     */
    public boolean needUrlDecodeResponse() {
        // KOTextRequestWorker overrides this to return false.
        return true;
    }

    private Response<RESULT> resolveViaCache(KORequest pReq) {
        Response<RESULT> resp = null;
        if (pReq != null) {
            String content = NetRequestCacheManager.getCache(pReq);

            String decryptedContent = null;
            if (isResponseEncrypted) {
                try {
                    // If decryption throws, decryptedContent stays null and the request is handled
                    // as having no cache.
                    decryptedContent = EncryptUtils.decrypt(content);
                } catch (Exception e) {
                    e.printStackTrace();
                    LOG.e("Failed to decrypt from cache for " + pReq.getFullUrl(), e);
                }
            } else {
                decryptedContent = content;
            }

            if (!TextUtils.isEmpty(decryptedContent)) {
                resp = buildResultData(decryptedContent);
                // The callbacks fire here, before doRequest decides whether a network call
                // follows.
                if (mResponseCallback != null) {
                    if (resp != null) {
                        resp.fromLocalCache = true;
                        if (resp.status == Response.RESULT_SUCCESS) {
                            mResponseCallback.onResponseSucceed(resp);
                        } else {
                            mResponseCallback.onResponseFailure(resp);
                        }
                    } else {
                        mResponseCallback.onRequestError(PARSE_JSON_ERROR, "Invalid json format, failed to convert!");
                    }
                }
            }
        }
        return resp;
    }
}
