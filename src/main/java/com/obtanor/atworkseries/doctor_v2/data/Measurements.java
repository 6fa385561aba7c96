/*
 * Holds a fixed set of public numeric measurements, one count and several flags as a serializable
 * value object; callers read and write the fields directly, with no checks.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import java.io.Serializable;

public class Measurements implements Serializable {
	private static final long serialVersionUID = -8744343167209025611L;
	public double measureA, measureB, measureC, measureD, measureF, measureG;
	public int countH;
	public boolean flagI, flagJ;
	public double measureK, measureL, measureM, measureN;
	public boolean flagO;
	public double measureP;

	public Measurements() {
	}
}
