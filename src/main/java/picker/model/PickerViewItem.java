/*
 * Contract for an item shown in a picker column: it supplies the text displayed for it.
 */
package picker.model;

public interface PickerViewItem
{
    String getPickerViewText();
}
