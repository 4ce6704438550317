/*
 * Builds an SdkInputObject from a credential-options JSON object in one pass, where challenge and
 * rpId are required and the credential list, pspReference and user are optional and end up null
 * when absent or empty.
 */
package app.credential;

import java.util.ArrayList;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses credential options JSON into a {@link SdkInputObject}.
 *
 * Field normalization rules:
 * - registeredCredentials missing → null
 * - pspReference empty → null
 * - user.name / user.displayName blank → null
 */
public abstract class CredentialOptionsParser {

    public static SdkInputObject parse(final JSONObject options) throws JSONException {
        // optJSONArray also returns null when the key holds a non-array value, so that case is
        // treated like an absent list, while an empty array gives an empty list.
        JSONArray registeredArray = options.optJSONArray("registeredCredentials");
        ArrayList<String> registeredCredentials;
        if (registeredArray == null) {
            registeredCredentials = null; // field absent
        } else {
            registeredCredentials = new ArrayList<>(registeredArray.length());
            int i = 0;
            for (int length = registeredArray.length(); i < length; ++i) {
                registeredCredentials.add(i, registeredArray.getString(i));
            }
        }

        // getString throws JSONException for a missing key, so a missing challenge or rpId aborts
        // the whole parse.
        String challenge = options.getString("challenge");
        String rpId = options.getString("rpId");

        // optString returns an empty string for an absent key, so an absent and an empty
        // pspReference both end as null.
        String pspReference = options.optString("pspReference");
        if (pspReference.length() == 0) {
            pspReference = null;
        }

        UserObject user = null;
        // A present user key always yields a UserObject, even when its value is not an object,
        // because optJSONObject then returns null and both fields stay null.
        if (options.has("user")) {
            JSONObject userJson = options.optJSONObject("user");

            String name = null;
            String displayName = null;

            if (userJson != null) {
                String n = userJson.optString("name");
                // isBlank also catches whitespace-only text such as "  ", which becomes null.
                if (n == null || StringsKt.isBlank(n)) {
                    n = null;
                }
                name = n;
                String dn = userJson.optString("displayName");
                if (dn == null || StringsKt.isBlank(dn)) {
                    dn = null;
                }
                displayName = dn;
            }

            user = new UserObject(name, displayName);
        }

        return new SdkInputObject(challenge, rpId, registeredCredentials, pspReference, user);
    }
}
