/*
 * Callback contract for a fetch: start, parsed JSON result, or failure message.
 */
package tk.obmeza.funnyjokesstory;

import org.json.JSONObject;

public interface VolleyListener {

    void onFetchStart();

    void onFetchComplete(JSONObject response);

    void onFetchFailure(String message);
}
