/*
 * Holds one text string, given directly or read from a JSON object's "text" key, which falls back
 * to an empty string when the key is missing.
 */
package unnamed;

import org.json.JSONObject;

public final class TextItem {

    public final String text;

    public TextItem(final String text) {
        this.text = text;
    }

    public TextItem(final JSONObject jsonObject) {
        this.text = jsonObject.optString("text", "");
    }
}
