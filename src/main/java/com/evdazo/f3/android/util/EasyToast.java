/*
 * Shows short toasts. showShort(int) depends on the context stored by init, which UI.onCreate
 * sets, so it needs init to have run first; showShort(Context, String) does not.
 */
package com.evdazo.f3.android.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 简易Toast工具，showShort(int) 使用 init 传入的应用 Context
 */
public class EasyToast {
    private static Context sAppContext;

    public static void init(Context appContext) {
        sAppContext = appContext;
    }

    public static void showShort(int resId) {
        Toast.makeText(sAppContext, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
