/*
 * Five outcomes: Empty stands for no answer, and the other four for an answer that was received.
 */
package com.tellalix.chipdnamobile;

/**
 * Outcome of a gateway request as the library sees it. Empty means no answer was had (nothing
 * sent, no response, or a failure the host asked to defer), which is what lets a request be queued
 * offline or a deferred authorisation be offered.
 */
enum OnlineResult {
    Empty,
    Approved,
    Declined,
    PartialApproval,
    VoiceReferralRequired
}
