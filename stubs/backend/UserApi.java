/*
 * Stand-in replacement of the app's backend, controllers "user", "country", "bank", "notification" and
 * "message", for running and testing the app; not the real service.
 */
package backend;

import backend.BackendServer.Req;
import backend.Store.Msg;
import backend.Store.Offer;
import backend.Store.Ride;
import backend.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static backend.Store.fail;
import static backend.Store.m;

class UserApi {
    static final String[] SLOTS = {"first", "second", "third"};

    static boolean run(Store s, Req q, Map<String, Object> r) {
        User me = q.me;
        switch (q.ctl + "/" + q.act) {
            case "user/check" -> DriverApi.token(s, me, q.p("AuthSession[device_token]"));
            case "user/logout" -> s.sessions.remove(q.auth);
            case "user/profile" -> {
                if (q.q.containsKey("id")) {
                    User u = s.user(q.i("id"));
                    if (u == null) return fail(r, "User not found");
                    r.put("detail", s.peer(u));
                } else {
                    r.put("detail", s.profile(me));
                }
            }
            case "user/update" -> {
                for (int i = 0; i < 3; i++) {
                    String v = q.p("User[" + SLOTS[i] + "_emergency_contact]");
                    if (v == null) continue;
                    v = v.replaceAll("\\D", "");
                    User c = v.isEmpty() ? null : s.find(null, v, q.p("User[country]"));
                    if (!v.isEmpty() && (c == null || c == me)) return fail(r, "This number is not registered with us");
                    if (!v.isEmpty() && List.of(me.sos).contains(v)) return fail(r, "This contact is already added");
                    me.sos[i] = v;
                    me.sosName[i] = c == null ? "" : c.name;
                }
                me.image = q.up.getOrDefault("User[image_file]", me.image);
                r.put("detail", s.profile(me));
            }
            case "user/is-online" -> {
                int v = q.i("User[is_online]");
                if (v != 0 && v != 1) return fail(r, "Invalid value");
                if (v == 0 && !me.state.equals("active")) return fail(r, "Your account is not verified yet");
                me.online = v;
                r.put("detail", s.profile(me));
            }
            case "user/set-location" -> {
                me.lat = q.p("User[lat]", me.lat);
                me.longt = q.p("User[longt]", me.longt);
            }
            case "user/journey-details" -> {
                Ride last = null;
                // A ride offered to the driver counts too: the app then asks notification/requests.
                for (Ride x : s.rides)
                    if (x.driver == me || x.state == 0 && s.offers.stream().anyMatch(o -> o.ride == x && o.driver == me && o.state == 0)) last = x;
                if (last == null) return fail(r, "No ride");
                r.put("detail", s.journey(last));
            }
            case "user/verify-password" -> {
                if (!me.pass.equals(q.p("User[current_password]", ""))) return fail(r, "Wrong password");
            }
            case "user/verify-account-password" -> {
                User u = s.user(q.i("User[id]"));
                if (u == null || !u.pass.equals(q.p("User[current_password]", ""))) return fail(r, "Wrong password");
            }
            case "user/delete-user" -> {
                String c = q.p("User[contact_no]", "");
                if (!s.users.removeIf(u -> u.driver && u.step < 7 && u.contact.equals(c)))
                    return fail(r, "No unfinished registration with this number");
                s.sessions.values().removeIf(u -> !s.users.contains(u));
            }
            case "user/change-password" -> {
                String p = q.p("User[newPassword]", "");
                if (p.length() < 6) return fail(r, "The password needs at least 6 characters");
                if (!p.equals(q.p("User[confirm_password]", ""))) return fail(r, "The passwords do not match");
                me.pass = p;
                r.put("message", "Password changed");
            }
            case "user/check-mail" -> {
                User u = s.find(null, q.p("mail", ""), null);
                if (u != null) {
                    r.put("status", "NOK");
                    r.put("msg", "This e-mail is already registered");
                    r.put("detail", m("id", u.id, "contact_no", u.contact, "country_id", u.country,
                            "role_id", u.driver ? "1" : "2", "completed_step", String.valueOf(u.step)));
                }
            }
            case "user/forgot-password" -> {
                User u = s.find(true, q.p("UserLoginForm[username]"), null);
                if (u == null) return fail(r, "No account with this e-mail or number");
                // A real service would e-mail it; this one returns and prints the new password.
                u.pass = Integer.toString(DriverApi.RND.nextInt(900000) + 100000);
                System.out.println("new password for user " + u.id + ": " + u.pass);
                r.put("new_password", u.pass);
                r.put("message", "A new password was sent to your e-mail");
            }
            case "user/check-cpf" -> {
                User u = s.user(q.i("User[id]"));
                String d = q.p("User[cpf]", "").replaceAll("\\D", "");
                if (u == null || d.isEmpty() || !u.cpf.endsWith(d)) return fail(r, "Wrong code");
            }
            case "user/clear-notifications" -> s.notes.removeIf(n -> n.driver == me);
            case "user/set-language" -> me.lang = q.p("User[language]", me.lang);
            case "user/invite" -> {
                if (q.p("Invite[number]", "").isEmpty()) return fail(r, "Enter a number");
                s.records.add(m("type", "invite", "driver_id", me.id, "country_code", q.p("Invite[country_code]", ""),
                        "number", q.p("Invite[number]", ""), "content", q.p("Invite[content]", "")));
                r.put("message", "Invitation sent");
            }
            case "user/report-types" -> r.put("detail", DriverApi.list(Store.REPORT_TYPES, "title"));
            case "user/report-help" -> {
                Ride x = s.ride(q.i("Report[ride_id]"));
                if (q.p("Report[ride_id]") != null && (x == null || x.driver != me)) return fail(r, "Ride not found");
                if (q.i("Report[type_id]") < 1 || q.i("Report[type_id]") > Store.REPORT_TYPES.length) return fail(r, "Choose a subject");
                s.records.add(m("type", "report", "ride_id", x == null ? 0 : x.id, "driver_id", me.id, "type_id", q.i("Report[type_id]")));
                r.put("message", "Reported successfully");
            }
            case "country/index" -> {
                List<Object> l = new ArrayList<>();
                for (Object[] c : Store.COUNTRIES) l.add(m("id", c[0], "code", c[1], "name", c[2]));
                r.put("list", l);
            }
            case "country/locations" -> {
                List<Object> l = new ArrayList<>();
                for (Object[] st : Store.STATES) {
                    Map<String, Object> o = m("id", st[0], "name", st[1]);
                    for (int k = 2; k < 4; k++) {
                        Object[] cs = (Object[]) st[k];
                        List<Object> cities = new ArrayList<>();
                        for (int i = 0; i + 1 < cs.length; i += 2) cities.add(m("id", cs[i], "name", cs[i + 1]));
                        if (!cities.isEmpty()) o.put(k == 2 ? "active_cities" : "draft_cities", cities);
                    }
                    l.add(o);
                }
                r.put("list", l);
            }
            case "country/city-admin" -> {
                List<Object> l = new ArrayList<>();
                for (Object[] a : Store.ADMINS)
                    if (((String) a[2]).isEmpty() || ((String) a[2]).equalsIgnoreCase(q.p("City[name]", "")))
                        l.add(m("id", String.valueOf(a[0]), "full_name", a[1]));
                r.put("sub_admin_list", l);
            }
            case "bank/index" -> r.put("list", DriverApi.list(Store.BANKS, "name"));
            case "notification/requests" -> {
                Offer o = null;
                for (Offer x : s.offers) if (x.driver == me && x.state == 0 && x.ride.state == 0) o = x;
                if (o != null)
                    r.put("request", m("notification_id", o.id, "ride_id", o.ride.id, "type_id", 0, "title", "New ride request",
                            "driver_is_online", me.online == 0 ? "yes" : "no",
                            "driver_is_available", s.active(me) == null ? "Available" : "Busy", "ride", s.rideData(o.ride)));
            }
            case "notification/response" -> {
                Offer o = null;
                for (Offer x : s.offers) if (x.id == q.i("id") && x.driver == me) o = x;
                if (o == null) return fail(r, "Request not found");
                Ride x = o.ride;
                if (o.state != 0 || x.state != 0) {
                    fail(r, o.state == 1 || o.state == 2 ? "You already answered this request" : x.state == 3
                            ? "The passenger cancelled this ride" : "This ride was already accepted by another driver");
                    r.put("message", r.get("error"));
                    return true;
                }
                if (q.i("Notification[state_id]") == 1) {
                    if (s.active(me) != null) return fail(r, "You already have a ride in progress");
                    x.driver = me;
                    x.taxi = me.taxi;
                    x.state = 1;
                    for (Offer y : s.offers) if (y.ride == x && y.state == 0) y.state = 3;
                    o.state = 1;
                    r.put("detail", m("state_id", 1, "ride", s.journey(x)));
                } else {
                    o.state = 2;
                    if (s.offers.stream().noneMatch(y -> y.ride == x && y.state == 0)) x.state = 2;
                    r.put("detail", m("state_id", 2));
                }
            }
            case "notification/delete" -> {
                if (!s.notes.removeIf(n -> n.driver == me && n.id == q.i("id"))) return fail(r, "Announcement not found");
            }
            case "message/my" -> {
                List<Object> l = new ArrayList<>();
                for (Msg g : s.msgs)
                    if (g.to == me && g.state == 0) {
                        g.state = 1;
                        l.add(s.msg(g));
                    }
                r.put("list", l);
            }
            case "message/add" -> {
                User to = s.user(q.i("to_id"));
                if (to == null || to == me) return fail(r, "User not found");
                if (me.blocks.containsKey(to.id)) {
                    r.put("limit_error", "You blocked this user");
                    return fail(r, "You blocked this user");
                }
                Msg g = message(s, me, to, q.i("Message[type_id]") == 2 ? 2 : 1, q.p("Message[content]", ""));
                g.send = q.p("Message[send_time]", String.valueOf(System.currentTimeMillis()));
                g.audio = q.up.getOrDefault("Message[audio_file]", "");
                r.put("detail", s.msg(g));
            }
            case "message/akn" -> {
                for (Msg g : s.msgs) if (g.id == q.i("id") && g.to == me) g.state = 1;
            }
            case "message/old" -> {
                User peer = s.user(q.i("id"));
                List<Object> all = new ArrayList<>();
                for (Msg g : s.msgs)
                    if (peer != null && (g.from == me && g.to == peer || g.from == peer && g.to == me)) all.add(0, s.msg(g));
                int from = Math.max(0, (Math.max(1, q.i("page")) - 1) * 20);
                r.put("list", from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + 20)));
                r.put("messagecount", all.size());
            }
            case "message/clear-chat" -> {
                List<String> ids = List.of(q.p("id", "").split(","));
                s.msgs.removeIf(g -> g.from == me && ids.contains(String.valueOf(g.to.id))
                        || g.to == me && ids.contains(String.valueOf(g.from.id)));
                r.put("message", "Chat cleared");
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    static Msg message(Store s, User from, User to, int type, String content) {
        Msg g = new Msg();
        g.id = s.id();
        g.from = from;
        g.to = to;
        g.type = type;
        g.content = content;
        g.send = String.valueOf(System.currentTimeMillis());
        s.msgs.add(g);
        return g;
    }
}
