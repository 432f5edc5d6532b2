/*
 * Binds LogEntry objects to rows inflated from adapter_log. An ordinary entry shows its time, a
 * method icon and either its count or, when errorCode is positive, an error icon from LogIcons.
 * The footer entry appended by LogActivity is laid out with zero height and only carries the
 * maximum count.
 */
package it.galremex.empty.log;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.galremex.empty.AppUtils;
import it.galremex.empty.R;

import java.util.ArrayList;

public class LogAdapter extends RecyclerView.Adapter
{
    private Context context;
    private ArrayList<LogEntry> entries;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because createEntryView always returns a LogViewHolder.
        bindEntry((LogViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createEntryView(parent, viewType);
    }

    LogAdapter(Context context, ArrayList<LogEntry> entries)
    {
        this.context = context;
        this.entries = entries;
    }

    public void bindEntry(LogViewHolder holder, int position)
    {
        // Load the entry
        LogEntry entry = entries.get(position);

        // Show the date and the time
        holder.datetime.setText(AppUtils.formatDate((entry.date + entry.time) * 1000, false));

        if (entry.isFooter)
        {
            // Zero height hides the footer row while it still takes the last position in the list.
            holder.mainLayout.getLayoutParams().height = 0;

            holder.count.setText(String.valueOf(entry.count));
            holder.errorIcon.setVisibility(View.GONE);
            holder.count.setVisibility(View.VISIBLE);
        }
        else
        {
            // Replacing the layout params undoes the zero height that a recycled footer row may
            // still carry.
            holder.mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Get the default text color
            ColorStateList stateList =  holder.datetime.getTextColors();

            // Show the method icon
            holder.methodIcon.setColorFilter(stateList.getDefaultColor(), PorterDuff.Mode.SRC_IN);
            // method 0 gets the update_sync icon; any other value gets the wrench.
            holder.methodIcon.setImageDrawable(ContextCompat.getDrawable(context, entry.method == 0 ? R.drawable.update_sync : R.drawable.wrench));

            // Error rows leave the count text unchanged and show the icon instead; the visibility
            // lines below hide the count on them.
            if (entry.errorCode > 0)
            {
                // Show the error icon
                holder.errorIcon.setColorFilter(stateList.getDefaultColor(), PorterDuff.Mode.SRC_IN);
                holder.errorIcon.setImageDrawable(LogIcons.getErrorDrawable(context, entry.errorCode));
            }
            else
            {
                // Show the count
                holder.count.setText(String.valueOf(entry.count));
            }

            // Show or hide the error icon / count
            holder.errorIcon.setVisibility(entry.errorCode > 0 ? View.VISIBLE : View.GONE);
            holder.count.setVisibility(entry.errorCode > 0 ? View.GONE : View.VISIBLE);
        }
    }

    public LogViewHolder createEntryView(ViewGroup parent, int viewType)
    {
        // Inflate the view
        LayoutInflater logEntryInflater = LayoutInflater.from(parent.getContext());
        View newLogEntry = logEntryInflater.inflate(R.layout.adapter_log, parent, false);

        return new LogViewHolder(newLogEntry);
    }

    @Override
    public int getItemCount()
    {
        // Includes the footer entry.
        return entries.size();
    }

    // --------------------------------------------------
    // Contains the view elements
    // --------------------------------------------------
    class LogViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout mainLayout;
        ImageView methodIcon;
        ImageView errorIcon;
        TextView datetime;
        TextView count;

        LogViewHolder(View v)
        {
            super(v);
            mainLayout = v.findViewById(R.id.main_layout);
            datetime = v.findViewById(R.id.datetime);
            count = v.findViewById(R.id.count);
            methodIcon = v.findViewById(R.id.method);
            errorIcon = v.findViewById(R.id.error);
        }
    }
}
