/*
 * Shows one document attachment as a square thumbnail with a one-line caption, opens it on tap and
 * offers deletion on long press. loadImage decides what to show: PDFs get a fixed icon, other
 * files are looked up in the thumbnail cache, then scaled from the attachments cache directory on
 * a background scheduler, or downloaded when missing. onThumbnailParcel applies and caches the
 * result on the main thread. The click handlers rely on loadedFile and authorId set beforehand,
 * and the long press path runs onUserLoaded and then onDeleteConfirmed.
 */
package de.elbetec.gg.home.slides.documents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.google.android.gms.internal.measurement.N_2;

import de.elbetec.gg.R;
import de.elbetec.gg.common.ImageZoomController;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.ThumbnailsService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.layout.views.ViewWithTouchEvents;
import de.elbetec.libs.utils.ImageHelper;

import observables.ClickObservable;

import disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import functions.ClickEvents;

import mainthread.AndroidSchedulers;

import operators.EmptyResult;
import operators.MapOperator;
import operators.PeekOperator;

import schedulers.ComputationScheduler;

public class SingleDocumentView extends YLayout  {
    /**
     * Stays -1 until assigned from outside; it is the message id passed to the delete call.
     */
    public long messageId = -1;
    private final YLayout image;
    public WeakReference<Navigator> navigatorReference;
    private final YTextView caption;
    /**
     * URL last shown successfully; loadImage returns early when asked for the same URL again.
     */
    private String loadedUrl;
    /**
     * Kept so a newer loadImage call can dispose an unfinished background load before starting its
     * own.
     */
    private Disposable imageLoaderDisposable;
    private Disposable pdfLoaderDisposable;

    /**
     * Compared with the current user's id to allow deletion, and used as the per-author folder
     * name under the attachments cache.
     */
    public long authorId = -1;

    public SingleDocumentView(Context context) {
        super(new ViewWithTouchEvents(context));
        this.configure(SingleDocumentView::applyRootLayout);
        image = new YLayout(new ImageView(getContext()));
        image.applyStyles("event_card");
        image.view.setElevation(LayoutUtils.dp(2));
        image.setAspectRatio(1);

        // Hidden until loadImage chooses what to display.
        image.setDisplay(YogaDisplay.NONE);
        this.appendChild(image);

        this.caption = new YTextView(getContext());
        this.caption.applyStyles("label.verysmall.lightgray");
        this.caption.setText("");
        this.caption.getTextView().setLines(1);
        this.caption.configure(SingleDocumentView::applyCaptionLayout);
        this.appendChild(caption);


        image.view.setOnClickListener(
                view -> {
                    // The extension check ignores case, so "Scan.PDF" takes the PDF path too.
                    if(loadedFile.toLowerCase().endsWith(".pdf")) {
                        // PDF is taken from the attachments cache directory
                        File cacheDir = getContext().getCacheDir();
                        // Null when the name resolves outside the author's folder; the tap is then
                        // ignored.
                        File imageFile = attachmentFile(cacheDir, String.valueOf(authorId), loadedFile);
                        if (imageFile == null) {
                            return;
                        }

                        Uri contentUri = FileProvider.d(getContext(), imageFile);
                        // anderes Programm Öffnen um PDF zu bearbeiten
                        Intent intent = new Intent();
                        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        intent.setType("application/pdf");
                        intent.setAction(Intent.ACTION_VIEW);

                        // When no app handles ACTION_VIEW for PDFs, the intent falls back to
                        // ACTION_SEND with the file as EXTRA_STREAM; otherwise the URI is also set
                        // as data for viewers.
                        List<ResolveInfo> appList = getContext().getPackageManager().queryIntentActivities(intent, 0);
                        if(appList.size() == 0) {
                            intent.setAction(Intent.ACTION_SEND);
                        } else {
                            intent.setData(contentUri);
                        }

                        // The receiving app needs this flag to read the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent shareIntent = Intent.createChooser(intent, loadedFile);
                        getContext().startActivity(shareIntent);
                    } else {
                        // Any non-PDF file opens in the zoom screen, which gets the file name and
                        // author id rather than a full path.
                        Intent myIntent = new Intent(getContext(), ImageZoomController.class);
                        myIntent.putExtra("imagePath", loadedFile);
                        myIntent.putExtra("author", String.valueOf(authorId));
                        getContext().startActivity(myIntent);
                    }
                }
        );

        // long click asks to delete the document; only its author may do so
        image.view.setOnLongClickListener(x -> {
            // The navigator is held weakly; if it is gone the long press is not consumed.
            Navigator navigator =navigatorReference.get();
            if(navigator == null) return false;
            UserService userService = Registry.getInstance().resolve(UserService.class);

            // The popup is shown only after the last user is loaded, because its content depends
            // on who is the author.
            userService.getLastUser().flatMap((de.elbetec.gg.model.User user) -> onUserLoaded(navigator, user)).subscribe();
            return true;
        });
    }

