package com.karmangames.spades.utils;

public class SupportDialog extends BaseDialog {
}
