/*
 * Builds one Checkbox per label in the "texts" setting, marks those listed in "corrects", restores
 * the saved selection from value, and grades the result. Each tap writes the selection back to
 * value as a "|"-separated list of child indexes and calls save. onMeasure spreads the boxes
 * evenly down the element's height. evaluate returns 1 only when every box's selection matches its
 * correct flag, and 0 otherwise.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.alnelia.publi.Publi;
import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Checkboxes extends Element {

	public Checkboxes(Context context) {
		super(context);
	}
	public Checkboxes(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public Checkboxes(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public void init(){
		super.init();	
		setClipChildren(false);
		if(settings != null){
			JSONObject font=settings.optJSONObject("font");
			// The default applies only when there is no font object; a font without "size" gives 0
			// through optInt. The size goes to setSize as raw pixels.
			int fontSize=ccPage.DEFAULT_FONT_SIZE;
			if(font != null)
				fontSize=font.optInt("size");
			Typeface typeface=Publi.getTypeface(font, getContext());
			JSONArray corrects=settings.optJSONArray("corrects"); //json array of index of correct fields
			ArrayList<Integer> correctIds=new ArrayList<Integer>();
			if(corrects != null){
				for(int i=0;i<corrects.length();i++){
					correctIds.add(corrects.optInt(i));
				}
			}
			JSONArray texts=settings.optJSONArray("texts");	//json array of checkbox labels
			
			//stored selection: indexes of selected fields separated by "|"
			String[] valuesStr=null;
			// A stored value such as "0|2" gives indexes 0 and 2, which selects the first and
			// third boxes; empty pieces are skipped.
			if(value != null && value.length() > 0)
				valuesStr=value.split(Pattern.quote("|"));
			ArrayList<Integer> values=new ArrayList<Integer>();
			if(valuesStr != null){
				for(String str:valuesStr)
					if(str.length() > 0)
						values.add(Integer.valueOf(str));
			}
			
			if(texts != null){
				for(int i=0;i<texts.length();i++){
					// Inflating with this view as root appends the box as a child, so child i must
					// be the box for label i; this holds while the boxes are the only children.
					inflate(getContext(), R.layout.cc_checkbox, this);
					Checkbox checkbox=(Checkbox) getChildAt(i);
					checkbox.setText(texts.optString(i,""));
					checkbox.setSize(fontSize);
					if(typeface != null)
						checkbox.setTypeface(typeface);
					checkbox.correct = correctIds.contains(i);
					if(values.contains(i))
						checkbox.setSelected(true);
					checkbox.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							v.setSelected(!v.isSelected());
							
							//stores selection
							value="";
							// Rebuilds the whole value from all children in order: with the first
							// and third selected it becomes "0|2", and with none selected it
							// becomes an empty string.
							for(int i=0;i<getChildCount();i++)
								if(getChildAt(i).isSelected()){
									value+=value.equals("")?"":"|";
									value+=String.valueOf(i);
								}
							
							save();
						}
					});
				}
			}
		}
	}
	
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int count=getChildCount();
		// The measured height is split evenly: a height of 300 with 3 boxes gives top margins of
		// 0, 100 and 200.
		float padding=getMeasuredHeight();
		for(int i=0;i<count;i++){
			FrameLayout.LayoutParams params=(FrameLayout.LayoutParams) getChildAt(i).getLayoutParams();
			params.topMargin=(int) ((padding/count)*i);	//spread
			getChildAt(i).setLayoutParams(params);
		}
	}

	@Override
	public int evaluate() {
		super.evaluate();
		
		
		boolean correct=true;
		// Children that are not a Checkbox are skipped, and the loop stops at the first box whose
		// selection differs from its correct flag.
		for(int i=0;i<getChildCount();i++){
			View child=getChildAt(i);
			if(!(child instanceof Checkbox))
				continue;
			Checkbox checkbox=(Checkbox) child;
			
			if((checkbox.correct && !child.isSelected()) || (!checkbox.correct && child.isSelected())){
				correct=false;
				break;
			}
		}
		return correct?1:0;
	}

	@Override
	public void reset() {
		super.reset();
		// Only the selected flags are cleared here; value is not rewritten in this method.
		for(int i=0;i<getChildCount();i++){
			getChildAt(i).setSelected(false);
		}
	}
}
