package com.tellalix.chipdnamobile;

/**
 *  Class used to store information on the status of a saved transaction
 */
public class StateID {

    /**
     * Each number is a state code that is returned by getStateID.
     */
    public static final StateID Uncommitted = new StateID(0);
    public static final StateID PartialCommit = new StateID(1);
    public static final StateID Committed = new StateID(2);
    public static final StateID RolledBack = new StateID(3);
    public static final StateID Voided = new StateID(4);
    public static final StateID ConfirmedManHold = new StateID(5);
    public static final StateID PotentialDuplicateTransactionHeld = new StateID(6);

    private int stateId;

    StateID(int id) {
        stateId = id;
    }

    /**
     *  Returns the identifier associated with this state
     *
     * @return The int associated with the transaction state
     */
    public int getStateID() {
        return stateId;
    }
}
