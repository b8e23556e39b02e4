package app.transition;

import android.util.SparseArray;
import android.view.View;

/**
 * Lookup tables for captured views: values per view, and views by int id, by item id and by name.
 */
class TransitionViewMaps {
    final androidx.collection.a_2<View, TransitionValues> viewValues = new androidx.collection.a_2<>();
    final SparseArray<View> idViews = new SparseArray<>();
    final androidx.collection.d_2<View> itemIdViews = new androidx.collection.d_2<>();
    final androidx.collection.a_2<String, View> nameViews = new androidx.collection.a_2<>();
}
