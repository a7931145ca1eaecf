package com.dranotia.mist.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dranotia.mist.listeners.DialogListener;

/**
 * Asks how to add a venue: by typing secret keys or by scanning a QR code. The choice goes to the
 * host activity, which must implement DialogListener; the dialog closes after it.
 */
public class AddVenueDialog extends DialogFragment {

    private static final String[] CHOICES = {"Enter secret keys", "Scan QR code"};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DialogListener dialogListener = (DialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle("Add venue")
                .setItems(CHOICES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogListener.performDialogAction(which == 0 ? "add_multi_event" : "qr_code_event", null);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
