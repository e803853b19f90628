/*
 * handle and autocomplete both reread weather.json on each call and return null for paths they
 * don't serve. A cityID picks the last case-insensitive name match. Without one, the nearest place
 * wins, with longitude gaps scaled by cos(latitude), and on the city path that means nearest to
 * 0,0. Tokens match the local clock's current or previous hour, so one stays valid for one to two
 * hours.
 */
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandIns.Req;
import standin.StandIns.Res;

/**
 * Stands in for the weather back end, from weather.json: support.portal.example (server time, icon
 * prefix, current conditions for a city name or the place nearest a latitude/longitude; token =
 * md5 of the server time's year, month, day, hour + "YOUR_TOKEN_SALT", this or the previous hour)
 * and api.example (place names starting with the query). With the system property
 * standin.weather.refuse=true every token is refused (401), as a server that keeps refusing would.
 */
final class Weather {

    private static final String PREFIX = "https://support.portal.example/icons/";

    static Res handle(Req q) throws Exception {
        switch (q.path) {
            case "/home/getservertime": {
                LocalDateTime t = LocalDateTime.now();
                return answer(String.format(Locale.ROOT, "%d/%d/%d %d:%02d:%02d", t.getMonthValue(), t.getDayOfMonth(),
                        t.getYear(), t.getHour(), t.getMinute(), t.getSecond()));
            }
            case "/Home/GetPrefixPath":
                return tokenOk(q) ? answer(PREFIX) : Res.json(new JSONObject().put("status_code", 401));
            case "/accuweather/GetCurrentConditions":
            case "/accuweather/GetCurrentConditionsByGeoposition": {
                if (!tokenOk(q)) {
                    return Res.text(401, "Unauthorized");
                }
                JSONArray places = StandIns.array("weather.json");
                JSONObject place = null;
                String city = q.param("cityID");
                double lat = q.path.endsWith("Geoposition") ? Double.parseDouble(q.param("latitude")) : 0;
                double lon = q.path.endsWith("Geoposition") ? Double.parseDouble(q.param("longitude")) : 0;
                double best = Double.MAX_VALUE;
                for (int i = 0; i < places.length(); i++) {
                    JSONObject p = places.getJSONObject(i);
                    double dx = (p.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat)), dy = p.getDouble("lat") - lat;
                    if (city != null ? p.getString("name").equalsIgnoreCase(city) : dx * dx + dy * dy < best) {
                        place = p;
                        best = dx * dx + dy * dy;
                    }
                }
                return place == null ? Res.text(404, "Not Found") : answer(new JSONObject()
                        .put("icon_large", PREFIX + "large/" + place.getString("icon"))
                        .put("temp", String.valueOf(place.get("temp")))
                        .put("text", place.getString("text"))
                        .put("city_name", place.getString("name")));
            }
            default:
                return null;
        }
    }

    /** api.example: the token is not checked (the app's first search sends token=null). */
    static Res autocomplete(Req q) throws Exception {
        if (!q.path.equals("/Accuweather/Autocomplete")) {
            return null;
        }
        String prefix = String.valueOf(q.param("query")).trim().toLowerCase(Locale.ROOT);
        JSONArray places = StandIns.array("weather.json"), found = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            String name = places.getJSONObject(i).getString("name");
            if (name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                found.put(new JSONObject().put("name", name));
            }
        }
        return answer(found);
    }

    private static Res answer(Object data) throws Exception {
        return Res.json(new JSONObject().put("status_code", 200).put("data", data));
    }

    private static boolean tokenOk(Req q) throws Exception {
        String token = q.param("token");
        LocalDateTime now = LocalDateTime.now();
        return token != null && !Boolean.getBoolean("standin.weather.refuse")
                && (token.equals(token(now)) || token.equals(token(now.minusHours(1))));
    }

    private static String token(LocalDateTime t) throws Exception {
        String s = "" + t.getYear() + t.getMonthValue() + t.getDayOfMonth() + t.getHour() + "YOUR_TOKEN_SALT";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5));
    }
}
