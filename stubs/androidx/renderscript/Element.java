// Stand-in for androidx.renderscript, which no registry serves: U8_4 is the one element used, four
// bytes a pixel as an ARGB_8888 bitmap holds them.
package androidx.renderscript;

public class Element {

    public static Element U8_4(RenderScript renderScript) {
        return new Element();
    }
}
