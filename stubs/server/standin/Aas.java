/*
 * Stand-in for the app-auth server (AAS): authorize registers a client and answers its record;
 * sync answers -12 while the client's copy is current, else the record again.
 */
package standin;

import com.caltanix.mosdk.MOUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class Aas implements StandInServer.Host {
    static final long AAS_APP_ID = 100000L;
    static final long AAS_INST = 1L;
    static final long DAY = 24L * 3600L * 1000L;

    private static class Client {
        long id;
        long created;
        long accessed;
        long device;
        int channel;
        String packageName;
        String link;
        String secret;
    }

    private final JSONObject mData;
    private final Map<Long, Client> mClients = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private long mNextId = 1000L;
    private long mModified;

    Aas(JSONObject aData) {
        mData = aData;
        mModified = System.currentTimeMillis();
    }

    /** Changes an app value, so that clients' copies are no longer current. */
    public synchronized void setValue(String aName, String aValue) throws Exception {
        mData.getJSONObject("app_vars").put(aName, aValue);
        mModified = Math.max(System.currentTimeMillis(), mModified + 1);
    }

    /** Refuses (or accepts again) a package at authorize. */
    public synchronized void setPackage(String aName, boolean aKnown) throws Exception {
        JSONArray aPackages = mData.getJSONArray("packages");
        for (int aIndex = aPackages.length() - 1; aIndex >= 0; aIndex--) {
            if (aName.equals(aPackages.getString(aIndex))) aPackages.remove(aIndex);
        }
        if (aKnown) aPackages.put(aName);
    }

    synchronized long app() throws Exception {
        return mData.getLong("app");
    }

    synchronized String value(String aName) throws Exception {
        return mData.getJSONObject("app_vars").optString(aName);
    }

    synchronized boolean knows(String aPackage) throws Exception {
        JSONArray aPackages = mData.getJSONArray("packages");
        for (int aIndex = 0; aIndex < aPackages.length(); aIndex++) {
            if (aPackages.getString(aIndex).equals(aPackage)) return true;
        }
        return false;
    }

    @Override
    public StandInServer.Answer handle(String aBase, String aPath, Map<String, String> aParams) throws Exception {
        if (!aPath.startsWith("/api/")) return null;
        String aCommand = String.valueOf(aParams.get("c"));
        if (aCommand.equals("authorize")) return authorize(aBase + aPath, aParams);
        if (aCommand.equals("sync")) return sync(aParams);
        return error(-1, "unknown command: " + aCommand);
    }

    private StandInServer.Answer authorize(String aLink, Map<String, String> aParams) throws Exception {
        String aPackage = aParams.get("package");
        String aDevice = aParams.get("device");
        if (!knows(aPackage)) return error(-2, "unknown package: " + aPackage);
        if (aDevice == null || aDevice.isEmpty()) return error(-2, "no device");
        Client aClient = new Client();
        aClient.id = mNextId++;
        aClient.created = System.currentTimeMillis();
        aClient.accessed = aClient.created;
        aClient.device = aDevice.hashCode() & 0xffffffffL;
        aClient.channel = Integer.parseInt(aParams.getOrDefault("channel", "0"));
        aClient.packageName = aPackage;
        aClient.link = aLink;
        aClient.secret = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        mClients.put(aClient.id, aClient);
        return answer(0, "authorized", aClient);
    }

    private StandInServer.Answer sync(Map<String, String> aParams) throws Exception {
        Client aClient = mClients.get(Long.parseLong(aParams.getOrDefault("client", "0")));
        if (aClient == null) return error(-3, "unknown client");
        if (!MOUtil.md5Verify(aParams, aClient.secret)) return error(-4, "bad sign");
        aClient.accessed = System.currentTimeMillis();
        if (Long.parseLong(aParams.getOrDefault("modified", "0")) >= modified(aClient)) {
            return error(-12, "data fresh");
        }
        return answer(0, "changed", aClient);
    }

    private long modified(Client aClient) {
        return Math.max(aClient.created, mModified);
    }

    private StandInServer.Answer answer(int aResult, String aDesc, Client aClient) throws Exception {
        long aModified = modified(aClient);
        long aExpired = aClient.accessed + 30 * DAY;
        JSONObject aRecord = new JSONObject()
            .put("id", aClient.id).put("app", mData.getLong("app")).put("platform", 1)
            .put("name", aClient.packageName).put("remark", "")
            .put("created", aClient.created).put("modified", aModified).put("accessed", aClient.accessed)
            .put("device", aClient.device).put("package", aClient.packageName).put("ic", 0)
            .put("package_id", mData.getLong("package_id")).put("channel", aClient.channel);
        aRecord.put("ws_insts", new JSONArray().put(new JSONObject()
            .put("id", AAS_INST).put("app", AAS_APP_ID).put("platform", 1).put("name", "aas").put("remark", "")
            .put("created", aClient.created).put("modified", aModified).put("accessed", aClient.accessed)
            .put("link", aClient.link)));
        aRecord.put("ws_auths", new JSONArray().put(new JSONObject()
            .put("id", aClient.id).put("inst", AAS_INST).put("client", aClient.id).put("modifiers", 0).put("times", 0)
            .put("code", "").put("secret", aClient.secret).put("remark", "")
            .put("created", aClient.created).put("modified", aModified).put("accessed", aClient.accessed)
            .put("expired", aExpired)));
        aRecord.put("refresh_ws_auths", new JSONArray().put(aClient.id).put(aClient.accessed).put(aExpired));
        aRecord.put("app_vars", new JSONObject(mData.getJSONObject("app_vars").toString()));
        aRecord.put("inst_vars", new JSONObject());
        return StandInServer.Answer.json(new JSONObject().put("result", aResult).put("desc", aDesc).put("record", aRecord));
    }

    static StandInServer.Answer error(int aResult, String aDesc) throws Exception {
        return StandInServer.Answer.json(new JSONObject().put("result", aResult).put("desc", aDesc));
    }
}
