/*
 * One dialog fragment serves five text prompts: organization secret IDs, sliding window size,
 * compass offset, delay, and client name. newInstance stores a single boolean flag in the
 * arguments. onCreateView reads that flag back. initViews then sets the titles and fills the field
 * from stored preferences. onClick validates the entry and passes it, under a string key, to the
 * hosting activity's DialogListener before dismissing. The flags are tested in the same fixed
 * order everywhere, and an unmatched dialogType leaves all of them false, which selects the
 * client-name prompt.
 */
package com.dranotia.mist.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dranotia.mist.R;
import com.dranotia.mist.Utility;
import com.dranotia.mist.helper.PreferenceHelper;
import com.dranotia.mist.helper.Toaster;
import com.dranotia.mist.listeners.DialogListener;

public class AddOrganizationDialogFragment extends DialogFragment implements View.OnClickListener {


    public AddOrganizationDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Only the four listed type strings set a flag, so any other value gives an empty bundle and
     * the client-name prompt. A null dialogType throws at the first equals call.
     */
    public static AddOrganizationDialogFragment newInstance(String dialogType) {
        AddOrganizationDialogFragment fragment = new AddOrganizationDialogFragment();
        Bundle bundle = new Bundle();
        if (dialogType.equals("isMultiAddVenueDialog")) {
            bundle.putBoolean("isMultiAddVenueDialog", true);
        } else if (dialogType.equals("isSlidingWindowSizeDialog")) {
            bundle.putBoolean("isSlidingWindowSizeDialog", true);
        } else if (dialogType.equals("isShowCompassOffsetDialog")) {
            bundle.putBoolean("isShowCompassOffsetDialog", true);
        } else if (dialogType.equals("isShowDelayDialog")) {
            bundle.putBoolean("isShowDelayDialog", true);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    TextView cancelButton, addButton;
    EditText secretKeyEditText;
    int screenWidth, screenHeight;
    PreferenceHelper preferenceHelper;
    /**
     * At most one of these flags is true, because newInstance sets only one key per instance.
     */
    boolean isMultiAddVenueDialog, isSlidingWindowSizeDialog, isShowCompassOffsetDialog, isShowDelayDialog;
    LinearLayout contentLinearLayout;
    TextView dialog_title_tv, dialog_msg_tv;
    DialogListener mDialogListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_add_organization_layout,
                container);


        // request a window without the title
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        getDialog().setCanceledOnTouchOutside(false);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Transparent);
        preferenceHelper = new PreferenceHelper(getActivity());


        // Without arguments every flag stays false, so the dialog behaves as the client-name
        // prompt.
        Bundle bundle = getArguments();
        if (bundle != null) {
            isMultiAddVenueDialog = bundle.getBoolean("isMultiAddVenueDialog");
            isSlidingWindowSizeDialog = bundle.getBoolean("isSlidingWindowSizeDialog");
            isShowCompassOffsetDialog = bundle.getBoolean("isShowCompassOffsetDialog");
            isShowDelayDialog = bundle.getBoolean("isShowDelayDialog");
        }
        // Index 0 is used as the width and index 1 as the height; only the width feeds the layout
        // below.
        int[] screenSize = Utility.getWindowHeightWidth(getActivity());
        screenWidth = screenSize[0];
        screenHeight = screenSize[1];

        // The hosting activity must implement DialogListener, or this cast throws
        // ClassCastException.
        mDialogListener = (DialogListener) getActivity();


        initViews(view);
        setListener();

