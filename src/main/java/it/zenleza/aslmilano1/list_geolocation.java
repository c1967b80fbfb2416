/*
 * Shows the hosting MainActivity's toShow items one page at a time, as a list of rows and, when a
 * map is available, as markers on a Google map whose camera is fitted to that page. setUpMap is
 * the single rebuild path: it clears the list, the map and the marker groups, walks the current
 * page adding a row and a marker for each item, then schedules a column-width fix and a camera
 * move. Items that lie close together and have compatible addresses share one markerGroup. The
 * group's index is stored as the marker title so the custom info window can find the group again
 * and offer phone, info and navigation actions for each member. Map setup waits for the first
 * layout pass, and the paging buttons just move currentIndex and rebuild.
 */
package it.zenleza.aslmilano1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.zenleza.android.OnInfoWindowElemTouchListener;
import it.zenleza.android.geoLocationItem;
import it.zenleza.android.scrollMapFragment;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.CustomViews.MapPopup;

import java.util.ArrayList;
import java.util.List;

public class list_geolocation extends Fragment implements View.OnClickListener,GoogleMap.OnMarkerClickListener {

    /**
     * Modes accepted by ShowMap: hide the map area, show the live map, or show the message panel
     * in place of the map.
     */
    public static final int SHOW_NONE=0,  SHOW_MAP=1, SHOW_MESSAGE=2;
    private static final String ARG_PARAM1 = "longitude";
    private static final String ARG_PARAM2 = "latitude";
    private static final String ARG_PARAM3 = "param3";

    private GoogleMap mMap;
    private View mapContainer,mapMessageContainer, mapSpace, mainView;
    private Button btnShowMap,btnHideMap;
    private TextView mapMessage;

    /**
     * itx and objs are filled in step by AppendItem, so index i in one matches index i in the
     * other; ClearList empties both together with markers.
     */
    private List<geoLocationItem> itx;
    private List<View> objs;
    private FrameLayout mapPopup;
    /**
     * Group whose info window was built most recently; the popup buttons read it, so they act on
     * the marker whose window was last drawn.
     */
    private geoLocationItem selectedObject;
    /**
     * Marker groups of the current page; a group's index in this list is the title of its map
     * marker.
     */
    private List<markerGroup> markers;
    /**
     * Index into toShow of the first item on the current page; it starts at 0 and only moves by
     * pageSize with a clamp at 0, so it stays a multiple of pageSize.
     */
    private int currentIndex;


    /**
     * Returning true consumes the click, so the map skips its own centering; the method opens the
     * info window itself and pans so the marker sits low enough for the popup to fit above it.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {

        int mapHeight = mapContainer.getHeight();

            marker.showInfoWindow();

            int popupHeight = mapPopup.getHeight();
        popupHeight += utilities.convertDpToPixel(50, getActivity());

        // Calculate the center
        int yMatrix = popupHeight-mapHeight/2;

        // Clamp negative offsets to zero
        if (yMatrix<0) {
           yMatrix=0;
        }


        // Example: with an 800 px map and a 500 px popup including the extra 50 dp, yMatrix is 500
        // - 400 = 100, so the new center is 100 px above the marker and the marker ends up 100 px
        // below the middle; a small popup gives a negative offset, clamped so the camera simply
        // centers on the marker.
        Projection projection = mMap.getProjection();
        LatLng latLng = marker.getPosition();
        Point point = projection.toScreenLocation(latLng);

        // Converting the shifted screen point back through the same projection gives the LatLng to
        // animate to.
        Point newPoint = new Point(point.x, point.y - yMatrix);
        LatLng newCenterLatLng = projection.fromScreenLocation(newPoint);

        CameraUpdate center = CameraUpdateFactory.newLatLng(newCenterLatLng);

        mMap.animateCamera(center);

        return true;
    }

    /**
     * One map marker standing for several items; it copies the first item's location and address
     * fields so it can be shown and navigated like a single item, and items holds every member,
     * the first included.
     */
    public static class markerGroup extends geoLocationItem {
        public List<geoLocationItem> items;
        public double maxDistance;

