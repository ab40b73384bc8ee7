/*
 * Stand-in replacement of the app's backend, controller "driver" (sign-up steps, login, documents,
 * taxis, bank, finances, favourites, promotions), for running and testing the app; not the real service.
 */
package backend;

import backend.BackendServer.Req;
import backend.Store.Bank;
import backend.Store.Coupon;
import backend.Store.Note;
import backend.Store.Ride;
import backend.Store.Taxi;
import backend.Store.User;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import static backend.Store.fail;
import static backend.Store.m;
import static backend.Store.money;

/**
 * Runs the driver controller's actions on the shared Store: run either fills r or fails it, and
 * returns false for an action it does not know, which BackendServer answers with 404. Registration
 * actions act on the driver named by ?id= and otherwise on the session's user. Each step raises
 * User.step to at least its number, from 1 at step sign-up to 7 after bank details. Uploads arrive
 * as URLs that BackendServer.body has already stored, and doc marks each one pending. Money
 * figures come from Store.paid rides: modes 0 and 1 count as app credit, and 2 and above count as
 * debt until a slip is issued.
 */
class DriverApi {
    static final Random RND = new Random();

    static boolean run(Store s, Req q, Map<String, Object> r) {
        User me = q.me;
        // Registration steps name the driver by ?id= (no login yet); otherwise the caller is meant.
        User reg = s.user(q.i("id"));
        if (reg == null || !reg.driver) reg = me;
        switch (q.act) {
            case "login" -> {
                String login = q.p("UserLoginForm[username]");
                User u = login != null ? s.find(true, login, null)
                        : s.find(true, q.p("UserLoginForm[contact_no]"), q.p("UserLoginForm[country_id]"));
                if (u == null || !u.pass.equals(q.p("UserLoginForm[password]", "")))
                    return fail(r, "Incorrect e-mail, number or password");
                String code = UUID.randomUUID().toString().replace("-", "");
                s.sessions.put(code, u);
                token(s, u, q.p("UserLoginForm[device_token]"));
                u.lang = q.p("UserLoginForm[language]", q.lang == null ? u.lang : q.lang);
                r.put("auth_code", code);
                r.put("detail", s.profile(u));
            }
            case "signup" -> signup(s, q, r);
            case "resend" -> {
                if (reg == null) return fail(r, "Driver not found");
                if (reg.step > 1) return fail(r, "The number is already verified");
                code(reg, r);
                r.put("message", "Verification code sent");
            }
            case "verify" -> {
                if (reg == null) return fail(r, "Driver not found");
                if (reg.code == null || !reg.code.equals(q.p("User[verification_key]", "")))
                    return fail(r, "Invalid verification code");
                reg.code = null;
                reg.step = Math.max(reg.step, 2);
            }
            case "information" -> {
                if (reg == null) return fail(r, "Driver not found");
                if (!q.p("User[full_name]", "").isEmpty()) reg.name = q.p("User[full_name]", "");
                for (String k : new String[]{"idn", "cpf", "father_name", "mother_name", "reg_number", "habilitation_category_id"})
                    reg.doc.put(k, q.p("Driver[" + k + "]", reg.doc.getOrDefault(k, "")));
                // Both dates arrive as "yyyy-MM-dd".
                if (q.p("User[date_of_birth]") != null) reg.dob = Store.day(q.p("User[date_of_birth]"), "yyyy-MM-dd");
                if (q.p("Driver[expiration_date]") != null) {
                    reg.doc.put("expiration_date", Store.day(q.p("Driver[expiration_date]"), "yyyy-MM-dd"));
                    reg.doc.put("license_expiration_date", reg.doc.get("expiration_date"));
                }
                doc(q, reg, "Driver[license_image]", "license_image");
                reg.step = Math.max(reg.step, 3);
            }
            case "resident-proof" -> {
                if (reg == null) return fail(r, "Driver not found");
                reg.address = q.p("User[address]", reg.address);
                doc(q, reg, "Driver[residence_proof_image]", "residence_proof_image");
                reg.step = Math.max(reg.step, 4);
            }
            case "vehicle-info" -> {
                if (reg == null) return fail(r, "Driver not found");
                Taxi t = taxi(s, reg, q.p("Taxi[type]", ""), q.p("Taxi[license_plate]", ""));
                t.image = q.up.getOrDefault("Taxi[image_file]", "");
                reg.taxi = t;
                reg.step = Math.max(reg.step, 5);
                r.put("taxi_id", t.id);
            }
            case "vehicle-image" -> {
                if (reg == null) return fail(r, "Driver not found");
                Taxi t = own(reg, q.i("taxi_id"));
                if (t == null) t = reg.taxi;
                if (t != null) t.stamp = q.up.getOrDefault("Taxi[stamp_image]", t.stamp);
                doc(q, reg, "Driver[cadastral_license_image_file]", "cadastral_license_image_file");
                reg.step = Math.max(reg.step, 6);
            }
            case "bank-detail", "update-bank-details" -> {
                if (reg == null) return fail(r, "Driver not found");
                if (bank(s, reg, q.p("Account[bank]", ""), q.i("Account[account_type]"), q, "Account[account_holder]", r)) return true;
                if (q.act.equals("bank-detail")) reg.step = Math.max(reg.step, 7);
                r.put("message", "Bank account saved");
            }
            case "update-location" -> {
                if (reg == null) return fail(r, "Driver not found");
                reg.dstate = q.p("User[state]", reg.dstate);
                reg.dcity = q.p("User[city]", reg.dcity);
            }
            case "update-docs" -> {
                boolean any = doc(q, me, "Driver[license_image]", "license_image")
                        | doc(q, me, "Driver[residence_proof_image]", "residence_proof_image")
                        | doc(q, me, "Driver[cadastral_license_image_file]", "cadastral_license_image_file");
                if (!any) return fail(r, "Choose a document to send");
                r.put("detail", s.driverData(me));
            }
            case "change-address" -> {
                boolean file = doc(q, me, "Driver[residence_proof_image]", "residence_proof_image");
                if (q.p("User[address]", "").isEmpty() && !file) return fail(r, "Enter the new address");
                me.address = q.p("User[address]", me.address);
                r.put("detail", s.profile(me));
                r.put("message", "Address updated");
            }
            case "change-email" -> {
                String e = q.p("User[email]", "");
                if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(r, "Enter a valid e-mail");
                User o = s.find(null, e, null);
                if (o != null && o != me) return fail(r, "This e-mail is already registered");
                me.email = e;
                r.put("detail", s.profile(me));
                r.put("message", "E-mail updated");
            }
            case "change-number" -> {
                String c = q.p("User[contact_no]", "").replaceAll("\\D", ""), country = q.p("User[country]", me.country);
                if (c.length() < 8) return fail(r, "Enter a valid number");
                User o = s.find(null, c, country);
                if (o != null && o != me) return fail(r, "This number is already registered");
                me.newContact = c;
                me.newCountry = country;
                code(me, r);
                r.put("message", "Verification code sent");
            }
            case "verify-number" -> {
                if (me.newContact == null || me.code == null || !me.code.equals(q.p("User[verification_key]", "")))
                    return fail(r, "Invalid verification code");
                me.contact = me.newContact;
                me.country = me.newCountry;
                me.newContact = me.code = null;
                r.put("detail", s.profile(me));
                r.put("message", "Number updated");
            }
            case "machine-response" -> {
                me.doc.put("card_machine_state", q.p("Driver[card_machine_state]", ""));
                r.put("detail", s.driverData(me));
            }
            case "set-taxi" -> {
                Taxi t = own(me, q.i("Taxi[id]"));
                if (t == null) return fail(r, "Car not found");
                me.taxi = t;
                r.put("detail", s.taxi(t));
            }
            case "add-taxi" -> {
                if (q.p("Taxi[type]", "").isEmpty() || q.p("Taxi[license_plate]", "").isEmpty())
                    return fail(r, "Enter the model and the plate");
                Taxi t = taxi(s, me, q.p("Taxi[type]", ""), q.p("Taxi[license_plate]", ""));
                t.image = q.up.getOrDefault("Taxi[image_file]", "");
                t.stamp = q.up.getOrDefault("Taxi[stamp_image]", "");
                if (me.taxi == null) me.taxi = t;
                r.put("message", "Car added");
            }
            case "update-taxi" -> {
                Taxi t = own(me, q.i("id"));
                if (t == null) return fail(r, "Car not found");
                if (!q.up.containsKey("Taxi[image_file]") && !q.up.containsKey("Taxi[stamp_image]"))
                    return fail(r, "Choose an image");
                t.image = q.up.getOrDefault("Taxi[image_file]", t.image);
                t.stamp = q.up.getOrDefault("Taxi[stamp_image]", t.stamp);
                r.put("detail", s.taxi(t));
                r.put("message", "Car updated");
            }
            case "delete-taxi" -> {
                Taxi t = own(me, q.i("id"));
                if (t == null) return fail(r, "Car not found");
                if (me.taxis.size() < 2) return fail(r, "You need at least one car");
                me.taxis.remove(t);
                if (me.taxi == t) me.taxi = me.taxis.get(0);
                r.put("message", "Car deleted");
            }
            case "update-car-options" -> {
                Taxi t = own(me, q.i("id"));
                if (t == null) return fail(r, "Car not found");
                t.mini = flag(q, "Taxi[is_mini_car]", t.mini);
                t.sedan = flag(q, "Taxi[is_sedan_car]", t.sedan);
                t.ac = flag(q, "Taxi[have_ac]", t.ac);
                t.needs = flag(q, "Taxi[carry_needs]", t.needs);
                t.pets = flag(q, "Taxi[carry_pets]", t.pets);
                r.put("detail", s.taxi(t));
            }
            case "cars" -> {
                List<Object> l = new ArrayList<>();
                for (Taxi t : me.taxis) l.add(s.taxi(t));
                r.put("list", l);
            }
            case "panic" -> {
                Ride a = s.active(me);
                s.records.add(m("type", "panic", "driver_id", me.id, "ride_id", a == null ? 0 : a.id, "lat", me.lat,
                        "longt", me.longt, "create_time", Store.now()));
                r.put("message", "Help is on the way");
            }
            case "justification-types" -> r.put("list", list(Store.CANCEL_TYPES, "title"));
            case "cancel-ride" -> {
                Ride x = s.ride(q.i("ride_id"));
                if (x == null) x = s.ride(q.i("Justification[ride_id]"));
                if (x == null || x.driver != me) return fail(r, "Ride not found");
                if (x.state == 2 || x.state == 3 || x.state >= 8) return fail(r, "This ride can no longer be cancelled");
                x.state = 3;
                s.records.add(m("type", "justification", "ride_id", x.id, "driver_id", me.id,
                        "type_id", q.p("Justification[type_id] ", q.p("Justification[type_id]", "")),
                        "comment", q.p("Justification[comment]", ""), "create_time", Store.now()));
                r.put("message", "Ride cancelled");
            }
            case "get-debt" -> {
                double d = s.debt(me);
                if (d <= 0) return fail(r, "No debt");
                LocalDate to = LocalDate.now().withDayOfMonth(25);
                r.put("detail", m("amount", money(d), "to_date", to.getYear() + "-" + two(to.getDayOfMonth()) + "-" + two(to.getMonthValue())));
            }
            case "pay-debt" -> {
                double d = s.debt(me);
                if (d <= 0) return fail(r, "No debt to pay");
                for (Ride x : s.paid(me, "")) if (x.mode >= 2) x.slipped = true;
                StringBuilder bc = new StringBuilder();
                for (int i = 0; i < 44; i++) bc.append(RND.nextInt(10));
                String name = s.id() + "_slip.txt";
                s.files.put(name, ("Payment slip\nDriver: " + me.name + "\nAmount: R$ " + money(d) + "\nBarcode: " + bc).getBytes());
                s.records.add(m("type", "slip", "driver_id", me.id, "amount", money(d), "barcode", bc.toString(), "create_time", Store.now()));
                r.put("barcode", bc.toString());
                r.put("url", s.base + "files/" + name);
                r.put("message", "Payment slip issued");
            }
            case "financial-overview" -> {
                double[] by = new double[4];
                double tax = 0, total = 0;
                for (Ride x : s.paid(me, q.p("Ride[date]", LocalDate.now().toString().substring(0, 7)))) {
                    by[x.mode] += x.amount;
                    tax += x.fee;
                    total += x.amount;
                }
                r.putAll(m("profit", money(total - tax), "tax", money(tax), "cash_amount", money(by[3]),
                        "card_machine_amount", money(by[2]), "voucher_amount", money(by[0]), "prepaid_amount", money(by[1])));
            }
            case "transactions" -> transactions(s, q, r, me);
            case "withdrawal-detail" -> {
                List<Object> l = new ArrayList<>();
                double t = 0;
                for (Ride x : s.paid(me, q.p("Ride[date]", LocalDate.now().toString().substring(0, 7))))
                    if (x.mode < 2) {
                        l.add(m("date", x.paidAt, "amount", money(x.amount - x.fee)));
                        t += x.amount - x.fee;
                    }
                r.put("total_month_balance", money(t));
                r.put("detail", l);
            }
            case "history" -> {
                List<Object> l = new ArrayList<>();
                for (Ride x : s.rides)
                    if (x.driver == me && Set.of(3, 7, 8, 10).contains(x.state) && x.created.startsWith(q.p("Ride[date]", "")))
                        l.add(0, s.journey(x));
                r.put("detail", l);
                r.put("ridesCount", l.size());
            }
            case "favourites" -> favourites(s, r, me);
            case "add-favourite-rider" -> {
                User u = s.find(false, q.p("User[contact_no]", "").replaceAll("\\D", ""), q.p("User[country]"));
                if (u == null) return fail(r, "This contact is not registered with us");
                me.favs.add(u.id);
                r.put("message", "Rider added to your favourites");
            }
            case "remove-favourite-rider" -> {
                if (!me.favs.remove(q.i("id"))) return fail(r, "This rider is not in your favourites");
                r.put("message", "Rider removed from your favourites");
            }
            case "block-user" -> {
                User u = s.user(q.i("Block[user_id]"));
                if (u == null || u == me) return fail(r, "User not found");
                me.blocks.put(u.id, q.p("Block[content]", ""));
                r.put("message", "User blocked");
            }
            case "announcements" -> {
                List<Object> l = new ArrayList<>();
                for (Note n : s.notes)
                    if (n.driver == me)
                        l.add(0, m("id", n.id, "title", n.title, "description", n.desc, "image_file", n.image, "create_time", n.created));
                if (l.isEmpty()) return fail(r, "No announcements");
                r.put("detail", l);
            }
            case "my-promotions" -> {
                Map<String, List<Object>> g = new LinkedHashMap<>();
                for (Coupon c : s.coupons)
                    if (c.driver == me) g.computeIfAbsent(c.state, k -> new ArrayList<>()).add(m("id", c.id, "coupon", c.promo));
                if (g.isEmpty()) return fail(r, "No promotions");
                r.putAll(g);
            }
            case "promotion-response" -> {
                Coupon c = null;
                for (Coupon x : s.coupons) if (x.id == q.i("id") && x.driver == me) c = x;
                if (c == null || c.state.equals("default")) return fail(r, "Promotion not found");
                c.state = q.p("DriverCoupon[state_id]", "").equals("1") ? "accepted" : "declined";
                r.put("message", c.state.equals("accepted") ? "Promotion accepted" : "Promotion declined");
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Both sign-up forms: the step form (number verification follows) and the one-shot form (all data at once). */
    static void signup(Store s, Req q, Map<String, Object> r) {
        boolean oneShot = q.p("User[cpf]") != null || q.p("Account[bank]") != null;
        String name = q.p("User[full_name]", ""), email = q.p("User[email]", ""), pass = q.p("User[password]", "");
        String country = q.p("User[country]", "1"), contact = q.p("User[contact_no]", "").replaceAll("\\D", "");
        if (oneShot) {
            // The one-shot form sends the dial code text ("+55") instead of the country id.
            String dial = country.startsWith("+") ? country : "+" + country;
            for (Object[] c : Store.COUNTRIES) if (c[1].equals(dial)) country = String.valueOf(c[0]);
        }
        if (name.isEmpty() || email.isEmpty() || pass.isEmpty() || contact.isEmpty()) {
            fail(r, "Name, e-mail, number and password are required");
            return;
        }
        if (!pass.equals(q.p("User[confirm_password]", pass))) {
            fail(r, "The passwords do not match");
            return;
        }
        User dup = s.find(null, email, null);
        if (dup == null) dup = s.find(null, contact, country);
        if (dup != null) {
            fail(r, "This e-mail or number is already registered");
            r.put("detail", m("id", dup.id, "contact_no", dup.contact, "country_id", dup.country, "role_id", dup.driver ? "1" : "2"));
            r.put("completed_step", String.valueOf(dup.step));
            return;
        }
        String admin = q.p("Driver[admin_id]", "1");
        if (oneShot && (admin.equals("1") || admin.isEmpty())) {
            fail(r, "Select your leadership");
            return;
        }
        if (oneShot && (Store.bankName(q.p("Account[bank]", "")) == null || q.i("Account[account_type]") < 2
                || q.p("Account[account_number]", "").isEmpty())) {
            fail(r, "Select your bank and account type");
            return;
        }
        User u = new User();
        u.id = s.id();
        u.driver = true;
        u.name = name;
        u.email = email;
        u.pass = pass;
        u.contact = contact;
        u.country = country;
        u.image = q.up.getOrDefault("User[image_file]", "");
        u.dcity = q.p("User[city]", "");
        s.users.add(u);
        if (!oneShot) {
            u.dstate = q.p("User[state]");
            u.step = 1;
            code(u, r);
        } else {
            u.step = 7;
            u.dstate = "";
            for (Object[] st : Store.STATES)
                for (Object[] cs : new Object[][]{(Object[]) st[2], (Object[]) st[3]})
                    for (int i = 1; i < cs.length; i += 2) if (u.dcity.equalsIgnoreCase((String) cs[i])) u.dstate = (String) st[1];
            u.address = q.p("User[address]", "");
            u.doc.put("cpf", q.p("User[cpf]", ""));
            u.doc.put("gender", q.p("User[gender]", ""));
            u.doc.put("admin_id", admin);
            u.doc.put("habilitation_category_id", q.p("Driver[habilitation_category_id]", ""));
            String exp = Store.day(q.p("Driver[expiration_date]", ""), "yyyy/MM/dd");
            u.doc.put("expiration_date", exp);
            u.doc.put("license_expiration_date", exp);
            u.doc.put("cadastral_license_expiry_date", Store.day(q.p("Driver[cadastral_license_expiry_date]", ""), "yyyy/MM/dd"));
            doc(q, u, "Driver[license_image_file]", "license_image");
            doc(q, u, "Driver[residence_proof_image_file]", "residence_proof_image");
            doc(q, u, "Driver[cadastral_license_image_file]", "cadastral_license_image_file");
            Taxi t = taxi(s, u, q.p("DriverTaxi[vehicle_model]", ""),
                    (q.p("DriverTaxi[plate_letter]", "") + " " + q.p("DriverTaxi[plate_number]", "")).trim());
            t.number = q.p("DriverTaxi[taxi_number]", "");
            t.image = q.up.getOrDefault("DriverTaxi[image_file]", "");
            u.taxi = t;
            // Account types arrive as spinner position + 1, the prompt row being "1".
            bank(s, u, Store.bankName(q.p("Account[bank]", "")), q.i("Account[account_type]") - 2, q, "Account[account_holder_name]", r);
        }
        r.put("detail", s.profile(u));
    }

    static void token(Store s, User u, String token) {
        if (token == null || token.isBlank()) return;
        for (User o : s.users) if (token.equals(o.token)) o.token = null;
        u.token = token;
    }

    /** A new verification code; a real service would send it by SMS, this one returns and prints it. */
    static void code(User u, Map<String, Object> r) {
        u.code = String.format("%04d", RND.nextInt(10000));
        r.put("verification_key", u.code);
        System.out.println("verification code for user " + u.id + ": " + u.code);
    }

    /** Stores an uploaded document; a new one waits for review ("Pending"). */
    static boolean doc(Req q, User u, String field, String key) {
        String url = q.up.get(field);
        if (url == null) return false;
        u.doc.put(key, url);
        u.pending.add(key);
        return true;
    }

    static Taxi taxi(Store s, User u, String type, String plate) {
        Taxi t = new Taxi();
        t.id = s.id();
        t.type = type;
        t.plate = plate;
        u.taxis.add(t);
        return t;
    }

    static Taxi own(User u, int id) {
        for (Taxi t : u.taxis) if (t.id == id) return t;
        return null;
    }

    static int flag(Req q, String k, int old) {
        int v = q.i(k);
        return v == 0 || v == 1 ? v : old;
    }

    /** Sets the bank account; true when it failed (reply already says why). */
    static boolean bank(Store s, User u, String name, int type, Req q, String holder, Map<String, Object> r) {
        String number = q.p("Account[account_number]", "").replace(",", "").replace(".", "");
        if (name == null || name.isEmpty() || number.isEmpty()) return fail(r, "Enter the bank and the account number");
        Bank b = u.bank != null ? u.bank : new Bank();
        if (b.id == 0) b.id = s.id();
        b.bank = name;
        b.type = Math.max(0, type);
        b.number = number;
        b.digit = q.p("Account[digit_account_checker]", "");
        b.agency = q.p("Account[agency_number]", "");
        b.agencyDigit = q.p("Account[agency_verification_digit]", "");
        b.holder = q.p(holder, u.name);
        b.updated = Store.now();
        u.bank = b;
        return false;
    }

    static String two(int v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }

    static List<Object> list(Object[][] rows, String nameKey) {
        List<Object> l = new ArrayList<>();
        for (Object[] x : rows) l.add(m("id", x[0], nameKey, x[1]));
        return l;
    }

    static Map<String, Object> paidRide(Ride x, boolean normal) {
        Map<String, Object> m = m("id", x.id, "amount", money(x.amount));
        if (normal) m.put("normal_amount", money(x.normal));
        m.putAll(m("payment_method_id", x.mode, "current_location", x.from, "destination", x.to, "create_time", x.paidAt,
                "create_user_id", x.rider.id, "passenger_name", x.rider.name, "payment_method", Store.PAY_NAMES[x.mode]));
        return m;
    }

    /** Paid rides of the period grouped by day, the unpaid debt rides (each list left out when empty) and the period's net app credit. */
    static void transactions(Store s, Req q, Map<String, Object> r, User me) {
        String from = q.p("Ride[date]", LocalDate.now().toString()), to = q.p("Ride[end_date]", from);
        Map<String, List<Ride>> days = new LinkedHashMap<>();
        List<Object> debt = new ArrayList<>();
        double credit = 0;
        for (Ride x : s.paid(me, "")) {
            String d = x.paidAt.substring(0, 10);
            if (x.mode >= 2 && !x.slipped) debt.add(paidRide(x, false));
            if (d.compareTo(from) < 0 || d.compareTo(to) > 0) continue;
            days.computeIfAbsent(d, k -> new ArrayList<>()).add(x);
            if (x.mode < 2) credit += x.amount - x.fee;
        }
        List<Object> l = new ArrayList<>();
        for (List<Ride> day : days.values()) {
            List<Object> js = new ArrayList<>();
            double t = 0;
            for (Ride x : day) {
                js.add(paidRide(x, true));
                t += x.amount;
            }
            l.add(m("date", day.get(0).paidAt, "count", day.size(), "amount", money(t), "journey", js));
        }
        r.put("total_balance", money(credit));
        if (!debt.isEmpty()) r.put("debt_rides", debt);
        if (!l.isEmpty()) r.put("rides", l);
    }

    static void favourites(Store s, Map<String, Object> r, User me) {
        List<Object> blocked = new ArrayList<>(), on = new ArrayList<>(), off = new ArrayList<>();
        for (Integer id : me.blocks.keySet()) blocked.add(m("user_id", id));
        if (!blocked.isEmpty()) r.put("blocked_users", blocked);
        Ride last = null;
        for (Ride x : s.rides) if (x.driver == me) last = x;
        if (last != null) {
            Set<String> places = new LinkedHashSet<>();
            for (int i = s.rides.size() - 1; i >= 0; i--) {
                Ride x = s.rides.get(i);
                if (x.driver == me && x.rider == last.rider && !x.to.isEmpty()) places.add(x.to);
            }
            Map<String, Object> p = s.peer(last.rider);
            p.put("recent_places", new ArrayList<>(places));
            r.put("last_rider", p);
        }
        for (Integer id : me.favs) {
            User u = s.user(id);
            if (u != null) (u.riderOnline ? on : off).add(s.peer(u));
        }
        if (!on.isEmpty()) r.put("online_riders", on);
        if (!off.isEmpty()) r.put("offline_riders", off);
        if (last == null && on.isEmpty() && off.isEmpty()) fail(r, "No favourite riders");
    }
}
