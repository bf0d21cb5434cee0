package com.karmangames.spades.utils;

public class RateAppDialog extends BaseDialog {
    boolean offline;

    public RateAppDialog(boolean offline) {
        this.offline = offline;
    }
}
