/*
 * Handles taps on a library book. The first tap opens a full-screen detail popup whose visible
 * buttons depend on the book's state, its access flags and an optional demo edition. Each popup
 * button runs onClick again for its target book with popupShown set, and that second pass shows
 * one confirmation or error alert instead of a popup. A confirmed download goes through a
 * free-space check, then, when logged in and online, a token check and a per-device licence
 * request, before the book is set to state 3 and queued.
 */
package com.alnelia.publi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnelia.publi.Utils.ImageLoader;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryBookAction implements View.OnClickListener {
    /**
     * The book acted on; onClick writes its dialog fields and clears its popupShown flag.
     */
    Book book;
    /**
     * Used to start the browser and the reader, to build nested actions in getPassClick, and to
     * fetch strings in the download checks.
     */
    Activity activity;

    public LibraryBookAction(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
    }

    /**
     * Takes the activity from the context of the holder's container view, which is cast to
     * Activity.
     */
    public LibraryBookAction(LibraryAdapter.BookViewHolder holder, Book book) {
        this.activity = (Activity) holder.container.getContext();
        this.book = book;
    }

    @Override
    public void onClick(final View pView) {
        // Both dialogs are rebuilt on every tap and stored on the book, so the listeners made
        // below and checkBeforeDownloadBook all refer to the instances from this tap.
        book.loaderDownloadDialog = new AlertDialog.Builder(pView.getContext()).create();
        book.alertDownloadDialog = new AlertDialog.Builder(pView.getContext()).create();

        // popupShown is set only by getPassClick and is cleared here at once, so the next direct
        // tap on the book shows the detail popup again.
        if (book.popupShown) {
            book.popupShown = false;

            // Nothing to do while the book is downloading
            if (book.getState() == 3) return;

            // The branches are tried in order and only the first match acts, so the login and
            // permission checks take precedence over the state-based open, update and download
            // choices.
            if (!book.isFree && !API.isLogged()) {
                book.loaderDownloadDialog.setTitle(pView.getContext().getString(R.string.alert_not_logged_title));
                book.loaderDownloadDialog.setMessage(pView.getContext().getString(R.string.alert_not_logged_msg));
                // The login button cancels this alert and hands this action to openLogin.
                book.loaderDownloadDialog.setButton(pView.getContext().getString(R.string.alert_login_label),  getNotLoggedClickListener(book, this));
                book.loaderDownloadDialog.show();
            } else if (!book.isFree && !book.accessAllowed && API.isLogged()) {
                book.loaderDownloadDialog.setTitle(pView.getContext().getString(R.string.alert_no_perm_title));
                book.loaderDownloadDialog.setMessage(pView.getContext().getString(R.string.alert_no_perm_msg));
                // The library button is added only when a library URL is set and not empty;
                // otherwise the alert offers just Cancel.
                if (Publi.libraryUrl != null && !Publi.libraryUrl.equals("")) {
                    book.loaderDownloadDialog.setButton(pView.getContext().getString(R.string.alert_no_perm_action), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Open library url
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Publi.libraryUrl));
                            activity.startActivity(browserIntent);
                            book.loaderDownloadDialog.cancel();
                        }
                    });
                }
                book.loaderDownloadDialog.setButton2(pView.getContext().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        book.loaderDownloadDialog.cancel();
                    }
                });
                book.loaderDownloadDialog.show();
            }  else if (book.isFree && !book.accessAllowed)  {
                book.loaderDownloadDialog.setTitle(pView.getContext().getString(R.string.alert_no_perm_title));
                if ((Publi.shibbolethAllowed || Publi.showSignin) && !API.isLogged()) {
                    book.loaderDownloadDialog.setMessage(pView.getContext().getString(R.string.alert_not_logged_msg));
                    book.loaderDownloadDialog.setButton(pView.getContext().getString(R.string.alert_login_label), getNotLoggedClickListener(book, this));
                } else {
                    book.loaderDownloadDialog.setMessage(pView.getContext().getString(R.string.alert_no_perm_msg));
                    book.loaderDownloadDialog.setButton(pView.getContext().getString(R.string.button_close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            book.loaderDownloadDialog.cancel();
                        }
                    });
                }
                book.loaderDownloadDialog.show();
            }  else if (book.isFree && !book.isPublic && !API.isLogged())  {
                book.loaderDownloadDialog.setTitle(pView.getContext().getString(R.string.alert_not_logged_title));
                book.loaderDownloadDialog.setMessage(pView.getContext().getString(R.string.alert_not_logged_msg));
                book.loaderDownloadDialog.setButton(pView.getContext().getString(R.string.alert_login_label), getNotLoggedClickListener(book, this));

                book.loaderDownloadDialog.show();
            }  else if (book.getState() == 2 && book.accessAllowedOnDevice) {
                book.loaderDownloadDialog.setTitle(MessageFormat.format(pView.getContext().getString(R.string.alert_download_update_title), book.getName()));
                book.loaderDownloadDialog.setMessage(pView.getContext().getString(R.string.alert_download_update_msg));
                book.loaderDownloadDialog.setButton2(pView.getContext().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        book.loaderDownloadDialog.cancel();
                    }
                });

                book.loaderDownloadDialog.setButton3(pView.getContext().getString(R.string.button_dowload), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkBeforeDownloadBook(book);
                    }
                });

                book.loaderDownloadDialog.setButton(pView.getContext().getString(R.string.button_open), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        book.openBook(activity);
                        book.loaderDownloadDialog.cancel();
                    }
                });
                book.loaderDownloadDialog.show();
            }  else if (!book.accessAllowedOnDevice && API.isLogged()) {
                book.loaderDownloadDialog.setTitle(pView.getContext().getString(R.string.alert_open_title));
                book.loaderDownloadDialog.setMessage(activity.getResources().getString(R.string.alert_licence_msg));
                if (Publi.libraryUrl != null && !Publi.libraryUrl.equals("")) {
                    book.loaderDownloadDialog.setButton(pView.getContext().getString(R.string.alert_no_perm_action), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Open library url
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Publi.libraryUrl));
                            activity.startActivity(browserIntent);
                            book.loaderDownloadDialog.cancel();
                        }
                    });
                }
                book.loaderDownloadDialog.setButton2(pView.getContext().getString(R.string.button_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        book.loaderDownloadDialog.cancel();
                    }
                });
                book.loaderDownloadDialog.show();
            } else if (book.getState() == 1) {
                book.openBook(activity);
            } else {
                book.loaderDownloadDialog.setTitle(pView.getContext().getString(R.string.alert_download_title));

                // Above 150 × 1024 × 1024 = 157,286,400 in fileSize while on a mobile connection,
                // the message includes the human-readable size; otherwise it is only the name
                // followed by a question mark.
                if (book.fileSize > 150 * 1024 * 1024 && Connectivity.isConnectedMobile(pView.getContext()))
                    book.loaderDownloadDialog.setMessage(MessageFormat.format(pView.getContext().getString(R.string.alert_download_mobile_size_confirmation), book.getName(), book.fileSizeHumanReadable));
                else
                    book.loaderDownloadDialog.setMessage(book.getName() + "?");

                book.loaderDownloadDialog.setButton2(pView.getContext().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        book.loaderDownloadDialog.cancel();
                    }
                });
                book.loaderDownloadDialog.setButton(pView.getContext().getString(R.string.button_dowload), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkBeforeDownloadBook(book);
                    }
                });
                book.loaderDownloadDialog.show();
            }
        } else {
            // First tap: build the detail popup, which is stretched to fill the window unless
            // isTablet3 returns true.
            final Dialog dialog = new Dialog(pView.getContext(), R.style.Theme_Full_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.book_popup);
            if (!Helper.isTablet3(dialog.getContext()))
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);


            dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The default thumbnail is shown until the real image loads.
            ImageLoader.with(activity)
                    .load(book.getThumbnailURL())
                    .placeholder(R.drawable.thumbnail_default, true)
                    .cloneIfLoadedFromMemoryCache(true)
                    .into((ImageView) dialog.findViewById(R.id.image));

            Book.updateRibbon((ImageView) dialog.findViewById(R.id.ribbon), (ImageView) dialog.findViewById(R.id.ribbon_gray), book);

            ((TextView) dialog.findViewById(R.id.textTitle)).setText(book.getName());

            ((TextView) dialog.findViewById(R.id.textDesc)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) dialog.findViewById(R.id.textDesc)).setText(book.getBookDetails(dialog.getContext()));

            // An empty annotation hides its view rather than leaving a blank gap.
            Spanned annotation = book.getBookAnnotation(dialog.getContext());
            if (annotation.length() == 0 )  ((TextView) dialog.findViewById(R.id.textAnnotation)).setVisibility(View.GONE);
            else ((TextView) dialog.findViewById(R.id.textAnnotation)).setText(annotation);

            final Button btn_book_buy = (Button) dialog.findViewById(R.id.btn_book_buy);
            final Button btn_book_download = (Button) dialog.findViewById(R.id.btn_book_download);
            final Button btn_book_update = (Button) dialog.findViewById(R.id.btn_book_update);
            final Button btn_book_delete = (Button) dialog.findViewById(R.id.btn_book_delete);
            final Button btn_book_open = (Button) dialog.findViewById(R.id.btn_book_open);

            final Button btn_demo_download = (Button) dialog.findViewById(R.id.btn_demo_download);
            final Button btn_demo_update = (Button) dialog.findViewById(R.id.btn_demo_update);
            final Button btn_demo_open = (Button) dialog.findViewById(R.id.btn_demo_open);
            final Button btn_demo_delete = (Button) dialog.findViewById(R.id.btn_demo_delete);

            final Button btn_cancel_download = (Button) dialog.findViewById(R.id.btn_cancel_download);

            final View pair_btn1 = dialog.findViewById(R.id.pair_btn1);
            final View pair_btn2 = dialog.findViewById(R.id.pair_btn2);

            // The layout loop below walks exactly these ten entries by index, so any button added
            // here must also change that loop bound.
            final Button buttons[] = new Button[]{
                    btn_book_buy, btn_book_download, btn_book_update, btn_book_delete, btn_book_open,
                    btn_demo_download, btn_demo_update, btn_demo_open, btn_demo_delete, btn_cancel_download
            };

            // Every action button starts hidden; the checks below reveal only those that apply.
            btn_book_buy.setVisibility(View.GONE);
            btn_book_download.setVisibility(View.GONE);
            btn_book_update.setVisibility(View.GONE);
            btn_book_delete.setVisibility(View.GONE);
            btn_book_open.setVisibility(View.GONE);

            btn_demo_open.setVisibility(View.GONE);
            btn_demo_download.setVisibility(View.GONE);
            btn_demo_update.setVisibility(View.GONE);
            btn_demo_delete.setVisibility(View.GONE);

            btn_cancel_download.setVisibility(View.GONE);

            // The demo edition is looked up by demoPublicationId; a null result leaves every demo
            // button hidden and without a listener.
            final Book demopublication =  Publi.activity.library.getBookByID(book.demoPublicationId);
            if (demopublication != null) {
                if (demopublication.getState() == 0)
                    btn_demo_download.setVisibility(View.VISIBLE);

                if (demopublication.getState() == 1 || demopublication.getState() == 2) {
                    btn_demo_open.setVisibility(View.VISIBLE);
                    btn_demo_delete.setVisibility(View.VISIBLE);
                    if (demopublication.getState() == 2)
                        btn_demo_update.setVisibility(View.VISIBLE);
                }

                // Demo download, update and open all go through getPassClick, so the demo book's
                // own onClick chooses what actually happens.
                btn_demo_download.setOnClickListener(getPassClick(dialog, demopublication));
                btn_demo_update.setOnClickListener(getPassClick(dialog, demopublication));
                btn_demo_open.setOnClickListener(getPassClick(dialog, demopublication));
                btn_demo_delete.setOnClickListener(getDeleteClick(pView, dialog, demopublication));
            }

            // Cancel shows if either the book or its demo is in state 3; on Yes, each of the two
            // still in state 3 at that moment is cancelled.
            btn_cancel_download.setVisibility(
                    book.getState() == 3 ||
                     (demopublication != null && demopublication.getState() == 3) ? View.VISIBLE : View.GONE);

            // Listeners are attached even to hidden buttons; hidden ones are removed from the
            // layout further down.
            btn_book_buy.setOnClickListener(getPassClick(dialog, book));
            btn_book_download.setOnClickListener(getPassClick(dialog, book));
            btn_book_open.setOnClickListener(getPassClick(dialog, book));
            btn_book_update.setOnClickListener(getPassClick(dialog, book));
            btn_book_delete.setOnClickListener(getDeleteClick(pView, dialog, book));

            btn_cancel_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A local alert rather than the book's dialog fields; the positive slot holds
                    // Close and the negative slot holds Yes.
                    final AlertDialog alertDownloadDialog = new AlertDialog.Builder(pView.getContext()).create();
                    alertDownloadDialog.setTitle(activity.getString(R.string.alert_cancel_download_title));
                    alertDownloadDialog.setMessage(book.getName() + "?");
                    alertDownloadDialog.setButton(activity.getString(R.string.button_close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int which) {
                            alertDownloadDialog.cancel();
                        }
                    });
                    alertDownloadDialog.setButton2(activity.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int which) {
                            if (book.getState() == 3) book.cancelDownload();
                            if (demopublication != null && demopublication.getState() == 3)  demopublication.cancelDownload();

                            dialog.dismiss();
                        }
                    });
                    alertDownloadDialog.show();
                }
            });

            // HTML5 books get a compatibility notice on devices where isTablet2 is false.
            if (!Helper.isTablet2(activity) && (book.getType() == Book.TYPE_HTML5_BOTH || book.getType() == Book.TYPE_HTML5_LANDSCAPE || book.getType() == Book.TYPE_HTML5_PORTRAIT))
                dialog.findViewById(R.id.incompatible_message).setVisibility(View.VISIBLE);


            // Buy shows when access is missing and the book is not both free and public.
            if (book.getState() == 0 && book.getState() != 3) {
                if ((!book.isFree || !book.isPublic) && !book.accessAllowed) {
                    btn_book_buy.setVisibility(View.VISIBLE);
                }

                // Download is withheld only when the switcher value is "2", isTablet2 is false and
                // the type is 1, 2 or 3.
                if ((book.isFree || book.isPublic) && book.accessAllowed
                        && (!Publi.category_mobileSwitcherState.equals("2") || Helper.isTablet2(activity)
                        || book.getType() != 3 && book.getType() != 2 && book.getType() != 1))  {
                    btn_book_download.setVisibility(View.VISIBLE);
                }
            }

            // States 1 and 2 both have a local copy to delete; only 1 shows Open, and 2 shows
            // Update when the device licence allows it.
            if (book.getState() == 2 || book.getState() == 1) {
                btn_book_delete.setVisibility(View.VISIBLE);

                if (book.getState() == 1)
                    btn_book_open.setVisibility(View.VISIBLE);

                if (book.getState() == 2 && book.accessAllowedOnDevice) {
                    btn_book_update.setVisibility(View.VISIBLE);
                }
            }

            // The column count comes from a resource.
            int btn_cols = dialog.getContext().getResources().getInteger(R.integer.book_detail_btn_cols);
            int btn_rows = 0;

            // Hidden buttons are removed from their parent so they take no grid cell; btn_rows
            // actually counts the visible buttons.
            for (int x = 0; x < 10; x++) {
                Button btn = buttons[x];
                if (btn.getVisibility() == View.GONE) {
                    ((ViewGroup) btn.getParent()).removeView(btn);
                } else {
                    btn_rows += 1;
                }
            }

            // Cells left empty in the last row: with 3 columns and 4 visible buttons, 4 % 3 = 1
            // and 3 − 1 = 2; with 6 visible the result stays 0.
            int missed_btns = btn_rows % btn_cols;
            if (missed_btns != 0) missed_btns = btn_cols - missed_btns;

            // pair_btn2 is kept only when two cells are empty and pair_btn1 when at least one is,
            // so the placeholders fill out the last row.
            if (missed_btns < 2) ((ViewGroup) pair_btn2.getParent()).removeView(pair_btn2);
            if (missed_btns < 1) ((ViewGroup) pair_btn1.getParent()).removeView(pair_btn1);

            dialog.show();
        }
    }

    /**
     * Builds a delete confirmation; Delete calls remove on the target and closes the popup, while
     * Cancel closes only the confirmation and leaves the popup open.
     */
    public static View.OnClickListener getDeleteClick(final View pView, final Dialog dialog, final Book target) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDownloadDialog = new AlertDialog.Builder(pView.getContext()).create();
                alertDownloadDialog.setTitle(pView.getContext().getString(R.string.alert_delete_book_title));
                alertDownloadDialog.setMessage(target.getName() + "?");
                alertDownloadDialog.setButton(pView.getContext().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        alertDownloadDialog.cancel();
                    }
                });
                alertDownloadDialog.setButton2(pView.getContext().getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        target.remove();
                        dialog.dismiss();
                    }
                });
                alertDownloadDialog.show();
            }
        };
    }

    /**
     * Returns a listener that passes the click to a new action for the target, so the target's own
     * state picks the alert, then closes the popup.
     */
    public View.OnClickListener getPassClick(final Dialog dialog, final Book target) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This must be set before onClick runs, or the new action would open another
                // detail popup instead of the alert.
                target.popupShown = true;
                LibraryBookAction libraryBookAction = new LibraryBookAction(activity, target);
                libraryBookAction.onClick(v);
                dialog.dismiss();
            }
        };
    }

    /**
     * First step of every confirmed download; the licence check runs only when enough space is
     * reported.
     */
    private void checkBeforeDownloadBook(final Book book) {
        // With MODE_UNZIP, any non-zero result from checkEnoughSpace counts as too little room.
        boolean enoughSpaceError = Library.checkEnoughSpace(book, Library.MODE_UNZIP) != 0;

        // There isn't enough space.
        if (enoughSpaceError) {
            book.alertDownloadDialog.setTitle(activity.getString(R.string.alert_noroom_title));
            book.alertDownloadDialog.setMessage(activity.getString(R.string.alert_noroom_msg));
            book.alertDownloadDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.button_positive), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    book.alertDownloadDialog.dismiss();
                }
            });
            book.alertDownloadDialog.show();
        }

        if (!enoughSpaceError)
            checkLicenceAccessBeforeDownload(book);
    }

    /**
     * Final step of the download chain.
     */
    private void beginDownload(final Book book) {
        // The previous state is kept on the book before it is overwritten with 3.
        book.preDownloadState = book.getState();
        book.setState(3);
        Publi.activity.library.addBookToDownloadQueue(book);
    }

    /**
     * Logged-out or offline users skip the server check and the download starts at once.
     */
    private void checkLicenceAccessBeforeDownload(final Book book) {
        // The user-info request validates the token before the per-book licence request is made.
        if (API.isLogged() && Publi.activity.isNetworkAvailable())  {
            API.request("/api/user/info", new URLData.JSONResponse() {
                public void onResult(JSONObject result) {
                    // An invalid token logs the user out and stops the chain with no download and
                    // no alert.
                    if (API.isTokenInvalid(result)) {
                        Publi.tokenLogout();
                        return;
                    }

                    // Asks the server whether this device may hold this book's ID.
                    API.request("/api/user/access-allowed-on-device/" + book.ID, new URLData.JSONResponse() {
                        public void onResult(JSONObject json) {
                            if (json != null) {
                                try {
                                    String status = json.getString("status");
                                    // Any status other than "ok" shows the permission alert
                                    // instead of downloading.
                                    if (status.equals("ok")) {
                                        beginDownload(book);
                                    } else {
                                        book.alertDownloadDialog.setTitle(activity.getString(R.string.alert_no_perm_title));
                                        book.alertDownloadDialog.setMessage(activity.getString(R.string.alert_no_perm_msg2));
                                        book.alertDownloadDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.button_positive), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                book.alertDownloadDialog.dismiss();
                                            }
                                        });
                                        book.alertDownloadDialog.show();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(activity, R.string.alert_licence_check, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(activity, R.string.alert_licence_check, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        } else  beginDownload(book);
    }

    /**
     * The login button cancels the current alert and, when the main activity exists, opens login
     * with the given listener.
     */
    public DialogInterface.OnClickListener getNotLoggedClickListener(final Book book, final View.OnClickListener clickListener)  {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if ( book.loaderDownloadDialog != null)
                    book.loaderDownloadDialog.cancel();

                if (Publi.activity != null) {
                    Publi.activity.openLogin(null, -1, clickListener);
                }
            }
        };
    }
}
