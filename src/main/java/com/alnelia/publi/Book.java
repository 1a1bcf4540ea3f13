/*
 * Represents one publication of the library: its server metadata, local storage, download and
 * unpacking, and opening in the reader. A Book is built from a server entry (JSON or XML) or from
 * an existing storage directory, and every constructor calls loadSettings first so values kept in
 * settings.xml fill the fields before server values replace them. The state field drives the shelf
 * ribbon: 0 not downloaded, 1 downloaded and current, 2 an older version on disk, 3 waiting for or
 * in download. download() fetches content through FileDownloader, unpacks or decrypts it, saves
 * settings and pops the library's download queue. openBook() builds the chapter list and hands the
 * book to BookBrowser, and onClose() saves and clears it again.
 */
package com.alnelia.publi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.alnelia.publi.Utils.ImageLoader;
import com.alnelia.publi.pdf.PDFCore;

/**
 * Book object
 */
public class Book {
	 
	/* Publication types */
	public static final int TYPE_HTML5_PORTRAIT		= 1;
	/**
	 * Values of the server's format field: 1 to 3 are the older HTML5 books whose chapters come
	 * from a table of contents, 4 to 6 single PDF files, and 9 a zipped PDF described by
	 * content/ccpdf.json.
	 */
	public static final int TYPE_HTML5_LANDSCAPE	= 2;
	public static final int TYPE_HTML5_BOTH			= 3;
	public static final int TYPE_PDF_PORTRAIT		= 4;
	public static final int TYPE_PDF_LANDSCAPE		= 5;
	public static final int TYPE_PDF_BOTH			= 6;
	public static final int TYPE_PIC_PORTRAIT		= 7;
	public static final int TYPE_PIC_LANDSCAPE		= 8;
	public static final int TYPE_CCPDF				= 9;
	/* HTML5 new format types */
	public static final int TYPE_HTML5_NEW_PORTRAIT = 10; 
	/**
	 * The newer HTML5 formats are unzipped like the older ones, but they are never decrypted after
	 * download, get no search indexing, and openBook builds no chapter list for them.
	 */
	public static final int TYPE_HTML5_NEW_LANDSCAPE= 11;
	public static final int TYPE_HTML5_NEW_BOTH		= 12;
 	/* Protected (most used) Book parameters */
    protected int ID;
    protected AlertDialog alertDownloadDialog;
    protected AlertDialog loaderDownloadDialog;
    /**
     * State put back by setState when a download is cancelled, fails or cannot be unpacked.
     */
    protected int preDownloadState;
    protected boolean popupShown = false;
    /* Storage directory of the book */
    private File bookDirectory;
    /* Book fallback parameters (serves as stub until real parameters are loaded) */
	private String name_fallback = "", thumbnailURL_fallback = "", annotation_fallback = "";
	/*loading in progress book*/
	static Book bookBeingDonwloaded;
	/**
	 * Shared by all books: they name the one download in progress, so cancelDownload can tell
	 * whether the running task is this book's. Both are cleared when the download finishes.
	 */
	static AsyncTask bookDownloadTask;
	/* Book information status and settings */
    private long lastUpdate = 0;
	private boolean approved = false;
	public boolean encrypted = false;
	private String encryptionKey;
	protected boolean hideRibbon = false;
	private boolean storageOnly = false;
	public int price;
	private boolean forceThumbnailReload = false;
	/**
	 * position starts at -2 and is set back to -2 after each successful download, or to 0 when the
	 * library order was changed.
	 */
	private int position = -2, state = 0;
	private String contentURL;
    /**
     * accessAllowedOnDevice defaults to true when the server or the settings file omits it; the
     * other flags default to false.
     */
    public boolean isFree, isPublic, accessAllowed, accessAllowedOnDevice;
    public int categoryId;
    public String author, publisher, year, url, category, isbnIos, isbnAndroid, isbnWeb, isbnWindows;
    public int demoPublicationId;
    public boolean isDemo;
    int fileSize;
	public String fileSizeHumanReadable;
	private int feedPosition = 0;
	private int currentLibraryPosition = 0;
	public int lastChapter = 0;
	public ArrayList<Integer> categories = new ArrayList<Integer>();
	public ArrayList<String> tags = new ArrayList<String>();
	
	/* Reference to library and to the activity showing it */
	private Library library;
	private Context context;
	/* Demo publication parameters */
	public boolean demoPublicationDowloaded = false;
	/* ID of the full book this demo belongs to (0 when none) */
	public int fullBookId = 0;
	/* Multi language book info */
	public boolean isOpenedAtLeastOnce;
	/**
	 * Taken once at construction; getName, getAnnotation and getThumbnailURL look up translations
	 * with it.
	 */
	private String currentLang;
	/**
	 * Keyed by upper-cased language code, so every lookup must upper-case its key too, as
	 * getTranslationsByLang does.
	 */
	private Map<String, Translations> translations = new HashMap<String, Translations>();
	/*for drag n drop*/
	public boolean beingDragged;	
	/* temporarily downloaded media for html5 books */
	private ArrayList<JSONObject> mediaDownloadQueue;
	/**
	 * The media transfer now running, kept so onClose can stop it.
	 */
	private URLData mediaDownloader;
	/**
	 * downloadPointer indexes the next media queue entry; downloadCounter counts queued files not
	 * yet saved, and is -1 before media.json has been read.
	 */
	int downloadPointer = 0, downloadCounter = 0;
	/* Progress helper */
	private ProgressBar progressBar;
	/* Framework book version management */
	private int currentVersion, type, latestVersion, departmentID = 0;
	/**
	 * Read from content/citace.json each time an older HTML5 book is opened; null before the first
	 * opening.
	 */
	private Citation citation; 
	/* CCPDF object */
	private JSONObject ccSettings;
	/**
	 * Read lazily from the content directory and cached after the first successful parse.
	 */
	private JSONArray ccContents;
	/**
	 * Let saveCCSettings run one write at a time and fold requests made during a write into one
	 * more write.
	 */
	private boolean ccSettingsSaveRequest, ccSettingsSaveInProgress;
	/* List of chapters */
    private ArrayList<Chapter> chapters;
	/* Whether the book is currently opened */
    private boolean opened = false;

    /**
     * Book kept only in storage, not part of the current library
     */
    public Book(Context context, Library parent, File directory) {
        this.context = context;
        // library language and init
        currentLang = LangUtil.getInstance().getEnabledLang(context);
		this.library = parent;
		this.chapters = new ArrayList<Chapter>();
		this.bookDirectory = directory;
		// The directory name is the book ID, so it must be a decimal integer or parseInt throws.
		this.ID = Integer.parseInt(directory.getName());
		this.storageOnly = true;
		loadSettings();
		// With latestVersion equal to the stored version the book never shows as updatable, and it
		// is marked downloaded (state 1) without any check for a content directory.
		this.latestVersion = this.currentVersion;
		this.state = 1;
	}

