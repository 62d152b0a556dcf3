package de.elbetec.gg.home.slides.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.Message;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.utils.ImageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Picks a photo (camera or gallery) or a PDF for a chat, event or document message and copies it
 * into the attachments cache, from where BackendService uploads it; renders chat and event exports
 * as PDF. Activity and permission results arrive as the AppService parcels "activity_result" and
 * "permissions_result" that RootController sends.
 */
public class ChatDelegate {
    /**
     * The codes must differ from each other, because a result is accepted only when its
     * requestCode equals pendingRequest.
     */
    private static final int REQUEST_PHOTO = 104;
    private static final int REQUEST_GALLERY = 105;
    private static final int REQUEST_PDF = 106;
    private static final int REQUEST_PHOTO_PERMISSIONS = 107;

    /**
     * Picked files are kept in cacheDir/attachments/<userId>/, where the upload looks for them.
     */
    public Long userId;
    private Navigator navigator;
    /**
     * The request this delegate waits for; results of any other request, e.g. of another screen's
     * delegate, are skipped.
     */
    private int pendingRequest = -1;
    private File photoFile;
    /**
     * waitForGalleryImage merges the value held when it is called, so waitForPhotoPermission must
     * run before it for a permission result to start the camera.
     */
    private f2.c permissionResults = n2.n_2.h;