    public MapOperator onUserLoaded(Navigator navigator, de.elbetec.gg.model.User user) {
        PopUp confirmPopUp;
        if (user.id == authorId) {
            confirmPopUp = PopUp.confirm("", CommonUtils.i18n("confirm_delete_document"));
        } else {
            confirmPopUp = PopUp.alert("", CommonUtils.i18n("cannot_delete_partner_message"));
        }

        navigator.showPopUp(confirmPopUp);
        // Only the OK click of the popup is routed on to onDeleteConfirmed.
        return new MapOperator(confirmPopUp.okClick(), clickType -> onDeleteConfirmed(user, navigator, (PopUp.ClickType) clickType), 1);
    }

    public PopUp.ClickType onDeleteConfirmed(de.elbetec.gg.model.User user, Navigator navigator, PopUp.ClickType clickType) {
        // Checked again, because the alert shown to non-authors also has an OK button that leads
        // here.
        if (user.id == authorId) {
            ((BackendService) N_2.e("dc:", "deleting", BackendService.class)).deleteMessageSync(messageId);
        }
        // The popup is closed whether or not anything was deleted.
        navigator.closePopUp();
        return clickType;
    }

    /**
     * Starts empty, so a tap before any loadImage call takes the image branch with an empty name.
     */
    private String loadedFile = "";

    public void loadImage(String fileName, String url) {
        // Set before the early return, so the click handlers use the newest name even when the URL
        // is unchanged.
        loadedFile = fileName;

        if(this.loadedUrl != null && this.loadedUrl.equals(url)) {
            Log.d("thc:", "already loaded, skip reload");
            return;
            // gewünschtes Bild bereits geladen ..
        }

        // Stops an older load so its late result cannot replace the image for the new document.
        if(imageLoaderDisposable != null && !imageLoaderDisposable.isDisposed()) {
            imageLoaderDisposable.dispose();
        }

        ImageView iv = ((ImageView) image.view);
        // Clears the previous bitmap so a recycled view does not show the old document while
        // loading.
        iv.setImageBitmap(null);
        iv.setClipToOutline(true);


        // PDFs are never decoded; the icon is shown and the URL recorded so the same call is
        // skipped next time.
        if (fileName.toLowerCase().endsWith(".pdf")) {
            image.setDisplay(YogaDisplay.FLEX);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv.setImageResource(R.drawable.pdf);

            this.loadedUrl = url;
            return;
        }

        image.setDisplay(YogaDisplay.FLEX);
        image.setAspectRatio(1);

        ThumbnailsService thumbnailsService = Registry.getInstance().resolve(ThumbnailsService.class);

        // Only a non-empty URL is used as a cache key.
        if(url != null && !url.equals("")) {
            Bitmap cached = thumbnailsService.getThumbnail(url);
            if (cached != null) {

                // cache-hit
                Log.d("thc:", "cache hit!");
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageBitmap(cached);
                loadedUrl = url;
                return;
            }
        }


        Log.d("thc:", "cache miss, try to get thumbnail " + url);


        // noncached ..
        imageLoaderDisposable = new PeekOperator(ClickObservable
                .of(new RxParcel("").setMeta("url", url).setMeta("filename", fileName).setMeta("author", authorId + ""))
                .observeOn(ComputationScheduler.INSTANCE)
                .flatMap((RxParcel data) -> {
                    // Runs on the computation scheduler; the inputs travel in the parcel's
                    // metadata rather than being read from fields.
                    String filename = data.gettMeta("filename");
                    String downloadUrl = data.gettMeta("url");
                    String author = data.gettMeta("author");
                    File cacheDir = getContext().getCacheDir();
                    // A name escaping the author folder gives an empty result, so nothing is
                    // shown.
                    File imageFile = attachmentFile(cacheDir, author, filename);
                    if (imageFile == null) {
                        return EmptyResult.INSTANCE;
                    }

                    Log.d("dc:", "image exists: " + imageFile.exists() + " thread: " + Thread.currentThread());

                    if(imageFile.exists()) {

                        ImageHelper.Dimensions dimensions = ImageHelper.getDimensions(imageFile.getAbsolutePath());


                        // The thumbnail is scaled down to 120 dp wide from the image's real width
                        // read from the file header.
                        int thumbWidth = LayoutUtils.dp(120);

                        Bitmap scaled =  ImageHelper.resizeToBitmap(imageFile.getAbsolutePath(), thumbWidth, dimensions.width);

                        return ClickObservable.of(data.setMeta("bmp",scaled));

                    } else {
                        // download!!

                        if(downloadUrl != null && !downloadUrl.equals("")) {
                            BackendService backendService = Registry.getInstance().resolve(BackendService.class);
                            // The download starts, but nothing is shown now; since loadedUrl is
                            // not set, a later loadImage call with the same URL tries again and
                            // finds the file.
                            backendService.downloadAttachment(filename, downloadUrl, author);
                        }
                        return EmptyResult.INSTANCE;
                    }

                })
                .observeOn(AndroidSchedulers.mainThread()),
                (RxParcel data) -> onThumbnailParcel(thumbnailsService, data),
                ClickEvents.NO_ACTION)
                .subscribe();


    }

