package stubs.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubs.backend.StubBackend.ApiError;
import stubs.backend.StubBackend.Req;
import stubs.backend.StubBackend.Resp;

import static stubs.backend.Json.blank;
import static stubs.backend.Json.bool;
import static stubs.backend.Json.find;
import static stubs.backend.Json.list;
import static stubs.backend.Json.listOf;
import static stubs.backend.Json.lng;
import static stubs.backend.Json.map;
import static stubs.backend.Json.mapOf;
import static stubs.backend.Json.num;
import static stubs.backend.Json.obj;
import static stubs.backend.Json.str;

/**
 * Part of the stub backend (a stand-in for the company's server): the endpoints of the app's
 * network/*WS interfaces, working on the in-memory store loaded from stub-seed.json. Keys that
 * start with "_" are the store's own and never reach the app.
 */
final class BackendApi {

    private static final String API = "api/web/";
    private static final String SUB = "api/web/subscriber/";
    private static final List<String> CLOSED = List.of("completed", "cancelled", "declined");
    private static final List<String> CANCELABLE = List.of("claim_review", "scheduling_in_progress", "upcoming_appointment");
    private static final int RECALL_DAYS = 30;
    private static final int MAX_IMAGES_PER_QUESTION = 3;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern MODEL = Pattern.compile("MODEL\\s*(?:NO\\.?|NUMBER|#)?\\s*[:=#]?\\s*([A-Z0-9][A-Z0-9./-]{2,})", Pattern.CASE_INSENSITIVE);
    private static final Pattern SERIAL = Pattern.compile("SERIAL\\s*(?:NO\\.?|NUMBER|#)?\\s*[:=#]?\\s*([A-Z0-9][A-Z0-9./-]{2,})", Pattern.CASE_INSENSITIVE);

    private final StubBackend s;
    private Map<String, Object> db;

    /** Taxonomy nodes by id, each node's parent id and the report type of its tree. */
    private final Map<Integer, Map<String, Object>> taxNodes = new HashMap<>();
    private final Map<Integer, Integer> taxParent = new HashMap<>();
    private final Map<Integer, String> taxType = new HashMap<>();
    /** Uploaded images by storage path, and the question each one answers. */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, Integer> fileQuestions = new HashMap<>();

    BackendApi(StubBackend s) {
        this.s = s;
        routes();
    }

    void load(Map<String, Object> data) {
        db = data;
        taxNodes.clear();
        taxParent.clear();
        taxType.clear();
        Map<String, Object> trees = map(db, "taxonomies");
        if (trees != null) {
            for (Map.Entry<String, Object> e : trees.entrySet()) {
                index(map(e.getValue()), null, e.getKey());
            }
        }
        files.clear();
        fileQuestions.clear();
        // The seed's preferred slots name a day and start time; their ids follow from those.
        List<Object> templates = listOf(mapOf(db, "appointmentSlots"), "slots");
        for (Object o : listOf(db, "dispatches")) {
            for (int n = 1; n <= 3; n++) {
                Map<String, Object> slot = map(map(o), "preferredTimeSlot" + n);
                if (slot != null && slot.get("id") == null && str(slot, "day") != null) {
                    Map<String, Object> template = find(templates, "startTime", str(slot, "startTime"));
                    int number = template == null ? 0 : templates.indexOf(template) + 1;
                    slot.put("id", Integer.parseInt(str(slot, "day").replace("-", "")) * 10 + number);
                }
            }
        }
    }

    private void index(Map<String, Object> node, Integer parent, String type) {
        if (node == null) {
            return;
        }
        int id = num(node, "id");
        taxNodes.put(id, node);
        taxType.put(id, type);
        if (parent != null) {
            taxParent.put(id, parent);
        }
        List<Object> children = list(node, "children");
        if (children != null) {
            for (Object child : children) {
                index(map(child), id, type);
            }
        }
    }

    private void routes() {
        // SuperWS
        open("GET", API + "api_check", r -> obj("version", str(db, "apiVersion")));

        // SubscriberWS
        open("POST", API + "sessions", this::login);
        open("POST", API + "password_resets", this::resetPassword);
        get(SUB + "me", r -> subscriberView());
        get(SUB + "subscription_systems", this::systems);
        get(SUB + "real_estate_pros", r -> listOf(db, "realEstatePros"));
        put(SUB + "email", this::changeEmail);
        put(SUB + "password", this::changePassword);
        put(SUB + "profile", this::updateProfile);
        get(SUB + "credit_cards", this::defaultCard);
        post(SUB + "credit_cards", this::addCard);
        get(SUB + "activity_survey_tags", r -> active(listOf(db, "surveyTags")));
        post(SUB + "activity-survey/dismiss", this::dismissSurvey);
        post(SUB + "activity-survey", this::sendSurvey);
        get(SUB + "savings", r -> savings());

        // SubscriptionWS
        get(SUB + "subscriptions", r -> subscriptionViews());
        get(SUB + "subscriptions/{subscriptionId}/subscriptions_plan_optional_coverage_items",
                r -> listOf(subscription(r.intParam("subscriptionId")), "_optionalCoverageItems"));
        get(SUB + "subscriptions/{subscriptionId}/failed_payments",
                r -> listOf(subscription(r.intParam("subscriptionId")), "_failedPayments"));
        s.route("PATCH", SUB + "subscriptions/{subscriptionId}/unsuspend", true, this::unsuspend);
        put(SUB + "subscriptions/{subscriptionId}/secondary_contact", this::secondaryContact);

        // ProductWS
        get(API + "products", r -> listOf(db, "products"));
        get(API + "products/{productId}/details", this::productDetails);

        // TaxonomyWS
        get(SUB + "taxonomies/{type}/subscription/{subscriptionId}", this::taxonomy);
        get(SUB + "taxonomy_questions", r -> inherited("taxonomyQuestions", taxonomyQuery(r)));
        get(SUB + "taxonomy_problems", r -> inherited("taxonomyProblems", taxonomyQuery(r)));
        get(SUB + "dispatches_subscriptions/{subscriptionId}/taxonomy/{taxonomyId}/potential_recall", this::potentialRecalls);
        get(SUB + "plan_covered_items/subscriptions/{subscriptionId}/taxonomies/{taxonomyId}", this::coveredItems);
        get(SUB + "subscriptions_plan_optional_coverage_items/subscriptions/{subscriptionId}/taxonomies/{taxonomyId}",
                this::optionalCoveredItems);
        get(SUB + "maintenance-marketplace", this::marketplace);
        post(SUB + "taxonomies/subscriber-taxonomy-feedback", this::taxonomyFeedback);
        get(SUB + "property/{propertyId}/taxonomy/{taxonomyId}", this::inspectionProtection);

        // AppointmentWS
        get(API + "appointment_inventory", this::timeSlots);

        // CopayWS
        get(SUB + "copay", this::copay);

        // DispatchWS
        get(SUB + "dispatches", this::dispatches);
        get(SUB + "dispatches/{confirmationNumber}", r -> dispatchView(dispatch(r.param("confirmationNumber"))));
        get(SUB + "problem_report_answers/{confirmationNumber}", this::answers);
        get(SUB + "dispatches/{confirmationNumber}/charges", this::chargeRequests);
        get(SUB + "dispatches/{confirmationNumber}/charge_details", this::paymentDetails);
        get(API + "customer_acceptance_answers", r -> sortedByOrder(listOf(db, "customerAcceptanceAnswers")));
        put(SUB + "dispatches/{confirmationNumber}/customer-acceptance", this::customerAcceptance);
        put(SUB + "dispatches/{confirmationNumber}/cancel", this::cancel);
        post(SUB + "problem_report_answers/images", this::uploadImage);
        s.route("DELETE", SUB + "problem_report_answers/images", true, this::deleteImage);
        post(SUB + "ocr", this::ocr);
        post(SUB + "subscriptions/{subscriptionId}/dispatches", this::createDispatch);
        post(SUB + "claims/{confirmationNumber}/dispatches/recall", this::createRecall);
        post(API + "support_services", this::supportTicket);
        s.route("PATCH", SUB + "charge_requests/accept/{chargeRequestId}", true, this::acceptCharge);
        s.route("PATCH", SUB + "charge_requests/decline/{chargeRequestId}", true, this::declineCharge);
        get(SUB + "charge_requests/decline_reasons", r -> sortedByOrder(listOf(db, "declineReasons")));
        get("tracker/{confirmationNumber}/coordinates", this::startCoordinates);
        get(SUB + "charge_requests/pending/{confirmationNumber}", this::pendingCharge);
        get(SUB + "dispatches_log/{problemReportId}/status", this::dispatchLogs);
        get(SUB + "dispatch/{confirmationNumber}/estimate", this::estimate);
        post(SUB + "dispatches/{confirmationNumber}/payment", this::pay);

        // PushNotificationWS
        post(SUB + "push_tokens", this::registerPushToken);
        put(SUB + "push_tokens", this::updatePushToken);
        s.route("DELETE", SUB + "push_tokens", true, this::revokePushToken);

        // CreditCardWS
        get(SUB + "subscriber_credit_cards", r -> liveCards());
        post(SUB + "subscriptions/{subscriptionId}/subscriber_credit_card", this::createCardForSubscription);
        put(SUB + "subscriber_credit_cards/{subscriberCreditCardId}", this::replaceCard);
        s.route("PATCH", SUB + "subscriptions/{subscriptionId}/subscriber_credit_card", true, this::setCardForSubscription);

        // RateWS
        get(SUB + "rating_tags", r -> listOf(db, "ratingTags"));
        put(SUB + "dispatches/{confirmationNumber}/rating", this::rate);
        put(SUB + "dispatches/{confirmationNumber}/rating_dismiss", this::dismissRating);
        put(SUB + "dispatches/{confirmationNumber}/super-rating", this::rateSuper);

        // ServicerWS
        get(SUB + "servicers/{servicerId}/metrics", this::servicerMetrics);
        get(SUB + "servicers/{servicerId}", r -> servicer(r.intParam("servicerId")));

        // Uploaded images, as the answers' image URLs name them (no session, like a file host).
        open("GET", "files/subscribers/{subscriber}/dispatch_taxonomy_answer_images/{folder}/{image}", this::file);
    }

