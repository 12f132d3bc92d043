package com.teltario.asusincallui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.asusincallui.util.PermissionsUtil;
import com.teltario.asusincallui.util.TelecomUtil;
import com.teltario.asusincallui.util.TelephonyUtil;
import com.teltario.asusincallui.widget.ThemeAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AsusSelectPhoneAccountDialogFragment extends BaseDialogFragment {
    private static final String TAG = "AsusSelectPhoneAccountDialogFragment";

    /**
     * Mirrors the footer checkbox. It is restored in onCreateDialog, written out in
     * onSaveInstanceState, and sent along with the chosen handle.
     */
    private boolean isDefaultChecked;
    /**
     * Reset to false on every onCreateDialog and set by selectAccount. onStop reads it to tell a
     * real choice from a cancel.
     */
    private boolean hasSelectedAccount;
    /**
     * Starts empty, so a dialog built with no waiting call still has a list to show. Adapter
     * positions index straight into this list, which onAccountClicked relies on.
     */
    private List<DataHolder> accountHolders = Collections.emptyList();

    /**
     * One row's data. Only handle is always set; the other fields stay null when the PhoneAccount
     * lookup fails.
     */
    private static class DataHolder {
        PhoneAccountHandle handle;
        CharSequence label;
        CharSequence number;
        String simName;
        Drawable icon;
    }

    private class SelectAccountListAdapter extends ArrayAdapter<DataHolder> {
        private final LayoutInflater inflater;

        SelectAccountListAdapter(Context context, List<DataHolder> accountHolders) {
            super(context, R.layout.asus_select_account_list_item, accountHolders);
            inflater = context.getSystemService(LayoutInflater.class);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows keep their ViewHolder as the view tag, so findViewById runs only once
            // per inflated row.
            if (view == null) {
                view = inflater.inflate(R.layout.asus_select_account_list_item, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final DataHolder holder = getItem(position);
            if (holder != null) {
                viewHolder.bind(holder);
            }
            return view;
        }

        private class ViewHolder {
            private final TextView labelView;
            private final TextView numberView;
            private final ImageView iconView;

            ViewHolder(final View view) {
                labelView = (TextView) view.findViewById(R.id.label);
                numberView = (TextView) view.findViewById(R.id.number);
                iconView = (ImageView) view.findViewById(R.id.icon);
            }

            /**
             * A non-empty SIM name puts the label in brackets after it. For example, SIM name "SIM
             * 1" and label "Net" display as "SIM 1 (Net)".
             */
            void bind(final DataHolder holder) {
                CharSequence label = holder.label;
                if (!TextUtils.isEmpty(holder.simName)) {
                    label = holder.simName + " (" + holder.label + ")";
                }
                CharSequence number = holder.number;
                // A missing number shows the unknown-number string instead. A real number is
                // wrapped left-to-right so its digits and a leading "+" keep their order in
                // right-to-left layouts.
                if (TextUtils.isEmpty(holder.number)) {
                    number = getString(R.string.dsds_unknown_number);
                } else {
                    number = BidiFormatter.getInstance().unicodeWrap(holder.number,
                            TextDirectionHeuristics.LTR);
                }

                labelView.setText(label);
                // Wraps whichever text was chosen above, so the fallback string is also laid out
                // left-to-right.
                numberView.setText(BidiFormatter.getInstance().unicodeWrap(number, TextDirectionHeuristics.LTR));
                numberView.setVisibility(TextUtils.isEmpty(number) ? View.GONE : View.VISIBLE);
                iconView.setImageDrawable(holder.icon);
                // The number passes through Log.redact before it reaches the verbose log.
                Log.verboseTagged(getLogTag(), "bindData: Label=" + label + ", number=" + Log.redact(number));
            }
        }
    }

    /**
     * position is the row index, and it matches accountHolders because toDataHolders keeps the
     * handle order.
     */
    private void onAccountClicked(DialogInterface dialog, int position) {
        DataHolder holder = accountHolders.get(position);
        selectAccount(holder);
    }

    /**
     * Also runs when onCreateDialog calls setChecked, because the listener is attached first.
     */
    private void onDefaultCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        isDefaultChecked = isChecked;
    }

    /**
     * The flag is set before the hand-off, so the close path in onStop does not also dismiss the call
     * list.
     */
    private void selectAccount(DataHolder holder) {
        hasSelectedAccount = true;
        InCallPresenter.getInstance().onPhoneAccountSelected(holder.handle, isDefaultChecked);
    }

    /**
     * Builds one holder per handle, in the same order as the handles.
     */
    private List<DataHolder> toDataHolders(List <PhoneAccountHandle> handles) {
        final List<DataHolder> list = new ArrayList(handles.size());
        for (final PhoneAccountHandle handle : handles) {
            list.add(buildDataHolder(handle));
        }
        return list;
    }

    /**
     * Counts an account as telephony when the com.android.phone package owns its component. It is
     * used only to decide the icon tint.
     */
    private boolean isTelephonyAccount(PhoneAccountHandle account) {
        return "com.android.phone".equals(account.getComponentName().getPackageName());
    }

    static String getLogTag() { return TAG; }

    /**
     * When the PhoneAccount lookup fails, the row shows an empty label and the unknown-number
     * text.
     */
    private DataHolder buildDataHolder(PhoneAccountHandle handle) {
        final DataHolder holder = new DataHolder();
        holder.handle = handle;
        final PhoneAccount account = TelecomUtil.getPhoneAccount2(getContext(), handle);
        if (account == null) {
            return holder;
        }

        // The operator name is read only with read-phone-state permission and a TelephonyManager
        // for this handle. Otherwise the empty check below falls back to the account label.
        if (PermissionsUtil.hasReadPhoneStatePermission(getContext())) {
            final TelephonyManager telephonyManager =
                    TelephonyUtil.getTelephonyManagerForHandle(getContext(), handle);
            if (telephonyManager != null) {
                holder.label = telephonyManager.getNetworkOperatorName();
                Log.verbose(this, "convertToData: NetworkOperatorName == " + holder.label);
            }
        }

        if (TextUtils.isEmpty(holder.label)) {
            holder.label = account.getLabel();
            Log.verbose(this, "convertToData: Account Label == " + holder.label);
        }

        // SIM names are added only on multi-SIM devices, looked up by the subscription's slot
        // index.
        if (TelephonyUtil.hasMultipleSims(getContext())) {
            final SubscriptionInfo subscriptionInfo =
                    TelephonyUtil.getSubscriptionInfo(getContext(), handle);
            if (subscriptionInfo != null) {
                holder.simName =
                        TelephonyUtil.getSimName(getContext(), subscriptionInfo.getSimSlotIndex());
                Log.verbose(this, "convertToData: simName == " + holder.simName);
            }
        }

        String number = TelecomUtil.getLine1Number2(getContext(), handle);
        Log.verbose(this, "convertToData: line 1 number == " + Log.redact(number));
        if (TextUtils.isEmpty(number)) {
            final Uri handleUri = account.getAddress();
            Log.verbose(this, "convertToData: address == " + Log.redact(handleUri));

            if (handleUri != null) {
                number = handleUri.getSchemeSpecificPart();
                Log.verbose(this, "convertToData: schemeSpecificPart == " + Log.redact(number));
            }
        }

        // Marks the number so text-to-speech reads it as a phone number rather than as a plain
        // integer.
        holder.number = PhoneNumberUtils.createTtsSpannable(number);
        // The icon is loaded only when the account supplies one. Otherwise the row has no icon and
        // the tint step is skipped.
        holder.icon = account.getIcon() == null ? null : account.getIcon().loadDrawable(getContext());

        if (holder.icon != null && !getThemeState().isLightMode()
                && isTelephonyAccount(handle)) {
            // Near-opaque white tint for SIM icons on a non-light theme
            holder.icon.setTint(0xE5FFFFFF);
        }
        return holder;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreateDialog reads back, so the checkbox state survives recreation.
        outState.putBoolean("is_default_checked", isDefaultChecked);
    }

    @Override
    public void onStop() {
        // Stopping without a choice counts as a cancel and dismisses the call list. A
        // configuration change is excluded because the dialog is rebuilt afterwards.
        if (!hasSelectedAccount && !getActivity().isChangingConfigurations()) {
            InCallPresenter.getInstance().dismissCallList();
        }
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the checkbox state saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            isDefaultChecked = savedInstanceState.getBoolean("is_default_checked");
        }
        // Cleared on each build, so a choice made in an earlier instance does not stop this one's
        // cancel from dismissing the call list.
        hasSelectedAccount = false;

        // With no waiting call, accountHolders keeps its current value, so a first build shows
        // only the title and the checkbox.
        final Call call = CallList.getInstance().getWaitingForAccountCall();
        if (call != null) {
            accountHolders = toDataHolders(call.getAccountHandles());
        }

        final AlertDialog.Builder builder =
                new ThemeAlertDialog.Builder(requireActivity(), getThemeState());
        // Uses the builder's context so the rows take the dialog's theme.
        final SelectAccountListAdapter listAdapter = new SelectAccountListAdapter(builder.getContext(), accountHolders);
        final AlertDialog selectAccountDialog = builder.setTitle(R.string.select_phone_account_for_calls)
                .setAdapter(listAdapter, this::onAccountClicked)
                .create();

        // Inflated against the list view without attaching, so layout params come from the list;
        // addFooterView attaches it below.
        final LinearLayout defaultAccountCheckBoxLayout =
                (LinearLayout) LayoutInflater.from(builder.getContext())
                        .inflate(R.layout.default_account_checkbox,
                                selectAccountDialog.getListView(), false);
        final CheckBox checkbox =
                (CheckBox) defaultAccountCheckBoxLayout.findViewById(R.id.default_account_checkbox_view);
        // The listener is set before setChecked, so applying the restored value goes through
        // onDefaultCheckedChanged and leaves the field unchanged.
        checkbox.setOnCheckedChangeListener(this::onDefaultCheckedChanged);
        checkbox.setChecked(isDefaultChecked);

        // The checkbox tint is replaced only in dark mode; other themes keep the default tint.
        if (getThemeState().isDarkMode()) {
            checkbox.setButtonTintList(getThemeState().getCheckBoxColorList());
        }
        selectAccountDialog.getListView().addFooterView(defaultAccountCheckBoxLayout);

        return selectAccountDialog;
    }
}
