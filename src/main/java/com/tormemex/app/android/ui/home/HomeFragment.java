/*
 * Builds the home screen, where each of six actions is shown as a text button, an icon button and
 * a wrapping row, and all three views share one click listener. The next bus, lines and
 * notifications actions hand a destination id to the host activity through
 * OnActionPerformedListener. Points of sale and fares open their own activities with explicit
 * intents, and the map action asks an external maps app to show a fixed point. onAttach takes the
 * listener from the hosting activity, and the fragment lifecycle runs it before onCreateView wires
 * the clicks, so the navigation listeners find it already looked up.
 */
package com.tormemex.app.android.ui.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.tormemex.app.android.R;
import com.tormemex.app.android.ui.MainActivity;
import com.tormemex.app.android.ui.fares.FaresActivity;
import com.tormemex.app.android.ui.pointsofsale.PointsOfSaleActivity;

public class HomeFragment extends Fragment {
    public static final String TAG = "HomeFragment";
    /**
     * Taken from the hosting activity in onAttach; the three in-app navigation listeners call
     * through it.
     */
    private OnActionPerformedListener mOnActionPerformedListener;
    private MainActivity activity;

    /**
     * Creates the fragment with an empty arguments bundle attached; nothing in the bundle is read
     * back by this class.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity here, or the cast throws ClassCastException during
        // creation.
        activity = (MainActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        Button mapsButton = view.findViewById(R.id.how_to_get_button);
        ImageButton mapsImageButton = view.findViewById(R.id.how_to_get_image_button);
        LinearLayout mapsButtonWrapper = view.findViewById(R.id.how_to_get_button_wrapper);

        // Sends an ACTION_VIEW intent for a geo: URI limited to one maps app package; when that
        // app is not installed startActivity throws, and the catch turns that into a short toast
        // instead of a crash.
        View.OnClickListener mapsListener = v -> {
            Uri gmmIntentUri = Uri.parse("geo:28.4592047,-16.2534887");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            try {
                startActivity(mapIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.error_google_maps, Toast.LENGTH_SHORT).show();
            }
        };
        // The same listener goes on the button, its icon and the row around them, so a tap
        // anywhere on the row does the same thing.
        mapsButton.setOnClickListener(mapsListener);
        mapsImageButton.setOnClickListener(mapsListener);
        mapsButtonWrapper.setOnClickListener(mapsListener);

        Button nextBusButton = view.findViewById(R.id.next_bus_button);
        ImageButton nextBusImageButton = view.findViewById(R.id.next_bus_image_button);
        LinearLayout nextBusButtonWrapper = view.findViewById(R.id.next_bus_button_wrapper);

        View.OnClickListener nextBusListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host decides how to switch pages; the argument is a navigation destination
                // id from the app's graph.
                mOnActionPerformedListener.navigateTo(R.id.nextBusFragment);
            }
        };

        nextBusButton.setOnClickListener(nextBusListener);
        nextBusImageButton.setOnClickListener(nextBusListener);
        nextBusButtonWrapper.setOnClickListener(nextBusListener);

        Button linesButton = view.findViewById(R.id.lines_button);
        ImageButton linesImageButton = view.findViewById(R.id.lines_image_button);
        LinearLayout linesButtonWrapper = view.findViewById(R.id.lines_button_wrapper);

        View.OnClickListener linesListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnActionPerformedListener.navigateTo(R.id.linesFragment);

            }
        };

        linesButton.setOnClickListener(linesListener);
        linesImageButton.setOnClickListener(linesListener);
        linesButtonWrapper.setOnClickListener(linesListener);

        Button noticesButton = view.findViewById(R.id.notifications_button);
        ImageButton noticesImageButton = view.findViewById(R.id.notifications_image_button);
        LinearLayout noticesButtonWrapper = view.findViewById(R.id.notifications_button_wrapper);

        View.OnClickListener noticesListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnActionPerformedListener.navigateTo(R.id.notificationsFragment);
            }
        };

        noticesButton.setOnClickListener(noticesListener);
        noticesImageButton.setOnClickListener(noticesListener);
        noticesButtonWrapper.setOnClickListener(noticesListener);

        Button pointsOfSaleButton = view.findViewById(R.id.points_of_sale_button);
        ImageButton pointsOfSaleImageButton = view.findViewById(R.id.points_of_sale_image_button);
        LinearLayout pointsOfSaleButtonWrapper = view.findViewById(R.id.points_of_sale_button_wrapper);

        View.OnClickListener pointsOfSaleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a separate activity rather than using the host's navigation, so this
                // fragment stays underneath it.
                Intent intent = new Intent(getActivity(), PointsOfSaleActivity.class);
                startActivity(intent);
            }
        };

        pointsOfSaleButton.setOnClickListener(pointsOfSaleListener);
        pointsOfSaleImageButton.setOnClickListener(pointsOfSaleListener);
        pointsOfSaleButtonWrapper.setOnClickListener(pointsOfSaleListener);

        Button faresButton = view.findViewById(R.id.fares_button);
        ImageButton faresImageButton = view.findViewById(R.id.fares_image_button);
        LinearLayout faresButtonWrapper = view.findViewById(R.id.fares_button_wrapper);

        View.OnClickListener faresListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FaresActivity.class);
                startActivity(intent);
            }
        };

        faresButton.setOnClickListener(faresListener);
        faresImageButton.setOnClickListener(faresListener);
        faresButtonWrapper.setOnClickListener(faresListener);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casts getActivity() rather than the context argument; a host that does not implement
            // the interface only produces a log entry here.
            mOnActionPerformedListener = (OnActionPerformedListener) getActivity();
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ClassCastException: " + e.getMessage());
        }
    }

    /**
     * Implemented by the host activity to move to another in-app destination given its id.
     */
    public interface OnActionPerformedListener {
        void navigateTo(int destination);
    }
}
