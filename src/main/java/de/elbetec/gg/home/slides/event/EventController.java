/*
 * Shows the details of one event by reading its id, a deleted flag and a clicked date from the
 * launching intent and passing them to an EventView. When the flag is set, a confirm pop-up offers
 * to delete the event too. An ok answer marks the stored event deleted, starts an event sync,
 * broadcasts "updated_events" and then closes the screen, while cancelling keeps both the event
 * and the screen.
 */
package de.elbetec.gg.home.slides.event;

import android.os.Bundle;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.db.EventDao;
import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.utils.DateHelper;

import java.util.Date;

import n2.m_2;
import n2.p_2;
import n2.z_2;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class EventController extends RootController {

    private EventView e_view;
    private Event event;
    private Date clickedDate;

    /**
     * Loads the row by primary key and sets dirty and deleted, so the next sync sends the change.
     * If no row has that id, nothing is written, yet the sync and the broadcast still run.
     */
    public static void removeEventById(EventController controller, Long eventId, PopUp.ClickType clicked) {
        AbstractDao eventDao = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getEventDao();
        QueryBuilder qb = eventDao.queryBuilder();
        qb.where( EventDao.Properties.Id.eq( eventId ));
        controller.event = (Event) qb.unique();
        if (controller.event != null) {
            controller.event.dirty = true;
            controller.event.deleted = true;
            controller.event.deletedByPartner = 3;
            eventDao.update(controller.event);
        }
        Registry.getInstance().resolve(BackendService.class).syncEvents();
        Registry.getInstance().resolve(AppService.class).send(new RxParcel("updated_events"));
    }

    private static void finishOnClick(EventController controller, PopUp.ClickType clicked) {
        controller.finish();
    }

    static boolean isOkClick(PopUp.ClickType type) {
        return type == PopUp.ClickType.ok;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Absent extras give id -1 and deleted false. The clickedDate string must follow the
        // fourteen-digit year-to-second pattern passed to DateHelper.parse.
        Long eventId = getIntent().getLongExtra("id", -1);
        boolean deleted = getIntent().getBooleanExtra("deleted", false);
        this.clickedDate = DateHelper.parse(getIntent().getStringExtra("clickedDate"), "yyyyMMddHHmmss");
        navigator.titleBar.setTitle(CommonUtils.i18n( "Termin Info" ));
        this.e_view = new EventView(this, eventId, clickedDate, deleted);
        navigator.setContentView(this.e_view);
        if (deleted) {
            PopUp popUp = new PopUp(PopUp.Type.confirm, "", CommonUtils.i18n("confirm_event_deleted_partner"));
            popUp.confirmLabel = CommonUtils.i18n("delete_event_too");
            popUp.cancelLabel = CommonUtils.i18n("keep_event");
            navigator.showPopUp(popUp);

            // on "ok": mark the event deleted in the background, then close this screen
            z_2 okClicks = new p_2(popUp.subject, type -> isOkClick((PopUp.ClickType) type), 0)
                    .i(t2.e_2.b);
            z_2 removed = new m_2(okClicks, type -> removeEventById(this, eventId, (PopUp.ClickType) type), k2.b_2.d)
                    .i(e2.c.a());
            // The finish step is chained after the removal step, so the screen closes only after
            // the update, sync call and broadcast are issued. The subscription is kept in
            // disposables with the controller's others.
            this.disposables.add(
                    new m_2(removed, type -> finishOnClick(this, (PopUp.ClickType) type), k2.b_2.d).j()
            );
        }
    }

    /**
     * No state of its own is saved, so on recreation onCreate reads everything again from the
     * intent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

}
