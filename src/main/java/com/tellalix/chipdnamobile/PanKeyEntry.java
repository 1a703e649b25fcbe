package com.tellalix.chipdnamobile;

/**
 * PAN key entry support, as bit flags: 4 = card present, 2 = manual entry allowed, 1 = keyed.
 */
class PanKeyEntry extends StatusFlags {
}
