package com.sollavo.v2.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bralevio.v2.rc.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView that colours the @mentions, #hashtags and links of a tweet, unless formatting is suppressed.
 */
public class TwitterTextView extends TextView {

    private static final Pattern TWITTER_ENTITY = Pattern.compile("[@#][\\w\\u0590-\\u05FF]+|https?://\\S+");

    private boolean mSuppressFormatting;
    private CharSequence mRawText;

    public TwitterTextView(Context context) {
        super(context);
    }

    public TwitterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuppressFormatting(boolean suppressFormatting) {
        if (mSuppressFormatting != suppressFormatting) {
            mSuppressFormatting = suppressFormatting;
            if (mRawText != null) {
                setText(mRawText);
            }
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        mRawText = text;
        if (text == null || text.length() == 0 || mSuppressFormatting) {
            super.setText(text, type);
            return;
        }
        SpannableString formatted = new SpannableString(text);
        int color = ContextCompat.getColor(getContext(), R.color.accent);
        Matcher matcher = TWITTER_ENTITY.matcher(text);
        while (matcher.find()) {
            formatted.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        super.setText(formatted, type);
    }
}
