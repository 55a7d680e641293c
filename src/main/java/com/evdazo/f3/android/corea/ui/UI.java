/*
 * Base screen: each onCreate hands the application context to EasyToast, so showShort(int) works
 * from any screen. onClick does nothing unless a subclass overrides it.
 */
package com.evdazo.f3.android.corea.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.evdazo.f3.android.util.EasyToast;

/**
 * 所有界面的基类
 */
public class UI extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EasyToast.init(getApplicationContext());
    }

    @Override
    public void onClick(View v) {
    }
}
