/*
 * Holds four lookup tables for captured transition state: captured values keyed by view, plus
 * views keyed by int id, long item id and string name.
 */
package app.transition;

import android.util.SparseArray;
import android.view.View;

import androidx.transition.TransitionValues;

class TransitionViewMaps {
    final androidx.collection.ArrayMap<View, TransitionValues> viewValues = new androidx.collection.ArrayMap<>();
    final SparseArray<View> idViews = new SparseArray<>();
    final androidx.collection.LongSparseArray<View> itemIdViews = new androidx.collection.LongSparseArray<>();
    final androidx.collection.ArrayMap<String, View> nameViews = new androidx.collection.ArrayMap<>();
}
