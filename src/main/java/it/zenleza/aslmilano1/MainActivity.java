/*
 * Hosts the app's screens as fragments inside a swipe-detecting container, under a custom action
 * bar that shows the login state, a back button and a notification line. onCreate builds the
 * Google location client, the server link and the data loaders (offline archives, most paired with
 * background XML parsers), and restores saved credentials from preferences; onPostCreate then
 * shows the licence when its archive hash differs from the accepted one. Fused location updates
 * start when the client connects and on later resumes, stop on pause, and each fix is stored in
 * mCurrentLocation and signalled to a registered Handler. Fragments share state through server,
 * prefs, toShow and backHandler, and open screens through ShowFragment, ShowHTML and DoLogin.
 */
package it.zenleza.aslmilano1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import it.zenleza.android.ObscuredSharedPreferences;
import it.zenleza.android.SwypeDetector;
import it.zenleza.android.geoLocationItem;
import it.zenleza.android.offlineArchive;
import it.zenleza.android.sortHelper;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.comms.GenericMapItem;
import it.zenleza.aslmilano1.comms.ProntoSoccorso;
import it.zenleza.aslmilano1.comms.datiUtente;
import it.zenleza.aslmilano1.comms.farmacia;
import it.zenleza.aslmilano1.comms.medico;
import it.zenleza.aslmilano1.comms.ufficio_asl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.xmlpull.v1.XmlPullParser;

public class MainActivity extends ActionBarActivity implements View.OnClickListener, DialogInterface.OnDismissListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GestureOverlayView.OnGesturePerformedListener {
    /**
     * When false, onCreate disables and hides the login, title and notification controls and
     * DoLogin does nothing; the flag is read while the header is built, so changing it later
     * leaves an existing header as it is.
     */
    public static boolean ONLINE_SERVICES=false;
    /**
     * Classes and helpers
     */
    //////////////////////////////////////////////////////////////////////////////////
    public interface iBackHandler{
        /**
         * Returns true when the handler consumed the back press; false lets the activity run its
         * default back behaviour.
         */
        boolean  onBackPressed();
    }
    /**
     * A single slot: assigning a new handler replaces the previous one, and null means every back
     * press goes to the default handling.
     */
    public iBackHandler backHandler=null;
    public interface onLoadingComplete {
        void onLoaded();
    }
    /**
     * Wraps the whole main layout, so a right swipe anywhere acts as a back press while swipe
     * detection is enabled (see EnableSwype).
     */
    public class SwipeManager extends SwypeDetector{
        public SwipeManager(Context ctx) {
            super(ctx);
        }

