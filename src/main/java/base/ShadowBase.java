/*
 * Keeps the card delegate in a protected final field, set once in the constructor and shared by
 * subclasses.
 */
package base;

import cardview.CardViewDelegate;

/**
 * Base of the card shadow helpers: the card they work for (null when only the static padding
 * calculations are used).
 */
public class ShadowBase {
    protected final CardViewDelegate card;

    protected ShadowBase(CardViewDelegate card) {
        this.card = card;
    }
}
