/*
 * A vertical white page that stacks a SearchHeader on top and a full-size preview area below it.
 * The preview is a frame holding a padded RelativeLayout, which holds an image holder that centers
 * one DTThumbImageView. The header and the thumbnail are public final fields, so callers fill them
 * after building the page.
 */
package com.valnezo.sdk.widget.internal;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valnezo.sdk.SdkCore;
import com.valnezo.sdk.ui.DisplayUtils;
import com.valnezo.sdk.widget.DTThumbImageView;

public class ResultPage extends LinearLayout  {
    /**
     * Built with the image-detail config provider from SdkCore, not the gif keyboard one.
     */
    public final SearchHeader header;
    public final DTThumbImageView thumbView;

    public ResultPage(Activity activity, String keyword, String copyright) {
        super(activity);

        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);

        // 初始化标题布局
        header = new SearchHeader(activity, SdkCore.getImageDetailConfigProvider());
        addView(header);

        // 预览布局
        FrameLayout previewRoot = new FrameLayout(activity);
        // MATCH_PARENT height inside a vertical LinearLayout lets the preview take the space left
        // below the header.
        previewRoot.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 带左右内边距的预览容器
        RelativeLayout wrapperView = new RelativeLayout(activity);
        wrapperView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        int padding = DisplayUtils.dpToPx(activity, 14);
        // 14dp side padding only; the top and bottom edges touch the header and the bottom of the
        // page.
        wrapperView.setPadding(padding, 0, padding, 0);
        // 图片容器
        RelativeLayout imageHolder = new RelativeLayout(activity);
        imageHolder.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // 图片
        thumbView = new DTThumbImageView(activity);
        RelativeLayout.LayoutParams thumbLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The thumbnail wraps its content and is centered both ways in the holder that fills the
        // padded area.
        thumbLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        thumbView.setLayoutParams(thumbLp);
        imageHolder.addView(thumbView);

        wrapperView.addView(imageHolder);
        previewRoot.addView(wrapperView);
        addView(previewRoot);
    }
}
