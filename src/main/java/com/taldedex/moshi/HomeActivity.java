package com.taldedex.moshi;

/**
 * 底栏版首页（底栏 tab 0）：模块体检大卡 + 三项功能（点了切到对应 tab），
 * 再加设置页那几项（底栏版没有单独的设置 tab）。其余同 {@link SettingsActivity}。
 */
public final class HomeActivity extends SettingsActivity {
    @Override boolean isHome() { return true; }
}
