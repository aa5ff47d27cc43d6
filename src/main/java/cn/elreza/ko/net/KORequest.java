/*
 * Builds an HTTP request for the loopj client. The object is itself the parameter set handed to
 * post or get, and it also carries the parts of the URL. Constructors store the host, prefix and
 * path, then add the app's version, product id and channel as params. generateJson4Params folds
 * every param into one JSON string under data, encrypting it unless told not to, and keeps the
 * plain JSON so toPlainString can serve as the cache key. getFullUrl joins the URL on first use
 * and caches it.
 */
package cn.elreza.ko.net;

import android.text.TextUtils;

import cn.elreza.ko.KOApplication;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.AppUtils;
import cn.elreza.ko.util.EncryptUtils;

import com.loopj.android.http.RequestParams;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KORequest extends RequestParams {

    private static final Logger   LOG                                               = Logger.getLogger(KORequest.class);
    public static final  String   SCHEME                                            = "http://";
    public static final  String   HOST_DEFAULT                                      = "www.gamehub.example";
    public static final  int      PORT_DEFAULT                                      = 80;

    /**
     * Read only by getFullUrl, and only before its first call; after that the cached mFullUrl is
     * returned and later changes here have no effect.
     */
    public               String   host                                              = HOST_DEFAULT;
    public               int      port                                              = PORT_DEFAULT;
    public               String   prefix                                            = "";
    /**
     * Checked in generateJson4Params: when false, the JSON goes into data as plain text.
     */
    public               boolean  isParamRequireEncrypt                             = true;
    protected            String   mRelativeUrl;
    /**
     * Holds getFullUrl's result. Once set, by that method or by the absolute-URL constructor,
     * host, prefix and path are no longer read.
     */
    protected            String   mFullUrl;
    /**
     * Unencrypted JSON of the params, set by the first generateJson4Params. It is null until then,
     * and a non-null value marks the params as already wrapped.
     */
    private              String   mRawParams;

    public KORequest(String pHost, int pPort) {
        host = pHost;
        port = pPort;
        initBuiltInParams();
    }

    public KORequest(String pHost, int pPort, String pPrefix) {
        host = pHost;
        port = pPort;
        prefix = pPrefix;
        initBuiltInParams();
    }

    public KORequest(String pHost, int pPort, String pPrefix, String pRelativeUrl) {
        host = pHost;
        port = pPort;
        prefix = pPrefix;
        mRelativeUrl = pRelativeUrl;
        initBuiltInParams();
    }

    public KORequest(String pHost, String pPrefix, String pRelativeUrl) {
        host = pHost;
        prefix = pPrefix;
        mRelativeUrl = pRelativeUrl;
        initBuiltInParams();
    }

    /**
     * With pUrlIsRelative false, the string becomes mFullUrl and getFullUrl returns it untouched,
     * skipping both the joining and the scheme check.
     */
    public KORequest(String pUrl, boolean pUrlIsRelative) {
        if (pUrlIsRelative) {
            mRelativeUrl = pUrl;
        } else {
            mFullUrl = pUrl;
        }
        initBuiltInParams();
    }

    public KORequest(String pRelativeUrl) {
        this(pRelativeUrl, true);
    }

    @Override public String toString() {
        // Calling getFullUrl sets mFullUrl as a side effect, so logging a request also freezes its
        // URL.
        String reqUrl = "ReqUrl: " + getFullUrl();
        String params = "" + super.toString();
        return reqUrl + "\r\n" + params;
    }

    public void initBuiltInParams() {
        KOApplication application = KOApplication.getInstance();
        // Without an application instance, no built-in params are added.
        if (application != null) {
            // The version code becomes part of the JSON and so of the cache key, so after an app
            // update earlier cache files are not found.
            put("version", String.valueOf(AppUtils.getVersionCode(application)));
            put("pid", String.valueOf(application.getProductID()));
            String channel = AppUtils.getUmengChannel(application);
            put("channel", channel);
        }
    }

    public String toPlainString() {
        // Used as the cache key text. If generateJson4Params has not run, mRawParams is null and
        // the string ends in data=null, so the params then play no part in the key.
        return "" + getFullUrl() + "?data=" + mRawParams;
    }

    public String getFullUrl() {
        if (TextUtils.isEmpty(mFullUrl)) {
            String prefixPath = prefix;
            if (!TextUtils.isEmpty(prefixPath) && !prefix.startsWith("/")) {
                prefixPath = "/" + prefix;
            }
            if (mRelativeUrl != null) {
                if (mRelativeUrl.startsWith("/")) {
                    mFullUrl = host + prefixPath + mRelativeUrl;
                } else {
                    mFullUrl = host + prefixPath + "/" + mRelativeUrl;
                }
            } else {
                mFullUrl = host + prefixPath;
            }

            // The URL is lower-cased only for the scheme test; the stored URL keeps its case.
            String lowerUrl = mFullUrl.toLowerCase(Locale.getDefault());
            if (!lowerUrl.startsWith(SCHEME) && !lowerUrl.startsWith("https://")) {
                mFullUrl = SCHEME + mFullUrl;
            }
        }
        return mFullUrl;
    }

    public String generateJson4Params() {
        // Sent before: the params are already in data=, so they are not wrapped again.
        if (mRawParams != null) {
            return urlParams.get("data");
        }
        String paramsDataContent = "";
        JSONObject jsonObj = new JSONObject();

        try {
            // Every param becomes a string value in the JSON, including the built-in version, pid
            // and channel.
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                jsonObj.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LOG.e("Failed to put params to JSONObject.", e);
        }
        String json = jsonObj.toString();

        // 保存未加密的参数，供 toPlainString() 使用
        mRawParams = json;

        if (!TextUtils.isEmpty(json)) {
            if (isParamRequireEncrypt) {
                try {
                    // If encrypt throws, paramsDataContent stays empty. The params below are then
                    // left as they were, and an empty string is returned.
                    paramsDataContent = EncryptUtils.encrypt(json);
                } catch (Exception e) {
                    e.printStackTrace();
                    LOG.e("Failed to encrypt params in Json.", e);
                }
            } else {
                paramsDataContent = json;
            }
        }

        if (!TextUtils.isEmpty(paramsDataContent)) {
            // 清除之前设置的参数，目前只允许一个参数：data=xx
            urlParams.clear();
            // After this, the request sends a single data field, whose value the early return
            // above hands back on later calls.
            urlParams.put("data", paramsDataContent);
        }
        return paramsDataContent;
    }

    /**
     * 在php服务器请求中传入的参数名基本都是 act 的情况下，统一获取带 act 的URL路径
     *
     * @param pHost 请求的host，这里也可以直接是完整的请求路径，此时 pPrefix、pRelativeURL、pAction 可以为 null
     * @param pPrefix 路径前缀，例如：/pay_server，开头允许带有/，或者不带，程序会自动进行拼接
     * @param pRelativeURL 请求路径，例如：/pay，开头允许带有 /，或者不带，程序会自动进行拼接
     * @param pAction 请求参数名为act的参数内容，例如： <p> 1、获取订单列表 get_order_list <p> 2、保存订单结果 save_order_result
     * @return 发送请求的URL
     */
    public static final String getPHPActionRequestURL(
        String pHost,
        String pPrefix,
        String pRelativeURL,
        String pAction) {
        StringBuffer url = new StringBuffer();
        if (pHost == null) {
            pHost = "";
        }
        if (!pHost.startsWith("http://") && !pHost.startsWith("https://")) {
            url.append("http://");
        }
        url.append(pHost);
        if (!TextUtils.isEmpty(pPrefix)) {
            if (!pPrefix.startsWith("/")) {
                url.append("/");
            }
            url.append(pPrefix);
        }
        if (!TextUtils.isEmpty(pRelativeURL)) {
            if (!pRelativeURL.startsWith("/")) {
                url.append("/");
            }
            url.append(pRelativeURL);
        }
        if (!TextUtils.isEmpty(pAction)) {
            url.append("?act=").append(pAction);
        }
        return url.toString();
    }
}
