/*
 * Shows the log stored in the LogDatabaseHelper table as a list, with menu entries to wipe it and
 * to explain its icons. onCreate sets up a RecyclerView whose LogAdapter reads the shared entries
 * list, then starts LoadLogTask. The task reads grouped rows off the main thread, tracks the
 * largest count and appends a footer entry that holds it. onPostExecute adds those rows to entries
 * and shows either the list or the empty message. Clearing empties both the table and entries and
 * sets logChanged on the MyApp application object.
 */
package it.galremex.empty.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.galremex.empty.LogDatabaseHelper;
import it.galremex.empty.MyApp;
import it.galremex.empty.R;
import it.galremex.empty.utils.MyLinearLayoutManager;

import java.util.ArrayList;

public class LogActivity extends AppCompatActivity
{
    /**
     * The activity itself, kept as a field so the anonymous listeners and the task can use it as a
     * Context.
     */
    Context context = this;
    /**
     * Shared with LogAdapter by reference; it is changed only on the main thread, and each change
     * is followed by a notify call.
     */
    ArrayList<LogEntry> entries = new ArrayList<>();
    LogAdapter adapter;
    RecyclerView recyclerView;
    LinearLayout recyclerLayout;
    TextView noLogView;
    /**
     * Largest summed count seen by LoadLogTask; it is written on the worker thread and copied into
     * the footer entry.
     */
    int maxCount = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.log, menu);
        return true;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Back button
            case android.R.id.home:
                finish();
                return false;

            // Clean log button
            case R.id.clean:
                // Asks first; only the yes button deletes anything.
                new AlertDialog.Builder(context)
                        .setMessage(R.string.clean_log_question)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                SQLiteDatabase db = new LogDatabaseHelper(context).getWritableDatabase();
                                // A null where clause and null arguments delete every row in the
                                // table.
                                db.delete(LogDatabaseHelper.tableName, null, null);
                                db.close();

                                // This also drops the footer, so the list becomes completely
                                // empty.
                                entries.clear();
                                adapter.notifyDataSetChanged();
                                noLogView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);

                                ((MyApp)context.getApplicationContext()).logChanged = true;
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                return false;

            // Show info
            case R.id.info:
                // The dialog is built in code: a sample log row on top, then the legend below it.
                LinearLayout dialogView = new LinearLayout(context);
                dialogView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                dialogView.setOrientation(LinearLayout.VERTICAL);
                dialogView.setGravity(Gravity.CENTER);

                // Add a sample entry
                LayoutInflater inflater = LayoutInflater.from(context);
                View sampleLogEntry = inflater.inflate(R.layout.adapter_log, null, false);
                // Shows the how view and hides the method icon, unlike the rows bound by
                // LogAdapter.
                sampleLogEntry.findViewById(R.id.how).setVisibility(View.VISIBLE);
                sampleLogEntry.findViewById(R.id.method).setVisibility(View.GONE);
                // The sample row's text color is reused to tint the legend icons so they match the
                // rows.
                ColorStateList stateList = ((TextView) sampleLogEntry.findViewById(R.id.how)).getTextColors();

                // Inflate the legend
                View legendView = inflater.inflate(R.layout.layout_log_legend, null, false);

                // Add the legend entries
                final int[][][] legendEntries = {
                        {{R.id.legend_how}, {R.string.automatic_service, R.drawable.update_sync}, {R.string.manual_action, R.drawable.wrench}},
                        {{R.id.legend_errors}, {R.string.no_internet_connection, R.drawable.network_strength_off}, {R.string.wifi_not_connected, R.drawable.wifi_off},
                         {R.string.battery_not_in_charge, R.drawable.battery_50}, {R.string.problem_account, R.drawable.account}}
                };

                // Each group starts with a one-element array holding its container id, followed by
                // {string, drawable} pairs; e.g. the second group fills R.id.legend_errors with
                // four entries.
                for (int[][] legendEntry : legendEntries)
                {
                    LinearLayout groupView = legendView.findViewById(legendEntry[0][0]);

                    // Starts at 1 to skip the container id entry.
                    for (int y = 1; y < legendEntry.length; y++)
                    {
                        LinearLayout entryView = new LinearLayout(context);
                        entryView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        entryView.setGravity(Gravity.CENTER);

                        TextView legendText = new TextView(context);

                        // Only the wifi and battery messages get a trailing " *"; the others use
                        // the string resource as is.
                        if (legendEntry[y][0] == R.string.wifi_not_connected || legendEntry[y][0] == R.string.battery_not_in_charge)
                            legendText.setText(context.getString(legendEntry[y][0]) + " *");
                        else
                            legendText.setText(legendEntry[y][0]);

                        legendText.setTextSize(18);

                        ImageView legendIcon = new ImageView(context);
                        legendIcon.setImageDrawable(ContextCompat.getDrawable(context, legendEntry[y][1]));
                        // SRC_IN keeps each icon's shape and replaces its color with the text
                        // color.
                        legendIcon.setColorFilter(stateList.getDefaultColor(), PorterDuff.Mode.SRC_IN);
                        // setPadding takes pixels, not dp.
                        legendIcon.setPadding(10, 10, 10, 10);

                        entryView.addView(legendIcon);
                        entryView.addView(legendText);

                        groupView.addView(entryView);
                    }
                }

                // Insert the log entry and the legend inside the dialog view
                dialogView.addView(sampleLogEntry);
                dialogView.addView(legendView);

                // Create dialog
                new AlertDialog.Builder(context)
                        .setTitle(R.string.info)
                        .setPositiveButton(R.string.close, null)
                        .setView(dialogView)
                        .show();
                return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        // Init the recycler
        recyclerLayout = findViewById(R.id.recycler_layout);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(context));

        // The adapter holds the same entries list, so the later addAll in onPostExecute shows up
        // after a notify call.
        adapter = new LogAdapter(context, entries);
        recyclerView.setAdapter(adapter);
        noLogView = findViewById(R.id.no_log);

        // Load the log from the database
        new LoadLogTask().execute();
    }

    // --------------------------------------------------
    // Load the log from the database
    // --------------------------------------------------
    @SuppressLint("StaticFieldLeak")
    private class LoadLogTask extends AsyncTask<Void, Void, ArrayList<LogEntry>>
    {
        /**
         * Runs on a worker thread and builds a separate list, so entries is touched only on the
         * main thread.
         */
        @Override
        protected ArrayList<LogEntry> doInBackground(Void... params)
        {
            // Filled here and handed to the main thread, which adds it to the adapter's list
            ArrayList<LogEntry> loaded = new ArrayList<>();

            // Load log
            LogDatabaseHelper logDatabaseHelper = new LogDatabaseHelper(context);
            SQLiteDatabase db = logDatabaseHelper.getWritableDatabase();
            // Rows with the same date, method, code and error merge into one, and their counts are
            // summed; e.g. counts 3 and 4 in one group become a single entry with count 7, and id
            // and time come from one of the merged rows. Sorting by ascending date and time puts
            // the latest group last, where onPostExecute scrolls.
            Cursor cursor = db.rawQuery("SELECT id,method,date,time,error,sum(count) as count FROM " + LogDatabaseHelper.tableName + " GROUP BY date,method,code,error ORDER BY date,time", null);

            if (cursor.moveToFirst())
            {
                do
                {
                    LogEntry logEntry = new LogEntry(cursor);
                    // E.g. merged counts 7, 2 and 5 leave maxCount at 7.
                    if (logEntry.count > maxCount)
                        maxCount = logEntry.count;

                    loaded.add(logEntry);
                }
                while (cursor.moveToNext());
            }

            // The footer is added even when the table is empty, so the result always holds at
            // least one entry.
            loaded.add(new LogEntry(maxCount));

            // Close the cursor and the database
            cursor.close();
            db.close();

            return loaded;
        }

        @Override
        protected void onPostExecute(ArrayList<LogEntry> result)
        {
            entries.addAll(result);

            // The footer entry is always present, so more than one entry means there is a log
            if (entries.size() > 1)
            {
                // Refresh the view with the new data
                adapter.notifyDataSetChanged();
                // Scrolls to the footer, the last position.
                recyclerView.scrollToPosition(entries.size() - 1);
            }
            else
            {
                // Show the no log message
                noLogView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            super.onPostExecute(result);
        }
    }

    @Override
    public Intent getSupportParentActivityIntent()
    {
        // No parent activity is offered for up navigation; the home case in onOptionsItemSelected
        // finishes the screen instead.
        return null;
    }
}
