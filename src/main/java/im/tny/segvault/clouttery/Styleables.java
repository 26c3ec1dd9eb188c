package im.tny.segvault.clouttery;

/**
 * Attribute arrays that the custom preferences read from their XML.
 */
class Styleables {
    static class Attrs {
        /** Index 0: the drawable the logo preference shows. */
        static final int[] LogoPreference = {android.R.attr.src};
    }
}
