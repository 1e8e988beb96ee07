/*
 * Keeps a client's registration with an authorization service. On first run it registers the
 * device and app, signs the request with a digest of the app's single signing-key hash, and caches
 * the returned record as JSON in shared preferences. Later runs rebuild the client from that cache
 * and send the cached modified time to ask for changes. The entry points sync, clear and adInfo
 * catch MOException, log it and return whatever result they reached, which may be null. fromJSON
 * and toJSON use the same keys: service instances are split into three lists by app id, and
 * service auths are merged by instance. An ad lookup sends the same device and signature
 * parameters but needs no cached client.
 */
package com.caltanix.mosdk.sc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOException;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MOInst for the id, app, platform, name, remark and timestamp fields that fromJSON
 * assigns directly and toJSON writes out.
 */
public class MOClient extends MOInst implements  MOConstants {
    /**
     * App id that marks a ws_insts entry as an authorization-service instance; fromJSON files such
     * entries into aasInsts, which sync searches by link.
     */
    private static final long AAS_APP_ID = 100000L;
    /**
     * App id that routes ws_insts entries into uasInsts; every other app id goes to wsInsts.
     */
    private static final long UAS_APP_ID = 100001L;

    /**
     * Copies the scalar fields and the link, and builds new lists that hold the same instance and
     * auth objects. Adding or removing entries in the copy leaves that's lists unchanged, but
     * changes to a shared MOAppAuth, such as refresh, show in both. appVars and instVars start
     * empty instead of copied, and aasInst and aasAuth stay unset.
     */
    protected MOClient(MOClient that) {
        super(that);
        this.link = that.link;
        this.device = that.device;
        this.packageName = that.packageName;
        this.ic = that.ic;
        this.packageId = that.packageId;
        this.channel = that.channel;
        this.aasInsts = new ArrayList<MOWebInst>(that.aasInsts);
        this.uasInsts = new ArrayList<MOWebInst>(that.uasInsts);
        this.wsInsts = new ArrayList<MOWebInst>(that.wsInsts);
        this.wsAuths = new ArrayList<MOAppAuth>(that.wsAuths);
        this.appVars = new Hashtable<String, String>();
        this.instVars = new Hashtable<String, String>();
    }

    /**
     * Builds a client with empty lists and tables; fromJSON calls this for a fresh record and then
     * fills the collections from the same record.
     */
    protected MOClient(long id, long app, short platform, String name, String remark, long created, long modified, long accessed, long device, String packageName, int ic, long packageId, int channel) {
        super(id, app, platform, name, remark, created, modified, accessed);
        this.device = device;
        this.packageName = packageName;
        this.ic = ic;
        this.packageId = packageId;
        this.channel = channel;
        this.aasInsts = new ArrayList<MOWebInst>();
        this.uasInsts = new ArrayList<MOWebInst>();
        this.wsInsts = new ArrayList<MOWebInst>();
        this.wsAuths = new ArrayList<MOAppAuth>();
        this.appVars = new Hashtable<String, String>();
        this.instVars = new Hashtable<String, String>();
    }

    /**
     * Requests an ad for the given space and size from the fixed ad endpoint. Any MOException,
     * such as a malformed endpoint, no response or a non-OK result code, is logged and null is
     * returned, so callers must check for null.
     */
    public static MOAdInfo adInfo(Context context, String space, int modifiers, int width, int height) {
        MOAdInfo result = null;

        try {
            String adsLink = MOSDK_AD;
            URL link = null;

            try {
                link = new URL(adsLink);
            } catch( MalformedURLException e ) {
                throw new MOException(e);
            }

            result = ad(context, link, space, modifiers, width, height);
        } catch( MOException e ) {
            MOLog.error(e.toString());
        }

        return result;
    } // adInfo

    /**
     * Yields a usable client. If a cached JSON record exists, it is parsed and then updated
     * through aasSync. Otherwise authorize registers with the service and already stores the new
     * record, so no extra sync follows.
     */
    public static MOClient sync(Context context) {
        MOClient result = null;

        try {
            String aasLink = defaultAASLink(context);
            URL link = null;

            try {
                link = new URL(aasLink);
            } catch( MalformedURLException e ) {
                throw new MOException(e);
            }

            // getAASJSON never returns null; an empty string means nothing is cached, which
            // selects the authorize path.
            String stored = getAASJSON(context);
            boolean fresh = false;

            if( null != stored && !stored.isEmpty() ) {
                result = fromJSON(stored);
            } else {
                result = authorize(context, link);
                fresh = true;
            }

            // The record must list an authorization-service instance whose link equals the chosen
            // link exactly as a string, so even a trailing slash that differs makes this lookup
            // fail.
            MOWebInst inst = result.getAASInstByLink(aasLink);

            if( null == inst ) {
                throw new MOException("Invalid aas link: " + aasLink);
            }

            // The secret used by aasSync comes from the service auth whose inst equals this
            // instance's id; getServiceAuth returns null for an id of zero or below.
            MOAppAuth auth = result.getServiceAuth(inst.getId());

            if( null == auth ) {
                throw new MOException("Invalid aas auth: " + aasLink);
            }

            // All three must be set before aasSync, which returns early without link and otherwise
            // reads aasAuth.getSecret().
            result.link = link;
            result.aasInst = inst;
            result.aasAuth = auth;

            // Skipped after authorize, because the record just received has already been cached.
            if( !fresh ) {
                result.aasSync(context);
            }
        } catch( MOException e ) {
            // A failure after fromJSON or authorize succeeded still returns that client, but with
            // link, aasInst and aasAuth left null. A null return means parsing or registration
            // itself failed.
            MOLog.error(e.toString());
        }

        return result;
    } // sync

