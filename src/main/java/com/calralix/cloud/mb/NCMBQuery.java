/*
 * Builds query conditions for one datastore class and runs them as get-by-id, find, first-match
 * and count requests, each either synchronously or as a background connection task. The condition
 * methods fill the where map, and addCondition merges operators that share a key. getFindParams
 * turns that map plus limit, skip, order and include into JSON, encoding OR and nested subqueries,
 * and makeWhereUrl writes the result onto the URL chosen by getSearchUrl. Each public entry point
 * switches on the cache policy to choose between server requests and a key-value cache whose keys
 * are MD5 hashes of the parameters and the current session token. Background calls register their
 * task in taskList so cancel can stop them, and each task removes itself once its callback has
 * run.
 */
package com.calralix.cloud.mb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NCMBのコンテントデータにクエリを投げるためのクラス.
 * <p>
 * このクラスはあるDatastoreからコンテントデータのリストを取得するためのクラスです。
 * whereEqualToなど上で指定した条件でデータをフィルタリングします。
 * データを取得するメソッド(getやfindなど)を呼ぶと新しいクエリでサーバーとの通信を行うので注意してください。
 * getFirstは1件のみ取得するクエリになります。
 * <p>
 * ２段階のクエリをサポートしています。たとえば、女性ユーザーの投稿に対するコメントだけを取得するには次のように設定します。
 *  それぞれのデータにあるuserはNCMBUserオブジェクトで参照されていると仮定します。
 * <pre>
 * {@code
 * NCMBQuery<NCMBUser> userQuery = NCMBUser.getQuery();
 * userQuery.whereEqualTo("gender", "female");
 *
 * NCMBQuery<NCMBObject> postQuery = new NCMBQuery<NCMBObject>("Post");
 * postQuery.whereMatchesQuery("user", userQuery);
 *
 * NCMBQuery<NCMBObject> commentQuery = new NCMBQuery<NCMBObject>("Comment");
 * commentQuery.whereMatchesQuery("post", postQuery);
 * }
 * </pre>
 *
 * また、取得したコンテントデータに関して話意のユーザーコンテントデータがあるとわかっていれば次のようにデータを取得すればいいです。
 * <pre>
 * {@code
 * NCMBObject<NCMBObject> jiro = ゲット;
 * NCMBQuery<NCMBObject> commentQuery = new NCMBQuery<NCMBObject>("Comment");
 * commentQuery.whereEqualTo("user", jiro);
 * }
 * </pre>
 */
public class NCMBQuery<T extends NCMBObject> {
    /**
     * Log tag passed with the error and debug messages this class writes through NCMB.logE and
     * NCMB.logD.
     */
    private static final String TAG = "com.calralix.cloud.mb.NCMBQuery";

    /**
     * Background tasks not yet finished. A task is added just before execute and removed at the
     * end of its done callback, so cancel reaches only tasks that are still registered.
     */
    private LinkedList<CommonConnectionTask> taskList = null;
    private static final String WHERE_URL = "?";

    /**
     * クエリで取得するデータのキャッシュ保持設定値.
     *
     * <p>このクラスではデータのキャッシュロジックをカスタマイズすることが可能です。
     * クエリ実行の際に指定されたポリシーを元にキャッシュ取得を行います。</p>
     */
    public enum CachePolicy {

        /** キャッシュを無視してサーバーからデータ取得します. */
        IGNORE_CACHE,

        /** キャッシュのみ取得します. */
        CACHE_ONLY,

        /** サーバーのみ取得します. */
        NETWORK_ONLY,

        /** 一度キャッシュからデータを取得して取得できなければサーバーから取得します. */
        CACHE_ELSE_NETWORK,

        /** 一度サーバーからデータを取得して取得できなければキャッシュから取得します. */
        NETWORK_ELSE_CACHE,

        /** キャッシュ取得して、その後サーバーからデータを受け取ります. */
        CACHE_THEN_NETWORK;
    }

    /**
     * Also picks the endpoint in getSearchUrl and the class given to decoded results; or()
     * requires every subquery to share it.
     */
    private String className;                       // データストアの名称
    private HashMap<String, Object> where;          // 条件式（key-value）
    /**
     * -1 means unset: getFindParams sends limit only when it is zero or more, and an OR subquery
     * must keep it negative.
     */
    private int limit;                              // 取得件数
    /**
     * Sent only when above zero, so both the default 0 and the -1 set by makeGetFindParam send no
     * skip.
     */
    private int skip;                               // スキップ数
    /**
     * Comma-separated sort keys, a leading minus marking descending, e.g. "score,-name"; null
     * sends no order at all.
     */
    private String order;                           // 並び
    /**
     * Joined with commas into a single include parameter; a non-empty list makes this query
     * unusable as an OR subquery.
     */
    private ArrayList<String> include;              // インクルードするカラム
    /**
     * Read by every public get, find, getFirst and count call at the moment it runs, so changing
     * it affects only later calls.
     */
    private CachePolicy cachePolicy;                // キャッシュポリシー
    /**
     * Age limit in milliseconds handed to each cache read and to hasCachedResult.
     */
    private long maxCacheAge;

    // ?get実行時にバックグランドで実行する際に使用。
    private String localObjectId;

    /**
     * NCMBのコンテントデータにクエリを投げるためのクラスコンストラクタ.
     *
     * @param theClassName データストア名
     */
    public NCMBQuery(String theClassName) {
        className = theClassName;
        // -1 and 0 are the "not set" values that getFindParams leaves out of the request
        // parameters.
        limit = -1;
        skip = 0;
        where = new HashMap<String, Object>();
        include = new ArrayList<String>();
        cachePolicy = CachePolicy.IGNORE_CACHE;
        // Largest possible age by default, so cache reads are not narrowed by age unless
        // setMaxCacheAge is called.
        maxCacheAge = Long.MAX_VALUE;
        // Created here so cancel and the background methods can use it without a null check.
        taskList = new LinkedList<CommonConnectionTask>();
    }

    /**
     * NCMBのコンテントデータにクエリを投げるためのクラスコンストラクタ.
     *
     * @param subclass サブクラス
     */
    public NCMBQuery(Class<T> subclass) {
        // The datastore name comes from NCMBObject.getClassName for the subclass; everything else
        // is the string constructor's default.
        this(NCMBObject.getClassName(subclass));
    }

    /**
     * 引数のクエリリストのOR検索をした場合のクエリを取得します.
     *
     * @param queries クエリリスト
     * @return 複合したクエリ
     */
    static public <T extends NCMBObject> NCMBQuery<T> or(List<NCMBQuery<T>> queries) {
        // Copy of the input list typed for whereSatisfiesAnyOf, which stores it directly under
        // $or.
        List<NCMBQuery<? extends T>> localList = new ArrayList<NCMBQuery<? extends T>>();
        String className = null;
        // Each query must name the same class as the one before it; the check is skipped on the
        // first pass because className is still null. E.g. queries on "Post" and "Comment" throw
        // on the second element.
        for (int i = 0; i < queries.size(); i++) {
            if (className != null && !queries.get(i).className.equals(className)) {
                throw new IllegalArgumentException("All of the queries in an or query must be on the same class ");
            }
            className = queries.get(i).className;
            localList.add(queries.get(i));
        }
        // Checked after the loop because an empty list never enters it and would otherwise build a
        // query with a null class name.
        if (localList.size() == 0) {
            throw new IllegalArgumentException("Can't take an or of an empty list of queries");
        }

        // The new query keeps the subqueries themselves; their conditions are read only when
        // getFindParams runs, which also rejects subqueries with a limit, skip, order or include.
        NCMBQuery<T> value = new NCMBQuery<T>(className);
        return value.whereSatisfiesAnyOf(localList);
    }

