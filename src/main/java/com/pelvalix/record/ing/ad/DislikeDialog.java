/*
 * Custom dislike dialog for banner ads that lists the ad's filter words and reports the one
 * tapped. The constructor flattens the nested words into a list of leaves, FilterAdapter shows one
 * centred text row per leaf in the SDK's dislike list view, and a tap dismisses the dialog before
 * handing the word to the listener. AdManager uses that listener to clear the banner container.
 */
package com.pelvalix.record.ing.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.PersonalizationPrompt;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;
import com.bytedance.sdk.openadsdk.dislike.TTDislikeListView;
import com.pelvalix.record.ing.R;

import java.util.ArrayList;
import java.util.List;

public class DislikeDialog extends TTDislikeDialogAbstract {

    final DislikeInfo dislikeInfo;
    final List<FilterWord> filterWords;
    final PersonalizationPrompt personalizationPrompt;
    private FilterSelectListener listener;

    public interface FilterSelectListener {
        void onFilterSelected(FilterWord word);
    }

    /**
     * info must not be null, since its filter words and prompt are read straight away.
     */
    public DislikeDialog(Context context, DislikeInfo info) {
        super(context);
        dislikeInfo = info;
        filterWords = flattenFilterWords(info.getFilterWords());
        personalizationPrompt = info.getPersonalizationPrompt();
    }

    /**
     * Recursive: words with second-level options are replaced by their leaves, so [A, B{B1, B2},
     * C] becomes [A, B1, B2, C], and a null list gives an empty one.
     */
    private List<FilterWord> flattenFilterWords(List<FilterWord> words) {
        List<FilterWord> list = new ArrayList<>();
        if (words != null) {
            for (FilterWord word : words) {
                if (word.hasSecondOptions()) {
                    list.addAll(flattenFilterWords(word.getOptions()));
                } else {
                    list.add(word);
                }
            }
        }
        return list;
    }

    @Override
    public int getLayoutId() {
        return R.layout.login_dialog_dislike;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return null;
    }

    @Override
    public int[] getTTDislikeListViewIds() {
        // Reports the same list view id that onCreate looks up.
        return new int[]{R.id.lv_dislike_custom};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TTDislikeListView listView = findViewById(R.id.lv_dislike_custom);
        listView.setAdapter(new FilterAdapter());
        listView.setOnItemClickListener((parent, view, position, id) -> onFilterItemClick(parent, view, position, id));
    }

    private void onFilterItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is dismissed before the listener runs, whether or not a listener is set.
        dismiss();
        if (listener != null) {
            FilterWord word = null;
            // If the item cannot be read as a FilterWord, the listener still fires, with null.
            try {
                word = (FilterWord) parent.getAdapter().getItem(position);
            } catch (Throwable ignored) {
            }
            listener.onFilterSelected(word);
        }
    }

    public void setListener(FilterSelectListener listener) {
        this.listener = listener;
    }

    class FilterAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return filterWords == null ? 0 : filterWords.size();
        }

        @Override
        public Object getItem(int position) {
            return filterWords == null ? null : filterWords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FilterWord word = (FilterWord) getItem(position);
            // A new TextView is built for every row rather than reusing convertView; padding is 40
            // pixels on each side.
            TextView textView = new TextView(getContext());
            textView.setPadding(40, 40, 40, 40);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            textView.setText(word.getName());
            return textView;
        }
    }
}
