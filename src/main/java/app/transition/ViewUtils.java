/*
 * Both methods recurse up to the root first, so each parent's step is in place before the child's
 * step is added; one method builds the inverse of the other's matrix.
 */
package app.transition;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

/**
 * Maps a matrix between a view's coordinates and the window's, through its parents' positions,
 * scrolls and transforms.
 */
class ViewUtils {
    static void transformMatrixToGlobal(View view, Matrix matrix) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View vp = (View) parent;
            // Pre-multiplying after the recursion means a point goes through the innermost view's
            // step first, then each parent's step outward.
            transformMatrixToGlobal(vp, matrix);
            // Children are drawn shifted by the parent's scroll, so the scroll is subtracted: a
            // view at left 10, top 20 inside a root at 0,0 scrolled down 5 maps its point (0,0) to
            // (10,15).
            matrix.preTranslate(-vp.getScrollX(), -vp.getScrollY());
        }
        matrix.preTranslate(view.getLeft(), view.getTop());
        Matrix vm = view.getMatrix();
        if (!vm.isIdentity()) {
            // An identity matrix would change nothing, so it is skipped.
            matrix.preConcat(vm);
        }
    }

    static void transformMatrixToLocal(View view, Matrix matrix) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View vp = (View) parent;
            transformMatrixToLocal(vp, matrix);
            // Post-multiplying undoes the steps in reverse order: the parent's scroll is added
            // back before the view's own offset is removed.
            matrix.postTranslate(vp.getScrollX(), vp.getScrollY());
        }
        matrix.postTranslate(-view.getLeft(), -view.getTop());
        Matrix vm = view.getMatrix();
        if (!vm.isIdentity()) {
            Matrix inverse = new Matrix();
            // A transform that can't be inverted, such as a scale of 0, is skipped, so the result
            // lacks that view's own transform.
            if (vm.invert(inverse)) {
                matrix.postConcat(inverse);
            }
        }
    }
}
