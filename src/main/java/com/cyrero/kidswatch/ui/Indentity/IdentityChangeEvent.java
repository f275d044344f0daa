/*
 * Carries the newly chosen identity name and its list index, as posted on the event bus.
 */
package com.cyrero.kidswatch.ui.Indentity;

public class IdentityChangeEvent {
    public final String mIdentity;
    public final int    mIdentityId;

    public IdentityChangeEvent(String identity, int id) {
        mIdentityId = id;
        mIdentity  = identity;
    }
}
