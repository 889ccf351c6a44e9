/* Stand-in for the Facebook SDK's graph response: the answer, or null when there is none. */
package com.facebook;

import com.facebook.model.GraphObject;

/**
 * The real Response also carries an error, but this one has none.
 */
public class Response {
    private final GraphObject graphObject;

    Response(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }
}
