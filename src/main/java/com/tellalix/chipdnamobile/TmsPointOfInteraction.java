/*
 * Extends the base point of interaction with a reference string, passing the other five values to
 * the superclass constructor unchanged and exposing the reference through a package-private
 * getter.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.PointOfInteraction;

class TmsPointOfInteraction extends PointOfInteraction {

    private String reference;

    TmsPointOfInteraction(String id, String serialDevice, String serialNumber, String transactionKey, String webmisKey, String reference) {
        super(id, serialDevice, serialNumber, transactionKey, webmisKey);

        this.reference = reference;
    }

    String getReference() {
        return reference;
    }
}
