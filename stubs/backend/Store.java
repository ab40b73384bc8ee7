/*
 * Stand-in replacement of the app's backend (its in-memory state, fixed reference data and the reply
 * objects), for running and testing the app; not the real service. Objects the app parses into
 * com.priroza.data classes use those classes' Java field names as JSON keys.
 */
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Store {
    static final String[] STATE_NAMES = {"New", "Accepted", "Rejected", "Cancelled", "Driver arrived",
            "Passenger arrived", "Started", "Completed", "Paid", "", "Complete review"};
    static final String[] PAY_NAMES = {"Credit card", "Prepaid", "Card machine", "Cash"};
    static final Object[][] COUNTRIES = {{1, "+55", "Brasil"}, {2, "+351", "Portugal"}, {3, "+1", "United States"},
            {4, "+54", "Argentina"}, {5, "+595", "Paraguay"}, {6, "+598", "Uruguay"}, {7, "+244", "Angola"}};
    /** State id, name, active cities, draft cities (city id, name pairs). */
    static final Object[][] STATES = {
            {1, "São Paulo", new Object[]{1, "São Paulo", 2, "Campinas"}, new Object[]{3, "Santos"}},
            {2, "Rio de Janeiro", new Object[]{4, "Rio de Janeiro"}, new Object[]{5, "Niterói"}},
            {3, "Minas Gerais", new Object[]{6, "Belo Horizonte"}, new Object[]{7, "Uberlândia"}},
            {4, "Bahia", new Object[]{8, "Salvador"}, new Object[]{}}};
    /** Sub-admin (leadership) id, name, city. Ids avoid 1, the app's prompt row. */
    static final Object[][] ADMINS = {{101, "Ana Souza", "São Paulo"}, {102, "Carlos Lima", "São Paulo"},
            {103, "Beatriz Rocha", "Rio de Janeiro"}, {104, "Diego Alves", "Belo Horizonte"}, {105, "Fernanda Dias", ""}};
    /** Bank ids avoid 1, the app's prompt row. */
    static final Object[][] BANKS = {{2, "Banco do Brasil"}, {3, "Bradesco"}, {4, "Caixa Econômica Federal"},
            {5, "Itaú Unibanco"}, {6, "Santander"}, {7, "Nubank"}, {8, "Banco Inter"}, {9, "Sicoob"}};
    static final Object[][] REPORT_TYPES = {{1, "I lost an item"}, {2, "Problem with the payment"},
            {3, "Problem with the passenger"}, {4, "Accident or damage"}, {5, "Other"}};
    static final Object[][] CANCEL_TYPES = {{1, "Passenger did not show up"}, {2, "Passenger asked to cancel"},
            {3, "Wrong pick-up address"}, {4, "Vehicle problem"}, {5, "Other"}};
    static final double FEE_RATE = 0.08, FEE_FIXED = 2.0, DEBT_FEE = 2.0;

    String base = "http://127.0.0.1/";
    int seq = 100;
    final List<User> users = new ArrayList<>();
    final Map<String, User> sessions = new HashMap<>();
    final List<Ride> rides = new ArrayList<>();
    final List<Offer> offers = new ArrayList<>();
    final List<Msg> msgs = new ArrayList<>();
    final List<Note> notes = new ArrayList<>();
    final List<Coupon> coupons = new ArrayList<>();
    /** Panics, reports, invites, cancel justifications and debt slips, as plain records. */
    final List<Map<String, Object>> records = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, List<Map<String, String>>> pushes = new HashMap<>();

    static class User {
        int id, step, online = 1;
        boolean driver, riderOnline = true;
        String name = "", email = "", pass = "", contact = "", country = "1", address = "", dob = "", image = "", cpf = "";
        String state = "In-active", dstate, dcity = "", lat = "", longt = "", token, lang = "en", code, newContact, newCountry;
        String created = now();
        double funds;
        final String[] sos = {"", "", ""}, sosName = {"", "", ""};
        /** DriverData string fields by their JSON key; "pending" holds the documents awaiting review. */
        final Map<String, String> doc = new HashMap<>();
        final Set<String> pending = new HashSet<>();
        final List<Taxi> taxis = new ArrayList<>();
        Taxi taxi;
        Bank bank;
        final Set<Integer> favs = new LinkedHashSet<>();
        final Map<Integer, String> blocks = new LinkedHashMap<>();
    }

    static class Taxi {
        int id, mini, sedan, ac, needs, pets;
        String image = "", stamp = "", type = "", plate = "", number = "";
    }

    static class Bank {
        int id, type;
        String bank = "", number = "", agency = "", agencyDigit = "", digit = "", holder = "", created = now(), updated = now();
    }

    static class Ride {
        int id, state, pay = 3, mode = -1;
        User rider, driver;
        Taxi taxi;
        String from = "", to = "", created = now(), paidAt = "", dist = "";
        double fl, fg, tl, tg, amount, normal, fee;
        Map<String, Object> promo;
        boolean slipped;
    }

    /** A ride request offered to one driver: state 0 pending, 1 accepted, 2 refused, 3 closed. */
    static class Offer {
        int id, state;
        Ride ride;
        User driver;
    }

    static class Msg {
        int id, type, state;
        User from, to;
        String content = "", audio = "", send = "", created = now();
    }

    /** An announcement entry of one driver. */
    static class Note {
        int id;
        User driver;
        String title, desc, image, created = now();
    }

    /** A promotion offered to one driver: state "default", "optional", "accepted" or "declined". */
    static class Coupon {
        int id;
        User driver;
        Map<String, Object> promo;
        String state;
    }

    int id() {
        return ++seq;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static boolean fail(Map<String, Object> r, String error) {
        r.put("status", "NOK");
        r.put("error", error);
        return true;
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v).replace('.', ',');
    }

    /** Reads "25,00", "1.234,56", "14.0" or "25.00". */
    static double amount(String v) {
        if (v == null) return 0;
        v = v.replace(" ", "").replace("R$", "");
        if (v.contains(",")) v = v.replace(".", "").replace(',', '.');
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Rewrites a date from the given pattern to yyyy-MM-dd; other text is kept as it is. */
    static String day(String v, String pattern) {
        if (v == null) return "";
        try {
            return LocalDate.parse(v.trim(), DateTimeFormatter.ofPattern(pattern)).toString();
        } catch (Exception e) {
            return v.trim();
        }
    }

    static String nz(String v) {
        return v == null ? "" : v;
    }

    User user(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    Ride ride(int id) {
        for (Ride r : rides) if (r.id == id) return r;
        return null;
    }

    /** A user found by e-mail or by contact number (and country id when one is given). */
    User find(Boolean driver, String login, String country) {
        if (login == null || login.isBlank()) return null;
        for (User u : users) {
            if (driver != null && u.driver != driver) continue;
            if (u.email.equalsIgnoreCase(login.trim())) return u;
            if (u.contact.equals(login.trim()) && (country == null || country.isBlank() || country.equals(u.country))) return u;
        }
        return null;
    }

    static String dial(String countryId) {
        for (Object[] c : COUNTRIES) if (String.valueOf(c[0]).equals(countryId)) return (String) c[1];
        return "";
    }

    static String bankName(String id) {
        for (Object[] b : BANKS) if (String.valueOf(b[0]).equals(id)) return (String) b[1];
        return null;
    }

    /** Queues a push bundle (all values strings) for the driver's device token. */
    void push(User d, String controller, String type, String model, int from, String title, String message) {
        push(d, controller, type, model, from, title, message, id());
    }

    void push(User d, String controller, String type, String model, int from, String title, String message, int nid) {
        if (d == null || d.token == null || d.token.isEmpty()) return;
        pushes.computeIfAbsent(d.token, k -> new ArrayList<>()).add(new LinkedHashMap<>(Map.of("controller", controller,
                "type_id", type, "model_type", model, "notification_id", String.valueOf(nid),
                "create_user_id", String.valueOf(from), "title", title, "message", message)));
    }

    /** The driver's open ride (accepted up to completed), or null. */
    Ride active(User d) {
        for (Ride r : rides) if (r.driver == d && Set.of(1, 4, 5, 6, 7, 10).contains(r.state)) return r;
        return null;
    }

    List<Ride> paid(User d, String prefix) {
        List<Ride> l = new ArrayList<>();
        for (Ride r : rides) if (r.driver == d && r.mode >= 0 && r.paidAt.startsWith(prefix)) l.add(0, r);
        return l;
    }

    /** Unpaid debt: the fixed fee of every cash or card-machine ride no slip was issued for. */
    double debt(User d) {
        double t = 0;
        for (Ride r : paid(d, "")) if (r.mode >= 2 && !r.slipped) t += r.fee;
        return t;
    }

    /** Net credit (paid amount less commission) of app-paid rides whose payment date starts with prefix. */
    double credit(User d, String prefix) {
        double t = 0;
        for (Ride r : paid(d, prefix)) if (r.mode < 2) t += r.amount - r.fee;
        return t;
    }

    Map<String, Object> taxi(Taxi t) {
        if (t == null) return null;
        return m("id", t.id, "image_file", t.image, "stamp_image", t.stamp, "type", t.type, "license_plate", t.plate,
                "expireDocDate", "", "expireStampDate", "", "is_mini", t.mini, "is_sedan", t.sedan, "have_ac", t.ac,
                "carry_needs", t.needs, "carry_pets", t.pets, "type_id", 1, "type_name", "Taxi", "expiration_date", "",
                "stamp_image_expiry_date", "");
    }

    Map<String, Object> driverData(User u) {
        Map<String, Object> m = m("id", u.id);
        for (String k : new String[]{"license_image", "idn", "cpf", "reg_number", "father_name", "mother_name",
                "expiration_date", "habilitation_category_id", "residence_proof_image", "cadastral_license_image_file",
                "license_expiration_date", "licence_expired", "residence_proof_expiry_date", "resident_proof_expired",
                "cadastral_license_expiry_date", "cadastral_licence_expired"})
            m.put(k, nz(u.doc.get(k)));
        m.put("licence_expired", expired(u, "license_image", "license_expiration_date"));
        m.put("resident_proof_expired", expired(u, "residence_proof_image", "residence_proof_expiry_date"));
        m.put("cadastral_licence_expired", expired(u, "cadastral_license_image_file", "cadastral_license_expiry_date"));
        double debt = debt(u);
        boolean slip = false;
        for (Ride r : paid(u, "")) slip |= r.slipped && r.mode >= 2;
        m.put("debtAmount", debt > 0 ? money(debt) : "0");
        m.put("debtStatus", debt > 0 ? "Pending" : slip ? "In progress" : "");
        m.put("card_machine_state", u.doc.getOrDefault("card_machine_state", "0"));
        return m;
    }

    /** "Pending" while a document awaits review, "Yes" past its expiry date, else "No". */
    private static String expired(User u, String doc, String date) {
        if (u.pending.contains(doc)) return "Pending";
        String d = nz(u.doc.get(date));
        return d.matches("\\d{4}-\\d\\d-\\d\\d") && d.compareTo(LocalDate.now().toString()) < 0 ? "Yes" : "No";
    }

    Map<String, Object> bank(User u) {
        Bank b = u.bank;
        if (b == null) return null;
        return m("id", b.id, "bank", b.bank, "account_type", b.type, "account_number", b.number, "agency_number", b.agency,
                "state_id", 1, "type_id", 0, "create_time", b.created, "update_time", b.updated, "create_user_id", u.id,
                "agency_verification_digit", b.agencyDigit, "digit_account_checker", b.digit);
    }

    /** Profile (UserProfileData); nested objects absent when the driver has none. */
    Map<String, Object> profile(User u) {
        Map<String, Object> m = m("id", u.id, "full_name", u.name, "email", u.email, "address", u.address,
                "date_of_birth", u.dob, "country_id", u.country, "contact_no", u.contact,
                "first_emergency_contact", u.sos[0], "first_emergency_contact_name", u.sosName[0],
                "second_emergency_contact", u.sos[1], "second_emergency_contact_name", u.sosName[1],
                "third_emergency_contact", u.sos[2], "third_emergency_contact_name", u.sosName[2],
                "image_file", u.image, "create_time", u.created, "driver_state", u.dstate, "driver_city", u.dcity);
        if (u.taxi != null) m.put("current_taxi", taxi(u.taxi));
        m.put("is_online", u.online);
        m.put("is_available", active(u) == null ? 1 : 0);
        m.put("driver_online", u.online == 0 ? "yes" : "no");
        m.put("lat", u.lat);
        m.put("longt", u.longt);
        m.put("completed_step", u.step);
        m.put("state", u.state);
        m.put("driverData", driverData(u));
        List<Object> l = new ArrayList<>();
        for (Taxi t : u.taxis) l.add(taxi(t));
        m.put("taxiDatas", l);
        if (u.bank != null) m.put("bank_details", bank(u));
        m.put("current_balance", money(credit(u, LocalDate.now().toString().substring(0, 7))));
        return m;
    }

    /** Journey (JourneyData): coupon fields are JSON null when the ride has no coupon. */
    Map<String, Object> journey(Ride r) {
        User p = r.rider;
        boolean first = true;
        for (Ride o : rides) first &= !(o.rider == p && o.state == 8 && o.id < r.id);
        Map<String, Object> c = r.promo;
        return m("id", r.id, "distance", r.dist, "amount", r.mode >= 0 || r.amount > 0 ? money(r.amount) : "",
                "current_location", r.from, "destination", r.to, "current_loc_lat", r.fl, "current_loc_longt", r.fg,
                "destination_lat", r.tl, "destination_longt", r.tg, "create_time", r.created, "create_user_id", p.id,
                "passenger_name", p.name, "passenger_image", p.image, "passenger_contact", p.contact,
                "state_id", r.state, "payment_method_id", r.mode >= 0 ? r.mode : r.pay,
                "payment_method", PAY_NAMES[r.mode >= 0 ? r.mode : r.pay], "codeName", c == null ? "" : c.get("code"),
                "state_name", STATE_NAMES[r.state], "type_id", 0, "taxi", taxi(r.taxi), "rideImage", "",
                "couponType", c == null ? null : "promotion", "discOuntPrice", c == null ? null : c.get("price"),
                "promationType", c == null ? null : c.get("discount_type"), "first_ride", first ? "Yes" : "No",
                "countryId", p.country);
    }

    /** Ride (RideData) as notification/requests sends it: taxi is a text here. */
    Map<String, Object> rideData(Ride r) {
        Taxi t = r.taxi != null ? r.taxi : r.driver != null ? r.driver.taxi : null;
        return m("id", r.id, "current_location", r.from, "destination", r.to, "current_loc_lat", r.fl,
                "current_loc_longt", r.fg, "destination_lat", r.tl, "destination_longt", r.tg, "create_time", r.created,
                "create_user_id", r.rider.id, "passenger_name", r.rider.name, "passenger_image", r.rider.image,
                "passenger_contact", r.rider.contact, "taxi", t == null ? "" : (t.type + " " + t.plate).trim(),
                "state_id", r.state, "state_name", STATE_NAMES[r.state]);
    }

    Map<String, Object> msg(Msg g) {
        return m("id", g.id, "from_id", g.from.id, "to_id", g.to.id, "type_id", g.type, "content", g.content,
                "audio_file", g.audio, "state_id", g.state, "send_time", g.send, "create_time", g.created,
                "session_id", Math.min(g.from.id, g.to.id) + "-" + Math.max(g.from.id, g.to.id),
                "from_name", g.from.name, "to_name", g.to.name);
    }

    /** Another user as the chat screen reads it (user/profile?id=, favourites). */
    Map<String, Object> peer(User u) {
        return m("id", u.id, "full_name", u.name, "image_file", u.image, "contact_no", u.contact, "address", u.address,
                "country_id", u.country, "country_code", dial(u.country));
    }
}
