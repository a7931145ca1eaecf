/*
 * Collects a free-text value and hands it to the listener the caller supplied through
 * setDialogListener. The soft keyboard is hidden before the dialog closes on either button. Empty
 * input is refused with a toast and the dialog stays open.
 */
package com.dranotia.mist.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dranotia.mist.R;
import com.dranotia.mist.Utility;
import com.dranotia.mist.listeners.DialogListener;

public class LoadTestPathDialog extends DialogFragment implements View.OnClickListener {

    private TextView cancelButton, enterButton, dialog_title, dialog_message;
    private EditText testpathValuesEditText;
    DialogListener dialogListener;
    private String testPathValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_load_testpath, container);
        initViews(rootView);
        return rootView;
    }

    /**
     * Must be called before a non-empty enter. Unlike the debug dialog, the listener is not taken
     * from the activity.
     */
    public void setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    private void initViews(View view) {
        cancelButton = view.findViewById(R.id.cancel_bt);
        enterButton = view.findViewById(R.id.enter_bt);
        dialog_title = view.findViewById(R.id.dialog_title_testpath);
        dialog_message = view.findViewById(R.id.dialog_message_testpath);
        testpathValuesEditText = view.findViewById(R.id.testpath_values);
        cancelButton.setOnClickListener(this);
        enterButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_bt:
                // The keyboard is hidden using the edit text while it still belongs to the dialog,
                // before dismiss removes it.
                Utility.hideSoftKeyboard(getActivity(), testpathValuesEditText);
                dismiss();
                break;
            case R.id.enter_bt:
                testPathValues = testpathValuesEditText.getText().toString();
                // TextUtils.isEmpty treats null and "" the same way. Whitespace such as "  " still
                // passes and is sent as it is.
                if (!TextUtils.isEmpty(testPathValues)) {
                    Utility.hideSoftKeyboard(getActivity(), testpathValuesEditText);
                    dismiss();
                    // The callback runs after dismiss has been requested, so the listener sees the
                    // dialog as already closing.
                    dialogListener.performDialogAction("call_testpath_dialog", testPathValues);
                } else
                    Toast.makeText(getActivity(), "Please enter some values", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
