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

    public void bindEntry(LogViewHolder c, int p)
    {
        // Load the entry
        LogEntry entry = entries.get(p);

        // Show the date and the time
        c.datetime.setText(AppUtils.formatDate((entry.date + entry.time) * 1000, false));

        if (entry.isFooter)
        {
            c.mainLayout.getLayoutParams().height = 0;

            c.count.setText(String.valueOf(entry.count));
            c.errorIcon.setVisibility(View.GONE);
            c.count.setVisibility(View.VISIBLE);
        }
        else
        {
            c.mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Get the default text color
            ColorStateList stateList =  c.datetime.getTextColors();

            // Show the method icon
            c.methodIcon.setColorFilter(stateList.getDefaultColor(), PorterDuff.Mode.SRC_IN);
            c.methodIcon.setImageDrawable(ContextCompat.getDrawable(context, entry.method == 0 ? R.drawable.update_sync : R.drawable.wrench));

            if (entry.errorCode > 0)
            {
                // Show the error icon
                c.errorIcon.setColorFilter(stateList.getDefaultColor(), PorterDuff.Mode.SRC_IN);
                c.errorIcon.setImageDrawable(LogIcons.getErrorDrawable(context, entry.errorCode));
            }
            else
            {
                // Show the count
                c.count.setText(String.valueOf(entry.count));
            }

            // Show or hide the error icon / count
            c.errorIcon.setVisibility(entry.errorCode > 0 ? View.VISIBLE : View.GONE);
            c.count.setVisibility(entry.errorCode > 0 ? View.GONE : View.VISIBLE);
        }
    }

    public LogViewHolder createEntryView(ViewGroup v, int vi)
    {
        // Inflate the view
        LayoutInflater logEntryInflater = LayoutInflater.from(v.getContext());
        View newLogEntry = logEntryInflater.inflate(R.layout.adapter_log, v, false);

        return new LogViewHolder(newLogEntry);
    }

    @Override
    public int getItemCount()
    {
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
