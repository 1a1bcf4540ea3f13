/*
 * Builds one page element from its JSON settings. init turns the percent frame into page
 * fractions, applies an optional border and background image, then creates the child view for
 * "type" and keeps it in element. Bitmaps are decoded on a background thread and handed back
 * through OnBitmapResponse. Files are found by id in the book's CC settings. evaluate and reset
 * act on the child only when it is an Element, and draw the result border or restore the original
 * border around it.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnelia.publi.Book;
import com.alnelia.publi.Publi;
import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementWrapper extends LinearLayout {

    /**
     * Codes read from the settings "type". getType(String) maps "image", "audio" and "video" onto
     * three of them for attachments.
     */
    public static final int TYPE_VIDEO =1;
    public static final int TYPE_AUDIO =2;
    public static final int TYPE_TEXT =3;
    public static final int TYPE_EDITTEXT =4;
    public static final int TYPE_DROPDOWN =5;
    public static final int TYPE_RADIOS =6;
    public static final int TYPE_CHECKBOXES =7;
    public static final int TYPE_EVAL_BUTTON =8;
    public static final int TYPE_IMAGE =9;
    public static final int TYPE_ATTACHMENT =10;
    public int type;
    /**
     * The view built for this type. It stays null for the edit-text case, for unknown types, and
     * when a video or image file or a text is missing, so evaluate and reset then do nothing to
     * it.
     */
    public View element;

    /**
     * Fractions of the page, from percent values: origin x 25 becomes 0.25. Without a frame they
     * stay 0.0. A frame that lacks a key gives NaN from optDouble.
     */
    public double x;
    public double y;
    public double width;
    public double height;

    /**
     * Stroke width in pixels, also used as padding. reset restores it.
     */
    int border=0;
    private int drawCounter=0;

    public ElementWrapper(Context context, Book book, JSONObject settings) {
        super(context);
        init(book,settings);
    }

    private void init(Book book, JSONObject settings) {
        type=settings.optInt("type");
        JSONObject frame = settings.optJSONObject("frame");
        if(frame!=null){
            JSONObject origin = frame.optJSONObject("origin");
            JSONObject size = frame.optJSONObject("size");
            if(origin!=null){
                x=origin.optDouble("x")/100d;
                y=origin.optDouble("y")/100d;
            }
            if(size!=null){
                width=size.optDouble("width")/100d;
                height=size.optDouble("height")/100d;
            }
        }
        // A positive border draws a black outline and pads the content inside it by the same
        // amount.
        border=settings.optInt("border",0);
        if(border>0) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.TRANSPARENT);
            shape.setStroke(border,Color.BLACK);
            setBackgroundDrawable(shape);
            setPadding(border, border, border, border);
        }
        // hasBackground only records that the background file exists. Below, it decides whether
        // the evaluate button gets a default label.
        int backgroundFileId = settings.optInt("backgroundFileId", 0);
        File backgroundFile = null;
        boolean hasBackground=false;
        if (backgroundFileId > 0) {
            backgroundFile = getFile("image",backgroundFileId,book);
            if(backgroundFile!=null && backgroundFile.exists()) {
                // width and height are fractions of the page, not pixels: the bitmap is decoded at
                // full size.
                getBitmap(backgroundFile, 0, 0,new OnBitmapResponse() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                    }
                });
                hasBackground=true;
            }
        }

        // Without a "font" block, size stays 0 and textAlign stays "", so a text element is then
        // not shown.
        JSONObject fontSettings = settings.optJSONObject("font");
        Typeface typeface = Publi.getTypeface(fontSettings, getContext());
        int size=0;
        String textAlign="";
        if(fontSettings!=null) {
            size = fontSettings.optInt("size");
            textAlign = fontSettings.optString("align");
        }

        switch (type) {
            case TYPE_VIDEO:
                // The video view is added only when the file id resolves to an existing file.
                int videofileid=settings.optInt("dataFileId", 0);
                if(videofileid>0) {
                    File videoFile = getFile("video", videofileid, book);
                    if (videoFile!=null && videoFile.exists()) {
                        Video videoView = new Video(getContext());
                        videoView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        videoView.setMediaFile(videoFile);
                        element=videoView;
                        addView(videoView);
                    }
                }
                break;
            case TYPE_AUDIO:
                int audiofileid=settings.optInt("dataFileId", 0);
                // Unlike video and image, the audio view is added even if getFile returns null.
                element=new Audio(getContext(), getFile("audio", audiofileid, book));
                addView(element);
                break;
            case TYPE_TEXT:
                String text = settings.optString("text");
                // A text needs both a positive font size and non-empty text.
                if (size > 0 && text != null && text.length() > 0) {
                    TextView textView = new TextView(getContext());
                    textView.setText(text);
                    textView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    textView.setGravity(Gravity.CENTER);
                    // The font size is used as raw pixels here, whereas Dropdown divides it by
                    // density.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    textView.setTextColor(Color.BLACK);
                    textView.setPadding(4,0,4,0);
                    if (textAlign != null) {
                        // A known "align" value overrides the centred gravity set above. Any other
                        // value leaves it centred.
                        if (textAlign.equals("left")) textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        if (textAlign.equals("right")) textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        if (textAlign.equals("center")) textView.setGravity(Gravity.CENTER);
                    }
                    if (typeface != null) textView.setTypeface(typeface);
                    element=textView;
                    addView(textView);
                }
                break;
            case TYPE_DROPDOWN:
                // Inflating with this wrapper as root appends the layout's root as the last child,
                // so getChildAt(getChildCount()-1) picks it up. setSettings then runs the subclass
                // init on it.
                inflate(getContext(),R.layout.cc_dropdown, this);
                element=getChildAt(getChildCount()-1);
                ((Element)element).setSettings(settings);
                break;
            case TYPE_RADIOS:
                inflate(getContext(),R.layout.cc_radios, this);
                element=getChildAt(getChildCount()-1);
                ((Radios)element).setSettings(settings);
                break;
            case TYPE_CHECKBOXES:
                inflate(getContext(),R.layout.cc_checkboxes, this);
                element=getChildAt(getChildCount()-1);
                ((Checkboxes)element).setSettings(settings);
                break;
            case TYPE_EVAL_BUTTON:
                Button button=new Button(getContext());
                button.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
                String btnText = settings.optString("text");
                // The label is the settings "text" if given. Otherwise a default label is used,
                // but only when there is no background image; with one, the label stays empty.
                if (btnText != null && btnText.length() > 0) {
                    button.setText(btnText);
                } else if(!hasBackground) {
                    button.setText("Vyhodnotit");
                }
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setTextColor(Color.BLACK);
                // With a font block but no "size", this is 0. The default size applies only when
                // the block is absent.
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSettings != null ? size : ccPage.DEFAULT_FONT_SIZE);
                if(typeface!=null) button.setTypeface(typeface);
                button.setPadding(0,0,0,0);
                button.setGravity(Gravity.CENTER);
                // The keys of "items" are the ids of the elements this button grades. Non-numeric
                // keys and negative ids are dropped.
                final ArrayList<Integer> itemsToValidate=new ArrayList<>();
                JSONObject itemsToEval = settings.optJSONObject("items");
                if(itemsToEval!=null){
                    Iterator<String> iterator=itemsToEval.keys();
                    while(iterator.hasNext()){
                        String key = iterator.next();
                        int elementId=-1;
                        try{
                            elementId= Integer.valueOf(key);
                        } catch(NumberFormatException e) {}
                        if(elementId>-1)itemsToValidate.add(elementId);
                    }
                }
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Grades the sibling wrappers in the same parent whose Element id is
                        // listed. evaluate(false) also saves each of them.
                        ViewGroup parent = (ViewGroup) getParent();
                        for (int i = 0; i < parent.getChildCount(); i++) {
                            View child = parent.getChildAt(i);
                            if(child instanceof ElementWrapper) {
                                ElementWrapper elementWrapper = ((ElementWrapper) child);
                                if(elementWrapper.element!=null && elementWrapper.element instanceof Element && itemsToValidate.contains(((Element) elementWrapper.element).id) ) {
                                    elementWrapper.evaluate(false);
                                }
                            }
                        }
                    }
                });
                // Persists the book's CC settings once the button is built.
                book.saveCCSettings();
                element=button;
                addView(button);
                break;
            case TYPE_EDITTEXT:
                // No element is assigned, so evaluate and reset ignore this view.
                TextView tv=new TextView(getContext());
                tv.setText("16");
                tv.setBackground(null);
                tv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
                addView(tv);
                break;
            case TYPE_IMAGE:
                int imageFileId = settings.optInt("dataFileId", 0);
                if (imageFileId > 0) {
                    File imageFile = getFile("image", imageFileId, book);
                    if (imageFile!=null && imageFile.exists()) {
                        final ImageView image = new ImageView(getContext());
                        image.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        // full size, as for the background; the view fits it
                        getBitmap(imageFile, 0, 0,new OnBitmapResponse() {
                            @Override
                            public void onBitmap(Bitmap bitmap) {
                                image.setImageBitmap(bitmap);
                            }
                        });
                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        element=image;
                        addView(image);
                    }
                }
                break;
            case TYPE_ATTACHMENT:
                int fileId = settings.optInt("dataFileId", 0);
                // The file is looked up in the list named by "dataType". An unknown type gives
                // attachmentType 0. The last argument is true when no background file exists.
                String fileType = settings.optString("dataType");
                int attachmentType=getType(fileType);
                inflate(getContext(),R.layout.cc_attachment, this);
                element=getChildAt(getChildCount()-1);
                ((Attachment)element).init(getFile(settings.optString("dataType"), fileId, book), attachmentType,backgroundFile==null || !backgroundFile.exists());
                break;
            default:
                // An unknown type gets a solid colour fill only when it has no background image
                // id.
                if (backgroundFileId == 0) {
                    setBackgroundColor(Color.parseColor("#ffee11"));
                }
                break;
        }
    }

    public static void getBitmap(final File file, final int width, final int height, final OnBitmapResponse listener){
        // A null or missing file calls the listener at once, on the calling thread, with null.
        if(file==null || !file.exists()) {
            if(listener!=null) listener.onBitmap(null);
            return;
        }
        // The decoding runs in doInBackground. onPostExecute hands the result to the listener on
        // the main thread.
        new AsyncTask<Object, Bitmap, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Object... params) {
                return getBitmap(file, width, height);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if(listener!=null) listener.onBitmap(bitmap);
            }
        }.execute((Void)null);
    }

    private static Bitmap getBitmap(File file){
        return getBitmap(file,0,0);
    }
    private static Bitmap getBitmap(File file, int width, int height){
        Bitmap bmp;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Scaling happens only when both sizes are positive: the image is decoded in full and then
        // stretched to exactly width by height, ignoring aspect ratio. Zero for either size keeps
        // the full size.
        if(width>0 && height>0) {
            bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
        } else
            bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return bmp;
    }

    /**
     * With evaluatedOnly true, only elements already marked evaluated are redrawn, and nothing is
     * saved. With false, which is the button click, the result is also saved.
     */
    public void evaluate(boolean evaluatedOnly){
        if(element!=null && element instanceof Element){
            if(evaluatedOnly && !((Element)element).evaluated) return;
            int result=((Element)element).evaluate();
            // A result of 1 gives a green stroke and 0 a red one. The 2-pixel padding replaces the
            // border padding until reset.
            if(result>=0) {
                GradientDrawable shape = new GradientDrawable();
                shape.setStroke(2, result == 1 ? 0xff00d714 : Color.RED);
                setBackgroundDrawable(shape);
                shape.setColor(Color.TRANSPARENT);
                setPadding(2, 2, 2, 2);
                ((Element)element).evaluated=true;
                if(!evaluatedOnly) ((Element)element).save();
            }
        }
    }

    /**
     * Puts back the look from init: the black border, or no background when border is 0. With
     * border 0 the padding drops from the evaluation's 2 to 0.
     */
    public void reset(){
        if(element!=null && element instanceof Element){
            ((Element)element).reset();
        }
        if(border>0) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.TRANSPARENT);
            shape.setStroke(border, Color.BLACK);
            setBackgroundDrawable(shape);
        } else {
            setBackgroundDrawable(null);
        }
        setPadding(border, border, border, border);
    }

    /**
     * Searches the book's CC settings "files" for the given type, and returns the entry with a
     * matching id as <book dir>/content/<type>/<name>. It returns null when nothing matches. The
     * file may not exist, so callers check exists().
     */
    private File getFile(String type, int id, Book book) {
        File file = null;
        JSONObject ccSettings = book.getCCSettings();
        if (book != null && ccSettings!=null && ccSettings.has("files")) {
            JSONObject files = ccSettings.optJSONObject("files");
            JSONArray typeFiles = files.optJSONArray(type);
            if (typeFiles != null) {
                for (int i = 0; i < typeFiles.length(); i++) {
                    JSONObject f = typeFiles.optJSONObject(i);
                    if (f != null && f.optInt("id") == id) {
                        file = new File(book.getDirectory(), "content/"+type+"/" + f.optString("name"));
                        break;
                    }
                }
            }
        }
        return file;
    }

    /**
     * Any other or null type gives 0.
     */
    private int getType(String type) {
        if(type!=null) {
            if (type.equals("image")) return TYPE_IMAGE;
            if (type.equals("audio")) return TYPE_AUDIO;
            if (type.equals("video")) return TYPE_VIDEO;
        }
        return 0;
    }

    public int getType(){
        return type;
    }

    /**
     * Receives a decoded bitmap, or null, on the main thread.
     */
    interface OnBitmapResponse{
        void onBitmap(Bitmap result);
    }
}
