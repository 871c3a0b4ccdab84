/*
 * Holds a plan's price, hold amount, agreement and end time, set directly or read from JSON whose
 * keys differ from the field names. The end-time string is trimmed, parsed as UTC and then
 * corrected by the account's server time offset; a parse failure leaves endTime null.
 */
package com.calvalio.TAT.model.pbsc;

import com.calvalio.TAT.data.pbsc.PbscAccount;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lombok.Data;

import org.json.JSONObject;

@Data
public class Plan implements Serializable {
    private static final long serialVersionUID = 10337276551766888L;
    private int id;
    private String name;
    private double price;
    private double holdAmount;
    private int agreementId;
    private String agreement;
    private double amount;
    private Date endTime;

    public Plan() {
    }

    public Plan(int id, String name, double price, int agreementId, String agreement) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.agreementId = agreementId;
        this.agreement = agreement;
    }

    public Plan(JSONObject jsonObject) {
        this.id = jsonObject.optInt("planId");
        this.name = jsonObject.optString("planName");
        // optDouble gives NaN when a key is missing, and optInt gives 0.
        this.holdAmount = jsonObject.optDouble("holdAmt");
        this.price = jsonObject.optDouble("cost");
        this.agreementId = jsonObject.optInt("agreementId");
        this.agreement = jsonObject.optString("summary");
        this.amount = jsonObject.optDouble("total");

        String endTime = jsonObject.optString("endTime", null);
        if (endTime != null) {
            try {
                // Drop the fractional seconds before parsing
                int index = endTime.indexOf(".");
                // Everything from the first dot onward is cut, so trailing text such as ".123" is
                // removed and only the part the pattern below can read remains.
                String formattedEndTime = index != -1 ? endTime.substring(0, index) : endTime;

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The offset is subtracted from this UTC instant, so an offset of 2000 ms gives an
                // endTime two seconds earlier than the parsed value.
                Date parsedEndTime = formatter.parse(formattedEndTime);
                // Shifts the parsed UTC time by PbscAccount.serverTimeOffset, so endTime is in
                // device time, not server time.
                this.endTime = new Date(parsedEndTime.getTime() - PbscAccount.serverTimeOffset);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public String getTitle() {
        // The price is a double, so a cost of 10 shows as "10.0", and a missing cost shows as
        // "NaN".
        return this.name + ": " + this.price;
    }
}