    public void setNavigator(Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * action is "photo", "gallery" or "pdf" (GetFileActionsView). The camera first needs its
     * permission, asked for here and awaited in waitForPhotoPermission.
     */
    public void pickContent(String action, Navigator navigator) {
        this.navigator = navigator;
        navigator.closeFlyOut();
        if (action.equals("photo")) {
            // Only the first entry is checked, but all of PHOTO_PERMISSIONS are requested.
            if (navigator.controller.checkSelfPermission(GGConstants.PHOTO_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                // Set so that awaited lets this request's permissions_result through.
                pendingRequest = REQUEST_PHOTO_PERMISSIONS;
                navigator.controller.requestPermissions(GGConstants.PHOTO_PERMISSIONS, REQUEST_PHOTO_PERMISSIONS);
            }
            return;
        }
        boolean pdf = action.equals("pdf");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(pdf ? "application/pdf" : "image/*");
        start(intent, pdf ? REQUEST_PDF : REQUEST_GALLERY);
    }

    private void takePhoto() {
        // The name is unique to the second; a second photo within the same second reuses the file.
        photoFile = new File(navigator.controller.getCacheDir(), "photos/IMG_" + DateHelper.format(new Date(), "yyyyMMdd_HHmmss") + ".jpg");
        photoFile.getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes straight into photoFile through the content URI and its write grant.
        // Its result then carries no data, which is why copyPickedFile skips the data check for
        // REQUEST_PHOTO.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.d(navigator.controller, photoFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(intent, REQUEST_PHOTO);
    }

    private void start(Intent intent, int requestCode) {
        // Set before the activity starts, so its result can be matched.
        pendingRequest = requestCode;
        navigator.controller.startActivityForResult(intent, requestCode);
    }

    private f2.b_2 awaited(String message) {
        return new n2.p_2<RxParcel>(Registry.getInstance().resolve(AppService.class).subject,
                parcel -> message.equals(parcel.message) && (Integer) parcel.gettMeta("requestCode") == pendingRequest, 0);
    }

    /**
     * Starts the camera once the permission asked for in pickContent is granted. The wait is part
     * of the stream waitForGalleryImage returns, so it ends with that subscription.
     */
    public void waitForPhotoPermission() {
        permissionResults = awaited("permissions_result").c(this::onPhotoPermission);
    }

    private f2.c onPhotoPermission(RxParcel parcel) {
        // Reset so the same result is handled only once. If the permission is denied, no photo is
        // taken and nothing is emitted.
        pendingRequest = -1;
        if ((Boolean) parcel.gettMeta("granted")) {
            takePhoto();
        }
        return n2.n_2.h;
    }

    /**
     * Emits, for each picked file, a parcel with meta "user" (the current User) and "path" (the
     * file name in cacheDir/attachments/<userId>/).
     */
    public f2.b_2 waitForGalleryImage() {
        return f2.b_2.h(awaited("activity_result").c(this::copyPickedFile), permissionResults);
    }

    /**
     * Photos above BackendService.UPLOAD_BYTES_LIMIT are stored smaller (at most 1600 px wide, as
     * JPEG); a file still above it is dropped with an alert.
     */
    private f2.c copyPickedFile(RxParcel parcel) throws IOException {
        // The code is read and then cleared, so a late or repeated result for the same request is
        // skipped.
        int requestCode = pendingRequest;
        pendingRequest = -1;
        Intent data = parcel.gettMeta("data");
        // A cancelled pick, or a gallery or PDF result without a URI, ends with nothing emitted.
        if ((Integer) parcel.gettMeta("resultCode") != Activity.RESULT_OK
                || (requestCode != REQUEST_PHOTO && (data == null || data.getData() == null))) {
            return n2.n_2.h;
        }
        Context context = navigator.controller;
        String name;
        InputStream in;
        if (requestCode == REQUEST_PHOTO) {
            name = photoFile.getName();
            in = new FileInputStream(photoFile);
        } else {
            // the time keeps two picks with the same name apart
            name = DateHelper.format(new Date(), "yyyyMMddHHmmss") + "_" + displayName(context, data.getData());
            // The suffix matters: files ending in ".pdf" are never resized below.
            if (requestCode == REQUEST_PDF && !name.toLowerCase().endsWith(".pdf")) name += ".pdf";
            in = context.getContentResolver().openInputStream(data.getData());
        }
        File file = new File(context.getCacheDir(), "attachments/" + userId + "/" + name);
        file.getParentFile().mkdirs();
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        // The camera's copy in cacheDir/photos is no longer needed once it is in attachments.
        if (requestCode == REQUEST_PHOTO) photoFile.delete();

        if (!name.toLowerCase().endsWith(".pdf") && file.length() > BackendService.UPLOAD_BYTES_LIMIT) {
            ImageHelper.Dimensions size = ImageHelper.getDimensions(file.getAbsolutePath());
            // The width is capped at 1600. For example, a 4000 px wide photo becomes 1600 px, and
            // a 1200 px one keeps its width but is re-encoded as JPEG at quality 80.
            Bitmap bitmap = ImageHelper.resizeToBitmap(file.getAbsolutePath(), Math.min(size.width, 1600), size.width);
            // If decoding fails, the file stays as it was, and the size check below then drops it
            // if it is too big.
            if (bitmap != null) {
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
            }
        }
        if (file.length() > BackendService.UPLOAD_BYTES_LIMIT) {
            file.delete();
            navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), CommonUtils.i18n("file_too_big")));
            return n2.n_2.h;
        }
        // Copied into an effectively final local so the lambda can use it.
        String path = name;
        return new n2.k_2<User>(Registry.getInstance().resolve(UserService.class).getLastUser(),
                user -> new RxParcel("file").setMeta("user", user).setMeta("path", path), 1);
    }

    private static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // getName strips any path from the provider's name, so the copy stays inside
            // attachments/<userId>/.
            if (cursor != null && cursor.moveToFirst()) return new File(cursor.getString(0)).getName();
        }
        // Without a display name, the last segment of the URI path is used.
        return new File(uri.getPath()).getName();
    }

    /**
     * The messages as text, each under its date and author (partnerName or "Ich"), in
     * cacheDir/attachments/chatexport/<fileName>; null if the file cannot be written.
     */
    public File exportPDF(List<Message> messages, long partnerId, String fileName, String title, String partnerName, Context context) {
        PdfPages pages = new PdfPages(title);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(10);
        for (Message message : messages) {
            // Every message not written by partnerId is labelled "Ich".
            String author = message.author == partnerId ? partnerName : "Ich";
            pages.addText(DateHelper.format(message.date, "dd.MM.yyyy HH:mm") + " " + author + ":\n"
                    + (message.text.isEmpty() ? message.fileName : message.text), paint);
        }
        try {
            return pages.save(context, fileName);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Draws the list's rows as they show in listView, scaled to the page width, into
     * cacheDir/attachments/chatexport/<fileName>.
     */
    public void createPdf(Context context, String title, ListAdapter adapter, ListView listView, String fileName) throws IOException {
        PdfPages pages = new PdfPages(title);
        int width = listView.getWidth();
        // listView must already be laid out, with a width above 0. For example, CONTENT_WIDTH 515
        // over a 1080 px list gives a scale of about 0.477.
        float scale = (float) PdfPages.CONTENT_WIDTH / width;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as convertView gives a fresh view for each row, so rows are not
            // recycled while they are drawn.
            View row = adapter.getView(i, null, listView);
            // Exact width and unbounded height, so each row takes its natural height.
            row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, width, row.getMeasuredHeight());
            // Page space is reserved in PDF points, which is the row height times scale.
            Canvas canvas = pages.next(row.getMeasuredHeight() * scale);
            canvas.scale(scale, scale);
            row.draw(canvas);
            // Matches the save in next; skipping it would leave the translation and scale on the
            // page canvas.
            canvas.restore();
        }
        pages.save(context, fileName);
    }

    /**
     * OK passes the string on; any other choice ends the chain. The pop-up closes either way.
     */
    public static Object handlePopUpClick(Navigator navigator, String value, PopUp.ClickType type) {
        navigator.closePopUp();
        return type == PopUp.ClickType.ok ? f2.b_2.g(value) : n2.n_2.h;
    }

    /**
     * A4 pages headed by the title; blocks go one below the other, and one that does not fit
     * starts a new page.
     */
    private static class PdfPages {
        /**
         * A4 in PDF points (1/72 inch): 595 × 842, which leaves 515 points of content width.
         */
        static final int WIDTH = 595, HEIGHT = 842, MARGIN = 40, CONTENT_WIDTH = WIDTH - 2 * MARGIN;
        final PdfDocument document = new PdfDocument();
        PdfDocument.Page page;
        float y;

        PdfPages(String title) {
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(16);
            addText(title, paint);
        }

        /**
         * A canvas translated to the block's place; the caller restores it after drawing.
         */
        Canvas next(float height) {
            // The first call, made for the title, opens page 1. A block taller than a whole page
            // still starts on a fresh page.
            if (page == null || y + height > HEIGHT - MARGIN) {
                if (page != null) document.finishPage(page);
                // getPages lists only finished pages, so the new page is numbered one higher.
                page = document.startPage(new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, document.getPages().size() + 1).create());
                y = MARGIN;
            }
            Canvas canvas = page.getCanvas();
            canvas.save();
            canvas.translate(MARGIN, y);
            y += height;
            return canvas;
        }

        void addText(String text, TextPaint paint) {
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, CONTENT_WIDTH).build();
            // 8 points of space below each block.
            Canvas canvas = next(layout.getHeight() + 8);
            layout.draw(canvas);
            canvas.restore();
        }

        File save(Context context, String fileName) throws IOException {
            // The title in the constructor always opens a page, so page is never null here.
            document.finishPage(page);
            File file = new File(context.getCacheDir(), "attachments/chatexport/" + fileName);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                document.writeTo(out);
            } finally {
                // The document is closed even if writing fails, so save can be called only once
                // per PdfPages.
                document.close();
            }
            return file;
        }
    }
}
