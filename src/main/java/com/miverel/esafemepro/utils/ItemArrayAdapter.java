/*
 * Fills R.layout.row_item rows from Item objects and reuses a recycled row when the list view
 * offers one. For a non-null item, getView sets every field on each call, so a reused row shows
 * nothing left over from its previous item.
 */
package com.miverel.esafemepro.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.models.Item;
import com.miverel.esafemepro.models.StringView;

import java.util.List;

/**
 * Menu rows: the item's image at its alpha, its title and its descriptor in their colours.
 */
public class ItemArrayAdapter extends ArrayAdapter<Item> {

    public ItemArrayAdapter(Context context, List<Item> items) {
        super(context, R.layout.row_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.row_item, parent, false);
        Item item = getItem(position);
        // With a null item the row is returned unchanged, so a recycled row keeps whatever it
        // showed before.
        if (item != null) {
            ImageView image = row.findViewById(R.id.image);
            image.setImageDrawable(item.getImage());
            image.setImageAlpha(item.getAlpha());
            show(row.findViewById(R.id.title), item.getTitle());
            show(row.findViewById(R.id.descriptor), item.getDescriptor());
        }
        return row;
    }

    private static void show(TextView textView, StringView stringView) {
        if (stringView != null) {
            textView.setText(stringView.getText());
            textView.setTextColor(stringView.getColor());
        } else {
            // Clears the text so a recycled row does not keep the previous item's text. The colour
            // is left as it was.
            textView.setText("");
        }
    }
}
