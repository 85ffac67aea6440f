/*
 * Displays orders in a list, one row per order showing product name, recipient and status.
 * ArrayAdapter holds the backing list: setData replaces its contents, clearAllData empties it, and
 * each bind reads the order at its position through getItem. Row ids are plain positions.
 */
package com.velvifen.bloomtown.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.models.MyOrder;

import java.util.List;

public class OrdersAdapter extends ArrayAdapter<MyOrder> {
    private LayoutInflater inflater;

    public OrdersAdapter(Context context, List<MyOrder> orders) {
        super(context, R.layout.item_fr_orders, orders);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(List<MyOrder> orders) {
        // clear and addAll each notify observers by default, so one replacement can trigger two
        // redraws.
        clear();
        addAll(orders);
    }

    public void clearAllData() {
        clear();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so ids are not stable across setData; after a reload, the
        // same id can refer to a different order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            // The row is inflated without a parent, and its three text views are cached in the row
            // tag, so recycled rows skip findViewById.
            convertView = inflater.inflate(R.layout.item_fr_orders, null, false);
            viewHolder = new ViewHolder(
                    (TextView)convertView.findViewById(R.id.orders_product_name),
                    (TextView)convertView.findViewById(R.id.orders_recipient),
                    (TextView)convertView.findViewById(R.id.orders_status)
            );
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // getItem is called once per field, and all three calls return the same order.
        viewHolder.productName.setText(getItem(position).getProductName());
        viewHolder.recipient.setText(getItem(position).getRecipient());
        viewHolder.status.setText(getItem(position).getStatus());

        return convertView;
    }

    private static class ViewHolder {
        private TextView productName;
        private TextView recipient;
        private TextView status;

        public ViewHolder(TextView productName, TextView recipient, TextView status) {
            this.productName = productName;
            this.recipient = recipient;
            this.status = status;
        }
    }
}
