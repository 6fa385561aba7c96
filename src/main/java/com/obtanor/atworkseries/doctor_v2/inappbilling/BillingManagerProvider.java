package com.obtanor.atworkseries.doctor_v2.inappbilling;

/**
 * Provides a BillingManager object.
 *
 */
public interface BillingManagerProvider {
    public BillingManager getBillingManager();
}
