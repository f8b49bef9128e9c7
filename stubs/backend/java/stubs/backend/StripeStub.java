/*
 * Answers Stripe-style token requests from the posted form and keeps each issued token in memory
 * until takeCardToken or takeCvcToken uses it up.
 */
package stubs.backend;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import stubs.backend.StubBackend.Req;
import stubs.backend.StubBackend.Resp;

import static stubs.backend.Json.obj;

/**
 * Part of the stub backend: a stand-in for Stripe's token API (POST v1/tokens, form-encoded), as
 * the app's StripeWS calls it. It checks the posted card (Luhn, expiry, CVC) or CVC, answers a
 * token id, and remembers the card behind each token for the backend's card endpoints. Invalid
 * input gets Stripe's 402 card_error shape. No charge is ever made here.
 */
final class StripeStub {

    /** Token id -> what it stands for; each token can be used once. */
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();

    StripeStub(StubBackend s) {
        s.route("POST", "v1/tokens", false, this::token);
    }

    void clear() {
        tokens.clear();
    }

    private Object token(Req r) {
        String auth = r.header("Authorization");
        // Any key text of this form is accepted, while Stripe itself answers 401 for a key that
        // belongs to no account.
        if (auth == null || !auth.matches("Bearer (pk|sk)_\\S+")) {
            return Resp.json(401, obj("error", obj("type", "invalid_request_error",
                    "message", "You did not provide an API key. Provide it in the Authorization header as a Bearer token.")));
        }
        Map<String, String> form = r.form();
        String id = "tok_" + StubBackend.randomAlnum(24);
        long created = System.currentTimeMillis() / 1000L;
        if (form.containsKey("cvc_update[cvc]")) {
            String cvc = form.get("cvc_update[cvc]");
            if (cvc == null || !cvc.matches("\\d{3,4}")) {
                return cardError("invalid_cvc", "cvc", "Your card's security code is invalid.");
            }
            tokens.put(id, obj("type", "cvc_update", "used", false));
            return obj("id", id, "object", "token", "type", "cvc_update", "created", created,
                    "livemode", false, "used", false);
        }
        String number = form.getOrDefault("card[number]", "").replaceAll("[\\s-]", "");
        String brand = brand(number);
        if (!number.matches("\\d{12,19}") || !luhn(number) || brand == null) {
            return cardError("incorrect_number", "number", "Your card number is incorrect.");
        }
        int month;
        int year;
        try {
            month = Integer.parseInt(form.getOrDefault("card[exp_month]", ""));
            year = Integer.parseInt(form.getOrDefault("card[exp_year]", ""));
        } catch (NumberFormatException e) {
            return cardError("invalid_expiry_month", "exp_month", "Your card's expiration month is invalid.");
        }
        if (year < 100) {
            year += 2000;
        }
        Calendar now = Calendar.getInstance();
        if (month < 1 || month > 12) {
            return cardError("invalid_expiry_month", "exp_month", "Your card's expiration month is invalid.");
        }
        if (year < now.get(Calendar.YEAR) || year > now.get(Calendar.YEAR) + 50) {
            return cardError("invalid_expiry_year", "exp_year", "Your card's expiration year is invalid.");
        }
        if (year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1) {
            return cardError("invalid_expiry_month", "exp_month", "Your card's expiration month is invalid.");
        }
        String cvc = form.getOrDefault("card[cvc]", "");
        if (!cvc.matches("American Express".equals(brand) ? "\\d{4}" : "\\d{3}")) {
            return cardError("invalid_cvc", "cvc", "Your card's security code is invalid.");
        }
        // Funding and country are fixed here, while Stripe reports the card's real funding type
        // and issuing country; client_ip below is fixed too, while Stripe gives the caller's
        // address.
        Map<String, Object> card = obj("id", "card_" + StubBackend.randomAlnum(24), "object", "card",
                "brand", brand, "last4", number.substring(number.length() - 4),
                "exp_month", month, "exp_year", year, "funding", "credit", "country", "US");
        tokens.put(id, obj("type", "card", "used", false, "card", card));
        return obj("id", id, "object", "token", "type", "card", "card", card, "client_ip", "127.0.0.1",
                "created", created, "livemode", false, "used", false);
    }

    /**
     * The card behind an unused card token (then used up), or null.
     */
    Map<String, Object> takeCardToken(String id) {
        Map<String, Object> token = tokens.get(id);
        if (token == null || !"card".equals(token.get("type")) || Boolean.TRUE.equals(token.get("used"))) {
            return null;
        }
        token.put("used", true);
        return Json.map(token.get("card"));
    }

    /**
     * Whether this is an unused CVC token (then used up).
     */
    boolean takeCvcToken(String id) {
        Map<String, Object> token = tokens.get(id);
        if (token == null || !"cvc_update".equals(token.get("type")) || Boolean.TRUE.equals(token.get("used"))) {
            return false;
        }
        token.put("used", true);
        return true;
    }

    private static Resp cardError(String code, String param, String message) {
        return Resp.json(402, obj("error", obj("type", "card_error", "code", code, "param", param,
                "message", message, "doc_url", "https://stripe.com/docs/error-codes/" + code.replace('_', '-'))));
    }

    /**
     * The brand by number prefix, in the names the app's CreditCardType reads.
     */
    static String brand(String number) {
        if (number.matches("4\\d{12}(\\d{3})?(\\d{3})?")) {
            return "Visa";
        }
        if (number.matches("(5[1-5]\\d{14})|(2(2[2-9]|[3-6]\\d|7[01])\\d{12})|(2720\\d{12})")) {
            return "MasterCard";
        }
        if (number.matches("3[47]\\d{13}")) {
            return "American Express";
        }
        if (number.matches("6(011|5\\d{2})\\d{12}")) {
            return "Discover";
        }
        if (number.matches("3(0[0-5]|[68]\\d)\\d{11,16}")) {
            return "Diners Club";
        }
        if (number.matches("35(2[89]|[3-8]\\d)\\d{12,15}")) {
            return "JCB";
        }
        return null;
    }

    static boolean luhn(String number) {
        int sum = 0;
        boolean twice = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (twice) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            twice = !twice;
        }
        return sum % 10 == 0;
    }
}