    private void get(String pattern, StubBackend.Handler h) {
        s.route("GET", pattern, true, h);
    }

    private void post(String pattern, StubBackend.Handler h) {
        s.route("POST", pattern, true, h);
    }

    private void put(String pattern, StubBackend.Handler h) {
        s.route("PUT", pattern, true, h);
    }

    private void open(String method, String pattern, StubBackend.Handler h) {
        s.route(method, pattern, false, h);
    }

    // ======== account

    private Map<String, Object> subscriber() {
        return mapOf(db, "subscriber");
    }

    private Map<String, Object> subscriberView() {
        return Json.copy(subscriber());
    }

    private Object login(Req r) throws ApiError {
        Map<String, Object> body = r.json();
        String login = str(body, "login");
        String password = str(body, "password");
        String role = str(body, "role");
        if (blank(login) || blank(password)) {
            throw ApiError.invalid("invalid_params", "Please enter your email and password.");
        }
        Map<String, Object> me = subscriber();
        if ((role != null && !"subscriber".equals(role))
                || !login.trim().equalsIgnoreCase(str(me, "email"))
                || !password.equals(str(me, "_password"))) {
            throw new ApiError(401, "invalid_credentials", "Invalid email or password.");
        }
        String token = s.newSession(num(me, "id"));
        return Resp.json(200, subscriberView())
                .header("Set-Cookie", StubBackend.COOKIE_NAME + "=" + token + "; Path=/; HttpOnly");
    }

    private Object resetPassword(Req r) throws ApiError {
        String email = str(r.json(), "email");
        if (blank(email) || !EMAIL.matcher(email.trim()).matches()) {
            throw ApiError.invalid("invalid_email", "Please enter a valid email address.");
        }
        // The answer is the same whether or not the email is known; a known one gets a reset.
        if (email.trim().equalsIgnoreCase(str(subscriber(), "email"))) {
            listOf(db, "_passwordResets").add(obj("email", email.trim(), "token", StubBackend.randomHex(24),
                    "createdAt", now()));
        }
        return obj("message", "If an account exists for " + email.trim() + ", you will receive an email with instructions to reset your password.");
    }

    private Object changeEmail(Req r) throws ApiError {
        Map<String, Object> body = r.json();
        String email = str(body, "email");
        Map<String, Object> me = subscriber();
        if (blank(str(body, "password")) || !str(body, "password").equals(str(me, "_password"))) {
            throw ApiError.invalid("invalid_password", "The password you entered is incorrect.");
        }
        if (blank(email) || !EMAIL.matcher(email.trim()).matches()) {
            throw ApiError.invalid("invalid_email", "Please enter a valid email address.");
        }
        if (email.trim().equalsIgnoreCase(str(me, "email"))) {
            throw ApiError.invalid("same_email", "This is already your email address.");
        }
        me.put("email", email.trim());
        me.put("updatedAt", now());
        return subscriberView();
    }

    private Object changePassword(Req r) throws ApiError {
        Map<String, Object> body = r.json();
        Map<String, Object> me = subscriber();
        String password = str(body, "password");
        if (blank(str(body, "oldPassword")) || !str(body, "oldPassword").equals(str(me, "_password"))) {
            throw ApiError.invalid("invalid_password", "Your current password is incorrect.");
        }
        if (password == null || password.length() < 8) {
            throw ApiError.invalid("password_too_short", "The new password must be at least 8 characters long.");
        }
        if (!password.equals(str(body, "passwordConfirmation"))) {
            throw ApiError.invalid("password_mismatch", "The new passwords do not match.");
        }
        me.put("_password", password);
        me.put("updatedAt", now());
        return subscriberView();
    }

    private Object updateProfile(Req r) throws ApiError {
        Map<String, Object> body = r.json();
        String first = str(body, "firstName");
        String last = str(body, "lastName");
        String phone = str(body, "phone");
        if (blank(first) || blank(last)) {
            throw ApiError.invalid("invalid_name", "Please enter your first and last name.");
        }
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        if (digits.length() != 10) {
            throw ApiError.invalid("invalid_phone", "Please enter a valid 10-digit phone number.");
        }
        Map<String, Object> me = subscriber();
        me.put("firstName", first.trim());
        me.put("lastName", last.trim());
        me.put("phone", digits);
        me.put("updatedAt", now());
        return subscriberView();
    }

    private Object systems(Req r) {
        boolean concierge = "true".equals(r.query("concierge"));
        List<Object> out = new ArrayList<>();
        for (Object o : listOf(db, "subscriptionSystems")) {
            if (bool(map(o), "_concierge") == concierge) {
                out.add(o);
            }
        }
        return out;
    }

    private Object dismissSurvey(Req r) {
        subscriber().put("activitySurveyShown", true);
        listOf(db, "_surveyFeedback").add(obj("dismissed", true, "createdAt", now()));
        return obj("message", "Survey dismissed");
    }

    private Object sendSurvey(Req r) throws ApiError {
        Map<String, Object> body = r.json();
        if (!(body.get("useful") instanceof Boolean)) {
            throw ApiError.invalid("invalid_params", "Please tell us whether this was useful.");
        }
        List<Object> tags = list(body, "tags");
        if (tags != null) {
            for (Object tag : tags) {
                if (find(listOf(db, "surveyTags"), "id", tag) == null) {
                    throw ApiError.invalid("invalid_tag", "Unknown survey tag " + tag + ".");
                }
            }
        }
        body.put("createdAt", now());
        listOf(db, "_surveyFeedback").add(body);
        subscriber().put("activitySurveyShown", true);
        return obj("message", "Thank you for your feedback!");
    }

    /**
     * What the plan covered on completed dispatches, less the copays paid for them.
     */
    private Object savings() {
        long covered = 0;
        long copays = 0;
        for (Object o : listOf(db, "dispatches")) {
            Map<String, Object> d = map(o);
            if ("completed".equals(str(d, "status"))) {
                covered += num(map(d, "costCalculationDetails"), "totalCovered");
                copays += num(map(d, "costCalculationDetails"), "copay");
            }
        }
        long saved = Math.max(0, covered - copays);
        return obj("coveredBySuper", covered, "savings", saved, "savedAmount", saved);
    }

    private List<Object> active(List<Object> items) {
        List<Object> out = new ArrayList<>();
        for (Object o : items) {
            Map<String, Object> m = map(o);
            if (m != null && (!m.containsKey("active") || bool(m, "active"))) {
                out.add(m);
            }
        }
        return out;
    }

    private static List<Object> sortedByOrder(List<Object> items) {
        List<Object> out = new ArrayList<>(items);
        out.sort(Comparator.comparingInt(o -> num(map(o), "order")));
        return out;
    }

    // ======== subscriptions

    private Map<String, Object> subscription(int id) throws ApiError {
        Map<String, Object> sub = find(listOf(db, "subscriptions"), "id", id);
        if (sub == null) {
            throw ApiError.notFound("Subscription " + id + " was not found.");
        }
        return sub;
    }

    private Map<String, Object> subscriptionView(Map<String, Object> sub) {
        Map<String, Object> v = Json.copy(sub);
        v.put("subscriber", subscriberView());
        // The app reads the secondary contact as an object, empty when there is none.
        v.putIfAbsent("secondaryContact", new LinkedHashMap<>());
        return v;
    }

    private List<Object> subscriptionViews() {
        List<Object> out = new ArrayList<>();
        for (Object o : listOf(db, "subscriptions")) {
            out.add(subscriptionView(map(o)));
        }
        return out;
    }

    private Object unsuspend(Req r) throws ApiError {
        Map<String, Object> sub = subscription(r.intParam("subscriptionId"));
        if (!bool(sub, "suspended")) {
            throw ApiError.invalid("not_suspended", "This property is not suspended.");
        }
        if (!"Automatically".equals(str(sub, "suspensionType"))) {
            throw ApiError.invalid("manual_suspension", "This property was suspended by our team. Please call us to reactivate it.");
        }
        int due = 0;
        List<Object> failed = listOf(sub, "_failedPayments");
        for (Object o : failed) {
            due += num(map(o), "amount");
        }
        if (due > 0) {
            Map<String, Object> card = usableCard(lng(sub, "subscriberCreditCardId"));
            if (!s.charge(due, str(card, "_token"))) {
                throw ApiError.declined("Your credit card was declined. Please use another credit card.");
            }
            listOf(db, "_payments").add(obj("subscriptionId", sub.get("id"), "amount", due,
                    "cardId", card.get("id"), "reason", "failed_payments", "createdAt", now()));
        }
        failed.clear();
        sub.put("suspended", false);
        sub.remove("suspensionType");
        sub.put("paymentStatus", "paid");
        sub.put("updatedAt", now());
        return subscriptionView(sub);
    }

