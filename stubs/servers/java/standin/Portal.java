package standin;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandIns.Req;
import standin.StandIns.Res;

/**
 * Stands in for the operator's customer portal (portal.example, account.operator.example): the
 * session user's profile (Base64 JSON), the usage, service plan and prepaid balance of that user's
 * numbers (401 without a session, 403 for another's number, an empty usage for an account without
 * mobile numbers), and the news feed /feeds/latest built from news.json with its images and
 * article pages.
 */
final class Portal {

    private static final DateTimeFormatter RSS_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);

    static Res handle(Req q) throws Exception {
        if (q.path.equals("/feeds/latest")) {
            return feed();
        }
        if (q.path.startsWith("/img/")) {
            return StandIns.image("news", q.path);
        }
        if (q.path.startsWith("/clanek/")) {
            JSONObject item = StandIns.array("news.json").optJSONObject(Integer.parseInt(q.path.substring(8)) - 1);
            return item == null ? null : Res.html(200, "<html><body><h1>" + StandIns.esc(item.getString("title"))
                    + "</h1><p>" + StandIns.esc(item.getString("description")) + "</p></body></html>");
        }
        if (!q.path.equals("/nadprijava_profile.aspx") && !q.path.startsWith("/api/mobile/")) {
            return null;
        }
        JSONObject user = SignIn.sessionUser(q);
        if (user == null) {
            return Res.text(401, "Unauthorized");
        }
        JSONObject profile = user.getJSONObject("profile");
        if (q.path.equals("/nadprijava_profile.aspx")) {
            byte[] json = profile.toString().getBytes(StandardCharsets.UTF_8);
            // The 76-character lines end in a bare newline here, where MIME Base64 (and Java's
            // default getMimeEncoder()) separates them with CRLF.
            return Res.text(200, Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(json) + "\n");
        }
        String[] route = q.path.substring("/api/mobile/".length()).split("/");
        String msisdn = route[route.length - 1];
        String key = route[0].equals("prepaid") ? "balance" : route[0];
        if (!owns(profile, msisdn)) {
            // an account without mobile numbers gets an empty usage (the app then says so); others 403
            return key.equals("usage") && !owns(profile, null)
                    ? Res.json(new JSONObject("{\"Base\":[],\"ServicePlan\":[],\"RoamingDataLimit\":null}"))
                    : Res.text(403, "Forbidden");
        }
        JSONObject number = new JSONObject(StandIns.text("numbers.json")).optJSONObject(msisdn);
        JSONObject answer = number == null ? null : number.optJSONObject(key);
        return answer == null ? null : Res.json(answer);
    }

    /** Whether the profile lists the number (null: any number). */
    private static boolean owns(JSONObject profile, String msisdn) throws Exception {
        for (String accounts : new String[]{"MobileNumberAccounts", "MobiAccounts"}) {
            JSONArray list = profile.optJSONArray(accounts);
            for (int i = 0; list != null && i < list.length(); i++) {
                if (msisdn == null || msisdn.equals(list.getJSONObject(i).optString("MSISDN"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Res feed() throws Exception {
        JSONArray items = StandIns.array("news.json");
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n"
                + "<title>Portal - najnovejše</title><link>https://portal.example/</link><description>Najnovejše novice</description>\n");
        for (int i = 0; i < items.length(); i++) {
            JSONObject n = items.getJSONObject(i);
            rss.append("<item><title>").append(StandIns.esc(n.getString("title")))
                    .append("</title><link>https://portal.example/clanek/").append(i + 1)
                    .append("</link><description>").append(StandIns.esc(n.getString("description")))
                    .append("</description><category>").append(StandIns.esc(n.getString("category")))
                    .append("</category><pubDate>").append(RSS_DATE.format(Instant.parse(n.getString("pubDate"))))
                    .append("</pubDate><enclosure url=\"https://portal.example/img/").append(n.getString("image"))
                    .append("\" type=\"image/png\" length=\"").append(StandIns.bytes("news/" + n.getString("image")).length)
                    .append("\"/></item>\n");
        }
        return new Res(200, "application/rss+xml; charset=UTF-8", rss.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8));
    }
}
