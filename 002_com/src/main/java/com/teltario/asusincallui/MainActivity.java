/*
 * Runs on the watch and shows the paired phone's call log in a paged grid, and asks the phone to
 * place a call, all through Wearable Data API data items. onResume connects the client;
 * onConnected writes one /get_call_log request and registers this activity as a data listener.
 * onDataChanged matches the phone's /set_call_log, /set_more_call_log and /set_more_vip_call_log
 * replies against the stored request timestamps. It turns the matching entries into Bundles in
 * preProcessCallLog and hands them to the grid adapter on the UI thread. The adapter is given this
 * activity, which implements the load-more requests and the callOnPhone confirm-then-send flow,
 * and onPause removes the listener and disconnects.
 */
package com.teltario.asusincallui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.DelayedConfirmationView;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Acts as its own connection listener, data-item listener, call-log loader and call maker, so one
 * object owns the client, the request timestamps and the three UI panes.
 */
public class MainActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener,
        CallLogLoader,
        CallMaker
{
    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Built once in onCreate and reused across every resume and pause; it is connected only
     * between onResume and onPause, which is why each request method checks isConnected before
     * writing a data item.
     */
    private GoogleApiClient mGoogleApiClient = null;

    /**
     * Three panes are swapped by visibility: the loading view until the first call log arrives,
     * the data view holding the pager and dots, and the confirmation view during the countdown
     * before a call.
     */
    private View mLoadingView;
    private View mShowingDataView;
    private GridViewPager mGridViewPager;
    private DotsPageIndicator mDotsPageIndicator;
    private View mConfirmationView;
    private TextView mConfirmationName;
    private TextView mConfirmationNumber;
    private DelayedConfirmationView mConfirmationTimer;

    /**
     * Receives every converted list; all calls into it are made from Runnables posted with
     * runOnUiThread.
     */
    private CallLogFragmentGridPagerAdapter mCallLogFragmentGridPagerAdapter;

    /**
     * Timestamp of the single initial /get_call_log request, and -1 until it is sent. It also acts
     * as the request id: a /set_call_log reply is shown only when its request_time_millis equals
     * this value. It is never reset, so later reconnects do not send the first request again.
     */
    private long mFirstFetchRequestTimeMillis = -1;
    /**
     * Timestamp of the newest /get_more_call_log request, and -1 before any; a reply carrying a
     * different timestamp, such as an answer to an older request, is dropped.
     */
    private long mCallLogUpdateRequestTimeMillis = -1;
    /**
     * Same role as the field above, for /get_more_vip_call_log requests and their replies.
     */
    private long mVipCallLogUpdateRequestTimeMillis = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mLoadingView = findViewById(R.id.activity_main_loading);
        mShowingDataView = findViewById(R.id.activity_main_showing_data);
        mGridViewPager = (GridViewPager)findViewById(R.id.activity_main_grid_view_pager);
        mDotsPageIndicator = (DotsPageIndicator)findViewById(R.id.activity_main_dots_page_indicator);
        mConfirmationView = findViewById(R.id.activity_main_confirmation);
        mConfirmationName = (TextView)findViewById(R.id.activity_main_confirmation_name);
        mConfirmationNumber = (TextView)findViewById(R.id.activity_main_confirmation_number);
        mConfirmationTimer = (DelayedConfirmationView)findViewById(R.id.activity_main_confirmation_timer);

        // The adapter receives this activity, and the dots indicator is bound to the pager so it
        // follows the current page.
        FragmentManager fragmentManager = getFragmentManager();
        mCallLogFragmentGridPagerAdapter = new CallLogFragmentGridPagerAdapter(fragmentManager, this);
        mGridViewPager.setAdapter(mCallLogFragmentGridPagerAdapter);
        mDotsPageIndicator.setPager(mGridViewPager);

        // The client is given only the Wearable API, and its connect results come back to
        // onConnected and onConnectionFailed on this activity.
        GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(this);
        googleApiClientBuilder.addApi(Wearable.API);
        googleApiClientBuilder.addConnectionCallbacks(this);
        googleApiClientBuilder.addOnConnectionFailedListener(this);
        mGoogleApiClient = googleApiClientBuilder.build();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Pairs with disconnect in onPause; each successful connect triggers onConnected, which
        // registers the data listener again.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The listener is removed before disconnecting so no data events arrive while paused;
        // onConnected adds it back after the next resume.
        Wearable.DataApi.removeListener(mGoogleApiClient, this);
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        // Only the first connection of this activity instance sends the initial fetch; every
        // connection still reaches the addListener call below.
        if (mFirstFetchRequestTimeMillis < 0)
        {
            // if we haven't made a request yet.
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/get_call_log");
            DataMap dataMap = putDataMapRequest.getDataMap();
            // The current time is both the request id and a value that changes on each request, so
            // a new put on the same path differs in content from the last one and the phone sees a
            // change.
            mFirstFetchRequestTimeMillis = System.currentTimeMillis();
            dataMap.putLong("request_time_millis", mFirstFetchRequestTimeMillis);
            // Asks for up to 30 normal and 30 VIP entries in the first batch; the reply holds
            // counts under the same keys, which are passed straight to the adapter.
            dataMap.putInt("request_call_log_count", 30);
            dataMap.putInt("request_vip_call_log_count", 30);
            PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
            PendingResult<DataApi.DataItemResult> pendingResult =
                            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
            // The delivery status is only logged; the UI waits for the /set_call_log reply, not
            // for this result.
            pendingResult.setResultCallback(
                new ResultCallback<DataApi.DataItemResult>()
                {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult)
                    {
                        Status status = dataItemResult.getStatus();
                        boolean isSuccess = status.isSuccess();
                        Log.v(LOG_TAG, "DATA_PATH_GET_CALL_LOG, onResult(), isSuccess == " + isSuccess);

                        int statusCode = status.getStatusCode();
                        String statusMessage = status.getStatusMessage();
                        Log.v(LOG_TAG, "DATA_PATH_GET_CALL_LOG, onResult(), " + statusCode + ": " + statusMessage);
                    }
                }
            );
        }

        // Registered on every connect because onPause removes it; without it the replies to the
        // requests above would never reach onDataChanged.
        Wearable.DataApi.addListener(mGoogleApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // Only logs; no reconnect is tried here, and the next onResume calls connect again.
        Log.v(LOG_TAG, "onConnectionSuspended()");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // Only logs; the loading view stays up until a later connection brings a reply.
        Log.v(LOG_TAG, "onConnectionFailed()");
    }

    // Override from DataApi.DataListener.
    @Override
    public void onDataChanged(DataEventBuffer dataEvents)
    {
        Log.v(LOG_TAG, "onDataChanged()");
        // Freezing copies the events so they stay usable while each entry is processed, including
        // the blocking asset reads in preProcessCallLog.
        ArrayList<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
        for (DataEvent event : events)
        {
            int eventType = event.getType();
            Log.v(LOG_TAG, "onDataChanged(), type == " + eventType);
            switch (eventType)
            {
                case DataEvent.TYPE_CHANGED:
                    Log.v(LOG_TAG, "onDataChanged(), TYPE_CHANGED");
                    DataItem dataItem = event.getDataItem();
                    Uri uri = dataItem.getUri();
                    String dataItemPath = uri.getPath();
                    Log.v(LOG_TAG, "onDataChanged(), path == " + dataItemPath);
                    // Dispatches on the item path; any path other than the three reply paths below
                    // is ignored.
                    if (!TextUtils.isEmpty(dataItemPath))
                    {
                        if (dataItemPath.contentEquals("/set_call_log"))
                        {
                            Log.v(LOG_TAG, "onDataChanged(), DATA_PATH_SET_CALL_LOG");
                            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                            DataMap dataMap = dataMapItem.getDataMap();
                            long requestTimeMillis = dataMap.getLong("request_time_millis");
                            Log.v(LOG_TAG, "onDataChanged(), request_time_millis == " + requestTimeMillis);
                            Log.v(LOG_TAG, "onDataChanged(), mFirstFetchRequestTimeMillis == " + mFirstFetchRequestTimeMillis);
                            // Replies to any request other than the stored one are dropped: with
                            // 1000 stored, an item carrying 900 is skipped, while one carrying
                            // 1000 is shown.
                            if (requestTimeMillis == mFirstFetchRequestTimeMillis) {
                                // The reply carries both lists, their counts and more-available
                                // flags, plus show_vip_calls, which decides whether the VIP column
                                // and the dots are shown.
                                boolean  showVipCalls                    = dataMap.getBoolean("show_vip_calls");
                                int      previousRequestCallLogCount     = dataMap.getInt("request_call_log_count");
                                ArrayList<DataMap> callLogDataMapArrayList    = dataMap.getDataMapArrayList("call_log_array_list");
                                boolean  canLoadMoreCallLog              = dataMap.getBoolean("can_load_more_call_log");
                                int      previousRequestVipCallLogCount  = dataMap.getInt("request_vip_call_log_count");
                                ArrayList<DataMap> vipCallLogDataMapArrayList = dataMap.getDataMapArrayList("vip_call_log_array_list");
                                boolean  canLoadMoreVipCallLog           = dataMap.getBoolean("can_load_more_vip_call_log");
                                showCallLog(
                                                showVipCalls,
                                                previousRequestCallLogCount,
                                                callLogDataMapArrayList,
                                                canLoadMoreCallLog,
                                                previousRequestVipCallLogCount,
                                                vipCallLogDataMapArrayList,
                                                canLoadMoreVipCallLog
                                );
                            }
                        } else if (dataItemPath.contentEquals("/set_more_call_log")) {
                            Log.v(LOG_TAG, "onDataChanged(), DATA_PATH_SET_MORE_CALL_LOG");
                            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                            DataMap dataMap = dataMapItem.getDataMap();
                            long requestTimeMillis = dataMap.getLong("request_time_millis");
                            Log.v(LOG_TAG, "onDataChanged(), request_time_millis == " + requestTimeMillis);
                            Log.v(LOG_TAG, "onDataChanged(), mCallLogUpdateRequestTimeMillis == " + mCallLogUpdateRequestTimeMillis);
                            // Only the reply to the newest load-more request is applied, since
                            // loadMoreCallLog overwrites the timestamp on each call.
                            if (requestTimeMillis == mCallLogUpdateRequestTimeMillis) {
                                int  previousRequestCallLogCount     = dataMap.getInt("request_call_log_count");
                                ArrayList<DataMap> callLogDataMapArrayList    = dataMap.getDataMapArrayList("call_log_array_list");
                                boolean  canLoadMoreCallLog              = dataMap.getBoolean("can_load_more_call_log");
                                updateCallLog(previousRequestCallLogCount,
                                        callLogDataMapArrayList,
                                        canLoadMoreCallLog
                                );
                            }
                        } else if (dataItemPath.contentEquals("/set_more_vip_call_log")) {
                            Log.v(LOG_TAG, "onDataChanged(), DATA_PATH_SET_MORE_VIP_CALL_LOG");
                            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                            DataMap dataMap = dataMapItem.getDataMap();
                            long requestTimeMillis = dataMap.getLong("request_time_millis");
                            Log.v(LOG_TAG, "onDataChanged(), request_time_millis == " + requestTimeMillis);
                            Log.v(LOG_TAG, "onDataChanged(), mVipCallLogUpdateRequestTimeMillis == " + mVipCallLogUpdateRequestTimeMillis);
                            // Same check as the normal list, against the VIP timestamp set in
                            // loadMoreVipCallLog.
                            if (requestTimeMillis == mVipCallLogUpdateRequestTimeMillis) {
                                // VIP keys are read into variables that share the normal-list
                                // names, then passed to updateVipCallLog.
                                int  previousRequestCallLogCount     = dataMap.getInt("request_vip_call_log_count");
                                ArrayList<DataMap> callLogDataMapArrayList    = dataMap.getDataMapArrayList("vip_call_log_array_list");
                                boolean  canLoadMoreCallLog              = dataMap.getBoolean("can_load_more_vip_call_log");
                                updateVipCallLog(previousRequestCallLogCount,
                                        callLogDataMapArrayList,
                                        canLoadMoreCallLog
                                );
                            }
                        }
                    }
                    break;
                // Deleted items and unknown event types are only logged and change nothing on
                // screen.
                case DataEvent.TYPE_DELETED:
                    Log.v(LOG_TAG, "onDataChanged(), TYPE_DELETED");
                    break;
                default:
                    Log.v(LOG_TAG, "onDataChanged(), unexpected type");
                    break;
            }
        }
    }

    // Override from CallLogLoader.
    @Override
    public void loadMoreCallLog(int count)
    {
        // While disconnected nothing is sent and the stored timestamp is left as is, so a reply to
        // the previous request is still accepted.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/get_more_call_log");
            DataMap dataMap = putDataMapRequest.getDataMap();
            // A new timestamp replaces any request still waiting for a reply, so onDataChanged
            // drops the older reply when it arrives.
            mCallLogUpdateRequestTimeMillis = System.currentTimeMillis();
            dataMap.putLong("request_time_millis", mCallLogUpdateRequestTimeMillis);
            dataMap.putInt("request_call_log_count", count);
            PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
            PendingResult<DataApi.DataItemResult> pendingResult =
                    Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
            // As with the first fetch, the delivery result is only logged; the data arrives later
            // on /set_more_call_log.
            pendingResult.setResultCallback(
                new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        Status status = dataItemResult.getStatus();
                        boolean isSuccess = status.isSuccess();
                        Log.v(LOG_TAG, "DATA_PATH_GET_MORE_CALL_LOG, onResult(), isSuccess == " + isSuccess);

                        int statusCode = status.getStatusCode();
                        String statusMessage = status.getStatusMessage();
                        Log.v(LOG_TAG, "DATA_PATH_GET_MORE_CALL_LOG, onResult(), " + statusCode + ": " + statusMessage);
                    }
                });
        }
    }

    // Override from CallLogLoader.
    @Override
    public void loadMoreVipCallLog(int count)
    {
        // VIP counterpart of loadMoreCallLog: same guard, its own timestamp field, and the count
        // sent under request_vip_call_log_count.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/get_more_vip_call_log");
            DataMap dataMap = putDataMapRequest.getDataMap();
            // Overwriting this makes any earlier pending VIP reply fail the match in
            // onDataChanged.
            mVipCallLogUpdateRequestTimeMillis = System.currentTimeMillis();
            dataMap.putLong("request_time_millis", mVipCallLogUpdateRequestTimeMillis);
            dataMap.putInt("request_vip_call_log_count", count);
            PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
            PendingResult<DataApi.DataItemResult> pendingResult =
                    Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
            pendingResult.setResultCallback(
                new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        Status status = dataItemResult.getStatus();
                        boolean isSuccess = status.isSuccess();
                        Log.v(LOG_TAG, "DATA_PATH_GET_MORE_VIP_CALL_LOG, onResult(), isSuccess == " + isSuccess);
                        int statusCode = status.getStatusCode();
                        String statusMessage = status.getStatusMessage();
                        Log.v(LOG_TAG, "DATA_PATH_GET_MORE_VIP_CALL_LOG, onResult(), " + statusCode + ": " + statusMessage);
                    }
                }
            );
        }
    }

    // Override from CallMaker.
    @Override
    public void callOnPhone(String name, String formattedNumber, String number, String lastNineDigitImsi)
    {
        // When disconnected the tap does nothing and no confirmation pane appears.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // The formatted number is only displayed; the raw number and lastNineDigitImsi are
            // what get sent to the phone.
            mConfirmationName.setText(name);
            mConfirmationNumber.setText(formattedNumber);
            // Each call replaces the timer's previous listener, so only the latest name and number
            // can be sent.
            mConfirmationTimer.setListener(
                new DelayedConfirmationView.DelayedConfirmationListener() {
                    @Override
                    public void onTimerFinished(View view) {
                        // Checked again because the client may have disconnected during the
                        // countdown, for example if onPause ran; in that case the panes are
                        // restored and nothing is sent.
                        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                            // Captured here because the intent for the confirmation screen is
                            // built later inside the async result callback.
                            final Context   context             = view.getContext();
                            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/make_call");
                            DataMap         dataMap             = putDataMapRequest.getDataMap();
                            // The fresh timestamp keeps each call request distinct, so calling the
                            // same number twice in a row still writes changed data.
                            dataMap.putLong("request_time_millis", System.currentTimeMillis());
                            dataMap.putString("number", number);
                            dataMap.putString("last_nine_digit_imsi", lastNineDigitImsi);
                            PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
                            PendingResult<DataApi.DataItemResult> pendingResult =
                                            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
                            pendingResult.setResultCallback(
                                    new ResultCallback<DataApi.DataItemResult>() {
                                        @Override
                                        public void onResult(DataApi.DataItemResult dataItemResult)
                                        {
                                            Status status = dataItemResult.getStatus();
                                            boolean isSuccess = status.isSuccess();
                                            Log.v(LOG_TAG, "DATA_PATH_MAKE_CALL, onResult(), isSuccess == " + isSuccess);

                                            int statusCode = status.getStatusCode();
                                            String statusMessage = status.getStatusMessage();
                                            Log.v(LOG_TAG, "DATA_PATH_MAKE_CALL, onResult(), " + statusCode + ": " + statusMessage);

                                            // The confirmation screen appears only when the data
                                            // item was written; either way the data pane comes
                                            // back below.
                                            if (isSuccess) {
                                                // Let user know that the request is delivered.
                                                Intent intent =
                                                        new Intent(context, ConfirmationActivity.class);
                                                intent.putExtra(
                                                        "animation_type",
                                                        2
                                                );
                                                startActivity(intent);
                                            }
                                            // Restoring here, inside the result callback, keeps
                                            // the confirmation pane visible until the put
                                            // completes.
                                            mShowingDataView.setVisibility(View.VISIBLE);
                                            mConfirmationView.setVisibility(View.GONE);
                                        }
                                    }
                            );
                        } else {
                            mShowingDataView.setVisibility(View.VISIBLE);
                            mConfirmationView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onTimerSelected(View view)
                    {
                        // A tap resets the timer and nothing is sent from this path; the pane swap
                        // is posted to the view's queue to run after the current event handling.
                        mConfirmationTimer.reset();
                        view.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mShowingDataView.setVisibility(View.VISIBLE);
                                mConfirmationView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            );

            // Gives a 3000 ms window to tap and cancel before onTimerFinished sends the call
            // request.
            mConfirmationTimer.setTotalTimeMs(3000L);
            mConfirmationTimer.start();

            // The data pane is hidden only after the timer has started, and both panes are
            // restored on finish or cancel.
            mShowingDataView.setVisibility(View.GONE);
            mConfirmationView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both lists are converted first, with their blocking asset reads, on the calling thread; the
     * posted Runnable only updates the adapter and views.
     */
    private void showCallLog(
                  final boolean showVipCalls,
                  final int     previousRequestCallLogCount,
                  final ArrayList<DataMap> initialCallLogDataMapArrayList,
                  final boolean canLoadMoreCallLog,
                  final int     previousRequestVipCallLogCount,
                  final ArrayList<DataMap> vipCallLogDataMapArrayList,
                  final boolean canLoadMoreVipCallLog)
    {
        final ArrayList<Bundle> initialCallLogBundleArrayList
                                   = preProcessCallLog(initialCallLogDataMapArrayList);
        final ArrayList<Bundle> vipCallLogBundleArrayList
                                   = preProcessCallLog(vipCallLogDataMapArrayList);
        // Update UI components. Needed to run on UI thread.
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    // Two first-row columns when VIP calls are shown, otherwise one; the dots
                    // indicator below follows the same flag.
                    if (showVipCalls) {
                        mCallLogFragmentGridPagerAdapter.setFirstRowColumnCount(
                                2
                        );
                    } else {
                        mCallLogFragmentGridPagerAdapter.setFirstRowColumnCount(
                                1
                        );
                    }
                    // Each list is set with the count from the reply and its more-available flag,
                    // which the adapter uses to decide on further load-more requests.
                    mCallLogFragmentGridPagerAdapter.setCallLog(
                                                           previousRequestCallLogCount,
                                                           initialCallLogBundleArrayList,
                                                           canLoadMoreCallLog);
                    mCallLogFragmentGridPagerAdapter.setVipCallLog(
                                                           previousRequestVipCallLogCount,
                                                           vipCallLogBundleArrayList,
                                                           canLoadMoreVipCallLog);
                    // The first accepted reply swaps the loading view for the data view and hides
                    // any confirmation pane.
                    mLoadingView.setVisibility(View.GONE);
                    mShowingDataView.setVisibility(View.VISIBLE);
                    if (showVipCalls) {
                        mDotsPageIndicator.setVisibility(View.VISIBLE);
                    } else {
                        mDotsPageIndicator.setVisibility(View.GONE);
                    }
                    mConfirmationView.setVisibility(View.GONE);
                }
            }
        );
    }

    /**
     * Replaces only the normal list; column count and pane visibility are left as they are.
     */
    private void updateCallLog(final int previousRequestCallLogCount,
                               final ArrayList<DataMap> dataMapArrayList,
                               final boolean canLoadMore)
    {
        final ArrayList<Bundle> bundleArrayList = preProcessCallLog(dataMapArrayList);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallLogFragmentGridPagerAdapter.setCallLog(
                                                     previousRequestCallLogCount,
                                                     bundleArrayList,
                                                     canLoadMore);
            }
        });
    }

    /**
     * VIP counterpart of updateCallLog, calling setVipCallLog instead.
     */
    private void updateVipCallLog(final int previousRequestCallLogCount,
                                  final ArrayList<DataMap> dataMapArrayList,
                                  final boolean canLoadMore)
    {
        final ArrayList<Bundle> bundleArrayList = preProcessCallLog(dataMapArrayList);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallLogFragmentGridPagerAdapter.setVipCallLog(
                                                     previousRequestCallLogCount,
                                                     bundleArrayList,
                                                     canLoadMore);
            }
        });
    }

    /**
     * Converts each DataMap entry into a Bundle with upper-case keys, keeping the order received;
     * an empty list gives an empty result. A key renamed here must be renamed wherever these
     * Bundles are read.
     */
    private ArrayList<Bundle> preProcessCallLog(ArrayList<DataMap> dataMapArrayList)
    {
        ArrayList<Bundle> bundleArrayList = new ArrayList<>();
        // Process the incoming array. Read the thumbnail asset data through GoogleApiClient
        // as a byte array, and store each entry's fields in a bundle.
        for (DataMap element : dataMapArrayList) {
            // Process assets.
            byte[] byteArrayRoundedThumbnail = null;
            Asset roundedThumbnailAsset = element.getAsset("rounded_thumbnail_asset");
            // Entries without a thumbnail asset store a null byte array under the thumbnail key.
            if (roundedThumbnailAsset != null) {
                PendingResult<DataApi.GetFdForAssetResult> pendingResult =
                          Wearable.DataApi.getFdForAsset(mGoogleApiClient, roundedThumbnailAsset);
                // Blocks until the asset's data is available.
                DataApi.GetFdForAssetResult result = pendingResult.await();
                InputStream inputStream = result.getInputStream();
                // Copies in 1024-byte chunks: a 2500-byte thumbnail is read as 1024, 1024 and 452
                // bytes, then read returns -1 and the loop stops.
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream byteArrayOutputStream =
                                          new ByteArrayOutputStream();
                int readBytes;
                try {
                    while ((readBytes = inputStream.read(buffer)) != -1)
                    {
                        byteArrayOutputStream.write(buffer, 0 , readBytes);
                    }
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "preProcessCallLog(), crash while reading or closing input stream", e);
                }
                // Whatever was copied before an IOException is still kept as the thumbnail, so a
                // failed read can leave a partial image.
                byteArrayRoundedThumbnail = byteArrayOutputStream.toByteArray();
            }
            // Process other fields, creating bundle that will be stored.
            String  stringName = element.getString("name");
            String  stringFormattedNumber = element.getString("formatted_number");
            // A key missing from the DataMap yields 0 for the ints and null for the strings, and
            // those defaults are copied into the Bundle.
            int     intDuplicateCount = element.getInt("duplicate_count");
            int     intType = element.getInt("type");
            String  stringFormattedDate = element.getString("formatted_date");
            String  stringFormattedTime = element.getString("formatted_time");
            String  stringNumber = element.getString("number");
            String  stringLastNineDigitImsi = element.getString("last_nine_digit_imsi");
            // Bundle handed to the grid pager adapter.
            Bundle bundle = new Bundle();
            // These key names are what the Bundle's readers must use; each value is copied across
            // unchanged from its DataMap key.
            bundle.putByteArray("BYTE_ARRAY_ROUNDED_THUMBNAIL", byteArrayRoundedThumbnail);
            bundle.putString("STRING_NAME", stringName);
            bundle.putString("STRING_FORMATTED_NUMBER", stringFormattedNumber);
            bundle.putInt("INT_DUPLICATE_COUNT", intDuplicateCount);
            bundle.putInt("INT_TYPE", intType);
            bundle.putString("STRING_FORMATTED_DATE", stringFormattedDate);
            bundle.putString("STRING_FORMATTED_TIME", stringFormattedTime);
            bundle.putString("STRING_NUMBER", stringNumber);
            bundle.putString("STRING_LAST_NINE_DIGIT_IMSI", stringLastNineDigitImsi);
            // Add bundle to array list.
            bundleArrayList.add(bundle);
        }

        // One Bundle per input entry, in the same order as the phone sent them.
        return bundleArrayList;
    }
}
