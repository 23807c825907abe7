// Stand-in for the app's web API (see ApiServer): the calls of accounts: sign in, sign up, activation and recovery codes, new password.
// A code "sent by e-mail" is written to the stand-in's log (System.out) as the e-mail it stands for.
package apistub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static apistub.ApiServer.map;
import static apistub.ApiServer.toInt;

final class AccountCalls implements ApiServer.Area {
    /** The terms of use (CPU) that the sign-up and the settings show, per locale. */
    private static final Map<String, String> TERMS = Map.of(
            "en", "<html><body><h1>Terms of use</h1><p>Content you add is public in its country until you delete it.</p></body></html>",
            "fr", "<html><body><h1>Conditions d'utilisation</h1><p>Ce que vous ajoutez est public dans son pays jusqu'à sa suppression.</p></body></html>");

    private final ApiServer server;
    /** The code made for each login (activation or recovery), kept until the account is made or its password set. */
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    AccountCalls(ApiServer server) { this.server = server; }

    @Override
    public Object answer(String name, Map<String, String> p, Map<String, byte[]> files, Map<String, Object> user, String locale) {
        String login = p.get("user_login");
        switch (name) {
            case "access_phone_code_": {
                // the sign-up's POST names the user's country: its code comes first
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> c : server.countries) {
                    boolean own = c.get("_en").equals(p.get("country")) || c.get("_fr").equals(p.get("country"));
                    out.add(own ? 0 : out.size(), map("phone_code", c.get("phone_code")));
                }
                return out;
            }
            case "check_if_login_exist_":
                return List.of(map("message", server.findLogin(login) != null ? "login_already_exist" : "login_not_exist"));
            case "send_activation_code_":
                return List.of(map("message", "success", "activation_code", mail(login, "activation")));
            case "send_recovery_code_":
                if (server.findLogin(login) == null) return List.of(map("message", "failed"));
                return List.of(map("message", "success", "recovery_code", mail(login, "recovery")));
            case "sign_up_": {
                if (login == null || server.findLogin(login) != null) return List.of(map("message", "failed"));
                Map<String, Object> u = user;
                if (u == null) {                                // no anonymous user yet (after a log-out): the account is a new user
                    u = map("id", server.nextId++, "locale", locale);
                    server.users.add(u);
                }
                u.put("login", login); u.put("password", p.get("user_password"));
                u.put("user_identity", p.get("user_identity")); u.put("user_avatar", p.get("user_avatar"));
                u.put("user_country_id", toInt(p.get("user_country_id")));
                codes.remove(login);
                return List.of(map("message", "success", "user_last_id_group_notification", server.notices.lastGroup(toInt(u.get("id")))));
            }
            case "sign_in_": {
                Map<String, Object> u = server.findLogin(login);
                if (u == null) return List.of(map("message", "account_not_exist"));
                if (!u.get("password").equals(p.get("user_password"))) return List.of(map("message", "wrong_password"));
                return List.of(profile(u, locale, "user_last_id_group_notification", server.notices.lastGroup(toInt(u.get("id")))));
            }
            case "set_account_new_password_": {
                Map<String, Object> u = server.findLogin(login);
                if (u == null || u.get("password").equals(p.get("user_password"))) return List.of(map("message", "failed"));
                u.put("password", p.get("user_password"));
                codes.remove(login);
                return List.of(profile(u, locale));
            }
            case "load_cpu_":
                return TERMS.getOrDefault(locale, TERMS.get("en"));
            default:
                return null;
        }
    }

    /** A user's profile as the sign-in and the new password answer it, with extra keys and values. */
    private Map<String, Object> profile(Map<String, Object> u, String locale, Object... more) {
        Map<String, Object> c = server.country(toInt(u.get("user_country_id")));
        Map<String, Object> out = map("message", "success", "user_id", u.get("id"), "user_identity", u.get("user_identity"),
                "user_avatar", u.get("user_avatar"), "user_photo", u.getOrDefault("user_photo", ""),
                "user_country_name", c == null ? "" : c.getOrDefault("_" + locale, c.get("_en")), "user_country_id", u.get("user_country_id"));
        out.putAll(map(more));
        return out;
    }

    /** The login's code (a new one unless one is pending), "sent" to it: written to the log. */
    private String mail(String login, String kind) {
        String code = codes.computeIfAbsent(login, l -> String.format("%06d", random.nextInt(1000000)));
        System.out.println("[apistub] e-mail to " + login + ": your " + kind + " code is " + code);
        return code;
    }
}
