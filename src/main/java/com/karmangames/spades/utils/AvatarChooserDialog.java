package com.karmangames.spades.utils;

import androidx.fragment.app.Fragment;

public class AvatarChooserDialog extends Fragment {
    int slot;

    public AvatarChooserDialog(int slot) {
        this.slot = slot;
    }
}
