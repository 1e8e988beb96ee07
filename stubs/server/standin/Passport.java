/*
 * Stand-in for the passport server on graph.sdk.example: accounts (named, guest "<device>@yk",
 * Facebook "<device>@<fbid>", Google "<gid>@google") with numeric uids, passwords and tokens, in
 * memory; and the terms pages.
 */
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Passport implements StandInServer.Host {
    public static class Account {
        public String uid;
        public String account;
        public String password = "";
        public String email = "";
        public String token;
        public String facebook = "";
        public String google = "";
    }

    /** The accounts by name; a test may look at them or change a token. */
    public final Map<String, Account> accounts = new HashMap<>();
    private final Aas mAas;
    private long mNextUid = 100001L;

    Passport(Aas aAas) {
        mAas = aAas;
    }

    @Override
    public StandInServer.Answer handle(String aBase, String aPath, Map<String, String> aParams) throws Exception {
        if (aPath.matches("/passport/terms\\d\\.html")) {
            String aPage = "<html><body><h1>" + aPath.substring(10, 16) + "</h1><p>The terms of the game.</p></body></html>";
            return new StandInServer.Answer(aPage.getBytes(StandardCharsets.UTF_8), "text/html");
        }
        if (!aPath.startsWith("/passport/")) return null;
        String aAppId = aParams.containsKey("app_name") ? aParams.get("app_name") : aParams.get("appid");
        if (!String.valueOf(mAas.app()).equals(aAppId)) return error(10, "unknown app: " + aAppId);
        switch (aPath) {
        case "/passport/register":
            return register(aParams);
        case "/passport/login":
            return login(aParams);
        case "/passport/visitor":
            if (!mAas.value("mosdk_app_key").equals(aParams.get("sign"))) return error(11, "bad app key");
            return answer(quick(aParams.get("devicesn") + "@yk"));
        case "/passport/thirdLogin":
            if ("google".equals(aParams.get("lp"))) {
                Account aAccount = quick(aParams.get("devicesn") + "@google");
                aAccount.google = aParams.get("devicesn");
                return answer(aAccount);
            }
            Account aAccount = quick(aParams.get("devicesn") + "@" + aParams.get("lp"));
            aAccount.facebook = aParams.get("lp");
            return answer(aAccount);
        case "/passport/bind":
            return bind(aParams);
        default:
            return null;
        }
    }

    private StandInServer.Answer register(Map<String, String> aParams) throws Exception {
        if (!mAas.value("mosdk_app_key").equals(aParams.get("sign"))) return error(11, "bad app key");
        String aName = aParams.get("account");
        if (accounts.containsKey(aName)) return error(20, "account exists: " + aName);
        Account aAccount = create(aName);
        aAccount.password = aParams.get("password");
        aAccount.email = aParams.get("email");
        return answer(aAccount);
    }

    private StandInServer.Answer login(Map<String, String> aParams) throws Exception {
        Account aAccount = accounts.get(aParams.get("account"));
        if (aAccount == null) return error(21, "no such account");
        if (aParams.containsKey("token")) {
            if (!aAccount.token.equals(aParams.get("token"))) return error(23, "token expired");
        } else if (aAccount.password.isEmpty() || !aAccount.password.equals(aParams.get("password"))) {
            return error(22, "wrong password");
        }
        aAccount.token = UUID.randomUUID().toString();
        return answer(aAccount);
    }

    /** A guest or third-party account, made at its first login, with a new token. */
    private Account quick(String aName) {
        Account aAccount = accounts.get(aName);
        if (aAccount == null) aAccount = create(aName);
        aAccount.token = UUID.randomUUID().toString();
        return aAccount;
    }

    private StandInServer.Answer bind(Map<String, String> aParams) throws Exception {
        if (!mAas.value("mosdk_app_key").equals(aParams.get("app_key"))) return error(11, "bad app key");
        Account aAccount = byUid(aParams.get("uid"));
        if (aAccount == null) return error(21, "no such account");
        String aName = aParams.get("user");
        if (accounts.containsKey(aName)) return error(20, "account exists: " + aName);
        accounts.remove(aAccount.account);
        aAccount.account = aName;
        aAccount.password = aParams.get("password");
        aAccount.email = aParams.get("email");
        aAccount.token = UUID.randomUUID().toString();
        accounts.put(aName, aAccount);
        JSONObject aData = new JSONObject().put("uid", aAccount.uid).put("name", aAccount.account)
            .put("token", aAccount.token).put("facebook", aAccount.facebook).put("google", aAccount.google);
        return StandInServer.Answer.json(new JSONObject().put("ret", 0).put("error", "").put("data", aData));
    }

    /** The account with that uid, or null. */
    Account byUid(String aUid) {
        for (Account aAccount : accounts.values()) {
            if (aAccount.uid.equals(aUid)) return aAccount;
        }
        return null;
    }

    private Account create(String aName) {
        Account aAccount = new Account();
        aAccount.uid = Long.toString(mNextUid++);
        aAccount.account = aName;
        aAccount.token = UUID.randomUUID().toString();
        accounts.put(aName, aAccount);
        return aAccount;
    }

    private static StandInServer.Answer answer(Account aAccount) throws Exception {
        JSONObject aData = new JSONObject().put("uid", aAccount.uid).put("account", aAccount.account).put("token", aAccount.token);
        return StandInServer.Answer.json(new JSONObject().put("ret", 0).put("error", "").put("data", aData));
    }

    static StandInServer.Answer error(int aRet, String aError) throws Exception {
        return StandInServer.Answer.json(new JSONObject().put("ret", aRet).put("error", aError));
    }
}
