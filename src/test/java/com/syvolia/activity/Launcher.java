/*
 * Runs MainActivity end to end under Robolectric, as a JUnit class started from main, with no base
 * URL so that onCreate falls back to the api_url resource. It picks the first server and asks for
 * a connection code. It then waits for both busy flags to clear and for the UI to settle, and
 * prints the visible texts of the three pages in pager order. main exits with 0 only when the run
 * succeeds.
 */
package com.syvolia.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolia.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app: MainActivity under Robolectric, the Android host here, against the API that the
 * api_url setting names (stubs/api/server.py). Prints what its three pages show. Not a test.
 */
public class Launcher {

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            // null leaves apiUrl to the resource value.
            ActivityController<MainActivity> controller = LoopbackApi.start(null);
            MainActivity activity = controller.get();
            System.out.println("Servers loaded: " + MainActivity.serverList.size());

            RecyclerView areas = activity.findViewById(R.id.rvArea);
            // Needs the API to return at least one server, since the row at position 0 must exist.
            areas.findViewHolderForAdapterPosition(0).itemView.performClick();
            activity.findViewById(R.id.layoutGetConnectionCode).performClick();
            // The sleep gives the background request time between looper runs; the wait ends when
            // neither flag is set.
            LoopbackApi.waitFor(() -> {
                Thread.sleep(100);
                return !MainActivity.isConnecting && !MainActivity.isClickBusy;
            });
            // Extra time for the click animations; the trivial waitFor then runs the main looper
            // once more to apply what they posted.
            Thread.sleep(1500);
            LoopbackApi.waitFor(() -> true);

            String[] titles = activity.getResources().getStringArray(R.array.page_titles);
            for (int i = 0; i < titles.length; i++) {
                System.out.println("== " + titles[i] + " ==");
                // Relies on the fragment manager listing the pages in the order they were added.
                Fragment page = activity.getSupportFragmentManager().getFragments().get(i);
                print(page.getView());
            }
            controller.pause().stop().destroy();
        }

        /**
         * Walks the view tree depth first, skipping hidden subtrees and empty texts.
         */
        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE)
                return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println("  " + ((TextView) view).getText());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    print(((ViewGroup) view).getChildAt(i));
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
