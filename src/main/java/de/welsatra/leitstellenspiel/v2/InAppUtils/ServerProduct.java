/*
 * Reads one product object from the server's JSON. The identifier and the coin count are required
 * and throw JSONException when missing; the other fields fall back to false or null.
 */
package de.welsatra.leitstellenspiel.v2.InAppUtils;

import de.welsatra.leitstellenspiel.v2.ProductSaleType;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeParseException;

/**
 * A coin product as the game server offers it: {"identifier" (the store's product id), "coins",
 * "individual_offer", "sale_type", "start_date", "end_date"}, the dates ISO-8601 (UTC when they
 * carry no offset) and null outside a sale.
 */
public class ServerProduct {

    private final String identifier;
    private final int coins;
    private final boolean individualOffer;
    private final ProductSaleType saleType;
    private final LocalDateTime startDate;
    private final LocalDateTime endDate;

    public ServerProduct(JSONObject json) throws JSONException {
        identifier = json.getString("identifier");
        coins = json.getInt("coins");
        individualOffer = json.optBoolean("individual_offer", false);
        // A missing sale_type reaches ProductSaleType.fromJson as null.
        saleType = ProductSaleType.fromJson(json.optString("sale_type", null));
        startDate = parseDate(json.optString("start_date", null));
        endDate = parseDate(json.optString("end_date", null));
    }

    /**
     * In UTC.
     */
    private static LocalDateTime parseDate(String date) {
        // optString returns a JSON null value as the text "null", so that text counts as absent,
        // as does an empty string.
        if (date == null || date.isEmpty() || date.equals("null"))
            return null;
        try {
            // A time with an offset is moved to UTC first; one at +02:00 comes out two hours
            // earlier.
            return OffsetDateTime.parse(date).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
        } catch (DateTimeParseException e) {
            // Text without an offset is taken as UTC as it stands; when it does not parse either,
            // DateTimeParseException leaves the constructor, since it is not a JSONException.
            return LocalDateTime.parse(date);
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getCoins() {
        return coins;
    }

    public boolean getIndividualOffer() {
        return individualOffer;
    }

    public ProductSaleType getSaleType() {
        return saleType;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public LocalDateTime getEndDate() {
        return endDate;
    }
}
