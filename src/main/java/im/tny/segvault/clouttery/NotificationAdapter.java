/*
 * Shows NotificationItem objects as notif_card cards in a RecyclerView, filling in the title and
 * body for each position. removeItem and clearAll first report items as read through
 * NotificationCore. They then edit the backing list in place and notify the view. openItem
 * launches an item's link only when it has one.
 */
package im.tny.segvault.clouttery;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    private List<NotificationItem> notifications;

    public NotificationAdapter(List<NotificationItem> notifications){
        // Keeps the caller's list itself rather than a copy, so clearAll and removeItem also
        // change that list.
        this.notifications = notifications;
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return newViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int i) {
        bindView(holder, i);
    }

    /**
     * Views are found by id on each bind, because the holder keeps only the CardView.
     */
    public void bindView(NotificationViewHolder holder, int i) {
        NotificationItem notif = notifications.get(i);
        TextView title, body;
        title = (TextView) holder.card.findViewById(R.id.title_view);
        title.setText(notif.title);
        body = (TextView) holder.card.findViewById(R.id.body_view);
        body.setText(notif.body);
    }

    public void setNotifications(List<NotificationItem> notifications) {
        this.notifications = notifications;
        // Replaces the list reference and redraws every card.
        notifyDataSetChanged();
    }

    public NotificationViewHolder newViewHolder(ViewGroup parent, int viewType) {
        CardView v;
        v = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.notif_card, parent, false);
        NotificationViewHolder ret = new NotificationViewHolder(v);
        return ret;
    }

    public void clearAll() {
        // The size is read before clearing, because notifyItemRangeRemoved needs the old count; 5
        // items notify positions 0 to 4.
        int l = this.notifications.size();
        NotificationCore.markAllRead();
        this.notifications.clear();
        notifyItemRangeRemoved(0, l);
        notifyDataSetChanged();
    }

    public void openItem(int i) {
        // Only items whose url starts with weblink: are opened; a tap on any other item does
        // nothing.
        if (notifications.get(i).hasWebLink()) {
            notifications.get(i).open();
        }
    }

    public void removeItem(int i) {
        // The id is read before remove(i), because afterwards index i holds the next item.
        NotificationCore.markRead(notifications.get(i).id);
        notifications.remove(i);
        notifyItemRemoved(i);
        notifyDataSetChanged();
    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        public CardView card;

        public NotificationViewHolder(CardView v) {
            super(v);
            card = v;
        }
    }
}
