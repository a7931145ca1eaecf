/*
 * A dialog fragment shows a URL in a JavaScript-enabled WebView sized to 90% of the screen, with
 * the address echoed in an EditText and a close button. newInstance stores the URL in the
 * arguments. onCreateView reads the URL and the screen size before initViews lays out the view and
 * loads the page. loadUrl installs a WebViewClient that cancels any load hitting an SSL error and
 * explains the error in an alert.
 */
package com.dranotia.mist.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.dranotia.mist.R;
import com.dranotia.mist.Utility;
import com.dranotia.mist.listeners.ImageEffectListener;

public class BrowserAlertDialog extends DialogFragment implements View.OnClickListener {


    public BrowserAlertDialog() {
        // Required empty public constructor
    }

    /**
     * Keeping the URL in the arguments lets the framework restore it when it recreates the
     * fragment.
     */
    public static BrowserAlertDialog newInstance(String sUrl) {
        BrowserAlertDialog fragment = new BrowserAlertDialog();
        Bundle bundle = new Bundle();
        bundle.putString("sUrl", sUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    ImageView closeImageView;
    EditText urlEditText;
    WebView browserAlertWebview;
    LinearLayout browserContentLayout;
    int screenWidth, screenHeight;
    String sUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_browser_alert,
                container);

        // request a window without the title
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        getDialog().setCanceledOnTouchOutside(false);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Transparent);

        // The screen size must be read before initViews, which sizes the browser layout from it.
        int[] screenSize = Utility.getWindowHeightWidth(getActivity());
        screenWidth = screenSize[0];
        screenHeight = screenSize[1];

        // sUrl must be set before initViews, because initViews loads it straight away.
        Bundle bundle = getArguments();
        if (bundle != null) {
            sUrl = bundle.getString("sUrl");
        }
        initViews(view);
        setListener();


        return view;
    }

    private void initViews(View view) {
        browserContentLayout = (LinearLayout) view.findViewById(R.id.browserContentLayout);

        browserAlertWebview = (WebView) view.findViewById(R.id.browserAlertWebview);
        WebSettings webSettings = browserAlertWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // This plain client keeps navigation inside the WebView; loadUrl replaces it a few lines
        // later with the SSL-aware one.
        browserAlertWebview.setWebViewClient(new WebViewClient());

        // The cast requires a LinearLayout parent. Both dimensions are 90% of the screen, so
        // 1080x1920 gives 972x1728.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) browserContentLayout.getLayoutParams();
        params.width = (int) (screenWidth * 0.9);
        params.height = (int) (screenHeight * 0.9);
        browserContentLayout.setLayoutParams(params);


        closeImageView = (ImageView) view.findViewById(R.id.closeImageView);
        urlEditText = (EditText) view.findViewById(R.id.urlEditText);
        urlEditText.setText(sUrl);
        loadUrl(sUrl);

    }


    /**
     * loadUrl needs initViews to have run first, since it uses both urlEditText and the WebView.
     * Each call updates the stored URL, the address field and the client before loading.
     */
    public void loadUrl(String sUrl) {
        this.sUrl = sUrl;
        urlEditText.setText(sUrl);
        browserAlertWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                // The alert is built on the hosting activity, so it appears above this dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String message = "SSL Certificate error.";
                // Only the primary error is mapped, and unlisted codes keep the generic text. For
                // example, an expired certificate gives "The certificate has expired. The page is
                // not loaded." The load is cancelled whichever button is tapped.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " The page is not loaded.";

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

        });
        browserAlertWebview.loadUrl(sUrl);
    }

    private void setListener() {
        closeImageView.setOnClickListener(this);
        closeImageView.setOnTouchListener(new ImageEffectListener(Color.parseColor("#656565")));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the close image is registered with this listener, so no other ids reach this
        // method.
        if (id == R.id.closeImageView) {
            dismiss();
        }
    }
}
