/*
 * Builds a DatabaseService directly on the Robolectric application and registers it by hand, with
 * no AppRule or backend. The tests then write through the DAOs of its default session and read
 * back, checking links from events to children, the query the chat uses and the count of pending
 * uploads.
 */
package de.elbetec.gg.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import de.elbetec.gg.common.db.DaoSession;
import de.elbetec.gg.common.db.EventDao;
import de.elbetec.gg.common.db.MessageDao;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.EventToChild;
import de.elbetec.gg.model.Message;
import de.elbetec.libs.common.Registry;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseServiceTest {

    private DaoSession session;

    @Before
    public void openDatabase() {
        DatabaseService service = new DatabaseService(RuntimeEnvironment.getApplication());
        // The entry is set by hand because no application wiring runs here; the key joins
        // "TypeKey_" and the class name.
        Registry.getInstance().setEntry("TypeKey_" + DatabaseService.class.getName(), service);
        session = service.getDefSession();
    }

    @Test
    public void eventIsReadBackWithItsChildren() {
        Event event = new Event();
        event.title = "Schwimmen";
        // save assigns event.id, which the link rows below refer to.
        session.getEventDao().save(event);
        for (long childId : new long[] {7, 9}) {
            EventToChild link = new EventToChild();
            link.eventId = event.id;
            link.childId = childId;
            session.getEventToChildDao().save(link);
        }
        EventToChild otherEvent = new EventToChild();
        // A link to the next event id must not appear among this event's children.
        otherEvent.eventId = event.id + 1;
        otherEvent.childId = 5;
        session.getEventToChildDao().save(otherEvent);

        // detachAll empties the DAO's identity scope, so load reads the row from the database and
        // returns a new object, which is what assertNotSame checks.
        session.getEventDao().detachAll();
        Event loaded = session.getEventDao().load(event.id);
        assertNotSame(event, loaded);
        assertEquals("Schwimmen", loaded.title);
        loaded.loadRelations();
        assertEquals(Arrays.asList(7L, 9L), loaded.childIds);
    }

    @Test
    public void partnerChatListsItsOwnMessagesInOrderAndDirtyOnesAreCounted() {
        // Only two of the four messages qualify: the one with eventId 11 and the one for partner 4
        // are filtered out.
        Message later = message(3, null, new Date(2000));
        Message earlier = message(3, null, new Date(1000));
        message(3, 11L, new Date(500));
        message(4, null, new Date(500));
        // later alone is saved again as clean; the count of three below expects the other three,
        // saved as created, to be dirty.
        later.dirty = false;
        session.getMessageDao().save(later);
        session.getMessageDao().detachAll();

        // the chat's query (SingleChatView.loadMessages)
        QueryBuilder<Message> qb = session.getMessageDao().queryBuilder();
        // The conditions are joined with AND: partner 3, not deleted, and attached to no event.
        qb.where(MessageDao.Properties.Partner.eq(3L), MessageDao.Properties.Deleted.eq(false),
                MessageDao.Properties.EventId.isNull());
        qb.orderAsc(MessageDao.Properties.Date);
        // The server id only orders messages whose dates are equal.
        qb.orderAsc(MessageDao.Properties.ServerId);
        List<Message> chat = qb.list();
        assertEquals(2, chat.size());
        assertEquals(earlier.id, chat.get(0).id);
        // later's text was built from its date, so here it is "text 2000".
        assertEquals("text " + later.date.getTime(), chat.get(1).text);

        // the sync's check for pending uploads (BackendService.needsToSync)
        QueryBuilder<Message> dirty = session.getMessageDao().queryBuilder();
        dirty.where(MessageDao.Properties.Dirty.eq(true));
        assertEquals(3, dirty.count());
        assertEquals(0, session.getEventDao().queryBuilder()
                .where(EventDao.Properties.Dirty.eq(true)).count());
    }

    private Message message(long partner, Long eventId, Date date) {
        Message m = new Message();
        m.partner = partner;
        m.eventId = eventId;
        m.date = date;
        // The text carries the date's milliseconds, so each row can be told apart after reloading.
        m.text = "text " + date.getTime();
        session.getMessageDao().save(m);
        return m;
    }
}
