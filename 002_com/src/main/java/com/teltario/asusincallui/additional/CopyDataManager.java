/*
 * Copies in-call settings and user-added IVR numbers to the dialer through
 * CommunicateWithDialerHelper, always on a background thread. registerListeners subscribes to IVR
 * database changes and to the named preferences file, then sends a full snapshot unless a success
 * flag in the default preferences says one already went through. Afterwards each watched
 * preference change or IVR change is forwarded on its own. unregisterListeners detaches the same
 * two listeners.
 */
package com.teltario.asusincallui.additional;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.teltario.asusincallui.CommunicateWithDialerHelper;
import com.teltario.asusincallui.InCallPreferences;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.ivr.IvrDbHelper;
import com.teltario.asusincallui.ivr.IvrNumber;

import java.util.ArrayList;

public class CopyDataManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Context context;
    private final IvrDbHelper ivrDbHelper;
    private final InCallPreferences preferences;

    public CopyDataManager(Context context){
        this.context = context;
        ivrDbHelper = IvrDbHelper.getInstance(context);
        preferences = new InCallPreferences(this.context);
    }

    public void registerListeners()
    {
        ivrDbHelper.addOnChangeListener(ivrChangeListener);
        // Listens on the file named here, while the sent-all flag is kept in the default
        // preferences.
        context.getSharedPreferences("com.teltario.asusincallui_preferences", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

        // The full send repeats on each registration until one succeeds, since a failure stores
        // false.
        Boolean hasSentAll = hasSentAllPrefs();
        if (!hasSentAll){
            sendAllPrefs();
        }
    }

    public void unregisterListeners()
    {
        ivrDbHelper.removeOnChangeListener(ivrChangeListener);
        context.getSharedPreferences("com.teltario.asusincallui_preferences", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }

    private Boolean hasSentAllPrefs()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("asus_has_send_all_prefs_data_to_dialer", false);
    }

    public void saveHasSentAllPrefs(Boolean value)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("asus_has_send_all_prefs_data_to_dialer", value).apply();
    }

    public void sendAllPrefs()
    {
        // AsyncTask.execute and commands.execute() both use AsyncTask's default serial executor,
        // so the preference snapshot is sent before the IVR list.
        AsyncTask.execute( () -> sendAllPrefsToDialer()
        );
        sendIvrNumbersToDialer();
    }

    private void sendAllPrefsToDialer()
    {
        // The bulk send carries four values; asus_enable_heads_up_notification is not among them
        // and reaches the dialer only through onSharedPreferenceChanged.
        boolean isSuccess = CommunicateWithDialerHelper.sendAllPrefs(context,
                preferences.isIncomingCallAnimationEnabled(), preferences.isProximitySensorEnabled(),
                preferences.isAutoDisplayDialpad(), preferences.isCallRecordingNeedConfirm());

        Log.verboseTagged("CopyDataManager", "[Send all prefs to dialer] result success = " + isSuccess);
        // Only this result sets the flag; the IVR send's outcome does not affect it.
        saveHasSentAllPrefs(isSuccess);

    }

    public void sendIvrNumbersToDialer() {
        AsyncTask<Void, Void, ArrayList<IvrNumber> >commands = new AsyncTask<Void, Void, ArrayList<IvrNumber>>() {
                    @Override
            protected ArrayList<IvrNumber> doInBackground(Void... voids) {
                SQLiteDatabase db = ivrDbHelper.getReadableDatabase();
                String[] projection = {"number", "preferred_contact_id_or_zero"};
                // Get not preloaded ivr
                Cursor cursor = db.query("numbers", projection, "is_preload=?",
                        new String[]{"0"}, null, null, null);
                // Builds one IvrNumber per matching row; a null cursor yields an empty list.
                ArrayList<IvrNumber> ivrNumberArray = new ArrayList<>();
                if (cursor != null) {
                    long id;
                    String number;
                    final int number_index = cursor.getColumnIndex("number");
                    final int contact_index = cursor.getColumnIndex("preferred_contact_id_or_zero");
                    while (cursor.moveToNext()) {
                        number = cursor.getString(number_index);
                        id = cursor.getLong(contact_index);
                        ivrNumberArray.add(new IvrNumber(number, id));
                    }
                    cursor.close();
                }

                // With no rows nothing is sent at all.
                if (ivrNumberArray.size() > 0) {
                    ArrayList<String> numbers = new ArrayList<>();
                    ArrayList<String> ids = new ArrayList<>();
                    // The two lists stay index-aligned; e.g. two rows give two numbers and two id
                    // strings in the same order, each id taken from getSubId.
                    for (IvrNumber commandInfo : ivrNumberArray) {
                        numbers.add(commandInfo.getNumber());
                        ids.add(String.valueOf(commandInfo.getSubId()));
                    }

                    Log.verboseTagged("CopyDataManager", "IvrNumber count = " + ivrNumberArray.size());
                    boolean isSuccess = CommunicateWithDialerHelper.sendIvrNumberList(context, numbers, ids);
                    Log.verboseTagged("CopyDataManager", "[Send IvrNumber list to Dialer] isSuccess = " + isSuccess);
                }
                return ivrNumberArray;
            }
        };
        commands.execute();
    }

    public void sendSinglePrefAsync(String key, Boolean value)
    {
        // Runs on the same serial executor as the other sends, so single-key updates reach the
        // helper in the order they were queued.
        AsyncTask.execute(() -> sendSinglePrefToDialer(key, value));
    }

    private void sendSinglePrefToDialer(String key, Boolean value)
    {
        Log.verboseTagged("CopyDataManager", "key = " + key + ", value = " + value);
        boolean isSuccess = CommunicateWithDialerHelper.sendSinglePref(context, key, value);
        Log.verboseTagged("CopyDataManager", "[Send single pref to dialer] isSuccess = " + isSuccess);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.debugTagged("CopyDataManager", "preference = " + key);
        switch (key) {
            case "asus_auto_display_dialpad":
            case "asus_enable_heads_up_notification":
            case "asus_enable_incoming_call_animation":
            case "asus_enable_proximity_sensor":
            case "asus_call_recording_need_confirm_before_start":
                // A missing key is read as true; e.g. removing asus_enable_proximity_sensor from
                // the file sends true. Keys other than these five are ignored.
                sendSinglePrefAsync(key, sharedPreferences.getBoolean(key, true));
                break;
        }
    }

    private final IvrDbHelper.OnChangeListener ivrChangeListener = new IvrDbHelper.OnChangeListener() {

        @Override
        public void onNumberChanged(Boolean isAddNewNumber, String numbers, Long contactId) {
            // Each change is sent separately on the serial executor; the numbers string is
            // redacted before logging.
            AsyncTask.execute(() -> sendToDialer(numbers, isAddNewNumber, contactId));
        }

        private void sendToDialer(String numbers, Boolean isAddNewNumber, Long contactId) {
            Log.debugTagged("CopyDataManager", "numbers = " + Log.redact(numbers));
            Log.verboseTagged("CopyDataManager", "[Update IvrNumber to Dialer] isAddNewNumber = " + isAddNewNumber);
            boolean isSuccess = CommunicateWithDialerHelper.sendIvrNumber(context, numbers, contactId, isAddNewNumber);
            Log.verboseTagged("CopyDataManager", "[Update IvrNumber to Dialer] isSuccess = " + isSuccess);
        }
    };
}
