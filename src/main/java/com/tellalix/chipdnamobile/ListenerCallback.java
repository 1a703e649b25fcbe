/*
 * Pairs a CallbackType with its Parameters so both travel as one object. The constructor sets
 * both, and they are read back through the getters; parameters is private while callbackType stays
 * package-visible.
 */
package com.tellalix.chipdnamobile;

class ListenerCallback
{
    enum CallbackType
    {
        ProcessUpdate,
        VoiceReferral,
        SignatureVerification,
        SignatureCapture,
        IdVerification,
        ForcedAcceptance,
        PartialApproval,
        TransactionResult,
        CardDetails,
        DeferredAuthorization,
        DeviceUpdate,
        ConfigurationUpdate,
        ApplicationSelection,
        UserNotification
    }

    CallbackType callbackType;

    private Parameters parameters;

    ListenerCallback(CallbackType cbType, Parameters params)
    {
        callbackType = cbType;
        parameters = params;
    }

    Parameters getParameters()
    {
        return parameters;
    }

    CallbackType getCallbackType()
    {
        return callbackType;
    }
}