    /**
     * Empties the stored link and the cached record, so the following sync picks the link again
     * through defaultAASLink and registers anew with authorize.
     */
    public static MOClient clear(Context context) {
        setAASLink(context, "");
        setAASJSON(context, "");

        return sync(context);
    }

    /**
     * Chooses the service link in this order: the stored preference, then the localized string
     * resource mosdk_aas_link, then the built-in default.
     */
    public static String defaultAASLink(Context context) throws MOException {
        String result = getAASLink(context);

        if( null == result || result.isEmpty() ) {
            result = MOUtil.getLocalizedString(context, "mosdk_aas_link");

            if( null == result || result.isEmpty() ) {
                result = MOSDK_AAS_HK;
            }
        }

        // The choice is written back, so later calls keep it even if the resource changes, until
        // clear empties it.
        setAASLink(context, result);

        return result;
    }

    /**
     * Reads the channel from the localized resource mosdk_aas_channel. A missing or empty value
     * gives 0; otherwise the value goes to MOUtil.intValue with 0 as its fallback.
     */
    public static int getAASChannel(Context context) {
        String value = MOUtil.getLocalizedString(context, "mosdk_aas_channel");

        if( null == value || value.isEmpty()  ) {
            return 0;
        } else {
            return MOUtil.intValue(value, 0);
        }
    }

    // internal static methods

    private static MOClient authorize(Context context, URL link) throws MOException {
        // Registers this device and app with the service and returns the client record it sends
        // back; without a device id nothing is sent.
        String device = MOUtil.getDeviceID(context);

        if( null == device || device.isEmpty() ) {
            throw new MOException("Invalid device id");
        }

        // Builds "brand,model,release,language-country", with a null Build field becoming an empty
        // part. For example, brand "Acme", model "X1", release "13" and locale en_US give
        // "Acme,X1,13,en-US"; a locale with no country ends in "en-".
        StringBuilder temp = new StringBuilder();
        String brand = Build.BRAND;

        if( null == brand ) {
            brand = "";
        }

        temp.append(brand).append(',');

        String modelName = Build.MODEL;

        if( null == modelName ) {
            modelName = "";
        }

        temp.append(modelName).append(',');

        // Build.VERSION.RELEASE: android version
        String release = Build.VERSION.RELEASE;

        if( null == release ) {
            release = "";
        }

        temp.append(release).append(',');

        Locale defaultLocale = Locale.getDefault();

        temp.append(defaultLocale.getLanguage()).append('-').append(defaultLocale.getCountry());

        String model = temp.toString();

        PackageInfo pi = MOUtil.getPackageInfo(context);

        if( null == pi ) {
            throw new MOException("Invalid package info");
        }

        // Exactly one signing-key hash is accepted; zero or several make the call fail. The
        // request secret is MOUtil.digest of that hash, and no stored auth is used here.
        String[] hashs = MOUtil.keyHashs(context);

        if( null == hashs || 1 != hashs.length ) {
            throw new MOException("Invalid app signature");
        }

        String hash = hashs[0];
        String secret = MOUtil.digest(hash);
        int channel = getAASChannel(context);

        Hashtable<String, String> params = new Hashtable<String, String>();

        // "c" selects the server command. ad sends the same base parameters with "info" in place
        // of "authorize" and adds the space and screen fields.
        params.put("c", "authorize");
        params.put("dt", "json");
        params.put("platform", "android");
        params.put("package", pi.packageName);
        params.put("ver_code", Integer.toString(pi.versionCode));
        params.put("ver_name", null == pi.versionName ? "" : pi.versionName);
        params.put("device", device);
        params.put("model", model);
        params.put("channel", Integer.toString(channel));

        // The data argument is empty; get sends these params only as a signed query string.
        String response = get(link, params, secret, "");

        if( null == response || response.isEmpty() ) {
            throw new MOException("Can't connect to AAS.");
        }

        MOClient result = null;

        try {
            // The reply must be an object with an integer result and a string desc, and on success
            // an object record; a missing key raises JSONException, which is rethrown as
            // MOException. desc is read before result is checked, so it is required on success
            // too. A non-OK result becomes a message "code:desc", e.g. "3:denied".
            JSONObject json = new JSONObject(response);
            int jsonResult = json.getInt("result");
            String jsonDesc = json.getString("desc");

            if( R_OK != jsonResult ) {
                throw new MOException(jsonResult + ":" + jsonDesc);
            }

            JSONObject record = json.getJSONObject("record");
            result = fromJSON(null, record);
        } catch( JSONException e ) {
            throw new MOException(e);
        }

        // fromJSON either throws or builds a new client here, so this branch always runs and the
        // new record is cached, which lets sync skip aasSync on a fresh registration.
        if( null != result ) {
            setAASJSON(context, result.toJSON());
        }

        return result;
    } // authorize

