package cn.elreza.ko.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /** Shows the string resource pResId in a short toast. */
    public static void showToast(Context pContext, int pResId) {
        Toast.makeText(pContext, pResId, Toast.LENGTH_SHORT).show();
    }
}
