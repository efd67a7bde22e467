package com.valnezo.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valnezo.sdk.SdkCore;
import com.valnezo.sdk.widget.internal.ResultPage;

/**
 * Shows one GIF result full size. Started by DTImageView with the extras gif_url, gif_width and
 * gif_height (also session_id and gif_id).
 */
public class ImageDetail extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SdkCore.isLightStatusBarEnabled()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        Intent intent = getIntent();
        String url = intent.getStringExtra("gif_url");
        int width = intent.getIntExtra("gif_width", 0);
        int height = intent.getIntExtra("gif_height", 0);

        // The header's back control finishes this activity.
        ResultPage page = new ResultPage(this, null, null);
        setContentView(page);
        page.thumbView.load(url, width, height, 0, true, null);
    }
}
