/* Stand-in for the Facebook SDK's graph object: a JSON answer. */
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here, while the real GraphObject is an interface.
 */
public class GraphObject {
    private final JSONObject json;

    public GraphObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
