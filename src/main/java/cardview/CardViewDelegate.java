/*
 * Contract through which shadow code sets a card's background and padding, and reads its corner
 * radius and compat-padding setting.
 */
package cardview;

import android.graphics.drawable.Drawable;

public interface CardViewDelegate {
    void setBackgroundDrawable(Drawable backgroundDrawable);

    boolean getUseCompatPadding();

    void setShadowPadding(int left, int top, int right, int bottom);

    float getRadius();
}
