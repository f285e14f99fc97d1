/*
 * Shows a CustomInfoDialog under Robolectric with a title, a message and only a positive button,
 * then reads the shown views. It checks that the texts arrive, that the unset negative button is
 * GONE, and that tapping the positive button runs its listener.
 */
package com.jalrora.starkreloaded.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.jalrora.starkreloaded.R;

@RunWith(RobolectricTestRunner.class)
public class CustomInfoDialogTest {

    @Test
    public void textsAndAButtonReachTheScreenAndUnsetButtonsStayHidden() {
        // The wrapper applies AppTheme, which the bare application context does not carry.
        CustomInfoDialog info = new CustomInfoDialog(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), jalrora.vpn.starkreloaded.R.style.AppTheme));
        boolean[] clicked = {false};
        info.setTitle("Title");
        info.setMessage("Message");
        info.setPositiveButton("OK", view -> clicked[0] = true);
        info.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.negativeButton).getVisibility());
        TextView positive = dialog.findViewById(R.id.positiveButton);
        assertEquals("OK", positive.getText().toString());
        positive.performClick();
        assertTrue(clicked[0]);
        // A button tap does not dismiss the dialog by itself, so closing it is left to the
        // listener.
        assertTrue(dialog.isShowing());
    }
}