    /**
     * Requests ad info with the same device, model, package, version and channel fields as
     * authorize, plus the requested space, modifiers and size and the screen size and density. It
     * is static and signs with the signing-key digest, so it works before any client is synced.
     */
    private static MOAdInfo ad(Context context, URL link, String space, int modifiers, int width, int height) throws MOException {
        String device = MOUtil.getDeviceID(context);

        if( null == device || device.isEmpty() ) {
            throw new MOException("Invalid device id");
        }

        StringBuilder temp = new StringBuilder();
        String brand = Build.BRAND;

        if( null == brand ) {
            brand = "";
        }

        temp.append(brand).append(',');

        String modelName = Build.MODEL;

        if( null == modelName ) {
            modelName = "";
        }

        temp.append(modelName).append(',');

        // Build.VERSION.RELEASE: android version
        String release = Build.VERSION.RELEASE;

        if( null == release ) {
            release = "";
        }

        temp.append(release).append(',');

        Locale defaultLocale = Locale.getDefault();

        temp.append(defaultLocale.getLanguage()).append('-').append(defaultLocale.getCountry());

        String model = temp.toString();

        // A null space is sent as an empty value because Hashtable rejects null values.
        if( null == space ) {
            space = "";
        }

        // Screen width and height in pixels and the density in dpi come from the app's current
        // resources.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        PackageInfo pi = MOUtil.getPackageInfo(context);

        if( null == pi ) {
            throw new MOException("Invalid package info");
        }

        String[] hashs = MOUtil.keyHashs(context);

        if( null == hashs || 1 != hashs.length ) {
            throw new MOException("Invalid app signature");
        }

        String hash = hashs[0];
        String secret = MOUtil.digest(hash);
        int channel = getAASChannel(context);

        Hashtable<String, String> params = new Hashtable<String, String>();

        params.put("c", "info");
        params.put("dt", "json");
        params.put("platform", "android");
        params.put("package", pi.packageName);
        params.put("ver_code", Integer.toString(pi.versionCode));
        params.put("ver_name", null == pi.versionName ? "" : pi.versionName);
        params.put("device", device);
        params.put("model", model);
        params.put("channel", Integer.toString(channel));
        params.put("s", space);
        params.put("m", Integer.toString(modifiers));
        params.put("w", Integer.toString(width));
        params.put("h", Integer.toString(height));
        params.put("sw", Integer.toString(metrics.widthPixels));
        params.put("sh", Integer.toString(metrics.heightPixels));
        params.put("dpi", Integer.toString(metrics.densityDpi)) ;

        String response = get(link, params, secret, "");

        if( null == response || response.isEmpty() ) {
            throw new MOException("Can't connect to ADS.");
        }

        MOAdInfo result = null;

        try {
            // Every listed record field is required, and any missing one fails the whole lookup.
            // width2, height2 and modifiers2 come from the record, not from the request arguments.
            JSONObject json = new JSONObject(response);
            int jsonResult = json.getInt("result");
            String jsonDesc = json.getString("desc");

            if( R_OK != jsonResult ) {
                throw new MOException(jsonResult + ":" + jsonDesc);
            }

            JSONObject record = json.getJSONObject("record");

            int modifiers2 = record.getInt("modifiers");
            int duration = record.getInt("duration");
            String image = record.getString("image");
            String alink = record.getString("link");
            String title = record.getString("title");
            String desc = record.getString("desc");
            int width2 = record.getInt("width");
            int height2 = record.getInt("height");
            int bgcolor = record.getInt("bgcolor");
            String digest = record.getString("digest");

            result = new MOAdInfo(modifiers2, duration, image, alink, title, desc, width2, height2, bgcolor, digest);
        } catch( JSONException e ) {
            throw new MOException(e);
        }

        return result;
    } // ad

