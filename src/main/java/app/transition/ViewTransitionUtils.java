/*
 * Renders a view into an ImageView placed in scene-root coordinates, and combines two animators
 * into one. createSnapshot builds a matrix that maps the view into scene-root space and maps the
 * view's bounds through it. It then has captureBitmap draw the view with that matrix into a bitmap
 * capped near one megapixel. Three static flags, fixed at class load, decide whether window
 * attachment is checked, whether a detached view is moved into the overlay while it is drawn, and
 * whether drawing goes through a Picture recording.
 */
package app.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

class ViewTransitionUtils {
    private static final boolean windowCheckEnabled;
    private static final boolean overlayReparentEnabled;
    private static final boolean pictureRecordingEnabled;

    static {
        int sdkInt = Build.VERSION.SDK_INT;
        windowCheckEnabled = true;
        overlayReparentEnabled = true;
        // Bitmap.createBitmap(Picture) exists only from API 28, so older devices draw straight
        // into an ARGB_8888 bitmap instead.
        pictureRecordingEnabled = sdkInt >= 28;
    }

    static View createSnapshot(ViewGroup sceneRoot, View view, View parent) {
        Matrix matrix = new Matrix();
        // Starts by undoing the parent's scroll, so the view is placed where it is drawn rather
        // than where it is laid out.
        matrix.setTranslate(-parent.getScrollX(), -parent.getScrollY());
        ViewUtils.transformMatrixToGlobal(view, matrix);
        ViewUtils.transformMatrixToLocal(sceneRoot, matrix);
        RectF bounds = new RectF(0, 0, view.getWidth(), view.getHeight());
        // After mapping, bounds holds the view's rectangle in scene-root coordinates; the rounded
        // edges become the snapshot's layout box.
        matrix.mapRect(bounds);
        int left = Math.round(bounds.left);
        int top = Math.round(bounds.top);
        int right = Math.round(bounds.right);
        int bottom = Math.round(bounds.bottom);

        ImageView snapshot = new ImageView(view.getContext());
        snapshot.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // captureBitmap changes this matrix with further translate and scale steps, so its value
        // after this call is no longer the view-to-root mapping.
        Bitmap bitmap = captureBitmap(view, matrix, bounds, sceneRoot);
        if (bitmap != null) {
            snapshot.setImageBitmap(bitmap);
        }
        // The snapshot is measured and laid out at the rounded rectangle even when no bitmap was
        // captured, so it still takes the view's place.
        snapshot.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
        snapshot.layout(left, top, right, bottom);
        return snapshot;
    }

    private static Bitmap captureBitmap(View view, Matrix matrix, RectF bounds, ViewGroup sceneRoot) {
        boolean notInWindow = false;
        boolean rootInWindow = false;
        ViewGroup parent = null;
        int index = 0;

        if (windowCheckEnabled) {
            notInWindow = !view.isAttachedToWindow();
            if (sceneRoot != null) {
                rootInWindow = sceneRoot.isAttachedToWindow();
            }
        }
        // A detached view is temporarily moved into the scene root's overlay so it can be drawn.
        if (overlayReparentEnabled && notInWindow) {
            // If the view is detached and the scene root is not attached either, nothing can be
            // drawn, and null is returned before the view is moved.
            if (!rootInWindow) {
                return null;
            }
            // Parent and child index are saved so the view can go back to the same slot after
            // drawing; a detached view here must still have a ViewGroup parent.
            parent = (ViewGroup) view.getParent();
            index = parent.indexOfChild(view);
            sceneRoot.getOverlay().add(view);
        }
        Bitmap bitmap = null;
        int width = Math.round(bounds.width());
        int height = Math.round(bounds.height());

        if (width > 0 && height > 0) {
            // Limit the snapshot to about one megapixel.
            float scale = Math.min(1.0f, 1048576.0f / ((float) (width * height)));
            int scaledWidth = Math.round(width * scale);
            int scaledHeight = Math.round(height * scale);
            // Moves the bounds' top-left corner to the canvas origin and then applies the size
            // cap, so the drawn view fills the scaled bitmap exactly.
            matrix.postTranslate(-bounds.left, -bounds.top);
            matrix.postScale(scale, scale);
            if (pictureRecordingEnabled) {
                Picture picture = new Picture();
                Canvas canvas = picture.beginRecording(scaledWidth, scaledHeight);
                canvas.concat(matrix);
                view.draw(canvas);
                picture.endRecording();
                bitmap = Bitmap.createBitmap(picture);
            } else {
                bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.concat(matrix);
                view.draw(canvas);
            }
        }
        // Puts the detached view back under its original parent at its original index, after it
        // was drawn from the overlay.
        if (overlayReparentEnabled && notInWindow) {
            sceneRoot.getOverlay().remove(view);
            parent.addView(view, index);
        }
        return bitmap;
    }

    /**
     * Returns whichever animator is non-null, null when both are null, and otherwise an
     * AnimatorSet that starts both at once.
     */
    static Animator mergeAnimators(Animator animator, Animator otherAnimator) {
        if (animator == null) {
            return otherAnimator;
        }
        if (otherAnimator == null) {
            return animator;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator, otherAnimator);
        return animatorSet;
    }
}
