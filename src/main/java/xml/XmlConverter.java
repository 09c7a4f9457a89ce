/*
 * Writes a T to XML through an XmlPull serializer and builds a new T from a pull parser.
 */
package xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public interface XmlConverter<T>
{
	public void toXml(XmlSerializer xs, T t) throws IOException;

	public T fromXml(XmlPullParser xpp) throws IOException, XmlPullParserException;
}
