/*
 * Compact GPS waiting screen with the same lifecycle as the full one. onCreateView gives both
 * texts the app typeface, onActivityCreated starts an endless color pulse on the status text, and
 * onDestroyView cancels it. The pulse target comes from the accent color resource instead of a
 * fixed green.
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


public class GPSWaitingFragmentSmall extends Fragment  {

    TextView statusText;
    /**
     * Public so the host can reach it, and null before onActivityCreated assigns it.
     */
    public ObjectAnimator colorAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.gps_waiting_small, container, false);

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
        // Read from resources each time the activity is created, so the pulse follows the app's
        // accent color resource.
        int green= getResources().getColor(R.color.accent);

        // The text swings from white to the accent color and back, one second each way, without
        // end. ArgbEvaluator keeps the blend per channel.
        colorAnimator =  ObjectAnimator.ofInt(statusText, "textColor", white, green);
        colorAnimator.setDuration(1000);
        colorAnimator.setRepeatCount(ValueAnimator.INFINITE);
        colorAnimator.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.start();

    }

}
