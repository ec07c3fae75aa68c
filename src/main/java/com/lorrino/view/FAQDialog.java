/*
 * Shows a non-cancellable FAQ list dialog with a header bar, an optional email icon, a progress
 * spinner and an optional search header row. The five-argument constructor inflates the layout and
 * wires the caller's listeners plus the internal ones; the caller then calls styleDialog to colour
 * it and choose the header, and setAdapterForList to supply the rows. Typing in the search header
 * filters the FAQListAdapter behind the list, and scrolling or pressing Done hides the keyboard.
 * The dialog closes through the close icon or dismisses itself when detached from its window for
 * any other reason.
 */
package com.lorrino.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrino.R;
import com.lorrino.provider.Lorrino;

import java.util.Locale;

public class FAQDialog extends Dialog {

    private static final String TAG = FAQDialog.class.getSimpleName();
    private  ListView listView;
    private  FrameLayout actionBar;
    private  ImageView icClose;
    private  ImageView icEmail;
    private  TextView txtFAQTitle;
    private  ProgressBar progressBar;
    private LinearLayout ltSearch;
    private TextView txtFAQHeaderTitle;
    private TextView txtFAQHeaderDesc;
    private EditText etSearch;
    /**
     * Set only by the close icon just before dismiss, so onDetachedFromWindow can tell a user
     * close from any other detach and skip its own dismiss.
     */
    private boolean isCloseAction = false;
    private Activity activity;

    private View.OnClickListener icCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The isShowing check keeps a repeated tap from dismissing an already closed dialog.
            if (isShowing()) {
                isCloseAction = true;
                dismiss();
            }
        }
    };

    /**
     * Sets the adapter straight on the list; the search filter later reaches this same adapter
     * through the list's header wrapper.
     */
    public void setAdapterForList(@NonNull FAQListAdapter listAdapter) {
        listView.setAdapter(listAdapter);
    }

    /**
     * Builds the dialog in the given Activity; the two listeners passed for rows and the email
     * icon are attached as given, while close, search and scroll handling come from the fields
     * below.
     */
    public FAQDialog(Activity activity, AdapterView.OnItemClickListener listClickListener, View.OnClickListener icEmailClickListener, DialogInterface.OnShowListener onShowListener, DialogInterface.OnDismissListener onDismissListener) {
        super(activity, R.style.DialogTheme);

        setContentView(R.layout.faq_dlg);
        this.activity = activity;

        // With both turned off, neither the back key nor a touch outside closes the dialog, so the
        // close icon or a detach is the way out.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setOnShowListener(onShowListener);
        setOnDismissListener(onDismissListener);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(listClickListener);
        listView.setItemsCanFocus(true);
        listView.setOnScrollListener(listScrollListener);
        actionBar = (FrameLayout)findViewById(R.id.lt_action_bar);
        icClose = (ImageView)findViewById(R.id.ic_close);
        icClose.setOnClickListener(icCloseClickListener);
        icEmail = (ImageView)findViewById(R.id.ic_mail);
        icEmail.setOnClickListener(icEmailClickListener);
        txtFAQTitle = (TextView)findViewById(R.id.txt_faq_title);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Inflated with no parent, so the search row belongs to no view until styleDialog adds it
        // as a list header.
        ltSearch = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.li_header, null);
        txtFAQHeaderTitle = (TextView)ltSearch.findViewById(R.id.txt_faq_header_title);
        txtFAQHeaderDesc = (TextView)ltSearch.findViewById(R.id.txt_faq_header_description);
        etSearch = (EditText) ltSearch.findViewById(R.id.et_search);
        etSearch.addTextChangedListener(etSearchTextWatcher);
        etSearch.clearFocus();
        etSearch.setOnEditorActionListener(etSearchActionListener);
    }

    /**
     * Leaves every view field null, so styleDialog, updateProgressBar and the search handlers work
     * only on dialogs made with the five-argument constructor.
     */
    public FAQDialog(Context context) {
        super(context);
    }

    /**
     * mainColor tints the action bar and spinner, headColor the header title, subColor the header
     * description; searchTitle and searchSubTitle are used only when isShowSearch is true.
     */
    public void styleDialog(int mainColor, int subColor, int headColor, boolean isShowEmail, boolean isShowSearch, String title, String searchTitle, String searchSubTitle) {
        actionBar.setBackgroundColor(mainColor);
        if (isShowSearch) {
            // Added as a selectable header with no data object, so it takes list position 0 ahead
            // of the adapter rows.
            listView.addHeaderView(ltSearch, null, true);
            txtFAQHeaderTitle.setTextColor(headColor);
            txtFAQHeaderDesc.setTextColor(subColor);
            txtFAQHeaderTitle.setText(searchTitle);
            txtFAQHeaderDesc.setText(searchSubTitle);
        } else {
            // Removing only when a header exists makes the call a no-op on a list that never got
            // the search row.
            if (listView.getHeaderViewsCount() > 0) {
                listView.removeHeaderView(ltSearch);
            }
        }
        txtFAQTitle.setText(title);
        // SRC_IN keeps the spinner's shape and replaces its colour with mainColor.
        progressBar.getIndeterminateDrawable().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        icEmail.setVisibility(isShowEmail ? View.VISIBLE : View.GONE);
    }

    public void updateProgressBar(boolean isShow) {
        progressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on every detach; unless the close icon set isCloseAction first, the dialog dismisses
     * itself here so it does not outlive its window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isCloseAction) {
            if (Lorrino.DEBUG_LOG) {
                Log.d(TAG, "Your dialog was detached from window due to orientation change. \nYou can see an error log from Android system that Activity has leaked window. \nDon't pay attention to this error - Lorrino SDK will close the dialog automatically and cleanup resources");
            }
            dismiss();
        }
    }

    private TextWatcher etSearchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The search field sits inside the header row, so text changes reach here through a
            // list whose adapter comes back as a HeaderViewListAdapter; the wrapped FAQListAdapter
            // then filters on the lowercased text.
            String text = etSearch.getText().toString().toLowerCase(Locale.getDefault());
            ((FAQListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).filter(text);
        }
    };

    private TextView.OnEditorActionListener etSearchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the Done action is consumed; returning false for other actions leaves them to
            // the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                etSearch.clearFocus();
                handled = true;
            }
            return handled;
        }
    };

    private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Hides the keyboard as soon as a finger drag starts; flings and the idle state leave
            // it alone.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                InputMethodManager imm = (InputMethodManager) etSearch
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        etSearch.getWindowToken(), 0);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

}
