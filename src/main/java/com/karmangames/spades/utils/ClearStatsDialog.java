package com.karmangames.spades.utils;

public class ClearStatsDialog extends BaseDialog {
}
