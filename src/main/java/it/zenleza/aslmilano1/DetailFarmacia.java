/*
 * Builds a scrollable detail sheet for one map point (a pharmacy, a doctor, an emergency room or a
 * generic item) and, when enabled, a map showing that point with a custom popup. onCreateView
 * inflates the layout, sets up the map through setUpMapIfNeeded, and then uses the runtime type of
 * toShow to pick one Show* builder. Each builder stacks group headers and padded boxes into the
 * body layout, using shared helpers for text views, tables, weekly timetables and emergency-queue
 * grids. The caller must set toShow, _when and showMap before the view is created, because
 * onCreateView and creaOrari read them. A tap on either navigate control starts turn-by-turn
 * navigation to toShow's coordinates.
 */
package it.zenleza.aslmilano1;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.zenleza.android.Calendario;
import it.zenleza.android.geoLocationItem;
import it.zenleza.android.scrollMapFragment;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.comms.GenericMapItem;
import it.zenleza.aslmilano1.comms.Orario;
import it.zenleza.aslmilano1.comms.ProntoSoccorso;
import it.zenleza.aslmilano1.comms.farmacia;
import it.zenleza.aslmilano1.comms.medico;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.Period;

public class DetailFarmacia extends Fragment implements GoogleMap.OnMarkerClickListener, View.OnClickListener{
    /**
     * Joda-Time pattern for 24-hour times, so a 08:30 start prints as "08:30"; every timetable
     * string in this class is built with it.
     */
    protected static final String STRING_FMT_ORARIO="HH:mm";
    /**
     * Group-header text size in sp, the default unit of TextView.setTextSize.
     */
    protected static final float headerTextSize=16;
    /**
     * Base text size in sp for ordinary rows; creaAttesa adds 5 to it for the queue grid.
     */
    protected static final float myTextSize=13;


    protected View mainView;
    protected View mapContainer;
    protected TextView txtTitleText;
    /**
     * Item whose details and marker are shown; it must be set before onCreateView, which reads it
     * to choose the sheet and to place the marker.
     */
    public geoLocationItem toShow;
    /**
     * Reference date for the weekly timetable; creaOrari reads its day of week, so it must be
     * non-null before any timetable sheet is built.
     */
    public LocalDateTime _when;
    /**
     * When false, setUpMapIfNeeded hides the map container and leaves mMap null.
     */
    public boolean showMap;


    /**
     * Stays null when the map is hidden or unavailable, and is reset to null in onDestroyView so
     * the next onCreateView sets the map up again.
     */
    private GoogleMap mMap;
    /**
     * One inflated popup view, reused and refilled for every info window; it must exist before the
     * info window adapter or onMarkerClick runs.
     */
    private LinearLayout mapPopup;
    /**
     * Outer scroll view; the map's touch listener tells it to stop intercepting touches so that
     * map gestures are not taken over by scrolling.
     */
    private ScrollView mScrollView;



    @Override
    public boolean onMarkerClick(Marker marker) {
        // Gets the container height at click time, after layout, so the shift below matches the
        // current map size.
        final int mapHeight = mapContainer.getHeight();


        // Show the popupwindow when user clicks on the marker
        marker.showInfoWindow();

        // Get the height of the popup window plus a margin.
        int popupHeight = mapPopup.getHeight();
        // Adds a 50 dp margin, converted to pixels for this screen, so the popup does not touch
        // the top edge.
        popupHeight += utilities.convertDpToPixel(50, getActivity());

        // How far the camera must move up for the whole popup to fit above the marker. Example:
        // map 800 px, popup 300 px plus 150 px margin gives 450 - 400 = 50 px; a popup shorter
        // than half the map gives a negative value, which is clamped to 0 so the marker is simply
        // centred.
        int yMatrix= popupHeight-(mapHeight/2);
        if (yMatrix<0) yMatrix=0;

        // Use the method in the map projection to convert geo coordinate into screen point.
        final Projection projection = mMap.getProjection();

        // Marker to screen point, shift by yMatrix, back to a geo point: centring the camera on a
        // point yMatrix pixels above the marker leaves the marker yMatrix pixels below the centre.
        LatLng latLng = marker.getPosition();
        // Convert geo coordinate to screen point.
        Point point = projection.toScreenLocation(latLng);
        // Translate the screen vertically to get the full maker info window in the displaying screen.
        Point newPoint = new Point(point.x,point.y-yMatrix);
        // Use the projection to convert screen point to geo coordinate after shift in Y axis.
        LatLng newLatLng = projection.fromScreenLocation(newPoint);

        // Animate the marker to the translated geo coordinate whose corresponding screen point
        // will be displayed in the center of the screen.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(newLatLng);
        mMap.animateCamera(cameraUpdate);

        // Returning true consumes the click, so the Maps default of moving the camera and opening
        // the window does not run; this method has already done both itself.
        return true;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        mainView	= inflater.inflate(R.layout.fragment_detail_farmacia, container,false);

        mScrollView=(ScrollView)mainView.findViewById(R.id.scrollView7);
        txtTitleText= (TextView) mainView.findViewById(R.id.txtTitleText);


        // Runs after the layout is inflated, because it looks up the map child fragment and the
        // scroll view reference that its touch listener uses.
        setUpMapIfNeeded();


        // Both the button and its text label start navigation; onClick handles the two ids the
        // same way.
        View btn= mainView.findViewById(R.id.btnNavigate);
        btn.setOnClickListener(this);
        btn= mainView.findViewById(R.id.txtNavigate);
        btn.setOnClickListener(this);


        // The first matching type wins. ProntoSoccorso is passed as a GenericMapItem in
        // ShowProntoSoccorso, so the GenericMapItem check has to stay last or it would catch the
        // more specific types. With a null or unknown toShow no sheet is built and only the map
        // and navigate controls appear.
        if (toShow instanceof farmacia)
            ShowFarmacia();
        else if (toShow instanceof medico)
            ShowMedico();
        else if (toShow instanceof ProntoSoccorso)
            ShowProntoSoccorso();
        else if (toShow instanceof GenericMapItem)
            ShowGenericMapItem();


        return mainView;
    }



