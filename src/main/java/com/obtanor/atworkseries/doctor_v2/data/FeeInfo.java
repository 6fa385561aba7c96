/*
 * Holds a receipt's amounts as BigDecimal values rounded to a chosen decimal scale, and works out
 * the balance and payment status from total and paid. The two-argument constructor suits balance
 * and status checks. The six-argument one also supplies gross, discount and tax, which
 * getNetAmount, getSubtotal and getTax need.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.Context;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Simple object used to store fee info.  It also has a method to check the status of a recipt.
 */
public class FeeInfo implements Serializable {

    public enum Status{
        FULLY_PAID, PARTIALLY_PAID, PENDING_PAYMENT, OVERPAYMENT
    }

    private static final long serialVersionUID = -8694049258690674847L;
    private BigDecimal total, paid, gross, discount, tax;
    private int scale;

    public FeeInfo(int dataScale, double t, double p) {
        // new BigDecimal(double) keeps the exact binary value, for example 0.1 becomes
        // 0.1000000000000000055…, so the rounding below trims it to scale digits.
        total = new BigDecimal(t);
        paid = new BigDecimal(p);
        this.scale = dataScale;
        total = roundToScale(total);
        paid = roundToScale(paid);
    }

    /**
     * Nothing is rounded here. gross, discount and tax are set only by this constructor, and
     * calling the net, subtotal or tax getters on an object built by the other constructor
     * dereferences null.
     */
    public FeeInfo(int dataScale, double t, double p, double g, double d, double tax) {
        total = new BigDecimal(t);
        paid = new BigDecimal(p);
        gross = new BigDecimal(g);
        discount = new BigDecimal(d);
        this.tax = new BigDecimal(tax);
        this.scale = dataScale;
    }

    private BigDecimal roundToScale(BigDecimal number) {
        // Half-even rounding sends exact halves to the even neighbour, for example 0.125 at scale
        // 2 becomes 0.12.
        return number.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
    }

    public double getNetAmount() {
        BigDecimal net = gross.subtract(discount).subtract(tax);
        net = roundToScale(net);
        return net.doubleValue();
    }

    public double getSubtotal() {
        BigDecimal net = gross.subtract(discount);
        net = roundToScale(net);
        return net.doubleValue();
    }

    public double getTax() {
        return tax.doubleValue();
    }

    // Status of this receipt based on its balance.
    public Status getStatus(Context context){
        // With total 100 at scale 2: paid 100 gives balance 0, FULLY_PAID; paid 0 gives balance
        // 100 equal to total, PENDING_PAYMENT; paid 40 gives 60, PARTIALLY_PAID; paid 120 gives
        // -20, OVERPAYMENT.
        BigDecimal bdAmount = new BigDecimal(getBalance());

        double absTotal = AppUtils.roundTo2Decimals(total.doubleValue());
        // absBal keeps its sign, so a negative balance reaches the overpayment branch.
        double absBal = bdAmount.doubleValue();

        Status retVal = Status.PARTIALLY_PAID;
        if (bdAmount.doubleValue() == 0) {
            // fully paid
            retVal = Status.FULLY_PAID;
        }
        // Pending payment
        else if (absBal > 0 && absBal == absTotal) {
            retVal = Status.PENDING_PAYMENT;
        } else if (absBal < 0) {
            // overpayment
            retVal = Status.OVERPAYMENT;
        }
        return retVal;
    }

    public double getBalance() {
        double pd = paid.setScale(scale, BigDecimal.ROUND_HALF_EVEN).doubleValue();
        // Builds the total from its string form and rounds it to scale. The paid amount, also
        // rounded, is subtracted as doubles, and the result goes through
        // AppUtils.roundTo2Decimals, for example 100.00 - 40.00 gives 60.0.
        BigDecimal grandTot = new BigDecimal("" + total);
        grandTot = grandTot.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        return AppUtils.roundTo2Decimals(grandTot.doubleValue() - pd);
    }

    public double getTotal() {
        return total.doubleValue();
    }

    public double getPaid() {
        return paid.doubleValue();
    }
}
