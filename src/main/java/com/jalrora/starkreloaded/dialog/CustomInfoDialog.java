/*
 * Wraps an AlertDialog built from a custom layout and exposes setters for the title, the message
 * and up to two buttons. Both buttons start hidden and appear only once their setter gives them a
 * label and a click listener. Because these are layout views rather than dialog buttons, a click
 * does not close the dialog; the listener must call dismiss.
 */
package com.jalrora.starkreloaded.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.jalrora.starkreloaded.R;

public class CustomInfoDialog {
    private final TextView title, message;
    private final MaterialButton positiveButton, negativeButton;
    private final AlertDialog dialog;


    public CustomInfoDialog(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customLayout = inflater.inflate(R.layout.layout_custom_alertdialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(customLayout);

        title = customLayout.findViewById(R.id.title);
        // Only the title gets the bold font, which is loaded from the app assets each time a
        // dialog is constructed.
        title.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/urw_bold.ttf"));

        message = customLayout.findViewById(R.id.message);

        positiveButton = customLayout.findViewById(R.id.positiveButton);
        negativeButton = customLayout.findViewById(R.id.negativeButton);

        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        // The dialog is built once here, so the setters can change its views before or after show.
        dialog = builder.create();
    }
    /**
     * One flag governs both cancelling with the back button and cancelling by a touch outside the
     * dialog.
     */
    public void  canCancel(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
    }
    public void dismiss() {
        dialog.dismiss();
    }

    public void setMessage(String string) {
        message.setText(string);
    }

    public void setNegativeButton(String string, View.OnClickListener onClickListener) {
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(string);
        negativeButton.setOnClickListener(onClickListener);
    }

    public void setPositiveButton(String string, View.OnClickListener onClickListener) {
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(string);
        positiveButton.setOnClickListener(onClickListener);
    }

    public void setTitle(String string) {
        title.setText(string);
    }

    public void show() {
        dialog.show();
    }
}
