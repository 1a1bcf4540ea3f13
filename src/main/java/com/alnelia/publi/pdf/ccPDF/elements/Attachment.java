/*
 * Opens a stored file in an outside viewer app when the element is tapped, picking a video, audio
 * or image MIME type from the attachment type. After construction, init must be called to set the
 * file, the type and the icon visibility and to install the click handler. The handler stops the
 * page's shared media player before it launches the viewer, and any other positive type shows an
 * error toast instead.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.content.Intent;
import androidx.core.content.FileProvider;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import java.io.File;

public class Attachment extends Element{
	private int attachmentType;
	private File attachmentFile;
	private boolean showIco;

	
	public Attachment(Context context) {
		super(context);
	}
	public Attachment(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public Attachment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The icon lookup relies on a child with id cc_attachment_ico being present; when showIco is
	 * true the icon keeps its current visibility.
	 */
	public void init(File attachmentFile,int attachmentType,boolean showIco) {
		super.init();
		
		this.attachmentFile=attachmentFile;
		this.attachmentType=attachmentType;
		this.showIco=showIco;
		
		//hide the icon if not requested
		if(!showIco)
			findViewById(R.id.cc_attachment_ico).setVisibility(GONE);
		
		setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// A tap does nothing when no file is set, the type is zero or negative, or the
				// file is gone from disk, so no activity starts for a missing file.
				if(attachmentFile==null || attachmentType <=0 || !attachmentFile.exists() )
					return;
				
				// Stops the player held by ccPage so page audio does not keep playing behind the
				// viewer.
				ccPage.stopMediaPlayback();
				
				switch(attachmentType){
					case ElementWrapper.TYPE_VIDEO:
					{
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						// The file is shared as a FileProvider content URI with authority
						// packageName + ".fileprovider" and a temporary read grant, so the
						// receiving app can read it; getUriForFile throws if the file lies outside
						// the provider's configured paths.
						intent.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", attachmentFile), "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						getContext().startActivity(intent);
						break;
					}
					case ElementWrapper.TYPE_AUDIO:
					{
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", attachmentFile), "audio/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						getContext().startActivity(intent);
						break;
					}
					case ElementWrapper.TYPE_IMAGE:
					{
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", attachmentFile), "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						getContext().startActivity(intent);
						break;
					}
					default:
					{
						Toast.makeText(getContext(), R.string.error_attachment, Toast.LENGTH_LONG).show();
						break;
					}
				}
			}
		});
		
		
	}
}
