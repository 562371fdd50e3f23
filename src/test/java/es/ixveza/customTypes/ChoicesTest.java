/*
 * Checks that the choice types behind the settings dialogs keep names and values, or names and
 * selections, aligned by index. ChoiceList presets are compared with fixed name and value arrays,
 * and ParamMultiChoice is checked both after adding items and after changing items through get.
 */
package es.ixveza.customTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The choice lists behind the settings dialogs: entry i of the names is the item at i. */
@RunWith(RobolectricTestRunner.class)
public class ChoicesTest {

    private static void assertPairs(ChoiceList list, String[] names, int[] values) {
        // Compares the whole name array first, then each item's name and value at the same index,
        // so a shift in either list fails.
        assertArrayEquals(names, list.getNameList());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], list.get(i).getName());
            assertEquals(values[i], list.get(i).getValue());
        }
    }

    @Test
    public void choiceListPairsEachNameWithItsValue() {
        assertPairs(new ChoiceList(null, ChoiceList.prefabType.BorderTypeNoWrap),
                new String[] {"Constant", "Replicate", "Reflect", "Reflect 101", "Isolated"},
                new int[] {0, 1, 2, 4, 16});
        assertPairs(new ChoiceList(null, ChoiceList.prefabType.BorderType),
                new String[] {"Constant", "Replicate", "Reflect", "Wrap", "Reflect 101", "Isolated"},
                new int[] {0, 1, 2, 3, 4, 16});
        assertPairs(new ChoiceList(RuntimeEnvironment.getApplication(), ChoiceList.prefabType.KernelType),
                new String[] {"Rectangle", "Cross", "Ellipse"},
                new int[] {Imgproc.MORPH_RECT, Imgproc.MORPH_CROSS, Imgproc.MORPH_ELLIPSE});
    }

    @Test
    public void multiChoiceListsNamesAndSelectionInAddOrder() {
        // Items are added one by one, each with its initial selection.
        ParamMultiChoice choice = new ParamMultiChoice();
        choice.addChoice("Red", true);
        choice.addChoice("Green", false);
        choice.addChoice("Blue", true);
        assertArrayEquals(new CharSequence[] {"Red", "Green", "Blue"}, choice.getNameList());
        assertArrayEquals(new boolean[] {true, false, true}, choice.getSelectedList());
        // getSelectedList reflects setSelected made on items from get, so it reads the items'
        // current state rather than the flags given at add time.
        choice.get(0).setSelected(false);
        choice.get(1).setSelected(true);
        assertArrayEquals(new boolean[] {false, true, true}, choice.getSelectedList());
    }
}