    /**
     * Builds a vertical, full-width panel with 5 dp padding and a 10 dp bottom margin that keeps
     * stacked panels apart; each sheet section goes inside one of these.
     */
    protected LinearLayout createBox() {
        int px= utilities.convertDpToPixel(5, getActivity());

        LinearLayout ll=new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        lp.setMargins(0, 0, 0, 2*px);
        ll.setLayoutParams(lp);
        ll.setPadding(px, px, px, px);
        ll.setOrientation(LinearLayout.VERTICAL);
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            ll.setBackground(getResources().getDrawable(R.drawable.scheda_panel_back));
        else
            ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.scheda_panel_back));

        return ll;
    }



    // Rimuove il fragment della mappa quando la vista viene distrutta
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared so a recreated view starts setUpMapIfNeeded with a null map and builds it again.
        mMap= null;

        // The map is a child fragment of this fragment; it is removed with its host view so a
        // later inflate of the same layout does not meet a leftover map_poi fragment.
        Fragment myFragment= getChildFragmentManager().findFragmentById(R.id.map_poi);

        if (myFragment != null)
            try {
                // commitAllowingStateLoss lets the removal go ahead even if the activity state has
                // already been saved, where a plain commit would throw; any other failure is only
                // logged.
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(myFragment)
                        .commitAllowingStateLoss();
            } catch (Exception ex){
                ex.printStackTrace();
            }
    }




    /**
     * Clears the map, turns on the my-location layer and adds one marker for toShow, with a
     * distance snippet when the distance is known, then zooms the camera to level 12 on the point.
     */
    private void setUpMap() {
        // Traccio la posizione corrente
        if(this.mMap != null) {
            mMap.clear();
            mMap.setMyLocationEnabled(true);
        } ;


        MainActivity activity=(MainActivity)getActivity();

        if (toShow!=null) {
            // A negative distance means no distance is known, so the marker gets no snippet.
            if (toShow._distance>=0) {

                String distance;
                // Under 1 km the distance is truncated to tens of metres: 987.6 m gives 98, then
                // 980 m.
                if (this.toShow._distance < 1000) {
                    int m100  =(int) (this.toShow._distance / 10);                                 // ora è in decine di metri...
                    m100= m100 * 10;
                    distance = Integer.toString(m100)+ " m";
                }
                else
                {
                    // From 1 km up it is truncated to tenths of a kilometre with a comma as
                    // decimal mark: 12345 m gives 123 hectometres, km 12, remainder 3, so "12,3
                    // km".
                    int m100 =(int) (this.toShow._distance / 100);                                 // ora è in ettometri
                    int km=m100 / 10;
                    m100-=km*10;

                    distance = Integer.toString(km) + "," + Integer.toString(m100) + " km";
                }

                if(this.mMap != null)
                   mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(toShow._latitudine, toShow._longitudine))
                            .title(toShow.displayName())
                            .snippet("Distanza: " + distance))

                  ;
            } else
               if(this.mMap != null)
                   mMap.addMarker(new MarkerOptions()
						.position(new LatLng(toShow._latitudine, toShow._longitudine))
						.title(toShow.displayName()));
        }

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(toShow._latitudine, toShow._longitudine), 12));
    };

    protected void SetupPopupWindows() {
        // Inflated with no parent because the view is only handed to the map as an info window,
        // never added to this fragment's layout.
        mapPopup=(LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.map_popup, null);
    }

    /**
     * Safe to call repeatedly: with the map on it does work only while mMap is null. With showMap
     * false it looks the child map fragment up only to hide its parent container.
     */
    public void setUpMapIfNeeded() {
        if (!showMap) {
            FragmentManager fm= getChildFragmentManager();
            SupportMapFragment mapFragment=((SupportMapFragment)fm.findFragmentById(R.id.map_poi));
            mapContainer= (View)mapFragment.getView().getParent();
            mapContainer.setVisibility(View.GONE);
            mMap= null;
        }
        else
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Must come before the info window adapter and setUpMap, since both rely on mapPopup.
            SetupPopupWindows();

            FragmentManager fm= getChildFragmentManager();
            scrollMapFragment mapFragment=((scrollMapFragment) fm.findFragmentById(R.id.map_poi));
            mapContainer= (View)mapFragment.getView().getParent();
            // Can return null, for example without Play services, which the check below handles
            // after the touch listener is registered.
            mMap = mapFragment.getMap();


            // Fix richiesto per la gestione dell'interazione tra scrollpane e google maps
            mapFragment.setListener(new scrollMapFragment.OnTouchListener() {
                @Override
                public void onTouch() {
                    // Called when the map is touched: stops the enclosing ScrollView from stealing
                    // vertical drags, so the map can be panned inside the scrolling sheet.
                    mScrollView.requestDisallowInterceptTouchEvent(true);
                }
            });

            // Without Play services there is no map to set up.
            if (mMap == null)
                return;

            // onMarkerClick in this class re-centres the map so the popup fits.
            mMap.setOnMarkerClickListener(this);

            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoContents(Marker marker) {
                    // Never used for display, since getInfoWindow always returns a view and the
                    // map then uses it as the whole window.
                    return null;
                }

                @Override
                public View getInfoWindow(Marker marker) {

                    // The shared popup is refilled on each call, so old rows are removed first or
                    // they would pile up.
                    LinearLayout itCont=(LinearLayout)mapPopup.findViewById(R.id.itemContainer);
                    itCont.removeAllViews();

                    View itMx = LayoutInflater.from(getActivity()).inflate(R.layout.map_popup_item, null);
                    LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    pp.bottomMargin=utilities.convertDpToPixel(4, getActivity());
                    itCont.addView(itMx, pp);

                    TextView tv=(TextView)itMx.findViewById(R.id.txtName);
                    tv.setText(toShow.displayName());
                    // The phone, info and navigate controls are hidden because an info window is
                    // drawn as a static image and its buttons could not be tapped.
                    ImageView btn= (ImageView)itMx.findViewById(R.id.btnPhone);
                    btn.setVisibility(View.GONE);
                    btn=(ImageView)itMx.findViewById(R.id.btnInfo);
                    btn.setVisibility(View.GONE);



                    // The address comes first; the marker snippet, which holds the distance when
                    // one is known, is added on a second line.
                    String snippet= toShow.fullFormattedAddress();
                    if (marker.getSnippet()!=null && !marker.getSnippet().equals(""))
                    {
                        snippet+="\n" + marker.getSnippet();
                    }
                    tv=(TextView)mapPopup.findViewById(R.id.txtAddress);
                    tv.setText(snippet);

                    btn=(ImageView)mapPopup.findViewById(R.id.btnNavigate);
                    btn.setVisibility(View.GONE);
                    return mapPopup;
                }
            });

            // Reached only with a live map, because of the early return above; it places the
            // marker and moves the camera.
            if (mMap != null)
                setUpMap();
        }
    };



    // Restituisce un LabelView
    protected TextView createTextView(String label, float textSize, int textColor, boolean bold) {
        // The Medium appearance gives the base style; a positive textSize then replaces its size,
        // and 0 or less keeps it.
        TextView tv= new TextView(getActivity());
        tv.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
        if (textSize > 0)
            tv.setTextSize(textSize);
        tv.setTextColor(textColor);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setText(label);

        if (bold)
            tv.setTypeface(null, Typeface.BOLD);

        return tv;
    }


    // Aggiunge una riga con label a un linearlayout di appoggio
    protected TextView AppendText(LinearLayout box, String label, String value) {
        // Adds one horizontal row to the box: a plain label followed, 5 dp away, by a bold value.
        // It returns the value view so callers can restyle it or make it clickable.
        int px= utilities.convertDpToPixel(5, getActivity());

        int tColor= getResources().getColor(R.color.detail_text);
        LinearLayout nLayout = new LinearLayout(getActivity());
        nLayout.setOrientation(LinearLayout.HORIZONTAL);
        nLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


        TextView tv= createTextView(label, myTextSize, tColor, false);
        tv.setPadding(0, 0, px, 0);
        nLayout.addView(tv);
        tv= createTextView(value, myTextSize, tColor, true);
        nLayout.addView(tv);

        box.addView(nLayout);

        return tv;
    }

    // Aggiunge una riga con label a un linearlayout di appoggio
    protected  void AppendTurno(LinearLayout box, String label, String value, String label2, String value2) {
        // Like AppendText but with two label-value pairs on one row, as in "Dal 01/08/… al
        // 15/08/…", each cell followed by a 5 dp gap.
        int tColor= getResources().getColor(R.color.detail_text);
        int px= utilities.convertDpToPixel(5, getActivity());

        LinearLayout nLayout = new LinearLayout(getActivity());
        nLayout.setOrientation(LinearLayout.HORIZONTAL);
        nLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView tv= createTextView(label, myTextSize, tColor, false);
        tv.setPadding(0,0,px,0);
        nLayout.addView(tv);
        tv= createTextView(value, myTextSize, tColor, true);
        tv.setPadding(0,0,px,0);
        nLayout.addView(tv);
        tv= createTextView(label2, myTextSize, tColor, false);
        tv.setPadding(0,0,px,0);
        nLayout.addView(tv);
        tv= createTextView(value2, myTextSize, tColor, true);
        tv.setPadding(0,0,px,0);
        nLayout.addView(tv);

        box.addView(nLayout);
    }

    // Formattazione label relativa a un tpo di ragruppamento

    protected TextView CreateGroupHeader(String label) {
        // Headers use the bigger header size, bold, in the header colour.
        int color= getResources().getColor(R.color.detail_header_text);

        return createTextView(label, headerTextSize, color, true);
    }


    // Restituisce la stringa relativa a un intervallo di orari
    public String getStringTurno(Orario.Turno turno)
    {
        // Any missing part yields "-", the same text as an empty creaOrari cell, so a missing
        // shift merges with its empty neighbours.
        if(turno== null || turno.dal== null || turno.al== null)
            return "-";
        else
            return turno.dal.toString(STRING_FMT_ORARIO) + " - " + turno.al.toString(STRING_FMT_ORARIO);
    }


    // Costruisce una stringa con l'orrario di una farmacia relativo a una certa data
    public String getStrOrario(farmacia pharmacy, LocalDateTime when) {
        String strOrario="";
        Orario.OrarioGiornaliero tt= pharmacy.orario.getOrarioAt(when);


        // is24Ore and isOrarioContinuato receive the date, but the times come from tt, the day's
        // entry found by getOrarioAt.
        if (pharmacy.orario.is24Ore(when))
            strOrario="aperto 24 ore";
        else
        if(pharmacy.orario.isOrarioContinuato(when))
            strOrario= tt.mattina.dal.toString(STRING_FMT_ORARIO) + " - " + tt.pomeriggio.al.toString(STRING_FMT_ORARIO);
        else {


            if (tt.mattina!= null
                    && tt.mattina.dal!= null
                    && tt.mattina.al!= null)
                strOrario+=  tt.mattina.dal.toString(STRING_FMT_ORARIO) + " - " + tt.mattina.al.toString(STRING_FMT_ORARIO);

            if (tt.pomeriggio!= null) {
                if (strOrario.length()>0)
                    strOrario+=" / ";

                if (tt.pomeriggio.dal!= null
                        && tt.pomeriggio.al!= null)
                    strOrario+=  tt.pomeriggio.dal.toString(STRING_FMT_ORARIO) + " - " + tt.pomeriggio.al.toString(STRING_FMT_ORARIO);
            }

            if (tt.notturno!= null) {
                if (strOrario.length()>0)
                    strOrario+=" / ";

                if (tt.notturno.dal!= null
                        && tt.notturno.al!= null)
                    strOrario+= tt.notturno.dal.toString(STRING_FMT_ORARIO) + " - " + tt.notturno.al.toString(STRING_FMT_ORARIO);
            }

            if (strOrario.equals(""))
                strOrario= "chiuso";
        }

        return strOrario;
    }

    // Mostra il calendario con i turni di apertura/chiusura del punto di interesse
    protected LinearLayout creaOrari(Orario orario) {
        int tColor= getResources().getColor(R.color.detail_text);
        // Joda numbers days Monday = 1 to Sunday = 7.
        int iDay= this._when.getDayOfWeek();
        LocalDateTime when= new LocalDateTime(this._when);

        String nomeGiorni[]= new String[] {
                "Lunedì" ,
                "Martedì" ,
                "Mercoledì" ,
                "Giovedì" ,
                "Venerdì" ,
                "Sabato" ,
                "Domenica"
        };


        // Moves the date back to the Monday of the same week: on a Thursday (4) it subtracts 3
        // days of 86,400,000 ms each.
        if (iDay >1) {
            // The first factors are cast to long so the millisecond product is computed in long
            // arithmetic.
            long duration= (long)24*(long)60*60*(long)1000*(iDay-1);
            Period t= new Period(duration);
            when= when.minus(t);
        }

        // A 24-hour step used to move the date forward one day per row.
        Period t= new Period(24,0,0,0);


        LinearLayout table= new LinearLayout(getActivity());
        table.setOrientation(LinearLayout.VERTICAL);
        TableLayout.LayoutParams tlparams= new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout fTable= table;
        ViewTreeObserver observer =   table.getViewTreeObserver();
        // A view tree observer that fires once, after the first layout, calls
        // Calendario.doFixTable on the finished table and then unregisters itself. The unregister
        // method was renamed in API 16, hence the version check.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Calendario.doFixTable(fTable);

                ViewTreeObserver obs = fTable.getViewTreeObserver();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    obs.removeOnGlobalLayoutListener(this);
                else
                    obs.removeGlobalOnLayoutListener(this);
            }
        });



        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The table background shows through the 1 px margins around the white cells, drawing the
        // grid lines.
        table.setBackgroundColor(tColor);
        LinearLayout tr;
        Calendario.CellLayoutParams slp;
        TextView tv;

        tr= new LinearLayout(getActivity());
        tr.setOrientation(LinearLayout.HORIZONTAL);
        for (int i=0;i<4;i++){
        }
        tr.setBackgroundColor(tColor);

        tv=createTextView("Giorno", myTextSize, Color.WHITE, true);
        tv.setGravity(Gravity.CENTER);
        tr.addView(tv, getCellParams(1));
        tv=createTextView("Mattino", myTextSize, Color.WHITE, true);
        tv.setGravity(Gravity.CENTER);
        tr.addView(tv, getCellParams(1));
        tv=createTextView("Pomeriggio", myTextSize, Color.WHITE, true);
        tv.setGravity(Gravity.CENTER);
        tr.addView(tv, getCellParams(1));
        tv=createTextView("Notturno", myTextSize, Color.WHITE, true);
        tv.setGravity(Gravity.CENTER);
        tr.addView(tv, getCellParams(1));

        table.addView(tr, tlparams);



        // Row i is taken from orari[i] and labelled nomeGiorni[i]. The day label gets the same 1
        // px margins as the shift cells so the grid lines line up.
        for (int i=0;i<7;i++){
            // Preparo la data
            if (i != 0)
                when =  when.plus(t);

            LinearLayout dayRow= new LinearLayout(getActivity());

            tv=createTextView(nomeGiorni[i], myTextSize, tColor, false);
            tv.setBackgroundColor(Color.WHITE);
            tv.setGravity(Gravity.LEFT);
            slp= getCellParams(1);
            slp.setMargins(1, 1, 1, 1);
            dayRow.addView(tv, slp);

            List<_cellInfo> cells= new ArrayList<_cellInfo>();

            _cellInfo myCell;
            // Three shift cells start as "-" and keep that text wherever the day has no entry for
            // the shift.
            for (int j=0;j<3;j++) {
                myCell=new _cellInfo();
                myCell.tv=createTextView("-", myTextSize, tColor, false);
                myCell.slp= getCellParams(1);
                myCell.slp.setMargins(1,1,1,1);
                myCell.tv.setBackgroundColor(Color.WHITE);
                myCell.tv.setGravity(Gravity.CENTER);

                cells.add(myCell);
            }

            Orario.OrarioGiornaliero tt= orario.orari[i];

            // A 24-hour day puts the same text in all three cells, so the merge below turns them
            // into one cell spanning three columns.
            if (tt.is24Ore()) {
                cells.get(0).tv.setText("Aperto 24 ore");
                cells.get(1).tv.setText("Aperto 24 ore");
                cells.get(2).tv.setText("Aperto 24 ore");
            } else {
                // A continuous day shows morning start to afternoon end in both the morning and
                // afternoon cells, so they merge into one cell spanning two columns.
                if(tt.isOrarioContinuato()){
                    cells.get(0).tv.setText(tt.mattina.dal.toString(STRING_FMT_ORARIO) + " - " + tt.pomeriggio.al.toString(STRING_FMT_ORARIO));
                    cells.get(1).tv.setText(  cells.get(0).tv.getText());
                }   else {
                    cells.get(0).tv.setText(getStringTurno(tt.mattina));                        // Mattino
                    cells.get(1).tv.setText(getStringTurno(tt.pomeriggio));                    // Pomeriggio
                }
                cells.get(2).tv.setText(getStringTurno(tt.notturno));                        // Notturno
            }

            // Unisce le celle adiacenti con lo stesso testo
            Boolean bStop=false;
            // Repeats until a full pass finds no equal neighbours, restarting after each merge
            // because removing a cell shifts the indices. Example: "08:00 - 12:00", "08:00 -
            // 12:00", "-" becomes one span-2 cell followed by "-". Only adjacent cells merge, so
            // "A", "-", "A" stays as three cells.
            while(!bStop){
                bStop=true;
                for(int j=0;j<(cells.size()-1);j++){
                    if (cells.get(j).tv.getText().equals(cells.get(j+1).tv.getText())) {
                        cells.remove(j+1);
                        cells.get(j).slp.span++;
                        bStop=false;
                        break;
                    }
                }
            }

            // Only cells left after merging are added; their spans make the row cover the same
            // three columns as the header.
            for (int j=0;j<cells.size();j++){
                dayRow.addView(cells.get(j).tv,cells.get(j).slp);
            }

            table.addView(dayRow, tlparams);
        }

        return table;
    }

    // Crea un tag tabella
    protected LinearLayout createTable(int BackColor) {

        LinearLayout table= new LinearLayout(getActivity());
        table.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout fTable= table;
        ViewTreeObserver observer =   table.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Calendario.doFixTable(fTable);

                ViewTreeObserver obs = fTable.getViewTreeObserver();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    obs.removeOnGlobalLayoutListener(this);
                else
                    obs.removeGlobalOnLayoutListener(this);
            }
        });

        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        table.setBackgroundColor(BackColor);

        return table;
    }

    // Restituisce i parametri di un tag tabella
    protected TableLayout.LayoutParams getRowParams() {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
    }

    // Restituisce i parametri di una celle di tabella
    protected Calendario.CellLayoutParams getCellParams(int span, int height) {
        // Width is always WRAP_CONTENT; span says how many columns the cell covers, and the height
        // may be fixed, as with the 26 dp image cells in creaAttesa.
        Calendario.CellLayoutParams slp = new Calendario.CellLayoutParams(TableRow.LayoutParams.WRAP_CONTENT, height);
        slp.span=span;
        return slp;
    }

    protected Calendario.CellLayoutParams getCellParams(int span) {
        return getCellParams(span, TableRow.LayoutParams.WRAP_CONTENT);
    }


    // Incera il quadro con gli orari di attesa presso il pronto soccorso
    protected LinearLayout creaAttesa(final ProntoSoccorso.infoCoda queue) {

        final float thisTextSize= myTextSize+5;
        int tColor= getResources().getColor(R.color.detail_text);
        int disColor= getResources().getColor(R.color.ps_queue_disabled_back);

        LinearLayout table=createTable(tColor);

        Calendario.CellLayoutParams slp;
        LinearLayout tr= new LinearLayout(getActivity());
        tr.setOrientation(LinearLayout.HORIZONTAL);

        tr.setBackgroundColor(tColor);

        TextView tv=createTextView("Tipologia", thisTextSize, Color.WHITE, true);
        tv.setGravity(Gravity.CENTER);
        slp=getCellParams(1);
        tr.addView(tv, slp);

        tv=createTextView("Attesa", thisTextSize, Color.WHITE, true);
        tv.setGravity(Gravity.CENTER);
        slp=getCellParams(1);
        tr.addView(tv, slp);

        tv=createTextView("Visita", thisTextSize, Color.WHITE, true);
        tv.setGravity(Gravity.CENTER);
        tr.addView(tv, getCellParams(1));

        table.addView(tr, getRowParams());


        LinearLayout dataRow= new LinearLayout(getActivity());

        tv=createTextView("Tempo stimato di attesa", thisTextSize, Color.BLACK, false);
        tv.setBackgroundColor(Color.WHITE);
        tv.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
        slp= getCellParams(1);
        slp.setMargins(1,1,1,1);
        dataRow.addView(tv, slp);

        ImageView ab= new ImageView(getActivity());
        ab.setImageDrawable(getResources().getDrawable(R.drawable.wip));
        ab.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ab.setBackgroundColor(Color.WHITE);
        ab.setAdjustViewBounds(true);                                                                                              // Questa cosa serve per rendere sclabile l'immagine solo in altezza e non in basso

        // The image cell has a fixed 26 dp height; with adjustViewBounds the image scales to fit
        // that height.
        slp=getCellParams(1,utilities.convertDpToPixel(26, getActivity()));
        slp.setMargins(1,1,1,1);
        dataRow.addView(ab, slp);


        // The second image cell has no drawable, only the disabled background colour, so the
        // Visita column looks disabled in this row.
        ab= new ImageView(getActivity());
        ab.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ab.setBackgroundColor(disColor);
        ab.setAdjustViewBounds(true);

        slp=getCellParams(1,utilities.convertDpToPixel(26, getActivity()));
        slp.setMargins(1, 1, 1, 1);
        dataRow.addView(ab, slp);



        table.addView(dataRow, getRowParams());

        dataRow=null;

        LinearLayout dr;

        slp= getCellParams(1);

        if (queue!=null) {
            // The emergency row has a blank waiting cell and shows only the count in the visit
            // column.
            dr=addInfoCoda(thisTextSize, "emergenza", " ", Integer.toString(queue.visita_rossi), R.color.ps_queue_red_text, R.color.ps_queue_red_back);
            table.addView(dr, getRowParams());
            dr=addInfoCoda(thisTextSize, "urgenza", Integer.toString(queue.attesa_gialli), Integer.toString(queue.visita_gialli), R.color.ps_queue_yellow_text, R.color.ps_queue_yellow_back);
            table.addView(dr, getRowParams());
            dr=addInfoCoda(thisTextSize, "urgenza minore", Integer.toString(queue.attesa_verdi), Integer.toString(queue.visita_verdi), R.color.ps_queue_green_text, R.color.ps_queue_green_back);
            table.addView(dr, getRowParams());
            dr=addInfoCoda(thisTextSize, "nessuna urgenza", Integer.toString(queue.attesa_bianchi), Integer.toString(queue.visita_bianchi), R.color.ps_queue_white_text, R.color.ps_queue_white_back);
            table.addView(dr, getRowParams());
            // The observation row uses the eight-argument overload: disabled colours for the blank
            // waiting cell and observation colours for the count.
            dr=addInfoCoda(thisTextSize, "In osservazione", " ",
                    Integer.toString(queue.obs_breve), R.color.ps_queue_disabled_text, R.color.ps_queue_disabled_back,
                    R.color.ps_queue_observ_text, R.color.ps_queue_observ_back);
            table.addView(dr, getRowParams());
        } else {
            dr=addInfoCoda(thisTextSize, "emergenza", " ", "n.d.", R.color.ps_queue_disabled_text, R.color.ps_queue_disabled_back);
            table.addView(dr, getRowParams());
            dr=addInfoCoda(thisTextSize, "urgenza", "n.d.", "n.d.", R.color.ps_queue_disabled_text, R.color.ps_queue_disabled_back);
            table.addView(dr, getRowParams());
            dr=addInfoCoda(thisTextSize, "urgenza minore", "n.d.", "n.d.", R.color.ps_queue_disabled_text, R.color.ps_queue_disabled_back);
            table.addView(dr, getRowParams());
            dr=addInfoCoda(thisTextSize, "nessuna urgenza", "n.d.", "n.d.", R.color.ps_queue_disabled_text, R.color.ps_queue_disabled_back);
            table.addView(dr, getRowParams());
            dr=addInfoCoda(thisTextSize, "In osservazione", " ", "n.d.", R.color.ps_queue_disabled_text, R.color.ps_queue_disabled_back);
            table.addView(dr, getRowParams());
        }

        return table;
    }

    /**
     * Builds one queue row: a white label cell, then the waiting and visit cells in their own text
     * and background colours, looked up from resource ids. With inVisita null, the waiting cell
     * alone spans both count columns.
     */
    protected LinearLayout addInfoCoda(float textSize, String nomeCoda, String inAttesa, String inVisita,
                                       int textColorIDA, int backColorIDA,  int textColorIDV, int backColorIDV)
    {
        Calendario.CellLayoutParams slp;
        int textColorA = getResources().getColor(textColorIDA);
        int backColorA = getResources().getColor(backColorIDA);
        int textColorV=  getResources().getColor(textColorIDV);
        int backColorV = getResources().getColor(backColorIDV);

        LinearLayout tr= new LinearLayout(getActivity());

        TextView tv = createTextView(nomeCoda, textSize, Color.BLACK, false);
        tv.setBackgroundColor(Color.WHITE);
        tv.setGravity(Gravity.LEFT);
        slp = getCellParams(1);
        slp.setMargins(1, 1, 1, 1);
        tr.addView(tv, slp);

        tv = createTextView(inAttesa, textSize, textColorA, true);
        tv.setBackgroundColor(backColorA);
        tv.setGravity(Gravity.CENTER);

        if (inVisita == null) {
            slp = getCellParams(2);
            slp.setMargins(1, 1, 1, 1);

            tr.addView(tv, slp);
        }
        else {
            slp = getCellParams(1);
            slp.setMargins(1, 1, 1, 1);

            tr.addView(tv, slp);

            tv = createTextView(inVisita, textSize, textColorV, true);
            tv.setBackgroundColor(backColorV);
            tv.setGravity(Gravity.CENTER);

            slp = getCellParams(1);
            slp.setMargins(1, 1, 1, 1);

            tr.addView(tv, slp);
        }

        return tr;
    }


    /**
     * Uses the same colours for the waiting and visit cells.
     */
    protected LinearLayout addInfoCoda(float textSize, String nomeCoda, String inAttesa, String inVisita, int textColorID, int backColorID) {
        return addInfoCoda(textSize, nomeCoda, inAttesa, inVisita, textColorID, backColorID, textColorID, backColorID);
    }

    // Aggiunge un elemento informativo generico in una tabella
    protected TextView appendGeneralInfoItem(LinearLayout table, String desc, String value, int textColor) {
        LinearLayout tr= new LinearLayout(getActivity());
        tr.setOrientation(LinearLayout.HORIZONTAL);


        TextView tv=createTextView(desc + "  ", myTextSize, textColor, false);
        tv.setGravity(Gravity.LEFT);
        Calendario.CellLayoutParams slp= getCellParams(1);
        // The label cell is flagged as neither stretchable nor shrinkable; the value cell keeps
        // the defaults of CellLayoutParams.
        slp.canStretch=false;
        slp.canShrink=false;

        tr.addView(tv, slp);

        tv = createTextView(value, myTextSize, textColor, true);
        tv.setGravity(Gravity.LEFT);
        tr.addView(tv, getCellParams(1));

        table.addView(tr, getRowParams());
        return tv;
    }

    // Aggiunge gli oggetti informativi comuni a tutti i punti scheda (farmacia, stp, medico, ps etc)
    protected void appendGeneralInfo(final GenericMapItem item, ViewGroup container) {
        int bColor= getResources().getColor(R.color.white_opaque);
        int tColor= getResources().getColor(R.color.detail_text);

        TextView headerGeneraliInformazioni = CreateGroupHeader("Informazioni Generali");
        container.addView(headerGeneraliInformazioni);
        LinearLayout box= createBox();

        LinearLayout table=createTable(bColor);



        appendGeneralInfoItem(table, "Distretto:", item.distretto, tColor);
        appendGeneralInfoItem(table, "Nome:", item.nome, tColor);
        appendGeneralInfoItem(table, "Servizio:", item.servizio, tColor);
        appendGeneralInfoItem(table, "Indirizzo:", item.indirizzo + " - " + item.cap + " " + item.comune, tColor);

        // Aggiungo tutti i numeri di telefono
        appendGeneralInfoItem(table, "Telefono:", item.allphones, tColor);

        // Compared with an empty string, so these fields must be non-null; an empty value skips
        // the row.
        if (!item.collocazione.equalsIgnoreCase(""))
            appendGeneralInfoItem(table, "Collocazione:", item.collocazione, tColor);

        if (!item.web.equalsIgnoreCase("")) {
            TextView tv= appendGeneralInfoItem(table, "Sito web:", item.web, tColor);

            tv.setTextColor(getResources().getColor(R.color.link_color));

            String urlStr=item.web;
            if (urlStr.indexOf("://")<0)
                urlStr="http://" + urlStr;
            final Uri uri = Uri.parse(urlStr);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A failed start, for example when no app handles the link, is ignored and the
                    // tap does nothing.
                    try{
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(browserIntent);
                    }catch(Exception ex){}
                }
            });
        }

        if (!item.email.equalsIgnoreCase("")) {
            TextView tv= appendGeneralInfoItem(table, "Email:", item.email, tColor);

            tv.setTextColor(getResources().getColor(R.color.link_color));

            String urlStr=item.email;



            // The scheme check is case-insensitive, so a value already starting with "MAILTO:" is
            // not prefixed again.
            if (!urlStr.toLowerCase().startsWith("mailto:")) urlStr = "mailto:" + urlStr;
            final Uri uri = Uri.parse(urlStr);

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(browserIntent);
                    }catch(Exception ex){}
                }
            });
        }

        box.addView(table);
        container.addView(box);
    }

    // Mostra la scheda delle informazioni relative a un pronto soccorso
    protected void ShowProntoSoccorso() {
        // Builds the emergency-room sheet: the queue grid from ps._coda first, then the general
        // info.
        ProntoSoccorso ps=(ProntoSoccorso) toShow;

        txtTitleText.setText("SCHEDA PRONTO SOCCORSO");

        LinearLayout lContent=(LinearLayout)mainView.findViewById(R.id.lContent);

        // The title text and the lContent section are hidden on every sheet; content goes only
        // into bContent.
        txtTitleText.setVisibility(View.GONE);
        lContent.setVisibility(View.GONE);

        LinearLayout bodyLayout= (LinearLayout)mainView.findViewById(R.id.bContent);

        TextView header= CreateGroupHeader("Informazioni code");
        bodyLayout.addView(header);


        LinearLayout box=createBox();
        box.addView(creaAttesa(ps._coda));
        bodyLayout.addView(box);

        appendGeneralInfo(ps, bodyLayout);

    }

    /**
     * Builds the generic sheet: the weekly timetable from item.orario, then the general info.
     */
    protected void ShowGenericMapItem() {
        GenericMapItem item =(GenericMapItem) toShow;

        txtTitleText.setText("SCHEDA");

        LinearLayout lContent=(LinearLayout)mainView.findViewById(R.id.lContent);

        txtTitleText.setVisibility(View.GONE);
        lContent.setVisibility(View.GONE);

        LinearLayout bodyLayout= (LinearLayout)mainView.findViewById(R.id.bContent);

        TextView headerOrari= CreateGroupHeader("Orari");
        bodyLayout.addView(headerOrari);

        LinearLayout box=createBox();
        box.addView(creaOrari(item.orario));
        bodyLayout.addView(box);

        appendGeneralInfo(item, bodyLayout);
    }

    // Mostra la scheda delle informazioni relative a una farmacia
    protected void ShowFarmacia() {
        farmacia pharmacy =(farmacia) toShow;

        txtTitleText.setText("SCHEDA FARMACIA");

        LinearLayout lContent=(LinearLayout)mainView.findViewById(R.id.lContent);

        txtTitleText.setVisibility(View.GONE);
        lContent.setVisibility(View.GONE);

        LinearLayout bodyLayout= (LinearLayout)mainView.findViewById(R.id.bContent);
        int bColor= getResources().getColor(R.color.white_opaque);
        int tColor= getResources().getColor(R.color.detail_text);


        TextView headerOrari= CreateGroupHeader("Orari");
        bodyLayout.addView(headerOrari);

        LinearLayout box=createBox();
        box.addView(creaOrari(pharmacy.orario));
        AppendText(box, "chiusure :", pharmacy.chiusure);
        bodyLayout.addView(box);


        // Periods of type "turno", shown under the duty heading.
        List<Orario.Periodo> ferie = pharmacy.orario.getPeriodiPerTipo("turno");
        TextView tv= CreateGroupHeader("Turni di guardia");
        bodyLayout.addView(tv);
        box=createBox();
        int nLinee=0;
        if (ferie.size()>0) {
            // Today at midnight: a period is listed while its end date is today or later, so one
            // ending today still shows.
            LocalDateTime ct = utilities.getDateWithoutTime(utilities.getCurrentDateTime());
            for (int i = 0; i < ferie.size(); i++) {
                if (ferie.get(i).al.compareTo(ct) >= 0) {
                    AppendTurno(box, "Dal", ferie.get(i).dal.toString("dd/MM/yyyy"), "al", ferie.get(i).al.toString("dd/MM/yyyy"));
                    nLinee++;
                    // nLinee reaches 3 after the third listed period, so at most three upcoming
                    // periods are shown, in list order.
                    if (nLinee > 2)
                        break;
                }
            }
        }

        // When no period qualifies, a note with an empty value takes the place of the empty list.
        if (nLinee==0)
            AppendText(box, "Nessun turno di guardia attualmente previsto", "");
        bodyLayout.addView(box);





        // The same filter and three-row limit, applied to periods of type "ferie".
        ferie = pharmacy.orario.getPeriodiPerTipo("ferie");
        tv= CreateGroupHeader("Chiusura per ferie");
        bodyLayout.addView(tv);
        box=createBox();
         nLinee=0;
        if (ferie.size()>0) {
            LocalDateTime ct = utilities.getDateWithoutTime(utilities.getCurrentDateTime());
            for (int i = 0; i < ferie.size(); i++) {
                if (ferie.get(i).al.compareTo(ct) >= 0) {
                    AppendTurno(box, "Dal", ferie.get(i).dal.toString("dd/MM/yyyy"), "al", ferie.get(i).al.toString("dd/MM/yyyy"));
                    nLinee++;
                    if (nLinee > 2)
                        break;
                }
            }
        }

        if (nLinee==0)
            AppendText(box, "Nessun periodo di ferie attualmente previsto", "");
        bodyLayout.addView(box);



        bodyLayout.addView(CreateGroupHeader("Informazioni Generali"));
        box=createBox();


        LinearLayout table=createTable(bColor);

        appendGeneralInfoItem(table, "Distretto: ", pharmacy.distretto, tColor);
        appendGeneralInfoItem(table, "Farmacia:", pharmacy.nome, tColor);
        appendGeneralInfoItem(table, "Titolare:", pharmacy.titolare, tColor);
        appendGeneralInfoItem(table,"Indirizzo:", pharmacy.indirizzo + " - " + pharmacy.cap + " " + pharmacy.comune, tColor);
        appendGeneralInfoItem(table, "Telefono:", pharmacy.tel, tColor);
        appendGeneralInfoItem(table, "Fax:", pharmacy.fax, tColor);

        box.addView(table);
        bodyLayout.addView(box);
    }

    // Mostra la scheda delle informazioni relative a un medico
    protected void ShowMedico() {
        medico doctor =(medico) this.toShow;

        txtTitleText.setText("SCHEDA MEDICO");

        LinearLayout lContent=(LinearLayout)mainView.findViewById(R.id.lContent);

        txtTitleText.setVisibility(View.GONE);
        lContent.setVisibility(View.GONE);

        LinearLayout bodyLayout= (LinearLayout)mainView.findViewById(R.id.bContent);
        int bColor= getResources().getColor(R.color.white_opaque);
        int tColor= getResources().getColor(R.color.detail_text);

        TextView headerOrari= CreateGroupHeader("Orari");
        bodyLayout.addView(headerOrari);

        LinearLayout box=createBox();

        // Disegno la tabella dell'orario
        box.addView(creaOrari(doctor.orario));

        bodyLayout.addView(box);

        TextView tv = CreateGroupHeader("Medici in associazione");
        bodyLayout.addView(tv);
        box=createBox();
        // Fixed placeholders: "-" for associated doctors, and office labels with empty values.
        AppendText(box, "-","" );
        bodyLayout.addView(box);

        tv= CreateGroupHeader("Studio medico:");
        bodyLayout.addView(tv);
        box=createBox();
        AppendText(box, "Indirizzo", "");
        AppendText(box, "Telefono", "" );
        bodyLayout.addView(box);


        tv= CreateGroupHeader("Informazioni Generali");
        bodyLayout.addView(tv);


        box=createBox();
        LinearLayout table=createTable(bColor);

        appendGeneralInfoItem(table,"Nome: " ,doctor.displayName(), tColor);
        // A tipo of MEDICO_PEDIATRA means paediatrician, and any other value shows as a general
        // practitioner.
        appendGeneralInfoItem(table, "Categoria:", (doctor.tipo==medico.MEDICO_PEDIATRA?"Pediatra":"Medico di Medicina Generale"), tColor);
        appendGeneralInfoItem(table,"Telefono:", doctor.tel, tColor);

        box.addView(table);
        bodyLayout.addView(box);
    }

    @Override
    public void onClick(View v) {
        // Both navigate controls share one branch; other ids are ignored.
        switch (v.getId()) {
            case R.id.btnNavigate:
            case R.id.txtNavigate:
                try {
                    // A navigation URI of the form "google.navigation:q=lat,lng", built from
                    // toShow's coordinates with Double.toString, which always uses a dot for
                    // decimals.
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" +
                            Double.toString( this.toShow._latitudine)
                            + "," +
                            Double.toString( this.toShow._longitudine));

                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Limited to the Google Maps app package; when it is missing, startActivity
                    // throws, and the empty catch leaves the tap without effect.
                    mapIntent.setPackage("com.google.android.apps.maps");

                    getActivity().startActivity(mapIntent);

                } catch (Exception ex) {

                }
                break;

            default:
                break;
        }
    }

    /**
     * Pairs a day-row cell's view with its layout params, so the merge loop in creaOrari can
     * remove a cell and widen its neighbour's span together.
     */
    protected static class _cellInfo{
        TextView tv;
        Calendario.CellLayoutParams slp;
    }
}
