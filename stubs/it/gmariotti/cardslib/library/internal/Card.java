// Stand-in for it.gmariotti.cardslib.library.internal.Card (cardslib, not served here): a card
// model holding an inner content layout and an optional header, shown by CardView.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

import it.gmariotti.cardslib.library.view.CardView;

public class Card {

    protected final Context mContext;
    protected final int mInnerLayout;
    protected CardHeader mCardHeader;
    protected boolean mIsClickable;
    protected CardView mCardView;

    public Card(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    public void addCardHeader(CardHeader cardHeader) {
        mCardHeader = cardHeader;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    public void setClickable(boolean isClickable) {
        mIsClickable = isClickable;
    }

    public boolean isClickable() {
        return mIsClickable;
    }

    /** The view that shows this card, or null before CardView.setCard. */
    public CardView getCardView() {
        return mCardView;
    }

    public void setCardView(CardView cardView) {
        mCardView = cardView;
    }
}
