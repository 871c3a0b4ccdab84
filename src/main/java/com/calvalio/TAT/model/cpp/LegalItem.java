/*
 * License record for one feed, where the last update time is stored as a Date built from epoch
 * seconds.
 */
package com.calvalio.TAT.model.cpp;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@NoArgsConstructor
@EqualsAndHashCode
public class LegalItem {
    private String feedName;
    private String license;
    private String licenseURL;
    /**
     * The date is the only field with a setter, so it can be replaced after construction.
     */
    @Setter
    private Date date;

    @Override
    public String toString() {
        return "LegalItem(feedName=" + getFeedName() + ", license=" + getLicense() + ", licenseURL=" + getLicenseURL() + ", date=" + getDate() + ")";
    }

    public LegalItem(String feedName, String license, String licenseURL, long lastUpdateSeconds) {
        this.feedName = feedName;
        this.license = license;
        this.licenseURL = licenseURL;
        // The input is in seconds and Date expects milliseconds. The product is computed as a long
        // because lastUpdateSeconds is long, so 60 becomes 60000 ms.
        date = new Date(1000 * lastUpdateSeconds);
    }
}
