/*
 * Lists the show reminders held by RemindersManager, filters them by the search keyword, and lets
 * the user delete them in an edit mode. setupCreatedView creates the adapter and list, and this
 * must happen before any setReminders call because that call notifies the adapter; onResume then
 * loads the manager's reminders. The _reminders list is shared by the adapter, the search and the
 * delete listener. _isEditing decides both which menu action shows and whether each row's delete
 * button is visible, and tapping Edit or Done flips it, rebinds the rows and rebuilds the menu.
 */
package com.sollavo.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.view.ShowReminderCellView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class RemindersFragment extends BaseFragment {

    //-------------------------------------------------------------------------------------
    // MAIN INTERFACE
    //-------------------------------------------------------------------------------------
    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called and the Edit/Done actions never
        // appear.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.reminders_fragment, container, false);
    }


    @Override
    public void setParentSearchView(SearchView searchView) {
    }

    // SEARCHING

    @Override
    public void searchProcessing(final String keyword) {
        ArrayList<ShowReminderModel> reminders = new ArrayList<ShowReminderModel>();
        for (ShowReminderModel reminder : RemindersManager.getInstance().getReminders()) {
            // Leading non-letter characters are stripped before a case-insensitive contains check,
            // so the name "#1 Morning Mix" with keyword "morn" matches through "Morning Mix",
            // while keyword "#1" does not; an empty keyword keeps every reminder.
            String title = reminder.getShow().getName().replaceFirst(ScheduleFragment.NON_ALPHABET_PREFIX_REGEX, "");
            if (TextUtils.isEmpty(keyword) || title.toLowerCase().contains(keyword.toLowerCase())) {
                reminders.add(reminder);
            }
        }
        setReminders(reminders);
    }


    @Override
    protected void retryMainModelRequest() {
    }


    @Override
    public void refreshPage(ShowModel currentShow, SongModel currentSong, boolean isStreamLive) {
    }


    @Override
    public void notifiedModelFetched(String notificationName, Object model) {
    }


    @Override
    public void notifiedModelFetchFailed(String notificationName, Throwable exception) {
    }


    @Override
    public void setupCreatedView(View createdView, Bundle savedInstanceState) {
        // Each new view starts outside edit mode, so delete buttons start hidden.
        _isEditing = false;

        _listAdapter = new RemindersListAdapter(getActivity());
        _listView = (ListView)createdView.findViewById(R.id.itemsList);
        _listView.setAdapter(_listAdapter);

        View noItemsView = createdView.findViewById(R.id.noItemsTextView);
        // The list swaps to the no-items text whenever the adapter count is zero, including before
        // any reminders are set.
        _listView.setEmptyView(noItemsView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads from the manager on every resume, replacing any search-filtered list.
        setReminders(RemindersManager.getInstance().getReminders());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.REMINDERS;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_done, menu);

        MenuItem doneMenuItem = menu.findItem(R.id.action_done);
        // Exactly one of Done and Edit is visible, chosen by _isEditing; setEditing rebuilds the
        // menu so this runs again after each switch.
        doneMenuItem.setVisible(_isEditing);

        MenuItem editMenuItem = menu.findItem(R.id.action_edit);
        editMenuItem.setVisible(! _isEditing);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other item goes to the superclass and its result is
        // returned.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_edit:
                setEditing(true);
                break;

            case R.id.action_done:
                setEditing(false);
                // Leaving edit mode also re-notifies the adapter with the current list.
                setReminders(_reminders);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    //-------------------------------------------------------------------------------------
    // PRIVATE METHODS
    //-------------------------------------------------------------------------------------
    private void setReminders(ArrayList<ShowReminderModel> reminders) {
        // Keeps the given list itself, not a copy, so changes made to it show after the next
        // notify.
        _reminders = reminders;
        _listAdapter.notifyDataSetChanged();
    }

    private void setEditing(final boolean isEditing) {
        // Acts only on an actual change; invalidateViews makes every visible row rebind through
        // getView, which reapplies delete-button visibility, and invalidateOptionsMenu rebuilds
        // the menu so the Edit/Done pair swaps.
        if (_isEditing != isEditing) {
            _isEditing = isEditing;
            _listView.invalidateViews();

            getActivity().invalidateOptionsMenu();
        }
    }

    //-------------------------------------------------------------------------------------
    // PRIVATE MEMBERS
    //-------------------------------------------------------------------------------------
    private boolean _isEditing;
    private BaseAdapter _listAdapter;
    private ArrayList<ShowReminderModel> _reminders;
    private ListView _listView;

    //-------------------------------------------------------------------------------------
    // LIST ADAPTER SUBCLASS
    //-------------------------------------------------------------------------------------
    private class RemindersListAdapter extends BaseAdapter {
        public RemindersListAdapter(Context context) {
            _context = context;
        }

        @Override
        public int getCount() {
            // Before the first setReminders the list is null and the count is 0.
            return (_reminders != null) ? _reminders.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; the cast holds because getView only ever creates
            // ShowReminderCellView rows.
            ShowReminderCellView result = (ShowReminderCellView)convertView;

            if (result == null) {
                result = new ShowReminderCellView(_context);
            }

            ShowReminderModel reminder = _reminders.get(position);
            result.configure(reminder);

            View deleteButton = result.findViewById(R.id.cellDeleteButton);
            deleteButton.setVisibility(_isEditing ? View.VISIBLE : View.GONE);
            // The tag is reset on every bind because a recycled row can move to a different
            // position; the shared click listener reads it to know which reminder to delete.
            deleteButton.setTag(position);
            deleteButton.setOnClickListener(mOnDeleteClickListener);

            return result;
        }

        private final Context _context;
    }

    //-------------------------------------------------------------------------------------
    // BUTTON CALLBACKS
    //-------------------------------------------------------------------------------------
    private View.OnClickListener mOnDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the row position set in getView, so it indexes the current _reminders
            // list.
            int index = (int)view.getTag();

            ShowReminderModel reminder = _reminders.get(index);
            if (reminder != null) {
                // The reminder is removed from the manager by identifier first, then from the
                // local list, and setReminders re-notifies the adapter so the row disappears.
                RemindersManager.getInstance().removeReminders(reminder.getIdentifier());

                _reminders.remove(index);
                setReminders(_reminders);
            }
        }
    };
}