        public markerGroup(geoLocationItem itm) {
            items= new ArrayList<geoLocationItem>();
            items.add(itm);
            this.indirizzo = itm.indirizzo;
            this.comune = itm.comune;
            this._distance = itm._distance;
            this._formattedAddress = itm._formattedAddress;
            this._icon = itm._icon;
            this._latitudine = itm._latitudine;
            this._longitudine = itm._longitudine;
            this.cap = itm.cap;
            this.provincia = itm.provincia;

            // Threshold for addToGroup, in whatever unit utilities.CalculationByDistance returns.
            this.maxDistance =1;
        }

        /**
         * Accepts itm only if it lies within maxDistance of the group's first item, not of later
         * members, and the formatted addresses do not conflict; a null or empty address on either
         * side never conflicts. Otherwise it returns false and leaves the group unchanged.
         */
        public Boolean addToGroup(geoLocationItem itm) {
            Boolean added;

            if (utilities.CalculationByDistance(itm._latitudine, itm._longitudine, this._latitudine, this._longitudine) > this.maxDistance) {
                added = false;
            } else if ((itm._formattedAddress != null && !itm._formattedAddress.equals("")) && (this._formattedAddress != null && !this._formattedAddress.equals("")) &&  !this._formattedAddress.equalsIgnoreCase(itm._formattedAddress)) {
                added=false;
            } else {
                this.items.add(itm);
                added = true;
            }
            return added;
        }

    }

    /**
     * Callback that turns a list or popup item into a detail fragment; the flag says whether a
     * live map exists, and a null result makes ShowItem do nothing.
     */
    public interface item_visualizer {
        public Fragment onShowItem(geoLocationItem item, Boolean mapAvailable);
    }

    // Pagesize
    protected int pageSize=20;
    protected LinearLayout controlsContainer, listContainer;

