/*
 * Exposes one public static int, initially 2, which any code can reassign.
 */
package com.obtanor.atworkseries.doctor_v2.config;

public class Defaults {

    public static int value = 2;
}
