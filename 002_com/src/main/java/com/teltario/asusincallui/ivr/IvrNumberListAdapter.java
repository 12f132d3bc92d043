package com.teltario.asusincallui.ivr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.asusincallui.CallerInfo;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;
import com.teltario.asusincallui.async.AsusAsyncQueryContactsTask;
import com.teltario.asusincallui.externalstate.ThemeState;
import com.teltario.asusincallui.util.PermissionsUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows IVR numbers and resolves each one to a contact in the background, at most one query per
 * key at a time.
 */
public class IvrNumberListAdapter extends RecyclerView.Adapter<IvrNumberListAdapter.ViewHolder> {

    /**
     * Weak, so get() can return null once the context is gone.
     */
    private WeakReference<Context> contextRef;
    private ThemeState themeState;
    private OnItemClickCallback clickCallback;
    private ArrayList<IvrNumber> numbers;
    /**
     * Keeps up to 50 resolved numbers by key, so duplicate entries reuse one query result.
     */
    private LruCache<String, IvrNumber> numberCache = new LruCache<>(50);
    /**
     * A number whose timestamp is not after this value still needs a contact query.
     */
    private long cacheTime = SystemClock.elapsedRealtime();
    private Map<String, AsusAsyncQueryContactsTask> pendingQueries = new HashMap<>();

    public interface OnItemClickCallback {
        void onItemClick(int variable, @NonNull IvrNumber number);
    }

    public IvrNumberListAdapter(
            @NonNull Context context,
            ThemeState themeState,
            OnItemClickCallback clickCallback) {
        contextRef = new WeakReference<>(context);
        this.themeState = themeState;
        this.clickCallback = clickCallback;
        numbers = new ArrayList<>();
    }

    private void queryContacts(@NonNull IvrNumber number) {
        // Without contacts permission nothing is queried. The timestamp stays old, so the check
        // repeats on every bind.
        if(!PermissionsUtil.hasReadContactsPermission(contextRef.get())){
            return;
        }
        // Set before the query starts so that rebinding this number does not query again.
        number.setTimestamp(SystemClock.elapsedRealtime());
        Log.logFrom(this, "startQueryContacts: query contact DB for " + Log.toLogString(number.getNumber()));
        AsusAsyncQueryContactsTask queryTask = new AsusAsyncQueryContactsTask(
                contextRef.get(),
                number.getNumber(),
                true,
                new ivrContactQueryCompleteListener(number));
        queryTask.setPreferences(number.getSubId(), null);
        // Keyed by number, so other rows with the same key wait for this query instead of starting
        // their own.
        pendingQueries.put(number.getKey(), queryTask);
        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelPendingQueries() {
        for (AsusAsyncQueryContactsTask task: pendingQueries.values()) {
            task.onCancel();
        }
        pendingQueries.clear();
    }

    public void addNumbers(@NonNull ArrayList<IvrNumber> newNumbers) {
        numbers.addAll(newNumbers);
        notifyDataSetChanged();
    }

    public void clearNumbers() {
        if (numbers != null) {
            numbers.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Moving cacheTime to now makes every number stale. Cancelling pending queries lets the rebind
     * query each key afresh.
     */
    public void refresh() {
        numberCache.evictAll();
        cacheTime = SystemClock.elapsedRealtime();
        // The map is cleared so that containsKey no longer blocks the new queries.
        cancelPendingQueries();
        notifyDataSetChanged();
    }

    private void onItemClicked(int i, View view) {
        clickCallback.onItemClick(i, numbers.get(i));
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.asusresx_simple_list_item_1, parent, false);
        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final IvrNumber number = this.numbers.get(position);
        // A cached entry counts only if it was queried after the last refresh; older entries are
        // ignored.
        if (number.getTimestamp() <= cacheTime) {
            // this number has not been (re-)queried since cache was last refreshed
            IvrNumber cachedNumber = numberCache.get(number.getKey());
            if (cachedNumber != null && cachedNumber.getTimestamp() > cacheTime) {
                // this number has been queried since cache was last refreshed, pulling from cache
                number.copyFrom(cachedNumber);
            } else if (!pendingQueries.containsKey(number.getKey())) {
                // this number has never been (re-)queried since cache was last refreshed
                queryContacts(number);
            }
        }
        // Text color changes only in dark mode; otherwise the layout's color is kept.
        if (themeState.isDarkMode()) {
            holder.getTextView().setTextColor(themeState.getPrimaryTextColorList());
        }
        holder.getTextView().setText(number.toString());
        holder.itemView.setOnClickListener(view -> {
            // Uses the position captured when this row was bound.
            this.onItemClicked(position, view);
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return numbers == null ? 0 : numbers.size();
    }

    private class ivrContactQueryCompleteListener implements AsusAsyncQueryContactsTask.OnQueryCompleteListener {
        private IvrNumber number;

        public ivrContactQueryCompleteListener(IvrNumber number) {
            this.number = number;
        }

        @Override
        public void onQueryComplete(CallerInfo callerInfo, boolean isCachedResult) {
            // Removed first so that a later refresh or bind can query this key again.
            pendingQueries.remove(number.getKey());

            number.setContact(callerInfo != null);
            if (callerInfo != null) {
                // has a contact associated with this number
                number.setContactId(callerInfo.contactIdOrZero);
                number.setLookupKey(callerInfo.lookupKey);
                number.setDisplayName(callerInfo.name);
            } else {
                // just a unknown number
                number.setContactId(0);
                // Clears fields from any earlier query so an unknown number shows no stale
                // contact.
                number.setLookupKey(null);
                number.setDisplayName(null);
            }
            // query result will be used for all duplicated entries
            numberCache.put(number.getKey(), number);
            // Rebinds every row so that duplicates of this number copy the result from the cache.
            notifyDataSetChanged();
        }
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    static class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        private final TextView textView;

        ViewHolder(View view) {
            super(view);
            textView = view.findViewById(android.R.id.text1);
        }

        public TextView getTextView() {
            return textView;
        }
    }
}