    private Object secondaryContact(Req r) throws ApiError {
        Map<String, Object> sub = subscription(r.intParam("subscriptionId"));
        Map<String, Object> body = r.json();
        Map<String, Object> contact = new LinkedHashMap<>();
        for (String key : new String[]{"firstName", "lastName", "phone", "email"}) {
            String value = str(body, key);
            if (!blank(value)) {
                contact.put(key, value.trim());
            }
        }
        if (contact.isEmpty()) {
            sub.remove("secondaryContact");
        } else {
            if (contact.containsKey("email") && !EMAIL.matcher(str(contact, "email")).matches()) {
                throw ApiError.invalid("invalid_email", "Please enter a valid email address for the contact.");
            }
            if (contact.containsKey("phone")) {
                String digits = str(contact, "phone").replaceAll("\\D", "");
                if (digits.length() != 10) {
                    throw ApiError.invalid("invalid_phone", "Please enter a valid 10-digit phone number for the contact.");
                }
                contact.put("phone", digits);
            }
            if (blank(str(contact, "firstName")) && blank(str(contact, "lastName"))) {
                throw ApiError.invalid("invalid_name", "Please enter the contact's name.");
            }
            sub.put("secondaryContact", contact);
        }
        sub.put("updatedAt", now());
        return subscriptionView(sub);
    }

    // ======== credit cards

    private List<Object> liveCards() {
        List<Object> out = new ArrayList<>();
        for (Object o : listOf(db, "creditCards")) {
            if (!bool(map(o), "deleted")) {
                out.add(o);
            }
        }
        return out;
    }

    private Map<String, Object> card(long id) throws ApiError {
        Map<String, Object> card = find(listOf(db, "creditCards"), "id", id);
        if (card == null || bool(card, "deleted")) {
            throw ApiError.notFound("Credit card " + id + " was not found.");
        }
        return card;
    }

    /**
     * The card to charge: on file, not deleted, not expired.
     */
    private Map<String, Object> usableCard(Long id) throws ApiError {
        Map<String, Object> card = id == null ? null : find(listOf(db, "creditCards"), "id", id);
        if (card == null || bool(card, "deleted")) {
            throw ApiError.invalid("no_credit_card", "Please add a credit card to continue.");
        }
        if (expired(card)) {
            throw ApiError.invalid("card_expired", "Your credit card has expired. Please update your credit card.");
        }
        return card;
    }

    private static boolean expired(Map<String, Object> card) {
        Calendar now = Calendar.getInstance();
        int year = num(card, "expYear");
        int month = num(card, "expMonth");
        return year < now.get(Calendar.YEAR) || (year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1);
    }

    /**
     * A new card on file from a Stripe card token.
     */
    private Map<String, Object> cardFromToken(String token) throws ApiError {
        if (blank(token)) {
            throw ApiError.invalid("invalid_token", "The credit card token is missing.");
        }
        Map<String, Object> details = s.stripe.takeCardToken(token);
        if (details == null) {
            throw ApiError.invalid("invalid_token", "The credit card could not be saved. Please enter it again.");
        }
        int id = nextId(listOf(db, "creditCards"), "id", 1);
        Map<String, Object> card = obj("id", id,
                "brand", details.get("brand"),
                "last4", details.get("last4"),
                "expMonth", String.valueOf(details.get("exp_month")),
                "expYear", String.valueOf(details.get("exp_year")),
                "deleted", false,
                "invalid", false,
                "_token", token,
                "_createdAt", now());
        listOf(db, "creditCards").add(card);
        // The card added last is the subscriber's card, whichever screen added it.
        subscriber().put("_defaultCreditCardId", card.get("id"));
        return card;
    }

    private Object defaultCard(Req r) throws ApiError {
        Long id = lng(subscriber(), "_defaultCreditCardId");
        Map<String, Object> card = id == null ? null : find(listOf(db, "creditCards"), "id", id);
        if (card == null || bool(card, "deleted")) {
            // Without a chosen default, the newest card on file.
            List<Object> cards = liveCards();
            if (cards.isEmpty()) {
                throw ApiError.notFound("There is no credit card on file.");
            }
            card = map(cards.get(cards.size() - 1));
        }
        return card;
    }

    private Object addCard(Req r) throws ApiError {
        return cardFromToken(str(r.json(), "paymentToken"));
    }

    private Object createCardForSubscription(Req r) throws ApiError {
        Map<String, Object> sub = subscription(r.intParam("subscriptionId"));
        Map<String, Object> body = r.json();
        Map<String, Object> card = cardFromToken(str(body, "token"));
        // With assignOnDeletedOnly the new card replaces the subscription's card only when that
        // one is gone; it stays on file either way.
        Long current = lng(sub, "subscriberCreditCardId");
        Map<String, Object> currentCard = current == null ? null : find(listOf(db, "creditCards"), "id", current);
        if (!bool(body, "assignOnDeletedOnly") || currentCard == null || bool(currentCard, "deleted")) {
            sub.put("subscriberCreditCardId", card.get("id"));
        }
        return card;
    }

    private Object replaceCard(Req r) throws ApiError {
        Map<String, Object> old = card(r.intParam("subscriberCreditCardId"));
        Map<String, Object> body = r.json();
        Map<String, Object> card;
        if (!blank(str(body, "token"))) {
            card = cardFromToken(str(body, "token"));
        } else if (lng(body, "newCreditCardId") != null) {
            card = card(lng(body, "newCreditCardId"));
            if (card == old) {
                throw ApiError.invalid("same_card", "Please choose another credit card.");
            }
            if (expired(card)) {
                throw ApiError.invalid("card_expired", "This credit card has expired. Please choose another credit card.");
            }
        } else {
            throw ApiError.invalid("invalid_params", "Please enter a new credit card.");
        }
        // Every property that used the old card now uses the new one, and the old card is removed.
        for (Object o : listOf(db, "subscriptions")) {
            Map<String, Object> sub = map(o);
            if (String.valueOf(old.get("id")).equals(str(sub, "subscriberCreditCardId"))) {
                sub.put("subscriberCreditCardId", card.get("id"));
            }
        }
        if (String.valueOf(old.get("id")).equals(str(subscriber(), "_defaultCreditCardId"))) {
            subscriber().put("_defaultCreditCardId", card.get("id"));
        }
        old.put("deleted", true);
        return card;
    }

    private Object setCardForSubscription(Req r) throws ApiError {
        Map<String, Object> sub = subscription(r.intParam("subscriptionId"));
        Long id = lng(r.json(), "subscriberCreditCardId");
        if (id == null) {
            throw ApiError.invalid("invalid_params", "Please choose a credit card.");
        }
        Map<String, Object> card = card(id);
        if (expired(card)) {
            throw ApiError.invalid("card_expired", "This credit card has expired. Please choose another credit card.");
        }
        sub.put("subscriberCreditCardId", card.get("id"));
        return card;
    }

    // ======== products, taxonomies, coverage

    private Object productDetails(Req r) throws ApiError {
        int id = r.intParam("productId");
        if (find(listOf(db, "products"), "id", id) == null) {
            throw ApiError.notFound("Product " + id + " was not found.");
        }
        Map<String, Object> details = map(mapOf(db, "productDetails").get(String.valueOf(id)));
        return details != null ? details : obj("brands", new ArrayList<>(), "problems", new ArrayList<>());
    }

    private int taxonomyQuery(Req r) throws ApiError {
        try {
            int id = Integer.parseInt(r.query("taxonomyId"));
            taxonomyNode(id);
            return id;
        } catch (NumberFormatException e) {
            throw ApiError.invalid("invalid_params", "taxonomyId is required.");
        }
    }

    private Map<String, Object> taxonomyNode(int id) throws ApiError {
        Map<String, Object> node = taxNodes.get(id);
        if (node == null) {
            throw ApiError.notFound("Taxonomy " + id + " was not found.");
        }
        return node;
    }

    /**
     * The value a table holds for this taxonomy, or for the nearest ancestor that has one.
     */
    private Object nearest(Map<String, Object> table, int taxonomyId) {
        Integer id = taxonomyId;
        while (id != null) {
            Object value = table == null ? null : table.get(String.valueOf(id));
            if (value != null) {
                return value;
            }
            id = taxParent.get(id);
        }
        return null;
    }

    private List<Object> inherited(String table, int taxonomyId) {
        List<Object> found = list(nearest(map(db, table), taxonomyId));
        return found == null ? new ArrayList<>() : found;
    }

    /**
     * The tree of one report type, with this subscription's use of each limit.
     */
    private Object taxonomy(Req r) throws ApiError {
        String type = r.param("type");
        Map<String, Object> sub = subscription(r.intParam("subscriptionId"));
        Map<String, Object> root = map(map(db, "taxonomies"), type);
        if (root == null) {
            throw ApiError.notFound("There is no " + type + " taxonomy.");
        }
        Map<String, Object> tree = Json.copy(root);
        applyUsage(tree, mapOf(sub, "_taxonomyUsage"));
        return tree;
    }

    private void applyUsage(Map<String, Object> node, Map<String, Object> usage) {
        if (usage.containsKey(str(node, "id"))) {
            node.put("usedLimit", lng(usage, str(node, "id")));
        }
        List<Object> children = list(node, "children");
        if (children != null) {
            for (Object child : children) {
                applyUsage(map(child), usage);
            }
        }
    }

    private List<Object> relatedDispatches(int subscriptionId, int taxonomyId) {
        List<Object> out = new ArrayList<>();
        long recallSince = now() - RECALL_DAYS * 86400L;
        for (Object o : listOf(db, "dispatches")) {
            Map<String, Object> d = map(o);
            if (num(d, "subscriptionId") != subscriptionId || num(d, "_taxonomyId") != taxonomyId) {
                continue;
            }
            String status = str(d, "status");
            if ("cancelled".equals(status) || "declined".equals(status)) {
                continue;
            }
            if ("completed".equals(status)) {
                Long ended = lng(d, "ending") != null ? lng(d, "ending") : lng(d, "createdAt");
                if (ended == null || ended < recallSince) {
                    continue;
                }
            }
            out.add(dispatchView(d));
        }
        return out;
    }

