/*
 * A page element that opens an attached image, audio or video file in another app. The constructor
 * resolves the type and file from the settings feed. init() stores the settings, adds the
 * attachment icon unless the feed names a background file, and sets a click handler. That handler
 * stops page media and sends an ACTION_VIEW intent with a FileProvider content URI and read
 * permission. validate, save and reset do no work here.
 */
package com.alnelia.publi.pdf.ccPDF.elements;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alnelia.publi.Book;
import com.alnelia.publi.R;
import com.alnelia.publi.pdf.ccPDF.ccElement;
import com.alnelia.publi.pdf.ccPDF.ccElementFactory;
import com.alnelia.publi.pdf.ccPDF.ccPage;

import java.io.File;

public class ccAttachment extends FrameLayout implements ccElement{

  private int type;
  private File file;
  ccElement.Settings settings;

  public ccAttachment(Context context, Book book, ccElement.Settings settings){
    super(context);
    // Only "image", "audio" and "video" map to a type; anything else, including a missing key
    // (optString gives ""), maps to 0.
    this.type = getType(settings.feed.optString("dataType"));
    this.file = ccElementFactory.getFile(
        settings.feed.optString("dataType"),settings.feed.optInt("dataFileId", 0), book);
  }

  @Override
  public void init(final Settings settings) {
    this.settings = settings;
    // Any non-zero backgroundFileId means the element already draws its own background, so no icon
    // is added.
    boolean hasBuiltInBackground = settings.feed.optInt("backgroundFileId", 0) != 0;
    if (!hasBuiltInBackground){
      ImageView attachmentIco = new ImageView(getContext());
      attachmentIco.setImageDrawable(getResources().getDrawable(R.drawable.cc_attachment_ico));
      // The icon is 30 px high; setAdjustViewBounds lets its width follow the image's aspect
      // ratio.
      LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, 30);
      lp.gravity = Gravity.CENTER;
      attachmentIco.setLayoutParams(lp);
      attachmentIco.setAdjustViewBounds(true);
      addView(attachmentIco);
    }
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Nothing happens for an unknown type or a file that is null or not on disk.
        if (file == null || type <= 0 || !file.exists())
          return;
        // Page media is stopped before another app takes over the file.
        ccPage.stopMediaPlayback();
        switch (type) {
        case TYPE_VIDEO:
          Intent videoIntent = new Intent(Intent.ACTION_VIEW);
          videoIntent.setDataAndType(contentUri(file), "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          getContext().startActivity(videoIntent);
          break;
        case TYPE_AUDIO:
          Intent audioIntent = new Intent(Intent.ACTION_VIEW);
          audioIntent.setDataAndType(contentUri(file), "audio/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          getContext().startActivity(audioIntent);
          break;
        case TYPE_IMAGE:
          Intent imageIntent = new Intent(Intent.ACTION_VIEW);
          imageIntent.setDataAndType(contentUri(file), "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          getContext().startActivity(imageIntent);
          break;
        default:
          Toast.makeText(getContext(), R.string.error_attachment, Toast.LENGTH_LONG).show();
          break;
        }
      }
    });
  }

  /** A content: URI from the app's FileProvider, which other apps may read. */
  private Uri contentUri(File file){
    // The authority is the package name plus ".fileprovider", so it must match the provider
    // declared for the app.
    return FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
  }

  private int getType(String type){
    if (type != null){
      if (type.equals("image")){
        return TYPE_IMAGE;
      } else if (type.equals("audio")){
        return TYPE_AUDIO;
      } else if (type.equals("video")){
        return TYPE_VIDEO;
      }
    }
    return 0;
  }

  @Override
  public ccElement.Settings getSettings() {
    return settings;
  }

  @Override public int validate() {
    return 0;
  }
  @Override public void save() {}
  @Override public void reset() {}

}
