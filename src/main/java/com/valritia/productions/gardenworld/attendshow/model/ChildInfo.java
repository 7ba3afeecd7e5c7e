/*
 * Carries one card-swipe push record as public nullable fields named after its JSON keys. It can
 * be parsed from text or from a JSONObject, and it has two display fallbacks. Both parsers return
 * null instead of throwing, and the text form builds a JSONObject and delegates to the object
 * form.
 */
package com.valritia.productions.gardenworld.attendshow.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 幼儿刷卡推送信息。
 */
public class ChildInfo {

    public String child_cardid;
    public String child_id;
    public String child_no;
    public String child_name;
    public String nick_name;
    public String child_sex;
    public String gc_id;
    public String gc_name;
    public String dept_name;
    public String child_birthday;
    public String child_time;
    public String child_img;
    /**
     * Boxed, so a missing key or a JSON null stays null instead of becoming 0.
     */
    public Integer cardmanager_id;
    public Integer card_type;
    public Long    id;

    public String getDisplayName() {
        // Falls back to child_name when nick_name is null or empty. The result can still be null,
        // for example when both fields are null.
        return (nick_name != null && !nick_name.isEmpty()) ? nick_name : child_name;
    }

    public String getDisplayClassName() {
        // Follows the same rule as the name: an empty dept_name yields gc_name, which may itself
        // be null.
        return (dept_name != null && !dept_name.isEmpty()) ? dept_name : gc_name;
    }

    /**
     * 从 JSON 文本解析（NPE-safe），失败返回 null。
     * 不抛任何检查异常。
     */
    public static ChildInfo fromJson(String json) {
        // Null or empty text returns null before any JSONObject is built, and malformed text
        // returns null through the JSONException.
        if (json == null || json.isEmpty()) return null;
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static ChildInfo fromJson(JSONObject j) {
        if (j == null) return null;
        try {
            ChildInfo c = new ChildInfo();
            // An absent key or an explicit JSON null leaves the field null. Present non-string
            // values are converted to text.
            c.child_cardid    = j.isNull("child_cardid") ? null : j.optString("child_cardid");
            c.child_id        = j.isNull("child_id") ? null : j.optString("child_id");
            c.child_no        = j.isNull("child_no") ? null : j.optString("child_no");
            c.child_name      = j.isNull("child_name") ? null : j.optString("child_name");
            c.nick_name       = j.isNull("nick_name") ? null : j.optString("nick_name");
            c.child_sex       = j.isNull("child_sex") ? null : j.optString("child_sex");
            c.gc_id           = j.isNull("gc_id") ? null : j.optString("gc_id");
            c.gc_name         = j.isNull("gc_name") ? null : j.optString("gc_name");
            c.dept_name       = j.isNull("dept_name") ? null : j.optString("dept_name");
            c.child_birthday  = j.isNull("child_birthday") ? null : j.optString("child_birthday");
            c.child_time      = j.isNull("child_time") ? null : j.optString("child_time");
            c.child_img       = j.isNull("child_img") ? null : j.optString("child_img");
            // A present value that cannot be read as a number gives 0 rather than null, for
            // example "abc". Numeric strings such as "12" convert to 12.
            c.cardmanager_id  = j.isNull("cardmanager_id") ? null : j.optInt("cardmanager_id");
            c.card_type       = j.isNull("card_type") ? null : j.optInt("card_type");
            c.id              = j.isNull("id") ? null : j.optLong("id");
            return c;
        } catch (RuntimeException e) {
            // Unchecked failures from the field reads produce null, so a partly filled object is
            // never returned.
            return null;
        }
    }
}
