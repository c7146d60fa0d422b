/*
 * Accumulates rise values in call order; each append autoboxes the long into the public untyped
 * results list.
 */
package ru.ps.moonday;

import java.util.ArrayList;

public class JNIBridgeRiseChainResult {

    public ArrayList results = new ArrayList();

    public JNIBridgeRiseChainResult() {
        super();
    }

    public void append(long rise) {
        results.add(rise);
    }
}
