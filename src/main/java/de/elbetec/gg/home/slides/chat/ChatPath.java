/*
 * Describes one chat message as a list entry and picks which cell class displays it. Its type
 * string is one of ChatInfoCell, ChatMyCell, ChatPartnerCell or ChatDeleted. createView builds the
 * matching cell from that string. setupView fills a cell with text, date, status and attachment,
 * and for partner and deleted messages it marks the message read through the backend. That step
 * raises the local status so a later setup of the same entry sends no second request.
 */
package de.elbetec.gg.home.slides.chat;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.model.Message;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.list.ListPath;

import java.util.Date;

public class ChatPath extends ListPath {
    public String text;
    public Date date;
    public byte status;
    public long localId;
    public Long serverId;
    public String imageUrl;
    public String imageName;
    public String author;
    public Byte msg_type;

    /**
     * msg_type must not be null, because its byte value is read. Info type wins over ownership, so
     * an own message of type 1 still becomes an info cell.
     */
    private ChatPath(final String text, final Date date, final boolean myMessage, final byte status, final long localId, final Long serverId,
                     final String imageUrl, final String imageName, final String author, final Byte msg_type) {
        this.text = text;
        this.date = date;
        this.status = status;
        this.localId = localId;
        this.msg_type = msg_type;

        // message type 1 is an info message
        if (msg_type.byteValue() == 1) {
            this.type = "ChatInfoCell";
        } else if (myMessage) {
            this.type = "ChatMyCell";
        } else { // partnerMessage
            this.type = "ChatPartnerCell";
            // Only a partner message whose text equals "deleted_by_partner" exactly becomes a
            // deleted cell; the same text from the user stays a ChatMyCell.
            if("deleted_by_partner".equals(text)) { this.type = "ChatDeleted"; }
        }
        this.serverId = serverId;
        this.imageUrl = imageUrl;
        this.imageName = imageName;
        this.author = author;
    }

    /**
     * partnerId must not be null, because it is unboxed for the comparison.
     */
    public static ChatPath createFromMessage(final Message message, final Long partnerId) {
        // The message is treated as the user's own when its author is not the partner. The
        // author id is also used as the attachment cache folder name.
        return new ChatPath(message.text, message.date, message.author != partnerId.longValue(), message.status, message.id, message.serverId,
                message.fileLink, message.fileName, String.valueOf(message.author), message.type);
    }

    /**
     * True only for a non-null view that is shown and whose on-screen rectangle overlaps the
     * device's full display bounds.
     */
    public static boolean isVisible(final View view) {
        if (view == null) {
            return false;
        }
        if (!view.isShown()) {
            return false;
        }
        final Rect actual = new Rect();
        view.getGlobalVisibleRect(actual);

        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        final Rect screen = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Rect.intersect also shrinks actual to the overlap; only its boolean result is used here.
        return actual.intersect(screen);
    }

    @Override
    public View createView(final ViewGroup parent) {
        // The strings must match the ones the constructor assigns exactly; any other type gives
        // null.
        if (this.type.equals("ChatMyCell")) {
            return new ChatMyCell(parent.getContext());
        }
        if (this.type.equals("ChatPartnerCell")) {
            return new ChatPartnerCell(parent.getContext());
        }
        if (this.type.equals("ChatInfoCell")) {
            return new ChatInfoCell(parent.getContext());
        }
        if (this.type.equals("ChatDeleted")) {
            return new ChatDeleted(parent.getContext());
        }
        return null;
    }

    @Override
    public void setupView(final View convertView) {
        // The cell classes all extend ChatCommonCell side by side, so at most one of these
        // instanceof checks is true for a given view.
        if (convertView instanceof ChatMyCell) {
            final ChatMyCell view = (ChatMyCell) convertView;
            view.setStatusIcon(this.status);
            view.setDate(this.date);
            view.setText(this.text);
            view.displayImage(this.imageName, this.imageUrl, this.author);
        }
        if (convertView instanceof ChatInfoCell) {
            final ChatInfoCell view = (ChatInfoCell) convertView;
            view.setDate(this.date);
            view.setText(this.text);
        } else if (convertView instanceof ChatPartnerCell) {
            final ChatPartnerCell view = (ChatPartnerCell) convertView;
            view.setText(this.text);
            view.setDate(this.date);
            view.displayImage(this.imageName, this.imageUrl, this.author);
            // Statuses below 4 are raised by OR with 6 before being sent: 0 becomes 6, 1 and 3
            // become 7. Because the result is at least 4, setting up the same entry again does not
            // send another request.
            if (this.status < 4) {
                status |= 6;
                Log.d("cp:", "marking message read: message id: " + this.serverId);
                Registry.getInstance().resolve(BackendService.class).markMessageRead(this.serverId, this.status);
            }
        } else if (convertView instanceof ChatDeleted) {
            // Same read marking as partner cells; nothing else is set, since the deleted cell's
            // text is fixed.
            if (this.status < 4) {
                status |= 6;
                Registry.getInstance().resolve(BackendService.class).markMessageRead(this.serverId, this.status);
            }
        }
    }
}
