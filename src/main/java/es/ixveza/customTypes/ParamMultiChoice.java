package es.ixveza.customTypes;

import java.util.ArrayList;

/**
 * Ordered list of named choices, each one selected or not. Position i in getNameList() and
 * getSelectedList() is the same item as get(i), so both lists can be given straight to a
 * multi-choice dialog.
 */
public class ParamMultiChoice {

    private ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();

    /**
     * The order of the addChoice calls is the order the choices are listed in. No check is made:
     * duplicate names are kept as separate items.
     */
    public void addChoice(String name, boolean selected){
        items.add(new ChoiceItem(name, selected));
    }

    /**
     * Throws IndexOutOfBoundsException for any i outside 0 to size minus 1.
     */
    public ChoiceItem get(int i){
        return items.get(i);
    }

    /**
     * Return the names of all the choices
     */
    public CharSequence[] getNameList() {
        // An empty list gives an empty array, not null.
        CharSequence[] nameList = new CharSequence[items.size()];

        for (int i = 0; i < items.size(); i++){
            nameList[i] = items.get(i).getName();
        }

        return nameList;
    }

    /**
     * Return the selection state of all the choices
     */
    public boolean[] getSelectedList() {
        // A new array is built on every call, so changing it does not change the items.
        boolean[] selectedList = new boolean[items.size()];

        for (int i = 0; i < items.size(); i++){
            selectedList[i] = items.get(i).getSelected();
        }

        return selectedList;
    }

    /**
     * Non-static inner class, so each item keeps a reference to its ParamMultiChoice.
     */
    public class ChoiceItem{
        private String name;
        private boolean selected;

        public ChoiceItem(String name, boolean selected) {
            this.name = name;
            this.selected = selected;
        }

        public String getName() {
            return name;
        }

        public boolean getSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

}
