/*
 * Lists saved payment cards, one row per card with a brand icon, holder name, masked number, an
 * edit button and a make-primary button. The card whose last four digits equal defaultCardLast4
 * counts as primary, and its make-primary button and separator are hidden. Button clicks go to an
 * OnCardListener, which can be swapped later or left null. The make-primary callback receives the
 * row's separator and button views along with the card.
 */
package com.velvifen.bloomtown.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.stripe.model.Card;

import java.util.ArrayList;

public class CardsAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<Card> cards;
    /**
     * Public, so the owner can change which card counts as primary; rows show a new value the next
     * time getView binds them.
     */
    public String defaultCardLast4;
    private OnCardListener onCardListener;

    public interface OnCardListener {
        void onEditClicked(Card card);
        void onMakePrimaryClicked(Card card, View separator, Button bPrimary);
    }

    public CardsAdapter(Context context, ArrayList<Card> cards, String defaultCardLast4, OnCardListener onCardListener) {
        this.context = context;
        this.cards = cards;
        this.defaultCardLast4 = defaultCardLast4;
        this.onCardListener = onCardListener;
        this.layoutInflater = LayoutInflater.from(context);
    }

    public void setOnCardListener(OnCardListener onCardListener) {
        this.onCardListener = onCardListener;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardViewHolder cardViewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_card, parent, false);

            // Child views are looked up once per inflated row and cached in its tag, and recycled
            // rows reuse that holder.
            cardViewHolder = getCardViewHolder(convertView);
            convertView.setTag(cardViewHolder);
        } else {
            cardViewHolder = (CardViewHolder) convertView.getTag();
        }
        final Card card = cards.get(position);

        setBrandImage(cardViewHolder.image, card);

        cardViewHolder.tvName.setText(card.getName());
        cardViewHolder.tvCardNumber.setText("**** **** **** " + card.getLast4());

        // The primary card is matched by its last four digits alone, so two cards ending in the
        // same digits would both hide their make-primary button.
        if (card.getLast4().equals(defaultCardLast4)) {
            // Visibility is set in both branches because a recycled row keeps the state of the
            // card it showed before.
            cardViewHolder.bPrimary.setVisibility(View.GONE);
            cardViewHolder.separator.setVisibility(View.GONE);
        } else {
            cardViewHolder.bPrimary.setVisibility(View.VISIBLE);
            cardViewHolder.separator.setVisibility(View.VISIBLE);
        }

        // Listeners are attached again on every bind, so a recycled row's buttons act on the
        // current card and not on one captured earlier.
        cardViewHolder.bEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, clicks are ignored.
                if (onCardListener != null) {
                    onCardListener.onEditClicked(card);
                }
            }
        });
        // The anonymous listener needs a final copy, through which it passes the clicked row's own
        // separator and button to the callback.
        final CardViewHolder holder = cardViewHolder;
        cardViewHolder.bPrimary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCardListener != null) {
                    onCardListener.onMakePrimaryClicked(card, holder.separator, holder.bPrimary);
                }
            }
        });

        return convertView;
    }

    public void setBrandImage(ImageView imageView, Card card) {
        // Uses the ImageView's context rather than the field. The name lookup matches the wheel
        // adapter, so "Visa" resolves the drawable "visa".
        Context context = imageView.getContext();
        String imageName = card.getBrand().toLowerCase().replace(" ", "_");
        int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        imageView.setImageResource(id);
    }

    /**
     * Binds holder fields to the item_card ids; note that bPrimary maps to bMakePrimary.
     */
    public  CardViewHolder getCardViewHolder(View convertView) {
        CardViewHolder cardViewHolder = new CardViewHolder();

        cardViewHolder.image = (ImageView) convertView.findViewById(R.id.image);
        cardViewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
        cardViewHolder.tvCardNumber = (TextView) convertView.findViewById(R.id.tvCardNumber);
        cardViewHolder.bEdit = (Button) convertView.findViewById(R.id.bEdit);
        cardViewHolder.bPrimary = (Button) convertView.findViewById(R.id.bMakePrimary);
        cardViewHolder.separator = convertView.findViewById(R.id.separator);

        return  cardViewHolder;
    }

    static class CardViewHolder {
        ImageView image;
        TextView tvName;
        TextView tvCardNumber;
        Button bEdit;
        Button bPrimary;
        View separator;
    }
}
