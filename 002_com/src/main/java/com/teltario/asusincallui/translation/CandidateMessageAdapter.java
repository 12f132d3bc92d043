/*
 * Supplies the rows of a candidate-text list: one advisory line followed by five sample sentences,
 * optionally read in a chosen locale. updateCandidates rebuilds the whole list and notifies the
 * adapter; until it is first called, the list is empty. Row 0 is drawn in the accent color and
 * cannot be selected, while the sample rows are white and enabled.
 */
package com.teltario.asusincallui.translation;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltario.asusincallui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CandidateMessageAdapter extends BaseAdapter {
    private Context context;
    private final List<String> candidates = new ArrayList<>();

    CandidateMessageAdapter(Context context) {
        this.context = context;
    }

    public void updateCandidates(Locale locale) {
        // A null context leaves the previous list unchanged.
        if (context == null) {
            return;
        }
        candidates.clear();
        candidates.add(context.getString(R.string.translation_input_sample_advisory));
        // The advisory in row 0 always uses the current configuration. Only the samples come from
        // a copy of that configuration set to the given locale, so the app's own configuration
        // stays unchanged. A configured context is created again for each sample.
        if (locale != null) {
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(locale);
            candidates.add(context.createConfigurationContext(config).getText(R.string.translation_input_sample_tex1).toString());
            candidates.add(context.createConfigurationContext(config).getText(R.string.translation_input_sample_tex2).toString());
            candidates.add(context.createConfigurationContext(config).getText(R.string.translation_input_sample_tex3).toString());
            candidates.add(context.createConfigurationContext(config).getText(R.string.translation_input_sample_tex4).toString());
            candidates.add(context.createConfigurationContext(config).getText(R.string.translation_input_sample_tex5).toString());
        } else {
            candidates.add(context.getString(R.string.translation_input_sample_tex1));
            candidates.add(context.getString(R.string.translation_input_sample_tex2));
            candidates.add(context.getString(R.string.translation_input_sample_tex3));
            candidates.add(context.getString(R.string.translation_input_sample_tex4));
            candidates.add(context.getString(R.string.translation_input_sample_tex5));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return candidates.size();
    }

    @Override
    public Object getItem(int position) {
        return candidates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the row index rather than the text.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused. Text and color are set on every bind, so a reused row does
        // not keep the advisory's accent color.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.asus_translation_candidate_list_item, parent, false);
        }

        final TextView textView = convertView.findViewById(R.id.asus_translation_candidate_list_item_text);
        textView.setText(candidates.get(position));

        int color = (position == 0)
                ? context.getColor(R.color.asus_call_button_button_icon_selected_color)
                : Color.WHITE;
        textView.setTextColor(color);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Row 0 is the advisory, so it is reported as disabled and cannot be clicked.
        return (position == 0) ? false : true;
    }
}