        return view;
    }


    private void initViews(View view) {

        contentLinearLayout = (LinearLayout) view.findViewById(R.id.contentLinearLayout);
        dialog_title_tv = (TextView) view.findViewById(R.id.dialog_title_tv);
        dialog_msg_tv = (TextView) view.findViewById(R.id.dialog_msg_tv);

        // The cast requires the content layout's parent to be a FrameLayout. The width is 80% of
        // the screen, so a 1080 px screen gives 864 px.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentLinearLayout.getLayoutParams();
        layoutParams.width = (int) (screenWidth * 0.8);
        contentLinearLayout.setLayoutParams(layoutParams);

        cancelButton = (TextView) view.findViewById(R.id.cancel_bt);
        addButton = (TextView) view.findViewById(R.id.add_bt);
        secretKeyEditText = (EditText) view.findViewById(R.id.secret_key_et);

        // Organization mode keeps the layout's own message, hint and button text. Each other mode
        // prefills the stored preference or its default, such as "7" for the delay.
        if (isMultiAddVenueDialog) {
            dialog_title_tv.setText("Add an Organization");
        } else if (isSlidingWindowSizeDialog) {
            dialog_title_tv.setText("Set Sliding Window Size");
            dialog_msg_tv.setText("Set Sliding Window Size in secs");
            secretKeyEditText.setHint("");
            secretKeyEditText.setText(preferenceHelper.getStringValue("sliding_window_size", "1"));
            // Moving the cursor to the end lets the user append to or delete the prefilled value
            // directly.
            secretKeyEditText.setSelection(secretKeyEditText.getText().length());
            addButton.setText("Save");
        } else if (isShowCompassOffsetDialog) {
            dialog_title_tv.setText("Set Compass Offset");
            dialog_msg_tv.setText("Enter Compass Offset");
            secretKeyEditText.setHint("");
            secretKeyEditText.setText(preferenceHelper.getStringValue("set_compass_offset", "0"));
            secretKeyEditText.setSelection(secretKeyEditText.getText().length());
            addButton.setText("Save");
        } else if (isShowDelayDialog) {
            dialog_title_tv.setText("Set Delay");
            dialog_msg_tv.setText("Enter Delay");
            secretKeyEditText.setHint("");
            secretKeyEditText.setText(preferenceHelper.getStringValue("set_delay", "7"));
            secretKeyEditText.setSelection(secretKeyEditText.getText().length());
            addButton.setText("Save");
        } else {
            dialog_title_tv.setText("Who am I?");
            dialog_msg_tv.setText("Enter a name to identify this client");
            secretKeyEditText.setHint("");
            secretKeyEditText.setText(preferenceHelper.getStringValue("client_name", "Unknown"));
            secretKeyEditText.setSelection(secretKeyEditText.getText().length());
            addButton.setText("Save");
        }

    }

    private void setListener() {
        addButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.add_bt) {
            // Empty input in any mode keeps the dialog open and shows a toast in the else branch
            // below.
            String secretKey = Utility.getText(secretKeyEditText);
            if (!Utility.isEmptyString(secretKey)) {
                if (isMultiAddVenueDialog) {
                    // A space anywhere rejects the whole entry before any prefix check. So "S1,
                    // D2" fails here even though checkSecretId trims each item.
                    if (secretKey.contains(" ")) {
                        Toaster.toast("Invalid Secret ID");
                    } else {
                        checkSecretId(secretKey);
                    }
                } else if (isSlidingWindowSizeDialog) {
                    // Sliding window size and compass offset are passed on as raw text without
                    // numeric checks.
                    Utility.hideSoftKeyboard(getActivity(), secretKeyEditText);
                    mDialogListener.performDialogAction("sliding_window_size", secretKey);
                    dismiss();
                } else if (isShowCompassOffsetDialog) {
                    Utility.hideSoftKeyboard(getActivity(), secretKeyEditText);
                    mDialogListener.performDialogAction("set_compass_offset", secretKey);
                    dismiss();
                } else if (isShowDelayDialog) {
                    Utility.hideSoftKeyboard(getActivity(), secretKeyEditText);
                    if (TextUtils.isEmpty(secretKey)) {
                        Toaster.toast("Enter valid value");
                    } else {
                        try {

                            // The delay must parse as a long of at least 5. For example, "4" is
                            // rejected, "5" is saved, and "abc" or "5.5" lands in the catch. The
                            // raw string, not the parsed number, goes to the listener, so "05" is
                            // passed as "05".
                            long delay = Long.parseLong(secretKey);
                            if (delay < 5) {
                                Toaster.toast("Enter value larger than 4");
                            } else {
                                mDialogListener.performDialogAction("set_delay", secretKey);
                                dismiss();
                            }

                        } catch (NumberFormatException e) {
                            Toaster.toast("Enter valid value");
                        }
                    }
                } else {
                    Utility.hideSoftKeyboard(getActivity(), secretKeyEditText);
                    // The event key differs from the preference key "client_name" that initViews
                    // reads the prefill from.
                    mDialogListener.performDialogAction("client_name_add_event", secretKey);
                    dismiss();
                }
            } else {
                secretKeyEditText.requestFocus();
                Toaster.toast(isMultiAddVenueDialog ? "Enter secret key." : "Enter valid value");
            }
        } else if (id == R.id.cancel_bt) {

            Utility.hideSoftKeyboard(getActivity(), secretKeyEditText);
            dismiss();
        }
    }

    /**
     * Every ID must start with one of the letters S, D, P, E, K, g, G or M, and the test is
     * case-sensitive. In a comma-separated list, each trimmed non-empty item is checked, empty
     * items as in "S1,,D2" are skipped, and the first bad item stops the loop, so "S1,X2" is
     * rejected. On success the whole original string is sent, not the trimmed items.
     */
    private void checkSecretId(String secretKey) {
        if (secretKey.contains(",")) {
            String[] secretIdArray;
            // String.split drops trailing empty strings, so "S1," yields just ["S1"].
            secretIdArray = secretKey.split(",");

            boolean isNotValidSecret = false;
            for (String item : secretIdArray) {
                String secret = item.trim();

                if (!Utility.isEmptyString(secret)) {
                    if (!secret.startsWith("S") && !secret.startsWith("D") && !secret.startsWith("P") &&
                            !secret.startsWith("E") && !secret.startsWith("K") && !secret.startsWith("g") &&
                            !secret.startsWith("G") && !secret.startsWith("M")) {
                        isNotValidSecret = true;
                        break;
                    }
                }
            }

            if (isNotValidSecret) {
                secretKeyEditText.requestFocus();
                Toaster.toast("Invalid Secret ID");
            } else {
                Utility.hideSoftKeyboard(getActivity(), secretKeyEditText);
                mDialogListener.performDialogAction("secret_key_add_event", secretKey);
                dismiss();
            }

        } else {
            // A single ID gets the same prefix test without trimming, which is safe because
            // onClick has already rejected any input containing spaces.
            if (secretKey.startsWith("S") || secretKey.startsWith("D") || secretKey.startsWith("P") ||
                    secretKey.startsWith("E") || secretKey.startsWith("K") || secretKey.startsWith("g") ||
                    secretKey.startsWith("G") || secretKey.startsWith("M")) {
                Utility.hideSoftKeyboard(getActivity(), secretKeyEditText);
                mDialogListener.performDialogAction("secret_key_add_event", secretKey);
                dismiss();
            } else {
                secretKeyEditText.requestFocus();
                Toaster.toast("Invalid Secret ID");
            }
        }
    }

}
