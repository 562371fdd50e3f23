/*
 * Builds a labelled seekbar inside a given LinearLayout for editing one ParamValues. build clears
 * the layout and adds a "title value" text line and a seekbar. Each move of the seekbar stores the
 * progress in the param, runs the caller's listener, then refreshes the label. The context must be
 * an Activity, because build casts it to read display metrics.
 */
package es.ixveza.paramwidgets;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import es.ixveza.customTypes.ParamValues;
import es.ixveza.models.DeviceInfo;

public class ParamSeekbar {

    Context context;
    /**
     * build uses its own listener argument, which hides this field, so setOnProgressChanged does
     * not affect a seekbar that has already been built.
     */
    OnProgressChangedListener onProgressChangedListener = null;
    String paramIndicatorTitle;
    TextView paramIndicatorTextView;

    public ParamSeekbar(Context context){
        this.context = context;
    }

    public ParamSeekbar(Context context, String title){
        this.context = context;
        this.paramIndicatorTitle = title;
    }

    public void build(final LinearLayout destiniyLayout, final ParamValues param,
                      final int MAX_PROGRESS, final OnProgressChangedListener onProgressChangedListener) {

        destiniyLayout.bringToFront();
        // Clearing the layout means only one parameter's controls show at a time; opening another
        // item replaces them.
        destiniyLayout.removeAllViews();

        //TOFIX: Dinamic width
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, context.getResources().getDisplayMetrics());

        destiniyLayout.setVisibility(View.VISIBLE);

        setParamIndicatorTextView(new TextView(context));
        // A seekbar made without a title gets the "Value:" default.
        if(getParamIndicatorTitle()==null)
            setParamIndicatorTitle("Value:");

        updateParamIndicatorTextView(param);

        destiniyLayout.addView(getParamIndicatorTextView());

        AppCompatSeekBar sb= new AppCompatSeekBar(context);

        sb.setMax(MAX_PROGRESS);
        // The seekbar starts at the param's stored progress, so reopening it restores the last
        // position.
        sb.setProgress(param.getProgressValue());
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // i runs from 0 to MAX_PROGRESS.
                param.setProgressValue(i);

                if(onProgressChangedListener!=null){
                    onProgressChangedListener.run();
                }

                // The label is refreshed after the listener because it shows getCurrentValue,
                // which the listener may just have set; Watershed copies progress into the current
                // value there.
                updateParamIndicatorTextView(param);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        sb.setLayoutParams(lp);

        /* SeekBar padding needed to set a paddingTop */
        DisplayMetrics dm = DeviceInfo.getDisplayMetrics((Activity) context);
        // On a 1920-pixel-high screen this gives 96, so the padding is 48 pixels above and below.
        int sbHeight = Math.round(dm.heightPixels * 0.05f); //5% of screen height
        sb.setPadding(20, sbHeight / 2, 20, sbHeight / 2);

        destiniyLayout.addView(sb);
    }

    public OnProgressChangedListener getOnProgressChanged() {
        return onProgressChangedListener;
    }
    public void setOnProgressChanged(OnProgressChangedListener onProgressChangedListener) {
        this.onProgressChangedListener = onProgressChangedListener;
    }

    public String getParamIndicatorTitle() {
        return paramIndicatorTitle;
    }
    public void setParamIndicatorTitle(String paramIndicatorTitle) {
        this.paramIndicatorTitle = paramIndicatorTitle;
    }

    public TextView getParamIndicatorTextView() {
        return paramIndicatorTextView;
    }
    public void setParamIndicatorTextView(TextView paramIndicatorTextView) {
        this.paramIndicatorTextView = paramIndicatorTextView;
    }
    public void updateParamIndicatorTextView(ParamValues p){
        // Shows the current value, not the raw progress, so the two can differ until a listener
        // copies one into the other.
        getParamIndicatorTextView().setText(getParamIndicatorTitle() + " " + p.getCurrentValue());
    }


    /**
     * Takes no arguments, so the callback reads the new value from the ParamValues it shares with
     * build.
     */
    public interface OnProgressChangedListener {
        void run();
    }
}
