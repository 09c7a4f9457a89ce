/*
 * Holds four int constants set once in a static initializer, plus two layout ids taken from the
 * generated R class. All six are static final, so callers read them without an instance.
 */
package resources;

import com.garrolix.vcompress.kit.R;

public final class ResourceIds
{
	public final static int resourceIdOne;
	public final static int resourceIdTwo;
	public final static int resourceIdThree;
	public final static int resourceIdFour;

	static
	{
		resourceIdOne = 2131492950;
		resourceIdTwo = 2131492951;
		resourceIdThree = 2131493005;
		resourceIdFour = 2131493006;
	}

	/**
	 * Taken from R rather than written as a literal, so it follows whatever id the resource build
	 * assigns.
	 */
	public static final int mediumTemplateLayout = R.layout.medium_template_layout;

	public static final int smallTemplateLayout = R.layout.small_template_layout;
}
