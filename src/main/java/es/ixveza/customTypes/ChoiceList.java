/*
 * Holds an ordered list of display names paired with integer values, so a UI can show the names
 * and map a picked position back to a value. The prefab constructor fills the list with a fixed
 * set of OpenCV constants, and put appends further pairs. Positions in getNameList match get,
 * since both read the same list in insertion order.
 */
package es.ixveza.customTypes;

import android.content.Context;

import es.ixveza.R;

import org.opencv.core.Core;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;

public class ChoiceList {

    /**
     * Each constant selects one fixed set of entries in the two-argument constructor.
     */
    public enum prefabType{
        KernelType,
        BorderType,
        BorderTypeNoWrap,
        MorphologyOperationType,
        RGBChannel,
        ThresholdType
    };

    /**
     * Insertion order is kept and duplicates are allowed; nothing checks names or values.
     */
    private ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();

    private Context context = null;

    public ChoiceList(Context context) {
        this.context = context;
    }

    public ChoiceList(Context context, prefabType prefab) {
        this(context);
        // Some names come from string resources through the context, so they follow the app's
        // language; the others are literal text.
        switch (prefab) {
            case KernelType:
                put(context.getString(R.string.rect),  Imgproc.MORPH_RECT);
                put(context.getString(R.string.cross), Imgproc.MORPH_CROSS);
                put(context.getString(R.string.ellipse), Imgproc.MORPH_ELLIPSE);
                break;

            // OpenCV border type values
            case BorderType:
                put("Constant", Core.BORDER_CONSTANT);
                put("Replicate", Core.BORDER_REPLICATE);
                put("Reflect", Core.BORDER_REFLECT);
                put("Wrap", Core.BORDER_WRAP);
                put("Reflect 101", Core.BORDER_REFLECT_101);
                put("Isolated", Core.BORDER_ISOLATED);
                break;

            // Wrap is left out, so positions shift: "Reflect 101" sits at index 4 in BorderType
            // but at index 3 here, and a selected position must be mapped through
            // get(i).getValue() rather than reused across lists.
            case BorderTypeNoWrap:
                put("Constant", Core.BORDER_CONSTANT);
                put("Replicate", Core.BORDER_REPLICATE);
                put("Reflect", Core.BORDER_REFLECT);
                put("Reflect 101", Core.BORDER_REFLECT_101);
                put("Isolated", Core.BORDER_ISOLATED);
                break;

            case MorphologyOperationType:
                put(context.getString(R.string.opening), Imgproc.MORPH_OPEN);
                put(context.getString(R.string.closing), Imgproc.MORPH_CLOSE);
                put(context.getString(R.string.gradient), Imgproc.MORPH_GRADIENT);
                put(context.getString(R.string.tophat), Imgproc.MORPH_TOPHAT);
                put(context.getString(R.string.blackhat), Imgproc.MORPH_BLACKHAT);
                break;

            case RGBChannel:
                put("Red", 0);
                put("Green", 1);
                put("Blue", 2);
                break;

            case ThresholdType:
                put("Binary", Imgproc.THRESH_BINARY);
                put("Binary inverted", Imgproc.THRESH_BINARY_INV);
                put("Truncate", Imgproc.THRESH_TRUNC);
                put("To Zero", Imgproc.THRESH_TOZERO);
                put("To Zero inverted", Imgproc.THRESH_TOZERO_INV);
        }
    }

    /**
     * Appends at the end, so the new item's index is the previous size.
     */
    public void put(CharSequence name, int value){
        items.add(new ChoiceItem(name, value));
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size minus 1, as ArrayList does.
     */
    public ChoiceItem get(int i){
        return items.get(i);
    }

    /**
     * Return the names of all the choices
     */
    public CharSequence[] getNameList() {
        // An empty list yields an empty array; entry i holds the name of get(i).
        CharSequence[] nameList = new CharSequence[items.size()];

        for (int i = 0; i < items.size(); i++){
            nameList[i] = items.get(i).getName();
        }

        return nameList;
    }

    /**
     * As a non-static inner class, each item keeps a reference to the ChoiceList that created it,
     * so items can only be created through an instance.
     */
    public class ChoiceItem{
        private CharSequence name;
        private int value;

        public ChoiceItem(CharSequence name, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public CharSequence getName() {
            return name;
        }

        public void setName(CharSequence name) {
            this.name = name;
        }
    }

}
