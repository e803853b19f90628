/*
 * Sign-in takes a GET that stores a one-use AMAuthCookie id, then a POST that consumes it, so a
 * reused or missing id fails like wrong credentials. Sessions are kept only in memory, so
 * sessionUser finds none after logout or a restart.
 */
package standin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandIns.Req;
import standin.StandIns.Res;

/**
 * Stands in for the operator's sign-in service (login.operator.example/sso/UI/...): the
 * AMAuthCookie step, the credentials step checked against users.json (X-AuthErrorCode 0 and an
 * iPlanetDirectoryPro session, or a non-zero code), and logout ending the session.
 */
final class SignIn {

    private static final String COOKIE = "; Domain=.operator.example; Path=/";
    private static final Set<String> AUTH = ConcurrentHashMap.newKeySet();
    /** iPlanetDirectoryPro session → username; read by Portal. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    static Res handle(Req q) throws Exception {
        if (q.path.equals("/sso/UI/Login") && q.method.equals("GET")) {
            String id = UUID.randomUUID().toString();
            AUTH.add(id);
            return Res.html(200, "<html><body><form method=\"post\" action=\"/sso/UI/Login/realm=telekom\">"
                    + "<input name=\"IDToken1\"><input name=\"IDToken2\" type=\"password\"></form></body></html>")
                    .header("Set-Cookie", "AMAuthCookie=" + id + COOKIE);
        }
        if (q.path.startsWith("/sso/UI/Login/realm=") && q.method.equals("POST")) {
            JSONObject user = user(q.param("IDToken1"));
            String auth = q.cookie("AMAuthCookie");
            if (auth == null || !AUTH.remove(auth) || user == null || !user.getString("password").equals(q.param("IDToken2"))) {
                return Res.html(200, "<html><body>Prijava ni uspela.</body></html>").header("X-AuthErrorCode", "1");
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            SESSIONS.put(session, user.getString("username"));
            return Res.html(302, "").header("Location", "/").header("X-AuthErrorCode", "0")
                    .header("Set-Cookie", "iPlanetDirectoryPro=" + session + COOKIE);
        }
        if (q.path.equals("/sso/UI/Logout")) {
            String session = q.cookie("iPlanetDirectoryPro");
            if (session != null) {
                SESSIONS.remove(session);
            }
            return Res.html(200, "<html><body>Odjava uspešna.</body></html>");
        }
        return null;
    }

    /** The users.json entry of the request's session, or null. */
    static JSONObject sessionUser(Req q) throws Exception {
        String session = q.cookie("iPlanetDirectoryPro");
        return session == null ? null : user(SESSIONS.get(session));
    }

    private static JSONObject user(String username) throws Exception {
        JSONArray users = StandIns.array("users.json");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }
}
