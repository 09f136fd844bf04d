/*
 * Shows search suggestions as rows of text with a search icon. refreshAdapter swaps in a new
 * suggestion list and redraws. getView reuses convertView and caches its child views in the view
 * tag.
 */
package com.neo.mobile.onegram.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neo.mobile.onegram.R;

import java.util.List;

public class YouTubeAutoCompleteAdapter extends BaseAdapter {


    /**
     * Must not be null, because getCount and getItem read it without a check.
     */
    private List<YouTubeAutoCompleteItem> queryArray;
    Context mCtx;
    private final LayoutInflater inflater;

    public YouTubeAutoCompleteAdapter(Context context, List<YouTubeAutoCompleteItem> entries) {
        this.queryArray = entries;
        this.mCtx = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show on the next redraw.
     */
    public void refreshAdapter(List<YouTubeAutoCompleteItem> entries){
        this.queryArray = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return queryArray.size();
    }

    @Override
    public YouTubeAutoCompleteItem getItem(int i) {
        // Throws for an index outside the list, whereas getView checks the size first.
        return queryArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null)
            convertView = inflater.inflate(R.layout.youtube_autocomplete_list_item, null);

        TextView txtSearch = ViewHolderHelper.get(convertView, R.id.youtube_autocomplete_item_txt_search);
        ImageView imageView  = ViewHolderHelper.get(convertView, R.id.youtube_autocomplete_item_img_type);

        // A position past the end of a list that shrank returns the row unchanged, still holding
        // its earlier text.
        if(queryArray.size() <= position)
            return convertView;
        YouTubeAutoCompleteItem item = queryArray.get(position);
        // A null item keeps the row's previous text but still gets the search icon below.
        if(item != null) {
            // An empty title clears the text a recycled row may still show.
            if(!TextUtils.isEmpty(item.title))
                txtSearch.setText(item.title);
            else
                txtSearch.setText("");
        }
        // Every row gets the same search icon, whatever the item.
        imageView.setImageResource(R.drawable.actionbar_btn_search);

        return convertView;
    }

    /**
     * Caches child views in a SparseArray tag keyed by view id and creates the cache on first use.
     */
    public static class ViewHolderHelper {
        public static <T extends View> T get(View view, int id) {
            SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
            if (viewHolder == null) {
                viewHolder = new SparseArray<View>();
                view.setTag(viewHolder);
            }
            View childView = viewHolder.get(id);
            if (childView == null) {
                childView = view.findViewById(id);
                viewHolder.put(id, childView);
            }
            return (T) childView;
        }
    }
}
