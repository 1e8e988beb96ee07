/*
 * Stand-in for the billing server on pay.sdk.example: the products of stubs/data/products.json by
 * name, channel and locale; orders, created for a known user and product and completed once for
 * their channel, in memory.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Pay implements StandInServer.Host {
    public static class Order {
        public String user;
        public String channel;
        public String product;
        public boolean completed;
    }

    /** The orders by id; a test may look at them. */
    public final Map<String, Order> orders = new HashMap<>();
    /** The products; a test may change them. */
    public final JSONArray products;
    private final Aas mAas;
    private final Passport mPassport;
    private long mNextOrder = 1L;

    Pay(JSONArray aProducts, Aas aAas, Passport aPassport) {
        products = aProducts;
        mAas = aAas;
        mPassport = aPassport;
    }

    @Override
    public StandInServer.Answer handle(String aBase, String aPath, Map<String, String> aParams) throws Exception {
        JSONObject aReply = new JSONObject().put("r", 0).put("d", "ok");
        if (!String.valueOf(mAas.app()).equals(aParams.get("app"))) {
            aReply.put("r", 10).put("d", "unknown app: " + aParams.get("app"));
        }
        switch (aPath) {
        case "/mproduct/plist":
            aReply.put("products", products(null, aParams.get("name"), aParams.get("locale")));
            if (aReply.getJSONArray("products").length() == 0) aReply.put("r", 20).put("d", "unknown product");
            break;
        case "/billing/products":
            aReply.put("modified", "2026-12-01 00:00:00");
            aReply.put("products", products(aParams.get("channels"), null, aParams.get("locale")));
            if (aReply.getJSONArray("products").length() == 0) aReply.put("r", 21).put("d", "no products");
            break;
        case "/billing/create":
            aReply.put("order", "");
            if (products(aParams.get("channel"), aParams.get("product"), aParams.get("locale")).length() == 0) {
                aReply.put("r", 20).put("d", "unknown product");
            } else if (mPassport.byUid(aParams.get("user")) == null) {
                aReply.put("r", 22).put("d", "unknown user");
            } else if (aReply.getInt("r") == 0) {
                Order aOrder = new Order();
                aOrder.user = aParams.get("user");
                aOrder.channel = aParams.get("channel");
                aOrder.product = aParams.get("product");
                String aId = String.format("%s%08d", aOrder.channel.toUpperCase(), mNextOrder++);
                orders.put(aId, aOrder);
                aReply.put("order", aId);
            }
            break;
        case "/billing/complete":
            Order aOrder = orders.get(aParams.get("order"));
            aReply.put("order", aParams.get("order"));
            if (aOrder == null || !aOrder.channel.equals(aParams.get("channel"))) {
                aReply.put("r", 23).put("d", "unknown order");
            } else if (aOrder.completed) {
                aReply.put("r", 24).put("d", "order completed");
            } else if (aReply.getInt("r") == 0) {
                aOrder.completed = true;
            }
            break;
        default:
            return null;
        }
        return StandInServer.Answer.json(aReply);
    }

    /** The products of the listed channels (all when null), of that name (any when null) and locale. */
    private JSONArray products(String aChannels, String aName, String aLocale) throws Exception {
        JSONArray aList = new JSONArray();
        for (int aIndex = 0; aIndex < products.length(); aIndex++) {
            JSONObject aProduct = products.getJSONObject(aIndex);
            if ((aChannels == null || ("," + aChannels + ",").contains("," + aProduct.getString("channel") + ","))
                && (aName == null || aName.equals(aProduct.getString("name")))
                && aProduct.getString("locale").equals(aLocale)) {
                aList.put(aProduct);
            }
        }
        return aList;
    }
}
