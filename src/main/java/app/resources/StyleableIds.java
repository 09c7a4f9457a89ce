/*
 * Holds groups of attribute identifiers as int arrays, each usually followed by constants that
 * give positions within it. It also holds cropLayout entries copied from R.styleable. The literal
 * arrays and indices are fixed numbers, while each cropLayout constant takes its value from its
 * R.styleable counterpart. Any index used with an array must stay below that array's length.
 */
package app.resources;

import com.garrolix.vcompress.kit.R;

/**
 * 应用中的样式属性集及其属性索引
 */
public final class StyleableIds
{
    public static final int[] attrSetA = new int[]{2130968778, 2130968779, 2130969268, 2130969269};

    /**
     * indexA to indexD are 0 to 3, one for each entry of the four-entry attrSetA.
     */
    public static final int indexA = 0;

    public static final int indexB = 1;

    public static final int indexC = 2;

    public static final int indexD = 3;

    public static final int[] attrSetB = new int[]{2130969570};

    /**
     * 0 is the only valid position in the one-entry attrSetB.
     */
    public static final int indexE = 0;

    /**
     * No index constant follows attrSetC; its single entry sits at position 0.
     */
    public static final int[] attrSetC = new int[]{2130969275};

    public static final int[] attrSetD = new int[]{2130968682, 2130968888, 2130968894, 2130968895, 2130968908,
            2130969100, 2130969511};

    /**
     * attrSetDIndexA to attrSetDIndexG are 0 to 6, covering all seven entries of attrSetD.
     */
    public static final int attrSetDIndexA = 0;

    public static final int attrSetDIndexB = 1;

    public static final int attrSetDIndexC = 2;

    public static final int attrSetDIndexD = 3;

    public static final int attrSetDIndexE = 4;

    public static final int attrSetDIndexF = 5;

    public static final int attrSetDIndexG = 6;

    /**
     * attrSetE has four entries and no index constants, and the six-entry attrSetH likewise has
     * none.
     */
    public static final int[] attrSetE = new int[]{2130969122, 2130969179, 2130969276, 2130969748};

    public static final int[] attrSetF = new int[]{2130969132};

    /**
     * Position 0 in the one-entry attrSetF.
     */
    public static final int attrSetFIndexA = 0;

    public static final int[] attrSetG = new int[]{2130968805, 2130968861, 2130969340, 2130969341, 2130969350,
            2130969439};

    /**
     * 0 to 5, covering all six entries of attrSetG.
     */
    public static final int attrSetGIndexA = 0;

    public static final int attrSetGIndexB = 1;

    public static final int attrSetGIndexC = 2;

    public static final int attrSetGIndexD = 3;

    public static final int attrSetGIndexE = 4;

    public static final int attrSetGIndexF = 5;

    public static final int[] attrSetH = new int[]{2130968662, 2130968663, 2130968664, 2130968666, 2130969677,
            2130969681};

    public static final int[] attrSetI = new int[]{2130969477, 2130969478, 2130969479, 2130969480, 2130969482,
            2130969483};

    /**
     * 0 to 5, covering all six entries of attrSetI.
     */
    public static final int attrSetIIndexA = 0;

    public static final int attrSetIIndexB = 1;

    public static final int attrSetIIndexC = 2;

    public static final int attrSetIIndexD = 3;

    public static final int attrSetIIndexE = 4;

    public static final int attrSetIIndexF = 5;

    public static final int[] attrSetJ = new int[]{2130969166, 2130969167, 2130969168, 2130969169, 2130969178,
            2130969273, 2130969490, 2130969497, 2130969663, 2130969763, 2130969764, 2130969765, 2130969766,
            2130969767, 2130969768, 2130969769, 2130969770, 2130969771, 2130969777, 2130969778, 2130969779,
            2130969781, 2130969782, 2130969783, 2130969784, 2130969785, 2130969786, 2130969787, 2130969790,
            2130969794, 2130969800};

    /**
     * attrSetJ holds 31 entries, but only seven positions are named below.
     */
    public static final int attrSetJIndexA = 0;

    public static final int attrSetJIndexB = 1;

    public static final int attrSetJIndexC = 2;

    public static final int attrSetJIndexD = 3;

    public static final int attrSetJIndexE = 4;

    /**
     * These skip positions: attrSetJIndexF is 6 and attrSetJIndexG is 8, so entries 5, 7 and
     * everything from 9 up to 30 have no named index.
     */
    public static final int attrSetJIndexF = 6;

    public static final int attrSetJIndexG = 8;

    /**
     * Unlike the arrays above, cropLayout and the seven index constants after it copy R.styleable
     * values instead of holding literals.
     */
    public static final int[] cropLayout = R.styleable.cropLayout;

    public static final int cropLayoutColorLayer = R.styleable.cropLayout_colorLayer;

    public static final int cropLayoutCornerColor = R.styleable.cropLayout_cornerColor;

    public static final int cropLayoutShowGrid = R.styleable.cropLayout_showGrid;

    public static final int cropLayoutGridLineSize = R.styleable.cropLayout_gridLineSize;

    public static final int cropLayoutBorderLineSize = R.styleable.cropLayout_borderLineSize;

    public static final int cropLayoutCornerLineSize = R.styleable.cropLayout_cornerLineSize;

    public static final int cropLayoutCornerLineWidth = R.styleable.cropLayout_cornerLineWidth;
}
