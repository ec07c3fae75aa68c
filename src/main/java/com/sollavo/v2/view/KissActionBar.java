package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.ActionBarListener;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Row of a show's actions (icon over label); a tap goes to the ActionBarListener.
 */
public class KissActionBar extends LinearLayout implements View.OnClickListener {

    public enum ActionBarItemType {
        GetInTouch(R.string.action_bar_get_in_touch, android.R.drawable.ic_menu_call),
        Share(R.string.action_bar_share, android.R.drawable.ic_menu_share),
        Download(R.string.action_bar_download, android.R.drawable.ic_menu_save),
        Downloading(R.string.action_bar_downloading, android.R.drawable.ic_popup_sync),
        Webcam(R.string.action_bar_webcam, android.R.drawable.ic_menu_camera),
        RemindMe(R.string.action_bar_remind_me, android.R.drawable.ic_popup_reminder);

        final int titleResId;
        final int iconResId;

        ActionBarItemType(int titleResId, int iconResId) {
            this.titleResId = titleResId;
            this.iconResId = iconResId;
        }
    }

    private final Map<ActionBarItemType, TextView> mItems = new EnumMap<>(ActionBarItemType.class);
    private ActionBarListener mActionListener;
    private Integer mTextColor;

    public KissActionBar(Context context) {
        this(context, null);
    }

    public KissActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setActionListener(ActionBarListener listener) {
        mActionListener = listener;
    }

    public void setTextColor(int color) {
        mTextColor = color;
        for (TextView item : mItems.values()) {
            item.setTextColor(color);
        }
    }

    public void setActions(ArrayList<ActionBarItemType> actions) {
        removeAllViews();
        mItems.clear();
        for (ActionBarItemType type : actions) {
            addItem(type);
        }
    }

    public void showItem(ActionBarItemType type) {
        if (!mItems.containsKey(type)) {
            addItem(type);
        }
        mItems.get(type).setVisibility(View.VISIBLE);
    }

    public void hideItem(ActionBarItemType type) {
        if (mItems.containsKey(type)) {
            mItems.get(type).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (mActionListener != null) {
            mActionListener.onActionClick((ActionBarItemType) v.getTag());
        }
    }

    private void addItem(ActionBarItemType type) {
        TextView item = new TextView(getContext());
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        item.setPadding(padding, padding, padding, padding);
        item.setGravity(Gravity.CENTER);
        item.setText(LocaleUtils.getInstance().getString(getContext(), type.titleResId));
        item.setCompoundDrawablesWithIntrinsicBounds(0, type.iconResId, 0, 0);
        if (mTextColor != null) {
            item.setTextColor(mTextColor);
        }
        item.setTag(type);
        item.setOnClickListener(this);
        addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mItems.put(type, item);
    }
}