    /**
     * When set, it is added to the camera bounds so the user's position stays in view, or it alone
     * centers the camera when the page is empty.
     */
    public LatLng currPosition=null;
    public item_visualizer delegate;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment list_geolocation.
     */
    public static list_geolocation newInstance(boolean showMap) {
        // CheckMapAvailability reads this flag to decide whether the map stays visible after the
        // first setup.
        list_geolocation fragment = new list_geolocation();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM3, showMap);
        fragment.setArguments(args);
        return fragment;
    }
    public list_geolocation() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // Reset to the first page only when the fragment instance is created, so a view recreated
        // later keeps its page.
        currentIndex=0;
    }

    /**
     * Returns the subIndex-th member of selectedObject, or null when nothing is selected, the
     * selection is not a group or the index is out of range, because any exception is swallowed.
     */
    protected geoLocationItem getClicked(int subIndex) {

        geoLocationItem res=null;

        try {
            markerGroup mx = (markerGroup) selectedObject;
            res = mx.items.get(subIndex);
        } catch (Exception ex) {

        }
        return res;
    }

    /**
     * Opens the detail view for that member of the selected group through ShowItem.
     */
    protected void onPopupInfoClicked(int subIndex) {

        ShowItem(getClicked(subIndex));

    }

    /**
     * Asks MainActivity to confirm and dial the member's number; a null member is ignored.
     */
    protected void onPopupPhoneClicked(int subIndex) {
        geoLocationItem item = getClicked(subIndex);
        if (item != null) {
            MainActivity parent = (MainActivity) getActivity();
            parent.ConfirmAndCall(item.displayName(), item.tel);
        }
    }

    /**
     * Starts navigation to the selected group's position, which is its first member's coordinates;
     * the intent is limited to the maps package named here, and failures such as no matching app
     * are swallowed.
     */
    protected void onPopupNavigateClicked() {



            if (selectedObject!=null) {

                try {
                    String url = "google.navigation:q=" +
                            Double.toString(selectedObject._latitudine) + "," +
                            Double.toString(selectedObject._longitudine);

                    Uri gmmIntentUri = Uri.parse(url);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    getActivity().startActivity(mapIntent);
            } catch(Exception ex) {

            }
        }
    }
    /**
     * Creates the shared popup view that every info window reuses; only the navigate button is
     * wired here, while the phone and info buttons for each member are wired each time a window is
     * built.
     */
    protected void SetupPopupWindows() {

        mapPopup = new MapPopup(getActivity());
        ImageView view = (ImageView)  mapPopup.findViewById(R.id.btnPhone);
        ImageView iv = (ImageView)  mapPopup.findViewById(R.id.btnNavigate);
        OnInfoWindowElemTouchListener navigateButtonListener = new OnInfoWindowElemTouchListener(iv) {
            @Override
            protected void onClickConfirmed(View v) {
                onPopupNavigateClicked();
            }
        };
        iv.setOnTouchListener(navigateButtonListener);

    }

    /**
     * With mapEnabled false it hides the map fragment's container, drops mMap and rebuilds the
     * list without markers. With true it initializes only while mMap is null, so repeated calls
     * after a successful setup change nothing.
     */
    public void setUpMapIfNeeded(boolean mapEnabled) {

        if (!mapEnabled) {

            SupportMapFragment mapFragment = (SupportMapFragment)
                    getChildFragmentManager().findFragmentById(R.id.map_poi);

            ((View)mapFragment.getView().getParent()).setVisibility(View.GONE);


            mMap = null;
            setUpMap(false);

        } else {

            if (mMap == null) {

                SetupPopupWindows();
                scrollMapFragment mapFragment = (scrollMapFragment)
                        getChildFragmentManager().findFragmentById(R.id.map_poi);
                mMap = mapFragment.getMap();
                mapFragment.init(mMap, utilities.convertDpToPixel(39, getActivity()));

                mapFragment.setListener(new scrollMapFragment.OnTouchListener() {
                    @Override
                    public void onTouch() {
                        // Stops the scrolling parent from intercepting touches while the user
                        // drags on the map.
                        mapContainer.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                });

                // Without Play services there is no map to set up.
                if (mMap == null)
                    return;
                mMap.setOnMarkerClickListener(this);
                // A non-null result from getInfoWindow supplies the whole window; when both
                // methods return null the map falls back to its default window.
                mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(final Marker marker) {

                        // Cleared first so that a title which does not parse leaves no stale
                        // selection behind.
                        selectedObject = null;

                        // The marker title holds the index of its marker group
                        int itemId = -1;
                        try {
                            itemId = Integer.parseInt(marker.getTitle());
                        } catch (Exception ex) {

                        }
                        if (itemId >= 0 && itemId < itx.size()) {

                            selectedObject = markers.get(itemId);
                            LinearLayout itCont = (LinearLayout) mapPopup.findViewById(R.id.itemContainer);

                            // The popup is reused, so the previous window's rows are removed
                            // before one row per group member is added.
                            itCont.removeAllViews();
                            for (int ix = 0; ix < markers.get(itemId).items.size(); ix++) {
                                // Final copy of ix, so each listener keeps its own member index.
                                final int subItem = ix;
                                View itMx = LayoutInflater.from(getActivity())
                                        .inflate(R.layout.map_popup_item, null);
                                LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                pp.bottomMargin = utilities.convertDpToPixel(4, getActivity());
                                itCont.addView(itMx, pp);

                                TextView tv = (TextView) itMx.findViewById(R.id.txtName);
                                geoLocationItem subObj = markers.get(itemId).items.get(subItem);
                                tv.setText(subObj.displayName());

                                ImageView iv = (ImageView) itMx.findViewById(R.id.btnPhone);
                                // The phone button is hidden when the member has no number.
                                if (subObj.tel == null || subObj.tel.equals("")) {
                                    iv.setVisibility(View.GONE);
                                } else {
                                    iv.setVisibility(View.VISIBLE);
                                }

                                OnInfoWindowElemTouchListener phoneButtonListener = new OnInfoWindowElemTouchListener(iv) {
                                    @Override
                                    protected void onClickConfirmed(View v) {
                                        onPopupPhoneClicked(subItem);
                                    }
                                };
                                iv.setOnTouchListener(phoneButtonListener);


                                iv = (ImageView) itMx.findViewById(R.id.btnInfo);
                                // Without a delegate ShowItem would do nothing, so the info button
                                // is hidden.
                                if (delegate == null) {
                                    iv.setVisibility(View.GONE);
                                } else {
                                    iv.setVisibility(View.VISIBLE);
                                }
                                OnInfoWindowElemTouchListener infoButtonListener = new OnInfoWindowElemTouchListener(iv) {
                                    @Override
                                    protected void onClickConfirmed(View v) {
                                        onPopupInfoClicked(subItem);
                                    }
                                };
                                iv.setOnTouchListener(infoButtonListener);

                            }

                            // Address of the group's first member, followed by the marker's
                            // distance snippet when addMapMarker set one.
                            String snippet = selectedObject.fullFormattedAddress();
                            if (marker.getSnippet() !=null && !marker.getSnippet().equals("")) {
                                snippet += "\n" + marker.getSnippet();
                            }


                            TextView tv = (TextView) mapPopup.findViewById(R.id.txtAddress);
                            tv.setText(snippet);
                            mapFragment.setMarkerWithInfoWindow(marker, mapPopup);
                            return mapPopup;

                        }
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });


                if (mMap != null) {
                    // First fill of the list and markers, with the camera fitted to the page.
                    setUpMap(true);
                }
            }
        }
    }

    /**
     * Null bounds mean the page had no items: the camera goes to currPosition at zoom 12 if known,
     * otherwise it stays put. Otherwise the bounds, widened by currPosition, are fitted with 40 dp
     * of padding.
     */
    protected void UpdateCamera(LatLngBounds.Builder mapBounds) {

        if (mMap != null) {

            if (mapBounds == null) {
                if (currPosition != null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currPosition, 12));
                }
            } else {
                if (currPosition != null) {
                    mapBounds.include(currPosition);
                }
                LatLngBounds ll = mapBounds.build();


                // Bounds of one point have no extent to fit, for example a page with one item and
                // no currPosition, so the camera zooms to level 12 on that point instead.
                if (ll.northeast.equals(ll.southwest)) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(ll.southwest.latitude, ll.southwest.longitude), 12));
                } else {
                    int padding = utilities.convertDpToPixel(40, getActivity()); // offset from edges of the map in pixels
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(ll, padding));
                }


            }
        }
    }
    /**
     * Rebuilds the current page from MainActivity.toShow, refilling the list rows and, when mMap
     * exists, the markers; moveCamera decides whether the camera is refitted afterwards.
     */
    private void setUpMap(boolean moveCamera) {

        LatLngBounds.Builder mapBounds=null;

        if (mMap !=null) {
            // clear removes the old markers, matching markers.clear() in ClearList, so group
            // indices and marker titles both restart at 0.
            mMap.clear();
            mMap.setMyLocationEnabled(true);
        }

        // The host activity must be MainActivity, because toShow and ConfirmAndCall come from it.
        MainActivity ma = (MainActivity) getActivity();

        ClearList();
        // toShow is null when the activity was created again while this list was shown.
        AppendControls(ma.toShow == null ? 0 : ma.toShow.size());

        // Bounds need at least one point: with nothing on this page the camera goes to the
        // current position, if known.
        if (ma.toShow!=null && currentIndex < ma.toShow.size()) {

            mapBounds = new LatLngBounds.Builder();

            // The page end is capped at the list size: with 45 items and currentIndex 40 the loop
            // covers indices 40 to 44.
            for (int i=currentIndex;i<Math.min(ma.toShow.size(),currentIndex+pageSize);i++) {

                geoLocationItem myFarm = ma.toShow.get(i);


                // Aggiungo al MAP
                if (myFarm._distance>=0) {

                    // A negative _distance gives an empty label and no snippet. Otherwise the
                    // value is rounded down to 10 m below 1000 and to 100 m above: 347 becomes 34
                    // then 340 m, and 1234 gives m1 12, m2 1, then m1 2, shown as 1,2 km.
                    int m1,m2;
                    String ds;
                    if (myFarm._distance < 1000) {
                        m1 = (int) (myFarm._distance / 10);
                        m1 *= 10;
                        ds = Integer.toString(m1) + " m";
                    } else {

                        m1 = (int) (myFarm._distance / 100);
                        m2 = m1 / 10;
                        m1 -= m2 * 10;
                        ds = Integer.toString(m2) + "," + Integer.toString(m1) + " km";
                    }

                    AppendItem(myFarm,ds);
                    if (mMap != null) {
                        addMapMarker(myFarm, ds);
                    }
                } else {
                    AppendItem(myFarm,"");
                    if (mMap != null) {
                        addMapMarker(myFarm, "");
                    }
                }
                // Every item on the page extends the bounds, even one that joined an existing
                // marker group.
                mapBounds.include(new LatLng(myFarm._latitudine, myFarm._longitudine));

            }
        }

        // Row widths are known only after the new rows are laid out, so FixWidth runs on the next
        // layout pass and the listener then removes itself; the version check picks the removal
        // method the running platform offers.
        mainView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                final ViewTreeObserver obs = mainView.getViewTreeObserver();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }

                FixWidth();
            }

        });

        if (moveCamera && mMap !=null) {
            UpdateCamera(mapBounds);
        }
    }

    /**
     * First fit: the item joins the first existing group that accepts it, and then no new marker
     * is added. Otherwise it starts a new group and gets a marker titled with that group's index,
     * which getInfoWindow parses back.
     */
    protected void addMapMarker(geoLocationItem item, String ds) {

        if  (mMap !=null ) {

            for (int i = 0; i < markers.size(); i++) {

                if (markers.get(i).addToGroup(item)) {
                    return;
                }
            }


            markerGroup mg = new markerGroup(item);

            markers.add(mg);
            int mId = markers.size() - 1;

            if (ds != null && !ds.equals("")) {
                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(item._latitudine, item._longitudine))
                        .title(Integer.toString(mId))
                        .snippet("Distanza: " + ds));
            } else {

                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(item._latitudine, item._longitudine))
                        .title(Integer.toString(mId)));
            }
        }
    }

    /**
     * Gives every row's distance column the widest measured width so the columns line up; the
     * list, hidden by ClearList, becomes visible again only here, once some width is positive.
     */
    protected void FixWidth() {

        int maxWidth = 0;
        for (int i=0;i<objs.size();i++) {
            View tt =objs.get(i).findViewById(R.id.distanceContainer);
            if (tt!=null) {
                if (tt.getWidth()>maxWidth) {
                    maxWidth = tt.getMeasuredWidth();
                }
            }
        }

        if (maxWidth>0) {

            for (int i = 0; i < objs.size(); i++) {
                View tt =objs.get(i).findViewById(R.id.distanceContainer);
                if (tt!=null) {
                    tt.setMinimumWidth(maxWidth);
                }
            }
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Views, items, rows and groups are emptied together so their indices stay aligned, and the
     * list stays hidden until FixWidth shows it.
     */
    protected void ClearList() {

        listContainer.setVisibility(View.INVISIBLE);
        listContainer.removeAllViews();
        itx.clear();
        objs.clear();
        markers.clear();
    }

    /**
     * Example: with 45 items and pageSize 20, totalPages = (20 + 45 - 1) / 20 = 3; at currentIndex
     * 40 this is page 3 and the last one, since 60 >= 45. The bar appears only when the list spans
     * more than one page, and a missing neighbour page makes its button invisible while it keeps
     * its space.
     */
    protected void AppendControls(int totalSize) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View mCustomView = null;

        int currPage = (currentIndex/pageSize)+1;
        int totalPages = (pageSize+totalSize-1)/pageSize;

        Button btn;
        TextView tv;

        Boolean bLastPage = currentIndex+pageSize >= totalSize;
        Boolean bFirstPage = currentIndex==0;
        controlsContainer.removeAllViews();

        if (!bLastPage || !bFirstPage) {

            mCustomView = inflater.inflate(
                    R.layout.lista_control, null);


            tv = (TextView) mCustomView.findViewById(R.id.txtPageNumber);
            tv.setText("Pagina " + Integer.toString(currPage) + " di " + Integer.toString(totalPages));

            btn = (Button) mCustomView.findViewById(R.id.btnNext);
            if (bLastPage) {
                btn.setVisibility(View.INVISIBLE);
            } else {
                btn.setOnClickListener(this);
            }

            btn = (Button) mCustomView.findViewById(R.id.btnPrevious);
            if (bFirstPage) {
                btn.setVisibility(View.INVISIBLE);
            } else {
                btn.setOnClickListener(this);
            }

            controlsContainer.addView(mCustomView);

        }
    }

    /**
     * Returns the item's index in itx, which is also its row's index in objs.
     */
    protected int AppendItem(geoLocationItem farma, String Distance) {

        LayoutInflater inflater = getActivity().getLayoutInflater();

        String phoneNumber = farma.tel;
        String nomeFarmacia = farma.nome;

        View mCustomView = inflater.inflate(
                R.layout.item_lista_farmacie, null);

        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.titleText);
        mTitleTextView.setText(farma.displayName());

        TextView mDescTextView = (TextView) mCustomView.findViewById(R.id.descText);
        mDescTextView.setText(farma.addressForList());


        TextView mDistanceTextView = (TextView) mCustomView.findViewById(R.id.distanceText);
        mDistanceTextView.setText(Distance);

        ImageView mIconImage = (ImageView) mCustomView.findViewById(R.id.btnPhoneCall);

        // Without a number the icon shows the off drawable and gets no click handler.
        if (farma.tel == null || farma.tel.equals("")) {
            mIconImage.setImageDrawable(getResources().getDrawable(R.drawable.phone_icon_off));
        } else {
            mIconImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).ConfirmAndCall(nomeFarmacia, phoneNumber);
                }
            });
        }

        // Rows are clickable only when a delegate exists to build a detail fragment.
        if (delegate!= null) {
            mCustomView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowItem(farma);
                }
            });
        }

        mIconImage = (ImageView)mCustomView.findViewById(R.id.imgObjectIcon);

        mIconImage.setImageDrawable(farma._icon);


        listContainer.addView(mCustomView);

        objs.add(mCustomView);
        itx.add(farma);

        return itx.size()-1;

    }

    /**
     * Replaces the container with the delegate's fragment and adds it to the back stack, so Back
     * returns to this list and rebuilds its view through onCreateView.
     */
    protected void ShowItem(geoLocationItem item) {

        if (delegate!= null) {

            Fragment newFragment = delegate.onShowItem(item,mMap!=null);
            if (newFragment!=null) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter,
                        R.anim.exit,
                        R.anim.pop_enter,
                        R.anim.pop_exit);
                transaction.replace(R.id.container, newFragment);
                transaction.addToBackStack("");
                transaction.commit();
            }
        }
    }

            @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The lists are created before inflation because setUpMap and FixWidth use them from the
        // layout callback registered below.
        objs = new ArrayList<View>();
        itx = new ArrayList<geoLocationItem>();
        markers = new ArrayList<list_geolocation.markerGroup>();

        try {
            mainView = inflater.inflate(R.layout.fragment_list_geolocation, container, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        controlsContainer = (LinearLayout) mainView.findViewById(R.id.controlsContainer);
        listContainer = (LinearLayout) mainView.findViewById(R.id.listContainer);
        mapContainer = (View) mainView.findViewById(R.id.map_container);
        mapMessageContainer = (View) mainView.findViewById(R.id.mapMessageContainer);
        btnHideMap = (Button) mainView.findViewById(R.id.btnHideMap);
        btnShowMap = (Button) mainView.findViewById(R.id.btnShowMap);
        mapMessage = (TextView) mainView.findViewById(R.id.txtMessage1);
        mapSpace = (View) mainView.findViewById(R.id.map_space);

        btnHideMap.setOnClickListener(this);
        btnShowMap.setOnClickListener(this);


        // Map setup waits for the first layout pass, when the views have sizes; the listener then
        // removes itself, so it runs once per created view.
        mainView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                CheckMapAvailability();

                final ViewTreeObserver obs = mainView.getViewTreeObserver();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }

            }

        });

        return mainView;

    }

    /**
     * SHOW_MAP runs first because that path calls setUpMapIfNeeded and so fills the list. When the
     * argument flag is false the map area is then hidden, leaving the list and any initialized map
     * in place.
     */
    public void CheckMapAvailability(){

        ShowMap(SHOW_MAP);
        if (!getArguments().getBoolean(ARG_PARAM3)) ShowMap(SHOW_NONE);

    }

    /**
     * SHOW_NONE only changes visibility and leaves mMap as it is, while SHOW_MESSAGE tears the map
     * down through setUpMapIfNeeded(false); any other mode does nothing.
     */
    public void ShowMap(int showMode) {

        switch (showMode) {
            case SHOW_NONE:
                mapSpace.setVisibility(View.GONE);
                mapContainer.setVisibility(View.INVISIBLE);
                mapMessageContainer.setVisibility(View.INVISIBLE);
                break;

            case SHOW_MAP:
                mapContainer.setVisibility(View.VISIBLE);
                mapMessageContainer.setVisibility(View.INVISIBLE);
                mapSpace.setVisibility(View.VISIBLE);
                setUpMapIfNeeded(true);
                break;

            case SHOW_MESSAGE:
                mapContainer.setVisibility(View.INVISIBLE);
                mapMessageContainer.setVisibility(View.VISIBLE);
                mapSpace.setVisibility(View.VISIBLE);
                setUpMapIfNeeded(false);
                break;
        }
    }

    public void onButtonPressed(Uri uri) {
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }




    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();

        // Dropping mMap makes the next setUpMapIfNeeded(true) initialize again against the map
        // fragment of the new view.
        mMap= null;

        Fragment myFragment = getChildFragmentManager().findFragmentById(R.id.map_poi);
        if (myFragment !=null) {
            try {

                // commitAllowingStateLoss is used because the view can be destroyed after the
                // activity state was saved, when a plain commit would throw.
                getChildFragmentManager().beginTransaction().remove(myFragment).commitAllowingStateLoss();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        objs.clear();


    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnShowMap:
                ShowMap(SHOW_MAP);
                break;

            case R.id.btnHideMap:
                ShowMap(SHOW_NONE);
                break;

            // Next is wired only on pages that are not the last, so currentIndex stays below the
            // list size; both buttons rebuild the page and refit the camera.
            case R.id.btnNext:

                currentIndex +=pageSize;
                setUpMap(true);
                break;

            case R.id.btnPrevious:

                currentIndex -=pageSize;
                if (currentIndex<0) {currentIndex=0;}
                setUpMap(true);
                break;

        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
