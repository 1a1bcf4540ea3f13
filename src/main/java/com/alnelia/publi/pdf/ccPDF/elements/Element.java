/*
 * Base view for page elements driven by a JSON settings object. setSettings stores the object and
 * calls init, which subclasses override and chain to first, so id, suid, value and evaluated are
 * loaded before their own setup. User changes go back through save, which writes value and
 * evaluated into the same object and asks the enclosing page to persist it.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.alnelia.publi.pdf.PDFReaderView;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import org.json.JSONException;
import org.json.JSONObject;

public class Element extends FrameLayout {

    public Element(Context context) {
        super(context);
    }

    public Element(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Element(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Held by reference, so save writes into the caller's object.
     */
    protected JSONObject settings;
    public int id=-1;
    public String suid;
    protected String value;
    public boolean evaluated;

    public void setSettings(JSONObject settings) {
        this.settings = settings;
        init();
    }

    public void init(){
        if(settings!=null) {
            id=settings.optInt("id",-1);
            suid = settings.optString("suid");
            value = settings.optString("value");
            evaluated=settings.optBoolean("evaluated");
        }
    }

    /**
     * A result of -1 means not gradable. ElementWrapper draws a result border only for 0 or 1.
     */
    public int evaluate(){
        evaluated=true;
        return -1;
    }

    public void reset(){
        evaluated=false;
        value=null;
    }

    protected void save(){
        if(settings!=null){
            try {
                // A null value, as after reset, is stored as "".
                settings.put("value",value!=null?value:"");
                settings.put("evaluated",evaluated);
                // Only an element whose grandparent is a ccPage, as when it sits in an
                // ElementWrapper on the page, triggers the page save. getPage, by contrast,
                // searches all ancestors.
                if(getParent()!=null && getParent().getParent()!=null && getParent().getParent() instanceof ccPage) {
                    ((ccPage) getParent().getParent()).save();
                }
            } catch (JSONException e) {
            }
        }
    }

    public ccPage getPage(){
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof ccPage) {
                return ((ccPage) parent);
            } else {
                parent = parent.getParent();
            }
        }
        return null;
    }

    public PDFReaderView getReaderView(){
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof PDFReaderView) {
                return ((PDFReaderView) parent);
            } else {
                parent = parent.getParent();
            }
        }
        return null;
    }
}
