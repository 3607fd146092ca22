/* Stand-in for the Fortumo mobile payments SDK (a billing service, not rebuilt): the answer to a payment. */
package com.fortumo.android;

/**
 * Carries no payment details, unlike Fortumo's.
 */
public class PaymentResponse {
}
