/*
 * Stand-in replacement of the app's backend, controller "ride", plus the passenger side (passenger/...)
 * and the admin side (admin/...) that the driver app does not hold, for running and testing the app;
 * not the real service.
 */
package backend;

import backend.BackendServer.Req;
import backend.Store.Coupon;
import backend.Store.Note;
import backend.Store.Offer;
import backend.Store.Ride;
import backend.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static backend.Store.fail;
import static backend.Store.m;
import static backend.Store.money;

class RideApi {
    static boolean run(Store s, Req q, Map<String, Object> r) {
        User me = q.me;
        Ride x = s.ride(q.i(q.ctl.equals("ride") ? "id" : "ride_id"));
        switch (q.ctl + "/" + q.act) {
            case "ride/confirm-rider" -> {
                User u = s.find(false, q.p("UserLoginForm[username]"), null);
                if (u == null || !u.pass.equals(q.p("User[password]", ""))) return fail(r, "Incorrect e-mail, number or password");
                r.put("detail", s.peer(u));
            }
            case "ride/open-ride" -> {
                User u = s.user(q.i("rider_id"));
                if (u == null || u.driver) return fail(r, "Rider not found");
                if (!me.state.equals("active")) return fail(r, "Your account is not verified yet");
                if (s.active(me) != null) return fail(r, "You already have a ride in progress");
                if (me.blocks.containsKey(u.id)) return fail(r, "You blocked this rider");
                Ride n = ride(s, u, q.p("Ride[location]", ""), num(q.p("Ride[location_lat]")), num(q.p("Ride[location_longt]")));
                n.driver = me;
                n.taxi = me.taxi;
                n.state = 1;
                r.put("detail", s.journey(n));
            }
            case "ride/driver-arrival" -> {
                if (mine(x, me, r, 1)) return true;
                x.state = 4;
                r.put("detail", s.journey(x));
            }
            case "ride/start" -> {
                if (mine(x, me, r, 4, 5)) return true;
                x.state = 6;
                r.put("detail", s.journey(x));
            }
            case "ride/get-amount" -> {
                if (mine(x, me, r, 6, 7, 10)) return true;
                double a = Store.amount(q.p("Ride[amount]")), d = 0;
                if (a <= 0) return fail(r, "Enter the amount of the ride");
                if (x.promo != null && q.i("Ride[payment_mode]") <= 1) {
                    double p = Store.amount(String.valueOf(x.promo.get("price")));
                    d = Math.min(a, "Fixed discount".equalsIgnoreCase((String) x.promo.get("discount_type")) ? p : a * p / 100);
                }
                x.normal = a;
                r.putAll(m("actual_ride_amount", money(a), "discount_amount", money(d), "payable_amount", money(a - d)));
            }
            case "ride/checkout" -> {
                if (mine(x, me, r, 6, 7, 10)) return true;
                double a = Store.amount(q.p("Ride[amount]"));
                int mode = q.i("Ride[payment_mode]");
                if (mode < 0 || mode > 3) return fail(r, "Choose the payment method");
                if (a <= 0) return fail(r, "Enter the amount of the ride");
                if (mode == 0 && !q.p("CardDetail[cvv]", "").matches("\\d{3,4}")) return fail(r, "Invalid card security code");
                if (mode == 1 && x.rider.funds < a) {
                    fail(r, "The passenger's prepaid balance is too low");
                    r.put("balance", money(x.rider.funds));
                    return true;
                }
                if (mode == 1) x.rider.funds -= a;
                x.mode = mode;
                x.amount = a;
                x.normal = mode < 2 && x.normal > 0 ? x.normal : a;
                x.fee = mode < 2 ? a * Store.FEE_RATE + Store.FEE_FIXED : Store.DEBT_FEE;
                x.paidAt = Store.now();
                x.state = 8;
                r.put("message", "Payment of R$ " + money(a) + " received");
            }
            case "passenger/register" -> {
                String name = q.p("full_name", q.p("name", "")), contact = q.p("contact_no", q.p("phone", "")).replaceAll("\\D", "");
                String email = q.p("email", ""), country = q.p("country_id", "1");
                if (name.isEmpty() || contact.isEmpty() || q.p("password", "").isEmpty())
                    return fail(r, "full_name, contact_no and password are required");
                if (s.find(null, contact, country) != null || !email.isEmpty() && s.find(null, email, null) != null)
                    return fail(r, "This e-mail or number is already registered");
                User u = new User();
                u.id = s.id();
                u.name = name;
                u.email = email;
                u.contact = contact;
                u.country = country;
                u.pass = q.p("password", "");
                u.cpf = q.p("cpf", "").replaceAll("\\D", "");
                u.address = q.p("address", "");
                u.image = q.up.getOrDefault("image_file", q.p("image_file", ""));
                u.funds = Store.amount(q.p("funds", "0"));
                u.riderOnline = !q.p("online", "1").equals("0");
                u.state = "active";
                s.users.add(u);
                r.put("id", u.id);
            }
            case "passenger/request-ride" -> {
                User u = s.user(q.i("rider_id"));
                if (u == null || u.driver) return fail(r, "Rider not found");
                double fl = num(q.p("from_lat")), fg = num(q.p("from_longt"));
                User d = null;
                double best = Double.MAX_VALUE;
                for (User c : s.users) {
                    boolean ok = c.driver && c.state.equals("active") && c.online == 0 && s.active(c) == null && !c.blocks.containsKey(u.id);
                    if (q.p("driver_id") != null ? c.id != q.i("driver_id") || !ok : !ok) continue;
                    double km = c.lat.isEmpty() ? 1e9 : km(fl, fg, num(c.lat), num(c.longt));
                    if (d == null || km < best) {
                        d = c;
                        best = km;
                    }
                }
                if (d == null) return fail(r, "No driver available");
                Ride n = ride(s, u, q.p("from", ""), fl, fg);
                n.to = q.p("to", "");
                n.tl = num(q.p("to_lat"));
                n.tg = num(q.p("to_longt"));
                if (n.tl != 0 || n.tg != 0) n.dist = String.format(Locale.ROOT, "%.1f", km(fl, fg, n.tl, n.tg)).replace('.', ',');
                int pay = q.i("payment_method");
                n.pay = pay >= 0 && pay <= 3 ? pay : 3;
                n.taxi = d.taxi;
                for (Coupon c : s.coupons)
                    if (c.driver == d && Set.of("default", "accepted").contains(c.state) && c.promo.get("code").equals(q.p("coupon")))
                        n.promo = c.promo;
                Offer o = new Offer();
                o.id = s.id();
                o.ride = n;
                o.driver = d;
                s.offers.add(o);
                s.push(d, "ride", "0", "Ride", u.id, "New ride request", u.name + ": " + n.from, o.id);
                r.putAll(m("id", n.id, "driver_id", d.id, "notification_id", o.id, "coupon_applied", n.promo != null));
            }
            case "passenger/cancel" -> {
                if (x == null || !Set.of(0, 1, 4, 5).contains(x.state)) return fail(r, "This ride can no longer be cancelled");
                x.state = 3;
                for (Offer o : s.offers)
                    if (o.ride == x && o.state == 0) {
                        o.state = 3;
                        if (x.driver == null) s.push(o.driver, "user", "3", "Ride", x.rider.id, "Ride cancelled", "The passenger cancelled the ride");
                    }
                s.push(x.driver, "user", "3", "Ride", x.rider.id, "Ride cancelled", "The passenger cancelled the ride");
            }
            case "passenger/message" -> {
                User u = s.user(q.i("rider_id")), d = s.user(q.i("driver_id"));
                if (u == null || d == null || !d.driver) return fail(r, "Rider or driver not found");
                if (d.blocks.containsKey(u.id)) return fail(r, "The driver blocked this rider");
                String text = q.p("content", "");
                r.put("id", UserApi.message(s, u, d, 1, text).id);
                s.push(d, "message", "1", "Message", u.id, u.name, text);
            }
            case "admin/ride-state" -> {
                // The back office moves a ride (the passenger boarded, reviewed...) and pushes the state to its driver.
                int st = q.i("state_id");
                if (x == null || st < 0 || st >= Store.STATE_NAMES.length || Store.STATE_NAMES[st].isEmpty())
                    return fail(r, "Ride or state not found");
                x.state = st;
                String text = "Ride " + Store.STATE_NAMES[st].toLowerCase();
                s.push(x.driver, "ride", String.valueOf(st), "Ride", x.rider.id, text, text);
            }
            case "admin/verify-driver" -> {
                User u = q.p("email") != null ? s.find(true, q.p("email"), null) : s.user(q.i("id"));
                if (u == null || !u.driver) return fail(r, "Driver not found");
                u.state = "active";
                u.pending.clear();
                r.put("id", u.id);
            }
            case "admin/announcement", "admin/promotion" -> {
                String title = q.p("title", ""), desc = q.p("description", "");
                if (title.isEmpty()) return fail(r, "title is required");
                String image = q.up.getOrDefault("image_file", q.p("image_file", ""));
                boolean promo = q.act.equals("promotion");
                Map<String, Object> coupon = m("title", title, "description", desc, "code", q.p("code", ""),
                        "price", q.p("price", "0"), "number_of_users", q.p("number_of_users", "0"),
                        "expiry_date", q.p("expiry_date", ""), "image_file", image,
                        "discount_type", q.p("discount_type", "Fixed discount"));
                List<Integer> ids = new ArrayList<>();
                for (User d : s.users) {
                    if (!d.driver || q.p("driver_id") != null && d.id != q.i("driver_id")) continue;
                    if (promo) {
                        Coupon c = new Coupon();
                        c.id = s.id();
                        c.driver = d;
                        c.promo = coupon;
                        c.state = q.p("kind", "optional").equals("default") ? "default" : "optional";
                        s.coupons.add(c);
                        ids.add(c.id);
                    } else {
                        Note n = new Note();
                        n.id = s.id();
                        n.driver = d;
                        n.title = title;
                        n.desc = desc;
                        n.image = image;
                        s.notes.add(n);
                        ids.add(n.id);
                    }
                    s.push(d, q.act, "", promo ? "Promotion" : "Announcement", 0, title, desc.replaceAll("<[^>]*>", ""));
                }
                r.put("ids", ids);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** True (reply says why) unless the ride is this driver's and in one of the states. */
    static boolean mine(Ride x, User me, Map<String, Object> r, Integer... states) {
        if (x == null || x.driver != me) return fail(r, "Ride not found");
        if (!List.of(states).contains(x.state)) return fail(r, "The ride is " + Store.STATE_NAMES[x.state].toLowerCase());
        return false;
    }

    static Ride ride(Store s, User rider, String from, double lat, double longt) {
        Ride n = new Ride();
        n.id = s.id();
        n.rider = rider;
        n.from = from.trim();
        n.fl = lat;
        n.fg = longt;
        s.rides.add(n);
        return n;
    }

    static double num(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static double km(double la1, double lo1, double la2, double lo2) {
        double a = Math.pow(Math.sin(Math.toRadians(la2 - la1) / 2), 2) + Math.cos(Math.toRadians(la1))
                * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(Math.toRadians(lo2 - lo1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }
}
