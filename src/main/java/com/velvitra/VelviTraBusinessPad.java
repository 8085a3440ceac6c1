package com.velvitra;

/**
 * Tab of BuyVelviTra: describes the business pad and opens the vendor's page to buy it.
 */

public class VelviTraBusinessPad extends VelviTraHomePad {

    public VelviTraBusinessPad() {
        padText = R.string.businessPadText;
    }
}
