/*
 * Builds the search row in code. The back button comes first, then an edit text and a hot-keyword
 * container that share the middle slot, then the search button. Both middle views have zero width
 * and weight 1, and each state method makes exactly one of them visible, so the visible one fills
 * the space between the two buttons. The views are public final fields for callers to wire up.
 */
package com.valnezo.sdk.widget.internal.search;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnezo.sdk.ui.DisplayUtils;

/**
 * The search row: back, then either the edit text (default state) or the hot keywords (result
 * state), then the search button.
 */
public class SearchBar extends LinearLayout {
    public final View backButton;
    public final EditText editText;
    public final ViewGroup hotKeywordContainer;
    public final View searchButton;

    public SearchBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = DisplayUtils.dpToPx(context, 10);

        backButton = addTextButton(context, "返回", padding);

        editText = new EditText(context);
        editText.setSingleLine();
        // With setSingleLine, Enter triggers the keyboard's search action instead of inserting a
        // newline.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setTextSize(16);
        editText.setHint("搜索表情");
        // Zero width with weight 1 lets the edit text take all the width the two buttons leave.
        addView(editText, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        LinearLayout keywords = new LinearLayout(context);
        keywords.setOrientation(HORIZONTAL);
        keywords.setGravity(Gravity.CENTER_VERTICAL);
        addView(keywords, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        // Exposed as a ViewGroup so callers can add keyword views to it.
        hotKeywordContainer = keywords;

        searchButton = addTextButton(context, "搜索", padding);

        // The bar starts in the default state: the edit text is shown and the keywords are gone.
        applyDefaultState();
    }

    /**
     * Each call appends to the row at once, so the call order sets the left-to-right order: back
     * first, search last.
     */
    private TextView addTextButton(Context context, String text, int padding) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(16);
        button.setTextColor(Color.BLACK);
        button.setPadding(padding, 0, padding, 0);
        button.setGravity(Gravity.CENTER_VERTICAL);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return button;
    }

    public void applyDefaultState() {
        editText.setVisibility(VISIBLE);
        hotKeywordContainer.setVisibility(GONE);
    }

    public void applyResultState() {
        editText.setVisibility(GONE);
        hotKeywordContainer.setVisibility(VISIBLE);
    }
}
