/*
 * Lets the user start and stop a trash cleaning by hand with one button, and shows how many files
 * were deleted. The day-count field starts from the saved "olderThan" preference. A start runs
 * only when idle, a network is available and app.runningMethod is -1, and it launches a
 * ManualCleanTask whose progress updates each raise the status count. When a run ends,
 * resetCleaning reads the result code: 10 and 25 reschedule the daily cleanup and restore the idle
 * UI, 20 only reschedules, and any other non-null code starts a new task. A stop only sets
 * app.manualStopRequested and flips the UI.
 */
package it.galremex.empty.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.galremex.empty.AppUtils;
import it.galremex.empty.MyApp;
import it.galremex.empty.R;
import it.galremex.empty.service.AlarmScheduler;
import it.galremex.empty.service.TrashCleaner;

import java.util.Arrays;

/**
 * Fragment for cleaning the trash manually and showing the progress
 */
public class ManualCleanFragment extends Fragment {

    Context activity;
    Button startButton;
    View loadingView;
    TextView statusText;
    /**
     * Incremented once per progress update, that is once per deleted file. Start clears it, so the
     * retries of one cleaning add to the same total shown in the status text.
     */
    int deletedCount = 0;
    EditText olderThanInput;

    // Status: idle (true = stopped )
    public boolean idle = true;

    MyApp app;


    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_manual, container, false);

        activity = getActivity();
        assert activity != null;
        app = (MyApp) activity.getApplicationContext();

        startButton = view.findViewById(R.id.buttonStart);
        loadingView = view.findViewById(R.id.loading);
        statusText = view.findViewById(R.id.text);
        olderThanInput = view.findViewById(R.id.older);

        // When no "olderThan" value has been saved yet, the field starts at 7 days.
        olderThanInput.setText(Integer.toString(PreferenceManager.getDefaultSharedPreferences(activity).getInt("olderThan", 7)));

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (idle) {

                    if (AppUtils.isNetworkAvailable(activity)) {

                        // Any value other than -1 counts as another cleaning in progress, reported
                        // with the automatic-cleaning message, and the UI is left unchanged.
                        if (app.runningMethod == -1) {

                            deletedCount = 0;
                            new ManualCleanTask(activity).execute();
                        } else {
                            Toast.makeText(activity, R.string.already_automatic_cleaning, Toast.LENGTH_SHORT).show();
                            return;
                        }

                    } else {

                        Toast.makeText(activity, R.string.error_check_connection, Toast.LENGTH_SHORT).show();
                        // A run is logged even though no task starts, and the early return leaves
                        // the button in its idle state.
                        TrashCleaner.logCleanRun(app, activity, 0, 1, 30);
                        return;
                    }

                } else {

                    // Stopping only raises the shared flag; nothing here cancels the task, and the
                    // UI goes back to idle at once.
                    app.manualStopRequested = true;
                }
                // idle still holds the value from before the click, so a start shows the loader
                // and the stop label and a stop hides the loader.
                loadingView.setVisibility(idle ? View.VISIBLE : View.INVISIBLE);
                startButton.setText(idle ? R.string.stop : R.string.start);
                idle = !idle;
            }
        });
        return view;
    }

    // A blank or unreadable field cleans with the saved day count, as the settings screen keeps it.
    private int olderThanDays() {
        try {
            // For example "12" cleans files older than 12 days, while "" or "abc" throws and falls
            // back to the saved value.
            return Integer.parseInt(olderThanInput.getText().toString());
        } catch (NumberFormatException e) {
            return PreferenceManager.getDefaultSharedPreferences(activity).getInt("olderThan", 7);
        }
    }

    private void resetUi() {
        loadingView.setVisibility(View.INVISIBLE);
        startButton.setText(R.string.start);
        idle = true;
    }

    @SuppressLint("StaticFieldLeak")
    private class ManualCleanTask extends TrashCleaner.CleanTask {

        ManualCleanTask(Context context) {
            // The field is read each time a task is built, so a retry from resetCleaning uses
            // whatever the field holds at that moment.
            super(context, 1, olderThanDays());
        }

        @Override
        protected void onPreExecute() {

            // This runs for every task, retries included, so deletedToday restarts with each retry
            // while deletedCount keeps adding up.
            app.deletedToday = 0;

            statusText.setText(R.string.loading_dot);
            super.onPreExecute();
        }

        @SuppressLint("SetTextI18n")
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            Log.d("TRASH", "Values: " + Arrays.toString(values));
            // The count ignores the contents of values: each update counts as one file.
            deletedCount++;

            try {
                // getString throws IllegalStateException once the fragment is detached; the catch
                // lets the task carry on without updating the screen.
                statusText.setText(getString(R.string.deleted_files, deletedCount));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void resetCleaning(Integer result) {
            super.resetCleaning(result);

            // The result may be null
            if (result != null) {
                try {
                    switch (result) {

                        case 10:

                            // Finished scanning the trash, it's empty
                            if (deletedCount > 0) {
                                // With 3 files deleted the text is the deleted-files line for 3, a
                                // newline, then the empty-trash message.
                                statusText.setText(getString(R.string.deleted_files, deletedCount) + '\n' + getString(R.string.no_files_in_trash));
                            } else {
                                statusText.setText(R.string.no_files_in_trash);
                            }

                            AlarmScheduler.scheduleDailyCleanup(activity, 0);
                            resetUi();
                            break;

                        case 25:

                            AlarmScheduler.scheduleDailyCleanup(activity, 0);

                            // No old files left in the trash
                            if (deletedCount > 0) {
                                statusText.setText(getString(R.string.deleted_files, deletedCount) + '\n' + getString(R.string.no_old_files_in_trash));
                            } else {
                                statusText.setText(R.string.no_old_files_in_trash);
                            }
                            resetUi();

                            break;

                        // Code 20 reschedules but does not call resetUi, so the loader and stop
                        // label stay as they are.
                        case 20:

                            AlarmScheduler.scheduleDailyCleanup(activity, 0);

                            break;

                        default:

                            // Any other result: try again
                            new ManualCleanTask(activity).execute();

                            // Starting a fresh task here keeps deletedCount, so the status count
                            // goes on from its last value.
                            break;
                    }
                } catch (IllegalStateException e) {
                    // If getString throws here, resetUi in that branch is skipped as well.
                    e.printStackTrace();
                }
            }
        }
    }
}
