package com.karmangames.spades.common;

import com.karmangames.spades.utils.BaseFragment;

public class StatsFragment extends BaseFragment {
}
