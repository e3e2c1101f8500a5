package lksd.BART;

/**
 * One row of a drawer list: an icon, a label and a checked state. The drawers dispatch on the
 * label, so name is the text shown.
 */
public class ObjectDrawerItem {
	public int icon; // drawable id; 0 in the View menu, -1 for no icon
	public String name;
	public boolean checked = false;

	public ObjectDrawerItem(int icon, String name) {
		this.icon = icon;
		this.name = name;
	}
}
