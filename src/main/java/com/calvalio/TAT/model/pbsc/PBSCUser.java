/*
 * Holds a user's id, names and plan, built empty or from JSON. When read from JSON, a missing id
 * becomes 0 and missing names become empty strings.
 */
package com.calvalio.TAT.model.pbsc;

import java.io.Serializable;

import lombok.Data;

import org.json.JSONObject;

@Data
public class PBSCUser implements Serializable {
    private static final long serialVersionUID = 1643474719883507114L;
    private int id;
    private String firstName;
    private String lastName;
    private Plan plan;

    public PBSCUser() {
    }

    public PBSCUser(JSONObject jsonObject) {
        this.id = jsonObject.optInt("id");
        this.firstName = jsonObject.optString("firstName");
        this.lastName = jsonObject.optString("lastName");

        JSONObject planObject = jsonObject.optJSONObject("plan");
        // Without a "plan" object the plan stays null.
        if (planObject != null) {
            this.plan = new Plan(planObject);
        }
    }

    public String getFullName() {
        // Joins the names with one space, so an empty last name leaves a trailing space.
        return this.firstName + " " + this.lastName;
    }
}