    private Object potentialRecalls(Req r) throws ApiError {
        int subscriptionId = r.intParam("subscriptionId");
        subscription(subscriptionId);
        int taxonomyId = r.intParam("taxonomyId");
        taxonomyNode(taxonomyId);
        return relatedDispatches(subscriptionId, taxonomyId);
    }

    private Object coveredItems(Req r) throws ApiError {
        subscription(r.intParam("subscriptionId"));
        int taxonomyId = r.intParam("taxonomyId");
        taxonomyNode(taxonomyId);
        return inherited("planCoveredItems", taxonomyId);
    }

    /**
     * Covered items that come with the optional coverage this subscription has bought.
     */
    private Object optionalCoveredItems(Req r) throws ApiError {
        Map<String, Object> sub = subscription(r.intParam("subscriptionId"));
        int taxonomyId = r.intParam("taxonomyId");
        taxonomyNode(taxonomyId);
        List<Object> out = new ArrayList<>();
        for (Object o : inherited("planOptionalCoveredItems", taxonomyId)) {
            if (find(listOf(sub, "_optionalCoverageItems"), "name", str(map(o), "_optionalCoverage")) != null) {
                out.add(o);
            }
        }
        return out;
    }

    private Object marketplace(Req r) throws ApiError {
        int id;
        try {
            id = Integer.parseInt(r.query("subscriptionId"));
        } catch (NumberFormatException e) {
            throw ApiError.invalid("invalid_params", "subscriptionId is required.");
        }
        Map<String, Object> sub = subscription(id);
        String coverage = str(map(sub, "plan"), "coverage");
        List<Object> out = new ArrayList<>();
        for (Object o : listOf(db, "marketplaceItems")) {
            List<Object> coverages = list(map(o), "_coverages");
            if (coverages == null || coverages.contains(coverage)) {
                out.add(o);
            }
        }
        return out;
    }

    private Object taxonomyFeedback(Req r) throws ApiError {
        Map<String, Object> body = r.json();
        if (blank(str(body, "comment"))) {
            throw ApiError.invalid("invalid_params", "Please tell us what you were looking for.");
        }
        if (num(body, "taxonomyId") > 0) {
            taxonomyNode(num(body, "taxonomyId"));
        }
        body.put("createdAt", now());
        listOf(db, "_taxonomyFeedback").add(body);
        return obj("message", "Thank you for your feedback!");
    }

    private Object inspectionProtection(Req r) throws ApiError {
        int propertyId = r.intParam("propertyId");
        int taxonomyId = r.intParam("taxonomyId");
        taxonomyNode(taxonomyId);
        Map<String, Object> property = null;
        for (Object o : listOf(db, "subscriptions")) {
            Map<String, Object> p = map(map(o), "property");
            if (p != null && num(p, "id") == propertyId) {
                property = p;
            }
        }
        if (property == null) {
            throw ApiError.notFound("Property " + propertyId + " was not found.");
        }
        if (bool(property, "isInspectionProtected")) {
            Map<String, Object> found = map(nearest(map(property, "_inspectionProtection"), taxonomyId));
            if (found != null) {
                return found;
            }
        }
        return obj("coverageStatus", "eligible");
    }

    private int copayFor(Map<String, Object> sub, int taxonomyId) {
        Object special = nearest(map(db, "taxonomyCopays"), taxonomyId);
        return special instanceof Number ? ((Number) special).intValue() : num(sub, "copay");
    }

    private Object copay(Req r) throws ApiError {
        int taxonomyId;
        int subscriptionId;
        try {
            taxonomyId = Integer.parseInt(r.query("taxonomyId"));
            subscriptionId = Integer.parseInt(r.query("subscriptionId"));
        } catch (NumberFormatException e) {
            throw ApiError.invalid("invalid_params", "taxonomyId and subscriptionId are required.");
        }
        taxonomyNode(taxonomyId);
        return obj("copay", copayFor(subscription(subscriptionId), taxonomyId));
    }

    // ======== time slots

