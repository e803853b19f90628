/*
 * handle serves icon paths as images and /banner from otherapps.json, reread on each call; any
 * other path gets null.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandIns.Req;
import standin.StandIns.Res;

/**
 * Stands in for the ad service's other-apps list (ad3.adfarm1.adition.com/banner) and its icons,
 * from otherapps.json. Each entry carries both key sets: name/desc/android_url/img_url
 * (AboutActivity) and Title/Description/DownloadLink/Icon (OtherAppsActivity).
 */
final class Ads {

    static Res handle(Req q) throws Exception {
        if (q.path.startsWith("/icons/")) {
            return StandIns.image("apps", q.path);
        }
        if (!q.path.equals("/banner")) {
            return null;
        }
        JSONArray apps = StandIns.array("otherapps.json"), list = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            String icon = "https://ad3.adfarm1.adition.com/icons/" + a.getString("icon");
            list.put(new JSONObject()
                    .put("name", a.getString("name")).put("desc", a.getString("desc"))
                    .put("android_url", a.getString("android_url")).put("img_url", icon)
                    .put("Title", a.getString("name")).put("Description", a.getString("desc"))
                    .put("DownloadLink", new JSONArray().put(new JSONObject().put("Device", 2).put("Url", a.getString("android_url"))))
                    .put("Icon", new JSONObject().put("Large", icon).put("Small", icon)));
        }
        return Res.json(list);
    }
}
