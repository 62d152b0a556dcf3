/*
 * Manages the user's public/private key pair and the 32-byte symmetric keys shared with partners,
 * keeping shared keys in a local greenDAO table and on the backend. prepareToEncryption is where
 * most chains start: it takes the current user from UserService and gets a key pair from the
 * KeysHolder, from the account data, or by generating and exporting a new pair. It returns an
 * RxParcel carrying "user_public" and "user_private" metadata. Shared-key flows pass that parcel
 * through static step methods that look up, fetch, create, save or re-share a key, signalling the
 * outcome through the parcel's type and message. Decoded symmetric keys are cached by server id in
 * encCache, and clean resets both the holder and the cache. Error branches send a timestamped,
 * semicolon-separated line to LogService.
 */
package de.elbetec.gg.common.services;

import O0.E_2;

import android.util.Log;

import de.elbetec.gg.common.db.SharedKeyDao;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.SharedKey;
import de.elbetec.gg.model.User;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.gg.utils.KeysHolder;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.encryption.PasswordStorageService;
import de.elbetec.libs.encryption.SymmetricEncryption;
import de.elbetec.libs.encryption.asymmetric.instance.WebCompatibleAsymmetricEncryption;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.utils.ListHelper;

import f2.b_2;
import f2.c;

import n2.H_2;
import n2.L_2;
import n2.g_2;
import n2.k_2;
import n2.m_2;
import n2.n_2;
import n2.p_2;
import n2.x_2;

import org.greenrobot.greendao.AbstractDao;