    /**
     * バックグランド実行しているCommonConnectionTaskをキャンセルします.
     */
    public void cancel() {
        // Asks each registered task to cancel, then empties the list, so a done callback that
        // still runs afterwards finds nothing to remove.
        if (taskList.size() != 0) {
            for (CommonConnectionTask task : taskList) {
                task.cancel(true);
            }
            taskList.clear();
        }
    }

    /**
     * クエリのURLを作成します.
     *
     * @param url サーチURL
     * @param params パラメータ
     * @return URL
     */
    String makeWhereUrl(String url, JSONObject params) {
        // Writes key=value& for each parameter except classname, which selects the endpoint rather
        // than filtering. Values are encoded with URLEncoder as UTF-8, so braces, quotes and
        // spaces become percent escapes. E.g. "base?" with classname and limit 1 becomes
        // "base?limit=1&" before the trim below.
        StringBuffer sb = new StringBuffer();
        sb.append(url);
        Iterator<String> keys = params.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("classname")) {
                continue;
            }
            try {
                sb.append(key).append("=").append(URLEncoder.encode(params.getString(key), "UTF-8")).append("&");
            } catch (UnsupportedEncodingException | JSONException e) {
                // ここでは発生しない
            }
        }
        // Drops the trailing "&". getFindParams always adds where beside classname, so at least
        // one pair has been written; pair order follows the JSONObject's key iteration.
        if (params.length() > 0) {
            sb.delete(sb.length() - 1, sb.length());
        }
        return sb.toString();
    }

    /**
     * objectIdを元にサーバーから取得するためのクエリを作成します.
     *
     * @param objectId 検索したいObject ID
     * @return クエリパラメータ
     */
    private JSONObject makeGetFindParam(String objectId) {
        // Replaces the whole where map with a single objectId match, discarding earlier
        // conditions, and sets skip to -1 so no skip is sent.
        setSkip(-1);
        where = new HashMap<String, Object>();
        where.put("objectId", objectId);
        JSONObject param = getFindParams();
        return param;
    }

    /**
     * objectIdを元にコンテンツデータ一件を同期取得する.
     *
     * @param objectId コンテンツデータのオブジェクトID
     * @return コンテンツデータ
     * @throws NCMBException サーバーエラー
     */
    public T get(String objectId) throws NCMBException {
        NCMBObject connect;
        // Server, cache or a fallback between them. Only network paths pass true so the result is
        // saved under the objectId key; IGNORE_CACHE neither reads nor saves.
        switch (cachePolicy) {
            case IGNORE_CACHE:
                connect = getConnect(objectId, false);
                break;
            case CACHE_ONLY:
                connect = getFromCache(objectId);
                break;
            case NETWORK_ONLY:
                connect = getConnect(objectId, true);
                break;
            case CACHE_ELSE_NETWORK:
                // Any NCMBException from the cache read (missing, wrong type, corrupt JSON) falls
                // through to a saving server request.
                try  {
                    connect = getFromCache(objectId);
                } catch (NCMBException e) {
                    connect = getConnect(objectId, true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                // A server or parse failure falls back to the cache; if the cache also misses, the
                // cache's exception is what reaches the caller.
                try {
                    connect = getConnect(objectId, true);
                } catch (NCMBException e) {
                    connect = getFromCache(objectId);
                }
                break;
            case CACHE_THEN_NETWORK:
                // A synchronous call can return only one result, so the policy that yields cache
                // then server is refused here.
                throw new NCMBException("", "Can not be used unless an async method");
            default:
                // 通常呼び出されない
                throw new RuntimeException("Unknown cache policy: " + this.cachePolicy);
        }
        // Unchecked cast; convertGetResponse creates the object from the query's className.
        return (T) connect;
    }

    /**
     * objectIdを元にサーバーに接続し、コンテンツデータを取得する.
     *
     * @param objectId コンテンツデータのオブジェクトID
     * @param isSave キャッシュするならTrue
     * @return コンテンツデータ一件
     * @throws NCMBException サーバーエラー
     */
    private T getConnect(String objectId, boolean isSave) throws NCMBException {
        // GET on the class URL with "/" and the objectId appended, sent with the current session
        // token.
        String url = getSearchUrl(className);
        url += "/" + objectId;
        CommonConnection con
        = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);
        String cacheKey = null;
        // A cache key is passed to connect only when saving is wanted; otherwise connect gets
        // null.
        if (isSave) {
            cacheKey = getCacheKeyFromObjectId(objectId);
        }
        con.connect(cacheKey);
        // connect reports failure through getException instead of throwing, so the error is
        // checked here, logged with the raw result, and rethrown.
        NCMBException e = con.getException();
        if (e != null) {
            NCMB.logE(TAG, "error: " + con.getResult(), e);
            throw e;
        }

        try {
            // A body that is not valid JSON becomes an NCMBException wrapping the JSONException.
            JSONObject resultObj = new JSONObject(con.getResult());
            NCMBObject objectData = convertGetResponse(resultObj);
            return (T) objectData;
        } catch (JSONException e1) {
            throw new NCMBException(e1);
        }
    }

    /**
     * キャッシュからデータを取得する.
     *
     * @param objectId 取得したいオブジェクト
     * @return コンテンツデータ一件
     * @throws NCMBException サーバーエラー
     */
    private T getFromCache(String objectId) throws NCMBException {
        // The key is built from class name, objectId and session token only, so where, limit or
        // order never change it, while a different signed-in user reads a different entry.
        String cacheKey = getCacheKeyFromObjectId(objectId);
        Object cached = NCMB.jsonFromKeyValueCache(cacheKey, this.maxCacheAge);
        // A null result from the cache is reported as "results not cached", which the fallback
        // policies treat as a miss.
        if (cached == null) {
            throw new NCMBException("", "results not cached");
        }

        // The entry must be a JSON object; any other stored type is an error rather than a miss
        // value.
        if (!(cached instanceof JSONObject)) {
            throw new NCMBException("", "the cache contains the wrong datatype");
        }

        JSONObject object = (JSONObject) cached;
        try {
            NCMBObject objectData = convertGetResponse(object);
            return (T) objectData;
        } catch (JSONException e) {
            throw new NCMBException("", "the cache contains corrupted json");
        }
    }

    /**
     * objectIdを元にコンテンツデータ一件を非同期取得する.
     *
     * @param objectId コンテンツデータのオブジェクトID
     * @param callback 非同期通信終了後の処理
     */
    public void getInBackground(String objectId, GetCallback<T> callback) {
        // Every policy delivers through the callback, so null is rejected before any work starts.
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }
        // Cache-only results are delivered on the calling thread before this method returns;
        // network work goes through getInBackgroundConnect and finishes later.
        switch (cachePolicy) {
            case IGNORE_CACHE:
                getInBackgroundConnect(objectId, callback, false, false);
                break;
            case CACHE_ONLY:
                try {
                    callback.internalDone(getFromCache(objectId), null);
                } catch (NCMBException e) {
                    callback.internalDone(null, e);
                }
                break;
            case NETWORK_ONLY:
                getInBackgroundConnect(objectId, callback, false, true);
                break;
            // A cache hit answers at once and starts no task; only a miss starts a saving server
            // request.
            case CACHE_ELSE_NETWORK:
                try {
                    callback.internalDone(getFromCache(objectId), null);
                } catch (NCMBException e) {
                    getInBackgroundConnect(objectId, callback, false, true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                // nextCache true makes the task read the cache only after the server request
                // fails.
                getInBackgroundConnect(objectId, callback, true, true);
                break;
            // The callback can run twice: first with the cached object or the cache error, then
            // with the server result.
            case CACHE_THEN_NETWORK:
                try {
                    callback.internalDone(getFromCache(objectId), null);
                } catch (NCMBException e) {
                    callback.internalDone(null, e);
                }
                getInBackgroundConnect(objectId, callback, false, true);
                break;
            default:
                // 通常呼び出されません.
                throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
    }

    /**
     * objectIdを元にコンテンツデータを非同期取得する.
     *
     * @param objectId コンテンツデータのオブジェクトID
     * @param callback 非同期通信終了後の処理
     * @param nextCache キャッシュから取得する
     * @param isSave キャッシュに保存する
     */
    private void getInBackgroundConnect(String objectId, GetCallback<T> callback, final boolean nextCache, boolean isSave) {
        // getInBackground already checks, but this method is also safe to call with its own check.
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }
        final GetCallback<T> doneCallback = callback;
        String url = getSearchUrl(className);
        url += "/" + objectId;
        String cacheKey = null;
        if (isSave) {
            cacheKey = getCacheKeyFromObjectId(objectId);
        }
        // Kept in a field so the done callback can read the cache for this id; a later call on the
        // same query replaces it.
        localObjectId = objectId;
        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);

        // The cacheKey given to the task is null unless isSave, matching the synchronous
        // getConnect.
        CommonConnectionTask task
            = new CommonConnectionTask(con, new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
                // With nextCache, any server error is replaced by the cached object or by the
                // cache's own error.
                if (nextCache && e != null) {
                    if (callback != null) {
                        try {
                            callback.internalDone(getFromCache(localObjectId), null);
                        } catch (NCMBException ex) {
                            callback.internalDone(null, ex);
                        }
                    }
                } else {
                    NCMBObject objectData = null;
                    // Parsing happens only on success; a JSON failure becomes the exception passed
                    // on with a null object.
                    if (e == null) {
                        try {
                            JSONObject resultObj = new JSONObject(result);
                            objectData = convertGetResponse(resultObj);
                        } catch (JSONException e1) {
                            e = new NCMBException(e1);
                        }
                    }
                    doneCallback.internalDone(objectData, e);
                }
                // Runs after the callback, so cancel called from inside the callback still sees
                // this task.
                taskList.remove(task);
            }
        }, cacheKey);
        // Registered before execute so cancel can reach it as soon as it starts.
        taskList.add(task);
        task.execute();
    }

    /**
     * クエリにあうデータリストを同期取得する.
     *
     * @return コンテンツデータリスト
     * @throws NCMBException サーバーエラー
     */
    private List<T> findConnect(boolean isSave) throws NCMBException {
        List<T> resultList;

        // URL is the class URL, "?", then the find parameters: where always, plus limit, skip,
        // order and include when set.
        String url = getSearchUrl(className);
        url += "?";
        JSONObject param = getFindParams();
        url = makeWhereUrl(url, param);

        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);
        String cacheKey = null;
        // The key hashes the same parameters that were sent, so each distinct condition set has
        // its own entry.
        if (isSave) {
            cacheKey = getCacheKey();
        }
        con.connect(cacheKey);
        NCMBException e = con.getException();
        if (e != null) {
            NCMB.logE(TAG, "error: " + con.getResult(), e);
            throw e;
        }

        try {
            JSONObject resultObj = new JSONObject(con.getResult());
            // The response's results array is turned into objects; JSON errors become
            // NCMBException.
            resultList = convertFindResponse(resultObj);
        } catch (JSONException e1) {
            throw new NCMBException(e1);
        }
        return resultList;
    }

    /**
     * クエリにあうデータリストを非同期取得する.
     *
     * @param callback 非同期通信終了後の処理
     * @param nextCache キャッシュからとってくる
     * @param isSave キャッシュにデータを保存する
     */
    private void findInBackgroundConnect(final FindCallback<T> callback, final boolean nextCache, boolean isSave) {
        // Same request as findConnect, but parameters and the cache key are computed now, on the
        // calling thread, before the task runs.
        String url = getSearchUrl(className);
        url += "?";
        JSONObject param = getFindParams();
        String cacheKey = null;
        if (isSave) {
            cacheKey = getCacheKey();
        }
        url = makeWhereUrl(url, param);

        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);

        CommonConnectionTask task
            = new CommonConnectionTask(con, new CommonConnectionCallback() {
                // Overrides the done() -> Calls back the callback
                @Override
                void done(int statusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
                    // With nextCache, a server error is answered from the cache entry for these
                    // same parameters.
                    if (nextCache && e != null) {
                        if (callback != null) {
                            try {
                                callback.internalDone(findFromCache(), null);
                            } catch (NCMBException ex) {
                                callback.internalDone(null, ex);
                            }
                        }
                    } else {
                        List<T> resultList = null;
                        if (e == null) {
                            try {
                                JSONObject resultObj = new JSONObject(result);
                                resultList = convertFindResponse(resultObj);
                            } catch (JSONException e1) {
                                e = new NCMBException(e1);
                            }
                        }
                        // On error the list is null; on success it may be empty when nothing
                        // matched.
                        callback.internalDone(resultList, e);
                    }
                    taskList.remove(task);
                }
            }, cacheKey);
        taskList.add(task);
        task.execute();
    }

    /**
     * キャッシュにあるデータリストを取得する.
     *
     * @return コンテンツデータリスト
     * @throws NCMBException サーバーエラー
     */
    private List<T> findFromCache() throws NCMBException {
        // The key depends on the current where, limit, skip, order, include and session token, so
        // changing the query after saving reads a different entry.
        String cacheKey = getCacheKey();
        Object cached = NCMB.jsonFromKeyValueCache(cacheKey, this.maxCacheAge);
        if (cached == null) {
            throw new NCMBException("", "results not cached");
        }

        if (!(cached instanceof JSONObject)) {
            throw new NCMBException("", "the cache contains the wrong datatype");
        }

        JSONObject object = (JSONObject)cached;
        try {
            List<T> resultList = convertFindResponse(object);
            return resultList;
        } catch (JSONException e) {
            throw new NCMBException("", "the cache contains corrupted json");
        }
    }

    /**
     * クエリにあうデータリストを取得する.<br>
     * 利用時はサブスレッドで呼び出すことを推奨します。
     *
     * @return コンテンツデータリスト
     */
    public List<T> find() throws NCMBException {
        List<T> list;
        // Same policy handling as get, using the parameter-based cache key instead of the objectId
        // key.
        switch (cachePolicy) {
            case IGNORE_CACHE:
                list = findConnect(false);
                break;
            case CACHE_ONLY:
                list = findFromCache();
                break;
            case NETWORK_ONLY:
                list = findConnect(true);
                break;
            case CACHE_ELSE_NETWORK:
                try {
                    list = findFromCache();
                } catch (NCMBException e) {
                    list = findConnect(true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                try {
                    list = findConnect(true);
                } catch (NCMBException e) {
                    list = findFromCache();
                }
                break;
            case CACHE_THEN_NETWORK:
                // Refused for the same reason as in get: only the background form can deliver two
                // results.
                throw new NCMBException("", "Can not be used unless an async method");
            default:
                // can't typically happen
                throw new RuntimeException("Unknown cache policy: " + this.cachePolicy);
        }
        return list;
    }

    /**
     * クエリにあうデータリストを非同期取得する.
     *
     * @param callback 非同期通信終了後の処理
     */
    public void findInBackground(FindCallback<T> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }
        // Same structure as getInBackground: cache reads answer on the calling thread, server
        // requests through findInBackgroundConnect.
        switch (cachePolicy) {
            case IGNORE_CACHE:
                findInBackgroundConnect(callback, false, false);
                break;
            case CACHE_ONLY:
                try {
                    callback.internalDone(findFromCache(), null);
                } catch (NCMBException e) {
                    callback.internalDone(null, e);
                }
                break;
            case NETWORK_ONLY:
                findInBackgroundConnect(callback, false, true);
                break;
            case CACHE_ELSE_NETWORK:
                try {
                    callback.internalDone(findFromCache(), null);
                } catch (NCMBException e) {
                    findInBackgroundConnect(callback, false, true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                findInBackgroundConnect(callback, true, true);
                break;
            // The callback may run twice, first from the cache, then from the server.
            case CACHE_THEN_NETWORK:
                try {
                    callback.internalDone(findFromCache(), null);
                } catch (NCMBException e) {
                    callback.internalDone(null, e);
                }
                findInBackgroundConnect(callback, false, true);
                break;
            default:
                // can't typically happen
                throw new RuntimeException("Unknown cache policy: " + this.cachePolicy);
        }
    }

    /**
     * クエリにあう一件を取得するためのクエリパラメータを作成します.
     *
     * @return クエリパラメータ
     */
    private JSONObject makeGetFirstFindParam() {
        // This changes the query itself. After any getFirst call, later find and count requests
        // also carry limit=1, and find requests hash to the same cache key as getFirst.
        setLimit(1);
        JSONObject param = getFindParams();
        return param;
    }

    /**
     * クエリにあう一件を取得します.
     *
     * @return コンテンツデータ一件
     * @throws NCMBException サーバーエラー
     */
    public T getFirst() throws NCMBException {
        NCMBObject firstConnect;
        // Same policy handling as get and find; the cache read and request both force limit 1.
        switch (cachePolicy) {
            case IGNORE_CACHE:
                firstConnect = getFirstConnect(false);
                break;
            case CACHE_ONLY:
                firstConnect = getFirstFromCache();
                break;
            case NETWORK_ONLY:
                firstConnect = getFirstConnect(true);
                break;
            case CACHE_ELSE_NETWORK:
                try {
                    firstConnect = getFirstFromCache();
                } catch (NCMBException e) {
                    firstConnect = getFirstConnect(true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                try {
                    firstConnect = getFirstConnect(true);
                } catch (NCMBException e) {
                    firstConnect = getFirstFromCache();
                }
                break;
            case CACHE_THEN_NETWORK:
                // Refused for the same reason as in the other synchronous methods.
                throw new NCMBException("", "Can not be used unless an async method");
            default:
                // can't typically happen
                throw new RuntimeException("Unknown cache policy: " + this.cachePolicy);
        }
        return (T) firstConnect;
    }

    /**
     * クエリにあう一件をサーバーから取得します.
     *
     * @return コンテンツデータ
     * @throws NCMBException サーバーエラー
     */
    private T getFirstConnect(boolean isSave) throws NCMBException {
        List<T> resultList;
        String url = getSearchUrl(className);
        url += "?";
        // makeGetFirstFindParam sets limit 1 before getCacheKey runs below, so the saved key
        // matches the one getFirstFromCache computes after its own setLimit(1).
        JSONObject param = makeGetFirstFindParam();
        url = makeWhereUrl(url, param);
        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);
        String cacheKey = null;
        if (isSave) {
            cacheKey = getCacheKey();
        }
        con.connect(cacheKey);
        NCMBException e = con.getException();
        if (e != null) {
            NCMB.logE(TAG, "error: " + con.getResult(), e);
            throw e;
        }

        try {
            JSONObject resultObj = new JSONObject(con.getResult());
            resultList = convertFindResponse(resultObj);
        } catch (JSONException e1) {
            throw new NCMBException(e1);
        }
        // No match returns null rather than throwing.
        return (resultList.size() != 0) ? resultList.get(0) : null;
    }

    /**
     * キャッシュから取得したデータを一件取得します.
     *
     * @return コンテンツデータ
     * @throws NCMBException サーバーエラー
     */
    private T getFirstFromCache() throws NCMBException {
        // Setting the limit before building the key makes it equal to the key getFirstConnect
        // saved under.
        setLimit(1);
        String cacheKey = getCacheKey();
        Object cached = NCMB.jsonFromKeyValueCache(cacheKey, this.maxCacheAge);
        if (cached == null) {
            throw new NCMBException("", "results not cached");
        }

        if (!(cached instanceof JSONObject)) {
            throw new NCMBException("", "the cache contains hte wrong datatype");
        }

        JSONObject object = (JSONObject)cached;
        try {
            List<T> resultList = convertFindResponse(object);
            // A cached answer with no match gives null, as getFirstConnect does.
            return (resultList.size() != 0) ? resultList.get(0) : null;
        } catch (JSONException e) {
            throw new NCMBException("", "the cache contains corrupted json");
        }
    }

    /**
     * クエリにあう一件のデータを非同期処理で取得する.
     *
     * @param callback 非同期通信終了後の処理
     */
    public void getFirstInBackground(GetCallback<T> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }
        // Same structure as findInBackground, using the first-match cache read and request.
        switch (cachePolicy) {
            case IGNORE_CACHE:
                getFirstInBackgroundConnect(callback, false, false);
                break;
            case CACHE_ONLY:
                try {
                    callback.internalDone(getFirstFromCache(), null);
                } catch (NCMBException e) {
                    callback.internalDone(null, e);
                }
                break;
            case NETWORK_ONLY:
                getFirstInBackgroundConnect(callback, false, true);
                break;
            case CACHE_ELSE_NETWORK:
                try {
                    callback.internalDone(getFirstFromCache(), null);
                } catch (NCMBException e) {
                    getFirstInBackgroundConnect(callback, false, true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                getFirstInBackgroundConnect(callback, true, true);
                break;
            // The callback may run twice, first from the cache, then from the server.
            case CACHE_THEN_NETWORK:
                try {
                    callback.internalDone(getFirstFromCache(), null);
                } catch (NCMBException e) {
                    callback.internalDone(null, e);
                }
                getFirstInBackgroundConnect(callback, false, true);
                break;
            default:
                // can't typically happen
                throw new RuntimeException("Unknown cache policy: " + this.cachePolicy);
        }

    }

    /**
     * クエリにあう一件のデータを非同期処理で取得する.
     *
     * @param callback 非同期通信終了後の処理
     * @param nextCache キャッシュからとってくる
     * @param isSave キャッシュにデータを保存する
     */
    public void getFirstInBackgroundConnect(GetCallback<T> callback, final boolean nextCache, boolean isSave) {
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }
        final GetCallback<T> doneCallback = callback;
        String url = getSearchUrl(className);
        url += "?";
        // As in getFirstConnect, the limit is set to 1 before the cache key is computed so both
        // paths agree.
        JSONObject param = makeGetFirstFindParam();
        url = makeWhereUrl(url, param);
        String cacheKey = null;
        if (isSave) {
            cacheKey = getCacheKey();
        }

        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);

        CommonConnectionTask task = new CommonConnectionTask(con, new CommonConnectionCallback() {
                // Overrides the done() -> Calls back the callback
                @Override
                void done(int statusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
                    if (nextCache && e != null) {
                        if (callback != null) {
                            try {
                                callback.internalDone(getFirstFromCache(), null);
                            } catch (NCMBException ex) {
                                callback.internalDone(null, ex);
                            }
                        }
                    } else {
                        List<T> resultList = null;
                        if (e == null) {
                            try {
                                JSONObject resultObj = new JSONObject(result);
                                resultList = convertFindResponse(resultObj);
                            } catch (JSONException e1) {
                                e = new NCMBException(e1);
                            }
                        }
                        // Null when the list is missing or empty, so a failure and an empty match
                        // both give a null object, told apart by e.
                        doneCallback.internalDone((resultList != null && resultList.size() != 0) ? resultList.get(0) : null, e);
                    }
                    taskList.remove(task);
                }
            }, cacheKey);
        taskList.add(task);
        task.execute();
    }

    /**
     * クエリに一致する件数を取得するためのクエリパラメータを作成します.
     *
     * @return クエリパラメータ
     */
    private JSONObject makeCountFindParam() {
        // Same parameters as find with count=1 added; the query's limit, skip and order are still
        // sent with it.
        JSONObject param = getFindParams();
        try {
            param.put("count", 1);
        } catch (JSONException e) {
            //何もしない
        }
        return param;
    }

    /**
     * クエリにあう件数をサーバーから取得します.
     *
     * @return count クエリにあう件数
     * @throws NCMBException サーバーエラー
     */
    private Integer countConnect(boolean isSave) throws NCMBException {
        String url = getSearchUrl(className);
        url += "?";
        JSONObject param = makeCountFindParam();
        url = makeWhereUrl(url, param);

        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);
        String cacheKey = null;
        if (isSave) {
            // The ".count" suffix must match the one countFromCache appends.
            cacheKey = getCacheKey() + ".count";
        }
        con.connect(cacheKey);
        NCMBException e = con.getException();
        if (e != null) {
            NCMB.logE(TAG, "error: " + con.getResult(), e);
            throw e;
        }

        JSONObject object;
        try {
            object = new JSONObject(con.getResult());
        } catch (JSONException e1) {
            throw new NCMBException(e1);
        }
        // optInt gives 0 when count is missing or not a number, so a response without it reads as
        // zero.
        return object.optInt("count");
    }

    /**
     * クエリにあう件数を非同期処理で取得する.
     *
     * @param callback 非同期通信終了後の処理
     * @param nextCache キャッシュからとってくる
     * @param isSave キャッシュにデータを保存する
     */
    private void countInBackgroundConnect(final CountCallback callback, final boolean nextCache, boolean isSave) {
        String url = getSearchUrl(className);
        url += "?";
        JSONObject param = makeCountFindParam();
        String cacheKey = null;
        if (isSave) {
            // Same suffix as countConnect, so synchronous and background counts share one entry.
            cacheKey = getCacheKey() + ".count";
        }
        url = makeWhereUrl(url, param);

        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);


        CommonConnectionTask task = new CommonConnectionTask(con, new CommonConnectionCallback() {
                @Override
                void done(int statusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
                    if (nextCache && e != null) {
                        if (callback != null) {
                            try {
                                callback.internalDone(countFromCache(), null);
                            } catch (NCMBException ex) {
                                callback.internalDone(null, ex);
                            }
                        }
                    } else {
                        // Starts at 0, so an error is reported with a count of 0 rather than null.
                        int count = 0;
                        if (e == null) {
                            try {
                                JSONObject resultObj = new JSONObject(result);
                                count = resultObj.optInt("count");
                            } catch (JSONException e1) {
                                e = new NCMBException(e1);
                            }
                        }
                        // Boxed so the same callback type can receive null from the cache-error
                        // path above.
                        callback.internalDone(Integer.valueOf(count), e);
                    }
                    taskList.remove(task);
                }
            }, cacheKey);
        taskList.add(task);
        task.execute();
    }

    /**
     * クエリにあう件数をキャッシュから取得する.
     *
     * @return count クエリにあう件数
     * @throws NCMBException サーバーエラー
     */
    private Integer countFromCache() throws NCMBException {
        // A count has its own entry beside the find results cached for the same conditions.
        String cacheKey = getCacheKey() + ".count";
        Object cached = NCMB.jsonFromKeyValueCache(cacheKey, this.maxCacheAge);
        if (cached == null) {
            throw new NCMBException("", "results not cached");
        }

        if (!(cached instanceof JSONObject)) {
            throw new NCMBException("", "the cache contains the wrong datatype");
        }

        JSONObject object = (JSONObject)cached;
        try {
            // getInt, unlike the server path's optInt, throws when count is missing, which is
            // reported as corrupted JSON.
            int result = object.getInt("count");
            return result;
        } catch (JSONException e) {
            throw new NCMBException("", "the cache contains corrupted json");
        }
    }

    /**
     * クエリにあう件数を同期取得する.
     *
     * @return count クエリにあう件数
     * @throws NCMBException サーバーエラー
     */
    public int count() throws NCMBException {
        int intValue;
        // Same policy handling as the other synchronous calls; both helpers return non-null
        // Integers, so unboxing here cannot fail.
        switch (cachePolicy) {
            case IGNORE_CACHE:
                intValue = countConnect(false);
                break;
            case CACHE_ONLY:
                intValue = countFromCache();
                break;
            case NETWORK_ONLY:
                intValue = countConnect(true);
                break;
            case CACHE_ELSE_NETWORK:
                try {
                    intValue = countFromCache();
                } catch (NCMBException e) {
                    intValue = countConnect(true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                try {
                    intValue = countConnect(true);
                } catch (NCMBException e) {
                    intValue = countFromCache();
                }
                break;
            case CACHE_THEN_NETWORK:
                // Refused for the same reason as in get, find and getFirst.
                throw new NCMBException("", "Can not be used unless an async method");
            default:
                // can't typically happen
                throw new RuntimeException("Unknown cache policy: " + this.cachePolicy);
        }
        return intValue;
    }

    /**
     * クエリにあう件数を非同期処理で取得する.
     *
     * @param countCallback 非同期通信終了後の処理
     */
    public void countInBackground(CountCallback countCallback) {
        if (countCallback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }
        // Same structure as the other background methods, using the ".count" cache entry.
        switch (cachePolicy) {
            case IGNORE_CACHE:
                countInBackgroundConnect(countCallback, false, false);
                break;
            case CACHE_ONLY:
                try {
                    countCallback.internalDone(countFromCache(), null);
                } catch (NCMBException e) {
                    countCallback.internalDone(null, e);
                }
                break;
            case NETWORK_ONLY:
                countInBackgroundConnect(countCallback, false, true);
                break;
            case CACHE_ELSE_NETWORK:
                try {
                    countCallback.internalDone(countFromCache(), null);
                } catch (NCMBException e) {
                    countInBackgroundConnect(countCallback, false, true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                countInBackgroundConnect(countCallback, true, true);
                break;
            // The callback may run twice, first from the cache, then from the server.
            case CACHE_THEN_NETWORK:
                try {
                    countCallback.internalDone(countFromCache(), null);
                } catch (NCMBException e) {
                    countCallback.internalDone(null, e);
                }
                countInBackgroundConnect(countCallback, false, true);
                break;
            default:
                // can't typically happen
                throw new RuntimeException("Unknown cache policy: " + this.cachePolicy);
        }
    }

    /**
     * どのようにキャッシュを作るかを設定します.
     *
     * @param newCachePolicy 設定
     */
    public void setCachePolicy(CachePolicy newCachePolicy) {
        // A null policy makes the next get, find, getFirst or count throw NullPointerException at
        // its switch.
        this.cachePolicy = newCachePolicy;
    }

    /**
     * クエリの結果をキャッシュに保管する設定値を取得します.
     *
     * @return cachePolicy 設定値
     */
    public CachePolicy getCachePolicy() {
        return this.cachePolicy;
    }

    /**
     * どれくらいこの設定値をつかうかを設定します.
     *
     * @param maxAgeInMilliseconds ミリ秒
     */
    public void setMaxCacheAge(long maxAgeInMilliseconds) {
        // Affects only later cache reads; entries already stored are not touched.
        this.maxCacheAge = maxAgeInMilliseconds;
    }

    /**
     * 指定キャッシュ期間を返す.
     *
     * @return cacheAge 指定キャッシュ期間
     */
    public long getMaxCacheAge() {
        return this.maxCacheAge;
    }

    /**
     * このクエリにキャッシュがあるかを判定します.
     *
     * @return キャッシュがあればTrue
     */
    public boolean hasCachedResult() {
        // Checks only the find key; entries saved by get (objectId key) or count (".count" suffix)
        // are not seen.
        String raw = NCMB.loadFromKeyValueCache(getCacheKey(), this.maxCacheAge);
        return raw != null;
    }

    /**
     * このクエリに存在するデータをキャッシュから消去します.
     */
    public void clearCachedResult() {
        // Removes only the find entry for the current parameters and user; the get and count
        // entries stay.
        NCMB.clearFromKeyValueCache(getCacheKey());
    }

    /**
     * 全てのクエリキャッシュを破棄します.
     */
    public static void clearAllCachedResults() {
        // Clears the whole cache directory, including entries from other queries.
        NCMB.clearCacheDir();
    }

    /**
     * このクエリに追加条件のキーを記述する.
     *
     * @param key キー
     */
    public void include(String key) {
        // Duplicates are kept and sent twice in the comma-separated list.
        include.add(key);
    }

    /**
     * このクエリのソート条件を昇順にします.
     *
     * @param key キー
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> orderByAscending(String key) {
        // Replaces any earlier order, including keys appended by addAscendingOrder or
        // addDescendingOrder.
        order = key;
        return this;
    }

    /**
     * このクエリのソート条件を降順にします.
     *
     * @param key キー
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> orderByDescending(String key) {
        // The "-" prefix marks descending, e.g. "-score".
        order = "-" + key;
        return this;
    }

    /**
     * このクエリのセカンドキーのソートを昇順にします.<br>
     *　すでにキーがある前提で利用しなければなりません。
     *
     * @param key キー
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> addAscendingOrder(String key) {
        // Appends after a comma when an order exists, e.g. orderByDescending("score") then
        // addAscendingOrder("name") gives "-score,name"; with no order it acts like
        // orderByAscending.
        if (order != null && !order.equals("")) {
            order = order + "," + key;
        } else {
            order = key;
        }
        return this;
    }

    /**
     * このクエリのセカンドキーを降順にします.<br>
     *　すでにキーがある前提で利用しなければなりません。
     *
     * @param key キー
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> addDescendingOrder(String key) {
        // Same as addAscendingOrder with a "-" prefix, e.g. "score" becomes "score,-name".
        if (order != null && !order.equals("")) {
            order = order + ",-" + key;
        } else {
            order = "-" + key;
        }
        return this;
    }

    /**
     * 取得してくるオブジェクト数を設定します.
     *
     * @param newLimit 取得してくるオブジェクト数
     */
    public void setLimit(int newLimit) {
        // Any value of zero or more is sent; a negative value sends none and is required for OR
        // subqueries.
        this.limit = newLimit;
    }

    /**
     * 取得してくるオブジェクト数を取得します.
     *
     * @return 設定されたオブジェクト数
     */
    public int getLimit() {
        return this.limit;
    }

    /**
     * 取得するコンテントデータのオフセット位置を設定します.
     *
     * @param newSkip オフセット位置
     */
    public void setSkip(int newSkip) {
        // Only values above 0 are sent.
        this.skip = newSkip;
    }

    /**
     * 取得するコンテントデータのオフセット位置を取得します.
     *
     * @return 設定されたオフセット位置
     */
    public int getSkip() {
        return this.skip;
    }

    /**
     * データストア名を取得します.
     *
     * @return 設定されたクラス名
     */
    public String getClassName() {
        return className;
    }

    /**
     * キーの値に一致する条件を設定します.
     *
     * @param key キー
     * @param value 値
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> whereEqualTo(String key, Object value) {
        // Dates are converted with NCMB.dateToObject before storing. The value replaces whatever
        // the key held, including operator objects; a later operator on the key likewise drops
        // this plain value because it is not a JSONObject.
        Object storedValue = (value instanceof Date) ? NCMB.dateToObject((Date) value) : value;
        where.put(key, storedValue);
        return this;
    }

    /**
     * 指定キーに値まで一致しない条件を設定します.
     *
     * @param key キー
     * @param value 値
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> whereNotEqualTo(String key, Object value) {
        // Stored as {"$ne": value} under key, merged with any other operators already on that key.
        addCondition(key, "$ne", value);
        return this;
    }

    /**
     * 指定キーに値が存在する条件を設定します.
     *
     * @param key キー
     */
    public NCMBQuery<T> whereExists(String key) {
        // true and false select presence and absence through the same $exists operator.
        addCondition(key, "$exists", true);
        return this;
    }

    /**
     * 指定キーに値が存在しないことを条件に設定します.
     *
     * @param key キー
     */
    public NCMBQuery<T> whereDoesNotExist(String key) {
        addCondition(key, "$exists", false);
        return this;
    }

    /**
     * 指定キーの値が指定値より大きい条件を設定します.
     *
     * @param key キー
     * @param value 値
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> whereGreaterThan(String key, Object value) {
        addCondition(key, "$gt", value);
        return this;
    }

    /**
     * 指定キーの値が指定値以上の条件を設定します.
     *
     * @param key キー
     * @param value 値
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> whereGreaterThanOrEqualTo(String key, Object value) {
        addCondition(key, "$gte", value);
        return this;
    }

    /**
     * 指定キーの値が指定値より小さい条件を設定します.
     *
     * @param key キー
     * @param value 値
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> whereLessThan(String key, Object value) {
        addCondition(key, "$lt", value);
        return this;
    }

    /**
     * 指定キーの値が指定値以下の条件を設定します.
     *
     * @param key キー
     * @param value 値
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> whereLessThanOrEqualTo(String key, Object value) {
        addCondition(key, "$lte", value);
        return this;
    }

    /**
     * 指定キーの値がどれかの値に一致する条件を設定します.
     *
     * @param key キー
     * @param values 値
     * @return このNCMBQueryオブジェクト
     */
    @SuppressWarnings("rawtypes")
    public NCMBQuery<T> whereContainedIn(String key, Collection<? extends Object> values) {
        // The collection is copied element by element into a JSON array; an empty collection sends
        // an empty array.
        JSONArray array = new JSONArray();
        for (Object val : values) {
            array.put(val);
        }
        addCondition(key, "$in", array);
        return this;
    }

    /**
     * 指定キーの値がどれの値にも一致しない条件を設定します.
     *
     * @param key キー
     * @param values 値
     * @return このNCMBQueryオブジェクト
     */
    @SuppressWarnings("rawtypes")
    public NCMBQuery<T> whereNotContainedIn(String key, Collection<? extends Object> values) {
        // Same array building as whereContainedIn, under $nin.
        JSONArray array = new JSONArray();
        for (Object val : values) {
            array.put(val);
        }
        addCondition(key, "$nin", array);
        return this;
    }

    /**
     * 指定キーの値群がどれかの値に一致する条件を設定します.
     *
     * @param key キー
     * @param values 値
     * @return このNCMBQueryオブジェクト
     */
    @SuppressWarnings("rawtypes")
    public NCMBQuery<T> whereContainedInArray(String key, Collection<? extends Object> values) {
        // Same array building, under $inArray.
        JSONArray array = new JSONArray();
        for (Object val : values) {
            array.put(val);
        }
        addCondition(key, "$inArray", array);
        return this;
    }

    /**
     * 指定キーの値群がどの値にも一致しない条件を設定します.
     *
     * @param key キー
     * @param values 値
     * @return このNCMBQueryオブジェクト
     */
    @SuppressWarnings("rawtypes")
    public NCMBQuery<T> whereNotContainedInArray(String key, Collection<? extends Object> values) {
        // Same array building, under $ninArray.
        JSONArray array = new JSONArray();
        for (Object val : values) {
            array.put(val);
        }
        addCondition(key, "$ninArray", array);
        return this;
    }

    /**
     * 指定キーの値群がすべての条件値に一致するという条件を設定します.
     *
     * @param key キー
     * @param values 値
     * @return このNCMBQueryオブジェクト
     */
    @SuppressWarnings("rawtypes")
    public NCMBQuery<T> whereContainsAll(String key, Collection<? extends Object> values) {
        // Same array building, under $all.
        JSONArray array = new JSONArray();
        for (Object val : values) {
            array.put(val);
        }
        addCondition(key, "$all", array);
        return this;
    }

    /**
     * 指定キーにクエリの検索結果がマッチするという設定をします.
     *
     * @param key キー
     * @param query マッチングさせるクエリ
     * @return このNCMBQueryオブジェクト
     */
    @SuppressWarnings("rawtypes")
    public NCMBQuery<T> whereMatchesQuery(String key, NCMBQuery<?> query) {
        // Stored under $inQuery; when getFindParams runs, maybeEncodeSubQueries replaces a stored
        // NCMBQuery with that query's own find parameters.
        addCondition(key, "$inQuery", query);
        return this;
    }

    /**
     * キーの指定に、添字にクエリの検索結果がマッチするという設定をします.
     *
     * @param key キー
     * @param keyInQuery クエリの検索結果で比較するキー
     * @param query マッチングさせるクエリ
     * @return このNCMBQueryオブジェクト
     */
    @SuppressWarnings("rawtypes")
    public NCMBQuery<T> whereMatchesKeyInQuery(String key, String keyInQuery, NCMBQuery<?> query) {
        // Builds {"key": keyInQuery, "query": query} under $select; maybeEncodeSubQueries recurses
        // into this nested object to encode the query.
        JSONObject condition = new JSONObject();
        try {
            condition.put("key", keyInQuery);
            condition.put("query", query);
        } catch (JSONException e) {
            // This should not happen
            throw new RuntimeException(e);
        }
        addCondition(key, "$select", condition);
        return this;
    }

    /**
     * Both calls land in one object under the pseudo-key $relatedTo, giving {"object": encoded
     * parent, "key": key}, because addCondition merges conditions that share a key.
     */
    NCMBQuery<T> whereRelatedTo(NCMBObject parent, String key) {
        addCondition("$relatedTo", "object", NCMB.maybeReferenceAndEncode(parent));
        addCondition("$relatedTo", "key", key);
        return this;
    }

    /**
     * Stores the list itself, not a JSONObject, which is why getFindParams handles $or separately.
     */
    private NCMBQuery<T> whereSatisfiesAnyOf(List<NCMBQuery<? extends T>> queries) {
        where.put("$or", queries);
        return this;
    }

    /**
     * 取得対象の地理情報に対して、このポイントに近い順に検索をします.
     *
     * @param key キー
     * @param point 近い順に取得するときの絶対値
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> whereNear(String key, NCMBGeoPoint point) {
        // The point is converted to a JSON object by NCMB.geoPointToObject before it is stored
        // under $nearSphere.
        JSONObject object = NCMB.geoPointToObject(point);
        addCondition(key, "$nearSphere", object);
        return this;
    }

    /**
     * キーに指定されたポイントと取得するポイントとの距離がKmで指定されたもの以内か.
     *
     * @param key キー
     * @param point 近い順に取得するときの絶対値
     * @param maxDistance キロメートルで指定した距離
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> whereWithinKilometers(String key, NCMBGeoPoint point, double maxDistance) {
        // Both operators merge into one object under key, e.g. {"$maxDistanceInKilometers": 5.0,
        // "$nearSphere": {...}}.
        JSONObject object = NCMB.geoPointToObject(point);
        addCondition(key, "$maxDistanceInKilometers", maxDistance);
        addCondition(key, "$nearSphere", object);
        return this;
    }

    /**
     * キーに指定されたポイントと取得するポイントとの距離がMileで指定されたもの以内か.
     *
     * @param key キー
     * @param point 近い順に取得するときの絶対値
     * @param maxDistance マイルで指定した距離
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> whereWithinMiles(String key, NCMBGeoPoint point, double maxDistance) {
        // Same merged shape as whereWithinKilometers, with the distance in miles.
        JSONObject object = NCMB.geoPointToObject(point);
        addCondition(key, "$nearSphere", object);
        addCondition(key, "$maxDistanceInMiles", maxDistance);
        return this;
    }

    /**
     * キーに指定されたポイントと取得するポイントとの距離がラジアンで指定されたもの以内か.
     *
     * @param key キー
     * @param point 近い順に取得するときの絶対値
     * @param maxDistance ラジアンで指定した距離
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> whereWithinRadians(String key, NCMBGeoPoint point, double maxDistance) {
        // Same merged shape, with the distance in radians.
        JSONObject object = NCMB.geoPointToObject(point);
        addCondition(key, "$nearSphere", object);
        addCondition(key, "$maxDistanceInRadians", maxDistance);
        return this;
    }

    /**
     * キーに指定された地理座標が設定されている領域内か.
     *
     * @param key キー
     * @param southwest 領域の南西座標
     * @param northeast 領域の北東座標
     * @return このNCMBQueryオブジェクト
     */
    public NCMBQuery<T> whereWithinGeoBox(String key, NCMBGeoPoint southwest, NCMBGeoPoint northeast) {
        // The two corners are combined into one JSON object by geoPointToObjectWithinBox and
        // stored under $within.
        JSONObject object = NCMB.geoPointToObjectWithinBox(southwest, northeast);
        addCondition(key, "$within", object);
        return this;
    }

    /**
     * サブクラスを元にクエリを生成します.
     *
     * @param subclass サブクラス
     * @return NCMBQueryオブジェクト
     */
    static public <T extends NCMBObject> NCMBQuery<T> getQuery(Class<T> subclass) {
        return new NCMBQuery<T>(subclass);
    }

    /**
     * データストア名を元にクエリを生成します.
     *
     * @param className データストア名
     * @return NCMBQueryオブジェクト
     */
    static public <T extends NCMBObject> NCMBQuery<T> getQuery(String className) {
        return new NCMBQuery<T>(className);
    }

    /**
     * クエリに設定値を保存する.
     *
     * @param key キー
     * @param condition 条件
     * @param value 値
     */
    private void addCondition(String key, String condition, Object value) {
        // Operators on one key merge: whereGreaterThan("age", 20) then whereLessThan("age", 30)
        // gives {"age": {"$gt": 20, "$lt": 30}}. A repeated operator overwrites its earlier value,
        // and a non-JSONObject value already under the key is replaced by a new object.
        JSONObject whereValue = null;
        // Encoded before storage, so the stored condition holds the form
        // NCMB.maybeReferenceAndEncode returns.
        Object encodedValue = NCMB.maybeReferenceAndEncode(value);
        if (where.containsKey(key)) {
            Object existingValue = where.get(key);
            if (existingValue instanceof JSONObject) {
                whereValue = (JSONObject)existingValue;
            }
        }
        if (whereValue == null) {
            whereValue = new JSONObject();
        }
        try {
            whereValue.put(condition, encodedValue);
        } catch (JSONException e) {
            // Wrapped so the condition methods do not need to declare JSONException.
            throw new RuntimeException(e.getMessage());
        }
        where.put(key, whereValue);
    }

    /**
     * Returns a copy of a condition object in which every NCMBQuery value is replaced by that
     * query's find parameters, "classname" renamed to "className". The stored condition keeps the
     * query itself. Nested objects, such as the one built by whereMatchesKeyInQuery, are handled
     * by recursion. A value that is not a JSON object is returned unchanged.
     */
    private Object maybeEncodeSubQueries(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject)value;
            JSONObject encoded = new JSONObject();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object object = json.opt(key);
                // Each entry is copied first and then overwritten when it needs encoding, so the
                // stored condition object itself is never modified.
                encoded.put(key, object);
                if (object instanceof NCMBQuery) {
                    NCMBQuery query = (NCMBQuery)object;
                    JSONObject realData = query.getFindParams();
                    // remove returns the class name, moving it to the new key in one step.
                    realData.put("className", realData.remove("classname"));
                    encoded.put(key, realData);
                } else {
                    if (object instanceof JSONObject) {
                        encoded.put(key, maybeEncodeSubQueries(object));
                    }
                }
            }
            value = encoded;
        }
        return value;
    }

    /**
     * クエリからデータを取得するためのJSONを作る.
     *
     * @return JSONObject コンテンツデータ
     */
    JSONObject getFindParams() {
        // classname is included for cache keys and subquery encoding; makeWhereUrl leaves it out
        // of the URL.
        JSONObject params = new JSONObject();
        try {
            params.put("classname", className);

            JSONObject whereData = new JSONObject();
            for (String key : where.keySet()) {
                // $or holds a list of queries rather than a condition object, so it is encoded
                // here: each subquery must have limit below 0, skip of at most 0, no order and no
                // include, and only its where object goes into the array.
                if (key.equals("$or")) {
                    @SuppressWarnings("unchecked")
                    List<NCMBQuery<T>> queries = (List<NCMBQuery<T>>)(where.get(key));
                    JSONArray array = new JSONArray();
                    for (NCMBQuery<T> query : queries) {
                        if (query.limit >= 0) {
                            throw new IllegalArgumentException("Cannot have limits in sub queries of an 'OR' query");
                        }
                        if (query.skip > 0) {
                            throw new IllegalArgumentException("Cannot have skips in sub queries of an 'OR' query");
                        }
                        if (query.order != null) {
                            throw new IllegalArgumentException("Cannot have an order in sub queries of an 'OR' query");
                        }
                        if (!query.include.isEmpty()) {
                            throw new IllegalArgumentException("Cannot have an include in sub queries of an 'OR' query");
                        }
                        // Recursive call, so a nested $or inside a subquery is checked and encoded
                        // the same way.
                        JSONObject queryParams = query.getFindParams();
                        if (!queryParams.isNull("where")) {
                            array.put(queryParams.get("where"));
                        } else {
                            array.put(new JSONObject());
                        }
                    }
                    whereData.put(key, array);
                } else {
                    // Subqueries are expanded first, then the value is passed through
                    // NCMB.maybeReferenceAndEncode.
                    Object value = maybeEncodeSubQueries(where.get(key));
                    whereData.put(key, NCMB.maybeReferenceAndEncode(value));
                }
            }
            // where is always present, possibly as an empty object.
            params.put("where", whereData);

            if (limit >= 0) {
                params.put("limit", limit);
            }
            if (skip > 0) {
                params.put("skip", skip);
            }
            if (order != null) {
                params.put("order", order);
            }
            if (!include.isEmpty()) {
                // Joined into one string, e.g. ["user", "post"] becomes "user,post".
                params.put("include", NCMB.join(include, ","));
            }
        } catch (JSONException e) {
            // Any JSON failure while building becomes a RuntimeException, so callers see no
            // checked exception.
            throw new RuntimeException(e.getMessage());
        }
        return params;
    }

    /**
     * Object IDを元にクエリからデータを取得するためのJSONを作る.
     *
     * @return JSONObject コンテンツデータ
     */
    JSONObject getFindParamsFromObjectId(String objectId) {
        // Only classname and objectId; used to build the get-by-id cache key, independent of the
        // where map.
        JSONObject params = new JSONObject();
        try {
            params.put("classname", className);
            params.put("objectId", objectId);
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage());
        }
        return params;
    }

    /**
     * Hashes the find parameters as rendered by NCMB.toDeterministicString, with the session token
     * appended when a user is signed in, so each user has separate entries; without a user the
     * parameters alone are hashed. The result is "NCMBQuery." followed by the MD5 of that text.
     */
    private String getCacheKey() {
        String json;
        try {
            json = NCMB.toDeterministicString(getFindParams());
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage());
        }

        String sessionToken = NCMBUser.getCurrentSessionToken();
        if (sessionToken != null) {
            json += sessionToken;
        }
        return "NCMBQuery." + NCMB.toMd5(json);
    }

    /**
     * Same scheme as getCacheKey, but over classname and objectId only.
     */
    private String getCacheKeyFromObjectId(String objectId) {
        String json;
        try {
            json = NCMB.toDeterministicString(getFindParamsFromObjectId(objectId));
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage());
        }

        String sessionToken = NCMBUser.getCurrentSessionToken();
        if (sessionToken != null) {
            json += sessionToken;
        }
        return "NCMBQuery." + NCMB.toMd5(json);
    }

    /**
     * 検索するデータストアのURLを取得します.
     *
     * @param className データストアの名称
     * @return データストアのURL
     */
    private String getSearchUrl(String className) {
        // Five reserved names map to their own classes' base URLs; any other name becomes a
        // datastore class URL from NCMBObject.create. Null or empty throws before a connection is
        // created.
        String url;
        if (className == null || className.equals("")) {
            throw new IllegalArgumentException("Not class name error. Please be sure to specify the class name.");
        }
        if (className.equals("push")) {
            NCMBPush push = new NCMBPush();
            url = push.getBaseUrl();
        } else if (className.equals("installation")) {
            NCMBInstallation installation = new NCMBInstallation();
            url = installation.getBaseUrl();
        } else if (className.equals("file")) {
            NCMBFile file = new NCMBFile();
            url = file.getBaseUrl();
        } else if (className.equals("user")) {
            NCMBUser user = new NCMBUser();
            url = user.getBaseUrl(0);
        } else if (className.equals("role")) {
            NCMBRole role = new NCMBRole();
            url = role.getBaseUrl();
        } else {
            url = NCMBObject.create(className).getBaseUrl();
        }
        return url;
    }

    /**
     * サーバーから受け取ったデータをリスト形式に変換します.
     *
     * @param response JSONData
     * @return コンテンツデータ
     * @throws JSONException JSONエラー
     */
    private List<T> convertFindResponse(JSONObject response) throws JSONException {
        // getJSONArray throws JSONException when results is missing, which the callers turn into
        // NCMBException.
        ArrayList<T> answer = new ArrayList<>();
        JSONArray results = response.getJSONArray("results");

        if (results == null) {
            NCMB.logD(TAG, "null results in find response");
        } else {
            String resultClassName = response.optString("className");

            if (resultClassName == "") {
                // ローカル保有データで補う
                resultClassName = className;
            }

            // Each element becomes a fresh object of resultClassName filled by mergeAfterFetch,
            // kept in the server's order.
            for (int i = 0; i < results.length(); i++) {
                @SuppressWarnings("unchecked")
                T object = (T) NCMBObject.createWithoutData(resultClassName, null);
                object.mergeAfterFetch(results.getJSONObject(i), true);
                answer.add(object);
            }
        }
        return answer;
    }

    /**
     * サーバーから受け取ったデータを一オブジェクト形式に変換します.
     *
     * @param response JSONData
     * @return コンテンツデータ
     * @throws JSONException JSONエラー
     */
    private NCMBObject convertGetResponse(JSONObject response) throws JSONException {
        // The response is the record itself rather than a results array; it is merged into a new
        // object of the query's className.
        NCMBObject answer = null;

        if (response == null) {
            NCMB.logD(TAG, "null results in get response");
        } else {
            NCMBObject object = NCMBObject.createWithoutData(className, null);
            object.mergeAfterFetch(response, true);
            answer = object;
        }
        return answer;
    }
}
