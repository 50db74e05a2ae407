/*
 * Gson model for the update-check data; SplashActivity compares its upgradeYn with "Y", ignoring
 * case.
 */
package com.velsanor.gongcha.http.response;

import com.google.gson.annotations.SerializedName;

public class Update {
    @SerializedName("upgradeYn")
    String upgradeYn;

    public String getUpgradeYn() {
        return upgradeYn;
    }

    public void setUpgradeYn(String upgradeYn) {
        this.upgradeYn = upgradeYn;
    }
}
