/*
 * Stand-in for the ad server: c=info answers the ad that stubs/data/ads.json holds for the space,
 * with its image's MD5 as digest, and /img/<name> serves the image.
 */
package standin;

import org.json.JSONObject;

import java.nio.file.Files;
import java.util.Map;

public class Ads implements StandInServer.Host {
    /** The ads by space; a test may change them. */
    public final JSONObject spaces;
    private final Aas mAas;

    Ads(JSONObject aSpaces, Aas aAas) {
        spaces = aSpaces;
        mAas = aAas;
    }

    @Override
    public StandInServer.Answer handle(String aBase, String aPath, Map<String, String> aParams) throws Exception {
        if (aPath.startsWith("/img/")) {
            return new StandInServer.Answer(Files.readAllBytes(StandInServer.file(aPath.substring(5))), "image/png");
        }
        if (!aPath.startsWith("/api/")) return null;
        if (!"info".equals(aParams.get("c"))) return Aas.error(-1, "unknown command");
        if (!mAas.knows(aParams.get("package"))) return Aas.error(-2, "unknown package");
        JSONObject aAd = spaces.optJSONObject(String.valueOf(aParams.get("s")));
        if (aAd == null) return Aas.error(-5, "no ad for space " + aParams.get("s"));
        String aImage = aAd.getString("image");
        JSONObject aRecord = new JSONObject(aAd.toString())
            .put("image", aBase + "/img/" + aImage)
            .put("digest", StandInServer.md5(Files.readAllBytes(StandInServer.file(aImage))));
        return StandInServer.Answer.json(new JSONObject().put("result", 0).put("desc", "ok").put("record", aRecord));
    }
}
