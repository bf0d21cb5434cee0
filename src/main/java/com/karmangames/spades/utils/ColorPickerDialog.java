package com.karmangames.spades.utils;

import androidx.fragment.app.Fragment;

public class ColorPickerDialog extends Fragment {
}
