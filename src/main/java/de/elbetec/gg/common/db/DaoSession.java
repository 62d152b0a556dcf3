/*
 * Builds one DAO per entity for a session. For each of the six DAO classes it clones the config
 * DaoMaster registered, gives the clone this session's identity scope, creates the DAO on it and
 * registers it under its entity class. The getters hand out these same DAO instances for the
 * session's whole life.
 */
package de.elbetec.gg.common.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import de.elbetec.gg.model.Category;
import de.elbetec.gg.model.Document;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.EventToChild;
import de.elbetec.gg.model.Message;
import de.elbetec.gg.model.SharedKey;

/**
 * Holds one DAO per entity, each on its own copy of the DaoConfig with the session's identity
 * scope.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Each session works on its own copies, so the identity scope set here stays with this session
     * and does not touch the master's map.
     */
    private final DaoConfig categoryDaoConfig;
    private final DaoConfig documentDaoConfig;
    private final DaoConfig eventDaoConfig;
    private final DaoConfig eventToChildDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig sharedKeyDaoConfig;

    private final CategoryDao categoryDao;
    private final DocumentDao documentDao;
    private final EventDao eventDao;
    private final EventToChildDao eventToChildDao;
    private final MessageDao messageDao;
    private final SharedKeyDao sharedKeyDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null for a DAO class DaoMaster did not register, and clone then throws a
        // NullPointerException; the same holds for each config below.
        categoryDaoConfig = daoConfigMap.get(CategoryDao.class).clone();
        categoryDaoConfig.initIdentityScope(type);

        documentDaoConfig = daoConfigMap.get(DocumentDao.class).clone();
        documentDaoConfig.initIdentityScope(type);

        eventDaoConfig = daoConfigMap.get(EventDao.class).clone();
        eventDaoConfig.initIdentityScope(type);

        eventToChildDaoConfig = daoConfigMap.get(EventToChildDao.class).clone();
        eventToChildDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        sharedKeyDaoConfig = daoConfigMap.get(SharedKeyDao.class).clone();
        sharedKeyDaoConfig.initIdentityScope(type);

        categoryDao = new CategoryDao(categoryDaoConfig, this);
        documentDao = new DocumentDao(documentDaoConfig, this);
        eventDao = new EventDao(eventDaoConfig, this);
        eventToChildDao = new EventToChildDao(eventToChildDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        sharedKeyDao = new SharedKeyDao(sharedKeyDaoConfig, this);

        // registerDao keys each DAO by its entity class, which is how session-level insert, load
        // and delete calls find the DAO for an object.
        registerDao(Category.class, categoryDao);
        registerDao(Document.class, documentDao);
        registerDao(Event.class, eventDao);
        registerDao(EventToChild.class, eventToChildDao);
        registerDao(Message.class, messageDao);
        registerDao(SharedKey.class, sharedKeyDao);
    }

    /**
     * Returns the instance built in the constructor, so repeated calls give the same DAO.
     */
    public CategoryDao getCategoryDao() {
        return categoryDao;
    }

    public DocumentDao getDocumentDao() {
        return documentDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public EventToChildDao getEventToChildDao() {
        return eventToChildDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public SharedKeyDao getSharedKeyDao() {
        return sharedKeyDao;
    }
}
