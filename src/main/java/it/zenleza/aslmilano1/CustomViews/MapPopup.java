/*
 * Inflates the map_popup layout into a frame and, on each measure, makes every row of the popup
 * share one width. onMeasure first runs a normal measure pass to learn the outer container's
 * width. It then finds the widest row need, counting the item rows (name text plus visible phone
 * and info icons) and the address row (address text plus visible navigate icon). That need is
 * capped to the outer width minus the item container's side margins. Each text view then gets a
 * fixed width that fills its row to the common width, and the frame is measured again so the new
 * widths count.
 */
package it.zenleza.aslmilano1.CustomViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.zenleza.aslmilano1.R;

public class MapPopup extends FrameLayout {
    /**
     * Root of the inflated map_popup tree; set by createLayout and used by onMeasure for every
     * child lookup.
     */
    protected View rootItem;
    
    public MapPopup(Context context) {
        super(context);
        // Must run in the constructor, because onMeasure dereferences rootItem on the first
        // measure.
        createLayout(context);
    }
    
    protected void createLayout(Context context) {
        // With a null parent the root's own layout_ attributes from XML are not applied, so the
        // WRAP_CONTENT params given to addView decide how it sits in the frame.
        rootItem = LayoutInflater.from(context).inflate( R.layout.map_popup, null);
        this.addView(rootItem, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
    
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass fills in the outer container's measured width; without it ocWidth would
        // be zero on the first measure or left over from an earlier one.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LinearLayout oc = (LinearLayout) rootItem.findViewById(R.id.outerContainer);
        LinearLayout bc = (LinearLayout) rootItem.findViewById(R.id.itemContainer);
        int ocWidth = oc.getMeasuredWidth();

        //Calcola la larghezza massima richiesta dagli elementi
        int maxItemWidth = 0;
        int i;
        // Each child of itemContainer is cast to a LinearLayout row that holds txtName, btnPhone
        // and btnInfo.
        for (i=0;i < bc.getChildCount();i++) {
            LinearLayout rl = (LinearLayout) bc.getChildAt(i);
            if (rl == null) continue;
            TextView tv = (TextView) rl.findViewById(R.id.txtName);
            int currWidth = 0;
            if (tv != null) {
                // A spec of 0 is UNSPECIFIED with size 0, so the text reports its natural one-line
                // width, whatever width an earlier pass forced on it.
                tv.measure(0,0);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
                currWidth += tv.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
            ImageView iv = (ImageView) rl.findViewById(R.id.btnPhone);
            if (iv.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
                // Icons add their layout-param width rather than a measured width, so they need a
                // fixed pixel width in the layout.
                currWidth += lp.width + lp.leftMargin + lp.rightMargin;            
            }
            iv = (ImageView) rl.findViewById(R.id.btnInfo);
            if (iv.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
                currWidth += lp.width + lp.leftMargin + lp.rightMargin;            
            }    
            // Example: name 120 with margins 4+4, phone icon 40 with no margins, info hidden,
            // gives a need of 168.
            maxItemWidth = Math.max(maxItemWidth, currWidth);
        }
        
        //Address & butonna
        int currWidth = 0;
        TextView tv = (TextView) rootItem.findViewById(R.id.txtAddress);
        if (tv != null) {
            tv.measure(0,0);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
            currWidth += tv.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        }
        ImageView iv = (ImageView) rootItem.findViewById(R.id.btnNavigate);
        if (iv.getVisibility() == View.VISIBLE) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
            currWidth += lp.width + lp.leftMargin + lp.rightMargin;            
        }    
        // The address row enters the same maximum, so it ends up exactly as wide as the item rows.
        maxItemWidth = Math.max(maxItemWidth, currWidth);
        
        //Se lo spazio richiesto non e' disponibile, riduce
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bc.getLayoutParams();
        int lateralmargin = lp.leftMargin + lp.rightMargin;
        // Example: ocWidth 300 and margins 10+10 turn a need of 350, or of 290, into 280; a need
        // of 270 stays 270.
        if (ocWidth - lateralmargin < maxItemWidth) {
            maxItemWidth = ocWidth-lateralmargin;
        }

        //Imposta le larghezze
        for (i=0;i < bc.getChildCount();i++) {
            LinearLayout rl = (LinearLayout) bc.getChildAt(i);
            if (rl == null) continue;
            TextView tv1 = (TextView) rl.findViewById(R.id.txtName);
            
            // Each row starts from the common width, subtracts its visible icons and the text's
            // own margins, and gives what is left to the text; example: 280 - 40 (phone) - 8
            // (margins) = 232.
            currWidth = maxItemWidth;
            ImageView iv1 = (ImageView) rl.findViewById(R.id.btnPhone);
            if (iv1.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) iv1.getLayoutParams();
                currWidth -= lp1.width + lp1.leftMargin + lp1.rightMargin;            
            }
            iv1 = (ImageView) rl.findViewById(R.id.btnInfo);
            if (iv1.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) iv1.getLayoutParams();
                currWidth -= lp1.width + lp1.leftMargin + lp1.rightMargin;            
            }    
            if (tv1 != null) {
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) tv1.getLayoutParams();
                currWidth -= lp1.leftMargin + lp1.rightMargin;
                // setLayoutParams also requests a new layout, which is picked up by the second
                // measure below.
                lp1.width = currWidth;
                tv1.setLayoutParams(lp1);
            }
        }
        
        //Address & butonna
        tv = (TextView) rootItem.findViewById(R.id.txtAddress);
        currWidth = maxItemWidth;
        iv = (ImageView) rootItem.findViewById(R.id.btnNavigate);
        if (iv.getVisibility() == View.VISIBLE) {
            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) iv.getLayoutParams();
            currWidth -= lp1.width + lp1.leftMargin + lp1.rightMargin;            
        }    
        if (tv != null) {
            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) tv.getLayoutParams();
            currWidth -= lp1.leftMargin + lp1.rightMargin;
            lp1.width = currWidth;
            tv.setLayoutParams(lp1);
        }

        // Measures again because the text widths just changed; this pass sets the size the frame
        // reports.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }    
}
