/*
 * Caches child-view lookups in a SparseArray kept as the parent view's tag, so repeated lookups of
 * an id that was found skip findViewById.
 */
package com.neo.mobile.onegram.utils.ui;

import android.util.SparseArray;
import android.view.View;

public class ViewHolderHelper {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        // The tag must be unset or a SparseArray stored here; any other tag object fails this
        // cast.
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
