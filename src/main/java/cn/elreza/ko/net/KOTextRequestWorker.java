/*
 * Treats the response body as plain text. super(false) turns decryption off and
 * needUrlDecodeResponse skips URL decoding. buildResultData wraps any non-empty body as a success,
 * with the body as rawJson and as the Response's third argument.
 */
package cn.elreza.ko.net;

import android.text.TextUtils;

public class KOTextRequestWorker extends KORequestWorker<String> {

    public KOTextRequestWorker() {
        super(false);
    }

    @Override
    protected Response<String> buildResultData(String pResult) {
        Response<String> resultWrapper = null;
        if (!TextUtils.isEmpty(pResult)) {
            try {
                // 文本结果直接作为数据，状态码固定为0
                resultWrapper = new Response<String>(Response.RESULT_SUCCESS, "", pResult);
                resultWrapper.rawJson = pResult;
            } catch (Exception e) {
                LOG.e("Invalid data format, failed to convert!", e);
                e.printStackTrace();
            }
        }
        return resultWrapper;
    }

    @Override public boolean needUrlDecodeResponse() {
        return false;
    }
}