import org.greenrobot.greendao.query.QueryBuilder;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EncryptionService {
    private static final String TAG = "enc:";

    /**
     * Single asymmetric engine used to import, generate and self-test the user's key pair and to
     * encrypt freshly generated symmetric keys.
     */
    private final WebCompatibleAsymmetricEncryption encryptor = new WebCompatibleAsymmetricEncryption();
    /**
     * In-memory user key pair. createKPFromAccount or a newly generated pair refill it and save
     * it, and clean replaces it with an unloaded holder.
     */
    private KeysHolder holder;
    /**
     * Decoded 32-byte symmetric keys keyed by the shared key's server id as a decimal string, e.g.
     * id 42 under "42". Only cacheSymmKey writes it and only loadSharedSymmKey reads it.
     */
    private Map<String, byte[]> encCache;

    /**
     * Loads any saved key pair at construction, so isEncryptionPossible reflects stored keys from
     * the first call.
     */
    public EncryptionService() {
        holder = new KeysHolder();
        holder.load();
        encCache = new HashMap<>();
    }

    /**
     * Final stage of updatePartnersSharedKeys: turns the Long it receives into a SUCCESS parcel,
     * e.g. 3 gives a message ending in "ok! 3".
     */
    public static RxParcel successParcel(Long count) { return new RxParcel("sch: enc: ok! " + count, RxParcel.Type.SUCCESS); }
    public static Long extractId(JSON json) { return json.q("id").longValue(); }
    /**
     * A partnerId of 0 marks the user's own key (see handleSharedKeyResponse), so only positive
     * ids count as keys shared with a partner.
     */
    public static boolean hasPartner(SharedKey sharedKey) { return sharedKey.partnerId > 0L; }
    /**
     * Used by assignPartnerFromJson, where an id can be null; null ids and the user's own id are
     * dropped.
     */
    public static boolean isNotUserId(User user, Long id) { return id != null && id.longValue() != user.id.longValue(); }
    /**
     * Used with extractIdOrDefault, whose -1 for a missing id fails the positive check and is
     * dropped along with the user's own id.
     */
    public static boolean isOtherUserId(User user, Long id) { return id > 0L && !id.equals(user.id); }
    /**
     * Returns -1 instead of null when "id" is absent, so isOtherUserId can compare without a null
     * check.
     */
    public static Long extractIdOrDefault(JSON json) { return json.q("id").longValue(-1L); }
    /**
     * Screens parcels in updatePartnersSharedKeys; returns false when either half of the key pair
     * is missing, logging it as an error.
     */
    public static boolean hasUserKeys(RxParcel in) {
        if (in.getMeta("user_private") != null && in.getMeta("user_public") != null) {
            return true;
        }
        Log.d(TAG, "sch: no ppk, this is an error");
        return false;
    }
    private static boolean matchesPartner(SharedKey sk, Partner p) { return p.id.longValue() == sk.partnerId; }
    private static boolean matchesServerId(Long key, SharedKey sharedKey) { return sharedKey.serverId.longValue() == key.longValue(); }

    /**
     * Copies the key pair from pp into in only when both halves are present; in's type is never
     * touched, so its earlier success or error state carries through.
     */
    public static RxParcel mergeUserKeys(RxParcel in, RxParcel pp) {
        PrivateKey pk = pp.gettMeta("user_private");
        PublicKey pub = pp.gettMeta("user_public");
        if (pk != null && pub != null) { in.setMeta("user_public", pub); in.setMeta("user_private", pk); }
        return in;
    }
    /**
     * Upserts by server id, called once per downloaded key by refreshAllKeys. An existing row
     * keeps its row id and partnerKey and takes the new myKey and partnerId, while an unknown
     * server id is saved as given.
     */
    public static void saveOrUpdateKey(SharedKey key) {
        Log.d("sch:", "key with server id " + key.serverId + " in process");
        AbstractDao sharedKeyDao = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getSharedKeyDao();
        QueryBuilder query = sharedKeyDao.queryBuilder();
        query.where(SharedKeyDao.Properties.ServerId.eq(key.serverId));
        query.limit(1);
        SharedKey sk = (SharedKey) query.unique();
        if (sk != null) {
            Log.d("sch:", "got this key installed, update");
            sk.myKey = key.myKey;
            sk.partnerId = key.partnerId;
            sharedKeyDao.save(sk);
        } else {
            Log.d("sch:", "this key is new, install");
            sharedKeyDao.save(key);
        }
    }
    public static void logKeyPartner(SharedKey key) { Log.d(TAG, "sch: enc: shared key: " + key.serverId + " is with user " + key.partnerId); }
    /**
     * Starts the parcel for one downloaded key in updatePartnersSharedKeys; sharePartnerKey later
     * needs the user to find the partner among user.partners.
     */
    public static RxParcel wrapKeyAndUser(SharedKey key, User user) { RxParcel r = new RxParcel(""); r.setMeta("user", user); r.setMeta("key", key); return r; }
    /**
     * Unlike mergeUserKeys, copies both keys whenever userKeys is SUCCESS, even if one is null,
     * and leaves parcel's type as it is; hasUserKeys then drops parcels that still lack a key.
     */
    public static RxParcel copyUserKeys(RxParcel parcel, RxParcel userKeys) {
        if (userKeys.type == RxParcel.Type.SUCCESS) {
            PrivateKey privateKey = userKeys.gettMeta("user_private");
            PublicKey publicKey = userKeys.gettMeta("user_public");
            parcel.setMeta("user_private", privateKey);
            parcel.setMeta("user_public", publicKey);
        }
        Log.d(TAG, "sch: ppk loaded?");
        return parcel;
    }
    /**
     * Reports only failed partner-key updates to LogService, pairing the error message with the
     * key's server id, partner id and the partner's public key. The closing debug log prints the
     * request parcel's type, not the result's.
     */
    public static void logPartnerKeyUpdate(SharedKey sk, Partner p, RxParcel parcel, RxParcel result) {
        if (result.type == RxParcel.Type.ERROR) {
            StringBuilder sb = new StringBuilder();
            sb.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
            sb.append(";upsk_ne_");
            sb.append(result.message);
            sb.append(";ski:");
            sb.append(sk.serverId);
            sb.append(" / pi:");
            sb.append(sk.partnerId);
            sb.append(" / ppk:");
            sb.append(p.publicKey);
            sb.append(";");
            Registry.getInstance().resolve(LogService.class).send(new RxParcel(sb.toString()));
        }
        Log.d(TAG, "sch: enc: shared key update successfull? " + parcel.type);
    }


    /**
     * Passes an error parcel through untouched. Otherwise it runs prepareToEncryption on the
     * registered EncryptionService instance and adds that result's key pair to this same parcel
     * via mergeUserKeys.
     */
    public b_2 combineWithUserKeys(RxParcel parcel) {
        if (parcel.type == RxParcel.Type.ERROR) { return b_2.g(parcel); }
        b_2 keys = Registry.getInstance().resolve(EncryptionService.class).prepareToEncryption();
        return new k_2(keys, userKeys -> mergeUserKeys(parcel, (RxParcel) userKeys), 1);
    }
    /**
     * Rebuilds the key pair from the User record: the public key from its base64 publicKey field
     * and the private key from the base64 metadata blob, decrypted with the stored user password.
     * Both holder fields are cleared first, so a partial restore never mixes with older keys.
     */
    private RxParcel createKPFromAccount(RxParcel parcel) {
        Log.d(TAG, "there is no stored public/private keys, try to restore them from account");
        User user = parcel.gettMeta("user");
        this.holder.privateKey = null;
        this.holder.publicKey = null;
        // The public key is restored independently of the metadata; a failed import just leaves
        // holder.publicKey null.
        if (user.publicKey != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("got user public key: ");
            builder.append(user.publicKey);
            Log.d(TAG, builder.toString());
            PublicKey p = this.encryptor.importPublic(SymmetricEncryption.base642byte(user.publicKey));
            if (p != null) {
                Log.d("enc", "public key successfully imported");
                this.holder.publicKey = p;
            }
        }

        String metadata = user.metadata;
        if (metadata != null) {
            byte[] metadataBytes = SymmetricEncryption.base642byte(metadata);
            // A blob of 32 bytes or less holds no encrypted key after the salt, so the private key
            // stays null and no pair is restored.
            if (metadataBytes.length > 32) {
                // the first 32 bytes are the PBKDF2 salt, the rest is the encrypted private key
                byte[] salt = Arrays.copyOfRange(metadataBytes, 0, 32);
                byte[] encryptedPrivateKey = Arrays.copyOfRange(metadataBytes, 32, metadataBytes.length);
                String password = Registry.getInstance().resolve(PasswordStorageService.class).getDataAsString(GGConstants.KeyTypes.userPassword.key);

                // The 32-byte decryption key is derived with PBKDF2-SHA256 over 100000 iterations
                // from the password and salt; a null stored password is replaced by a fixed
                // literal.
                SymmetricEncryption.DecryptResult dr = SymmetricEncryption.decryptCombined(encryptedPrivateKey, SymmetricEncryption.pbkdf2SHA256(password == null ? "yokarnybabaj" : password, salt, 32, 100000));
                // On a failed decryption the parcel returns without keys; a public key may already
                // sit in the holder, but nothing is saved.
                if (dr == null) {
                    Log.e(TAG, "cannot restore PK from meta: cannot decrypt");
                    return parcel;
                }

                PrivateKey privateKey = this.encryptor.importPrivate(dr.message);
                if (privateKey == null) {
                    Log.d(TAG, "cannot restore PK from meta: null result");
                    return parcel;
                }

                this.holder.privateKey = privateKey;
            }
        }

        // Only a complete pair is saved and put on the parcel. Otherwise the parcel leaves without
        // key metadata and prepareToEncryptionSync falls back to the server copy or a new pair.
        if ((this.holder.publicKey != null) && (this.holder.privateKey != null)) {
            this.holder.save();
            parcel.setMeta("user_public", this.holder.publicKey);
            parcel.setMeta("user_private", this.holder.privateKey);
            Log.d(TAG, "keys successfully restored from account, try to use them");
            // round trip with a fixed text to verify the restored key pair
            byte[] encStr = "Yohoho".getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = this.encryptor.encrypt(encStr, this.holder.publicKey);
            byte[] decrypted = this.encryptor.decrypt(encrypted, this.holder.privateKey);
            // The outcome is only logged: a failed round trip neither clears the keys nor marks
            // the parcel as an error.
            if ((decrypted != null) && (decrypted.length != 0)) {
                StringBuilder enc = new StringBuilder();
                enc.append("encoded ");
                enc.append(new String(encStr, StandardCharsets.UTF_8));
                enc.append(" decoded ");
                enc.append(new String(decrypted, StandardCharsets.UTF_8));
                Log.d("enc:", enc.toString());
            } else {
                Log.e(TAG, "got key pair, but cannot use it. this is an error");
            }
        }

        return parcel;
    }
    /**
     * Self-test used by checkEncryption. The parcel starts as ERROR and becomes SUCCESS only if 20
     * random bytes encrypt with the public key and the result decrypts with the private key; any
     * non-null decryption result counts as success.
     */
    public c testUserKeys(RxParcel parcel) {
        parcel.type = RxParcel.Type.ERROR;
        PublicKey pub = parcel.gettMeta("user_public");
        PrivateKey pk = parcel.gettMeta("user_private");
        if (pk != null && pub != null) {
            byte[] sample = SymmetricEncryption.generateRandomBytes(20);
            Log.d(TAG, "trying to test with " + SymmetricEncryption.byte2base64(sample));
            byte[] encrypted = encryptor.encrypt(sample, pub);
            if (encrypted != null) {
                byte[] decrypted = encryptor.decrypt(encrypted, pk);
                if (decrypted != null) {
                    Log.d(TAG, "got decrypt result: " + SymmetricEncryption.byte2base64(decrypted));
                    parcel.type = RxParcel.Type.SUCCESS;
                } else {
                    Log.e(TAG, "cannot decrypt with my private key");
                }
            } else {
                Log.e(TAG, "cannot encrypt with my public key");
            }
        } else {
            Log.e(TAG, "there is no keys in account!");
        }
        return b_2.g(parcel);
    }
    public static RxParcel attachUserMeta(RxParcel parcel, User user) { parcel.setMeta("user", user); return parcel; }
    /**
     * Looks up the newest local key for the partner, ordered by date. With no partner the id 0
     * selects the user's own key. A miss sets ERROR with "no_shared_key", which
     * createSharedKeyIfMissing treats as the cue to create one.
     */
    public static RxParcel findLastSharedKeyParcel(RxParcel parcel) {
        Partner partner = parcel.gettMeta("partner");
        long partnerId = partner != null ? partner.id.longValue() : 0L;
        QueryBuilder query = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getSharedKeyDao().queryBuilder();
        query.where(SharedKeyDao.Properties.PartnerId.eq(partnerId));
        query.orderDesc(SharedKeyDao.Properties.Date);
        query.limit(1);
        SharedKey sk = (SharedKey) query.unique();
        if (sk == null) {
            parcel.message = "no_shared_key";
            parcel.type = RxParcel.Type.ERROR;
        } else {
            parcel.type = RxParcel.Type.SUCCESS;
            parcel.setMeta("key", sk);
        }
        return parcel;
    }
    /**
     * Marks a found key as ERROR when decrypting it with the private key yields anything other
     * than 32 bytes, so getLastSharedKey replaces it with a new key. Parcels without a private key
     * or key, or already in ERROR, pass through unchanged.
     */
    public static RxParcel validateSharedKey(RxParcel parcel) {
        if (parcel.type != RxParcel.Type.ERROR) {
            PrivateKey pk = parcel.gettMeta("user_private");
            SharedKey sk = parcel.gettMeta("key");
            if (pk != null && sk != null && sk.getSymmetricKey(pk).length != 32) {
                Log.d(TAG, "shared key " + sk.serverId + " is wrong, need to create another one");
                parcel.type = RxParcel.Type.ERROR;
            }
        }
        return parcel;
    }
    /**
     * Last step of createNewSharedKey. On an upload error it copies the message into the caller's
     * parcel and returns that parcel. Otherwise it stores a new SharedKey built from the metadata
     * set by handleUploadResponse or handlePartnerKeyResponse and returns it under "key".
     */
    public static c saveUploadedKey(RxParcel parcel, RxParcel result) {
        if (result.type == RxParcel.Type.ERROR) {
            parcel.message = result.message;
            return b_2.g(parcel);
        }
        AbstractDao sharedKeyDao = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getSharedKeyDao();
        SharedKey sk = new SharedKey();
        sk.serverId = (Long) result.gettMeta("key_id");
        sk.myKey = (String) result.gettMeta("my_key");
        sk.partnerKey = (String) result.gettMeta("partner_key");
        sk.partnerId = (Long) result.gettMeta("partner_id");
        sharedKeyDao.save(sk);
        RxParcel keyParcel = new RxParcel("!", RxParcel.Type.SUCCESS);
        keyParcel.setMeta("key", sk);
        return b_2.g(keyParcel);
    }
    /**
     * Generates a random 32-byte symmetric key and encrypts it twice. One copy uses the user's own
     * public key and becomes myKey. The other uses the partner's public key, or the user's own key
     * again when there is no partner, in which case the partner id stays 0. Both copies go to
     * uploadSharedKey. A partner without a public key ends the chain with n_2.h.
     */
    public c createNewSharedKey(Partner p, RxParcel par, RxParcel usr) {
        PublicKey pub = usr.gettMeta("user_public");
        if (pub != null) {
            byte[] symmKey = SymmetricEncryption.generateRandomBytes(32);
            long pi = 0L;
            byte[] pep;
            if (p != null) {
                if (p.publicKey == null) { Log.d(TAG, "partner has no key"); return n_2.h; }
                pep = p.encrypt(symmKey);
                pi = p.id;
            } else {
                pep = this.encryptor.encrypt(symmKey, pub);
            }

            if (pep != null) {
                byte[] eup = this.encryptor.encrypt(symmKey, pub);
                return Registry.getInstance().resolve(EncryptionService.class).uploadSharedKey(eup, pep, pi)
                        .c(result -> saveUploadedKey(par, (RxParcel) result));
            }
            // Reached when the partner-side encryption returned null; the caller's parcel is
            // returned with this message and its incoming type.
            par.message = "cannot_create_shared_key";
        } else {
            par.message = "cannot_get_my_own_key";
        }
        return b_2.g(par);
    }
    /**
     * Creation runs only for an ERROR parcel from lookup or validation; any other parcel passes on
     * unchanged. A null partner from getLastSharedKey creates the user's own key.
     */
    public c createSharedKeyIfMissing(RxParcel parcel) {
        if (parcel.type == RxParcel.Type.ERROR) {
            Partner partner = parcel.gettMeta("partner");
            if (partner != null) {
                Log.d(TAG, "no shared key, let's create one for " + partner.getFullName());
            } else {
                Log.d(TAG, "creating own shared key");
            }
            return Registry.getInstance().resolve(EncryptionService.class).prepareToEncryption()
                    .c(usr -> createNewSharedKey(partner, parcel, (RxParcel) usr));
        }
        return b_2.g(parcel);
    }
    /**
     * Finds the downloaded key whose server id matches this "keys_and_users" entry and sets its
     * partnerId to the first listed user id that is not the current user. Example: users [5, 9]
     * for user 5 give partnerId 9, while users [5] leave partnerId untouched. Entries without id
     * or users, or with no matching key, are ignored.
     */
    public static void assignPartnerFromJson(List<SharedKey> keys, User user, JSON keyJson) {
        Long ski = keyJson.q("id").longValue();
        List<JSON> ppi = keyJson.q("users").array();
        if (ski != null && ppi != null) {
            SharedKey sharedKey = ListHelper.find(keys, candidate -> matchesServerId(ski, candidate));
            if (sharedKey != null) {
                List ids = ListHelper.filter(ListHelper.map(ppi, item -> extractId(item)), id -> isNotUserId(user, id));
                if (ids.size() != 0) {
                    sharedKey.partnerId = (Long) ids.get(0);
                }
            }
        }
    }

    /**
     * Turns the all-keys response into SharedKey objects: each "my_keys" entry with both key_id
     * and encrypted_key becomes one key, and "keys_and_users" then assigns partners. Every failure
     * path, including a transport error, logs its own tag and returns n_2.h rather than an error
     * parcel.
     */
    public static c parseDownloadedKeys(RxParcel in) {
        if (in.type == RxParcel.Type.ERROR) {
            StringBuilder builder = new StringBuilder();
            builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
            builder.append(";dsk_");
            builder.append(in.message);
            builder.append("; ;");
            Registry.getInstance().resolve(LogService.class).send(new RxParcel(builder.toString()));
        } else {
            JSON json = in.gettMeta("json");
            if (json != null) {
                String status = json.q("status").stringValue();
                if (status != null && status.equals("success")) {
                    List<JSON> myKeys = json.q("my_keys").array();
                    List<JSON> keys = json.q("keys_and_users").array();
                    if (myKeys != null && keys != null) {
                        User user = in.gettMeta("user");
                        ArrayList<SharedKey> keyList = new ArrayList<>();

                        for (JSON keyJson : myKeys) {
                            Long longValue = keyJson.q("key_id").longValue();
                            String stringValue = keyJson.q("encrypted_key").stringValue();
                            if (longValue != null && stringValue != null) {
                                SharedKey sharedKey = new SharedKey();
                                sharedKey.serverId = longValue;
                                sharedKey.myKey = stringValue;
                                keyList.add(sharedKey);
                            }
                        }

                        ListHelper.each(keys, keyUsers -> assignPartnerFromJson(keyList, user, keyUsers));
                        // Callers cast each emitted item to SharedKey, as refreshAllKeys and
                        // updatePartnersSharedKeys do.
                        return b_2.e(keyList);
                    }
                    StringBuilder builder = new StringBuilder();
                    builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
                    builder.append(";dsk_ne;keys_users_null;");
                    Registry.getInstance().resolve(LogService.class).send(new RxParcel(builder.toString()));
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
                    builder.append(";dsk_ne;unsuccess_status;");
                    Registry.getInstance().resolve(LogService.class).send(new RxParcel(builder.toString()));
                }
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
                builder.append(";dsk_ne;null_json;");
                Registry.getInstance().resolve(LogService.class).send(new RxParcel(builder.toString()));
            }
        }

        return n_2.h;
    }
    /**
     * Local lookup by server id for getSharedKeyById. A miss yields ERROR with "no_shared_key",
     * which makes fetchSharedKeyFromServer ask the backend.
     */
    public static RxParcel findSharedKeyParcel(Long serverId) {
        RxParcel p = new RxParcel("");
        QueryBuilder query = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getSharedKeyDao().queryBuilder();
        query.where(SharedKeyDao.Properties.ServerId.eq(serverId));
        query.limit(1);
        SharedKey sk = (SharedKey) query.unique();
        if (sk != null) {
            p.type = RxParcel.Type.SUCCESS;
            p.setMeta("key", sk);
        } else {
            p.type = RxParcel.Type.ERROR;
            p.message = "no_shared_key";
        }
        return p;

    }
    public static RxParcel attachUserParcel(RxParcel parcel, User user) { parcel.setMeta("user", user); return parcel; }
    /**
     * Stores the fetched key under server id x, with the user's encrypted copy as myKey. The
     * partner is the first user id that is not the current user, or 0 when only the user is
     * listed. Each failure logs its own tag with the key id and returns the incoming parcel, whose
     * type is whatever the response had.
     */
    public static c handleSharedKeyResponse(long x, RxParcel par) {
        Log.d(TAG, "got get key server response");
        if (par.type != RxParcel.Type.ERROR) {
            JSON json = par.gettMeta("json");
            if (json != null) {
                // Defaulting to an empty string lets the equals check run without a null test.
                String status = json.q("status").stringValue("");
                if (status.equals("success")) {
                    String sk = json.q("my_key").q("encrypted_key").stringValue();
                    List<JSON> users = json.q("keys_and_users").q("users").array();
                    User user = par.gettMeta("user");
                    if (sk != null && users != null && user != null) {
                        // Missing ids become -1 and are dropped together with the user's own id;
                        // e.g. users [7, 12] for user 7 leave [12].
                        List ids = ListHelper.filter(ListHelper.map(users, item -> extractIdOrDefault(item)), id -> isOtherUserId(user, id));
                        Log.d(TAG, "got key user ids: " + ids);
                        AbstractDao sharedKeyDao = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getSharedKeyDao();
                        SharedKey sharedKey = new SharedKey();
                        sharedKey.serverId = x;
                        sharedKey.myKey = sk;
                        if (ids.size() > 0) {
                            sharedKey.partnerId = (Long) ids.get(0);
                        }
                        else {
                            Log.d(TAG, "enc: this key has no partners");
                            sharedKey.partnerId = 0L;
                        }

                        // Within getSharedKeyById this runs only after findSharedKeyParcel found
                        // no local row for this server id, so a new row is saved.
                        sharedKeyDao.save(sharedKey);
                        return b_2.g((new RxParcel("", RxParcel.Type.SUCCESS)).setMeta("key", sharedKey));
                    } else {
                        StringBuilder builder = new StringBuilder();
                        builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
                        builder.append(";gsk_null_user_keys;ski:");
                        builder.append(x);
                        builder.append(";");
                        Registry.getInstance().resolve(LogService.class).send(new RxParcel(builder.toString()));
                    }
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
                    builder.append(";gsk_unsuccess_sts;ski:");
                    builder.append(x);
                    builder.append(";");
                    Registry.getInstance().resolve(LogService.class).send(new RxParcel(builder.toString()));
                }
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
                builder.append(";gsk_null_json;ski:");
                builder.append(x);
                builder.append(";");
                Registry.getInstance().resolve(LogService.class).send(new RxParcel(builder.toString()));
            }

            Log.d(TAG, "cannot get key from json");
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
            builder.append(";gsk_ne;ski:");
            builder.append(x);
            builder.append(";");
            Registry.getInstance().resolve(LogService.class).send(new RxParcel(builder.toString()));
            Log.d(TAG, "error getting shared key from server");
        }
        return b_2.g(par);
    }

    /**
     * An ERROR parcel means no local copy, so the key is requested from the backend and the last
     * user is attached for handleSharedKeyResponse; a parcel with a found key skips the request.
     */
    public static c fetchSharedKeyFromServer(long sk, RxParcel par) {
        if (par.type == RxParcel.Type.ERROR) {
            return Registry.getInstance().resolve(BackendService.class).getSharedKey(new RxParcel(""), sk)
                    .r(Registry.getInstance().resolve(UserService.class).getLastUser(), (request, user) -> attachUserParcel((RxParcel) request, (User) user))
                    .c(response -> handleSharedKeyResponse(sk, (RxParcel) response));
        } else {
            return b_2.g(par);
        }
    }

    /**
     * Completes loadSharedSymmKey. It decrypts the shared key with the private key and caches the
     * result only when it is exactly 32 bytes. A SUCCESS parcel is reset to ERROR first, so a
     * missing key, missing private key or wrong length leaves it as ERROR. A parcel that arrives
     * as non-SUCCESS is left unchanged and nothing is cached.
     */
    public void cacheSymmKey(String key, RxParcel parcel) {
        if (parcel.type == RxParcel.Type.SUCCESS) {
            parcel.type = RxParcel.Type.ERROR;
            SharedKey sk = parcel.gettMeta("key");
            PrivateKey pk = parcel.gettMeta("user_private");
            if (sk != null && pk != null) {
                byte[] symmetricKey = sk.getSymmetricKey(pk);
                Log.d(TAG, "enc: got symmkey: " + symmetricKey.length + " (" + sk.serverId + ")");
                if (symmetricKey.length == 32) {
                    Log.d("conditionBackend", "1. " + parcel.type);
                    encCache.put(key, symmetricKey);
                    parcel.type = RxParcel.Type.SUCCESS;
                    parcel.setMeta("symmKey", encCache.get(key));
                }
            }
        }
    }

    /**
     * Serves the key from encCache when present. Otherwise it runs getSharedKeyById and lets
     * cacheSymmKey fill the cache and mark each parcel it sees.
     */
    private c loadSharedSymmKey(long x) {
        String key = "" + x;
        RxParcel p = new RxParcel("", RxParcel.Type.ERROR);
        if (encCache.containsKey(key)) {
            Log.d(TAG, "enc: got cached key " + x);
            p.type = RxParcel.Type.SUCCESS;
            p.setMeta("symmKey", encCache.get(key));
            return b_2.g(p);
        }
        b_2 sharedKeyById = Registry.getInstance().resolve(EncryptionService.class).getSharedKeyById(x);
        E_2 complete = k2.b_2.d;
        return new m_2(sharedKeyById, result -> cacheSymmKey(key, (RxParcel) result), complete);
    }

    /**
     * Re-encrypts a downloaded shared key for its partner and sends it with updatePartnerKey. The
     * symmetric key is first decrypted from myKey with the user's private key, then the partner is
     * found among the user's partners by partnerId. A failure at either step, or in the partner
     * encryption, is logged and ends with n_2.h.
     */
    public c sharePartnerKey(RxParcel parcel) {
        SharedKey sk = parcel.gettMeta("key");
        Log.d(TAG, "sch: enc: got shared key: " + sk.serverId + " partner: " + sk.partnerId);
        PrivateKey pk = parcel.gettMeta("user_private");
        byte[] symmKey = encryptor.decrypt(sk.myKey, pk);
        if (symmKey != null) {
            Log.d(TAG, "enc: symm key is decrypted");
            Partner partner = ListHelper.find(((User) parcel.gettMeta("user")).partners, candidate -> matchesPartner(sk, candidate));
            if (partner != null) {
                Log.d(TAG, "enc: got partner: " + partner.getFullName());
                Log.d(TAG, "enc: public key is: " + partner.publicKey);
                byte[] pep = partner.encrypt(symmKey);
                if (pep != null) {
                    // The request body carries the partner id and the base64 partner copy; the
                    // key's server id is passed separately to updatePartnerKey.
                    parcel.setMeta("request",
                            JSONBuilder.object().v("partner_id", partner.id)
                            .v("encrypted_key", SymmetricEncryption.byte2base64(pep)).build());
                    b_2 update = Registry.getInstance().resolve(BackendService.class).updatePartnerKey(parcel, sk.serverId);
                    E_2 complete = k2.b_2.d;
                    return new m_2(update, result -> logPartnerKeyUpdate(sk, partner, parcel, (RxParcel) result), complete);
                }
                Log.e(TAG, "cannot encrypt with partner's public key");
                StringBuilder builder = new StringBuilder();
                builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
                builder.append(";upsk_null_pep;ski:");
                builder.append(sk.serverId).append(" / pi:").append(sk.partnerId).append(" / ppk:");
                builder.append(partner.publicKey).append(";");
                Registry.getInstance().resolve(LogService.class).send(new RxParcel(builder.toString()));
            } else {
                Log.e(TAG, "cannot get partner");
                StringBuilder builder = new StringBuilder();
                builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
                builder.append(";upsk_null_partner;ski:");
                builder.append(sk.serverId).append(" / pi:").append(sk.partnerId).append(";");
                Registry.getInstance().resolve(LogService.class).send(new RxParcel(builder.toString()));
            }
        } else {
            Log.e(TAG, "sch: enc: cannot use symmkey");
            StringBuilder builder = new StringBuilder();
            builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
            builder.append(";upsk_null_sk;ski:");
            builder.append(sk.serverId).append(" / pi:").append(sk.partnerId).append(";");
            Registry.getInstance().resolve(LogService.class).send(new RxParcel(builder.toString()));
        }
        return n_2.h;
    }

    /**
     * Second upload stage for a partner key. On success it builds the same metadata parcel as the
     * own-key branch of handleUploadResponse, so saveUploadedKey can store either. Errors are
     * logged with the partner id and returned as they are; a response without "success" becomes
     * "upload_key_error_2".
     */
    private static c handlePartnerKeyResponse(long partnerId, RxParcel parcel, Long keyId, String uk, String pk, RxParcel result) {
        if (result.type == RxParcel.Type.ERROR) {
            StringBuilder builder = new StringBuilder();
            builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
            builder.append(";usk_cpk_");
            String message = builder.append(result.message).append(";pi:").append(partnerId).append(";").toString();
            Registry.getInstance().resolve(LogService.class).send(new RxParcel(message));
            return b_2.g(result);
        }
        JSON json = result.gettMeta("json");
        if (json != null && "success".equals(json.q("status").stringValue())) {
            return b_2.g(new RxParcel("", RxParcel.Type.SUCCESS).setMeta("key_id", keyId).setMeta("my_key", uk)
                    .setMeta("partner_key", pk).setMeta("partner_id", Long.valueOf(partnerId)));
        }
        return b_2.g(new RxParcel("upload_key_error_2", RxParcel.Type.ERROR));
    }

    /**
     * Handles the response to uploading the user's own encrypted copy. For the user's own key
     * (partnerId 0) it returns the metadata parcel at once. Otherwise it posts the partner's
     * encrypted copy with the new key_id to createPartnerKey. Failures are logged with the partner
     * id, and a body without success or key id yields "upload_key_error_1".
     */
    public static c handleUploadResponse(long partnerId, String uk, String pk, RxParcel parcel) {
        if (parcel.type == RxParcel.Type.ERROR) {
            StringBuilder builder = new StringBuilder();
            builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
            builder.append(";usk_ne_");
            String message = builder.append(parcel.message).append(";pi:").append(partnerId).append(";").toString();
            Registry.getInstance().resolve(LogService.class).send(new RxParcel(message));
            return b_2.g(parcel);
        }
        JSON json = parcel.gettMeta("json");
        if (json != null) {
            String status = json.q("status").stringValue();
            Long keyId = json.q("key_user").q("key_id").longValue();
            if (status.equals("success") && keyId != null) {
                if (partnerId == 0L) {
                    return b_2.g(new RxParcel("", RxParcel.Type.SUCCESS).setMeta("key_id", keyId).setMeta("my_key", uk)
                            .setMeta("partner_key", pk).setMeta("partner_id", Long.valueOf(partnerId)));
                }
                JSON partnerKey = JSONBuilder.object().v("partner_id", Long.valueOf(partnerId)).v("key_id", keyId)
                        .v("encrypted_key", pk).build();
                JSON request = JSONBuilder.object().v("key", partnerKey).build();
                RxParcel partnerRequest = new RxParcel("?").setMeta("request", request);
                return Registry.getInstance().resolve(BackendService.class).createPartnerKey(partnerRequest)
                        .c(result -> handlePartnerKeyResponse(partnerId, parcel, keyId, uk, pk, (RxParcel) result));
            }
            StringBuilder builder = new StringBuilder();
            builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
            builder.append(";usk_ne_null_user_keys;pi:");
            builder.append(partnerId);
            builder.append(";");
            Registry.getInstance().resolve(LogService.class).send(new RxParcel(builder.toString()));
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(DateHelper.format(new Date(), "yyyyMMddHHmmss"));
            builder.append(";usk_ne_null_json;pi:");
            builder.append(partnerId);
            builder.append(";");
            Registry.getInstance().resolve(LogService.class).send(new RxParcel(builder.toString()));
        }
        return b_2.g(new RxParcel("upload_key_error_1", RxParcel.Type.ERROR));
    }

    /**
     * Prepares the key pair, then runs testUserKeys, so the result is SUCCESS only if the pair
     * survives a round trip.
     */
    public b_2 checkEncryption() {
        b_2 o = this.prepareToEncryption();
        return o.c(parcel -> testUserKeys((RxParcel) parcel));
    }

    /**
     * Unlike the constructor, load is not called on the replacement holder.
     */
    public void clean() {
        this.holder = new KeysHolder();
        this.encCache = new HashMap<>();

    }

    /**
     * Fetches every shared key of the user and attaches the last known user, so
     * parseDownloadedKeys can tell partners apart from the user.
     */
    public b_2 downloadSharedKeys() {
        return Registry.getInstance().resolve(BackendService.class).getAllSharedKeys(new RxParcel(""))
                .r(Registry.getInstance().resolve(UserService.class).getLastUser(), (parcel, user) -> attachUserMeta((RxParcel) parcel, (User) user))
                .c(parcel -> parseDownloadedKeys((RxParcel) parcel));
    }

    public KeysHolder getKeysHolder() {
        return this.holder;
    }

    /**
     * Finds the newest shared key for the partner, or the user's own key when partner is null. The
     * stages run in this order: local lookup, add user keys, check that the key decrypts to 32
     * bytes, create and upload a new key if that failed or none existed, then add user keys again,
     * since a newly created key parcel carries no key pair.
     */
    public b_2 getLastSharedKey(Partner partner) {
        x_2 o = b_2.g((new RxParcel("")).setMeta("partner", partner));
        b_2 co = new k_2(o, parcel -> findLastSharedKeyParcel((RxParcel) parcel), 1)
                .c(parcel -> combineWithUserKeys((RxParcel) parcel));
        return new k_2(co, parcel -> validateSharedKey((RxParcel) parcel), 1)
                .c(parcel -> createSharedKeyIfMissing((RxParcel) parcel))
                .c(parcel -> combineWithUserKeys((RxParcel) parcel));
    }

    /**
     * Resolves a key by server id: the local table first, the backend on a miss, and finally the
     * user's key pair added so the caller can decrypt it.
     */
    public b_2 getSharedKeyById(long ski) {
        x_2 idObservable = b_2.g(ski);
        return new k_2(idObservable, id -> findSharedKeyParcel((Long) id), 1)
                .c(parcel -> fetchSharedKeyFromServer(ski, (RxParcel) parcel))
                .c(parcel -> combineWithUserKeys((RxParcel) parcel));
    }
    /**
     * loadSharedSymmKey runs only when the supplier is invoked, not when this method returns.
     */
    public b_2 getSharedSymmKey(long x) {
        i2.f_2 supplier = () -> loadSharedSymmKey(x);
        return new g_2(0, supplier);
    }

    public boolean isEncryptionPossible() {
        return this.holder.isReady();
    }

    /**
     * Maps users from UserService's subject through the blocking prepareToEncryptionSync.
     */
    public b_2 prepareToEncryption() {
        u2.b_2 subject = Registry.getInstance().resolve(UserService.class).getSubject();
        return new H_2(subject).c(user -> b_2.g(prepareToEncryptionSync((User) user)));
    }

    /**
     * Blocking key setup, tried in this order: keys held in memory, keys restored from the given
     * user's account, keys restored from a freshly loaded server copy, and finally a newly
     * generated pair that is saved and exported. The parcel becomes ERROR only when the server
     * user is missing or not registered.
     */
    public RxParcel prepareToEncryptionSync(User user) {
        String syncTag = "enc: sync:";
        Log.d(syncTag, "preparing for encryption");
        RxParcel parcel = new RxParcel("");
        parcel.setMeta("user", user);
        if (this.holder.isReady()) {
            parcel.setMeta("user_public", this.holder.publicKey);
            parcel.setMeta("user_private", this.holder.privateKey);
        } else {
            parcel = this.createKPFromAccount(parcel);
        }

        Object privateKey = parcel.getMeta("user_private");
        Object publicKey = parcel.getMeta("user_public");
        if (privateKey != null && publicKey != null) {
            Log.d(syncTag, "user keys are present");
            // The flag defaults to true, so the export below runs only while the flag is false,
            // which the key-generation branch sets.
            if (Filesystem.getSharedPreferences().getBoolean("user_keys_exported", true)) {
                return parcel;
            }

            UserService userService = Registry.getInstance().resolve(UserService.class);
            KeysHolder keys = this.holder;
            userService.exportEncryprionKeysSync(keys.publicKey, keys.privateKey, user, null);
        } else {
            Log.d(syncTag, "cannot get user keys locally, try to re-download");
            // Reloads the user from the server, since the local record may lack the public key or
            // the metadata blob.
            User serverUser = Registry.getInstance().resolve(UserService.class).loadFromServerSync(user);
            if (serverUser != null && serverUser.isRegistered()) {
                parcel.setMeta("user", serverUser);
                parcel = this.createKPFromAccount(parcel);
                privateKey = parcel.getMeta("user_private");
                publicKey = parcel.getMeta("user_public");
                if (privateKey != null && publicKey != null) {
                    return parcel;
                }
                else {
                    Log.d(syncTag, "keys not found, create");
                    KeyPair pair = this.encryptor.generateKeyPair();
                    if (pair != null) {
                        parcel.setMeta("user_private", pair.getPrivate());
                        parcel.setMeta("user_public", pair.getPublic());
                        this.holder.publicKey = pair.getPublic();
                        this.holder.privateKey = pair.getPrivate();
                        this.holder.save();
                        // Marks the fresh pair as not yet exported, so later calls retry the
                        // export for as long as the flag stays false.
                        Filesystem.getSharedPreferences().edit().putBoolean("user_keys_exported", false).apply();
                        Log.d("enc: sync", "keys are just created, export them ");
                        UserService userService = Registry.getInstance().resolve(UserService.class);
                        KeysHolder keys = this.holder;
                        userService.exportEncryprionKeysSync(keys.publicKey, keys.privateKey, serverUser, null);
                    }

                    return parcel;
                }
            } else {
                parcel.type = RxParcel.Type.ERROR;
                return parcel;
            }
        }

        return parcel;
    }

    /**
     * Downloads all shared keys and upserts each one into the local table with saveOrUpdateKey.
     */
    public b_2 refreshAllKeys() {
        b_2 o = this.downloadSharedKeys();
        E_2 complete = k2.b_2.d;
        return new m_2(o, key -> saveOrUpdateKey((SharedKey) key), complete);
    }

    /**
     * For each downloaded key that has a partner, pairs it with the last user and the current key
     * pair, keeps only parcels carrying both keys, and re-shares the key via sharePartnerKey. The
     * resulting Long is reported by successParcel.
     */
    public b_2 updatePartnersSharedKeys() {
        b_2 observable = this.downloadSharedKeys();
        p_2 withPartner = new p_2(observable, key -> hasPartner((SharedKey) key), 0);
        E_2 complete = k2.b_2.d;
        L_2 withUserKeys = new m_2(withPartner, key -> logKeyPartner((SharedKey) key), complete)
                .r(Registry.getInstance().resolve(UserService.class).getLastUser(), (key, user) -> wrapKeyAndUser((SharedKey) key, (User) user))
                .r(prepareToEncryption(), (parcel, userKeys) -> copyUserKeys((RxParcel) parcel, (RxParcel) userKeys));
        b_2 updated = new p_2(withUserKeys, parcel -> hasUserKeys((RxParcel) parcel), 0)
                .c(parcel -> sharePartnerKey((RxParcel) parcel));
        n2.f_2 counted = new n2.f_2(updated);
        return new k_2(counted, count -> successParcel((Long) count), 1);
    }

    /**
     * The first request carries only the user's own encrypted copy; the partner copy pk goes to
     * handleUploadResponse and is posted once the server returns the new key id.
     */
    public b_2 uploadSharedKey(byte[] userKey, byte[] partnerKey, long partnerId) {
        String uk = SymmetricEncryption.byte2base64(userKey);
        String pk = SymmetricEncryption.byte2base64(partnerKey);
        Log.d(TAG, "uploading");

        JSON key = JSONBuilder.object().v("encrypted_key", uk).build();
        JSON request = JSONBuilder.object().v("key", key).build();
        RxParcel par = new RxParcel("?").setMeta("request", request);
        b_2 upload = Registry.getInstance().resolve(BackendService.class).createSharedKey(par);

        return upload.c(response -> handleUploadResponse(partnerId, uk, pk, (RxParcel) response));
    }
}
