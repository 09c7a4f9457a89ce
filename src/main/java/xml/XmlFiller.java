/*
 * Reads XML from a pull parser into an existing T rather than creating one.
 */
package xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public interface XmlFiller<T>
{
	public void fromXml(XmlPullParser xpp, T t) throws IOException, XmlPullParserException;
}