        @Override
        public void onSwipeRight() {
            // With an empty back stack the main menu is showing and a back press would close the
            // activity, so the swipe is ignored there.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0){
                onBackPressed();
            }
        }
    }

    /**
     * Fields and properties
     */
    //////////////////////////////////////////////////////////////////////////////////
    // Gestures
    private GestureLibrary gestureLib;
    /**
     * Becomes the content view in onCreate; the fragment container lives inside it.
     */
    protected SwipeManager m_SwipeManager;
    /**
     * Holds the keys userName, password, nome_completo, indirizzo and lastEulaHash, read in
     * onCreate and written by SaveCurrentCredentials, getUserAddress and the licence dialog.
     */
    public ObscuredSharedPreferences prefs;
    // google
    private boolean isApiConnected;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Set through startLocationUpdates; on every fix it receives a message with what = 1 and no
     * payload, and the receiver reads mCurrentLocation itself.
     */
    protected Handler m_locationhandler;
    /**
     * Null until the first onLocationChanged; CalcDistanceFromCurrentLocation does nothing while
     * it is null.
     */
    protected Location mCurrentLocation;
    /**
     * Non-null exactly while updates are requested, so it doubles as the "updates active" flag
     * checked by _startLocationUpdates and _stopLocationUpdated.
     */
    protected LocationRequest mLocationRequest;
    /**
     * Set to the epoch (DateTime(0)) whenever a new request starts, and to the current time on
     * each fix.
     */
    protected DateTime mLastLocationUpdate;
    /**
     * Each loader is built once in initLoaders and pairs an offline archive with, for most lists,
     * a BackgroundLoader that parses the extracted XML.
     */
    protected multiStepLoader m_farmacie;
    protected multiStepLoader m_medici;
    protected multiStepLoader m_ProntoSoccorsi;
    protected multiStepLoader m_UfficiASL;
    protected multiStepLoader m_centriMTS;
    protected multiStepLoader m_babyPitStop;
    protected multiStepLoader m_GruppiCammino;
    protected multiStepLoader m_ConsultoriFam;
    protected multiStepLoader m_PensioniPET;
    /**
     * HTML loader for eula.zip, extracted under the eula directory; used only by ShowEula.
     */
    protected multiStepLoader m_EULA;
    /**
     * Hash of the licence archive the user last accepted; ShowEulaX compares it with the loaded
     * archive's hash and it changes only when Accetta is pressed.
     */
    public String lastEulaHash;
    /**
     * Address kept in prefs under "indirizzo" and refreshed from the logged user in
     * getUserAddress.
     */
    public String cached_user_address;
    /*
    List che contiene l'intero nucleo familiare
     */
    public List<datiUtente> nucleoFamiliare = null;
    /**
     * Cache for getDataPath; cleared in onCreate so the first call after creation recomputes it.
     */
    private String m_dataPath;
    /**
     * Filled by the caller; CalcDistanceFromCurrentLocation and SortByDistance reorder this list
     * in place and need it to be non-null.
     */
    public List<geoLocationItem> toShow;

    /**
     * Created in onCreate before initLoaders, because every offline archive is built with this
     * instance; it also carries the credentials restored from prefs.
     */
    public AppServerComm server;
    // Fields and properties
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // Each prediction names a stored gesture with a score; only a "left-to-right" gesture
        // scoring above 10 counts as a back gesture.
        ArrayList<Prediction> predictions = gestureLib.recognize(gesture);

        // We want at least one prediction
        for (Prediction prediction : predictions) {
            // Example: a "left-to-right" prediction scoring 12.5 triggers a back press, while one
            // scoring 8 is skipped and the loop goes on to the next prediction.
            if (prediction.score > 10.0) {
                if (prediction.name.equals("left-to-right")) {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0){
                         onBackPressed();
                    }
                    // Stops after the first accepted match, so one gesture triggers at most one
                    // back press.
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache must be empty before initLoaders, which calls getDataPath repeatedly and so
        // fixes the path, and runs its directory cleanup, on the first of those calls.
        m_dataPath=null;
        isApiConnected= false;
        // This activity receives the connection callbacks; connect() is called further down, and
        // onConnected starts the location updates.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Set up the action bar
        final ActionBar mActionBar = getSupportActionBar();
        // Default title and home icon are hidden because the custom header view set below replaces
        // them.
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mLastLocationUpdate= new DateTime(0);
        m_locationhandler=null;
        mLocationRequest=null;
        // Must exist before initLoaders, since the offline archives receive this server instance.
        server=new AppServerComm(getResources().getString(R.string.asl_server_address));
        initLoaders();
        String __DBG__appName=getResources().getString(R.string.app_name);
        // Preferences file is named after the app_name string, opened in private mode and wrapped
        // by ObscuredSharedPreferences.
        prefs = new ObscuredSharedPreferences(getApplicationContext(),
                            getApplicationContext().getSharedPreferences(__DBG__appName, Context.MODE_PRIVATE));
        // Missing keys come back as empty strings; onClick treats an empty saved password as "not
        // logged in".
        server.m_username=prefs.getString("userName","");
        server.m_password=prefs.getString("password","");
        server.m_nome_completo=prefs.getString("nome_completo","");
        cached_user_address=prefs.getString("indirizzo","");
        lastEulaHash=prefs.getString("lastEulaHash","");


        View mCustomView = LayoutInflater.from(this)
                .inflate(R.layout.custom_action_bar, null);
        TextView mTitleTextView = (TextView) mCustomView.
                findViewById(R.id.title_text);
        // Starts with the login prompt; UpdateHeaderText later shows the user's name instead once
        // one is known.
        mTitleTextView.setText(_getText(R.string.AccediProfilo));
        ImageButton ll_login=(ImageButton) mCustomView.findViewById(R.id.btnLogin);
        ll_login.setOnClickListener(this);
        mTitleTextView.setOnClickListener(this);
        // When online services are off these controls are disabled and made INVISIBLE, so they
        // still take their space in the header layout.
        mTitleTextView.setEnabled(ONLINE_SERVICES);
        ll_login.setEnabled(ONLINE_SERVICES);
        if(!ONLINE_SERVICES) {
            ll_login.setVisibility(View.INVISIBLE);
            mTitleTextView.setVisibility(View.INVISIBLE);
        }

        // The same variable now refers to the notification line under the title.
        mTitleTextView = (TextView) mCustomView.
                findViewById(R.id.headerNotification);
        mTitleTextView.setOnClickListener(this);
        mTitleTextView.setEnabled(ONLINE_SERVICES);
        if(!ONLINE_SERVICES) {
            mTitleTextView.setVisibility(View.INVISIBLE);
        }

        ImageView backButton=(ImageView) mCustomView.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        // Connection is asynchronous: onConnected or onConnectionFailed arrives later on this
        // activity.
        mGoogleApiClient.connect();
        mActionBar.setCustomView(mCustomView,new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        mActionBar.setDisplayShowCustomEnabled(true);

        View inflatedMain = getLayoutInflater().inflate (R.layout.activity_main, null);
        // The inflated main layout is placed inside the SwipeManager, which then becomes the
        // content view, so swipe detection covers every fragment shown in R.id.container.
        m_SwipeManager=new SwipeManager(this);
        m_SwipeManager.addView(inflatedMain, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_SwipeManager.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setContentView(m_SwipeManager);

        Fragment mainMenu=new MainMenu();
        // On recreation the fragment manager restores the fragments it had, so adding the menu
        // again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mainMenu)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The registered backHandler gets the first chance; only when it is absent or returns
        // false does the default pop or finish happen.
        boolean handled=false;
        if(backHandler!=null)
            handled=backHandler.onBackPressed();
        if (!handled)
            super.onBackPressed();
    }

    /**
     * Returns the custom action-bar view, or null without an action bar; the header helpers below
     * call findViewById on it inside try blocks, so a null header ends as a caught exception and
     * the helper does nothing.
     */
    public View getHeader(){
        ActionBar mActionBar = getSupportActionBar();
        if(mActionBar==null)
            return null;
        return mActionBar.getCustomView();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        findViewById(R.id.home);
        findViewById(android.R.id.home);
        // The licence check runs after creation so its dialog is shown over a fully built
        // activity.
        ShowEula();

    }

    /**
     * Sets the EULA loader's forceRefresh and noLoader flags, then loads the archive with the
     * online flag true when a connection exists; once loading completes, the archive hash is
     * passed to ShowEulaX.
     */
    public void ShowEula(){
        m_EULA.forceRefresh=true;
        m_EULA.noLoader=true;
        multiStepLoader.loaderComplete l= new multiStepLoader.loaderComplete() {
            @Override
            public void onComplete(multiStepLoader source) {
                ShowEulaX(source.getResourceFileHash());
            }
        };
        // The second argument is true for any connection type other than CONN_NONE.
        m_EULA.LoadHtml(l,utilities.GetConnectionType(MainActivity.this)!= utilities.CONN_NONE);
    }
    private void ShowEulaX(final String srcHash)
    {
        // Example: with "a1" stored and an archive hashing to "b2" the dialog is shown; with equal
        // hashes nothing happens and the app continues.
        if(!srcHash.equals(lastEulaHash)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("ASLMi1 APPfacile");
            // Not cancelable, so back or an outside tap cannot dismiss the dialog; the user has to
            // pick one of the two buttons.
            alert.setCancelable(false);

            final MainActivity activity = this;
            WebView wv = new WebView(this);

            wv.loadUrl("file://"+getDataPath()+"/eula/index.htm");
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean  result=true;
                    if(url.startsWith("content://")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        }
                        catch(Exception ex){
                        }
                    }
                    else
                        result=false;
                    return result;
                }
            });
            alert.setView(wv);

            // Refusing closes the activity, so the app cannot be used without accepting.
            alert.setNegativeButton("Rifiuta", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    activity.finish();
                }
            });
            // Accepting stores the hash both in memory and in prefs, so the same archive does not
            // prompt again on the next start.
            alert.setPositiveButton("Accetta", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    lastEulaHash=srcHash;
                    prefs.edit().putString("lastEulaHash",srcHash).commit();
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    activity.finish();
                }
            });
            alert.show();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed and nothing else happens.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Updates each item's distance from the last fix and then sorts; without a fix the list keeps
     * its current order and its distances are not touched.
     */
    public void CalcDistanceFromCurrentLocation(){
        if(mCurrentLocation!=null) {
            for(int i=0;i<toShow.size();i++)
                toShow.get(i).CalcDistance(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude());
            SortByDistance();
        }
    }
    /**
     * Items whose _distance is negative carry no distance and are moved behind the sorted ones.
     * Example: [A(-1), B(3), C(-1), D(1)] yields withoutDistance [C, A] and sorted [D, B], so the
     * list becomes [D, B, C, A].
     */
    public void SortByDistance()
    {
        List<geoLocationItem> withoutDistance=new ArrayList<geoLocationItem>();
        // Iterates backwards so that removing index i does not shift items still to be visited.
        for(int i=toShow.size()-1;i>=0;i--)
            if(toShow.get(i)._distance<0)
            {
                withoutDistance.add(toShow.get(i));
                toShow.remove(i);
            }
        sortHelper.sort(toShow, new Comparator<geoLocationItem>() {
            @Override
            public int compare(geoLocationItem lhs, geoLocationItem rhs) {
                // Three-way comparison on the double distances, returning 0 for equal ones instead
                // of subtracting and casting.
                return lhs._distance<rhs._distance ? -1 : (lhs._distance>rhs._distance ? 1 : 0 );
            }
        });
        toShow.addAll(withoutDistance);
        withoutDistance.clear();
    }

    /**
     * Without a connection the delegate is not called now: a no-connection dialog is shown, and
     * onDismiss calls this method again with the same delegate when the user chose to retry, so
     * each retry re-checks the connection.
     */
    public void checkInternetAndCall(dlgNoConnection.connectionDelegate toCall)
    {
        if(utilities.GetConnectionType(this)== utilities.CONN_NONE) {
            dlgNoConnection cdd = new dlgNoConnection(this);
            cdd.delegate = toCall;
            // The window background is made transparent so only the dialog's own layout is drawn.
            cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            cdd.setOnDismissListener(this);
            cdd.show();
        }
        else
            toCall.connectionCall();
    }
    public void ConfirmAndCall(final String nome,final String number){
        // The {Nome} and {Numero} placeholders in the message template are replaced with the given
        // name and number.
        String msg=_getText(R.string.phonecallMessage).replace("{Nome}",nome).replace("{Numero}",number);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setTitle(_getText(R.string.phonecallHeader))
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String url = "tel:" + utilities.fixPhoneNumber(number);
                        // ACTION_CALL starts the call directly once SI is pressed, which on
                        // Android needs the CALL_PHONE permission.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                        startActivity(intent);
                    }

                })
                .setNegativeButton("NO", null);
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * No dialog is shown here: the dialer opens with the number already typed, and the user
     * confirms the call there.
     */
    public void ConfirmAndDial(final String nome,final String number){
        String url = "tel:" + utilities.fixPhoneNumber(number);
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        startActivity(intent);
    }


    /**
     * Writes all four values in one commit; logging out calls this after blanking the server
     * fields, which overwrites the saved values with empty strings.
     */
    public void SaveCurrentCredentials(){
        prefs.edit()
                .putString("userName", server.m_username)
                .putString("password", server.m_password)
                .putString("nome_completo", server.m_nome_completo)
                .putString("indirizzo",cached_user_address)
                .commit();
    }

    /**
     * Any failure to reach the header or its title view is ignored, so calls made without a header
     * have no effect.
     */
    public void SetHeaderText(String text){
        try {
            TextView mTitleTextView = (TextView) getHeader().
                    findViewById(R.id.title_text);
            mTitleTextView.setText(text);
        }
        catch(Exception ignored){
        }
    }
    public void SetSubHeaderText(String text){
        try {
            TextView mTitleTextView = (TextView) getHeader().
                    findViewById(R.id.headerNotification);
            mTitleTextView.setText(text);
        }
        catch(Exception ignored){
        }
    }
    /**
     * Returns false whenever the header or the button cannot be found, not only when the button is
     * disabled.
     */
    public boolean IsLoginButtonEnabled(){
        boolean result=false;
        try
        {
            ImageButton ll_login = (ImageButton) getHeader().findViewById(R.id.btnLogin);
            result=ll_login.isEnabled();
        }
        catch (Exception ignored)
        {
        }
        return result;
    }
    public boolean IsBackButtonEnabled(){
        boolean result=false;
        try
        {
            ImageView backButton = (ImageView) getHeader().findViewById(R.id.btnBack);
            result=backButton.isEnabled();
        }
        catch (Exception ignored)
        {
        }
        return result;
    }
    protected String _getText(int ID){
        return getResources().getText(ID).toString();
    }
    /**
     * A non-empty full name means a logged user: the name becomes the title and the sub-header
     * shows the log-out prompt; otherwise the login prompt is shown and the sub-header is cleared.
     */
    public void UpdateHeaderText(){
        try
        {
            if(server.m_nome_completo==null)
                server.m_nome_completo="";
            if(!server.m_nome_completo.equals(""))
            {
                SetHeaderText(server.m_nome_completo);
                SetSubHeaderText(_getText(R.string.CliccaPerUscire));
            }
            else
            {
                SetHeaderText(_getText(R.string.AccediProfilo));
                SetSubHeaderText("");
            }
        }
        catch (Exception ignored)
        {
        }
    }
    /**
     * The login button, notification line and title are switched together, because onClick handles
     * all three views the same way.
     */
    public void EnableLoginButton(Boolean enabled){
        try
        {
            View header=getHeader();
            ImageButton ll_login = (ImageButton) header.findViewById(R.id.btnLogin);
            ll_login.setEnabled(enabled);
            TextView mTitleTextView = (TextView) header.findViewById(R.id.headerNotification);
            mTitleTextView.setEnabled(enabled);
            mTitleTextView = (TextView) header.findViewById(R.id.title_text);
            mTitleTextView.setEnabled(enabled);
        }
        catch (Exception ignored)
        {
        }
    }
    /**
     * A disabled back button is also made invisible, and an enabled one visible.
     */
    public void EnableBackButton(Boolean enabled) {
        try {
            ImageView backButton = (ImageView) getHeader().findViewById(R.id.btnBack);
            backButton.setEnabled(enabled);
            backButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception ignored) {
        }
    }

    public void EnableSwype(Boolean enabled) {
        // Turns the SwipeManager's right-swipe detection on or off.
        m_SwipeManager.enableSwipeDetection=enabled;
    }
    public String getDataPath(){
        if(this.m_dataPath!=null)
            return this.m_dataPath;
        // The storage state of the app's external files directory is read with whichever call the
        // running API level offers: per-directory on Lollipop and later, getStorageState on
        // KitKat, and the global external state before that.
        File externalDir=getExternalFilesDir(null);
        String __state;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            __state=Environment.getExternalStorageState(externalDir);
        else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
            __state=Environment.getStorageState(externalDir);
        else
            __state=Environment.getExternalStorageState();
        if (__state.equals(Environment.MEDIA_MOUNTED)){
            // data is kept in internal storage: clear the external copy
            utilities.deleteFromDir(getExternalFilesDir(null).getPath(), true);
            // With the storage mounted, the external copy is cleared first; in both branches the
            // returned path is the internal files directory.
            m_dataPath = getFilesDir().getPath();
        }
        else
            m_dataPath = getFilesDir().getPath();
        // The private AppData directory is emptied each time the path is first computed after
        // onCreate, because later calls return the cached value above.
        utilities.deleteFromDir(getDir("AppData", MODE_PRIVATE).getPath(), true);
        return m_dataPath;
    }

    /**
     * Does nothing when online services are off; otherwise, once a connection is confirmed, it
     * shows an information dialog, opens the login fragment with onComplete as its onLoggedIn
     * callback (onClick passes null) and switches the header to back-button mode.
     */
    public void DoLogin(final login.onComplete onComplete){
        if(ONLINE_SERVICES) {
            final MainActivity activity=this;

            checkInternetAndCall(new dlgNoConnection.connectionDelegate() {
                @Override
                public void connectionCall() {

                    utilities.ShowSimpleOKDialog(activity, "Accesso online", _getText(R.string.txtInfoAccesso));

                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    Fragment newCustomFragment = new login();
                    ((login) newCustomFragment).onLoggedIn = onComplete;
                    fragmentTransaction.replace(R.id.container, newCustomFragment);
                    // Adding the transaction to the back stack lets back return to the screen that
                    // was showing before the login.
                    fragmentTransaction.addToBackStack("");
                    fragmentTransaction.commit();
                    activity.EnableLoginButton(false);
                    activity.EnableBackButton(true);
                }
            });
        }
    }
    /**
     * With a logged user, the full address replaces the cached one when the two String references
     * differ; it is written to prefs only while a non-empty password is saved there, otherwise it
     * stays in memory. Without a logged user the cached value is returned unchanged.
     */
    public String getUserAddress(){
        if(server.logged_user!=null) {
            String usAdr = server.logged_user.getFullAddress();
            if(usAdr!=cached_user_address) {
                cached_user_address=usAdr;
                if(!prefs.getString("password", "").equals(""))
                    prefs.edit().putString("indirizzo", cached_user_address).commit();
            }
        }
        return cached_user_address;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs only for touches that end while a view holds focus, in order to decide whether to
        // hide the soft keyboard.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            View view = getCurrentFocus();
            if(view!=null) {
                // The event is dispatched first so the touched view can take focus before the
                // decision is made.
                boolean ret = super.dispatchTouchEvent(ev);
                View viewNew = view;
                View viewTmp = getCurrentFocus();
                // If the touch left no focused view, the previous view is used for the checks
                // below.
                if (viewTmp != null)
                    viewNew = viewTmp;
                // Focus stayed on the same view: the keyboard stays open when the touch ended
                // inside that view's on-screen rectangle, otherwise it is hidden and focus
                // cleared.
                if (viewNew.equals(view))  {
                    Rect rect = new Rect();
                    int[] cordinates = new int[2];
                    view.getLocationOnScreen(cordinates);
                    rect.set(cordinates[0], cordinates[1], cordinates[0] + view.getWidth(), cordinates[1] + view.getHeight());

                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    if (rect.contains(x, y)) {
                        return ret;
                    }
                } else if (viewNew instanceof EditText) {
                    return ret;
                }
                // Every other case hides the keyboard for the focused window and clears focus.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(viewNew.getWindowToken(), 0);
                viewNew.clearFocus();
                return ret;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        final MainActivity activity = this;
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnLogin:
            case R.id.title_text:
            case R.id.headerNotification:
                // A non-empty saved password marks a logged user, so tapping the header offers a
                // log-out; otherwise it starts the login flow.
                if(!activity.server.m_password.equals(""))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Se procedi dovrai inserire nuovamente nome utente e password al prossimo accesso!")
                            .setTitle("Scollegare l'utente corrente?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Credentials are blanked in memory, the server is logged out,
                                    // the empty values are persisted and the header returns to the
                                    // login prompt.
                                    activity.server.m_username="";
                                    activity.server.m_password="";
                                    activity.server.m_nome_completo="";
                                    activity.server.Logout(null);
                                    activity.SaveCurrentCredentials();
                                    activity.UpdateHeaderText();
                                }

                            })
                            .setNegativeButton("Annulla", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                    this.DoLogin(null);
                break;
        }
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only no-connection dialogs are handled here; when retry is set, the same delegate goes
        // through the connection check again.
        if(dialog instanceof dlgNoConnection) {
            dlgNoConnection cdd = (dlgNoConnection) dialog;
            if (cdd.retry)
                checkInternetAndCall(cdd.delegate);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates start before the flag is set; from then on each onResume restarts them after a
        // pause.
        _startLocationUpdates();
        isApiConnected=true;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Only registers the handler that is notified of fixes; the update requests themselves follow
     * the connection and pause/resume cycle.
     */
    public void startLocationUpdates(android.os.Handler locationhandler) {
        m_locationhandler=locationhandler;
    }
    /**
     * Unregisters the handler; update requests keep running until the activity pauses.
     */
    public void stopLocationUpdated(){
        m_locationhandler=null;
    }

    public void _startLocationUpdates() {
        //noinspection ConstantConditions
        if (mLocationRequest == null)
        {
            // A fresh request restarts the clock, so the epoch marks "no fix yet" for this
            // request.
            mLastLocationUpdate=new DateTime(0);
            createLocationRequest();
            try
            {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
            catch(Exception ex){
                // A failed request leaves mLocationRequest null, so the next onResume tries again.
                mLocationRequest=null;
                ex.printStackTrace();
            }
        }
    }
    public void _stopLocationUpdated() {
        //noinspection ConstantConditions
        if (mLocationRequest != null) { // << it is ACTIVATED
            // Runs only while a request is active; clearing the request lets _startLocationUpdates
            // register again later.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mLocationRequest = null;
        }
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Fixes are asked for every 10 seconds and accepted as often as every 5 seconds, so the
        // handler gets at most about one message every 5 seconds.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation=location;
        mLastLocationUpdate=DateTime.now();
        // With no handler registered, the fix is still stored and only the notification is
        // skipped.
        if(m_locationhandler!=null)
            m_locationhandler.obtainMessage(1).sendToTarget();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop whenever the activity leaves the foreground.
        _stopLocationUpdated();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only after a first successful connection; before that, onConnected starts them.
        if(isApiConnected)
            _startLocationUpdates();
    }

    /**
     * The API client connected in onCreate is released with the activity.
     */
    @Override
    public void onDestroy() {
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    // Carica la lista di comuni
    public static List<String> caricaListaComuni(String filePath) {
        // Returns null when the file is missing or anything fails while reading; otherwise returns
        // the text of each comune element under the ListaComuni root, in document order.
        List<String> outList = new ArrayList();
        File file = new File(filePath);
        if (!file.exists())
            outList = null;
        else {
            // Both streams are closed also when the file can't be read.
            try (FileInputStream fis = new FileInputStream(filePath);
                 BufferedInputStream bis = new BufferedInputStream(fis, 65536)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(bis, null);
                // Moves to the root element; require throws if it is not ListaComuni, and the
                // catch then returns null.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "ListaComuni");

                // The loop stops at the next END_TAG event, so each child must be consumed
                // entirely by readSimpleTextNode or skip for that event to be the root's closing
                // tag.
                while (parser.next() != XmlPullParser.END_TAG) {
                    switch (parser.getEventType()) {
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equals("comune"))
                                outList.add(utilities.readSimpleTextNode(parser));
                            else
                                utilities.skip(parser);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                outList = null;
            }

        }
        return outList;
    }

    public void ShowFragment(Fragment t){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

        // The new fragment replaces the container content and the transaction goes on the back
        // stack, so back restores the previous screen with the reverse animations.
        fragmentTransaction.replace(R.id.container, t);
        fragmentTransaction.addToBackStack("");
        // Loaders call this when their data arrives, which may be after the app went to the
        // background and its state was saved.
        fragmentTransaction.commitAllowingStateLoss();
        // Any screen opened this way can be left with the header back button.
        EnableBackButton(true);
    }

    /**
     * Builds a loader for a map list: the archive extracts mainFile into the data path, and a
     * BackgroundLoader parses that file into GenericMapItem objects from elements named NodeName.
     */
    private multiStepLoader getGenericLoader(String zipFile,String mainFile,String NodeName,int ErrHeaderId,int ErrMessageId){
        offlineArchive xOffline=new offlineArchive(getDataPath(),zipFile,server,getAssets());
        xOffline.addDataFile(mainFile,true);
        BackgroundLoader<GenericMapItem> mapLoader=new BackgroundLoader<>(GenericMapItem.class,this,getDataPath(),getDataPath() + "/" + mainFile, NodeName);

        multiStepLoader testLoader=new multiStepLoader(this, getDataPath(),xOffline,ErrHeaderId,ErrMessageId,R.string.ErrGenericInternetMemory);
        testLoader.loader=mapLoader;
        return  testLoader;
    }
    public multiStepLoader getHtmlLoader(String zipFile,String baseDir,int ErrHeaderId,int ErrMessageId){
        offlineArchive xOffline=new offlineArchive(getDataPath(),zipFile,server,getAssets());
        // The page, its directory and a wildcard entry are registered; the flag passed is false
        // only for the wildcard.
        xOffline.addDataFile(baseDir+"/index.htm",true);
        xOffline.addDataFile(baseDir,true);
        xOffline.addDataFile("*",false);
        multiStepLoader testLoader=new multiStepLoader(this, getDataPath(),xOffline,ErrHeaderId,ErrMessageId,R.string.ErrGenericInternetMemory);
        // baseDir is stored on the loader so it knows which extracted directory holds the
        // document.
        testLoader.baseDir=baseDir;
        return  testLoader;
    }
    public void ShowHTML(final String docName,int ErrMessageId){
        multiStepLoader l= getHtmlLoader(docName+".zip",docName,R.string.errore,ErrMessageId);
        multiStepLoader.loaderComplete x=new multiStepLoader.loaderComplete() {
            @Override
            public void onComplete(multiStepLoader source) {
                Fragment newCustomFragment = html_visualizer.newInstance("file://" + getDataPath() + "/" + docName + "/index.htm", false);
                ShowFragment(newCustomFragment);
            }
        };
        l.LoadHtml(x,utilities.GetConnectionType(MainActivity.this)!= utilities.CONN_NONE);
    }
    private void initLoaders(){


        // LOAD FARMACIE
        offlineArchive xOffline=new offlineArchive(getDataPath(),farmacia.ZIP_FILE,server,getAssets());
        xOffline.addDataFile(farmacia.MAIN_FILE,true);
        xOffline.addDataFile(farmacia.COMUNI_FILE,true);
        BackgroundLoader<farmacia> l_farmacie=new BackgroundLoader<farmacia>(farmacia.class,this,getDataPath(),getDataPath() + "/" + farmacia.MAIN_FILE, "ListaFarmacie");
        m_farmacie=new multiStepLoader(this, getDataPath(),xOffline,R.string.errore,R.string.ErrListaFarmacie,R.string.ErrGenericInternetMemory);
        m_farmacie.loader=l_farmacie;
        m_farmacie.autoLoadXml=false;

        // LOAD MEDICI DI BASE

        xOffline=new offlineArchive(getDataPath(),medico.ZIP_FILE,server,getAssets());
        xOffline.addDataFile(medico.MAIN_FILE,true);
        xOffline.addDataFile(medico.COMUNI_FILE,true);
        BackgroundLoader<medico> l_medici=new BackgroundLoader<medico>(medico.class,this,getDataPath(),getDataPath() + "/" + medico.MAIN_FILE,"ListaMedici");
        m_medici=new multiStepLoader(this, getDataPath(),xOffline,R.string.errore,R.string.ErrListaMedici,R.string.ErrGenericInternetMemory);
        m_medici.loader=l_medici;
        m_medici.autoLoadXml=false;
        // LOAD UFFICI ASL
        xOffline=new offlineArchive(getDataPath(),ufficio_asl.ZIP_FILE,server,getAssets());
        // Offices register their main file with the flag false and the services file with true,
        // and get no BackgroundLoader.
        xOffline.addDataFile(ufficio_asl.MAIN_FILE,false);
        xOffline.addDataFile(ufficio_asl.PRESTAZIONI_FILE,true);
        m_UfficiASL=new multiStepLoader(this, getDataPath(),xOffline,R.string.errore,R.string.ErrListaPrestazioni,R.string.ErrGenericInternetMemory);
        m_UfficiASL.autoLoadXml=false;
        // LOAD LISTA PRONTO SOCCORSO


        xOffline=new offlineArchive(getDataPath(),ProntoSoccorso.ZIP_FILE,server,getAssets());
        xOffline.addDataFile(ProntoSoccorso.MAIN_FILE,true);
        BackgroundLoader<ProntoSoccorso> l_listaPS=new BackgroundLoader<ProntoSoccorso>(ProntoSoccorso.class,this,getDataPath(),getDataPath() + "/" + ProntoSoccorso.MAIN_FILE,"Lista_PS");
        m_ProntoSoccorsi=new multiStepLoader(this, getDataPath(),xOffline,R.string.errore,R.string.ErrListaProntoSoccorsi,R.string.ErrGenericInternetMemory);
        m_ProntoSoccorsi.loader=l_listaPS;
        // Only the emergency-room list turns autoLoadXml on.
        m_ProntoSoccorsi.autoLoadXml=true;
        // LOAD BABY PITSTOP
        m_babyPitStop=getGenericLoader(GenericMapItem.BPS_ZIP_FILE,GenericMapItem.BPS_MAIN_FILE,GenericMapItem.BPS_MAIN_NODE,R.string.errore,R.string.ErrListaBabyPitStop);
        // LOAD CENTRI MTS
        m_centriMTS=getGenericLoader(GenericMapItem.MTS_ZIP_FILE,GenericMapItem.MTS_MAIN_FILE,GenericMapItem.MTS_MAIN_NODE,R.string.errore,R.string.ErrListaCentriMTS);
        // LOAD CONSULTORI FAMILIARI
        m_ConsultoriFam=getGenericLoader(GenericMapItem.CONSULTORI_ZIP_FILE,GenericMapItem.CONSULTORI_MAIN_FILE,GenericMapItem.CONSULTORI_MAIN_NODE,R.string.errore,R.string.ErrListaConsultoriFam);
        // LOAD PENSIONI ANIMALI DA COMPAGNIA
        m_PensioniPET=getGenericLoader(GenericMapItem.PENSIONI_PET_ZIP_FILE,GenericMapItem.PENSIONI_PET_MAIN_FILE,GenericMapItem.PENSIONI_PET_MAIN_NODE,R.string.errore,R.string.ErrListaPensioniPet);
        // LOAD GRUPPI CAMMINO
        m_GruppiCammino=getGenericLoader(GenericMapItem.GRUPPI_CAMMINO_ZIP_FILE,GenericMapItem.GRUPPI_CAMMINO_MAIN_FILE,GenericMapItem.GRUPPI_CAMMINO_MAIN_NODE,R.string.errore,R.string.ErrListaGruppiCammino);
        //EULA
        m_EULA=getHtmlLoader("eula.zip","eula",R.string.errore,R.string.ErrListaFarmacie);
    }
}
