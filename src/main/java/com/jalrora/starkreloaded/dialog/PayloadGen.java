/*
 * Shows a dialog with one text field and builds a payload from the entered host. The payload goes
 * to the listener only when the host is not blank, and the dialog closes only after the listener
 * has been called.
 */
package com.jalrora.starkreloaded.dialog;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks for a host and hands the caller a CONNECT payload for it, in the shape of the app's default
 * payload.
 */
public class PayloadGen {

    public interface PayloadListener {
        void onPayloadGenerated(String payload);
    }

    private final Context context;
    private final PayloadListener listener;

    public PayloadGen(Context context, PayloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        EditText hostInput = new EditText(context);
        hostInput.setHint("Host");
        // The positive button is given no listener here; its click handling is attached after
        // show().
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Generate payload")
                .setView(hostInput)
                .setPositiveButton("Generate", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
        // Set after show, so that an empty host leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // The input is trimmed, so input made only of spaces counts as empty and shows the
            // toast instead of generating a payload.
            String host = hostInput.getText().toString().trim();
            if (host.isEmpty()) {
                Toast.makeText(context, "Enter a host", Toast.LENGTH_SHORT).show();
                return;
            }
            // [host_port] and [crlf] are left as placeholders for TCPTunnelConnection to fill in.
            // Only the Host header gets the entered text, verbatim: host h gives "CONNECT
            // [host_port] HTTP/1.0[crlf]Host: h[crlf][crlf]".
            listener.onPayloadGenerated("CONNECT [host_port] HTTP/1.0[crlf]Host: " + host + "[crlf][crlf]");
            dialog.dismiss();
        });
    }
}
