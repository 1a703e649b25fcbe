/*
 * Six optional texts, each read through a package-private getter; nothing in this class checks or
 * changes them. In ReceiptBuilder's signature block, a non-null signature name is used in place of
 * the "Please sign below" label.
 */
package com.tellalix.chipdnamobile;

/**
 * Texts a caller may give for a receipt's text; a null text means the layout's default label.
 */
class ReceiptInfo {
    private String signatureName;
    private String signatureLabel;
    private String retentionText;
    private String trailerLine;
    private String refundPolicyText;
    private String thankYouText;

    String getSignatureName() {
        return signatureName;
    }

    String getSignatureLabel() {
        return signatureLabel;
    }

    String getRetentionText() {
        return retentionText;
    }

    String getTrailerLine() {
        return trailerLine;
    }

    String getRefundPolicyText() {
        return refundPolicyText;
    }

    String getThankYouText() {
        return thankYouText;
    }
}
