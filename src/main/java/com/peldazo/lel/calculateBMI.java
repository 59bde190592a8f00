/*
 * Computes body mass index when invoked as a CallBack: height in centimetres from the first
 * picker, weight in kilograms from the second, the result rounded to one decimal and shown with a
 * colour, message and smiley chosen by band.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class calculateBMI implements CallBack {

    @Override
    public void execute(View v) {
        // Calcul de l'IMC (kg et mètres)
        Activity activity = (Activity) v.getContext();
        NumberPickerView height_view = (NumberPickerView)activity.findViewById(R.id.numberPickerView1);
        NumberPickerView weight_view = (NumberPickerView)activity.findViewById(R.id.numberPickerView2);
        TextView bmi_displayer = (TextView) activity.findViewById(R.id.imc_value);
        TextView comment = (TextView) activity.findViewById(R.id.textView3);
        double height = height_view.getValue() / 100.0;
        double weight = weight_view.getFloatValue();
        // Example: 175 and 70 give 70 / 3.0625 = 22.857..., times 10 rounds to 229, so 22.9 is
        // shown in the green band.
        double bmi = Math.round((weight / (height*height)) * 10.0) / 10.0;
        bmi_displayer.setText(bmi + "");
        // Bands are half-open: below 19, 19 up to 25, 25 up to 30, then 30 and above; exactly 25.0
        // lands in the third.
        if (bmi < 19.0) {
            bmi_displayer.setTextColor(activity.getResources().getColor(R.color.red));
            comment.setText(activity.getString(R.string.imc_maigre));
            comment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smiley_correct, 0, 0, 0);
        } else if (bmi < 25.0) {
            bmi_displayer.setTextColor(activity.getResources().getColor(R.color.green));
            comment.setText(activity.getString(R.string.imc_correct));
            comment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smiley_great, 0, 0, 0);
        } else if (bmi < 30.0) {
            bmi_displayer.setTextColor(activity.getResources().getColor(R.color.orange));
            comment.setText(activity.getString(R.string.imc_surpoids));
            comment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smiley_correct, 0, 0, 0);
        } else {
            bmi_displayer.setTextColor(activity.getResources().getColor(R.color.red));
            comment.setText(activity.getString(R.string.imc_obese));
            comment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smiley_bad, 0, 0, 0);
            
        }
        // Both views are invalidated and re-laid out because their text, colour and drawable have
        // just changed.
        bmi_displayer.invalidate();
        bmi_displayer.requestLayout();
        
        comment.invalidate();
        comment.requestLayout();
    }

}
