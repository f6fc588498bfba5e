package com.quariro.dto;

/**
 * A lot of wafers, as made by a subcontractor.
 */
public class LotVO {

    private final String subcontractor;
    private final String name;

    /**
     * Both values go into the wafermap key: subcontractor "S" and lot "L1" give "S/L1/…".
     */
    public LotVO(String subcontractor, String name) {
        this.subcontractor = subcontractor;
        this.name = name;
    }

    public String getSubcontractor() {
        return subcontractor;
    }

    public String getName() {
        return name;
    }
}
