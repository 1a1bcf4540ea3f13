/*
 * Page shape that shows a freehand stroke. setPath puts a full-size PaintLayer under the shape's
 * other children, sizes and places the shape at the stroke's padded bounds in an AbsoluteLayout,
 * then shifts the points into the shape's own coordinates. loadSettings rebuilds a stroke from
 * "point" elements and a "pathColor" attribute, and saveSettings writes those same attributes.
 * PaintLayer repaints the stroke from its points on every draw.
 */
package com.alnelia.publi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

public class FreehandShape extends PageShape {
    private PaintLayer paintLayer;

    public FreehandShape(Context context) {
        super(context);
    }

    public FreehandShape(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FreehandShape(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void construct(Context context) {
        // Set before super.construct so the value is already in place while the base shape is
        // built.
        showResizeArrows = false;
        super.construct(context);
    }

    public void setPath(FreehandPath path){
        // add new paintLayer at index 0 to be always under everything
        paintLayer = new PaintLayer(getContext(), path);
        addView(paintLayer, 0);
        // Bounds are read while the points are still in parent coordinates, so computeOffset must
        // come after. Example: bounds left 5, top 15, right 115, bottom 75 give a 110 by 60 shape
        // at (5,15), and the point (10,20) becomes (5,5).
        RectF bounds = path.getBounds();
        width = (int)(bounds.right - bounds.left);
        height = (int)(bounds.bottom - bounds.top);
        top = (int)bounds.top;
        left = (int)bounds.left;
        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(width, height, left, top);
        setLayoutParams(lp);
        path.computeOffset(left, top);
        invalidate();
    }

    @Override
    void loadSettings(Element e) {
        FreehandPath path = new FreehandPath();
        // The ARGB int is written in decimal by saveSettings and is often negative, which
        // Integer.parseInt accepts; a missing or malformed attribute throws NumberFormatException.
        path.setPathColor(Integer.parseInt(e.getAttribute("pathColor")));
        NodeList pointsList = e.getElementsByTagName("point");
        for (int i = 0; i < pointsList.getLength(); i++) {
            Element pointElement = (Element)pointsList.item(i);
            path.addPoint(
                    Integer.parseInt(pointElement.getAttribute("x")),
                    Integer.parseInt(pointElement.getAttribute("y")),
                    Integer.parseInt(pointElement.getAttribute("type")));
        }
        // Path and layout are set before the base settings are loaded.
        setPath(path);
        super.loadSettings(e);
    }

    @Override
    void saveSettings(Element e) {
        super.saveSettings(e);
        e.setAttribute("type", "freehand");
        // paintLayer is assigned only in setPath, so setPath or loadSettings must have run before
        // saving.
        e.setAttribute("pathColor", String.valueOf(paintLayer.getPath().getPaint().getColor()));
        ArrayList<FreehandPath.PathCoords> points = paintLayer.getPath().getPoints();
        for (FreehandPath.PathCoords coords : points) {
            Element point = (Element) e.appendChild(e.getOwnerDocument().createElement("point"));
            point.setAttribute("x", String.valueOf(coords.getX()));
            point.setAttribute("y", String.valueOf(coords.getY()));
            point.setAttribute("type", String.valueOf(coords.getType()));
        }
    }

    @Override
    protected void centerInParent(BookPage parent) {
        // freehand shapes keep the position they were drawn at
    }

    class PaintLayer extends View {

        private FreehandPath path;

        public PaintLayer(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        public PaintLayer(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public PaintLayer(Context context, FreehandPath path) {
            super(context);
            this.path = path;
            init();
        }

        private void init(){
            // Fills the shape so the stroke can draw across its whole area.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            setLayoutParams(lp);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Rebuilds the Path from the offset points on every draw.
            path.reDraw(canvas);
        }

        public FreehandPath getPath() {
            return path;
        }
    }
}
