package com.quariro.dto;

/**
 * A wafer of a lot, known by its number.
 */
public class WaferVO {

    private final int wafernumber;

    /**
     * The number ends the wafermap key, so wafer 7 of that lot gives "S/L1/7".
     */
    public WaferVO(int wafernumber) {
        this.wafernumber = wafernumber;
    }

    public int getWafernumber() {
        return wafernumber;
    }
}