    /**
     * Sends this client's id and modified time, signed with the auth secret set by sync. R_OK
     * merges the returned record into this object and caches it again, R_DATA_FRESH only logs, and
     * any other code throws. With link unset, as on a client built by fromJSON alone, it does
     * nothing.
     */
    private void aasSync(Context context) throws MOException {
        // aas.sync must called after aas data initialized.
        URL link = this.link;

        if( null != link ) {
            Hashtable<String, String> params = new Hashtable<String, String>();

            params.put("c", "sync");
            params.put("client", Long.toString(getId()));
            params.put("dt", "json");
            // modified is the value last stored by fromJSON, so after a successful merge the next
            // request carries the record's new modified value.
            params.put("modified", Long.toString(getModified()));

            String secret = aasAuth.getSecret();
            String response = get(link, params, secret, "");

            if( null == response || response.isEmpty() ) {
                throw new MOException("Can't connect to AAS.");
            }

            try {
                JSONObject json = new JSONObject(response);
                int jsonResult = json.getInt("result");
                String jsonDesc = json.getString("desc");

                switch( jsonResult ) {
                case R_OK:
                    JSONObject record = json.getJSONObject("record");

                    // Merges instead of replacing: entries and variables missing from the returned
                    // record remain, as described at fromJSON.
                    fromJSON(this, record);
                    // Caching again after the merge keeps the stored JSON equal to the merged
                    // state, so the next start loads it and sends its modified time.
                    setAASJSON(context, toJSON());

                    break;

                // The cached data stays as it is; only the current modified time is logged.
                case R_DATA_FRESH:
                    MOLog.info("aas.sync: data fresh [" + MOUtil.formatTime(getModified()) + "]");

                    break;

                default:
                    throw new MOException(jsonResult + ":" + jsonDesc);
                }
            } catch( JSONException e ) {
                throw new MOException(e);
            }
        }
    } // aasSync

    // geters/setters

    public long getDevice() {
        return(this.device);
    }

    public String getPackageName() {
        return(this.packageName);
    }

    public int getIC() {
        return(this.ic);
    }

    public long getPackageId() {
        return(this.packageId);
    }

    public int getChannel() {
        return(this.channel);
    }

    /**
     * Set only by sync; null on a client whose sync stopped before that step.
     */
    public MOWebInst getAASInst() {
        return(this.aasInst);
    }

    public MOAppAuth getAASAuth() {
        return(this.aasAuth);
    }

    public int getServiceAuthsCount() {
        return(this.wsAuths.size());
    }

    /**
     * Throws for a negative index or one at or past getServiceAuthsCount.
     */
    public MOAppAuth getServiceAuthAt(int index) throws IndexOutOfBoundsException {
        ArrayList<MOAppAuth> list = wsAuths;

        if( 0 <= index && index < list.size() ) {
            return(list.get(index));
        } else {
            throw(new IndexOutOfBoundsException());
        }
    } // getServiceAuthAt

    /**
     * Returns the first auth in wsAuths whose inst equals the given instance id. It returns null
     * when none matches or when the id is zero or negative.
     */
    public MOAppAuth getServiceAuth(long inst) throws IndexOutOfBoundsException {
        MOAppAuth result = null;

        if( 0L < inst ) {
            ArrayList<MOAppAuth> list = this.wsAuths;
            int size = list.size();

            for( int index = 0; index < size; index++ ) {
                MOAppAuth auth = list.get(index);

                if( auth.getInst() == inst ) {
                    result = auth;
                    break;
                }
            } // for of list
        }

        return(result);
    }

    public int getAASInstsCount() {
        return(this.aasInsts.size());
    }

    /**
     * Same bounds rule as getServiceAuthAt, applied to aasInsts.
     */
    public MOWebInst getAASInstAt(int index) throws IndexOutOfBoundsException {
        ArrayList<MOWebInst> list = aasInsts;

        if( 0 <= index && index < list.size() ) {
            return(list.get(index));
        } else {
            throw(new IndexOutOfBoundsException());
        }
    }

    /**
     * Linear search by exact name: a null or empty name, or no match, yields null, and the first
     * of duplicate names wins.
     */
    public MOWebInst getAASInst(String name) {
        MOWebInst result = null;

        if( null == name || name.isEmpty() ) {
            ; // do nothing
        } else {
            ArrayList<MOWebInst> list = aasInsts;
            int size = list.size();

            for( int index = 0; index < size; index++ ) {
                MOWebInst e = list.get(index);

                if( name.equals(e.getName()) ) {
                    result = e;
                    break;
                }
            } // for data
        }

        return(result);
    } // getAASInst

