/*
 * Records a freehand stroke as a list of points, where type 0 starts a new subpath and any other
 * type draws a line to the point, and keeps an android Path built from them. computeOffset moves
 * only the stored points, so the Path matches them again only after reDraw rebuilds it; draw
 * paints the Path as it stands.
 */
package com.alnelia.publi;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;

public class FreehandPath {
    /**
     * Also the padding getBounds adds on each side.
     */
    private float strokeWidth = 5;
    private Paint paint;
    private ArrayList<PathCoords> points;

    private Path path;

    public FreehandPath() {
        points = new ArrayList<PathCoords>();
        paint = new Paint();
        path = new Path();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth);
    }

    public void addPoint(int x, int y, int type) {
        if (type == 0){
            path.moveTo(x, y);
        } else {
            path.lineTo(x, y);
        }
        points.add(new PathCoords(x, y, type));
    }

    public void draw(Canvas canvas){
        canvas.drawPath(path, paint);
    }

    public void reDraw(Canvas canvas){
        path.reset();
        for (int i = 0; i < points.size(); i++) {
            PathCoords coord = points.get(i);
            if (coord.getType() == 0){
                path.moveTo(coord.getX(), coord.getY());
            } else {
                path.lineTo(coord.getX(), coord.getY());
            }
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Empties the Path but keeps the points, so a later reDraw brings the stroke back.
     */
    public void clear() {
        path.reset();
    }

    public void setPathColor(int color){
        paint.setColor(color);
    }

    /**
     * Exact Path bounds padded by the stroke width: points from (10,20) to (110,70) give left 5,
     * top 15, right 115, bottom 75.
     */
    public RectF getBounds(){
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        bounds.top -= strokeWidth;
        bounds.bottom += strokeWidth;
        bounds.left -= strokeWidth;
        bounds.right += strokeWidth;
        return bounds;
    }

    public void computeOffset(int x, int y){
        for (int i = 0; i < points.size(); i++){
            PathCoords item = points.get(i);
            item.setX(item.getX() - x);
            item.setY(item.getY() - y);
        }
    }

    public Paint getPaint() {
        return paint;
    }

    public Path getPath() {
        return path;
    }

    /**
     * Returns the live list itself; changes to it alter what reDraw paints.
     */
    public ArrayList<PathCoords> getPoints(){
        return points;
    }

    class PathCoords {

        private int x, y, type;

        public PathCoords(int x, int y, int type) {
            this.x = x;
            this.y = y;
            this.type = type;
        }

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
