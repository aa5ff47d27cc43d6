/*
 * Holds one server reply: the constructor sets status, message and data JSON, while code, parsed
 * data, raw JSON and the cache flag are left for other code to fill in. Every field is transient,
 * so Java serialization skips them.
 */
package cn.elreza.ko.net;

public class Response<T> {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_REGION_COUNTRY_UNAVAILABLE = 110;

    /**
     * handleResponseError compares this field, not status, against the RESULT_ constants; the
     * constructor leaves it at 0, which equals RESULT_SUCCESS.
     */
    public transient int code;
    public transient int status;
    public transient String message;

    public transient String dataJson;

    public transient T data;

    public transient boolean fromLocalCache;

    public transient String rawJson;

    public Response(int pStatusCode, String pMsg, String pDataJson) {
        this.status = pStatusCode;
        this.message = pMsg;
        this.dataJson = pDataJson;
    }
}