    /**
     * Same search on the link instead of the name; sync depends on this exact string match.
     */
    public MOWebInst getAASInstByLink(String link) {
        MOWebInst result = null;

        if( null == link || link.isEmpty() ) {
            ; // do nothing
        } else {
            ArrayList<MOWebInst> list = aasInsts;
            int size = list.size();

            for( int index = 0; index < size; index++ ) {
                MOWebInst e = list.get(index);

                if( link.equals(e.getLink()) ) {
                    result = e;
                    break;
                }
            } // for data
        }

        return(result);
    } // getAASInstByLink

    public int getWebServiceInstsCount() {
        return(this.wsInsts.size());
    }

    /**
     * Same bounds rule, applied to wsInsts.
     */
    public MOWebInst getWebServiceInstAt(int index) throws IndexOutOfBoundsException {
        ArrayList<MOWebInst> list = wsInsts;

        if( 0 <= index && index < list.size() ) {
            return(list.get(index));
        } else {
            throw(new IndexOutOfBoundsException());
        }
    }

    /**
     * Reads server-supplied app variables. The guard matters because Hashtable.get throws on a
     * null key; an empty name returns null without a lookup.
     */
    public String getValue(String name) {
        String result = null;

        if( null != name && !name.isEmpty() ) {
            result = appVars.get(name);
        }

        return(result);
    }

    public void setInstValue(String name, String value) {
        if( !MOUtil.validName(name, 1, 64) ) {
            if( null == value || value.length() <= 1024 ) {
            	;  // do nothing
            } else {
                value = value.substring(0, 1024);
            }

            // TODO: the value is not stored yet
        }
    }

    /**
     * Same lookup on instVars, which fromJSON fills from inst_vars.
     */
    public String getInstValue(String name) {
        String result = null;

        if( null != name && !name.isEmpty() ) {
            result = instVars.get(name);
        }

        return(result);
    }

    // internal tools

    private static MOClient fromJSON(String text) throws MOException {
        MOClient result = null;

        try {
            JSONObject json = new JSONObject(text);

            result = fromJSON(null, json);
        } catch( JSONException e ) {
            throw new MOException(e);
        }

        return(result);
    } // fromJSON

