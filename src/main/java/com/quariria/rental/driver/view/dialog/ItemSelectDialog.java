/*
 * Base dialog fragment that renders a vertical list of text choices from getItemList into the
 * dialog_itemselect layout and forwards a tapped row's key and label to a listener supplied by the
 * subclass. onCreateView removes the title bar, makes the window background transparent, inflates
 * the layout, obtains the listener and then builds the rows. The listener has to exist before the
 * rows are built, because each click handler reads that field. Subclasses override getItemList and
 * createOnItemSelectedListener, and may override setItemAttribute to style each row.
 */
package com.quariria.rental.driver.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quariria.rental.driver.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class ItemSelectDialog extends AppCompatDialogFragment {

    private View contentsView;
    private LinearLayout ll_itemContainer;
    private OnItemSelectedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // requestFeature has to run before the dialog's content is set; onCreateView comes before
        // the fragment attaches its view to the dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Inflated with a null parent, so the layout's root layout params are not applied from a
        // container.
        contentsView = View.inflate(getContext(), R.layout.dialog_itemselect, null);
        ll_itemContainer = contentsView.findViewById(R.id.ll_itemContainer);

        listener = createOnItemSelectedListener();
        initItemList();

        return contentsView;
    }

    /**
     * getTag() is null on a fragment not yet added, so it is added without a tag.
     * commitAllowingStateLoss lets show succeed even after the host has saved its state.
     */
    public void show(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, getTag());
        transaction.commitAllowingStateLoss();
    }

    /**
     * The default is an empty map, which builds no rows.
     */
    protected LinkedHashMap<Integer, String> getItemList() {
        LinkedHashMap<Integer, String> items = new LinkedHashMap<>();
        return items;
    }

    protected abstract OnItemSelectedListener createOnItemSelectedListener();

    protected void setItemAttribute(TextView textView) {
    }

    private void initItemList() {

        LinkedHashMap<Integer, String> itemMap = getItemList();
        // Keys are sorted ascending, and the map's insertion order is ignored. For example, {2:
        // gallery, 1: camera} displays camera then gallery.
        List<Integer> displaySettingList = new ArrayList<>(itemMap.keySet());
        Collections.sort(displaySettingList); // display 순서 설정

        for (int index = 0; index < displaySettingList.size(); index++) {
            Integer key = displaySettingList.get(index);
            String value = itemMap.get(key);

            // Each row gets 18dp vertical padding, text size 20 (sp, the default unit of
            // setTextSize), and the dark_alpha87 color.
            TextView itemTextView = createTextView(getContext(), value, 18, 20, getContext().getResources().getColor(R.color.dark_alpha87));
            itemTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each handler captures its own key and value, so a tap reports the row that
                    // was tapped.
                    listener.onItemSelected(key, value);
                }
            });

            ll_itemContainer.addView(itemTextView);

            // Separators go only between rows: two items get one separator, and a single item gets
            // none.
            if (index < displaySettingList.size() - 1) {
                View separator = createSeparator(getContext(), 1, getContext().getResources().getColor(R.color.dark_alpha26));
                ll_itemContainer.addView(separator);
            }
        }
    }

    private TextView createTextView(Context context, String text, int paddingInDp, float textSize, int textColor) {

        // Converts dp to pixels by screen density; for example, at density 3.0, 18dp becomes 54px.
        int paddingInPixel = Math.round((context.getResources().getDisplayMetrics().density) * paddingInDp);

        TextView textView = new TextView(context);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(linearLayoutParams);
        textView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        textView.setPadding(0, paddingInPixel, 0, paddingInPixel);

        // The subclass hook runs after all defaults are set, so anything it changes overrides
        // them.
        setItemAttribute(textView);

        return textView;
    }

    private View createSeparator(Context context, int heightInDp, int dividerColor) {
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightInDp);
        imageView.setLayoutParams(linearLayoutParams);
        imageView.setBackgroundColor(dividerColor);
        return imageView;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int key, String value);
    }
}
