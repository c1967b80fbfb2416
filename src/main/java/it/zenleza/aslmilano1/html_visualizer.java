package it.zenleza.aslmilano1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import it.zenleza.android.extWebView;
import it.zenleza.android.utilities;

public class html_visualizer extends Fragment {

    /**
     * Holds base64-encoded HTML when bIs64Content is true, otherwise a URL to load.
     */
    private String b64Content;
    private Boolean bIs64Content;
    public html_visualizer() {
        // Required empty public constructor
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static html_visualizer newInstance(String html, boolean b64) {
        html_visualizer fragment = new html_visualizer();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, html);
        args.putBoolean(ARG_PARAM2, b64);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            b64Content = getArguments().getString(ARG_PARAM1);
            bIs64Content = getArguments().getBoolean(ARG_PARAM2);
        }
    }

    /**
     * On SI, the number is passed through utilities.fixPhoneNumber and dialled with ACTION_CALL,
     * which places the call directly and needs the CALL_PHONE permission; NO only closes the
     * dialog.
     */
    protected void ConfirmAndCall(final String number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Vuoi chiamare il numero " + number + "?")
                .setTitle("Chiama telefono")
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String url = "tel:" + utilities.fixPhoneNumber(number);
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                        getActivity().startActivity(intent);
                    }
                })
                .setNegativeButton("NO", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Kept as a field because the back handler and touch listener created in onCreateView refer to
     * it.
     */
    extWebView myWebView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout cView = (FrameLayout) inflater.inflate(R.layout.fragment_html_visualizer, container, false);
        try {
            myWebView = new extWebView(getActivity());
            cView.addView(myWebView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            WebViewClient yourWebClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    boolean handled = false;
                    // Returning true stops the WebView from loading the URL itself; schemes not
                    // matched below return false and load in place.
                    if (url.startsWith("dialto://"))
                    {
                        String numero = url.substring(9);
                        ConfirmAndCall(numero);
                        handled = true;
                    } else
                    if (url.startsWith("http://") || url.startsWith("https://")){
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                        handled = true;
                    } else if(url.startsWith("content://")){
                        // Set before the try so the URL is not loaded in the WebView even when no
                        // app can open it.
                        handled = true;
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            // The viewer is not kept in the back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        }catch(Exception ex){
                            utilities.ShowSimpleOKDialog(getActivity(),
                                    "Errore apertura pdf",
                                    "Impossibile aprire il documento selezionato, in quanto non é installato nessun lettore di pdf nel dispostivo!");
                        }
                    }
                    return handled;
                }
                @Override
                public void onLoadResource(WebView view, String url) {
                    if (url.startsWith("dialto://")) {

                    }
                }
                public void onPageFinished(WebView view, String url) {
                    if (url.startsWith("javascript")) {

                    }
                }
            };

            // Back first walks the WebView history; only when there is none does it return false
            // and report the key unconsumed.
            MainActivity.iBackHandler myHandler = new MainActivity.iBackHandler() {
                @Override
                public boolean onBackPressed() {

                    if (myWebView.canGoBack()) {
                        myWebView.goBack();
                        return true;        // back key consumed by navigating the web view
                    }
                    return false;    // not consumed
                }
            };

            MainActivity ma = (MainActivity) getActivity();
            ma.EnableSwype(false);
            ma.backHandler = myHandler;

            myWebView.setWebViewClient(yourWebClient);

            myWebView.setListener(new extWebView.OnTouchListener() {

                public void onTouch()
                {
                    // Stops the parent and its ancestors from intercepting this gesture, so
                    // scrolls and pans stay inside the web page.
                    myWebView.getParent().requestDisallowInterceptTouchEvent(true);
                }
            });

            float xDIP = 100;
            // Converts 1 dp to pixels and scales it to a percentage: if 1 dp converts to 2.0
            // pixels, the initial scale is 200.
            float Scale = utilities.convertDpToPixel(xDIP / 100, getActivity()) * 100;
            myWebView.setInitialScale((int) Scale);
            WebSettings settings = myWebView.getSettings();
            // No HTTP cache or app cache, so each load fetches fresh content.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setAppCacheEnabled(false);

            settings.setBlockNetworkImage(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setGeolocationEnabled(false);
            settings.setNeedInitialFocus(false);
            settings.setSaveFormData(false);
            settings.setJavaScriptEnabled(true);

            // loadData with base64 encoding decodes b64Content as UTF-8 HTML; otherwise the same
            // string is loaded as a URL.
            if(bIs64Content)
                myWebView.loadData( b64Content, "text/html; charset=utf-8", "base64");
            else
                myWebView.loadUrl(b64Content);
        } catch (Exception ex){
        }
        return cView;
    }

    /**
     * Clears the back handler and re-enables the swipe set up in onCreateView, so MainActivity no
     * longer calls into this destroyed view.
     */
    @Override
    public void onDestroyView(){
        MainActivity ma = (MainActivity) getActivity();
        ma.backHandler = null;
        ma.EnableSwype(true);
        super.onDestroyView();
    }

}
