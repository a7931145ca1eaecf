/*
 * A login dialog checks an email and a password field in a fixed order and reports the outcome
 * through toasts.
 */
package com.dranotia.mist.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dranotia.mist.R;
import com.dranotia.mist.Utility;
import com.dranotia.mist.helper.Toaster;
import com.dranotia.mist.listeners.DialogListener;

public class AdminLoginDialog extends DialogFragment implements View.OnClickListener {

    /**
     * username_et is bound to the layout's email field, and its text is validated as an email
     * address.
     */
    private EditText username_et, password_et;
    private TextView cancelButton, enterButton;

    DialogListener dialogListener;

    public AdminLoginDialog() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_login,
                container);

        // The hosting activity must implement DialogListener, or this cast throws
        // ClassCastException.
        dialogListener = (DialogListener) getActivity();

        initView(view);

        setListeners();

        return view;
    }

    private void setListeners() {
        cancelButton.setOnClickListener(this);
        enterButton.setOnClickListener(this);

    }

    private void initView(View v) {
        username_et = (EditText) v.findViewById(R.id.email_id_et);
        password_et = (EditText) v.findViewById(R.id.password_et);

        cancelButton = (TextView) v.findViewById(R.id.cancel_bt);
        enterButton = (TextView) v.findViewById(R.id.login_bt);

    }

    @Override
    public void onClick(View view) {


        int id = view.getId();

        if (id == R.id.cancel_bt) {

            Utility.hideSoftKeyboard(getActivity());
            dismiss();

        } else if (id == R.id.login_bt) {


            String username = Utility.getText(username_et);
            String password = Utility.getText(password_et);

            if (Utility.isEmptyString(username)) {
                Toaster.toast("Enter Email");
                username_et.requestFocus();
            } else if (!Utility.isValidEmail(username)) {
                Toaster.toast("Enter Valid Email");
                username_et.requestFocus();
            } else if (Utility.isEmptyString(password)) {
                Toaster.toast("Enter password");
                password_et.requestFocus();
            } else {
                Utility.hideSoftKeyboard(getActivity());
                Toaster.toast("Success");
            }

        }
    }
}
