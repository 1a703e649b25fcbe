package com.tellalix.chipdnamobile;

/**
 * Card data interfaces a setting applies to, as bit flags: 1 = ICC, 2 = swipe, 4 = contactless ICC,
 * 8 = contactless swipe.
 */
class CardDataCapability extends StatusFlags {
}
