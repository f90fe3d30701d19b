package com.lannora.dictroid.billing;

/**
 * Has no members. BillingManager accepts one in its constructor but does not use it.
 */
public interface BillingContext {
    // currently empty
}