    /**
     * Builds a new client when result is null, or merges record into an existing one. Every scalar
     * key must be present. On a merge the scalar fields are overwritten, list entries are replaced
     * by a matching key or appended, and the variable tables gain or overwrite keys without losing
     * any.
     */
    private static MOClient fromJSON(MOClient result, JSONObject record) throws MOException {
        if( null == record ) {
            throw new MOException("Invalid aas data");
        } else {
            try {
                long id = record.getLong("id");
                long app = record.getLong("app");
                short platform = (short) record.getInt("platform");
                String name = record.getString("name");
                String remark = record.getString("remark");
                long created = record.getLong("created");
                long modified = record.getLong("modified");
                long accessed = record.getLong("accessed");
                long device = record.getLong("device");
                String packageName = record.getString("package");
                int ic = record.getInt("ic");
                long packageId = record.getLong("package_id");
                int channel = record.getInt("channel");

                // fresh selects plain appending; a merge needs the refresh lookups so entries the
                // client already holds are replaced and not duplicated.
                boolean fresh = true;

                if( null == result ) {
                    result = new MOClient(id, app, platform, name, remark, created, modified, accessed, device, packageName, ic, packageId, channel);
                } else {
                    fresh = false;

                    result.id = id;
                    result.app = app;
                    result.platform = platform;
                    result.name = name;
                    result.remark = remark;
                    result.created = created;
                    result.modified = modified;
                    result.accessed = accessed;
                    result.device = device;
                    result.packageName = packageName;
                    result.ic = ic;
                    result.packageId = packageId;
                    result.channel = channel;
                }

                // These locals are the client's own collections, so the loops below change the
                // client directly.
                ArrayList<MOWebInst> aasInsts = result.aasInsts;
                ArrayList<MOWebInst> uasInsts = result.uasInsts;
                ArrayList<MOWebInst> wsInsts = result.wsInsts;
                ArrayList<MOAppAuth> wsAuths = result.wsAuths;
                Hashtable<String, String> appVars = result.appVars;
                Hashtable<String, String> instVars = result.instVars;

                JSONArray jsonArray = record.getJSONArray("ws_insts");
                int size = jsonArray.length();

                for( int index = 0; index < size; index++ ) {
                    JSONObject ele = jsonArray.getJSONObject(index);

                    long aId = ele.getLong("id");
                    long aApp = ele.getLong("app");
                    short aPlatform = (short) ele.getInt("platform");
                    String aName = ele.getString("name");
                    String aRemark = ele.getString("remark");
                    long aCreated = ele.getLong("created");
                    long aModified = ele.getLong("modified");
                    long aAccessed = ele.getLong("accessed");
                    String aLink = ele.getString("link");

                    MOWebInst webInst = new MOWebInst(aId, aApp, aPlatform, aName, aRemark, aCreated, aModified, aAccessed, aLink);
                    ArrayList<MOWebInst> insts;

                    // Splits by app id: 100000 goes to aasInsts, 100001 to uasInsts and anything
                    // else to wsInsts. toJSON writes all three back into one ws_insts array, and
                    // this step separates them again on reload.
                    if( AAS_APP_ID == aApp ) {
                        insts = aasInsts;
                    } else if( UAS_APP_ID == aApp ) {
                        insts = uasInsts;
                    } else {
                        insts = wsInsts;
                    }

                    // On a fresh build every entry in the array is appended, duplicates included.
                    // On a merge, an entry with the same id is replaced in place, which keeps list
                    // order.
                    if( fresh ) {
                        insts.add(webInst);
                    } else {
                        if( !refresh(insts, webInst) ) {
                            insts.add(webInst);
                        }
                    }
                }

                jsonArray = record.getJSONArray("ws_auths");
                size = jsonArray.length();

                for( int index = 0; index < size; index++ ) {
                    JSONObject ele = jsonArray.getJSONObject(index);

                    long aId = ele.getLong("id");
                    long aInst = ele.getLong("inst");
                    long aClient = ele.getLong("client");
                    int aModifiers = ele.getInt("modifiers");
                    int aTimes = ele.getInt("times");
                    String aCode = ele.getString("code");
                    String aSecret = ele.getString("secret");
                    String aRemark = ele.getString("remark");
                    long aCreated = ele.getLong("created");
                    long aModified = ele.getLong("modified");
                    long aAccessed = ele.getLong("accessed");
                    long aExpired = ele.getLong("expired");

                    MOAppAuth auth = new MOAppAuth(aId, aInst, aClient, aModifiers, aTimes, aCode, aSecret, aRemark, aCreated, aModified, aAccessed, aExpired);

                    // On a merge auths are matched by inst, so a new auth for an instance replaces
                    // the first one held for it even when their ids differ.
                    if( fresh ) {
                        wsAuths.add(auth);
                    } else {
                        if( !refresh(wsAuths, auth, true) ) {
                            wsAuths.add(auth);
                        }
                    }
                }

                // refresh_ws_auths is a flat array of id, accessed and expired triples. For
                // example, [7, 1000, 2000, 9, 1500, 2500] updates auths 7 and 9, and a length such
                // as 5 is rejected. It is read after ws_auths, so its ids may name auths delivered
                // in the same record, and an unknown id throws.
                jsonArray = record.getJSONArray("refresh_ws_auths");
                size = jsonArray.length();

                if( size % 3 != 0 ) {
                    throw new MOException("Invalid rwa array length");
                }

                for( int index = 0; index < size; ) {
                    long aId = jsonArray.getLong(index++);
                    long aAccessed = jsonArray.getLong(index++);
                    long aExpired = jsonArray.getLong(index++);

                    if( !result.refreshWSAuth(aId, aAccessed, aExpired) ) {
                        throw new MOException("Invalid rwa record: " + aId);
                    }
                }

                // Values are read as strings; keys already in the table but absent from this
                // object are kept.
                JSONObject jsonMap = record.getJSONObject("app_vars");
                Iterator<String> keys = jsonMap.keys();

                while( keys.hasNext() ) {
                    String key = keys.next();
                    String value = jsonMap.getString(key);

                    appVars.put(key, value);
                }

                // Same merge for inst_vars into instVars.
                jsonMap = record.getJSONObject("inst_vars");
                keys = jsonMap.keys();

                while( keys.hasNext() ) {
                    String key = keys.next();
                    String value = jsonMap.getString(key);

                    instVars.put(key, value);
                }
            } catch( JSONException e ) {
                throw new MOException(e);
            }
        }

        return(result);
    } // fromJSON

    /**
     * Sends a signed GET. MOUtil.md5Sign turns params and secret into the whole query string,
     * which is added to the link's path. Only the protocol, host, port and path of link are kept,
     * so any query already on link is dropped, and a port of -1 means the protocol's default.
     */
    private static String get(URL link, Map<String, String> params, String secret, String data) throws MOException {
        String path = link.getPath();
        String sign = MOUtil.md5Sign(params, secret);
        StringBuilder query = new StringBuilder();

        // The separator is '&' only when the path already contains '?'. URL.getPath excludes the
        // query, so this is normally '?': path "/api/" and sign S give "/api/?S".
        query.append(path).append((path.indexOf('?') > -1)? '&' : '?').append(sign);

    	URL theLink;

		try {
			theLink = new URL(link.getProtocol(), link.getHost(), link.getPort(), query.toString());
		} catch( MalformedURLException e ) {
    		throw new MOException(e);
		}

    	// data is passed through unchanged, and every caller here passes an empty string. Callers
    	// treat a null or empty result as a failed connection.
    	String result = MOUtil.http_request(theLink, "GET", data);

    	return(result);
    } // get

