/*
 * Builds one image tile. A main image is sized per load, two overlay images and an icon are pinned
 * to it, a caption label sits at its bottom and a badge sits below it. load installs the main
 * AnimatedImageDrawable. nextLoadId clears the decoration and returns a new id, and
 * applyImageInfoForRequest applies ImageInfo only when its id is still the latest, so results for
 * an earlier request are dropped. Clicks depend on getStatus: a ready tile opens ImageDetail or
 * tracks an ad click, and a failed tile rebuilds its drawables to retry.
 */
package com.valnezo.sdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnezo.app.data.image.ImageCaption;
import com.valnezo.app.data.image.ImageInfo;
import com.valnezo.sdk.activity.ImageDetail;
import com.valnezo.sdk.compat.DrawableBinder;
import com.valnezo.sdk.tracking.TrackingHelper;
import com.valnezo.sdk.ui.AnimatedImageDrawable;
import com.valnezo.sdk.ui.DisplayUtils;
import com.valnezo.sdk.ui.ViewIds;
import com.valnezo.sdk.visible.DTOutcomeListener;
import com.valnezo.sdk.visible.config.DTDefaultImageViewConfigProvider;
import com.valnezo.sdk.visible.config.DTImageViewConfigProvider;
import com.valnezo.sdk.visible.widget.IDTImageDrawableUser;
import com.valnezo.sdk.visible.widget.IDTImageView;

import java.util.concurrent.atomic.AtomicInteger;

/** 一格头图 */
public class DTImageView extends RelativeLayout implements IDTImageDrawableUser, IDTImageView {

    /**
     * The ids are generated once per class and shared by every instance; they only need to be
     * distinct inside this RelativeLayout, so the layout rules can point at the main image.
     */
    private static final int mainImageId = ViewIds.generateId();
    private static final int iconId = ViewIds.generateId();
    private static final int badgeId = ViewIds.generateId();

    /**
     * Starting at MIN_VALUE means the first nextLoadId returns MIN_VALUE + 1; incrementAndGet
     * wraps around after MAX_VALUE.
     */
    private AtomicInteger loadIdCounter = new AtomicInteger(Integer.MIN_VALUE);
    /**
     * Pixel sizes used for the first layout params, until load supplies real ones.
     */
    private int imageWidth = 240;
    private int imageHeight = 240;

    public DTImageView(Context context) {
        this(context, null);
    }

    public DTImageView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        imageView = new DTAspectRatioView(context);
        imageView.setId(mainImageId);
        LayoutParams params = new LayoutParams(imageWidth, imageHeight);
        imageView.setLayoutParams(params);
        addView(imageView);

        overlayImageFirst = new DTAspectRatioView(context);
        // The overlays start at the main image's size, but their four ALIGN rules stretch them to
        // the main image's bounds whatever size it later gets.
        params = new LayoutParams(imageWidth, imageHeight);
        params.addRule(ALIGN_LEFT, mainImageId);
        params.addRule(ALIGN_TOP, mainImageId);
        params.addRule(ALIGN_RIGHT, mainImageId);
        params.addRule(ALIGN_BOTTOM, mainImageId);
        overlayImageFirst.setLayoutParams(params);
        addView(overlayImageFirst);

        overlayImageSecond = new DTAspectRatioView(context);
        params = new LayoutParams(imageWidth, imageHeight);
        params.addRule(ALIGN_LEFT, mainImageId);
        params.addRule(ALIGN_TOP, mainImageId);
        params.addRule(ALIGN_RIGHT, mainImageId);
        params.addRule(ALIGN_BOTTOM, mainImageId);
        overlayImageSecond.setLayoutParams(params);
        addView(overlayImageSecond);

        // icon居主体图右上角
        iconView = new View(context);
        iconView.setId(iconId);
        // The icon is a fixed 25dp square.
        int iconSize = DisplayUtils.dpToPx(context, 25);
        params = new LayoutParams(iconSize, iconSize);
        params.addRule(ALIGN_RIGHT, mainImageId);
        params.addRule(ALIGN_TOP, mainImageId);
        iconView.setLayoutParams(params);
        addView(iconView);

