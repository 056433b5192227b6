/*
 * Routes each Realm operation on one of five fixed model classes to the proxy class that handles
 * that model. Every method first works out the model class, either from the argument or from an
 * object (a proxy instance's superclass, otherwise its own class), then runs an if/else chain of
 * exact class comparisons. The matching proxy does the work, and any class outside the chain ends
 * in the exception from getMissingProxyClassException. The class set, the schema map and every
 * chain list the same five classes, so adding or removing a model means editing all of them
 * together.
 */
package io.realm;

import android.util.JsonReader;

import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup;
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem;
import com.elvedor.android.im.easeui.domain.EaseGroupInfo;
import com.elvedor.android.im.easeui.domain.EaseGroupUserInfo;
import com.elvedor.android.im.easeui.domain.EaseUserCommodityInfo;

import io.realm.annotations.RealmModule;
import io.realm.com_elvedor_android_im_easeui_domain_EaseEmojiconGroupRealmProxy.EaseEmojiconGroupColumnInfo;
import io.realm.com_elvedor_android_im_easeui_domain_EaseEmojiconItemRealmProxy.EaseEmojiconItemColumnInfo;
import io.realm.com_elvedor_android_im_easeui_domain_EaseGroupInfoRealmProxy.EaseGroupInfoColumnInfo;
import io.realm.com_elvedor_android_im_easeui_domain_EaseGroupUserInfoRealmProxy.EaseGroupUserInfoColumnInfo;
import io.realm.com_elvedor_android_im_easeui_domain_EaseUserCommodityInfoRealmProxy.EaseUserCommodityInfoColumnInfo;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks this mediator as a Realm module, so its methods decide which model classes a Realm built
 * from it can hold.
 */
@RealmModule
class EaseRealmModuleMediator extends RealmProxyMediator {

