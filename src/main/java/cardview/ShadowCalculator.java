/*
 * Static helpers that give the padding a rounded card needs around its shadow. Vertical padding
 * scales the shadow size by 1.5, and horizontal padding uses it as is. When padding for corners is
 * on, both add (1 - cos 45°) times the corner radius.
 */
package cardview;

import base.ShadowBase;

public class ShadowCalculator extends ShadowBase {
    static final double cos45 = Math.cos(Math.toRadians(45));

    public static float calculateHorizontalPadding(float maxShadowSize, float cornerRadius,
                                                   boolean addPaddingForCorners) {
        if (addPaddingForCorners) {
            // With shadow 10 and radius 8, 1 - cos45 ≈ 0.2929, so the padding is 10 + 2.34 =
            // 12.34.
            return (float) (maxShadowSize + (1 - cos45) * cornerRadius);
        } else {
            return maxShadowSize;
        }
    }

    public static float calculateVerticalPadding(float maxShadowSize, float cornerRadius,
                                                 boolean addPaddingForCorners) {
        float shadowMultiplier = 1.5f;
        if (addPaddingForCorners) {
            // With shadow 10 and radius 8, the padding is 1.5 * 10 + 2.34 = 17.34. Without corners
            // it is 15.
            return (float) (shadowMultiplier * maxShadowSize + (1 - cos45) * cornerRadius);
        } else {
            return shadowMultiplier * maxShadowSize;
        }
    }

    protected ShadowCalculator() {
        super(null);
    }
}
