/*
 * Shows a caller-supplied list of ready-made views in a RecyclerView, wrapping each one in a card
 * inflated from adapter_home. Binding moves the view for a position into the holder's card after
 * detaching it from any earlier parent, so each view sits in only one card at a time.
 */
package it.galremex.empty.home;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.galremex.empty.R;

import java.util.ArrayList;

public class HomeAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<View> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always returns a HomeViewHolder.
        bindCard((HomeViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCard(parent, viewType);
    }

    public HomeAdapter(Context context, ArrayList<View> items) {
        this.context = context;
        this.items = items;
    }

    public HomeViewHolder createCard(ViewGroup parent, int viewType) {

        LayoutInflater cardInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds the card itself.
        View newCard = cardInflater.inflate(R.layout.adapter_home, parent, false);

        return new HomeViewHolder(newCard);
    }

    public void bindCard(HomeViewHolder holder, int position) {

        View view = items.get(position);

        // Clears whatever view this recycled card showed before.
        holder.card.removeAllViews();

        try {
            // A view can have only one parent, and addView throws if it already has one, so a view
            // still attached to another card is detached first.
            if (view.getParent() != null)
                ((ViewGroup)view.getParent()).removeView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            holder.card.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Reads the caller's list directly, so changes to that list need a notify call.
        return items.size();
    }

    class HomeViewHolder extends RecyclerView.ViewHolder {

        CardView card;

        HomeViewHolder(View v) {
            super(v);
            card = v.findViewById(R.id.card);
        }
    }

}
