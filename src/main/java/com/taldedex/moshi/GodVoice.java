package com.taldedex.moshi;

/**
 * 天帝口气：皮肤为「天帝模式」时把界面文字改成天帝的说法（本器自称「吾」，称用户为「汝」）；
 * 其它皮肤原样返回。
 *
 * <p>No replacement contains the text of any rule, so applying it twice gives the same string as
 * applying it once.
 */
public final class GodVoice {
    private GodVoice() {}

    // 长的在前：「你的」先于「你」。
    private static final String[][] RULES = {
            {"你们", "尔等"},
            {"你的", "汝之"},
            {"您", "汝"},
            {"你", "汝"},
            {"我的", "吾之"},
            {"我", "吾"},
            {"知道了", "领旨"},
    };

    /** 短文字（标题、按钮、提示）。 */
    public static String text(String s) {
        if (s == null || Theme.skin() != Theme.SKIN_GOD) return s;
        try {
            for (String[] r : RULES) s = s.replace(r[0], r[1]);
        } catch (Throwable ignored) {}
        return s;
    }

    /** 长说明文字，规则同 text。 */
    public static String desc(String s) {
        return text(s);
    }
}