    /**
     * Slot ids are yyyyMMdd * 10 + the slot's number in the day, so a slot can be found again.
     */
    private Object timeSlots(Req r) throws ApiError {
        Calendar day = today();
        String starting = r.query("starting");
        if (!blank(starting)) {
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(starting);
                Calendar asked = Calendar.getInstance();
                asked.setTime(date);
                if (asked.after(day)) {
                    day = asked;
                }
            } catch (java.text.ParseException e) {
                throw ApiError.invalid("invalid_date", "starting must be a date like 2024-01-31.");
            }
        }
        Map<String, Object> config = mapOf(db, "appointmentSlots");
        int total = 14;
        try {
            total = Math.max(1, Math.min(60, Integer.parseInt(r.query("total"))));
        } catch (NumberFormatException e) {
            // the app always asks for 14
        }
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            List<Object> slots = listOf(config, "slots");
            for (int n = 0; n < slots.size(); n++) {
                out.add(timeSlot(day, n + 1, map(slots.get(n))));
            }
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return out;
    }

    private Map<String, Object> timeSlot(Calendar day, int number, Map<String, Object> template) {
        int id = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime())) * 10 + number;
        return obj("id", id, "day", Json.day(day), "timeOfDay", template.get("timeOfDay"),
                "startTime", template.get("startTime"), "endTime", template.get("endTime"),
                "available", slotAvailable(id, day, template));
    }

    private boolean slotAvailable(int id, Calendar day, Map<String, Object> template) {
        Map<String, Object> config = mapOf(db, "appointmentSlots");
        String weekday = new SimpleDateFormat("EEEE", Locale.US).format(day.getTime()).toUpperCase(Locale.US);
        if (listOf(config, "closedDays").contains(weekday)) {
            return false;
        }
        Calendar start = (Calendar) day.clone();
        String hhmm = str(template, "startTime");
        start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        start.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(2)));
        if (start.getTimeInMillis() < System.currentTimeMillis()) {
            return false;
        }
        int booked = 0;
        for (Object o : listOf(db, "dispatches")) {
            Map<String, Object> d = map(o);
            if (CLOSED.contains(str(d, "status"))) {
                continue;
            }
            for (int n = 1; n <= 3; n++) {
                if (num(map(d, "preferredTimeSlot" + n), "id") == id) {
                    booked++;
                }
            }
        }
        return booked < Math.max(1, num(config, "capacity"));
    }

    /**
     * The slot with this id, if it exists and can still be booked.
     */
    private Map<String, Object> bookableSlot(int id) {
        if (id <= 0) {
            return null;
        }
        try {
            Date date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(String.valueOf(id / 10));
            Calendar day = Calendar.getInstance();
            day.setTime(date);
            List<Object> slots = listOf(mapOf(db, "appointmentSlots"), "slots");
            int number = id % 10;
            if (number < 1 || number > slots.size()) {
                return null;
            }
            Map<String, Object> slot = timeSlot(day, number, map(slots.get(number - 1)));
            return bool(slot, "available") ? slot : null;
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    // ======== dispatches

    private Map<String, Object> dispatch(String confirmationNumber) throws ApiError {
        Map<String, Object> d = find(listOf(db, "dispatches"), "confirmationNumber", confirmationNumber);
        if (d == null) {
            throw ApiError.notFound("Service request " + confirmationNumber + " was not found.");
        }
        return d;
    }

    private Map<String, Object> servicer(int id) throws ApiError {
        Map<String, Object> servicer = find(listOf(db, "servicers"), "id", id);
        if (servicer == null) {
            throw ApiError.notFound("Servicer " + id + " was not found.");
        }
        return servicer;
    }

    /**
     * The dispatch as the app reads it: with its subscription, property and servicer as they are
     * now, and the appointment or the preferred times as text.
     */
    private Map<String, Object> dispatchView(Map<String, Object> d) {
        Map<String, Object> v = Json.copy(d);
        Map<String, Object> sub = find(listOf(db, "subscriptions"), "id", d.get("subscriptionId"));
        if (sub != null) {
            v.put("subscription", subscriptionView(sub));
            v.put("property", Json.copy(map(sub, "property")));
        }
        Map<String, Object> servicer = find(listOf(db, "servicers"), "id", d.get("_servicerId"));
        if (servicer != null) {
            v.put("servicer", Json.copy(servicer));
            Map<String, Object> technician = map(v, "technician");
            if (technician != null) {
                technician.put("servicer", Json.copy(servicer));
            }
        }
        v.put("displayTimes", displayTimes(d));
        Map<String, Object> estimate = map(map(db, "estimates"), str(d, "confirmationNumber"));
        if (estimate != null) {
            v.put("estimate", Json.copy(estimate));
        }
        return v;
    }

    private static String displayTimes(Map<String, Object> d) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, MMM d \u00b7 ", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);
        Long starting = lng(d, "starting");
        if (starting != null) {
            Date start = new Date(starting * 1000L);
            String text = dayFormat.format(start) + timeFormat.format(start).toLowerCase(Locale.US);
            Long ending = lng(d, "ending");
            if (ending != null) {
                text += " - " + timeFormat.format(new Date(ending * 1000L)).toLowerCase(Locale.US);
            }
            return text;
        }
        List<String> slots = new ArrayList<>();
        for (int n = 1; n <= 3; n++) {
            Map<String, Object> slot = map(d, "preferredTimeSlot" + n);
            if (slot == null || str(slot, "day") == null) {
                continue;
            }
            try {
                Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(str(slot, "day"));
                Date from = new SimpleDateFormat("HHmm", Locale.US).parse(str(slot, "startTime"));
                Date to = new SimpleDateFormat("HHmm", Locale.US).parse(str(slot, "endTime"));
                slots.add(dayFormat.format(day) + timeFormat.format(from).toLowerCase(Locale.US)
                        + " - " + timeFormat.format(to).toLowerCase(Locale.US));
            } catch (java.text.ParseException | NullPointerException e) {
                // a slot without times is left out
            }
        }
        return slots.isEmpty() ? null : String.join("\n", slots);
    }

    private Object dispatches(Req r) throws ApiError {
        String category = r.query("statusCategory");
        if (!"closed".equals(category) && !"upcoming".equals(category)) {
            throw ApiError.invalid("invalid_params", "statusCategory must be upcoming or closed.");
        }
        boolean closed = "closed".equals(category);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object o : listOf(db, "dispatches")) {
            Map<String, Object> d = map(o);
            if (CLOSED.contains(str(d, "status")) == closed) {
                found.add(d);
            }
        }
        // Upcoming: soonest appointment first, unscheduled requests last (newest first).
        // Closed: most recent first.
        Comparator<Map<String, Object>> byTime = Comparator.comparingLong(d ->
                lng(d, "starting") != null ? lng(d, "starting") : Long.MAX_VALUE);
        if (closed) {
            found.sort(Comparator.comparingLong((Map<String, Object> d) ->
                    lng(d, "starting") != null ? lng(d, "starting") : lng(d, "createdAt")).reversed());
        } else {
            found.sort(byTime.thenComparing(Comparator.comparingLong((Map<String, Object> d) -> lng(d, "createdAt")).reversed()));
        }
        List<Object> views = new ArrayList<>();
        for (Map<String, Object> d : found) {
            views.add(dispatchView(d));
        }
        return obj("dispatches", views, "total", views.size());
    }

    private Object answers(Req r) throws ApiError {
        Map<String, Object> d = dispatch(r.param("confirmationNumber"));
        Map<String, Object> answers = map(map(db, "answers"), str(d, "confirmationNumber"));
        Map<String, Object> out = answers == null ? obj("answers", new ArrayList<>(), "images", new ArrayList<>()) : Json.copy(answers);
        // Images uploaded for the request are listed by URL on this server.
        List<Object> images = listOf(out, "images");
        String folder = str(d, "_folderName");
        if (folder != null) {
            for (String path : files.keySet()) {
                if (path.startsWith(folderPath(folder))) {
                    images.add(s.url() + "files/" + path);
                }
            }
        }
        return out;
    }

    private Object file(Req r) throws ApiError {
        String path = "subscribers/" + r.param("subscriber") + "/dispatch_taxonomy_answer_images/"
                + r.param("folder") + "/" + r.param("image");
        byte[] bytes = files.get(path);
        if (bytes == null) {
            throw ApiError.notFound("File not found.");
        }
        String name = r.param("image").toLowerCase(Locale.US);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
        return new Resp(200, type, bytes);
    }

    private Object estimate(Req r) throws ApiError {
        Map<String, Object> d = dispatch(r.param("confirmationNumber"));
        Map<String, Object> estimate = map(map(db, "estimates"), str(d, "confirmationNumber"));
        if (estimate == null) {
            throw ApiError.notFound("There is no estimate for this service request yet.");
        }
        return estimate;
    }

    /**
     * The activity log, newest entry first, with times as UTC text.
     */
    private Object dispatchLogs(Req r) throws ApiError {
        int id = r.intParam("problemReportId");
        if (find(listOf(db, "dispatches"), "id", id) == null) {
            throw ApiError.notFound("Service request " + id + " was not found.");
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Object o : listOf(db, "dispatchLogs")) {
            if (num(map(o), "_dispatchId") == id) {
                items.add(map(o));
            }
        }
        items.sort(Comparator.comparingLong((Map<String, Object> m) -> lng(m, "_at")).reversed());
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> v = Json.copy(item);
            v.put("createdAt", utc.format(new Date(lng(item, "_at") * 1000L)));
            out.add(v);
        }
        return out;
    }

    private void log(Map<String, Object> d, String status, String title, String description) {
        listOf(db, "dispatchLogs").add(obj("_dispatchId", d.get("id"), "_at", now(), "status", status,
                "title", title, "description", description));
    }

    private Object paymentDetails(Req r) throws ApiError {
        Map<String, Object> d = dispatch(r.param("confirmationNumber"));
        Map<String, Object> details = map(map(db, "paymentDetails"), str(d, "confirmationNumber"));
        if (details == null) {
            throw ApiError.notFound("There is no invoice for this service request yet.");
        }
        Map<String, Object> v = Json.copy(details);
        v.put("customerTotal", num(d, "_amountDue"));
        Map<String, Object> sub = find(listOf(db, "subscriptions"), "id", d.get("subscriptionId"));
        Map<String, Object> card = sub == null ? null : find(listOf(db, "creditCards"), "id", sub.get("subscriberCreditCardId"));
        if (card != null && !bool(card, "deleted")) {
            v.put("cardOnFile", Json.copy(card));
        }
        return v;
    }

    private Object pay(Req r) throws ApiError {
        Map<String, Object> d = dispatch(r.param("confirmationNumber"));
        int due = num(d, "_amountDue");
        if (!"completed".equals(str(d, "status")) || due <= 0) {
            throw ApiError.invalid("nothing_to_pay", "There is nothing to pay for this service request.");
        }
        Map<String, Object> sub = subscription(num(d, "subscriptionId"));
        Map<String, Object> card = usableCard(lng(sub, "subscriberCreditCardId"));
        if (!s.charge(due, str(card, "_token"))) {
            throw ApiError.declined("Your credit card was declined. Please use another credit card.");
        }
        listOf(db, "_payments").add(obj("confirmationNumber", d.get("confirmationNumber"), "amount", due,
                "cardId", card.get("id"), "reason", "invoice", "createdAt", now()));
        d.put("_amountDue", 0);
        d.put("servicerStatus", "servicer_paid");
        log(d, "completed", "Invoice paid", "We received your payment of " + dollars(due) + ". Thank you!");
        return dispatchView(d);
    }

    private Object cancel(Req r) throws ApiError {
        Map<String, Object> d = dispatch(r.param("confirmationNumber"));
        if (!CANCELABLE.contains(str(d, "status"))) {
            throw ApiError.invalid("not_cancelable", "This service request can no longer be canceled. Please call us.");
        }
        d.put("status", "cancelled");
        d.put("servicerStatus", "canceled");
        Map<String, Object> sub = find(listOf(db, "subscriptions"), "id", d.get("subscriptionId"));
        if (sub != null && d.get("_taxonomyId") != null) {
            Map<String, Object> usage = mapOf(sub, "_taxonomyUsage");
            String key = str(d, "_taxonomyId");
            if (num(usage, key) > 0) {
                usage.put(key, num(usage, key) - 1);
            }
        }
        // Account credits used for the copay go back to the account.
        int credits = num(map(d, "copayChargeInfo"), "copayAccountCreditsUsed");
        if (credits > 0) {
            subscriber().put("accountCredits", num(subscriber(), "accountCredits") + credits);
        }
        log(d, "cancelled", "Request canceled", "You canceled this service request.");
        return obj("message", "Your service request " + str(d, "confirmationNumber") + " was canceled.");
    }

    private Object customerAcceptance(Req r) throws ApiError {
        Map<String, Object> d = dispatch(r.param("confirmationNumber"));
        Map<String, Object> acceptance = map(d, "customerAcceptance");
        if (!"awaiting_customer_confirmation".equals(str(d, "status")) || acceptance == null
                || !("pending".equals(str(acceptance, "status")) || "no".equals(str(acceptance, "status")))) {
            throw ApiError.invalid("not_awaiting_confirmation", "This service request is not waiting for your confirmation.");
        }
        Map<String, Object> body = r.json();
        String status = str(body, "status");
        if ("yes".equals(status)) {
            acceptance.put("status", "yes");
            acceptance.put("answeredDate", Json.day(Calendar.getInstance()));
            d.put("status", "completed");
            d.put("servicerStatus", "servicer_work_completed");
            d.put("servicerCanSolveIssue", true);
            log(d, "completed", "Job completed", "You confirmed that the job was completed.");
        } else if ("no".equals(status)) {
            Map<String, Object> answer = find(listOf(db, "customerAcceptanceAnswers"), "id", body.get("answerId"));
            if (answer == null) {
                throw ApiError.invalid("invalid_answer", "Please tell us why the job was not completed.");
            }
            String notes = str(body, "notes");
            if (bool(answer, "freeText") && blank(notes)) {
                throw ApiError.invalid("notes_required", "Please describe what is still wrong.");
            }
            acceptance.put("status", "no");
            acceptance.put("answerId", answer.get("id"));
            acceptance.put("answer", answer.get("label"));
            if (!blank(notes)) {
                acceptance.put("note", notes.trim());
            }
            acceptance.put("answeredDate", Json.day(Calendar.getInstance()));
            // The dispatch keeps waiting for the confirmation; the subscriber can change the answer.
            d.put("servicerStatus", "servicer_more_info_needed");
            log(d, "awaiting_customer_confirmation", "Follow-up needed", "You told us the job was not completed: " + str(answer, "label"));
        } else {
            throw ApiError.invalid("invalid_status", "status must be yes or no.");
        }
        return dispatchView(d);
    }

    private Object rate(Req r) throws ApiError {
        Map<String, Object> d = dispatch(r.param("confirmationNumber"));
        Map<String, Object> body = r.json();
        int rating = num(body, "rating");
        checkRateable(d, rating);
        List<Object> tagIds = checkTags(list(body, "ratingTagIds"), "subscriber_servicer");
        Integer previous = d.get("subscriberRating") == null ? null : num(d, "subscriberRating");
        d.put("subscriberRating", rating);
        d.put("_ratingComment", str(body, "comment"));
        d.put("_ratingTagIds", tagIds);
        d.put("_ratingSource", str(body, "source"));
        Map<String, Object> metrics = map(map(db, "servicerMetrics"), str(d, "_servicerId"));
        if (metrics != null) {
            int count = num(metrics, "numberOfDispatches");
            double average = metrics.get("averageRating") == null ? 0 : Json.dbl(metrics, "averageRating");
            if (previous != null && previous > 0 && count > 0) {
                average = (average * count - previous + rating) / count;
            } else {
                average = (average * count + rating) / (count + 1);
                metrics.put("numberOfDispatches", count + 1);
            }
            metrics.put("averageRating", Math.round(average * 100) / 100.0);
        }
        return dispatchView(d);
    }

    private Object rateSuper(Req r) throws ApiError {
        Map<String, Object> d = dispatch(r.param("confirmationNumber"));
        Map<String, Object> body = r.json();
        int rating = num(body, "superRating");
        checkRateable(d, rating);
        d.put("_superRating", rating);
        d.put("_superComment", str(body, "superComment"));
        d.put("_superRatingTagIds", checkTags(list(body, "superRatingTagIds"), "subscriber_super"));
        return dispatchView(d);
    }

    private Object dismissRating(Req r) throws ApiError {
        Map<String, Object> d = dispatch(r.param("confirmationNumber"));
        if (!"completed".equals(str(d, "status"))) {
            throw ApiError.invalid("not_completed", "Only completed service requests can be rated.");
        }
        d.put("subscriberRatingDismissed", true);
        return dispatchView(d);
    }

    private static void checkRateable(Map<String, Object> d, int rating) throws ApiError {
        if (!"completed".equals(str(d, "status"))) {
            throw ApiError.invalid("not_completed", "Only completed service requests can be rated.");
        }
        if (rating < 1 || rating > 5) {
            throw ApiError.invalid("invalid_rating", "Please choose from 1 to 5 stars.");
        }
    }

    private List<Object> checkTags(List<Object> ids, String group) throws ApiError {
        List<Object> out = new ArrayList<>();
        if (ids != null) {
            for (Object id : ids) {
                Map<String, Object> tag = find(listOf(db, "ratingTags"), "id", id);
                if (tag == null || !group.equals(str(tag, "rateGroup"))) {
                    throw ApiError.invalid("invalid_tag", "Unknown rating tag " + id + ".");
                }
                out.add(tag.get("id"));
            }
        }
        return out;
    }

    private Object servicerMetrics(Req r) throws ApiError {
        int id = r.intParam("servicerId");
        servicer(id);
        Map<String, Object> metrics = map(map(db, "servicerMetrics"), String.valueOf(id));
        return metrics != null ? metrics : obj("numberOfDispatches", 0);
    }

    private Object startCoordinates(Req r) throws ApiError {
        double[] location = propertyLocation(r.param("confirmationNumber"));
        return obj("latitude", location[0], "longitude", location[1]);
    }

    /**
     * Where the dispatch's property is, as latitude and longitude.
     */
    double[] propertyLocation(String confirmationNumber) throws ApiError {
        Map<String, Object> d = dispatch(confirmationNumber);
        Map<String, Object> sub = subscription(num(d, "subscriptionId"));
        Map<String, Object> location = map(map(sub, "property"), "_location");
        if (location == null) {
            throw ApiError.notFound("The property of this service request has no location.");
        }
        return new double[]{Json.dbl(location, "latitude"), Json.dbl(location, "longitude")};
    }

    /**
     * Whether the servicer of this dispatch is on the way, so the tracker has something to show.
     */
    boolean servicerOnTheWay(String confirmationNumber) {
        Map<String, Object> d = find(listOf(db, "dispatches"), "confirmationNumber", confirmationNumber);
        return d != null && "servicer_on_the_way".equals(str(d, "status"));
    }

    // ======== images and OCR

    private String folderPath(String folder) {
        return "subscribers/" + str(subscriber(), "subscriberNumber") + "/dispatch_taxonomy_answer_images/" + folder + "/";
    }

    private Map<String, Object> uploadQuestion(int id) {
        for (Object table : mapOf(db, "taxonomyQuestions").values()) {
            Map<String, Object> q = find(list(table), "id", id);
            if (q != null) {
                return q;
            }
        }
        return null;
    }

    private Object uploadImage(Req r) throws ApiError {
        Map<String, Object> body = r.json();
        String image = str(body, "image");
        if (blank(image)) {
            throw ApiError.invalid("invalid_image", "The image is missing.");
        }
        byte[] bytes;
        try {
            String data = image.contains(",") && image.startsWith("data:") ? image.substring(image.indexOf(',') + 1) : image;
            bytes = Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw ApiError.invalid("invalid_image", "The image could not be read.");
        }
        if (bytes.length == 0) {
            throw ApiError.invalid("invalid_image", "The image could not be read.");
        }
        int questionId = num(body, "taxonomyQuestionId");
        Map<String, Object> question = uploadQuestion(questionId);
        if (question == null || !"upload".equals(str(question, "type"))) {
            throw ApiError.invalid("invalid_question", "This question does not take images.");
        }
        String folder = str(body, "folderName");
        if (blank(folder)) {
            folder = "answers_" + StubBackend.randomHex(16);
        } else if (!folder.matches("[A-Za-z0-9_-]+")) {
            throw ApiError.invalid("invalid_folder", "Unknown image folder.");
        }
        int count = 0;
        for (Map.Entry<String, Integer> e : fileQuestions.entrySet()) {
            if (e.getKey().startsWith(folderPath(folder)) && e.getValue() == questionId) {
                count++;
            }
        }
        if (count >= MAX_IMAGES_PER_QUESTION) {
            throw ApiError.invalid("too_many_images", "You can add up to " + MAX_IMAGES_PER_QUESTION + " photos per question.");
        }
        String extension = str(body, "extension");
        if (blank(extension) || !extension.matches("[A-Za-z0-9]{1,5}")) {
            extension = "jpg";
        }
        String name = StubBackend.randomHex(20) + "." + extension.toLowerCase(Locale.US);
        files.put(folderPath(folder) + name, bytes);
        fileQuestions.put(folderPath(folder) + name, questionId);
        return obj("folderName", folder, "imageName", name);
    }

    private Object deleteImage(Req r) throws ApiError {
        Map<String, Object> body = r.json();
        String folder = str(body, "folderName");
        String name = str(body, "imageName");
        String path = folder == null || name == null ? null : folderPath(folder) + name;
        if (path == null || !files.containsKey(path)) {
            throw ApiError.notFound("This image was not found.");
        }
        files.remove(path);
        fileQuestions.remove(path);
        return obj("message", "Image deleted");
    }

    /**
     * Reads the model and serial number written in the uploaded image's data (e.g. a PNG text
     * chunk or trailing bytes holding "MODEL:ABC123 SERIAL:XYZ789"), or printed on the photographed
     * label as a bar code (see readBarCode).
     */
    private Object ocr(Req r) throws ApiError {
        String path = str(r.json(), "path");
        byte[] bytes = path == null ? null : files.get(path);
        if (bytes == null) {
            throw ApiError.notFound("This image was not found.");
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1) + " " + readBarCode(bytes);
        Matcher model = MODEL.matcher(text);
        Matcher serial = SERIAL.matcher(text);
        String modelType = model.find() ? model.group(1) : null;
        String serialId = serial.find() ? serial.group(1) : null;
        if (modelType == null && serialId == null) {
            throw ApiError.invalid("ocr_failed", "We could not read a model or serial number from this photo.");
        }
        return obj("modelType", modelType, "serialId", serialId);
    }

    /**
     * The text of a bar code across the middle of the image: cells of 8 pixels, a dark cell a 1
     * bit, eight bits (most significant first) an ASCII character, up to the first NUL. Cells of
     * that size survive the JPEG compression the app applies to photos. Empty when the data is no
     * image.
     */
    static String readBarCode(byte[] bytes) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return "";
        }
        if (image == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        int y = image.getHeight() / 2;
        for (int c = 0; (c + 1) * 64 <= image.getWidth(); c++) {
            int value = 0;
            for (int bit = 0; bit < 8; bit++) {
                int rgb = image.getRGB(c * 64 + bit * 8 + 4, y);
                int luminance = ((rgb >> 16 & 0xff) * 299 + (rgb >> 8 & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
                value = value << 1 | (luminance < 128 ? 1 : 0);
            }
            if (value == 0) {
                break;
            }
            text.append((char) value);
        }
        return text.toString();
    }

    // ======== creating dispatches

    private Object createDispatch(Req r) throws ApiError {
        Map<String, Object> sub = subscription(r.intParam("subscriptionId"));
        return create(sub, r.json(), null);
    }

    private Object createRecall(Req r) throws ApiError {
        String number = r.param("confirmationNumber");
        // The app names the original by its claim number; a confirmation number works too.
        Map<String, Object> original = find(listOf(db, "dispatches"), "claimNumber", number);
        if (original == null) {
            original = dispatch(number);
        }
        if (!"completed".equals(str(original, "status"))) {
            throw ApiError.invalid("not_recallable", "Only a completed service request can be recalled.");
        }
        Map<String, Object> sub = subscription(num(original, "subscriptionId"));
        return create(sub, r.json(), original);
    }

    private Map<String, Object> create(Map<String, Object> sub, Map<String, Object> body, Map<String, Object> original) throws ApiError {
        if (bool(sub, "suspended")) {
            throw ApiError.invalid("subscription_suspended", "This property is suspended. Please update your payment to request service.");
        }
        String subStatus = str(sub, "status");
        if (!"active".equals(subStatus) && !"waiting".equals(subStatus)) {
            throw ApiError.invalid("subscription_inactive", "This property's plan is not active.");
        }
        String reportType = str(body, "reportType") == null ? null : str(body, "reportType").toLowerCase(Locale.US);
        int taxonomyId = num(body, "taxonomyId");
        Map<String, Object> node = taxNodes.get(taxonomyId);
        if (node == null) {
            throw ApiError.invalid("invalid_taxonomy", "Please choose what needs service.");
        }
        if (reportType == null || !reportType.equals(taxType.get(taxonomyId))) {
            throw ApiError.invalid("invalid_report_type", "The service type does not match the chosen item.");
        }
        if (list(node, "children") != null && !list(node, "children").isEmpty()) {
            throw ApiError.invalid("invalid_taxonomy", "Please choose a more specific item.");
        }
        for (Integer id = taxonomyId; id != null; id = taxParent.get(id)) {
            Map<String, Object> n = taxNodes.get(id);
            if (bool(n, "temporarySuspension")) {
                throw ApiError.invalid("taxonomy_suspended", "Requests for " + str(n, "name") + " are paused for now. Please call us.");
            }
            if (n.containsKey("canBeRequested") && !bool(n, "canBeRequested")) {
                throw ApiError.invalid("taxonomy_not_covered", blank(str(n, "disabledMessage"))
                        ? str(n, "name") + " is not covered by your plan." : str(n, "disabledMessage"));
            }
        }
        if (original != null) {
            Long ended = lng(original, "ending") != null ? lng(original, "ending") : lng(original, "createdAt");
            if (num(original, "_taxonomyId") != taxonomyId) {
                throw ApiError.invalid("recall_mismatch", "A recall must be for the same item as the original request.");
            }
            if (ended == null || ended < now() - RECALL_DAYS * 86400L) {
                throw ApiError.invalid("recall_expired", "The recall period of " + RECALL_DAYS + " days for this request has ended.");
            }
        }
        Map<String, Object> usage = mapOf(sub, "_taxonomyUsage");
        int limit = num(node, "combinedUpperLimit");
        int used = usage.containsKey(String.valueOf(taxonomyId)) ? num(usage, String.valueOf(taxonomyId)) : num(node, "usedLimit");
        if (original == null && limit > 0 && used >= limit) {
            throw ApiError.invalid("limit_reached", "You have reached your plan's limit for " + str(node, "name") + ".");
        }

        // problem
        String problem = str(body, "problem");
        Integer problemId = body.get("problemId") == null ? null : num(body, "problemId");
        if (problemId != null) {
            Map<String, Object> p = find(inherited("taxonomyProblems", taxonomyId), "id", problemId);
            if (p == null) {
                throw ApiError.invalid("invalid_problem", "Please choose the problem.");
            }
            if (bool(p, "freeTextInputRequired") && blank(problem) && !"maintenance".equals(reportType)) {
                throw ApiError.invalid("problem_required", "Please describe the problem.");
            }
            if (blank(problem)) {
                problem = str(p, "description");
            }
        } else if (blank(problem) && !"maintenance".equals(reportType)) {
            throw ApiError.invalid("problem_required", "Please describe the problem.");
        }

        // answers to the taxonomy's questions
        List<Object> questions = inherited("taxonomyQuestions", taxonomyId);
        List<Object> answers = list(body, "answers") == null ? new ArrayList<>() : list(body, "answers");
        List<Object> answerViews = new ArrayList<>();
        for (Object o : questions) {
            Map<String, Object> q = map(o);
            String type = str(q, "type");
            if ("upload".equals(type) || "automated".equals(type) || (q.containsKey("active") && !bool(q, "active"))) {
                continue;
            }
            Map<String, Object> a = find(answers, "taxonomyQuestionId", q.get("id"));
            String value = str(a, "value");
            if ("select".equals(type) && a != null && a.get("taxonomyAnswerId") != null) {
                Map<String, Object> option = find(list(q, "Options"), "id", a.get("taxonomyAnswerId"));
                if (option == null) {
                    throw ApiError.invalid("invalid_answer", "Please choose an answer for: " + str(q, "label"));
                }
                value = str(option, "value");
            }
            if (blank(value)) {
                if (bool(q, "required")) {
                    throw ApiError.invalid("answer_required", "Please answer: " + str(q, "label"));
                }
                continue;
            }
            answerViews.add(obj("questionText", q.get("label"), "answerText", value.trim()));
        }
        String folder = str(body, "problemReportAnswerFolderName");
        for (Object o : questions) {
            Map<String, Object> q = map(o);
            if ("upload".equals(str(q, "type")) && bool(q, "required")) {
                boolean hasImage = false;
                for (Map.Entry<String, Integer> e : fileQuestions.entrySet()) {
                    hasImage |= folder != null && e.getKey().startsWith(folderPath(folder)) && e.getValue() == num(q, "id");
                }
                if (!hasImage) {
                    throw ApiError.invalid("answer_required", "Please add a photo for: " + str(q, "label"));
                }
            }
        }

        // three different time slots that can still be booked, not before the item's lead time
        int offset = 0;
        for (Integer id = taxonomyId; id != null; id = taxParent.get(id)) {
            offset = Math.max(offset, num(taxNodes.get(id), "appointmentOffset"));
        }
        Calendar earliest = today();
        earliest.add(Calendar.DAY_OF_YEAR, offset);
        String earliestDay = Json.day(earliest);
        List<Map<String, Object>> slots = new ArrayList<>();
        for (int n = 1; n <= 3; n++) {
            int id = num(body, "preferredTimeSlot" + n + "Id");
            Map<String, Object> slot = bookableSlot(id);
            if (slot == null || find(new ArrayList<>(slots), "id", id) != null
                    || str(slot, "day").compareTo(earliestDay) < 0) {
                throw ApiError.invalid("invalid_time_slots", "Please choose three different available time slots.");
            }
            slots.add(slot);
        }

        // copay: account credits and maintenance rewards first, the rest on the card
        Map<String, Object> me = subscriber();
        int copay = original != null ? 0 : copayFor(sub, taxonomyId);
        Map<String, Object> copayBody = map(body, "copay");
        int credits = num(copayBody, "copayAccountCredits");
        int rewards = num(copayBody, "copayServiceRewards");
        if (credits < 0 || rewards < 0 || credits > num(me, "accountCredits") || rewards > num(me, "bonusServiceRewards")) {
            throw ApiError.invalid("invalid_credits", "You do not have that many credits.");
        }
        if (rewards > 0 && !"maintenance".equals(reportType)) {
            throw ApiError.invalid("invalid_credits", "Maintenance rewards can only be used for maintenance.");
        }
        if (credits + rewards > copay) {
            throw ApiError.invalid("invalid_credits", "The credits used are more than the copay.");
        }
        int toCharge = copay - credits - rewards;
        Map<String, Object> card = null;
        Long cardId = lng(body, "subscriberCreditCardId");
        if (cardId != null && cardId > 0) {
            card = find(listOf(db, "creditCards"), "id", cardId);
            if (card == null || bool(card, "deleted")) {
                throw ApiError.invalid("invalid_card", "Please choose a valid credit card.");
            }
        }
        if (toCharge > 0) {
            if (card == null) {
                throw ApiError.invalid("no_credit_card", "Please add a credit card to pay the copay.");
            }
            if (expired(card)) {
                throw ApiError.invalid("card_expired", "Your credit card has expired. Please use another credit card.");
            }
            if (!s.charge(toCharge, str(card, "_token"))) {
                throw ApiError.declined("Your credit card was declined. Please use another credit card.");
            }
        }
        me.put("accountCredits", num(me, "accountCredits") - credits);
        me.put("bonusServiceRewards", num(me, "bonusServiceRewards") - rewards);

        // the new dispatch
        List<Object> all = listOf(db, "dispatches");
        int id = nextId(all, "id", 1001);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", id);
        d.put("confirmationNumber", "SR" + (100000 + id));
        d.put("claimNumber", original != null ? original.get("claimNumber") : "CL" + (500000 + id));
        d.put("title", str(body, "product") != null ? str(body, "product") : String.join(" / ", levelNames(taxonomyId)));
        d.put("problem", blank(problem) ? null : problem.trim());
        d.put("subscriberNotes", str(body, "subscriberNotes"));
        d.put("status", "claim_review");
        d.put("servicerStatus", "servicer_not_assigned");
        d.put("reportType", reportType);
        d.put("createdAt", now());
        for (int n = 1; n <= 3; n++) {
            d.put("preferredTimeSlot" + n, slots.get(n - 1));
        }
        d.put("subscriptionId", sub.get("id"));
        d.put("dispatchTaxonomy", dispatchTaxonomy(taxonomyId));
        d.put("costCalculationDetails", obj("copay", copay, "totalCovered", 0, "outOfPocket", 0));
        d.put("copayChargeInfo", obj("copayAccountCreditsUsed", credits));
        d.put("customerTotal", 0);
        d.put("servicerCanSolveIssue", true);
        d.put("copayChargedOnCreation", toCharge > 0);
        if (original != null) {
            d.put("dispatchType", "recall");
            d.put("originalDispatch", obj("id", original.get("id"), "confirmationNumber", original.get("confirmationNumber")));
        }
        d.put("_taxonomyId", taxonomyId);
        d.put("_folderName", blank(folder) ? null : folder);
        if (toCharge > 0) {
            d.put("_copayCharged", toCharge);
            d.put("_copayCardId", card.get("id"));
        }
        all.add(d);
        usage.put(String.valueOf(taxonomyId), used + 1);
        mapOf(db, "answers").put(str(d, "confirmationNumber"), obj("answers", answerViews, "images", new ArrayList<>()));
        log(d, "claim_review", "Request received", original != null
                ? "We received your recall request for " + str(original, "confirmationNumber") + "."
                : "We received your service request.");
        return dispatchView(d);
    }

    /**
     * The names of the levels down to this taxonomy, the tree's root (the report type) left out.
     */
    private List<String> levelNames(int taxonomyId) {
        List<String> names = new ArrayList<>();
        for (Integer id = taxonomyId; taxParent.get(id) != null; id = taxParent.get(id)) {
            names.add(0, str(taxNodes.get(id), "name"));
        }
        return names;
    }

    private Map<String, Object> dispatchTaxonomy(int taxonomyId) {
        List<String> names = levelNames(taxonomyId);
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < names.size() && i < 4; i++) {
            out.put("level" + (i + 1), names.get(i));
        }
        return out;
    }

    private Object supportTicket(Req r) throws ApiError {
        Map<String, Object> body = r.json();
        String method = str(body, "contactMethod");
        if (!List.of("email", "sms", "call").contains(String.valueOf(method))) {
            throw ApiError.invalid("invalid_contact_method", "Please choose how we should reply.");
        }
        if (blank(str(body, "message"))) {
            throw ApiError.invalid("message_required", "Please write your message.");
        }
        List<Object> tickets = listOf(db, "_supportTickets");
        int id = nextId(tickets, "id", 1);
        tickets.add(obj("id", id, "contactMethod", method, "message", str(body, "message").trim(), "createdAt", now()));
        return obj("message", "Thank you! We received your message and will reply by " + method + ".");
    }

    // ======== out-of-pocket charge requests

    private Map<String, Object> chargeRequest(int id) throws ApiError {
        Map<String, Object> c = find(listOf(db, "chargeRequests"), "id", id);
        if (c == null) {
            throw ApiError.notFound("Charge request " + id + " was not found.");
        }
        return c;
    }

    private List<Map<String, Object>> chargeRequestsOf(String confirmationNumber) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : listOf(db, "chargeRequests")) {
            if (confirmationNumber.equals(str(map(o), "_confirmationNumber"))) {
                out.add(map(o));
            }
        }
        // newest first
        out.sort(Comparator.comparingInt((Map<String, Object> c) -> num(c, "id")).reversed());
        return out;
    }

    private Object chargeRequests(Req r) throws ApiError {
        Map<String, Object> d = dispatch(r.param("confirmationNumber"));
        List<Object> details = new ArrayList<>(chargeRequestsOf(str(d, "confirmationNumber")));
        List<Object> out = new ArrayList<>();
        if (!details.isEmpty()) {
            out.add(obj("chargeRequests", details));
        }
        return out;
    }

    private Object pendingCharge(Req r) throws ApiError {
        Map<String, Object> d = dispatch(r.param("confirmationNumber"));
        for (Map<String, Object> c : chargeRequestsOf(str(d, "confirmationNumber"))) {
            if ("pending".equals(str(c, "status"))) {
                return c;
            }
        }
        throw ApiError.notFound("There is no pending charge request for this service request.");
    }

    private Object acceptCharge(Req r) throws ApiError {
        Map<String, Object> c = chargeRequest(r.intParam("chargeRequestId"));
        if (!"pending".equals(str(c, "status"))) {
            throw ApiError.invalid("not_pending", "This charge request was already answered.");
        }
        String cvcToken = str(r.json(), "cvcUpdateTokenInfo");
        if (blank(cvcToken) || !s.stripe.takeCvcToken(cvcToken)) {
            throw ApiError.invalid("invalid_cvc", "Please enter your card's security code again.");
        }
        Map<String, Object> d = dispatch(str(c, "_confirmationNumber"));
        Map<String, Object> sub = subscription(num(d, "subscriptionId"));
        Map<String, Object> card = usableCard(lng(sub, "subscriberCreditCardId"));
        int due = Math.max(0, num(c, "amount") - num(c, "accountCredits") - num(c, "serviceRewards") - num(c, "concession"));
        if (due > 0 && !s.charge(due, cvcToken)) {
            throw ApiError.declined("Your credit card was declined. Please use another credit card.");
        }
        int paymentId = nextId(listOf(db, "_payments"), "id", 9001);
        listOf(db, "_payments").add(obj("id", paymentId, "confirmationNumber", d.get("confirmationNumber"), "amount", due,
                "cardId", card.get("id"), "reason", "oop_charge_request", "createdAt", now()));
        c.put("status", "accepted");
        c.put("chargeId", paymentId);
        List<Object> snapshot = list(c, "snapshot");
        if (snapshot != null) {
            for (Object e : snapshot) {
                if ("pending".equals(str(map(e), "chargeStatus"))) {
                    map(e).put("chargeStatus", "paid");
                }
            }
        }
        d.put("hasAdditionalOOPChargeRequest", false);
        d.put("cashOutOption", false);
        if ("oop_charge_request_pending".equals(str(d, "status"))) {
            d.put("status", "service_resolution");
        }
        d.put("customerTotal", num(d, "customerTotal") + due);
        log(d, "service_resolution", "Out-of-pocket charge paid",
                "You approved the charge of " + dollars(due) + ". Your pro will continue the repair.");
        return c;
    }

    private Object declineCharge(Req r) throws ApiError {
        Map<String, Object> c = chargeRequest(r.intParam("chargeRequestId"));
        if (!"pending".equals(str(c, "status"))) {
            throw ApiError.invalid("not_pending", "This charge request was already answered.");
        }
        Map<String, Object> body = r.json();
        Map<String, Object> reason = find(listOf(db, "declineReasons"), "id", body.get("declineReasonId"));
        if (reason == null) {
            throw ApiError.invalid("invalid_reason", "Please choose why you decline.");
        }
        String additional = str(body, "declineReasonAdditional");
        if ("require_input".equals(str(reason, "action")) && blank(additional)) {
            throw ApiError.invalid("reason_required", "Please tell us more about why you decline.");
        }
        c.put("status", "declined");
        c.put("declineReasonID", String.valueOf(reason.get("id")));
        c.put("declineReason", blank(additional) ? str(reason, "label") : str(reason, "label") + ": " + additional.trim());
        c.put("declineReasonAction", reason.get("action"));
        c.put("email", str(subscriber(), "email"));
        List<Object> snapshot = list(c, "snapshot");
        if (snapshot != null) {
            for (Object e : snapshot) {
                if ("pending".equals(str(map(e), "chargeStatus"))) {
                    map(e).put("chargeStatus", "declined");
                }
            }
        }
        Map<String, Object> d = dispatch(str(c, "_confirmationNumber"));
        d.put("hasAdditionalOOPChargeRequest", false);
        d.put("cashOutOption", "cash_out".equals(str(reason, "action")));
        if ("oop_charge_request_pending".equals(str(d, "status"))) {
            d.put("status", "approvals_review");
        }
        log(d, "approvals_review", "Out-of-pocket charge declined", "You declined the charge: " + str(reason, "label") + ".");
        return c;
    }

    // ======== push tokens

    private Object registerPushToken(Req r) throws ApiError {
        Map<String, Object> body = r.json();
        String token = str(body, "token");
        if (blank(token)) {
            throw ApiError.invalid("invalid_token", "The push token is missing.");
        }
        List<Object> tokens = listOf(db, "_pushTokens");
        Map<String, Object> existing = find(tokens, "token", token);
        if (existing != null) {
            tokens.remove(existing);
        }
        tokens.add(obj("token", token, "appVersion", body.get("appVersion"), "appType", body.get("appType"),
                "os", body.get("os"), "subscriberId", r.subscriberId, "createdAt", now()));
        return obj("message", "Push token registered");
    }

    private Object updatePushToken(Req r) throws ApiError {
        Map<String, Object> body = r.json();
        String oldToken = str(body, "oldToken");
        String newToken = str(body, "newToken");
        if (blank(oldToken) || blank(newToken)) {
            throw ApiError.invalid("invalid_token", "Both the old and the new push token are needed.");
        }
        Map<String, Object> existing = find(listOf(db, "_pushTokens"), "token", oldToken);
        if (existing == null) {
            throw ApiError.notFound("The old push token is not registered.");
        }
        existing.put("token", newToken);
        existing.put("appVersion", body.get("appVersion"));
        existing.put("updatedAt", now());
        return obj("message", "Push token updated");
    }

    private Object revokePushToken(Req r) throws ApiError {
        String token = r.query("token");
        if (blank(token)) {
            throw ApiError.invalid("invalid_token", "The push token is missing.");
        }
        Map<String, Object> existing = find(listOf(db, "_pushTokens"), "token", token);
        if (existing == null) {
            throw ApiError.notFound("This push token is not registered.");
        }
        listOf(db, "_pushTokens").remove(existing);
        return obj("message", "Push token revoked");
    }

    // ======== helpers

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static int nextId(List<Object> items, String key, int first) {
        int max = first - 1;
        for (Object o : items) {
            max = Math.max(max, num(map(o), key));
        }
        return max + 1;
    }

    private static String dollars(int cents) {
        return String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
    }
}
