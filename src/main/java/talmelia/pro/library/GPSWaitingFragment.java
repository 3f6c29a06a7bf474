/*
 * Shows the GPS waiting screen. onCreateView inflates the layout and gives both texts the app
 * typeface, then onActivityCreated starts an endless pulse of the status text color. The animator
 * sits in a public field so the host can end it through stopAnimation, and onDestroyView cancels
 * it once the view goes away.
 */
package talmelia.pro.library;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.AppUtils;


public class GPSWaitingFragment extends Fragment  {

    TextView statusText;
    /**
     * Null until onActivityCreated runs, which is why onDestroyView checks it first.
     */
    public ObjectAnimator colorAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.gps_waiting, container, false);

        statusText = view.findViewById(R.id.statusText);
        statusText.setTypeface(AppUtils.typeface);
        TextView subText = view.findViewById(R.id.subText);
        subText.setTypeface(AppUtils.typeface);

        return view;
    }

    @Override
    public void onDestroyView() {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        super.onDestroyView();
    }


    public void stopAnimation() {
        // Only valid after onActivityCreated has assigned colorAnimator.
        colorAnimator.end();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            int white=Color.parseColor("#ffffff");
            int green= Color.parseColor("#00cc00");

            // Drives the TextView's textColor property through setTextColor, and ArgbEvaluator
            // blends each color channel on its own rather than interpolating the packed int.
            colorAnimator =  ObjectAnimator.ofInt(statusText, "textColor", white, green);
            colorAnimator.setDuration(1000);
            // REVERSE with infinite repeats makes each pass go from white to green in one second,
            // then back again in the next.
            colorAnimator.setRepeatCount(ValueAnimator.INFINITE);
            colorAnimator.setRepeatMode(ValueAnimator.REVERSE);
            colorAnimator.setEvaluator(new ArgbEvaluator());
            colorAnimator.start();

    }

}
