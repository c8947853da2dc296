/*
 * Shows the line's timetable page in a WebView, loading the schedule_url string resource formatted
 * with the line id. A progress bar shows until the page finishes. Any link followed from the page
 * is handed to another app instead of loading in the WebView.
 */
package com.tormemex.app.android.ui.lines;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.tormemex.app.android.R;

public class LineScheduleFragment extends Fragment {

    private ProgressBar mProgressBar;
    private LineActivity activity;

    public LineScheduleFragment() { }

    public static LineScheduleFragment newInstance(String param1, String param2) {
        LineScheduleFragment fragment = new LineScheduleFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (LineActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_line_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = view.findViewById(R.id.progress_bar);
        WebView webView = view.findViewById(R.id.webview);
        webView.setWebViewClient(new MyWebViewClient());
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.loadUrl(String.format(getString(R.string.schedule_url), activity.getLine().getId()));
        mProgressBar.setVisibility(View.VISIBLE);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
    }

    /**
     * Avoid opening the web links on the own application.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // ACTION_VIEW lets the system pick an app for the link, and returning true keeps the
            // WebView from loading it itself.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A link that no installed app opens is ignored.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every finished page, including the first load, and hides the progress
            // bar.
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