    /**
     * Holds the models this mediator can route; getModelClasses returns this exact set, so it must
     * list the same classes as the branches below.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // The capacity of 5 matches the five entries added next; a sixth class still works but may
        // make the set grow.
        Set<Class<? extends RealmModel>> set = new HashSet<>(5);
        set.add(EaseGroupUserInfo.class);
        set.add(EaseGroupInfo.class);
        set.add(EaseUserCommodityInfo.class);
        set.add(EaseEmojiconItem.class);
        set.add(EaseEmojiconGroup.class);
        // Wrapped as unmodifiable because the same instance is handed out on every call, so no
        // caller can add or remove a model class from it.
        MODEL_CLASSES = Collections.unmodifiableSet(set);
    }

    /**
     * Builds a fresh map on each call, pairing every model class with the schema its proxy
     * expects, so the caller can change it without touching this class.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // Sized for exactly the five models put in below; its keys must match MODEL_CLASSES or a
        // model would have no expected schema.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<>(5);
        infoMap.put(EaseGroupUserInfo.class, com_elvedor_android_im_easeui_domain_EaseGroupUserInfoRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(EaseGroupInfo.class, com_elvedor_android_im_easeui_domain_EaseGroupInfoRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(EaseUserCommodityInfo.class, com_elvedor_android_im_easeui_domain_EaseUserCommodityInfoRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(EaseEmojiconItem.class, com_elvedor_android_im_easeui_domain_EaseEmojiconItemRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(EaseEmojiconGroup.class, com_elvedor_android_im_easeui_domain_EaseEmojiconGroupRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    /**
     * Gets column lookups for one model from the schema read off the open Realm; the proxy for
     * that model resolves its own columns.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // The inherited check runs before any comparison, so a bad argument fails there rather
        // than in the chain.
        checkClass(clazz);

        if (clazz.equals(EaseGroupUserInfo.class)) {
            return com_elvedor_android_im_easeui_domain_EaseGroupUserInfoRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(EaseGroupInfo.class)) {
            return com_elvedor_android_im_easeui_domain_EaseGroupInfoRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(EaseUserCommodityInfo.class)) {
            return com_elvedor_android_im_easeui_domain_EaseUserCommodityInfoRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(EaseEmojiconItem.class)) {
            return com_elvedor_android_im_easeui_domain_EaseEmojiconItemRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(EaseEmojiconGroup.class)) {
            return com_elvedor_android_im_easeui_domain_EaseEmojiconGroupRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // Reached only for a class outside the five models; the exception is built by the base
            // class and thrown here.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns a fixed literal per model instead of calling clazz.getSimpleName(), so renaming a
     * model class leaves this string unchanged until it is edited here too.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        // equals on Class objects is an exact match, so a subclass of a model never matches and
        // falls through to the exception.
        if (clazz.equals(EaseGroupUserInfo.class)) {
            return "EaseGroupUserInfo";
        } else if (clazz.equals(EaseGroupInfo.class)) {
            return "EaseGroupInfo";
        } else if (clazz.equals(EaseUserCommodityInfo.class)) {
            return "EaseUserCommodityInfo";
        } else if (clazz.equals(EaseEmojiconItem.class)) {
            return "EaseEmojiconItem";
        } else if (clazz.equals(EaseEmojiconGroup.class)) {
            return "EaseEmojiconGroup";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds a managed object for a row without passing the row to the constructor: the proxy
     * picks up its Realm, row and column info from the per-thread object context set first.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // Taken once and held in a local so the same context object is both filled and cleared,
        // even if another call on this thread reads it in between.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // Must come before the proxy constructor runs, since the new proxy reads this context
            // while it is being built; the baseRealm argument must be a BaseRealm or this cast
            // fails.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // Runs after the context is set, so a failed check still passes through the finally
            // block and clears what was just stored.
            checkClass(clazz);

            if (clazz.equals(EaseGroupUserInfo.class)) {
                // clazz.cast checks the proxy against the requested model type; each proxy is a
                // subclass of its model, so the cast succeeds for the matching branch.
                return clazz.cast(new com_elvedor_android_im_easeui_domain_EaseGroupUserInfoRealmProxy());
            } else if (clazz.equals(EaseGroupInfo.class)) {
                return clazz.cast(new com_elvedor_android_im_easeui_domain_EaseGroupInfoRealmProxy());
            } else if (clazz.equals(EaseUserCommodityInfo.class)) {
                return clazz.cast(new com_elvedor_android_im_easeui_domain_EaseUserCommodityInfoRealmProxy());
            } else if (clazz.equals(EaseEmojiconItem.class)) {
                return clazz.cast(new com_elvedor_android_im_easeui_domain_EaseEmojiconItemRealmProxy());
            } else if (clazz.equals(EaseEmojiconGroup.class)) {
                return clazz.cast(new com_elvedor_android_im_easeui_domain_EaseEmojiconGroupRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clears the context whether construction returned or threw, so a later newInstance on
            // the same thread never picks up a stale row or Realm.
            objectContext.clear();
        }
    }

    /**
     * Returns the shared unmodifiable set, not a copy, so repeated calls give the same instance.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Stores an object in the Realm, or, when update is true, lets the proxy update an existing
     * one. The cache is handed on unchanged so the proxy can reuse it across the objects it
     * reaches from this one.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (obj instanceof RealmObjectProxy) ? (Class<E>) obj.getClass().getSuperclass() : (Class<E>) obj.getClass();

        // There is no checkClass call here; a class outside the five, such as a plain subclass of
        // a model, falls through to the exception at the end.
        if (clazz.equals(EaseGroupUserInfo.class)) {
            // Column info comes from the Realm's own schema, not from createColumnInfo, so the
            // proxy sees the columns of the file this Realm has open; the cast holds only because
            // the key is this model class.
            EaseGroupUserInfoColumnInfo columnInfo = (EaseGroupUserInfoColumnInfo) realm.getSchema().getColumnInfo(EaseGroupUserInfo.class);
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseGroupUserInfoRealmProxy.copyOrUpdate(realm, columnInfo, (EaseGroupUserInfo) obj, update, cache, flags));
        } else if (clazz.equals(EaseGroupInfo.class)) {
            EaseGroupInfoColumnInfo columnInfo = (EaseGroupInfoColumnInfo) realm.getSchema().getColumnInfo(EaseGroupInfo.class);
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseGroupInfoRealmProxy.copyOrUpdate(realm, columnInfo, (EaseGroupInfo) obj, update, cache, flags));
        } else if (clazz.equals(EaseUserCommodityInfo.class)) {
            EaseUserCommodityInfoColumnInfo columnInfo = (EaseUserCommodityInfoColumnInfo) realm.getSchema().getColumnInfo(EaseUserCommodityInfo.class);
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseUserCommodityInfoRealmProxy.copyOrUpdate(realm, columnInfo, (EaseUserCommodityInfo) obj, update, cache, flags));
        } else if (clazz.equals(EaseEmojiconItem.class)) {
            EaseEmojiconItemColumnInfo columnInfo = (EaseEmojiconItemColumnInfo) realm.getSchema().getColumnInfo(EaseEmojiconItem.class);
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseEmojiconItemRealmProxy.copyOrUpdate(realm, columnInfo, (EaseEmojiconItem) obj, update, cache, flags));
        } else if (clazz.equals(EaseEmojiconGroup.class)) {
            EaseEmojiconGroupColumnInfo columnInfo = (EaseEmojiconGroupColumnInfo) realm.getSchema().getColumnInfo(EaseEmojiconGroup.class);
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseEmojiconGroupRealmProxy.copyOrUpdate(realm, columnInfo, (EaseEmojiconGroup) obj, update, cache, flags));
        } else {
            // Also reached for an object whose class is a subclass of a model without being a
            // proxy, since its direct class matches none of the five.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Writes one object without returning a managed copy. The cache is supplied by the caller, so
     * several single inserts can share one map of objects already written.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

        // The model class is found the same way as in copyOrUpdate: a proxy's superclass,
        // otherwise the object's own class.
        if (clazz.equals(EaseGroupUserInfo.class)) {
            com_elvedor_android_im_easeui_domain_EaseGroupUserInfoRealmProxy.insert(realm, (EaseGroupUserInfo) object, cache);
        } else if (clazz.equals(EaseGroupInfo.class)) {
            com_elvedor_android_im_easeui_domain_EaseGroupInfoRealmProxy.insert(realm, (EaseGroupInfo) object, cache);
        } else if (clazz.equals(EaseUserCommodityInfo.class)) {
            com_elvedor_android_im_easeui_domain_EaseUserCommodityInfoRealmProxy.insert(realm, (EaseUserCommodityInfo) object, cache);
        } else if (clazz.equals(EaseEmojiconItem.class)) {
            com_elvedor_android_im_easeui_domain_EaseEmojiconItemRealmProxy.insert(realm, (EaseEmojiconItem) object, cache);
        } else if (clazz.equals(EaseEmojiconGroup.class)) {
            com_elvedor_android_im_easeui_domain_EaseEmojiconGroupRealmProxy.insert(realm, (EaseEmojiconGroup) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Writes a whole collection with one cache, which is created here and dropped when the method
     * returns. An empty collection writes nothing and never reaches the class check, so it cannot
     * throw the missing proxy exception.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // Sized to the collection so that caching one entry per element does not force the map to
        // grow part way through.
        Map<RealmModel, Long> cache = new HashMap<>(objects.size());
        // Only the first element decides the route. For a list of three objects of one model, the
        // first goes through the single-object insert below, and the other two go to the proxy's
        // iterator overload.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

            // The type is only checked once per collection
            if (clazz.equals(EaseGroupUserInfo.class)) {
                // Consumes only the first element; the iterator now points at the second, which is
                // why the iterator, not the collection, is passed on below.
                com_elvedor_android_im_easeui_domain_EaseGroupUserInfoRealmProxy.insert(realm, (EaseGroupUserInfo) object, cache);
            } else if (clazz.equals(EaseGroupInfo.class)) {
                com_elvedor_android_im_easeui_domain_EaseGroupInfoRealmProxy.insert(realm, (EaseGroupInfo) object, cache);
            } else if (clazz.equals(EaseUserCommodityInfo.class)) {
                com_elvedor_android_im_easeui_domain_EaseUserCommodityInfoRealmProxy.insert(realm, (EaseUserCommodityInfo) object, cache);
            } else if (clazz.equals(EaseEmojiconItem.class)) {
                com_elvedor_android_im_easeui_domain_EaseEmojiconItemRealmProxy.insert(realm, (EaseEmojiconItem) object, cache);
            } else if (clazz.equals(EaseEmojiconGroup.class)) {
                com_elvedor_android_im_easeui_domain_EaseEmojiconGroupRealmProxy.insert(realm, (EaseEmojiconGroup) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Skipped for a one-element collection, so a single object never reaches the iterator
            // overload.
            if (iterator.hasNext()) {
                // The type is assumed to be the same for the whole collection
                if (clazz.equals(EaseGroupUserInfo.class)) {
                    // The proxy reads the rest of the iterator itself and writes into the same
                    // cache as the first element, so references to objects written earlier in the
                    // list are seen by the later ones.
                    com_elvedor_android_im_easeui_domain_EaseGroupUserInfoRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(EaseGroupInfo.class)) {
                    com_elvedor_android_im_easeui_domain_EaseGroupInfoRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(EaseUserCommodityInfo.class)) {
                    com_elvedor_android_im_easeui_domain_EaseUserCommodityInfoRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(EaseEmojiconItem.class)) {
                    com_elvedor_android_im_easeui_domain_EaseEmojiconItemRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(EaseEmojiconGroup.class)) {
                    com_elvedor_android_im_easeui_domain_EaseEmojiconGroupRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Same routing as the single insert, but each proxy may update an object it finds already
     * stored instead of adding a new one.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (obj instanceof RealmObjectProxy) ? (Class<RealmModel>) obj.getClass().getSuperclass() : (Class<RealmModel>) obj.getClass();

        // Like insert, this path relies on the caller's cache map to hold its state between calls.
        if (clazz.equals(EaseGroupUserInfo.class)) {
            com_elvedor_android_im_easeui_domain_EaseGroupUserInfoRealmProxy.insertOrUpdate(realm, (EaseGroupUserInfo) obj, cache);
        } else if (clazz.equals(EaseGroupInfo.class)) {
            com_elvedor_android_im_easeui_domain_EaseGroupInfoRealmProxy.insertOrUpdate(realm, (EaseGroupInfo) obj, cache);
        } else if (clazz.equals(EaseUserCommodityInfo.class)) {
            com_elvedor_android_im_easeui_domain_EaseUserCommodityInfoRealmProxy.insertOrUpdate(realm, (EaseUserCommodityInfo) obj, cache);
        } else if (clazz.equals(EaseEmojiconItem.class)) {
            com_elvedor_android_im_easeui_domain_EaseEmojiconItemRealmProxy.insertOrUpdate(realm, (EaseEmojiconItem) obj, cache);
        } else if (clazz.equals(EaseEmojiconGroup.class)) {
            com_elvedor_android_im_easeui_domain_EaseEmojiconGroupRealmProxy.insertOrUpdate(realm, (EaseEmojiconGroup) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Same shape as the collection insert: the first element fixes the model class, and an empty
     * collection is a no-op.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One map serves the whole collection, so the first element and the rest share what has
        // already been written.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

            // The type is only checked once per collection
            if (clazz.equals(EaseGroupUserInfo.class)) {
                com_elvedor_android_im_easeui_domain_EaseGroupUserInfoRealmProxy.insertOrUpdate(realm, (EaseGroupUserInfo) object, cache);
            } else if (clazz.equals(EaseGroupInfo.class)) {
                com_elvedor_android_im_easeui_domain_EaseGroupInfoRealmProxy.insertOrUpdate(realm, (EaseGroupInfo) object, cache);
            } else if (clazz.equals(EaseUserCommodityInfo.class)) {
                com_elvedor_android_im_easeui_domain_EaseUserCommodityInfoRealmProxy.insertOrUpdate(realm, (EaseUserCommodityInfo) object, cache);
            } else if (clazz.equals(EaseEmojiconItem.class)) {
                com_elvedor_android_im_easeui_domain_EaseEmojiconItemRealmProxy.insertOrUpdate(realm, (EaseEmojiconItem) object, cache);
            } else if (clazz.equals(EaseEmojiconGroup.class)) {
                com_elvedor_android_im_easeui_domain_EaseEmojiconGroupRealmProxy.insertOrUpdate(realm, (EaseEmojiconGroup) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }

            // For a single-element collection the iterator is already exhausted and this block is
            // skipped.
            if (iterator.hasNext()) {
                // The type is assumed to be the same for the whole collection
                if (clazz.equals(EaseGroupUserInfo.class)) {
                    // Gets the iterator already moved past the first element, so no element is
                    // written twice.
                    com_elvedor_android_im_easeui_domain_EaseGroupUserInfoRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(EaseGroupInfo.class)) {
                    com_elvedor_android_im_easeui_domain_EaseGroupInfoRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(EaseUserCommodityInfo.class)) {
                    com_elvedor_android_im_easeui_domain_EaseUserCommodityInfoRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(EaseEmojiconItem.class)) {
                    com_elvedor_android_im_easeui_domain_EaseEmojiconItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(EaseEmojiconGroup.class)) {
                    com_elvedor_android_im_easeui_domain_EaseEmojiconGroupRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Turns a JSON object into a stored object of the requested model; update is passed straight
     * to the proxy, and any JSONException it throws reaches the caller unchanged.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Unlike the object-based methods, the class here comes from the caller, so it is checked
        // before routing.
        checkClass(clazz);

        if (clazz.equals(EaseGroupUserInfo.class)) {
            // The proxy returns a managed object, which clazz.cast types as E for the caller.
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseGroupUserInfoRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(EaseGroupInfo.class)) {
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseGroupInfoRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(EaseUserCommodityInfo.class)) {
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseUserCommodityInfoRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(EaseEmojiconItem.class)) {
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseEmojiconItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(EaseEmojiconGroup.class)) {
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseEmojiconGroupRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds a stored object by reading from a streaming JSON reader; the proxy consumes the
     * reader, and read errors surface as IOException.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        checkClass(clazz);

        if (clazz.equals(EaseGroupUserInfo.class)) {
            // The reader's position afterwards depends on what the proxy read; this method does
            // not reset or close it.
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseGroupUserInfoRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(EaseGroupInfo.class)) {
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseGroupInfoRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(EaseUserCommodityInfo.class)) {
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseUserCommodityInfoRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(EaseEmojiconItem.class)) {
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseEmojiconItemRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(EaseEmojiconGroup.class)) {
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseEmojiconGroupRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Copies a managed object into a plain in-memory object. The cache lets an object reached
     * twice while copying be copied only once.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // realmObject is expected to be a generated RealmProxy, so its superclass is the model class
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(EaseGroupUserInfo.class)) {
            // Depth starts at 0 for the root object and maxDepth is passed through, so the proxy
            // decides how far linked objects are followed; the realmObject must be a proxy, since
            // only getSuperclass is tried.
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseGroupUserInfoRealmProxy.createDetachedCopy((EaseGroupUserInfo) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(EaseGroupInfo.class)) {
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseGroupInfoRealmProxy.createDetachedCopy((EaseGroupInfo) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(EaseUserCommodityInfo.class)) {
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseUserCommodityInfoRealmProxy.createDetachedCopy((EaseUserCommodityInfo) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(EaseEmojiconItem.class)) {
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseEmojiconItemRealmProxy.createDetachedCopy((EaseEmojiconItem) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(EaseEmojiconGroup.class)) {
            return clazz.cast(com_elvedor_android_im_easeui_domain_EaseEmojiconGroupRealmProxy.createDetachedCopy((EaseEmojiconGroup) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Always answers true; the value depends on no argument or state.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
