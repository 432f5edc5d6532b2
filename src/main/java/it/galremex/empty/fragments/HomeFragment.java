/*
 * Builds the home tab as a RecyclerView of card views taken from its own layout: the last-clean
 * card and the automatic-cleaning card always, and the authorization card while the prompt flag is
 * up. refreshCards fills both texts from the newest log row and from the schedule preferences. It
 * runs once when the view is made and again from checkPending, which consumes the logChanged and
 * scheduleChanged flags kept on MyApp for the whole app. setAuthPrompt may be called before or
 * after the view exists, because the flag is kept and applied when the card list is built.
 */
package it.galremex.empty.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.galremex.empty.AppUtils;
import it.galremex.empty.LogDatabaseHelper;
import it.galremex.empty.MainActivity;
import it.galremex.empty.MyApp;
import it.galremex.empty.R;
import it.galremex.empty.home.HomeAdapter;
import it.galremex.empty.log.LogActivity;
import it.galremex.empty.log.LogIcons;
import it.galremex.empty.service.AlarmScheduler;

import java.util.ArrayList;

/**
 * Cards of the last cleaning, of the automatic cleaning and, when Drive asks for it, of the
 * authorization prompt.
 */
public class HomeFragment extends Fragment {

    Context activity;
    MyApp app;
    TextView lastCleanText, automaticText;
    View authCard;
    /**
     * The adapter shows these views in list order, and the auth card is always added last, so when
     * present it is the bottom card.
     */
    ArrayList<View> cards = new ArrayList<>();
    HomeAdapter adapter;
    /**
     * Kept across view creation: a prompt requested before onCreateView runs is applied when the
     * card list is built there.
     */
    boolean authPrompt = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        activity = getActivity();
        assert activity != null;
        // The application object is cast to MyApp to reach the change flags it shares with the
        // rest of the app.
        app = (MyApp) activity.getApplicationContext();

        lastCleanText = view.findViewById(R.id.last_clean_text);
        automaticText = view.findViewById(R.id.automatic_text);
        authCard = view.findViewById(R.id.card_auth);

        view.findViewById(R.id.open_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, LogActivity.class));
            }
        });

        // The cast assumes the fragment is hosted by MainActivity; any other host throws
        // ClassCastException when the button is clicked.
        view.findViewById(R.id.authorize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).checkConnection();
            }
        });

        // The card contents leave this layout: HomeAdapter moves each into its own card.
        cards.add(view.findViewById(R.id.card_last_clean));
        cards.add(view.findViewById(R.id.card_automatic));
        if (authPrompt)
            cards.add(authCard);

        adapter = new HomeAdapter(activity, cards);
        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        // Fills both card texts at once, so the cards show current data before any checkPending
        // call.
        refreshCards();
        return view;
    }

    public void setAuthPrompt(boolean show) {
        authPrompt = show;

        if (adapter != null) {
            // Removing first keeps the card from being listed twice when the prompt is shown
            // again; removing a card that is not listed changes nothing.
            cards.remove(authCard);
            if (show)
                cards.add(authCard);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the first two cards when a run was logged or the log cleaned (logChanged), or
     * the automatic cleaning changed (scheduleChanged), and lowers both flags.
     */
    public void checkPending() {
        // Without an adapter the flags stay raised, so the refresh happens on a later call once
        // the view exists; both flags are lowered together because one refresh redraws both cards.
        if (adapter != null && (app.logChanged || app.scheduleChanged)) {
            app.logChanged = false;
            app.scheduleChanged = false;
            refreshCards();
        }
    }

    private void refreshCards() {
        SQLiteDatabase db = new LogDatabaseHelper(activity).getReadableDatabase();
        // Ordering by id descending and taking one row gives the most recently logged run.
        Cursor cursor = db.rawQuery("SELECT date, time, count, error FROM " + LogDatabaseHelper.tableName + " ORDER BY id DESC LIMIT 1", null);

        if (cursor.moveToFirst()) {
            // The date and time columns are added and scaled by 1000 before formatting; for
            // example, date 1000 and time 60 give 1060000.
            String date = AppUtils.formatDate((cursor.getLong(0) + cursor.getLong(1)) * 1000);
            // A NULL error column counts as no error, so such a row shows the deleted-file count.
            int error = cursor.isNull(3) ? 0 : cursor.getInt(3);

            // A positive error replaces the count with the text LogIcons maps it to; otherwise the
            // count fills deleted_files.
            lastCleanText.setText(date + "\n" + (error > 0 ? getString(LogIcons.getErrorMessage(error)) : getString(R.string.deleted_files, cursor.getInt(2))));
        } else {
            lastCleanText.setText(R.string.no_cleaning_yet);
        }
        cursor.close();
        // The database opened for this refresh is closed here, and each refresh opens a new
        // helper.
        db.close();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Automatic cleaning counts as on when the preference was never set; the next run time
        // comes from AlarmScheduler.nextRunTime over the same preferences.
        if (preferences.getBoolean("enableAutomaticService", true)) {
            automaticText.setText(getString(R.string.next_cleaning, AppUtils.formatDate(AlarmScheduler.nextRunTime(preferences))));
        } else {
            automaticText.setText(R.string.automatic_off);
        }
    }
}