    /**
	 * 
	 * @param parent
	 *            Library object parent used for initializing chapters
	 * @param jo
	 *            JSON from API
	 * @param departmentID
	 *            department id
	 * @param publicationStorageLocation
	 *            directory holding the book directories
	 */
    public Book(Context context, Library parent, JSONObject jo, int departmentID, File publicationStorageLocation) {
        this.context = context;
        // library language and init
        currentLang = LangUtil.getInstance().getEnabledLang(context);
		this.library = parent;
		this.chapters = new ArrayList<Chapter>();
		this.departmentID = departmentID;
        // standard inits
		this.ID = jo.optInt("id");
        // Storage - create storage directory and take parameters
        this.bookDirectory = new File(publicationStorageLocation, Integer.valueOf(this.ID).toString());
        bookDirectory.mkdirs();
        // loadSettings supplies currentVersion, position, feedPosition, lastChapter, fullBookId
        // and isOpenedAtLeastOnce; the server fields read below overwrite everything else it set,
        // using their defaults when a key is absent.
        loadSettings();
        //load translations
        JSONObject translations = jo.optJSONObject("translations");
        if(translations != null) {
        	// Each translation object is stored under its upper-cased language code; an entry
        	// lacking cover, name, annotation or language throws, is printed and skipped, and
        	// repeated passes overwrite the same map entries.
        	for(int i = 0; i < translations.length(); i++) {
        		Iterator<String> iter = translations.keys();
        		while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        JSONObject trans = translations.getJSONObject(key);
                        Translations tr = new Translations(trans.getString("cover"), trans.getString("name"), trans.getString("annotation"));
                        this.translations.put(trans.getString("language").toUpperCase(), tr);
                    } catch (JSONException e) {
                        // Something went wrong!
                    	e.printStackTrace();
                    }
                }
        	}
        }
        // Read server information
        this.name_fallback = jo.optString("name");
        // The server's version, compared with the stored currentVersion below to choose the state.
        this.latestVersion = jo.optInt("version");
        thumbnailURL_fallback = jo.optString("cover");
        // The link download() fetches; url keeps the same link for the settings file and display.
        contentURL = jo.optString("link");
        lastUpdate = jo.optLong("lastupdate");
        approved = jo.optBoolean("approved", false);
		// encryption
        encrypted = jo.optBoolean("encrypted", false);
        encryptionKey = jo.optString("key");
        // extended information
        isFree = jo.optBoolean("isFree", false);
        price = jo.optInt("price", 0);
        isPublic = jo.optBoolean("isPublic", false);
        accessAllowedOnDevice = jo.optBoolean("accessAllowedOnDevice", true);
        accessAllowed = jo.optBoolean("accessAllowed", false);
        category =jo.optString("category");
        categoryId = jo.optInt("categoryId");
        author = jo.optString("author");
        publisher = jo.optString("publisher");
        year = jo.optString("year");
        url = jo.optString("link");
        isbnIos = jo.optString("isbnIos");
        isbnAndroid = jo.optString("isbnAndroid");
        isbnWeb = jo.optString("isbnWeb");
        isbnWindows = jo.optString("isbnWindows");
        isDemo = jo.optBoolean("isDemo");
        demoPublicationId = jo.optInt("demoPublicationId", 0);
        annotation_fallback = jo.optString("annotation", "");
        fileSize = jo.optInt("fileSize");
        fileSizeHumanReadable = jo.optString("fileSizeHumanReadable");
        // feed categories
        JSONArray categories = jo.optJSONArray("showInCategories");
        this.categories = new ArrayList<Integer>();
        if(categories != null && categories instanceof JSONArray) {
        	for(int i = 0; i < categories.length(); i++) {
        		this.categories.add(categories.optInt(i));
        	}
        }
        //tags
        JSONArray tags = jo.optJSONArray("tags");
        this.tags = new ArrayList<String>();
        if(tags != null && tags instanceof JSONArray) {
        	for(int i = 0; i < tags.length(); i++) {
        		String tag = tags.optString(i);
        		if(tag != null) this.tags.add(tag);
        	}
        }

        // set state
		if (!(new File(this.bookDirectory, "content").isDirectory())) {
			this.state = 0;
		} else {
			if (currentVersion < latestVersion) {
				this.state = 2;
			} else if (currentVersion == latestVersion) {
				this.state = 1;
			} else {
				this.state = 0;
			}
		}
		// A missing format gives 0, which matches no TYPE constant.
		type = jo.optInt("format", 0);
	}

	/**
	 * Builds a book from an element of the older XML feed; tags absent from the element keep the
	 * value from settings.xml or the default, and numeric tags must parse or the constructor
	 * throws.
	 */
	public Book(Context context, Library parent, Element element, int departmentID, File publicationStorageLocation) {
        this.context = context;
        // library language and init
        currentLang = LangUtil.getInstance().getEnabledLang(context);
		this.library = parent;
		this.chapters = new ArrayList<Chapter>();
		this.departmentID = departmentID;
        // standard inits
		Node node = element.getElementsByTagName("id").item(0);
		if (node != null)
			this.ID = Integer.parseInt(node.getTextContent());
        // Storage - create storage directory and take parameters
        this.bookDirectory = new File(publicationStorageLocation, Integer.valueOf(this.ID).toString());
        bookDirectory.mkdirs();
        loadSettings();
        // Read server information
		node = element.getElementsByTagName("name").item(0);
		if (node != null) {
			name_fallback = node.getTextContent();
		}
		node = element.getElementsByTagName("version").item(0);
		if (node != null) {
			this.latestVersion = Integer.parseInt(node.getTextContent());
		}
		node = element.getElementsByTagName("icopath").item(0);
		if (node != null) {
			thumbnailURL_fallback = node.getTextContent();
		}
		// Demo builds download from filepath, all others from androidpath.
		if (Publi.IS_DEMO) {
			node = element.getElementsByTagName("filepath").item(0);
		} else {
			node = element.getElementsByTagName("androidpath").item(0);
		}
		if (node != null) {
			contentURL = node.getTextContent();
		}
		node = element.getElementsByTagName("lastupdate").item(0);
		if (node != null) {
			lastUpdate = Long.valueOf(node.getTextContent());
		}
		// set state
		if (!(new File(this.bookDirectory, "content").isDirectory())) {
			this.state = 0;
		} else {
			if (currentVersion < latestVersion) {
				this.state = 2;
			} else if (currentVersion == latestVersion) {
				this.state = 1;
			} else {
				this.state = 0;
			}
		}
		// Here the pdf tag holds the type number itself, unlike the legacy pdf flag in
		// settings.xml.
		node = element.getElementsByTagName("pdf").item(0);
		if (node != null) type = Integer.valueOf(node.getTextContent());
	}

    public Context getContext() {
    	return context;
    }
    /**
     * Falls back along FR, DE, EN, CS; a missing Czech translation gives the server's plain name,
     * cover and annotation. For "fr" with only an EN entry the calls go FR, DE, EN and return the
     * EN translation. A language outside this chain with no entry returns null.
     */
    public Translations getTranslationsByLang(String lang) {
    	lang = lang.toUpperCase();
    	Translations val = this.translations.get(lang);
    	if (val == null && lang.equals("FR")) {
    		return getTranslationsByLang("de");
    	}
    	if (val == null && lang.equals("DE")) {
    		return getTranslationsByLang("en");
    	}
    	if (val == null && lang.equals("EN")) {
    		return getTranslationsByLang("cs");
    	}
    	if (val == null && lang.equals("CS")) {
    		return new Translations(thumbnailURL_fallback, name_fallback, annotation_fallback);
    	}
    	return val;
    }
    /* Book data fetching methods */
    public int getID() {
    	return this.ID;
    }
    /**
     * Prefers the Android ISBN, then the web one, then the Windows one; the iOS ISBN is never
     * used, and all empty gives "".
     */
    public String getISBN() {
		String isbn = "";
		if(!isbnAndroid.equals("")) {
			isbn = isbnAndroid;
		}else if(!isbnWeb.equals("")) {
			isbn = isbnWeb;
		}else if(!isbnWindows.equals("")) {
			isbn = isbnWindows;
		}
		return isbn;
	}
	public int getDepartmentID() {
    	return this.departmentID;
    }
	public String getName() {
    	return getTranslationsByLang(currentLang).getName();
    }
	public String getAnnotation() {
		return getTranslationsByLang(currentLang).getAnnotation();
	}
	public String getThumbnailURL() {
		return getTranslationsByLang(currentLang).getCover();
    }
	public int getVersion() {
		return this.latestVersion;
	}

	public int getType() {
		return type;
	}
	/**
	 * A CCPDF book's file is the one named by pdf in ccpdf.json inside content, null when those
	 * settings can't be read; PDF types use content-<id>.pdf in the book directory; every other
	 * type gets null.
	 */
	public File getContentFile() {
		if (getType() == TYPE_CCPDF) {
			JSONObject jo = getCCSettings();
			if (jo != null) {
				return new File(getDirectory(), "content/" + jo.optString("pdf"));
			}
		} else if (getType() == TYPE_PDF_LANDSCAPE || getType() == TYPE_PDF_BOTH || getType() == TYPE_PDF_PORTRAIT) {
			return new File(getDirectory(), getContentFileName(getID()));
		}
		return null;
	}
	/* File name of a PDF book's content inside the book directory */
	public static String getContentFileName(int id) {
		return "content-" + id + ".pdf";
	}
	/**
	 * Lines are joined without line breaks. On any read or parse failure the result stays null and
	 * the file is tried again on the next call; remove() clears the cache so a new download is
	 * read afresh.
	 */
	public JSONObject getCCSettings() {
		if (ccSettings == null) {
			try (BufferedReader reader = new BufferedReader(new FileReader(new File(getDirectory(), "content/ccpdf.json" )))) {
			    StringBuilder result = new StringBuilder();
			    String line = reader.readLine();
			    while (line != null) {
				    result.append(line);
				    line = reader.readLine();
			    }
			    ccSettings = new JSONObject(result.toString());
			} catch (Exception e) {
				
			}
		}
		return ccSettings;
	}
	/**
	 * Cached like ccSettings, but remove() does not clear it.
	 */
	public JSONArray getCCContents() {
		if (ccContents == null) {
			try (BufferedReader reader = new BufferedReader(new FileReader(new File(getDirectory(), "content/contents.json" )))) {
			    StringBuilder result = new StringBuilder();
			    String line = reader.readLine();
			    while (line != null) {
				    result.append(line);
				    line = reader.readLine();
			    }
			    ccContents = new JSONArray(result.toString());
			} catch (Exception e) {
				
			}
		}
		return ccContents;
	}
	/**
	 * Writes ccSettings in the background. A call during a running write only sets
	 * ccSettingsSaveRequest; when that write ends onPostExecute starts one more write with the
	 * newest settings, so several calls during one write cost a single extra write. Write errors
	 * are ignored.
	 */
	public void saveCCSettings() {
		if (ccSettingsSaveInProgress) {
			ccSettingsSaveRequest = true;
			return;
		}
		if (ccSettings != null) {
			ccSettingsSaveInProgress = true;
			ccSettingsSaveRequest = false;
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... arg0) {
					try {
					   FileWriter fw = new FileWriter(new File(bookDirectory, "content/ccpdf.json" ));
					   BufferedWriter bw = new BufferedWriter(fw);
					   bw.write(ccSettings.toString());
		        	   bw.close();	      
					} catch (Exception e) {
	
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					ccSettingsSaveInProgress = false;
					if (ccSettingsSaveRequest) saveCCSettings();
				}
				
			};
			task.execute();

		}
	}
	/**
	 * page is zero-based while the keys of pageNumbers are one-based strings, so page 0 looks up
	 * key "1". Returns the mapped number, or -1 when the settings, the map or the key are missing
	 * or the value is not a number.
	 */
	public int getCCPageNumber(int page) {
		JSONObject settings = getCCSettings();
		if (settings != null) {
			JSONObject pages = settings.optJSONObject("pageNumbers");
			if (pages != null) {
				Iterator<String> iter = pages.keys();
				String expected = (page+1)+"";
				while (iter.hasNext()) {
					String key = iter.next();
					if (expected.equals(key)) {
						return pages.optInt(key, -1);
					}
				}
			}
		}
		
		return -1;
	}
	public int getFeedPosition() {
		return feedPosition;
	}
	public void setFeedPosition(int feedPosition) {
		this.feedPosition = feedPosition;
	}
	public int getCurrentLibraryPosition() {
		return currentLibraryPosition;
	}
	public void setCurrentLibraryPosition(int currentLibraryPosition) {
		this.currentLibraryPosition = currentLibraryPosition;
	}
	/* Book XML saving and loading; settings live in the internal files/<id>/ directory */
	private File getSettingsFile() {
		// Settings live under the app's internal files directory, in files/<ID>/settings.xml,
		// apart from the book directory that holds content and chapters.xml; the directory is
		// created on each call.
		File dir = new File(new File(getContext().getFilesDir(), "files"), String.valueOf(ID));
		dir.mkdirs();
		return new File(dir, "settings.xml");
	}
	/**
	 * Returns the parsed document, which openBook searches for chapter elements; a missing or
	 * unreadable file returns null and leaves every field but currentVersion unchanged.
	 */
	private Document loadSettings() {
		File xmlFile = getSettingsFile();
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		Document doc = null;
		try {
			dBuilder = documentBuilderFactory.newDocumentBuilder();
			InputStream is = new FileInputStream(xmlFile);
			doc = dBuilder.parse(is);
			is.close();
		} catch (Exception e) {

		}
		// Reset before parsing, so a book without settings counts as version 0 and any server
		// version is newer.
		this.currentVersion = 0;
		if (doc != null) {
			Element root = doc.getDocumentElement();
			Node node = root.getElementsByTagName("version").item(0);
			if (node != null) this.currentVersion = Integer.parseInt(node.getTextContent());
			node = root.getElementsByTagName("name").item(0);
			if (node != null) this.name_fallback = node.getTextContent();
			node = root.getElementsByTagName("position").item(0);
			if (node != null) this.position = Integer.parseInt(node.getTextContent());
			node = root.getElementsByTagName("lastupdate").item(0);
			if (node != null) this.lastUpdate = Long.valueOf(node.getTextContent());
			// A legacy pdf tag wins over type: 1 maps to TYPE_PDF_PORTRAIT, anything else to
			// TYPE_HTML5_PORTRAIT.
			node = root.getElementsByTagName("pdf").item(0);
			if (node != null) {
				// legacy pdf flag
				if (Integer.valueOf(node.getTextContent()) == 1) {
					this.type = TYPE_PDF_PORTRAIT;
				} else {
					this.type = TYPE_HTML5_PORTRAIT;
				}
			} else {
				node = root.getElementsByTagName("type").item(0);
				if (node != null) this.type = Integer.valueOf(node.getTextContent());
			}
			node = root.getElementsByTagName("approved").item(0);
			if (node != null) this.approved = Integer.valueOf(node.getTextContent()) == 1;
			node = root.getElementsByTagName("encrypted").item(0);
			if (node != null) this.encrypted = Integer.valueOf(node.getTextContent()) == 1;
			node = root.getElementsByTagName("encryptionKey").item(0);
			if (node != null) this.encryptionKey = node.getTextContent();
			node = root.getElementsByTagName("feedPosition").item(0);
			if (node != null) this.feedPosition = Integer.valueOf(node.getTextContent());
			node = root.getElementsByTagName("lastChapter").item(0);
			if (node != null) this.lastChapter = Integer.valueOf(node.getTextContent());
			node = root.getElementsByTagName("fullBookId").item(0);
			if (node != null) this.fullBookId = Integer.valueOf(node.getTextContent());
			/* optional params, left unchanged if not found */
			NodeList nodeList = root.getElementsByTagName("isFree");
			if (nodeList != null && nodeList.getLength() > 0) this.isFree = Boolean.valueOf(nodeList.item(0).getTextContent());
			nodeList = root.getElementsByTagName("isPublic");
			if (nodeList != null && nodeList.getLength() > 0) this.isPublic = Boolean.valueOf(nodeList.item(0).getTextContent());
			nodeList = root.getElementsByTagName("accessAllowed");
			if (nodeList != null && nodeList.getLength() > 0) this.accessAllowed = Boolean.valueOf(nodeList.item(0).getTextContent());
			// Goes back to true whenever a settings file is read, then takes the stored value when
			// there is one.
			accessAllowedOnDevice = true;
			nodeList = root.getElementsByTagName("accessAllowedOnDevice");
			if (nodeList != null && nodeList.getLength() > 0) this.accessAllowedOnDevice = Boolean.valueOf(nodeList.item(0).getTextContent());
			nodeList = root.getElementsByTagName("isOpenedAtLeastOnce");
			if (nodeList != null && nodeList.getLength() > 0) this.isOpenedAtLeastOnce = Boolean.valueOf(nodeList.item(0).getTextContent());
			nodeList = root.getElementsByTagName("category");
			if (nodeList != null && nodeList.getLength() > 0) this.category = nodeList.item(0).getTextContent();
			nodeList = root.getElementsByTagName("categoryId");
			if (nodeList != null && nodeList.getLength() > 0) this.categoryId = Integer.valueOf(nodeList.item(0).getTextContent());
			nodeList = root.getElementsByTagName("author");
			if (nodeList != null && nodeList.getLength() > 0) this.author = nodeList.item(0).getTextContent();
			nodeList = root.getElementsByTagName("publisher");
			if (nodeList != null && nodeList.getLength() > 0) this.publisher = nodeList.item(0).getTextContent();
			nodeList = root.getElementsByTagName("year");
			if (nodeList != null && nodeList.getLength() > 0) this.year = nodeList.item(0).getTextContent();
			nodeList = root.getElementsByTagName("url");
			if (nodeList != null && nodeList.getLength() > 0) this.url = nodeList.item(0).getTextContent();
			nodeList = root.getElementsByTagName("isbnIos");
			if (nodeList != null && nodeList.getLength() > 0) isbnIos = nodeList.item(0).getTextContent();
			nodeList = root.getElementsByTagName("isbnAndroid");
			if (nodeList != null && nodeList.getLength() > 0) isbnAndroid = nodeList.item(0).getTextContent();
			nodeList = root.getElementsByTagName("isbnWeb");
			if (nodeList != null && nodeList.getLength() > 0) isbnWeb = nodeList.item(0).getTextContent();
			nodeList = root.getElementsByTagName("isbnWindows");
			if (nodeList != null && nodeList.getLength() > 0) this.isbnWindows = nodeList.item(0).getTextContent();
			nodeList = root.getElementsByTagName("fileSize");
			if (nodeList != null && nodeList.getLength() > 0) this.fileSize = Integer.valueOf(nodeList.item(0).getTextContent());
			nodeList = root.getElementsByTagName("fileSizeHumanReadable");
			if (nodeList != null && nodeList.getLength() > 0) this.fileSizeHumanReadable = nodeList.item(0).getTextContent();
			// The lists are emptied first and replaced only when the stored element has children,
			// so an empty categories or tags element leaves empty lists.
			if (categories != null) {
				categories.clear();
			}
			nodeList = root.getElementsByTagName("categories");
			if (nodeList != null && nodeList.getLength() > 0) {
				nodeList = ((Element)nodeList.item(0)).getElementsByTagName("category");
				if (nodeList != null && nodeList.getLength() > 0) {
					categories = new ArrayList<Integer>();
					for(int i = 0; i < nodeList.getLength(); i++) {
						this.categories.add(Integer.valueOf(nodeList.item(i).getTextContent()));
					}
				}
			}
			if (tags != null) {
				tags.clear();
			}
			nodeList = root.getElementsByTagName("tags");
			if (nodeList != null && nodeList.getLength() > 0) {
				nodeList = ((Element)nodeList.item(0)).getElementsByTagName("tag");
				if (nodeList != null && nodeList.getLength() > 0) {
					tags = new ArrayList<String>();
					for(int i = 0; i < nodeList.getLength(); i++) {
						this.tags.add(nodeList.item(i).getTextContent());
					}
				}
			}
		}
		return doc;
	}

	/**
	 * toc.html is decrypted with FileCrypt.CONTENT_KEY and parsed as it is; without it, toc.js is
	 * read, its lines joined and wrapped in html and body tags so it parses as one XML document.
	 * Any failure is logged and returns null.
	 */
	private Document loadToc() {
		Document doc = null;
		File indexFile = new File(this.bookDirectory, "content/inc/toc.html");
		boolean hasIndex = indexFile.exists();
		String index = null;
		if (!hasIndex) {
			indexFile = new File(this.bookDirectory, "content/inc/toc.js");
			try (FileInputStream fis = new FileInputStream(indexFile)) {
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader bufferedReader = new BufferedReader(isr);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line);
				}
				index = "<html><body>"+sb.toString()+"</body></html>";
			} catch (Exception e) {
			}
		}
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder dBuilder = documentBuilderFactory.newDocumentBuilder();
			if (hasIndex) {
				doc = dBuilder.parse(new ByteArrayInputStream(FileCrypt.decrypt(FileCrypt.CONTENT_KEY, indexFile).toByteArray()));
			} else {
				doc = dBuilder.parse(new ByteArrayInputStream(index.getBytes(Charset.defaultCharset())));
			}
		} catch (Exception e) {
			Log.e("Toc decryption error", e.toString());
		}
		return doc;
	}
	/* Escapes XML markup characters in a settings value */
	private static String escapeXml(String value) {
		// & is replaced first so the entities added for < and > are not escaped again: "a<b&c"
		// becomes "a&lt;b&amp;c". A null value is written as the text "null".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	public void saveSettings() {
		// The whole document is assembled as a string, parsed and written back indented;
		// chapters.xml in the book directory is written only when chapters are loaded. Any
		// exception ends that part silently.
		File xmlFile = getSettingsFile();
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = documentBuilderFactory.newDocumentBuilder();
			// Categories and tags become repeated child elements, the form loadSettings reads
			// back.
			String categories = "";
			if(this.categories != null) {
				for(int i : this.categories) {
					categories += "<category>"+i+"</category>";
				}
			}
			String tags = "";
			if(this.tags != null) {
				for(String tag : this.tags) {
					tags += "<tag>"+escapeXml(tag)+"</tag>";
				}
			}
			// The name saved is the one in the current language, and loadSettings reads it back
			// into name_fallback; the chapters element stays empty because chapter data goes to
			// chapters.xml.
			Document doc = dBuilder.parse(new InputSource(new StringReader("<settings>"
					+ "<version>"+this.currentVersion+"</version>"
					+ "<name>"+escapeXml(this.getName())+"</name>"
					+ "<position>"+this.position+"</position>"
					+ "<lastupdate>"+this.lastUpdate+"</lastupdate>"
					+ "<type>"+this.type+"</type>"
					+ "<approved>"+(this.approved ? 1 : 0)+"</approved>"
					+ "<encrypted>"+(this.encrypted ? 1 : 0)+"</encrypted>"
					+ "<encryptionKey>"+escapeXml(this.encryptionKey)+"</encryptionKey>"
					+ "<feedPosition>"+this.feedPosition+"</feedPosition>"
					+ "<lastChapter>"+this.lastChapter+"</lastChapter>"
					+ "<fullBookId>"+this.fullBookId+"</fullBookId>"
					+ "<chapters></chapters>"
					+ "<isFree>"+String.valueOf(isFree)+"</isFree>"
					+ "<isPublic>"+String.valueOf(isPublic)+"</isPublic>"
					+ "<accessAllowed>"+String.valueOf(accessAllowed)+"</accessAllowed>"
					+ "<accessAllowedOnDevice>"+String.valueOf(accessAllowedOnDevice)+"</accessAllowedOnDevice>"
					+ "<isOpenedAtLeastOnce>"+String.valueOf(isOpenedAtLeastOnce)+"</isOpenedAtLeastOnce>"
					+ "<category>"+escapeXml(category)+"</category>"
					+ "<categoryId>"+categoryId+"</categoryId>"
					+ "<categories>"+categories+"</categories>"
					+ "<tags>"+tags+"</tags>"
					+ "<author>"+escapeXml(author)+"</author>"
					+ "<publisher>"+escapeXml(publisher)+"</publisher>"
					+ "<year>"+escapeXml(year)+"</year>"
					+ "<url>"+escapeXml(url)+"</url>"
					+ "<isbnIos>"+escapeXml(isbnIos)+"</isbnIos>"
					+ "<isbnAndroid>"+escapeXml(isbnAndroid)+"</isbnAndroid>"
					+ "<isbnWeb>"+escapeXml(isbnWeb)+"</isbnWeb>"
					+ "<isbnWindows>"+escapeXml(isbnWindows)+"</isbnWindows>"
					+ "<fileSize>"+fileSize+"</fileSize>"
					+ "<fileSizeHumanReadable>"+escapeXml(fileSizeHumanReadable)+"</fileSizeHumanReadable>"
					+ "</settings>")));
			OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(xmlFile));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			String xmlString = sw.toString();
			fw.write(xmlString);
			fw.close();
		} catch (Exception e) {
		}

		// Each chapter appends its own element under the chapters root; openBook later finds those
		// by the id chapter<i>.
		if (chapters.size() > 0) {
			File chaptersFile = new File(this.bookDirectory, "chapters.xml");
			try {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = documentBuilderFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(new InputSource(new StringReader("<chapters></chapters>")));
				NodeList nodeList = doc.getElementsByTagName("chapters");
				if (nodeList.item(0) != null) {
					Iterator<Chapter> it = chapters.iterator();
					while (it.hasNext()) {
						Chapter chapter = it.next();
						chapter.saveSetting((Element)nodeList.item(0));
					}
				}
				OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(chaptersFile));
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				StringWriter sw = new StringWriter();
				StreamResult result = new StreamResult(sw);
				DOMSource source = new DOMSource(doc);
				transformer.transform(source, result);
				String xmlString = sw.toString();
				fw.write(xmlString);
				fw.close();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Settings are saved before the chapter list is cleared, since saveSettings writes
	 * chapters.xml only from a non-empty list. Stopping mediaDownloader and clearing opened keep
	 * the media queue from moving on after the book is closed.
	 */
	public void onClose() {
		saveSettings();
		chapters.clear();
		if (mediaDownloader != null) {
			mediaDownloader.stopExecution();
		}
		opened = false;
	}
	/**** 
	 * Shelf cell binding and book opening  
	 ****/
	public void setForceThumbnailReload(boolean b) {
		this.forceThumbnailReload = b;
	}
	/**
	 * When the context is not an Activity with a window, or the view is missing, progressBar keeps
	 * its earlier value.
	 */
	public void setupProgress() {
		try {
			Context context = this.getContext();
			if (context == null) return;
			Activity a = (Activity) context;
			if (a.getWindow() == null) return;
			View progress = a.findViewById(R.id.library_progressbar);
			if (progress != null) 	{
				this.progressBar = (ProgressBar) progress;
			}
		} catch(Exception e) {
			/* do nothing, progress not available */
		}
	}
	
	/* Prepares the book for being shown in the library (the shelf cell itself is filled by bind) */
	public void inflate() {
		// set global progress control
		setupProgress();
	}
	/* Fills a recycled shelf cell of the adapter with this book; the cell is not kept */
	public void bind(LibraryAdapter.BookViewHolder holder, Library library) {
		// The library is replaced by the adapter's, so later state updates reach the library
		// showing this cell. forceThumbnailReload is one-shot: it clears the image cache for this
		// load only.
		this.library = library;
		ImageLoader.Task task = ImageLoader.with(holder).load(getThumbnailURL())
				.placeholder(R.drawable.thumbnail_default, true)
				.progressIndicator(holder.progressIndicator);
		if (forceThumbnailReload) task.clearCache(ImageLoader.CACHE_ALL);
		forceThumbnailReload = false;
		task.into(holder.thumbnail);
		holder.container.getLayoutParams().height = Library.bookHeight;
		updateRibbon(holder.ribbon, holder.ribbonGray, this);
	}
	/**
	 * Reads content/media.json, an array of objects with name and url, queues the entries whose
	 * file is missing and starts downloadNextMedia. Entries resolving outside content, files
	 * already present and .webm files are skipped. A missing media.json only sets downloadCounter
	 * to -1; read or parse errors end the method silently.
	 */
	private void startMediaDownload() {
		File mediaDescription = new File(bookDirectory, "content/media.json");
		downloadCounter = -1;
		if (mediaDescription.exists()) {
			try {
				InputStream is;
				is = new FileInputStream(mediaDescription);
		    	// available() is taken as the whole file size, read in one call.
		    	int size = is.available();	
		        byte[] buffer = new byte[size];	      
		        is.read(buffer);
		        is.close();
		        JSONArray jsonArray = new JSONArray(new String(buffer, "UTF-8"));
		        if (jsonArray.length() > 0) {
		        	if (mediaDownloadQueue == null) mediaDownloadQueue = new ArrayList<JSONObject>();
		        	mediaDownloadQueue.clear();
		        	for(int i = 0; i < jsonArray.length(); i++) {
		        		JSONObject jo = jsonArray.getJSONObject(i);
		        		File destination = new File(bookDirectory, "content/" + jo.optString("name"));
		        		// A name such as "../x" that would land outside content is skipped.
		        		if (!isInsideDirectory(new File(bookDirectory, "content"), destination)) {
		        			continue;
		        		}
		        		String ext = null;
		        		if (destination.getPath() != null) {
		        			// The extension is the text after the last dot of the path; with no
		        			// dot lastIndexOf gives -1 and the whole path is compared, which never
		        			// equals "webm".
		        			ext = destination.getPath().substring(destination.getPath().lastIndexOf(".") + 1, destination.getPath().length());
		        		}
		        		if (!destination.exists() && !(ext != null && ext.toLowerCase().equals("webm"))) {
		        			mediaDownloadQueue.add(jo);
		        		}
		        	}
		        	// Starts at the queue size and drops by one per saved file, so after the last
		        	// entry it equals the number of failures.
		        	downloadCounter = mediaDownloadQueue.size();
		        }
		        downloadPointer = 0;
		        downloadNextMedia();
			} catch (Exception e) {}
		}
	}
	/**
	 * Canonical paths resolve ".." first; the separator appended to the base keeps "content2/x"
	 * from matching "content", and the base itself does not match. An I/O error counts as outside.
	 */
	private static boolean isInsideDirectory(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Entries are fetched one at a time into name.download and renamed to name only on arrival, so
	 * a partial transfer is never taken for a finished file. The next transfer starts from the
	 * callback only while opened is true. Once the pointer passes the queue end, the progress bar
	 * hides and a dialog may report the outcome.
	 */
	private void downloadNextMedia() {
		final ProgressBar progress = (ProgressBar)((Activity) getContext()).findViewById(R.id.media_progressbar);
		if (mediaDownloadQueue.size() > 0 && downloadPointer < mediaDownloadQueue.size()) {
			final File destination = new File(bookDirectory, "content/" + mediaDownloadQueue.get(downloadPointer).optString("name"));
			File source = new File(bookDirectory, "content/" + mediaDownloadQueue.get(downloadPointer).optString("name") + ".download");
			progress.setVisibility(View.VISIBLE);
			progress.showMessage(MessageFormat.format(getContext().getString(R.string.downloading_media), downloadPointer + 1, mediaDownloadQueue.size()));
			if (destination.getParentFile() != null) destination.getParentFile().mkdirs();
			mediaDownloader = new URLData(mediaDownloadQueue.get(downloadPointer).optString("url"), new URLData.FileResponse(source) {
				@Override
				public void onResult(File result) {
					if (result != null) {
						result.renameTo(destination);
						downloadCounter--;
					}
					downloadPointer++;
					if(opened)downloadNextMedia();
				}
			});
			mediaDownloader.execute();
		} else {
			progress.setVisibility(View.GONE);
			/* download was complete */
			if (downloadCounter == 0 && mediaDownloadQueue.size() > 0) {
				// downloadCounter 0 with a non-empty queue means every file arrived; the dialog
				// offers to close the browser and run openBook again to load the book with them.
				final AlertDialog downloadTryAgainDialog = new AlertDialog.Builder(getContext()).create();
				downloadTryAgainDialog.setTitle(getContext().getString(
		            R.string.alert_download_media_title));
				downloadTryAgainDialog.setMessage(getContext().getString(
		            R.string.alert_download_media_msg));
				downloadTryAgainDialog.setButton(getContext().getString(R.string.button_load), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadTryAgainDialog.dismiss();
						/* prepare and open */
						((BookBrowser)((Activity) getContext()).findViewById(R.id.book_browser)).onClose();
						openBook((Activity) getContext());
					}
				});
				downloadTryAgainDialog.setButton2(getContext().getString(R.string.button_later), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadTryAgainDialog.dismiss();
					}
				});
				downloadTryAgainDialog.show();
			} else if (downloadCounter > 0 && downloadCounter < mediaDownloadQueue.size()) {
				// Some but not all files arrived, such as a queue of 3 with one failure leaving
				// downloadCounter at 1; reopening runs startMediaDownload again for the missing
				// files. When every file failed the counter equals the queue size and no dialog
				// shows.
				final AlertDialog downloadTryAgainDialog = new AlertDialog.Builder(getContext()).create();
				downloadTryAgainDialog.setTitle(getContext().getString(
			            R.string.alert_download_media_title));
				downloadTryAgainDialog.setMessage(getContext().getString(
			            R.string.alert_download_media_error));
				downloadTryAgainDialog.setButton(getContext().getString(R.string.button_reopen), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadTryAgainDialog.dismiss();
						/* prepare and open */
						((BookBrowser)((Activity) getContext()).findViewById(R.id.book_browser)).onClose();
						openBook((Activity) getContext());
					}
				});
				downloadTryAgainDialog.setButton2(getContext().getString(R.string.button_close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadTryAgainDialog.dismiss();
					}
				});
				downloadTryAgainDialog.show();
			}
		}
		
	}
	/**
	 * For the older HTML5 types, reloads settings and chapters.xml, starts the media download,
	 * reads the citation and builds one Chapter per link of the table of contents; every type then
	 * goes to BookBrowser.load. Each chapter takes its title from the link's first h1, its
	 * description from the first p and sliderPageNumber from the first div.
	 */
	protected void openBook(Activity activity) {
		this.context = activity;
		Log.i("Book", "Open Book " + getID());
		ProgressBar progress = (ProgressBar)((Activity) getContext()).findViewById(R.id.media_progressbar);
		if (progress != null) progress.setVisibility(View.GONE);
		Document doc = null, chaptersDoc = null;
		NodeList list = null;
        if (type == TYPE_HTML5_PORTRAIT || type == TYPE_HTML5_LANDSCAPE || type == TYPE_HTML5_BOTH) {
	        doc = loadSettings();
			File chaptersFile = new File(this.bookDirectory, "chapters.xml");
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder;
			try {
				dBuilder = documentBuilderFactory.newDocumentBuilder();
				InputStream is = new FileInputStream(chaptersFile);
				chaptersDoc = dBuilder.parse(is);
				is.close();
			} catch (Exception e) {

			}
			startMediaDownload();
			citation = new Citation(new File(bookDirectory, "content/citace.json"));
			Document navigation = loadToc();
			if (navigation != null) {
				list = navigation.getElementsByTagName("a");
			}
			/* Load chapters */
			if (list != null) {
		        // The old chapters are dropped before the links are added again.
		        this.chapters.removeAll(chapters);
		        for (int i = 0; i < list.getLength(); i++) {
		        	String href = list.item(i).getAttributes().getNamedItem("href").getTextContent();
		        	File f = new File(this.bookDirectory, "content/" + href);
		        	// Impresum-android.html takes the place of Impresum.html when it exists.
		        	if (href.equals("Impresum.html") && new File(this.bookDirectory, "content/Impresum-android.html").exists()) {
		        		//specific support for mobile version of imprsum
		        		f = new File(this.bookDirectory, "content/Impresum-android.html");
		        	}
		        	Chapter c = new Chapter(i, f.getAbsolutePath());
		        	c.title = 
		        	((Element) list.item(i)).getElementsByTagName("h1").item(0).getTextContent();
		        	if(((Element) list.item(i)).getElementsByTagName("p").getLength()> 0) {
			        	c.description = 
			        	((Element) list.item(i)).getElementsByTagName("p").item(0).getTextContent();
		        	}
		        	if(((Element) list.item(i)).getElementsByTagName("div").getLength()> 0) {
		        		c.sliderPageNumber =
		        				((Element) list.item(i)).getElementsByTagName("div").item(0).getTextContent();
		        	}
		        	this.chapters.add(c);
		        	if (doc != null) {
		        		// A chapter's stored settings are looked up by id chapter<i>, first in
		        		// settings.xml and then in chapters.xml, where saveSettings writes them;
		        		// none are applied when settings.xml did not parse.
		        		Element e = doc.getElementById("chapter"+i);
		        		if (e == null && chaptersDoc != null) {
		        			e = chaptersDoc.getElementById("chapter"+i);
		        		}
		        		if (e != null) {
		        			c.loadSetting(library.getActivity(), e);
		        		}
		        	}
		        }
			}
	        /* Pan the window when the keyboard appears */
	        ((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		BookBrowser browser = (BookBrowser)((Activity) getContext()).findViewById(R.id.book_browser);
		opened = true;
		// The first opening only sets isOpenedAtLeastOnce and saves it; each later opening queues
		// a report to /api/user/opened-publication/ with the book ID and the local time. The call
		// id holds the current time in milliseconds so queued reports get distinct keys.
		if(this.isOpenedAtLeastOnce){
			APICall opened = new APICall("openConfirmation"+String.valueOf(System.currentTimeMillis()), "/api/user/opened-publication/");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			opened.setPostData("publication="+getID() + "&dates[]=" + Uri.encode(sdf.format(new Date())));
			((Publi)this.getContext()).addAPIQueue(opened);
		}else{
			this.isOpenedAtLeastOnce = true;
			saveSettings();
		}
		browser.load(this);
	}
	/*
	 * @ comment sets the state and updates the ribbon
	 */
	public void setState(int state) {
		this.state = state;
		updateState();
	}
	public int getState() {
		return state;
	}
	/*
	 * @ comment change value of hideribbon boolean
	 */
	public void setHideRibbon(boolean hideRibbon) {
		this.hideRibbon = hideRibbon;
		updateState();
	}
	/*
	 * @ comment updates the state display on the shelf cell showing this book
	 */
	private void updateState() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				library.updateBookInLibrary(Book.this);
			}
		});
	}
	/**
	 * The ribbon is hidden when the resource flag for the library's current section (0 or 1) says
	 * so. Otherwise it is green for state 1 with access, red or locked for state 0 or 1 without
	 * it, blue or locked for state 2 depending on device access, and orange for any other state
	 * such as 3. The gray ribbon marks unapproved books; any exception leaves the views as they
	 * were.
	 */
	public static void updateRibbon(ImageView ribbon, ImageView ribbon_gray, Book book) {
        try {
            if(ribbon != null) {
				if (ribbon.getContext().getResources().getBoolean(R.bool.hide_ribbon_library)
				        && book.library.getLibrarySection() == 0
				        || ribbon.getContext().getResources().getBoolean(R.bool.hide_ribbon_mylibrary)
				        && book.library.getLibrarySection() == 1) {
					ribbon.setVisibility(View.GONE);
					ribbon_gray.setVisibility(View.GONE);
				} else {
					if (book.state == 1 && book.accessAllowed && book.accessAllowedOnDevice) {
						// downloaded, green
			        	ribbon.setImageDrawable(Publi.activity.getResources().getDrawable(R.drawable.library_ribbon_green));
			        	ribbon.setVisibility(View.VISIBLE);
					} else if(book.state == 0 || book.state == 1){
						// Red needs access on both levels and, when logged out, a book both free
						// and public. A free but not public book seen while logged out fails the
						// last test and shows the lock.
						if ((book.isFree || API.isLogged()) && book.accessAllowed && book.accessAllowedOnDevice && (book.isPublic || API.isLogged())) {
							//red
			        		ribbon.setImageDrawable(Publi.activity.getResources().getDrawable(R.drawable.library_ribbon_red));
						} else {
			        		ribbon.setImageDrawable(Publi.activity.getResources().getDrawable(R.drawable.library_ribbon_locked));
						}
						ribbon.setVisibility(View.VISIBLE);
					}else if(book.state == 2){
						// blue
						if(!book.accessAllowedOnDevice){
							// ban icon
			        		ribbon.setImageDrawable(Publi.activity.getResources().getDrawable(R.drawable.library_ribbon_locked));
						}else{
							// update
			        		ribbon.setImageDrawable(Publi.activity.getResources().getDrawable(R.drawable.library_ribbon_blue));
						}
						ribbon.setVisibility(View.VISIBLE);
					}else{
						// orange
			        	ribbon.setImageDrawable(Publi.activity.getResources().getDrawable(R.drawable.library_ribbon_orange));
			        	ribbon.setVisibility(View.VISIBLE);
					}
					if (book.approved) {
						ribbon_gray.setVisibility(View.GONE);
					} else {
						ribbon_gray.setVisibility(View.VISIBLE);
					}
				}
			}
        } catch (Exception e) {
        }
	}
	public Citation getCitation() {
		return citation;
	}

	/**
	 * @comment download book
	 */
	public void download(Activity activity, final SQLiteOpenHelper DBSearchCache) {
		this.context = activity;
		// The library's queue calls this for each book; state 3 marks the book as still wanted,
		// anything else means it was cancelled meanwhile and the queue moves on. The department
		// switch stays disabled until the download ends.
		if (state != 3) {
			/* download was cancelled while waiting in the queue */
			library.popDownloadQueue();
			return;
		}
		setupProgress();
		final long start = System.currentTimeMillis();
		final View reloadButton = ((Activity)this.getContext()).findViewById(R.id.library_department_switch);
		if (reloadButton != null) reloadButton.setEnabled(false);
		File saveFile = null;
        // Zipped formats are saved as content.zip and PDFs as content-<id>.pdf in the book
        // directory, where getContentFile finds them; other types get no target file.
        if (this.type == TYPE_HTML5_PORTRAIT
	        	|| this.type == TYPE_HTML5_LANDSCAPE
	        	|| this.type == TYPE_HTML5_BOTH
	        	|| this.type == TYPE_CCPDF
	        	|| this.type == TYPE_HTML5_NEW_LANDSCAPE
	        	|| this.type == TYPE_HTML5_NEW_BOTH
	        	|| this.type == TYPE_HTML5_NEW_PORTRAIT) {
        	saveFile = new File( this.bookDirectory, "content.zip");
        } else if (this.type == TYPE_PDF_LANDSCAPE
        		|| this.type == TYPE_PDF_BOTH
        		|| this.type == TYPE_PDF_PORTRAIT) {
			saveFile = new File( this.bookDirectory, getContentFileName(ID));
        }
        FileDownloader dl = new FileDownloader(contentURL, saveFile) {
			// Carry the outcome of onDownloadToBeFinished into onDownloadFinished; -1 means no
			// state change.
			private int stateToSet = -1;
			private boolean prepareSuccess = true;
			// -1 means cancelled: the state is restored and the queue moves on. A code of 0 or
			// below, or 400 and up, is a failure: the state is restored and a 401 logs the token
			// out, any other failure shows a toast. Then the prepared state is applied, settings
			// reread, the queue popped and the library reloaded.
			protected void onDownloadFinished(int resultCode) {
				bookBeingDonwloaded = null;
				bookDownloadTask = null;
				if(Book.this.progressBar!=null)Book.this.progressBar.hide();
				/* On error assume an error occured, and reload state from settings XML file */
				if (resultCode == -1) {
					/* Download was cancelled */
					setState(preDownloadState);
					library.popDownloadQueue();
					if (reloadButton != null) reloadButton.setEnabled(true);
					return;
				}
				if (resultCode <= 0 || resultCode >= 400) {
					setState(preDownloadState);
					// Unathorized
					if (resultCode == 401)
						Publi.tokenLogout();
					else
						Toast.makeText(getContext(), R.string.alert_download_book_error,
							Toast.LENGTH_LONG).show();
				}
				if (!prepareSuccess){
					setState(preDownloadState);
					Toast.makeText(getContext(), R.string.alert_dowload_extract_error,
							Toast.LENGTH_LONG).show();
				}
				if (stateToSet != -1) setState(stateToSet);
				loadSettings();
				library.popDownloadQueue();
				library.reloadLibrary();
				if (reloadButton != null) reloadButton.setEnabled(true);
			}
			@Override
			protected void onProgressUpdate(long progress) {
				// Values up to 100 are a percentage, 101 to 200 mean preparing, and above 200 a
				// byte count shown in megabytes: 3145728 shows "3.0". String.format uses the
				// default locale, so the separator follows it.
				if (progress <= 100){
					progressBar.showMessage(
							MessageFormat.format(Book.this.getContext().getString(R.string.download_progress99),
														 Book.this.getName(), progress
														 )
											);
				}else if(progress <= 200) {
					progressBar.showMessage(
							Book.this.getContext().getString(R.string.dowload_prepare)
													);
				}else{
					progressBar.showMessage(
							MessageFormat.format(Book.this.getContext().getString(R.string.download_progress100),
													Book.this.getName(),
														String.format("%.01f", progress/1024.0/1024.0)
											)
								);
				}
			}
			@Override
			protected void onDownloadToBeFinished(int resultCode) {
				/* nothing is unpacked once the download was cancelled */
				if (resultCode > 0 && resultCode < 400 && getState() == 3) {
					File newContentDir = new File(bookDirectory, "content/");
					if (newContentDir.isDirectory()) {
						/* Remove files + directory */
						removeDir(newContentDir);
					}
					newContentDir.mkdirs();
					try {
						// Encrypted older formats and PDFs are decrypted with the book key: the
						// download is renamed to content.encrypted, decrypted back under its
						// original name, and the encrypted copy deleted; the newer HTML5 formats
						// are used as downloaded.
						if (encrypted && getType() != TYPE_HTML5_NEW_PORTRAIT && getType() != TYPE_HTML5_NEW_LANDSCAPE && getType() != TYPE_HTML5_NEW_BOTH) {
							File encryptedFile = new File(bookDirectory, "content.encrypted");
							getFileToSave().renameTo(encryptedFile);
							FileCrypt.decrypt(encryptionKey, encryptedFile, getFileToSave(), "AES/ECB/ZeroBytePadding");
							encryptedFile.delete();
						}
						if (type == TYPE_HTML5_LANDSCAPE
								|| type == TYPE_HTML5_PORTRAIT
								|| type == TYPE_HTML5_BOTH
								|| type == TYPE_HTML5_NEW_LANDSCAPE
								|| type == TYPE_HTML5_NEW_BOTH
								|| type == TYPE_HTML5_NEW_PORTRAIT
								|| type == TYPE_CCPDF) {
							Log.e("Time measure", "Start unzip: "+(System.currentTimeMillis() - start));
							Zip zip = new Zip();
							// The third argument is true only for the older HTML5 types. A
							// successful unzip sets state 1, brings currentVersion to the server
							// version and saves; a failed one leaves state 0 and makes
							// onDownloadFinished show the extract error.
							if (zip.unzip(getFileToSave(), newContentDir, type == TYPE_HTML5_LANDSCAPE || type == TYPE_HTML5_PORTRAIT|| type == TYPE_HTML5_BOTH)) {
								stateToSet = 1; /* File downloaded and prepared (extracted) */
								currentVersion = latestVersion;
								// reset position
								position = -2;
								/* redirect to top if changed order pressed */
								if (library.alteredOrder){
									position = 0;
								}
								saveSettings();
							} else {
								stateToSet = 0;
								prepareSuccess = false;
							}
							if (!(type == TYPE_PDF_BOTH || type == TYPE_PDF_LANDSCAPE || type == TYPE_PDF_PORTRAIT)) {
								/* When file was downloaded as PDF, it should remain in book directory */
								getFileToSave().delete();
							}
							/* Search indexer */
							if (type == TYPE_HTML5_LANDSCAPE
									|| type == TYPE_HTML5_PORTRAIT
									|| type == TYPE_HTML5_BOTH) {
								// The search cache is rebuilt for older HTML5 books: this
								// department's rows for the book are deleted, then
								// /api/search/<ID> is requested with the current token only. Each
								// table-of-contents link i becomes a row with page_id i and the
								// text the answer holds under that link's href, empty when absent.
								// A null answer or unreadable table of contents leaves no rows for
								// the book.
								Log.e("Time measure", "Start indexing: "+(System.currentTimeMillis() - start));
								final SQLiteDatabase db = DBSearchCache.getWritableDatabase();
								db.execSQL("DELETE FROM cache WHERE department_id=" + departmentID + " AND book_id=" + ID);
								API.request("/api/search/"+ID, new URLData.JSONResponse() {
									@Override
									public void onResult(JSONObject response) {
										if (response != null) {
											Document toc = loadToc();
											if (toc != null) {
												NodeList navigation = toc.getElementsByTagName("a");
												if (navigation != null) {
													DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "cache");
													final int idColumm = ih.getColumnIndex("id");
													final int departmentIdColumn = ih.getColumnIndex("department_id");
													final int bookIdColumn = ih.getColumnIndex("book_id");
													final int pageIdColumn = ih.getColumnIndex("page_id");
													final int fulltextCacheColumn = ih.getColumnIndex("fulltext_cache");
											    	try {
												    	db.setLockingEnabled(false);
												    	// All inserts run in one transaction, committed only
												    	// when every row was written; the database is closed
												    	// afterwards.
												    	db.beginTransaction();
												    	for (int i = 0; i < navigation.getLength(); i++) {
												    		ih.prepareForInsert();
												    		ih.bind(idColumm, 0);
												    		ih.bind(departmentIdColumn, departmentID);
												    		ih.bind(bookIdColumn, ID);
												    		ih.bind(pageIdColumn, i);
												    		ih.bind(fulltextCacheColumn, response.optString(navigation.item(i).getAttributes().getNamedItem("href").getTextContent()));
												    		ih.execute();
												    	}
												    	db.setTransactionSuccessful();
													} catch (Exception e) {
														prepareSuccess = false;
													} finally {
												    	db.endTransaction();
												    	db.setLockingEnabled(true);
												    	ih.close();
												    	db.close();
													}
												}
											}
										}
									}
								}, true);
							}
						} else {
							// PDFs need no unpacking: the downloaded file is itself the content.
							stateToSet = 1;
							currentVersion = latestVersion;
							// reset position
							position = -2;
							saveSettings();
						}
					} catch (Exception e) {
						stateToSet = 0;
						prepareSuccess = false;
					}
				}
			}
		};
		bookBeingDonwloaded = this;
		// The returned task is kept so cancelDownload can stop it.
		bookDownloadTask = dl.downloadInBackground();
	}
	/**
	 * @comment removes directory and it's contents
	 * @param dir
	 * 		directory to be removed
	 */
	private void removeDir(File dir) {
		// Files are deleted and subdirectories removed depth-first before the directory itself; an
		// argument that is not a directory is left alone and failed deletions are ignored.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File child = new File(dir, children[i]);
				if (child.isFile())
					child.delete();
				else
					removeDir(child);
			}
			dir.delete();
		}
	}
	/*
	 * @ comment returns local directory of the book
	 */
	public File getDirectory() {
		return this.bookDirectory;
	}
	/*
	 * @returns whether it's only saved as storage or is part of current library
	 */
	public boolean isStorageOnly() {
		return this.storageOnly;
	}
	/*
	 * @returns current chapters' list
	 */
	public ArrayList<Chapter> getChapters() {
		return this.chapters;
	}

	/**
	 * @comment cancel download
	 */
	public void cancelDownload() {
		// A queued book only moves from 3 to 0, which download() later treats as cancelled. The
		// book being downloaded also has its task cancelled and its content removed through
		// remove().
		if (this.getState() == 3) {
			this.setState(0);
		}
		if(bookBeingDonwloaded == this && bookDownloadTask!=null){
			bookDownloadTask.cancel(true);
			bookBeingDonwloaded = null;
			remove();
		}
	}

	/**
	 * @comment remove this book from library (it's contents, etc.)
	 */
	public void remove() {
		// Storage-only books lose their whole directory. Others keep it; content is first renamed
		// to content_tmp, so the constructors, which test for a content directory, never see a
		// half-deleted one. The settings file is deleted and then written again by saveSettings
		// with state 0 and lastChapter 0, and Publi is told of the deletion.
		if (storageOnly) {
			removeDir(bookDirectory);
		} else {
			/* Just remove 'content' directory from the book (safe for other properties of this book) */
			File contentDir = new File(bookDirectory, "content");
			if (contentDir.exists()) {
				File contentDirToDelete = new File(bookDirectory, "content_tmp");
				contentDir.renameTo(contentDirToDelete);
				removeDir(contentDirToDelete);
			}
			getSettingsFile().delete();
			chapters.clear();
		}
		state = 0;
		ccSettings = null;
		opened = false;
		lastChapter = 0;
		library.reloadLibrary();
		saveSettings();
		((Publi)(library.getActivity())).confirmBookDeletion(this.ID);
	}
	/*
	 * @returns last update time in seconds
	 */
	 public long getLastUpdate() {
		 return lastUpdate; 
	 }
	 
	 /** returns position of the book in the library
	 */
	 public int getPosition(){
		 return this.position;
	 }
	 
	 public void setPosition(int pos){
		 this.position = pos;
	 }
	 
	 public Spanned getBookDetails(Context c) {
		 SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		 // lastUpdate is in seconds while Date takes milliseconds.
		 Date date = new Date(getLastUpdate()*1000);
		 String year = c.getString(R.string.book_dlg_label_year);
		 String version = c.getString(R.string.book_dlg_label_version);
		 String fileSize = c.getString(R.string.book_dlg_label_file_size);
		 String lastUpdate = c.getString(R.string.book_dlg_label_lastUpdated);
		 String price = c.getString(R.string.book_dlg_label_price);
		 String details = "<b>" + year + ":</b> " + this.year+"\n<br>"
				 + "<b>" + fileSize + ":</b> " + (this.fileSizeHumanReadable != null ? this.fileSizeHumanReadable : "")+"\n<br>"
				 + "<b>" + lastUpdate + ":</b> "+ sdf.format(date);
		 // The ISBN line is left out when empty or equal to that fixed value.
		 if(!getISBN().equals("") && !getISBN().equals("000-00-000-0000-0")) {
			 details += "\n<br><b>ISBN:</b> " + getISBN();
		 }
		 // A price of 150 is shown as "150,-".
		 if (this.price > 0) {
			details += "\n<br><b>" + price + ":</b> " + this.price+",-";
		 }
		 // Android N and later take the compact mode flag; older versions use the one-argument
		 // form.
		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			 return Html.fromHtml(details, Html.FROM_HTML_MODE_COMPACT);
		 } else {
			 return Html.fromHtml(details);
		 }
	 }
	 /* The annotation (may hold HTML); empty when the book has none */
	 public Spanned getBookAnnotation(Context c) {
		 // A null annotation renders as empty text.
		 String annotation = getAnnotation() != null ? getAnnotation() : "";
		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			 return Html.fromHtml(annotation, Html.FROM_HTML_MODE_COMPACT);
		 } else {
			 return Html.fromHtml(annotation);
		 }
	 }
	 /* The password of an encrypted PDF is the book's key (PDFCore also keys its cached thumbnails with it) */
	 public String getPDFPassword() {
		 return encryptionKey;
	 }
	 /**
	  * Hands the book key to PDFCore; the result of the check is not used here.
	  */
	 public void setPDFPassword(PDFCore core) {
		 core.authenticatePassword(getPDFPassword());
	 }
 	 
	 /**
	  * One language's cover URL, name and annotation, read from the server's translations or made
	  * from the fallback fields.
	  */
	 private class Translations {
        private String cover, name, annotation;
        
        Translations(String cover, String name, String annotation) {
        	this.cover = cover;
        	this.name = name;
        	this.annotation = annotation;
        }
        
        public String getCover() {
        	return cover;
        }
        
        public String getName() {
        	return name;
        }
        
        public String getAnnotation() {
    		return annotation;
    	}
	 }
	 
	 /**
	  * Reads content/citace.json; carrier is "" and the other fields null when nothing was read,
	  * and loaded turns true only after a successful parse.
	  */
	 class Citation {
		 private String name, year, URL, ISBN, carrier;
		 private boolean loaded;

		 public Citation(File citation) {
			 carrier = "";
			 loaded = false;
			 if (citation != null && citation.exists()) {
					try {
						FileInputStream fis = new FileInputStream(citation);
						// available() is taken as the whole file size.
						byte[] data = new byte[fis.available()];
						fis.read(data);
						fis.close();
		            	JSONObject jo = new JSONObject(new String(data, "UTF-8"));
		            	this.name = jo.optString("name");
		            	this.year = jo.optString("year");
		            	this.URL =  jo.optString("url");
		            	this.ISBN = jo.optString("isbn_android");
		            	this.carrier = jo.optString("carrier");
		            	this.loaded = true;
					} catch (Exception e) {
					}
			 }
		 }
		 
		 public String getName() {
			 return name;
		 }
		 
		 public String getYear() {
			 return year;
		 }
		 
		 public String getURL() {
			 return URL;
		 }
		 
		 public String getISBN() {
			 return ISBN;
		 }
		 
		 public String getCarrier() {
			 return carrier;
		 }
		 
		 public boolean isLoaded() {
			 return loaded;
		 }
	 }
	
	/**
	 * A free book never counts as bought; a paid one does when access is allowed on either level.
	 */
	public boolean isBought() {
		if(isFree) return false;
		if(accessAllowed || accessAllowedOnDevice) return true;
		return false;
	}
	
	/**
	 * True only for a paid book with no access at all; for a free book this and isBought both
	 * return false.
	 */
	public boolean isNOTBought() {
		if(!isFree && !accessAllowed && !accessAllowedOnDevice) return true;
		return false;
	}
}
