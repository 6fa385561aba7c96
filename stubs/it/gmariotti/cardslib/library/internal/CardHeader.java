// Stand-in for it.gmariotti.cardslib.library.internal.CardHeader (cardslib, not served here): the
// title line shown above a card's content.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class CardHeader {

    protected final Context mContext;
    protected String mTitle;

    public CardHeader(Context context) {
        mContext = context;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
