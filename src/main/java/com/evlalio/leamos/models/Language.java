/*
 * A language option parsed from a JSON object's code and label strings.
 */
package com.evlalio.leamos.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Language {
    public static final String JSON_LANGUAGE_CODE = "code";
    public static final String JSON_LANGUAGE_LABEL = "label";

    private String mCode;
    private String mLabel;

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    /**
     * A missing key is printed and stops parsing, so if code is missing, label is never read and
     * both stay null.
     */
    public Language(JSONObject jsonLanguage) {
        try {
            setCode(jsonLanguage.getString(JSON_LANGUAGE_CODE));
            setLabel(jsonLanguage.getString(JSON_LANGUAGE_LABEL));
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
    }
}