        // label居主体图底部中间
        FrameLayout labelContainer = new FrameLayout(context);
        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_BOTTOM, mainImageId);
        params.addRule(ALIGN_LEFT, mainImageId);
        params.addRule(ALIGN_RIGHT, mainImageId);
        // The same 4dp value also serves as the label's padding on all sides.
        int marginBottom = DisplayUtils.dpToPx(context, 4);
        params.bottomMargin = marginBottom;
        labelContainer.setLayoutParams(params);

        labelView = new TextView(context);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        labelParams.gravity = Gravity.CENTER_HORIZONTAL;
        labelView.setLayoutParams(labelParams);
        labelView.setPadding(marginBottom, marginBottom, marginBottom, marginBottom);
        labelView.setGravity(Gravity.CENTER);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        labelContainer.addView(labelView);

        addView(labelContainer);

        // tipView居主体图下方左侧
        badgeView = new TipView(context);
        badgeView.setId(badgeId);
        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(BELOW, mainImageId);
        params.addRule(ALIGN_PARENT_LEFT);
        int margin = DisplayUtils.dpToPx(context, 6);
        params.topMargin = margin;
        badgeView.setLayoutParams(params);
        // INVISIBLE rather than GONE keeps the badge's space below the image until applyImageInfo
        // decides whether to show it.
        badgeView.setVisibility(INVISIBLE);
        addView(badgeView);
        // Every tile starts with the shared default config, and config() can replace it later.
        badgeView.applyConfig(defaultConfigProvider);

        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // What a click does depends on the load state; a LOADING tile ignores clicks.
                IDTImageDrawableUser.Status status = getStatus();
                if (status == Status.READY) {
                    // A type-1 ad with adInfo is tracked using the trackingUrl built in
                    // applyImageInfo, and the context must be an Activity here or the cast throws.
                    // Any other ready tile opens ImageDetail.
                    if (imageInfo != null && imageInfo.type == 1
                            && imageInfo.ad != null && imageInfo.ad.adInfo != null) {
                        // 广告
                        TrackingHelper.track((Activity) getContext(), imageInfo.ad.adInfo,
                                imageInfo.ad.adGuid, "imagetail_adclick", null,
                                trackingUrl);

                    } else {
                        // 普通结果
                        Intent intent = new Intent(context, ImageDetail.class);
                        intent.putExtra("session_id", sessionId);
                        intent.putExtra("gif_id", gifId);
                        intent.putExtra("gif_url", imageUrl);
                        // Width and height are sent as 0 when there is no drawable.
                        intent.putExtra("gif_width",
                                imageDrawable == null ? 0 : imageDrawable.getIntrinsicWidth());
                        intent.putExtra("gif_height",
                                imageDrawable == null ? 0 : imageDrawable.getIntrinsicHeight());
                        context.startActivity(intent);
                    }

                } else if (status == Status.FAILED) {
                    // 失败了，点击重新加载
                    imageDrawable.setAnimating(false);
                    // The retry builds a fresh drawable with the current placeholders but no
                    // outcome listener, so the listener given to load hears nothing about the
                    // retry; the icon is rebuilt from the stored imageInfo in the same way.
                    imageDrawable = AnimatedImageDrawable.create(imageUrl, getResources(),
                            hasLoadingPlaceholder, loadingPlaceholder, hasFailedPlaceholder,
                            failedPlaceholder, null);
                    imageView.setBackgroundDrawable(imageDrawable);
                    if (iconDrawable != null) {
                        iconDrawable.setAnimating(false);
                    }
                    if (imageInfo != null && imageInfo.type == 1
                            && imageInfo.ad != null && imageInfo.ad.imageUrl != null) {
                        iconDrawable = new AnimatedImageDrawable(imageInfo.ad.imageUrl,
                                null, getResources(), false, null);
                        DrawableBinder.bind(iconView, iconDrawable);
                    } else {
                        DrawableBinder.bind(iconView, null);
                    }
                    invalidate();
                }
            }
        });
    }

    private DTAspectRatioView imageView;
    private DTAspectRatioView overlayImageFirst;
    private DTAspectRatioView overlayImageSecond;
    private View iconView;
    private TextView labelView;
    private TipView badgeView;
    private AnimatedImageDrawable imageDrawable;
    private boolean hasLoadingPlaceholder = false;
    private Drawable loadingPlaceholder;
    private boolean hasFailedPlaceholder = false;
    private Drawable failedPlaceholder;
    private AnimatedImageDrawable iconDrawable;
    private String imageUrl;
    private ImageInfo imageInfo;
    private String trackingUrl;
    private String gifId;
    private String sessionId;

    /**
     * One static provider, shared by every tile.
     */
    private static DTImageViewConfigProvider defaultConfigProvider =
            new DTDefaultImageViewConfigProvider();

    @Override
    public void config(DTImageViewConfigProvider configProvider) {
        // A null provider leaves the current badge config unchanged.
        if (configProvider != null) {
            badgeView.applyConfig(configProvider);
        }
    }

    public int nextLoadId() {
        // Clears the previous request's decoration before handing out the id. Example: if the
        // counter is 5, this returns 6, and a late applyImageInfoForRequest(5, ...) is ignored.
        applyImageInfo(null);
        return loadIdCounter.incrementAndGet();
    }

    public void load(String sessionId, String imageUrl, String gifId, int imageWidth,
                     int imageHeight, DTOutcomeListener outcomeListener) {
        this.sessionId = sessionId;

        // For the same URL that is ready, the current drawable is kept and success is reported at
        // once; one still loading is loaded again for this listener. sessionId is updated either
        // way.
        if (imageDrawable != null && TextUtils.equals(imageUrl, this.imageUrl)
                && getStatus() == IDTImageDrawableUser.Status.READY) {
            if (outcomeListener != null) {
                outcomeListener.onSuccess();
            }
            return;
        }

        if (imageDrawable != null) {
            // The old drawable's animation is stopped before it is replaced.
            imageDrawable.setAnimating(false);
        }

        this.imageUrl = imageUrl;
        this.gifId = gifId;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        imageDrawable = AnimatedImageDrawable.create(imageUrl, getResources(),
                hasLoadingPlaceholder, loadingPlaceholder, hasFailedPlaceholder, failedPlaceholder,
                outcomeListener);
        imageView.setBackgroundDrawable(imageDrawable);
        // The layout params are changed in place, so requestLayout is needed before the new pixel
        // size takes effect.
        imageView.getLayoutParams().width = imageWidth;
        imageView.getLayoutParams().height = imageHeight;
        imageView.requestLayout();
        invalidate();
    }

    public void applyImageInfoForRequest(int loadId, ImageInfo imageInfo) {
        // Only the id from the latest nextLoadId gets through; stale results are dropped silently.
        if (loadIdCounter.get() == loadId) {
            applyImageInfo(imageInfo);
        }
    }

    private void applyImageInfo(ImageInfo imageInfo) {
        if (iconDrawable != null) {
            // The previous icon's animation is stopped before the icon may be replaced.
            iconDrawable.setAnimating(false);
        }
        this.imageInfo = imageInfo;
        if (imageInfo != null) {
            // Only type 1 with an ad fills the icon, badge, caption and overlays. Other types only
            // touch trackingUrl and leave the views as they are, which after nextLoadId is the
            // cleared state.
            if (imageInfo.type == 1 && imageInfo.ad != null) {
                if (imageInfo.ad.imageUrl != null) {
                    iconDrawable = new AnimatedImageDrawable(imageInfo.ad.imageUrl, null,
                            getResources(), false, null);
                    DrawableBinder.bind(iconView, iconDrawable);
                } else {
                    DrawableBinder.bind(iconView, null);
                }
                // Expects labels and textColors to have at least two entries each.
                String primary = imageInfo.ad.labels[0];
                String secondary = imageInfo.ad.labels[1];
                // The badge shows if either label is non-empty.
                badgeView.setVisibility(TextUtils.isEmpty(primary) && TextUtils.isEmpty(secondary)
                        ? View.INVISIBLE : View.VISIBLE);
                badgeView.setPrimaryText(primary, imageInfo.ad.textColors[0]);
                badgeView.setSecondaryText(secondary, imageInfo.ad.textColors[1]);
                if (imageInfo.ad.caption != null) {
                    ImageCaption caption = imageInfo.ad.caption;
                    // The label shows when the caption has text or a background; a null background
                    // clears any earlier one through DrawableBinder.
                    if (caption.text != null || caption.backgroundColor != null) {
                        labelView.setVisibility(View.VISIBLE);
                        if (caption.text != null) {
                            labelView.setText(caption.text);
                        }
                        if (caption.backgroundColor != null) {
                            labelView.setBackgroundColor(caption.backgroundColor);
                        } else {
                            DrawableBinder.bind(labelView, null);
                        }
                        if (caption.textColor != null) {
                            labelView.setTextColor(caption.textColor);
                        }
                    } else {
                        labelView.setVisibility(View.GONE);
                    }

                    // Each non-null icon URL gets a new drawable that is not kept in a field, so
                    // onAttachedToWindow and onDetachedFromWindow do not start or stop it.
                    if (caption.icons[0] != null) {
                        overlayImageFirst.setVisibility(View.VISIBLE);
                        DrawableBinder.bind(overlayImageFirst, new AnimatedImageDrawable(
                                caption.icons[0], null, getResources(), false, null));
                    } else {
                        overlayImageFirst.setVisibility(View.GONE);
                    }

                    if (caption.icons[1] != null) {
                        overlayImageSecond.setVisibility(View.VISIBLE);
                        DrawableBinder.bind(overlayImageSecond, new AnimatedImageDrawable(
                                caption.icons[1], null, getResources(), false, null));
                    } else {
                        overlayImageSecond.setVisibility(View.GONE);
                    }
                    
                } else {
                    labelView.setVisibility(View.GONE);
                    overlayImageFirst.setVisibility(View.GONE);
                    overlayImageSecond.setVisibility(View.GONE);
                }

                // This URL is what the type-1 click branch reports; the literal tag marks it as
                // coming from type 1.
                if (imageInfo.ad.adInfo != null) {
                    trackingUrl = TrackingHelper.buildTrackingUrl(imageInfo.ad.adGuid,
                            "imagetail_1", null, null);
                }
            } else if (imageInfo.type == 3 && imageInfo.trackingUrl != null) {
                // Type 3 builds its URL from the info's own trackingUrl, with a different tag.
                trackingUrl = TrackingHelper.buildTrackingUrl(imageInfo.trackingUrl,
                        "imagetail_3", null, null);
            }

        } else {
            // Null info hides every decoration and unbinds the icon.
            badgeView.setVisibility(View.INVISIBLE);
            DrawableBinder.bind(iconView, null);
            labelView.setVisibility(View.GONE);
            overlayImageFirst.setVisibility(View.GONE);
            overlayImageSecond.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (imageDrawable != null) {
            // The main and icon drawables animate only while the tile is in a window;
            // onDetachedFromWindow stops them again.
            imageDrawable.setAnimating(true);
        }

        if (iconDrawable != null) {
            iconDrawable.setAnimating(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (imageDrawable != null) {
            imageDrawable.setAnimating(false);
        }

        if (iconDrawable != null) {
            iconDrawable.setAnimating(false);
        }
    }

    /** implements IDTImageDrawableUser */

    @Override
    public IDTImageDrawableUser.Status getStatus() {
        // getStatus是复杂对象的状态，实现中我们靠imageDrawable
        if (imageDrawable != null) {
            // Failure is checked before readiness, so a drawable reporting both counts as FAILED;
            // with no drawable the tile reports LOADING.
            if (imageDrawable.hasFailed()) {
                return Status.FAILED;
            } else if (imageDrawable.isReady()) {
                return Status.READY;
            }
        }

        return Status.LOADING;
    }

    @Override
    public void setLoadingPlaceholder(Drawable drawable) {
        // Placeholders only affect drawables created afterwards, by load or by a click retry.
        hasLoadingPlaceholder = true;
        loadingPlaceholder = drawable;
    }

    @Override
    public void unsetLoadingPlaceholder() {
        // The stored drawable is kept, but the false flag is what AnimatedImageDrawable.create
        // receives.
        hasLoadingPlaceholder = false;
    }

    @Override
    public void setFailedPlaceholder(Drawable drawable) {
        hasFailedPlaceholder = true;
        failedPlaceholder = drawable;
    }

    @Override
    public void unsetFailedPlaceholder() {
        hasFailedPlaceholder = false;
    }

}