    /**
     * Preferences live in the private file named by MOSDK_NAME, and null is stored as empty. apply
     * writes to disk asynchronously, but readers in the same process see the new value at once.
     */
    private static void setAASLink(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(MOSDK_AAS_LINK, (null != value)? value : "");
        editor.apply();
    }

    /**
     * Never returns null; an empty string means no link is stored.
     */
    private static String getAASLink(Context context) {
    	String value = "";
        SharedPreferences preferences = context.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);

        value = preferences.getString(MOSDK_AAS_LINK, "");

        if( null == value || value.isEmpty() ) {
            value = "";
        }

        return(value);
    }

    /**
     * Stores the whole client record; an empty string, as written by clear, makes the next sync
     * register again.
     */
    private static void setAASJSON(Context context, String json) {
        SharedPreferences preferences = context.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(MOSDK_AAS_JSON, (null != json)? json : "");
        editor.apply();
    }

    /**
     * Never returns null, so sync only needs to test isEmpty.
     */
    private static String getAASJSON(Context context) {
    	String value = "";
        SharedPreferences preferences = context.getSharedPreferences(MOSDK_NAME, Context.MODE_PRIVATE);

        value = preferences.getString(MOSDK_AAS_JSON, "");

        if( null == value || value.isEmpty() ) {
            value = "";
        }

        return(value);
    }

    /**
     * Replaces the first entry with the same id and reports whether it did; a null list or entry
     * gives false, which makes fromJSON append.
     */
    private static boolean refresh(ArrayList<MOWebInst> insts, MOWebInst inst) {
        boolean result = false;

        if( null != insts && null != inst ) {
            int size = insts.size();

            for( int index = 0; index < size; index++ ) {
                MOWebInst ele = insts.get(index);

                if( ele.getId() == inst.getId() ) {
                    insts.set(index, inst);
                    result = true;
                    break;
                }
            } // for of insts
        }

        return(result);
    } // refresh(insts)

    /**
     * Matches by instance id when isService is true and by client id otherwise; fromJSON always
     * passes true. A replaced entry keeps its position.
     */
    private static boolean refresh(ArrayList<MOAppAuth> auths, MOAppAuth auth, boolean isService) {
        boolean result = false;

        if( null != auths && null != auth ) {
            int size = auths.size();

            if( isService ) {
                for( int index = 0; index < size; index++ ) {
                    MOAppAuth ele = auths.get(index);

                    if( ele.getInst() == auth.getInst() ) {
                        auths.set(index, auth);
                        result = true;
                        break;
                    }
                } // for of wsAuths

            } else {
                for( int index = 0; index < size; index++ ) {
                    MOAppAuth ele = auths.get(index);

                    if( ele.getClient() == auth.getClient() ) {
                        auths.set(index, auth);
                        result = true;
                        break;
                    }
                } // for of wsAuths
            }
        }

        return(result);
    } // refresh(auths)

    /**
     * Updates accessed and expired on the first auth with the given id through its own refresh
     * method. It returns false when no auth has that id, which fromJSON treats as an error.
     */
    private boolean refreshWSAuth(long id, long accessed, long expired) throws MOException {
    	boolean result = false;
        ArrayList<MOAppAuth> list = this.wsAuths;
        int size = list.size();

        for( int index = 0; index < size; index++ ) {
            MOAppAuth ele = list.get(index);

            if( ele.getId() == id ) {
                ele.refresh(accessed, expired);
                result = true;
                break;
            }
        } // for of rwa

        return(result);
    } // refreshWSAuth

    /**
     * Serializes with the same keys fromJSON reads, so the cached text can be parsed back by sync.
     * refresh_ws_auths is written empty, so a reload applies no refreshes.
     */
    private String toJSON() throws MOException {
        try {
            JSONObject json = new JSONObject();

            json.put("id", id);
            json.put("app", app);
            json.put("platform", platform);
            json.put("name", name);
            json.put("remark", remark);
            json.put("created", created);
            json.put("modified", modified);
            json.put("accessed", accessed);
            json.put("device", device);
            json.put("package", packageName);
            json.put("ic", ic);
            json.put("package_id", packageId);
            json.put("channel", channel);

            ArrayList<MOWebInst> aasInsts = this.aasInsts;
            ArrayList<MOWebInst> uasInsts = this.uasInsts;
            ArrayList<MOWebInst> wsInsts = this.wsInsts;
            ArrayList<MOAppAuth> wsAuths = this.wsAuths;
            Hashtable<String, String> appVars = this.appVars;
            Hashtable<String, String> instVars = this.instVars;

            JSONArray jsonArray = new JSONArray();
            // Instances from all three lists go into one ws_insts array, in this order; fromJSON
            // separates them again by app id.
            ArrayList<MOWebInst> insts = new ArrayList<MOWebInst>();

            insts.addAll(aasInsts);
            insts.addAll(uasInsts);
            insts.addAll(wsInsts);

            int size = insts.size();

            for( int index = 0; index < size; index++ ) {
                MOWebInst ele = insts.get(index);
                JSONObject jsonEle = new JSONObject();

                jsonEle.put("id", ele.getId());
                jsonEle.put("app", ele.getApp());
                jsonEle.put("platform", ele.getPlatform());
                jsonEle.put("name", ele.getName());
                jsonEle.put("remark", ele.getRemark());
                jsonEle.put("created", ele.getCreated());
                jsonEle.put("modified", ele.getModified());
                jsonEle.put("accessed", ele.getAccessed());
                jsonEle.put("link", ele.getLink());
                jsonArray.put(jsonEle);
            }

            json.put("ws_insts", jsonArray);
            jsonArray = new JSONArray();
            size = wsAuths.size();

            for( int index = 0; index < size; index++ ) {
                MOAppAuth ele = wsAuths.get(index);
                JSONObject jsonEle = new JSONObject();

                jsonEle.put("id", ele.getId());
                jsonEle.put("inst", ele.getInst());
                jsonEle.put("client", ele.getClient());
                jsonEle.put("modifiers", ele.getModifiers());
                jsonEle.put("times", ele.getTimes());
                jsonEle.put("code", ele.getCode());
                jsonEle.put("secret", ele.getSecret());
                jsonEle.put("remark", ele.getRemark());
                jsonEle.put("created", ele.getCreated());
                jsonEle.put("modified", ele.getModified());
                jsonEle.put("accessed", ele.getAccessed());
                jsonEle.put("expired", ele.getExpired());

                jsonArray.put(jsonEle);
            }

            json.put("ws_auths", jsonArray);
            jsonArray = new JSONArray();
            json.put("refresh_ws_auths", jsonArray);

            JSONObject jsonMap = new JSONObject();
            Set<Map.Entry<String, String>> set = appVars.entrySet();
            Iterator<Map.Entry<String, String>> iter = set.iterator();

            while( iter.hasNext() ) {
                Map.Entry<String, String> entry = iter.next();

                jsonMap.put(entry.getKey(), entry.getValue());
            }

            json.put("app_vars", jsonMap);

            JSONObject jsonMap1 = new JSONObject();
            iter = instVars.entrySet().iterator();

            while( iter.hasNext() ) {
                Map.Entry<String, String> entry = iter.next();

                jsonMap1.put(entry.getKey(), entry.getValue());
            }

            json.put("inst_vars", jsonMap1);

            return(json.toString());
        } catch( JSONException e ) {
            throw new MOException(e);
        }
    }    // toJSON

    // private data

    private URL link;
	private long device;
	private String packageName;
	private int ic;
	private long packageId;
	private int channel;
	/**
	 * Set by sync together with aasAuth, whose secret signs every aasSync request.
	 */
	private MOWebInst aasInst;
    private MOAppAuth aasAuth;

    /**
     * Filled by fromJSON according to app id, as set by AAS_APP_ID and UAS_APP_ID.
     */
    private ArrayList<MOWebInst> aasInsts;
    private ArrayList<MOWebInst> uasInsts;
    private ArrayList<MOWebInst> wsInsts;
    /**
     * Service auths, looked up by inst in sync and getServiceAuth and by id in refreshWSAuth.
     */
    private ArrayList<MOAppAuth> wsAuths;

    /**
     * Server-supplied variables; fromJSON only adds or overwrites keys here.
     */
    private Hashtable<String, String> appVars;
    private Hashtable<String, String> instVars;

    /**
     * Name of the private shared-preferences file that holds both keys below.
     */
    private static final String MOSDK_NAME = "mosdk";

    private static final String MOSDK_AAS_JSON = "mosdk.aas.json";
	private static final String MOSDK_AAS_LINK = "mosdk.aas.link";

	/**
	 * Fixed endpoint for ad lookups; unlike the service link, it is not read from preferences or
	 * resources.
	 */
	private static final String MOSDK_AD = "https://ad.service.example/api/";

	/**
	 * Last fallback of defaultAASLink, used when neither a stored link nor the resource is set.
	 */
	private static final String MOSDK_AAS_HK = "https://hk-aas.service.example/api/";

    /**
     * Result codes in the service's JSON reply: R_OK accepts the record, R_DATA_FRESH tells
     * aasSync its cache is current, and any other value is raised as an error.
     */
    private static final int R_OK = 0;
    private static final int R_DATA_FRESH = -12;
} // class MOClient
