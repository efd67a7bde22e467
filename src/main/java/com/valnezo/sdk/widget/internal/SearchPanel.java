/*
 * A vertical search screen. From top to bottom it holds a search bar, a flow of hot keywords
 * limited to two lines, a result ListView, and loading, error and empty views created the first
 * time they are needed. Those extra views are appended after the list, so the child order depends
 * on which state appears first. The show methods switch visibility between these states and hide
 * the soft keyboard. User actions go to the SearchCallback listener as back, search, result click
 * and load-more calls. A keyword tap also fills the edit text and logs a count event.
 */
package com.valnezo.sdk.widget.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnezo.app.api.model.ad.AdItem;
import com.valnezo.app.api.model.ad.AdSlotConfig;
import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.ad.source.OverlayItem;
import com.valnezo.sdk.SdkCore;
import com.valnezo.sdk.callback.SearchCallback;
import com.valnezo.sdk.data.promotion.PromotionItem;
import com.valnezo.sdk.model.image.ImageModel;
import com.valnezo.sdk.ui.content.ContentHost;
import com.valnezo.sdk.ui.DisplayUtils;
import com.valnezo.sdk.visible.config.DTGifKeyboardConfigProvider;
import com.valnezo.sdk.visible.widget.IDTImageDrawableUser;
import com.valnezo.sdk.widget.DTThumbImageView;
import com.valnezo.sdk.widget.internal.promotion.PromotionAdapter;
import com.valnezo.sdk.widget.internal.search.SearchBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchPanel extends LinearLayout {

    // 搜索框布局。含有搜索框、搜索按钮、热门搜索词等布局。
    private final SearchBar searchBar;
    // 热门搜索词流式布局
    private FlowLayout historyFlow;
    // 搜索后加载中布局
    private RelativeLayout loadingView;
    // 搜索后加载错误布局
    private RelativeLayout errorView;
    // 搜索后无结果布局
    private RelativeLayout emptyView;
    // 搜索结果布局
    private ListView resultList;

    /**
     * May be null; every use checks for null first, so with no listener set, searches, keyword
     * searches and result clicks do nothing.
     */
    public SearchCallback listener;

    /**
     * Built from the promotions given to the constructor; showLoading resets it and showResults
     * refreshes it.
     */
    private final PromotionAdapter resultAdapter;
    private final ContentHost contentHost;

    /**
     * 8dp. Used as the hot-keyword flow's vertical margins, in getPanelHeight and as an argument
     * when a thumbnail is reloaded.
     */
    private final int innerMargin;

    public SearchPanel(ContentHost contentHost, ArrayList<PromotionItem> promotions) {
        super(contentHost.getContext());
        this.contentHost = contentHost;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);
        int hSpace = DisplayUtils.dpToPx(getContext(), 4);
        int vSpace = DisplayUtils.dpToPx(getContext(), 6);
        innerMargin = DisplayUtils.dpToPx(getContext(), 8);
        int outerMargin = DisplayUtils.dpToPx(getContext(), 10);
        int searchBarHeight = DisplayUtils.dpToPx(getContext(), 40);

        // 搜索框高度为40dp
        LayoutParams searchBarLp = new LayoutParams(LayoutParams.MATCH_PARENT, searchBarHeight);
        searchBar = new SearchBar(getContext());
        // Added first, so the bar always sits at the top of this vertical layout.
        addView(searchBar, searchBarLp);

        // 返回按鈕
        searchBar.backButton.setOnClickListener((v) -> {
            // The keyboard is hidden only when a listener exists; without one, the back button has
            // no effect.
            if (null != listener) {
                // 隐藏键盘
                hideKeyboard();
                // 关闭搜索页面
                listener.onBack();
            }
        });

        // 打开搜索
        searchBar.searchButton.setOnClickListener((v) -> {
            // Returns the bar to its default state and hides the list, loading and error views
            // before the keyboard is raised; the empty view is left as it is.
            hideHistoryPanels();
            // 显示键盘
            showKeyboard();
        });

        // 键盘"搜索"按钮
        searchBar.editText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // Only the IME search action triggers a search, and only for non-empty text;
            // whitespace such as "  " still has length 2 and is sent. Returning true consumes
            // every editor action, including ones that are not searches.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String keyword = searchBar.editText.getText().toString();
                if (keyword.length() > 0 && listener != null) {
                    listener.onSearch(keyword);
                }
            }
            return true;
        });

        // 添加热门搜索词布局
        historyFlow = new FlowLayout(getContext());
        // With two lines at most, FlowLayout stops counting height after the second line and gives
        // later keywords an empty frame, so they do not show.
        historyFlow.setMaxLines(2);
        historyFlow.setHorizontalSpacing(hSpace);
        historyFlow.setVerticalSpacing(vSpace);
        LayoutParams historyFlowLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        historyFlowLp.leftMargin = outerMargin;
        historyFlowLp.rightMargin = outerMargin;
        historyFlowLp.topMargin = innerMargin;
        historyFlowLp.bottomMargin = innerMargin;

        // INVISIBLE, not GONE, so the flow is still measured and keeps its space. hideHistory uses
        // GONE, which also drops the space.
        historyFlow.setVisibility(INVISIBLE);
        addView(historyFlow, historyFlowLp);

        // Created before initResultList, which installs the click listener on it and sets it on
        // the list.
        resultAdapter = new PromotionAdapter(getContext(), promotions);
        initResultList();

        // A clickable panel consumes touches on its empty areas, so they do not reach views
        // underneath.
        setClickable(true);
    }

    public void setListener(SearchCallback listener) {
        this.listener = listener;
    }

    public int getPanelHeight() {
        // 40dp matches the search bar height set in the constructor. The flow's measured height is
        // ready because onMeasure measures it first. Example: a 120px bar, a 90px flow and a 24px
        // margin give 120 + 90 + 48 = 258.
        return DisplayUtils.dpToPx(getContext(), 40) + historyFlow.getMeasuredHeight() + 2 * innerMargin;
    }

    public void showHistory() {
        historyFlow.setVisibility(VISIBLE);
    }

    public void hideHistory() {
        historyFlow.setVisibility(GONE);
    }

    public void showLoading() {
        // The loading view is created on first use; the other views may still be null and are
        // checked.
        ensureLoadingView();
        resultList.setVisibility(GONE);
        if (errorView != null) errorView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
        if (emptyView != null) emptyView.setVisibility(GONE);

        // Clears old results and scrolls to the top, so the next result set starts at the first
        // row.
        resultAdapter.reset();
        resultList.smoothScrollToPosition(0);

        hideKeyboard();
    }

    public void showEmpty() {
        ensureEmptyView();
        // Shows the history keywords again, so the user can pick another search next to the empty
        // message.
        historyFlow.setVisibility(VISIBLE);
        if (loadingView != null) loadingView.setVisibility(GONE);
        resultList.setVisibility(GONE);
        if (errorView != null) errorView.setVisibility(GONE);
        emptyView.setVisibility(VISIBLE);

        hideKeyboard();
    }

    public void showError() {
        ensureErrorView();
        // Puts the search bar back in its default state, as hideHistoryPanels does.
        searchBar.applyDefaultState();
        if (loadingView != null) loadingView.setVisibility(GONE);
        resultList.setVisibility(GONE);
        errorView.setVisibility(VISIBLE);
        if (emptyView != null) emptyView.setVisibility(GONE);

        hideKeyboard();
    }

    public void showResults(boolean supportEmoticon, String copyright) {
        if (supportEmoticon) {
            searchBar.applyResultState();
        } else {
            searchBar.applyDefaultState();
        }

        resultList.setVisibility(VISIBLE);
        if (loadingView != null) loadingView.setVisibility(GONE);
        if (errorView != null) errorView.setVisibility(GONE);
        if (emptyView != null) emptyView.setVisibility(GONE);

        hideKeyboard();

        resultAdapter.refresh(supportEmoticon, copyright);
        // Without this notification the ListView would keep drawing the rows it had before the
        // refresh.
        resultAdapter.notifyDataSetChanged();
    }

    public void setHotKeywords(List<String> keywords) {
        // A null list leaves the current keywords in place, while an empty list clears both
        // containers.
        if (keywords == null) return;
        searchBar.hotKeywordContainer.removeAllViews();
        historyFlow.removeAllViews();
        for (int i = 0; i < keywords.size(); i++) {
            String keyword = keywords.get(i);
            // Each keyword gets two separate views, since a view can have only one parent. The
            // flag records which container the view belongs to for click logging.
            BorderLayout hotKeywordView = createKeywordView(keyword, true);
            searchBar.hotKeywordContainer.addView(hotKeywordView);
            BorderLayout historyKeywordView = createKeywordView(keyword, false);
            historyFlow.addView(historyKeywordView);
        }
    }

    // region Private methods

    private void hideHistoryPanels() {
        // Shared by the search button and keyword clicks; it leaves the history flow and the empty
        // view as they are.
        searchBar.applyDefaultState();
        resultList.setVisibility(GONE);
        if (loadingView != null) loadingView.setVisibility(GONE);
        if (errorView != null) errorView.setVisibility(GONE);
    }

    private void showKeyboard() {
        // Focus is requested first because the input method shows for the focused view.
        searchBar.editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(searchBar.editText, InputMethodManager.SHOW_FORCED);
        }
        // The content host is told after the show request, whether or not an InputMethodManager
        // was found.
        contentHost.onKeyboardRequested();
    }

    private BorderLayout createKeywordView(String keyword, boolean isFromSearchBar) {
        // keywordPadding is 2dp for the top and bottom. Shifting left by 2 multiplies it by 4 for
        // the sides, so 4px becomes 16px.
        int keywordPadding = DisplayUtils.dpToPx(getContext(), 2);
        int horizontalPadding = keywordPadding << 2;
        DTGifKeyboardConfigProvider configProvider = SdkCore.getGifKeyboardConfigProvider();

        // 关键词标签
        BorderLayout keywordView = new BorderLayout(getContext());
        // Fill, stroke, border width and radius come from the gif keyboard config. Width and
        // radius are in dp, and BorderLayout converts them.
        keywordView.setFill(configProvider.hotKeywordBackgroundColor(), true);
        keywordView.setStroke(configProvider.hotKeywordBorderColor(), true);
        keywordView.setBorderWidth(configProvider.hotKeywordBorderWidthDp());
        keywordView.setCornerRadius(configProvider.hotKeywordBorderRadiusDp());

        TextView textView = new TextView(getContext());
        textView.setTextSize(16);
        textView.setTypeface(configProvider.hotKeywordTypeface());
        textView.setTextColor(configProvider.hotKeywordColor());
        textView.setText(keyword);
        textView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.topMargin = keywordPadding;
        params.bottomMargin = keywordPadding;
        params.leftMargin = horizontalPadding;
        params.rightMargin = horizontalPadding;

        keywordView.addView(textView, params);
        // The keyboard is hidden and the panels reset on every tap. The text is filled in and the
        // search runs only with a listener, but the count event is logged in every case.
        keywordView.setOnClickListener(view -> {
            hideHistoryPanels();
            hideKeyboard();
            if (listener != null) {
                searchBar.editText.setText(keyword);
                listener.onSearch(keyword);
            }
            HashMap<String, Object> map = new HashMap<>(2);
            map.put("keyword", keyword);
            // 0 marks a tap in the search bar's hot keyword container, 1 a tap in the history
            // flow.
            map.put("input", isFromSearchBar ? 0 : 1);
            SdkCore.logCountEvent("hotkeywordClicked", map);
        });
        return keywordView;
    }

    private void hideKeyboard() {
        // The input method is closed only when the edit text has focus, but the panel's own focus
        // is cleared every time.
        if (searchBar.editText.hasFocus()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            searchBar.editText.clearFocus();
        }
        clearFocus();
    }

    private void loadThumb(DTThumbImageView itemView, AdInfo ad) {
        String thumbUri;
        // For types 0, 1 and 3 the first non-empty of the primary and secondary URLs is used, else
        // the fallback URL as it is. Any other type uses the banner's URL, or none when there is
        // no banner.
        if (ad.type == 0
                || ad.type == 1
                || ad.type == 3) {
            if (!TextUtils.isEmpty(ad.primaryImageUrl)) {
                thumbUri = ad.primaryImageUrl;
            } else if (!TextUtils.isEmpty(ad.secondaryImageUrl)) {
                thumbUri = ad.secondaryImageUrl;
            } else {
                thumbUri = ad.fallbackImageUrl;
            }
        } else {
            if (ad.banner != null) {
                thumbUri = ad.banner.imageUrl;
            } else {
                thumbUri = null;
            }
        }
        // With no URL nothing is loaded, so the thumbnail keeps its current state.
        if (thumbUri != null) {
            itemView.load(thumbUri, -1, -1, innerMargin, true, null);
        }
    }

    private void ensureErrorView() {
        // Created once; later calls reuse the same view.
        if (errorView != null) {
            return;
        }

        errorView = new RelativeLayout(getContext());
        // Appended at the end of this layout, after the result list and any state view created
        // earlier.
        addView(errorView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout contentView = new LinearLayout(getContext());
        contentView.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams contentViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentViewLp.alignWithParent = true;
        contentViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        errorView.addView(contentView, contentViewLp);

        ImageView errorIconView = new ImageView(getContext());
        // If the image fails to load, the error is printed and the icon stays empty, while the
        // message below still shows.
        try {
            errorIconView.setImageDrawable(new BitmapDrawableLoader(getContext().getResources(), "dt_load_fail.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        LinearLayout.LayoutParams errorIconViewLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        errorIconViewLp.width = DisplayUtils.dpToPx(getContext(), 144);
        errorIconViewLp.height = DisplayUtils.dpToPx(getContext(), 80);
        errorIconViewLp.gravity = Gravity.CENTER_HORIZONTAL;
        contentView.addView(errorIconView, errorIconViewLp);

        TextView errorTextView = new TextView(getContext());
        errorTextView.setText("网络故障，请检查网络再重试？");
        errorTextView.setTextColor(0xFFD8D8D8);
        errorTextView.setTextSize(16);
        LinearLayout.LayoutParams errorTextViewLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        errorTextViewLp.topMargin = DisplayUtils.dpToPx(getContext(), 10);
        contentView.addView(errorTextView, errorTextViewLp);
    }

    private void ensureEmptyView() {
        if (emptyView != null) {
            return;
        }

        emptyView = new RelativeLayout(getContext());
        // Appended at the end of this layout the first time the empty state is shown.
        addView(emptyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout contentView = new LinearLayout(getContext());
		contentView.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams contentViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentViewLp.alignWithParent = true;
        contentViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        emptyView.addView(contentView, contentViewLp);

        TextView emptyTextView = new TextView(getContext());
        emptyTextView.setText("无搜索结果，不如尝试下别的关键字？");
        emptyTextView.setTextColor(0xFFD8D8D8);
        emptyTextView.setTextSize(16);
        // Single line, so a narrow screen cuts the message off instead of wrapping it.
        emptyTextView.setSingleLine();
        contentView.addView(emptyTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void ensureLoadingView() {
        // Created once; later calls reuse the same view.
        if (loadingView != null) {
            return;
        }

        loadingView = new RelativeLayout(getContext());
        addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ImageView loadingImageView = new ImageView(getContext());
        try {
            // If this fails the spinner area stays blank but keeps its 60dp size.
            loadingImageView.setImageDrawable(new BitmapDrawableLoader(getContext().getResources(), "dt_loading.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        int loadingImageSize = DisplayUtils.dpToPx(getContext(), 60);
        RelativeLayout.LayoutParams loadingImageViewLp = new RelativeLayout.LayoutParams(loadingImageSize, loadingImageSize);
        loadingImageViewLp.alignWithParent = true;
        loadingImageViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView.addView(loadingImageView, loadingImageViewLp);
    }

    private void initResultList() {
        // Guards against a second list; the constructor calls this once.
        if (resultList != null) {
            return;
        }

        resultList = new ListView(getContext());
        resultList.setDividerHeight(0);
        // Hidden until showResults makes it visible.
        resultList.setVisibility(View.GONE);
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (listener == null) {
                    return;
                }
                // Runs only when scrolling stops at the end. getCount includes the footer, so with
                // 20 items plus a footer the count is 21, and a last visible position of 20
                // triggers loadMore when hasMore is true.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (view.getLastVisiblePosition() >= view.getCount() - 1) {
                        if (listener.hasMore()) {
                            listener.loadMore();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Do nothing
            }
        });
        LinearLayout.LayoutParams resultListLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addView(resultList, resultListLp);


        RelativeLayout listFooterView = new RelativeLayout(getContext());
        int copyrightWidth = DisplayUtils.dpToPx(getContext(), 106);
        int copyrightHeight = DisplayUtils.dpToPx(getContext(), 14);
        int margin = DisplayUtils.dpToPx(getContext(), 10);

        ImageView footerBrandIconView = new ImageView(getContext());
        footerBrandIconView.setImageDrawable(BitmapDrawableLoader.fromAsset(getContext(), "dt_icon_shop_footer.png"));
        RelativeLayout.LayoutParams footerBrandIconViewLp = new RelativeLayout.LayoutParams(copyrightWidth, copyrightHeight);
        footerBrandIconViewLp.alignWithParent = true;
        footerBrandIconViewLp.topMargin = margin;
        footerBrandIconViewLp.bottomMargin = margin;
        footerBrandIconViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        footerBrandIconView.setLayoutParams(footerBrandIconViewLp);
        listFooterView.addView(footerBrandIconView);

        // Added with no data and not selectable, so the footer cannot be clicked as a row.
        resultList.addFooterView(listFooterView, null, false);

        resultAdapter.setClickListener(new PromotionAdapter.ClickListener() {
            @Override
            public void onThumbClick(DTThumbImageView itemView, String trackingId, ImageModel image, AdInfo ad) {
                // A failed thumbnail is reloaded instead of opened. Only a READY thumbnail with a
                // non-null ad reaches the listener, and other statuses are ignored.
                if (itemView.getStatus() == IDTImageDrawableUser.Status.FAILED) {
                    SearchPanel.this.loadThumb(itemView, ad);
                } else if (itemView.getStatus() == IDTImageDrawableUser.Status.READY) {
                    if (listener != null && ad != null) {
                        listener.onResultClick(trackingId, image, ad);
                    }
                }
            }

            @Override
            public void onOverlayClick(AdSlotConfig.AdType type, AdItem adItem, OverlayItem item) {
                // The cast needs the content host's context to be an Activity.
                Activity activity = (Activity) SearchPanel.this.getContext();
                SdkCore.showAdPopup(activity, type, adItem, item);
            }
        });
        resultList.setAdapter(resultAdapter);
    }

    // endregion

    /**
     * 获取搜索编辑框。
     */
    public EditText getSearchEditText() {
        return searchBar.editText;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the history flow first, so getPanelHeight can read its height even while the
        // flow is hidden.
        measureChild(historyFlow, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