    /**
     * Runs on the main thread with the scaled bitmap placed in the parcel under "bmp".
     */
    public void onThumbnailParcel(ThumbnailsService thumbnailsService, RxParcel data) {
        Bitmap scaled = data.gettMeta("bmp");
        ImageView imageView = ((ImageView) image.view);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String downloadUrl = data.gettMeta("url");
        imageView.setImageBitmap(scaled);
        imageView.setClipToOutline(true);

        // add to ThumbCache ..
        thumbnailsService.cacheThumbnail(downloadUrl, scaled);

        // An empty URL is never recorded, so loads without a URL are not skipped later.
        if(!downloadUrl.equals("")) {
            loadedUrl = downloadUrl;
        }

    }

    public void setCaption(String caption) {
        this.caption.setText(caption);
    }

    /**
     * Builds cacheDir/attachments/<author>/<fileName> and returns it only if its canonical path
     * stays inside the author folder. For example, author "7" with "../8/a.jpg" resolves to
     * attachments/8/a.jpg and gives null; the added separator also keeps attachments/70 from
     * matching attachments/7.
     */
    private static File attachmentFile(File cacheDir, String author, String fileName) {
        File baseDir = new File(cacheDir.getAbsolutePath() + "/attachments/" + author);
        File file = new File(baseDir.getAbsolutePath() + "/" + fileName);
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            // A failure to resolve canonical paths is treated like an escaping name.
            return null;
        }
        return file;
    }

    public void hideImage() {
        // Hides the thumbnail but leaves the caption visible.
        image.setDisplay(YogaDisplay.NONE);
    }


    public static void applyRootLayout(YLayout layout) {
        // Each document view takes flexible space but never more than a third of its parent's
        // width.
        layout.setMaxWidthPercent(33);
        layout.setFlex(1);
        layout.setPadding(YogaEdge.TOP, LayoutUtils.dp(10));

        layout.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(8));
    }

    public void setNavigator(Navigator navigator) {
        // Held weakly so this view does not keep the navigator alive.
        this.navigatorReference = new WeakReference<>(navigator);
    }


    public static void applyCaptionLayout(YLayout layout) {
        layout.setMargin(YogaEdge.TOP, LayoutUtils.dp(3));
    }
}
