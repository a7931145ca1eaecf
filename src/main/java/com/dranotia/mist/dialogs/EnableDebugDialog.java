/*
 * Shows one of two screens from the same layout, chosen by the dialogType argument. When the type
 * is "debug_dialog" it shows a password prompt. Any other type shows an OK-only message saying
 * whether debug mode is now on or off. newInstance packs the type and flag into the fragment
 * arguments, and onCreateView reads them back, binds the views, adjusts what is visible and then
 * wires the clicks. On the prompt, enter sends only a true/false match result to the hosting
 * activity and closes the dialog.
 */
package com.dranotia.mist.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.balysv.materialripple.MaterialRippleLayout;
import com.dranotia.mist.R;
import com.dranotia.mist.Utility;
import com.dranotia.mist.listeners.DialogListener;

public class EnableDebugDialog extends DialogFragment implements View.OnClickListener{

    private TextView cancelButton, enterButton, dialog_title_tv, dialog_message_tv;
    private EditText password_et;
    private MaterialRippleLayout enter_MRl;
    private View vertical_border;
    private String dialogType;
    private boolean isEnabled;

    DialogListener dialogListener;

    /**
     * The values go into the arguments Bundle rather than plain fields, so the framework can
     * restore them when it recreates the fragment.
     */
    public static EnableDebugDialog newInstance(String dialogType, boolean isEnabled) {
        EnableDebugDialog fragment = new EnableDebugDialog();
        Bundle args = new Bundle();
        args.putString("dialogType", dialogType);
        args.putBoolean("isEnabled", isEnabled);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_debugging, container);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            isEnabled = bundle.getBoolean("isEnabled");
            dialogType = bundle.getString("dialogType");
        }
        // The hosting activity must implement DialogListener, otherwise this cast throws
        // ClassCastException.
        dialogListener = (DialogListener) getActivity();
        // initView has to run first, because setCustomView and setListeners dereference the view
        // fields it fills.
        initView(rootView);
        setCustomView();
        setListeners();
        return rootView;
    }

    private void initView(View view) {
        cancelButton = view.findViewById(R.id.cancel_bt);
        enterButton = view.findViewById(R.id.enter_bt);
        dialog_title_tv = view.findViewById(R.id.dialog_title_tv);
        dialog_message_tv = view.findViewById(R.id.dialog_message_tv);
        password_et = view.findViewById(R.id.password_et);
        enter_MRl = view.findViewById(R.id.enter_MRl);
        vertical_border = view.findViewById(R.id.vertical_border);
    }

    private void setCustomView() {
        // This needs a non-null dialogType, so the dialog should be built through newInstance.
        if (dialogType.equals("debug_dialog")) {
            dialog_title_tv.setText(getEmojiByUnicode(128513) + "  Welcome  " + getEmojiByUnicode(128540));
            dialog_title_tv.setVisibility(View.VISIBLE);
            dialog_message_tv.setVisibility(View.GONE);
        } else {
            // With any other type the dialog becomes an acknowledgement: the field, divider and
            // enter button are hidden, and the relabelled cancel button just dismisses.
            cancelButton.setText("OK");
            password_et.setVisibility(View.GONE);
            vertical_border.setVisibility(View.GONE);
            enter_MRl.setVisibility(View.GONE);
            dialog_title_tv.setVisibility(View.GONE);
            dialog_message_tv.setVisibility(View.VISIBLE);
            if (isEnabled)
                dialog_message_tv.setText(getEmojiByUnicode(128526) + " Enabled Debug Mode " + getEmojiByUnicode(128526));
            else
                dialog_message_tv.setText("Disabled Debug Mode");
        }
    }

    private void setListeners() {
        cancelButton.setOnClickListener(this);
        enterButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_bt:
                dismiss();
                break;
            case R.id.enter_bt:
                String password = Utility.getText(password_et);
                // Only the boolean result of comparing the input with a fixed string leaves the
                // dialog, never the typed text. The listener decides what false means.
                dialogListener.performDialogAction("call_debug_dialog", password.equals("bfriday"));
                dismiss();
                break;
        }
    }

    /**
     * An int is taken because these code points lie above U+FFFF. Character.toChars returns a
     * two-char surrogate pair for them, which a single char cannot hold.
     */
    private String getEmojiByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }
}
