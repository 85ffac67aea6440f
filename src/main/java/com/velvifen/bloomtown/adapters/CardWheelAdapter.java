/*
 * Supplies views for a wheel picker of saved payment cards and reports the card under the wheel
 * whenever the wheel's position changes. The constructor attaches the changing listener to the
 * given WheelView, so building the adapter already hooks up the callback. getItem inflates or
 * reuses a row and fills in the brand icon, holder name and masked number.
 */
package com.velvifen.bloomtown.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.stripe.model.Card;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.WheelViewAdapter;

public class CardWheelAdapter implements WheelViewAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<Card> cards;
    private OnCardWheelPickerListener onCardWheelPickerListener;

    public interface OnCardWheelPickerListener {
        void onCardPicked(Card card);
    }

    /**
     * Each later scroll reports through onCardWheelPickerListener with the card at the new index.
     */
    public CardWheelAdapter(Context context, ArrayList<Card> cards, WheelView cardWheelView, final OnCardWheelPickerListener onCardWheelPickerListener) {
        this.context = context;
        this.cards = cards;
        this.onCardWheelPickerListener = onCardWheelPickerListener;

        layoutInflater = LayoutInflater.from(context);

        cardWheelView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Reads this.cards when called, the same list getItemsCount reports, so newValue
                // must be a valid index into it.
                onCardWheelPickerListener.onCardPicked(CardWheelAdapter.this.cards.get(newValue));
            }
        });
    }

    @Override
    public int getItemsCount() {
        return cards.size();
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        Card card = cards.get(index);

        CardViewHolder cardViewHolder;
        // A null convertView means no row is being recycled. The row is inflated and its child
        // views are cached in a holder tag, so reused rows skip the lookups.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_card_picker, parent, false);

            cardViewHolder = new CardViewHolder();
            cardViewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            cardViewHolder.tvCardNumber = (TextView) convertView.findViewById(R.id.tvCardNumber);
            cardViewHolder.image = (ImageView) convertView.findViewById(R.id.image);

            convertView.setTag(cardViewHolder);
        } else {
            cardViewHolder = (CardViewHolder) convertView.getTag();
        }

        setBrandImage(cardViewHolder.image, card);

        cardViewHolder.tvName.setText(card.getName());
        // Only the last four digits appear, after three masked groups; for example, last4 "4242"
        // shows as "**** **** **** 4242".
        cardViewHolder.tvCardNumber.setText("**** **** **** " + card.getLast4());

        return convertView;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public View getItemView(int index) {
        return null;
    }

    public void setBrandImage(ImageView imageView, Card card) {
        // Builds a drawable name from the brand by lowercasing it and turning spaces into
        // underscores, so "American Express" becomes "american_express". getIdentifier returns 0
        // when no drawable has that name.
        String imageName = card.getBrand().toLowerCase().replace(" ", "_");
        int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        imageView.setImageResource(id);
    }

    /**
     * Caches a row's child views in the row's tag.
     */
    public static class CardViewHolder {
        ImageView image;
        TextView tvName;
        TextView tvCardNumber;
    }
}
