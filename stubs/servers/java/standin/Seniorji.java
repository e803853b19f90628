/*
 * handle rereads seniorji.json on each call, then serves images, the front page, or the article
 * whose id equals the id parameter; an unknown id or any other path gets null.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandIns.Req;
import standin.StandIns.Res;

import static standin.StandIns.esc;

/**
 * Stands in for http://www.seniorji.info: the front page NewsSiniorjiActivity scrapes (per article
 * a td with background slike/novice/<id>.jpg and a link, a naslov_novice and a podnaslov_novice
 * link, all with href novica.php?id=<id>), the article pages and the images, from seniorji.json.
 */
final class Seniorji {

    static Res handle(Req q) throws Exception {
        JSONArray items = StandIns.array("seniorji.json");
        if (q.path.startsWith("/slike/novice/")) {
            return StandIns.image("seniorji", q.path);
        }
        if (q.path.equals("/")) {
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Seniorji.info</title></head><body><table>\n");
            for (int i = 0; i < items.length(); i++) {
                JSONObject n = items.getJSONObject(i);
                String href = "novica.php?id=" + n.getInt("id");
                html.append("<tr><td background=\"slike/novice/").append(n.getInt("id")).append(".jpg\" width=\"120\" height=\"80\"><a href=\"")
                        .append(href).append("\">&nbsp;</a></td><td><a class=\"naslov_novice\" href=\"").append(href).append("\">")
                        .append(esc(n.getString("title"))).append("</a><br><a class=\"podnaslov_novice\" href=\"").append(href).append("\">")
                        .append(esc(n.getString("subtitle"))).append("</a></td></tr>\n");
            }
            return Res.html(200, html.append("</table></body></html>\n").toString());
        }
        if (q.path.equals("/novica.php")) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject n = items.getJSONObject(i);
                if (String.valueOf(n.getInt("id")).equals(q.param("id"))) {
                    return Res.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h1>" + esc(n.getString("title"))
                            + "</h1><h2>" + esc(n.getString("subtitle")) + "</h2><p>" + esc(n.getString("text")) + "</p></body></html>");
                }
            }
        }
        return null;
    }
}
