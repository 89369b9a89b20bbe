/*
 * Reads a Jetpack Compose host view's semantics tree through reflection and flattens it into Node
 * objects with screen bounds, text, description, tag, role and state flags. snapshot fetches the
 * semantics owner and its unmerged root, then walk visits nodes depth-first, filling each through
 * applyProp and linking it to its parent. The result lists parents before children, and any
 * reflective failure leaves defaults or a shorter list instead of throwing.
 */
package com.taldedex.moshi.hide;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ComposeProbe {

    /**
     * label and key call length() on text, desc and tag directly; walk only ever stores strOf or
     * String.valueOf results in them, so they never become null.
     */
    public static final class Node {
        public String text = "", desc = "", role = "", tag = "";
        public boolean editable, hasClick, selected, disabled, focused;
        public boolean enabled = true;
        public float l, t, r, b;
        public int w, h, depth;
        public Node parent;
        public final List<Node> children = new ArrayList<>();
        public transient Object raw;
        public int id;                     // 语义节点 getId() 的值

        /** 主标签 ≤16字，纯组：整块兜底 */
        public String label() {
            if (text.length() > 0) return cut(text);
            if (desc.length() > 0) return cut(desc);
            if (tag.length() > 0) return "tag:" + cut(tag);
            if (role.length() > 0) return "（" + role + "）";
            // Reached only when the node has no text, description, tag or role. It takes the first
            // child label that is not a bare role, and a child with nothing still yields
            // 整块：Compose 控件.
            for (Node c : children) {
                String s = c.label();
                if (s != null && s.length() > 0 && !s.startsWith("（")) return "整块：" + s;
            }
            return "Compose 控件";
        }

        private static String cut(String s) {
            if (s == null) return "";
            // Newlines become spaces before trimming, then the string is cut to 16 characters plus
            // an ellipsis: "Hello\nthere, dear friend" becomes "Hello there, dea…".
            s = s.replace('\n', ' ').trim();
            return s.length() > 16 ? s.substring(0, 16) + "…" : s;
        }

        /** 节点键：依次优先 testTag、文本、描述，最后用语义 id。 */
        public String key() {
            // Unlike label, the key keeps the full string. Nodes sharing a tag, text or
            // description get the same key, and a node whose getId read failed falls back to
            // csid:0.
            if (tag.length() > 0) return "cstag:" + tag;
            if (text.length() > 0) return "cstext:" + text;
            if (desc.length() > 0) return "csdesc:" + desc;
            return "csid:" + id;
        }

        public int area() { return (w > 0 && h > 0) ? w * h : 0; }
    }

    private ComposeProbe() {}

    public static boolean isComposeHost(View v) {
        if (v == null) return false;
        try {
            Class<?> c = v.getClass();
            // Checks the view's class and up to seven superclasses by name, then asks for a public
            // getSemanticsOwner. getMethod throws when that method is absent, and the catch turns
            // this into false.
            for (int i = 0; c != null && i < 8; i++, c = c.getSuperclass()) {
                if ("androidx.compose.ui.platform.AndroidComposeView".equals(c.getName())) return true;
            }
            v.getClass().getMethod("getSemanticsOwner");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static List<Node> snapshot(View hostView) {
        List<Node> out = new ArrayList<>();
        if (hostView == null) return out;
        try {
            Object owner = null;
            try {
                Method m = hostView.getClass().getMethod("getSemanticsOwner");
                m.setAccessible(true);
                owner = m.invoke(hostView);
            } catch (Throwable ignored) {}
            if (owner == null) return out;
            Object root = null;
            try {
                Method m = owner.getClass().getMethod("getUnmergedRootSemanticsNode");
                m.setAccessible(true);
                root = m.invoke(owner);
            } catch (Throwable ignored) {}
            if (root == null) return out;
            int[] loc = new int[2];
            hostView.getLocationOnScreen(loc);
            walk(root, out, null, 0, loc[0], loc[1]);
        } catch (Throwable ignored) {}
        return out;
    }

    private static void walk(Object sn, List<Node> out, Node parent, int depth, int offX, int offY) {
        try {
            // Stops below depth 40 and once more than 600 nodes exist. The check runs before
            // adding, so at most 601 nodes are returned.
            if (sn == null || depth > 40 || out.size() > 600) return;
            Node n = new Node();
            n.depth = depth;
            n.parent = parent;
            // Each read has its own try, so one failing getter leaves only that field at its
            // default and the node is still kept.
            try {
                Object id = sn.getClass().getMethod("getId").invoke(sn);
                if (id instanceof Integer) n.id = (Integer) id;
            } catch (Throwable ignored) {}
            try {
                Object b = sn.getClass().getMethod("getBoundsInRoot").invoke(sn);
                if (b != null) {
                    float l = readFloat(b, "getLeft"), tp = readFloat(b, "getTop"),
                            r = readFloat(b, "getRight"), bo = readFloat(b, "getBottom");
                    // Root-relative bounds are shifted by the host's screen position. For example,
                    // left 10.4 and right 110.6 with the host at x 50 give l 60.4, r 160.6 and w
                    // 100.
                    n.l = l + offX; n.t = tp + offY; n.r = r + offX; n.b = bo + offY;
                    n.w = Math.round(r - l); n.h = Math.round(bo - tp);
                }
            } catch (Throwable ignored) {}
            try {
                Object cfg = sn.getClass().getMethod("getConfig").invoke(sn);
                if (cfg instanceof Iterable) {
                    for (Object o : (Iterable<?>) cfg) {
                        if (!(o instanceof Map.Entry)) continue;
                        Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                        applyProp(n, keyName(e.getKey()), e.getValue());
                    }
                }
            } catch (Throwable ignored) {}
            // The node is added before its children, which gives pre-order output. If getChildren
            // fails, the node stays but its subtree is dropped.
            out.add(n);
            if (parent != null) parent.children.add(n);
            Object children = sn.getClass().getMethod("getChildren").invoke(sn);
            if (children instanceof List) {
                for (Object c : (List<?>) children) walk(c, out, n, depth + 1, offX, offY);
            }
        } catch (Throwable ignored) {}
    }

    private static void applyProp(Node n, String k, Object v) {
        if (k == null) return;
        try {
            if ("Text".equals(k)) {
                String s = strOf(v);
                // Several Text entries are joined with spaces. EditableText fills text only while
                // it is still empty, so it never overwrites gathered text.
                if (s.length() > 0) n.text = n.text.length() == 0 ? s : n.text + " " + s;
            } else if ("EditableText".equals(k)) {
                String s = strOf(v);
                if (s.length() > 0) { n.editable = true; if (n.text.length() == 0) n.text = s; }
            } else if ("ContentDescription".equals(k)) {
                n.desc = strOf(v);
            } else if ("TestTag".equals(k)) {
                n.tag = strOf(v);
            } else if ("Role".equals(k)) {
                n.role = v == null ? "" : String.valueOf(v);
            } else if ("OnClick".equals(k) || "OnLongClick".equals(k)) {
                n.hasClick = true;
            } else if ("Selected".equals(k)) {
                n.selected = Boolean.TRUE.equals(v);
            } else if ("Disabled".equals(k)) {
                // Compose sets this property (its value is Unit) only on disabled nodes.
                n.disabled = true;
                n.enabled = !n.disabled;
            } else if ("Focused".equals(k)) {
                n.focused = Boolean.TRUE.equals(v);
            }
        } catch (Throwable ignored) {}
    }

    private static String strOf(Object v) {
        if (v == null) return "";
        try {
            if (v instanceof String) return (String) v;
            // Lists are flattened recursively with single spaces and empty entries are skipped:
            // ["Save", "", "now"] gives "Save now".
            if (v instanceof List) {
                StringBuilder sb = new StringBuilder();
                for (Object o : (List<?>) v) {
                    String s = strOf(o);
                    if (s.length() == 0) continue;
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(s);
                }
                return sb.toString();
            }
            try {
                // Other objects are tried for a getText() that returns a String, then for
                // CharSequence. Anything else yields an empty string.
                Object txt = v.getClass().getMethod("getText").invoke(v);
                if (txt instanceof String) return (String) txt;
            } catch (Throwable ignored) {}
            if (v instanceof CharSequence) return v.toString();
        } catch (Throwable ignored) {}
        return "";
    }

    private static String keyName(Object k) {
        if (k == null) return null;
        try {
            // A missing getName or a non-string name gives null, and applyProp then ignores that
            // entry.
            Object name = k.getClass().getMethod("getName").invoke(k);
            return name instanceof String ? (String) name : null;
        } catch (Throwable ignored) { return null; }
    }

    private static float readFloat(Object b, String m) {
        try {
            Object v = b.getClass().getMethod(m).invoke(b);
            if (v instanceof Number) return ((Number) v).floatValue();
        } catch (Throwable ignored) {}
        return 0f;
    }
}
