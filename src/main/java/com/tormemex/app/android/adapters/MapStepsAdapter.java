/*
 * Renders a list of route steps as directions: the first and last entries are shown as address
 * rows, and every entry between them as a turn instruction with an icon and a distance.
 * getItemViewType decides the row kind by position, and onCreateViewHolder inflates and wraps the
 * matching holder class. onBindViewHolder casts the holder back to that class before filling it.
 * The step list is held by reference, can be swapped with setSteps, and counts as empty when null.
 */
package com.tormemex.app.android.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.models.GoogleMapsStep;

import java.util.ArrayList;

public class MapStepsAdapter extends RecyclerView.Adapter<MapStepsAdapter.BaseViewHolder> {

    /**
     * These are the row kinds returned by getItemViewType; any value other than ADDRESS_VIEW_TYPE
     * is created as an instruction row.
     */
    static final int ADDRESS_VIEW_TYPE = 1;
    static final int INSTRUCTION_VIEW_TYPE = 2;

    private ArrayList<GoogleMapsStep> steps;
    private Context context;

    /**
     * A common holder type lets one adapter hold both row kinds; each subclass looks up the shared
     * item container itself.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mItemWrap;

        BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    class AddressViewHolder extends BaseViewHolder {
        TextView mAddress;
        ImageView mIcon;

        AddressViewHolder(View itemView) {
            super(itemView);
            mItemWrap = itemView.findViewById(R.id.item);
            mAddress = itemView.findViewById(R.id.address);
            mIcon = itemView.findViewById(R.id.icon);
        }
    }

    class InstructionViewHolder extends BaseViewHolder {
        ImageView mIcon;
        TextView mInstructions;
        TextView mDistance;

        InstructionViewHolder(View itemView) {
            super(itemView);
            mItemWrap = itemView.findViewById(R.id.item);
            mIcon = itemView.findViewById(R.id.icon);
            mInstructions = itemView.findViewById(R.id.instructions);
            mDistance = itemView.findViewById(R.id.distance);
        }
    }

    public MapStepsAdapter(Context context, ArrayList<GoogleMapsStep> steps) {
        this.context = context;
        this.steps = steps;
    }

    @Override
    public @NonNull BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == ADDRESS_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_routes_address, parent, false);
            return new AddressViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_routes_leg, parent, false);
            return new InstructionViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        GoogleMapsStep data = steps.get(position);
        // The cast below holds because onCreateViewHolder built an AddressViewHolder for exactly
        // this view type.
        if (holder.getItemViewType() == ADDRESS_VIEW_TYPE) {
            AddressViewHolder h = (AddressViewHolder) holder;
            // Address rows show the step's instruction text as plain text, while instruction rows
            // parse it as HTML.
            h.mAddress.setText(data.getInstructions());
            // Only the first and last positions reach this branch, so any non-zero position is the
            // destination. With a single step, position 0 is both ends and gets the origin icon.
            if (position == 0) {
                h.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_origin_icon));
            } else {
                h.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_destination_icon));
            }
        } else {
            InstructionViewHolder h = (InstructionViewHolder) holder;
            // Instructions carry HTML markup, which Html.fromHtml turns into styled text for the
            // TextView.
            h.mInstructions.setText(Html.fromHtml(data.getInstructions()));
            h.mDistance.setText(data.getDistance().getText());
            // A recycled holder may have had its icon hidden by an unknown maneuver
            h.mIcon.setVisibility(View.VISIBLE);

            // A step with no maneuver is drawn with the straight icon, while a maneuver string not
            // listed below hides the icon instead.
            if (data.getManeuver() != null) {
                switch (data.getManeuver()) {
                    case "turn-slight-left":
                        h.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_turn_slight_left_icon));
                        break;
                    case "turn-sharp-left":
                        h.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_turn_sharp_left_icon));
                        break;
                    // Both u-turn directions reuse the plain turn icons for their side.
                    case "uturn-left":
                    case "turn-left":
                        h.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_turn_left_icon));
                        break;
                    case "turn-slight-right":
                        h.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_turn_slight_right_icon));
                        break;
                    case "turn-sharp-right":
                        h.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_turn_sharp_right_icon));
                        break;
                    case "uturn-right":
                    case "turn-right":
                        h.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_turn_right_icon));
                        break;
                    case "roundabout-left":
                        h.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_roundabout_left_icon));
                        break;
                    case "roundabout-right":
                        h.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_roundabout_right_icon));
                        break;
                    case "straight":
                        h.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_straight_icon));
                        break;
                    default:
                        h.mIcon.setVisibility(View.INVISIBLE);
                        break;
                }
            } else {
                h.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_straight_icon));
            }
        }
    }

    @Override
    public int getItemCount() {
        if (steps != null) {
            return steps.size();
        }
        return 0;
    }

    /**
     * With two steps, both rows are address rows (origin, then destination). With five, positions
     * 0 and 4 are addresses and 1 to 3 are instructions. The null check guards the size lookup
     * when no list has been set.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ADDRESS_VIEW_TYPE;
        }
        if (steps != null && position == steps.size() - 1) {
            return ADDRESS_VIEW_TYPE;
        }
        return INSTRUCTION_VIEW_TYPE;
    }

    /**
     * This replaces the reference only and sends no change notification itself.
     */
    public void setSteps(ArrayList<GoogleMapsStep> steps) {
        this.steps = steps;
    }
}
